import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/* Starts the game's MIDlet in MicroEmulator without a window, as the emulator's Headless does, and plays it with
   the keys a user presses. The game's classes are shared with the test so that its state can be read. */
final class Phone {

	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	private Phone() {
	}

	// starts the game with the JAD's properties, less or more those given as "NAME: value" lines
	static GameCanvas start(String... properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Puzzle, , GameMidlet\nMIDlet-Name: Puzzle\nMIDlet-Vendor: The puzzle team\nMIDlet-Version: 0.6.86\n");
		for (String line : properties)
			out.write(line + "\n");
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "300", "GameMidlet",
				"--propertiesjad", jad.getPath()});
		waitFor("the canvas", () -> GameCanvas.instance != null, 5000);
		return GameCanvas.instance;
	}

	static GameCanvas boot(String... properties) throws Exception {
		GameCanvas canvas = start(properties);
		waitFor("the first menu page", () -> GameCanvas.loadPhase == 17 && GameCanvas.menuScreen.unloadReady, 20000);
		return canvas;
	}

	static void waitFor(String what, Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void press(int keyCode) throws InterruptedException {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(100);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static void hold(int keyCode, long ms) throws InterruptedException {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(ms);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(100);
	}
}
