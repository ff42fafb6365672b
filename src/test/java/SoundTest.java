/*
 * Checks GameCanvas.playSound under sound modes 0, 1 and 2 and while paused, without real audio.
 * Each resource is identified by the frame count of its wav file. A sound counts as played when
 * SilentMixer recorded a started clip of that length. Assertions use counts and membership in
 * SilentMixer.started, which only grows, so earlier starts stay visible.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest {

	static long frames(int resource) throws Exception {
		// Decodes the bundled wav with Java Sound and returns its length in frames, the same value
		// SilentMixer stores when the clip is opened.
		return AudioSystem.getAudioInputStream(SoundTest.class.getResourceAsStream("/res/" + resource + ".wav")).getFrameLength();
	}

	static boolean played(int resource) throws Exception {
		// Two resources with equal frame lengths could not be told apart by this check.
		return SilentMixer.started.contains(new Long(frames(resource)));
	}

	// effects play only in mode 1 and music only in mode 2; mode 0 plays nothing but remembers the music;
	// nothing plays while the sound is paused
	@Test
	public void soundModesDecideWhatPlays() throws Exception {
		Phone.mainMenu(Phone.newHome());
		GameCanvas.soundMode = 1;
		// Sound number 7 is expected to open resource 27649, as the next assertion shows.
		GameCanvas.playSound(GameCanvas.effectChannel, 7);
		assertTrue(played(27649));
		GameCanvas.playSound(GameCanvas.musicChannel, 4);
		assertFalse(played(10240));
		GameCanvas.soundMode = 2;
		GameCanvas.playSound(GameCanvas.effectChannel, 12);
		assertFalse(played(31744));
		GameCanvas.playSound(GameCanvas.musicChannel, 4);
		assertTrue(played(10240) && GameCanvas.musicPlaying);
		GameCanvas.stopSound(GameCanvas.musicChannel);
		assertFalse(GameCanvas.musicPlaying);
		GameCanvas.soundMode = 0;
		// In mode 0 neither call may start a clip, so the list size must stay as counted here.
		int before = SilentMixer.started.size();
		GameCanvas.playSound(GameCanvas.effectChannel, 14);
		GameCanvas.playSound(GameCanvas.musicChannel, 2);
		assertEquals(before, SilentMixer.started.size());
		// Mode 0 plays nothing yet still records 2 as the current music.
		assertEquals(2, GameCanvas.currentSound);
		GameCanvas.soundMode = 1;
		// Mode 1 would play this effect, so an unchanged count shows that the pause alone blocks
		// it.
		GameCanvas.soundPaused = true;
		GameCanvas.playSound(GameCanvas.effectChannel, 14);
		assertEquals(before, SilentMixer.started.size());
	}
}
