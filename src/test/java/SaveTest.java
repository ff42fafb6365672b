import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class SaveTest {

	// a finished stage's best time is written to the record store and read back by the next start, with the
	// stages it unlocks and the sound mode
	@Test
	public void progressSurvivesARestart() throws Exception {
		// Player on 101, exit on 301 with direction 0: two steps right finish the stage.
		TestStage.use(new int[4], "0", "#####", "#P.E#", "#####");
		File home = Phone.newHome();
		GameCanvas canvas = Phone.mainMenu(home);
		assertEquals(1, GameCanvas.unlockedLevels);
		Phone.playFirstStage();
		// The wait lets time pass so the recorded time is above zero, as asserted below.
		Thread.sleep(1200);
		Phone.walk(Phone.RIGHT, Phone.RIGHT);
		Phone.waitFor("the results", () -> GameCanvas.showResults && GameCanvas.level == 2, 5000);
		int time = canvas.bestTimes[0];
		assertTrue(time > 0 && time < 19999);
		// The second JVM must read what mainMenu chose (sound mode 1) and what the stage wrote.
		Properties second = Phone.restart(home);
		assertEquals("2", second.getProperty("unlocked"));
		assertEquals(String.valueOf(time), second.getProperty("best1"));
		assertEquals("1", second.getProperty("sound"));
	}
}
