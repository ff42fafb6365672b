/*
 * Plays the first stage and works through the pause menu's lines in order. It checks each page
 * opened by its first line and checks that a restart puts the player back at the starting x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	/**
	 * Takes the x of the first piece of type 16 in the piece table, which the test treats as the
	 * player.
	 */
	static int playerX() {
		return PieceTable.xOf(PieceTable.pieces[PieceTable.indexOfType(16)]);
	}

	static void pause() throws InterruptedException {
		// The wait needs the pause page settled before any later key is sent.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> GameCanvas.state == 1 && Phone.ready() && Phone.page() == 29, 3000);
	}

	// the soft key pauses: the pause menu resumes, restarts the stage, opens Options and Help and comes back,
	// and goes to the main menu, releasing the stage
	@Test
	public void thePauseMenuResumesRestartsAndLeaves() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		int start = playerX();
		pause();
		assertTrue(GameCanvas.menuScreen.is_menu);
		Phone.pick();
		Phone.waitFor("play", () -> GameCanvas.state == 2, 3000);
		Phone.press(Phone.RIGHT);
		// One tile step adds 2 to x, as Phone.tile divides x by 2 per tile.
		Phone.waitFor("a step", () -> playerX() == start + 2, 3000);
		pause();
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(61, Phone.page());
		Phone.pick();
		Phone.dismiss();
		// The restart puts the player back at the x read before the step.
		assertEquals(start, playerX());
		pause();
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(13, Phone.page());
		Phone.back();
		assertEquals(29, Phone.page());
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(18, Phone.page());
		Phone.back();
		assertEquals(29, Phone.page());
		// Four downs pass Resume, Restart, Options and Help and reach the fifth line, which opens
		// page 66; confirming that leads to page 1.
		for (int i = 0; i < 4; i++)
			Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(66, Phone.page());
		Phone.pick();
		assertEquals(1, Phone.page());
		assertNull(canvas.tileMap);
	}
}
