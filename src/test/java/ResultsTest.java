import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {

	static void results(int finished) throws InterruptedException {
		// When the results show, the level has already moved to the next one.
		Phone.waitFor("the results", () -> GameCanvas.showResults && GameCanvas.level == finished + 1, 5000);
		Phone.waitFor("the results' text", () -> GameCanvas.state == 3, 5000);
		// Each stage has its own text: stage 4 shows string 133 + 4 - 1 = 136.
		assertEquals(GameCanvas.instance.getString(133 + finished - 1), GameCanvas.messageText);
	}

	// the exit shows the results with this time and the best one, which is kept; the next stage follows, and
	// after the fifth stage come the chapter's end and the next chapter's intro
	@Test
	public void resultsNextStageAndChapterEnd() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome());
		GameCanvas.unlockedLevels = 5;
		Phone.playStage(0, 3);
		assertEquals(4, GameCanvas.level);
		Phone.solve("DRRRRRRFRRRDDDLLLLLLLLL");
		results(4);
		assertTrue(canvas.elapsedSeconds > 0 && GameCanvas.newRecord);
		assertEquals(canvas.elapsedSeconds, canvas.bestTimes[3]);
		// Record 130 holds the fourth stage's best time at 2 + 2 * 3 + 1 = 9.
		assertEquals("the best time is saved", canvas.elapsedSeconds, BaseCanvas.readRecord(130)[2 + 2 * 3 + 1]);
		Phone.dismiss();
		assertEquals(5, GameCanvas.level);
		Phone.solve("DDRDDLRUURURRURRRRRDDDLRUUULLLLLDLLDLDDDRRFRRRRR");
		results(5);
		// After stage 5 play ends in the menu: page 64 for the chapter's end, then 62 with the
		// next chapter's intro, string 164.
		Phone.confirmUntil(1, 10);
		Phone.waitFor("the chapter's end", () -> Phone.ready() && Phone.page() == 64, 5000);
		Phone.pick();
		assertEquals(62, Phone.page());
		// The laid-out text has line breaks where the original string had spaces.
		assertEquals(GameCanvas.instance.getString(164), ((String) Phone.field(GameCanvas.menuScreen, "pageText")).replace('\n', ' '));
		Phone.pick();
		Phone.dismiss();
		assertEquals(6, GameCanvas.level);
	}
}
