/*
 * Starts the game with a more-games JAD line, then moves to that entry and confirms it. The test
 * waits for the emulator to report the address and for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

	// with GET_MORE_GAMES_ADDRESS the entry shows; confirming hands the address to the phone and the game ends
	@Test
	public void moreGamesOpensTheAddressAndExits() throws Exception {
		Vector requests = new Vector();
		// The emulator's Message listener collects each shown text, which is where the address
		// handed to the phone appears.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		Phone.mainMenu(Phone.newHome(), "GET_MORE_GAMES_ADDRESS: http://127.0.0.1:8080/more-games");
		for (int i = 0; i < 6; i++)
			Phone.move(Phone.DOWN);
		assertEquals(7, GameScreen.cp);
		Phone.pick();
		assertEquals(85, Phone.page());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the address", () -> requests.toString().indexOf("http://127.0.0.1:8080/more-games") >= 0, 5000);
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet, 5000);
	}
}
