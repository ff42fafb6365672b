/*
 * Boots the game once in a fresh home and polls the load phase every 20 ms until the first menu
 * page is ready. It records the order of the phases seen, then checks the cursor, the English
 * strings and the saved settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BootTest {

	// the MIDlet starts the canvas: splash, logo, the loading bar filling up, then the language list on a first start
	@Test
	public void firstStartBootsToTheLanguageList() throws Exception {
		// Each distinct phase is added once, in the order first seen, so indexOf below compares
		// when phases began.
		Vector phases = new Vector();
		Phone.start(Phone.newHome());
		Phone.waitFor("the menus", () -> {
			Integer phase = new Integer(GameCanvas.loadPhase);
			if (!phases.contains(phase))
				phases.addElement(phase);
			return GameCanvas.loadPhase == 17 && GameCanvas.menuScreen.panelReady;
		}, 20000);
		assertTrue("splash, logo, loading: " + phases, phases.indexOf(new Integer(1)) < phases.indexOf(new Integer(15))
				&& phases.indexOf(new Integer(15)) < phases.indexOf(new Integer(17)));
		assertEquals(0, GameCanvas.state);
		assertEquals(50, GameScreen.cp);
		assertEquals("English", GameCanvas.instance.getString(6));
		assertNotNull("the settings are saved at the end of the boot", BaseCanvas.readRecord(130));
	}
}
