import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

	// the sound line toggles the mode; the language line changes the language at once and saves it
	@Test
	public void soundTogglesAndLanguageChangesAtOnce() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome());
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(13, Phone.page());
		assertEquals(1, GameCanvas.soundMode);
		Phone.pick();
		assertEquals(0, GameCanvas.soundMode);
		Phone.pick();
		assertEquals(1, GameCanvas.soundMode);
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(1, GameScreen.styleIndex);
		// The language switches at once, with no restart.
		assertEquals("Jouer", canvas.getString(42));
		assertEquals("À propos", canvas.getString(46));
		// The first byte of record 130 is the language index.
		assertEquals(1, BaseCanvas.readRecord(130)[0]);
		// Picking again moves on to the next language, German.
		Phone.pick();
		assertEquals("Spielen", canvas.getString(42));
	}
}
