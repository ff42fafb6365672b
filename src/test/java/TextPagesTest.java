/*
 * Walks the main menu to the About, Codes and credits pages and checks their text, which it reads
 * by reflection from the menu screen's pageText. On the credits page it checks the scroller. A tap
 * moves down three quarters of the visible height, capped at the scroll range. Up returns to the
 * top with the thumb, and a held key goes on past a single jump.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPagesTest {

	private static String text() {
		// The field is null until a page has built its text, so the waits test for null first.
		return (String) Phone.field(GameCanvas.menuScreen, "pageText");
	}

	private static int count(String text, String part) {
		int n = 0;
		// The search restarts one character after each match, so overlapping matches count:
		// "XXXXXX" holds "XXXXX" twice.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	// About shows the JAD's version, Codes the codes of finished chapters, and the credits, longer than the panel, scroll:
	// a tap jumps three quarters of the view, a held key scrolls on, and the bar's thumb follows
	@Test
	public void aboutCodesAndScrollingCredits() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome(), "GAME_VERSION: 9.8.7");
		// Eleven unlocked means ten stages done, two full chapters, so two codes show and the
		// other four stay masked.
		GameCanvas.unlockedLevels = 11;
		for (int i = 0; i < 4; i++)
			Phone.move(Phone.DOWN);
		Phone.pick();
		Phone.waitFor("the About text", () -> text() != null && text().indexOf("9.8.7") > 0, 3000);
		Phone.back();
		Phone.move(Phone.UP);
		Phone.pick();
		assertEquals(16, Phone.page());
		Phone.waitFor("the codes", () -> text() != null && text().length() > 0, 3000);
		assertTrue(text(), text().indexOf("AMBER") > 0 && text().indexOf("BRICK") > 0 && count(text(), "XXXXX") == 4);
		Phone.back();
		Phone.move(Phone.DOWN);
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(87, Phone.page());
		Phone.waitFor("the credits", () -> canvas.scrollActive, 3000);
		Phone.press(Phone.DOWN);
		Phone.waitFor("a jump", () -> canvas.scrollPosition > 0, 2000);
		// The visible height is the panel's height less 20; with a view of 200 a tap moves (200 >>
		// 2) * 3 = 150, unless the range is smaller.
		int view = GameScreen.panel[3] - 20;
		int range = (Integer) Phone.field(canvas, "scrollContent") - view;
		assertEquals(Math.min((view >> 2) * 3, range), canvas.scrollPosition);
		int thumb = canvas.scrollThumbOffset;
		assertTrue(thumb > 0);
		Phone.press(Phone.UP);
		Phone.waitFor("the top", () -> canvas.scrollPosition == 0 && canvas.scrollThumbOffset == 0, 2000);
		Phone.hold(Phone.DOWN, 700);
		// A held key must move past where one tap would stop.
		assertTrue("held keys scroll on", canvas.scrollPosition > 0 && canvas.scrollPosition != Math.min((view >> 2) * 3, range));
	}
}
