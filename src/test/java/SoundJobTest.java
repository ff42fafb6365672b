import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundJobTest {

	// with sound on, pushing a block, throwing and being caught start the players of sounds 7, 12 and 14;
	// with sound off no player starts
	@Test
	public void effectsPlayOnlyWithSoundOn() throws Exception {
		// Gem on 201, block on 301, hidden trap on 601.
		TestStage.use(new int[4], "", "#########", "#PGB..T.#", "#########");
		Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Phone.walk(Phone.RIGHT, Phone.RIGHT);
		// A sound is known by its resource's frame length: 27649, 31744 and 31745 are sounds 7, 12
		// and 14.
		assertTrue("block pushed", SoundTest.played(27649));
		Phone.walk(Phone.FIRE);
		assertTrue("stone thrown", SoundTest.played(31744));
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.caught();
		assertTrue("caught", SoundTest.played(31745));
		Phone.back();
		assertEquals(1, Phone.page());
		Phone.move(Phone.DOWN);
		// From the main menu, the line below Play and two picks set sound mode 0.
		Phone.pick();
		Phone.pick();
		assertEquals(0, GameCanvas.soundMode);
		Phone.back();
		Phone.move(Phone.UP);
		Phone.playFirstStage();
		// Counted just before, so only starts in this walk count.
		int before = SilentMixer.started.size();
		Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(before, SilentMixer.started.size());
	}
}
