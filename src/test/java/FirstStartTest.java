import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class FirstStartTest {

	// first start: language list, sound question, main menu; the chosen language's strings load at once, and a
	// second start keeps the language and asks only about the sound
	@Test
	public void firstStartAsksLanguageAndSoundThenTheSecondOnlySound() throws Exception {
		File home = Phone.newHome();
		GameCanvas canvas = Phone.boot(home);
		assertEquals(50, GameScreen.cp);
		// English strings are loaded before any language is chosen.
		assertEquals("Enable sound?", canvas.getString(66));
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(1, GameScreen.styleIndex);
		assertEquals(58, GameScreen.cp);
		// The French question has a no-break space before the question mark.
		assertEquals("Activer le son\u00a0?", canvas.getString(66));
		Phone.pick();
		Phone.waitFor("the main menu", () -> GameCanvas.state == 1 && Phone.page() == 1, 5000);
		assertEquals(1, GameCanvas.soundMode);
		// Only the sound is asked on the second start; the saved language reloads the French
		// strings.
		Properties second = Phone.restart(home);
		assertEquals("58", second.getProperty("page"));
		assertEquals("1", second.getProperty("language"));
		assertEquals("Jouer", second.getProperty("play"));
	}
}
