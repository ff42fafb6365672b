import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Properties;

import org.microemu.app.Headless;

/* Starts the game's MIDlet in MicroEmulator without a window, as the emulator's Headless does, and plays it with
   the keys a user presses. The game's classes are shared with the test so that its state can be read. The record
   store is kept in files under the given home folder, so that a second start in another JVM finds it. */
final class Phone {

	/**
	 * Key codes the tests send straight to the canvas for the arrows, fire and the two soft keys,
	 * so the game must read these same values.
	 */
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

	/**
	 * createTempFile reserves a unique name, and a folder made in its place gives each test an
	 * empty record store of its own.
	 */
	static File newHome() throws Exception {
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdirs();
		return home;
	}

	// starts the game with the given JAD lines ("NAME: value") and its record store under home
	static GameCanvas start(File home, String... properties) throws Exception {
		// Must be set before Headless.main, because the file record store is kept under user.home.
		System.setProperty("user.home", home.getPath());
		File jad = new File(home, "game.jad");
		FileWriter out = new FileWriter(jad);
		// MIDlet-1 names GameMidlet, the class also passed to Headless; the caller's lines follow,
		// one per line.
		out.write("MIDlet-1: Puzzle, , GameMidlet\nMIDlet-Name: Puzzle\nMIDlet-Vendor: The puzzle team\nMIDlet-Version: 0.6.86\n");
		for (String line : properties)
			out.write(line + "\n");
		out.close();
		// "--appclassloader system" loads the game with the tests' own loader, so the static
		// fields read here are the ones the game changes; "--rms file" keeps the store on disk for
		// restart().
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "300",
				"GameMidlet", "--propertiesjad", jad.getPath()});
		// Polls, since the canvas may appear only after Headless.main has returned.
		waitFor("the canvas", () -> GameCanvas.instance != null, 5000);
		return GameCanvas.instance;
	}

	// starts the game and waits until the first menu page has opened
	static GameCanvas boot(File home, String... properties) throws Exception {
		GameCanvas canvas = start(home, properties);
		waitFor("the first menu page", () -> GameCanvas.loadPhase == 17 && GameCanvas.menuScreen.panelReady, 20000);
		return canvas;
	}

	// boots to the main menu, choosing English and the sound mode on the way
	static GameCanvas mainMenu(File home, String... properties) throws Exception {
		GameCanvas canvas = boot(home, properties);
		if (GameScreen.cp == 50)
			pick();
		pick();
		waitFor("the main menu", () -> GameCanvas.state == 1 && page() == 1 && ready(), 5000);
		return canvas;
	}

	// the menu takes keys: the page has opened, the cursor stands still and a text page has laid out its text
	static boolean ready() {
		// The top bits of a script line, from bit 26 up, give its type; types 5, 6 and 24 and
		// above lay out text.
		int type = GameScreen.script[GameScreen.cp] >> 26;
		boolean text = type == 5 || type == 6 || type >= 24;
		// Private fields are read by name, so renaming them breaks these tests only when they run.
		return GameCanvas.menuScreen.panelReady && (Boolean) field(GameCanvas.menuScreen, "waiting")
				&& (!text || (Integer) field(GameCanvas.menuScreen, "shownTextType") == type);
	}

	// the first line of the menu page on show
	static int page() {
		return (Integer) field(GameCanvas.menuScreen, "page");
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones; any failure becomes an AssertionError so the test fails.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks every 20 ms and at least once; fails with the given name once ms have passed.
	 */
	static void waitFor(String what, Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * The key stays down for 80 ms and the next key waits 80 ms more, long enough for the game's
	 * loop to see each state.
	 */
	static void press(int keyCode) throws InterruptedException {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(80);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(80);
	}

	// a press short enough to be seen in one frame only
	static void tap(int keyCode) throws InterruptedException {
		// No pause between down and up.
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(120);
	}

	// holds a key down; like the emulator with the key's autorepeat, the phone repeats it, here on every frame
	static void hold(int keyCode, long ms) throws InterruptedException {
		GameCanvas.instance.keyPressed(keyCode);
		// A repeat every 20 ms until ms have passed, then the release.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			GameCanvas.instance.keyRepeated(keyCode);
		}
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(80);
	}

	// moves the menu cursor with a key and waits until it has settled
	static void move(int keyCode) throws InterruptedException {
		press(keyCode);
		waitFor("the cursor", Phone::ready, 3000);
	}

	// confirms the line under the cursor and waits for the next page
	static void pick() throws InterruptedException {
		press(FIRE);
		// && binds first: this passes when play has begun (state not 1 and loadPhase not 17) or
		// when the new menu page is ready.
		waitFor("the next page", () -> GameCanvas.state != 1 && GameCanvas.loadPhase != 17 || ready(), 5000);
	}

	// presses fire, at most the given number of times, until the game is in the given state
	static void confirmUntil(int state, int most) throws InterruptedException {
		// Never fails by itself if the state is not reached; callers wait afterwards.
		for (int i = 0; i < most && GameCanvas.state != state; i++) {
			press(FIRE);
			Thread.sleep(150);
		}
	}

	// confirms a stage's message box until play goes on
	static void dismiss() throws InterruptedException {
		// States 3 and 4 show a message box; 2 is play.
		waitFor("the message", () -> GameCanvas.state == 3 || GameCanvas.state == 4, 10000);
		confirmUntil(2, 20);
		waitFor("play", () -> GameCanvas.state == 2 && GameCanvas.levelRunning, 3000);
	}

	// waits for the page shown when the player is caught
	static void caught() throws InterruptedException {
		waitFor("the caught page", () -> GameCanvas.state == 1 && ready() && page() == 35, 5000);
	}

	// in play, asks to restart the stage
	static void askRestart() throws InterruptedException {
		press(LEFT_SOFT);
		waitFor("the restart page", () -> GameCanvas.state == 1 && ready() && page() == 61, 3000);
	}

	// from the caught or restart page on show, restarts the stage with the one written last
	static void restartWith(int[] tools, String directions, String... rows) throws Exception {
		// The new stage file must be written before the pick reloads the first stage.
		TestStage.use(tools, directions, rows);
		pick();
		dismiss();
	}

	// from the main menu, plays the first stage (with only it open, Play leads there through its chapter's intro)
	static void playFirstStage() throws InterruptedException {
		// The first pick chooses Play, the second leaves the chapter's intro.
		pick();
		pick();
		dismiss();
	}

	// from the main menu, plays a stage of an open chapter, each counted from the top of its list
	static void playStage(int chapter, int stage) throws InterruptedException {
		// Both counts start at 0: chapter 0, stage 3 gives level 4, and chapter 1, stage 1 gives
		// level 7.
		pick();
		for (int i = 0; i < chapter; i++)
			move(DOWN);
		pick();
		for (int i = 0; i < stage; i++)
			move(DOWN);
		pick();
		dismiss();
	}

	// presses each key in play and waits until the player stands still again
	static void walk(int... keys) throws InterruptedException {
		for (int key : keys) {
			press(key);
			// Also ends when play stops or the player is caught, so a walk into a guard does not
			// time out.
			waitFor("the player to stop", () -> GameCanvas.state != 2 || GameCanvas.playerCaught
					|| !GameCanvas.actionBlocked && GameCanvas.playerAction <= 3, 3000);
			Thread.sleep(40);
		}
	}

	// plays a stage's solution: U D L R arrows, F fire, W a pause
	static void solve(String keys) throws InterruptedException {
		// Any letter but U, D, L, R and W counts as fire.
		for (char c : keys.toCharArray()) {
			if (c == 'W')
				Thread.sleep(600);
			else
				walk(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : c == 'R' ? RIGHT : FIRE);
		}
	}

	// the tile of the first piece of a type, as x * 100 + y, leaving out the hidden boulder every stage starts with
	static int tile(int type) {
		// Half the piece's coordinates gives the tile: a piece at tile x 4, y 1 gives 401. The
		// packed value 1 is that hidden boulder.
		for (int i = 0; i < PieceTable.count; i++) {
			int v = PieceTable.pieces[i];
			if (PieceTable.typeOf(v) == type && v != 1)
				return PieceTable.xOf(v) / 2 * 100 + PieceTable.yOf(v) / 2;
		}
		// -1 once no such piece is left, as a broken block shows.
		return -1;
	}

	// the state of the piece of a type on a tile (x * 100 + y), or -1
	static int state(int type, int tile) {
		for (int i = 0; i < PieceTable.count; i++) {
			int v = PieceTable.pieces[i];
			// Only the first piece of the type on the tile counts.
			if (PieceTable.typeOf(v) == type && PieceTable.xOf(v) / 2 * 100 + PieceTable.yOf(v) / 2 == tile)
				return PieceTable.stateOf(v);
		}
		return -1;
	}

	static void back() throws InterruptedException {
		press(RIGHT_SOFT);
		waitFor("the page", Phone::ready, 5000);
	}

	// starts the game again in a new JVM on the same record store and reads what it shows after the boot
	static Properties restart(File home) throws Exception {
		// The child runs Phone.main on the same class path; its error output is merged and read to
		// the end so a full pipe never blocks it.
		Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "Phone", home.getPath()).redirectErrorStream(true).start();
		Properties seen = new Properties();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			if (line.startsWith("seen "))
				seen.setProperty(line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		// The exit code is not checked; a child that fails just yields fewer keys.
		process.waitFor();
		return seen;
	}

	/**
	 * Entry point of restart(): prints what the second start read, then System.exit ends the JVM
	 * even while the emulator's threads run.
	 */
	public static void main(String[] args) throws Exception {
		boot(new File(args[0]));
		System.out.println("seen page=" + GameScreen.cp);
		System.out.println("seen language=" + GameScreen.styleIndex);
		System.out.println("seen sound=" + GameCanvas.soundMode);
		System.out.println("seen play=" + GameCanvas.instance.getString(42));
		System.out.println("seen unlocked=" + GameCanvas.unlockedLevels);
		// best1 is the first stage's best time.
		System.out.println("seen best1=" + GameCanvas.instance.bestTimes[0]);
		System.exit(0);
	}
}
