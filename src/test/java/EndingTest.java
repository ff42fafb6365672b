/*
 * Drives the last stage to its end through Phone's key helpers, then checks that the ending pages
 * turn and that the way out leads to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EndingTest {

	// after the last stage the ending's pages turn with the key, then the last chapter's end leads to the main menu
	@Test
	public void theLastStageEndsTheGame() throws Exception {
		Phone.mainMenu(Phone.newHome());
		// Raising the static count before choosing lets playStage(5, 4) reach what the next assert
		// confirms is stage 30.
		GameCanvas.unlockedLevels = 30;
		Phone.playStage(5, 4);
		assertEquals(30, GameCanvas.level);
		Phone.solve("RRDLRFRRRWWDLFWWLLLLLLRDDFUWWWWDDRRRRRRLLLLLLLLL");
		Phone.waitFor("the results", () -> GameCanvas.showResults && GameCanvas.state == 3, 5000);
		Phone.confirmUntil(6, 10);
		Phone.waitFor("the ending", () -> GameCanvas.state == 6 && GameCanvas.subState == 1, 3000);
		assertEquals(GameCanvas.instance.getString(169), GameCanvas.messageText);
		int pages = 0;
		// The loop ends once the state leaves 6, so pages also counts the final turn that leaves
		// the ending.
		while (GameCanvas.state == 6) {
			String page = GameCanvas.messageText;
			Phone.tap(Phone.FIRE);
			Phone.tap(Phone.FIRE);
			// The text is compared by reference, so a new String for the next page counts as a
			// turn even if its text is equal.
			Phone.waitFor("the next page", () -> GameCanvas.state != 6 || GameCanvas.messageText != page, 3000);
			pages++;
		}
		assertEquals("the ending takes more than one page", true, pages > 1);
		Phone.waitFor("the chapter's end", () -> Phone.ready() && Phone.page() == 64, 5000);
		assertFalse("no way back from the end", GameCanvas.instance.rightButtonShown);
		Phone.pick();
		assertEquals(1, Phone.page());
	}
}
