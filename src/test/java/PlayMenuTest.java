/*
 * Drives the main menu through the Phone helpers with seven levels unlocked and checks which
 * chapter and stage lines of GameScreen.script carry the selectable bit. It then checks that each
 * back goes up one menu level and that picking a stage starts the matching level. Menu state lives
 * in GameScreen's static fields (script, cp, chapterIndex), so each step depends on the one before
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class PlayMenuTest {

	/**
	 * Reads one flag bit of a menu line's script word; the test counts a line as choosable only
	 * when that bit is set.
	 */
	private static boolean selectable(int line) {
		return (GameScreen.script[line] & 0x02000000) != 0;
	}

	// Play: only open chapters and stages can be chosen, back goes up a level, a stage starts its level
	@Test
	public void chaptersAndStagesFollowTheUnlockedLevels() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome());
		GameCanvas.unlockedLevels = 7;
		canvas.bestTimes[5] = 42;
		Phone.pick();
		assertEquals(37, Phone.page());
		assertTrue(selectable(37) && selectable(38));
		assertFalse(selectable(39) || selectable(42));
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		assertEquals(38, GameScreen.cp);
		Phone.pick();
		assertEquals(44, Phone.page());
		assertEquals(1, GameScreen.chapterIndex);
		assertTrue(selectable(44) && selectable(45));
		assertFalse(selectable(46));
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		assertEquals(45, GameScreen.cp);
		Phone.back();
		assertEquals(37, Phone.page());
		Phone.back();
		assertEquals(1, GameScreen.cp);
		Phone.pick();
		Phone.move(Phone.DOWN);
		Phone.pick();
		Phone.move(Phone.DOWN);
		Phone.pick();
		// The path goes to chapter 2, then its stage 2; with five stages to a chapter that gives 1
		// * 5 + 2 = level 7.
		Phone.waitFor("stage 2 of chapter 2", () -> GameCanvas.level == 7 && GameCanvas.levelRunning, 5000);
	}
}
