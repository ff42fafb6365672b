import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class FirstStartTest {

	// first start: language list, sound question, main menu; a second start asks no language
	@Test
	public void firstStartAsksLanguageAndSoundThenTheSecondOnlySound() throws Exception {
		File home = Phone.newHome();
		Phone.boot(home);
		assertEquals(50, GameScreen.cp);
		Phone.move(Phone.DOWN);
		Phone.move(Phone.UP);
		Phone.pick();
		assertEquals(0, GameScreen.styleIndex);
		assertEquals(58, GameScreen.cp);
		Phone.pick();
		Phone.waitFor("the main menu", () -> GameCanvas.state == 1 && Phone.page() == 1, 5000);
		assertEquals(1, GameCanvas.soundMode);
		Properties second = Phone.restart(home);
		assertEquals("58", second.getProperty("page"));
		assertEquals("0", second.getProperty("language"));
	}
}
