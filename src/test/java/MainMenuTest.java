/*
 * Moves the main menu's cursor with Phone's helpers and checks that it stops at both ends and
 * skips a line without the selectable bit. It then opens About, backs out to the quit page and
 * confirms it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class MainMenuTest {

	private static boolean selectable(int line) {
		return (GameScreen.script[line] & 0x02000000) != 0;
	}

	// and confirming exits the MIDlet; About shows the version's fallback without GAME_VERSION
	@Test
	public void mainMenuMovesSkipsHiddenLinesAndQuits() throws Exception {
		Phone.mainMenu(Phone.newHome());
		// Up from the first line leaves the cursor on 1, so the menu does not wrap.
		Phone.move(Phone.UP);
		assertEquals(1, GameScreen.cp);
		for (int i = 0; i < 5; i++)
			Phone.move(Phone.DOWN);
		assertEquals(6, GameScreen.cp);
		assertFalse("no address, no More games", selectable(7));
		Phone.move(Phone.DOWN);
		assertEquals(8, GameScreen.cp);
		Phone.move(Phone.DOWN);
		assertEquals(8, GameScreen.cp);
		Phone.move(Phone.UP);
		Phone.move(Phone.UP);
		Phone.pick();
		assertEquals(11, Phone.page());
		// The About text must contain the MIDlet-Version that Phone.start writes into the JAD.
		Phone.waitFor("the About text", () -> text() != null && text().indexOf("0.6.86") > 0, 3000);
		Phone.back();
		assertEquals(5, GameScreen.cp);
		Phone.back();
		assertEquals(27, Phone.page());
		Phone.back();
		assertEquals(8, GameScreen.cp);
		Phone.back();
		assertEquals(27, Phone.page());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the exit", () -> GameCanvas.exitRequested && !GameCanvas.soundReady, 5000);
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet, 5000);
	}

	static String text() {
		// Reads the private pageText field by reflection; it can be null, so the wait checks that
		// first.
		return (String) Phone.field(GameCanvas.menuScreen, "pageText");
	}
}
