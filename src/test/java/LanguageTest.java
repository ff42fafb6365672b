import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class LanguageTest {

	// choosing a language on the first start loads its strings at once, and a restart keeps it
	@Test
	public void theChosenLanguageLoadsAndSurvivesARestart() throws Exception {
		File home = Phone.newHome();
		GameCanvas canvas = Phone.boot(home);
		assertEquals("Enable sound?", canvas.getString(66));
		Phone.move(Phone.DOWN);
		Phone.pick();
		assertEquals(58, Phone.page());
		assertEquals("Activer le son\u00a0?", canvas.getString(66));
		Properties second = Phone.restart(home);
		assertEquals("1", second.getProperty("language"));
		assertEquals("Jouer", second.getProperty("play"));
	}
}
