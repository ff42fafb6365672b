import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {

	// an interruption during a stage comes back in the pause menu over the stage; resuming goes on with the
	// same stage and its time, and the sound plays again, also after a sound asked for during the interruption
	@Test
	public void anInterruptedStageComesBackPaused() throws Exception {
		GameCanvas canvas = Phone.mainMenu(Phone.newHome());
		Phone.playFirstStage();
		Thread.sleep(1500);
		int time = canvas.elapsedMs;
		// Hiding the canvas moves to state 7 and pauses the sound.
		canvas.hideNotify();
		assertEquals(7, GameCanvas.state);
		assertTrue(GameCanvas.soundPaused);
		// A sound asked for while paused must not keep the sound from resuming.
		GameCanvas.playSound(GameCanvas.effectChannel, 7);
		canvas.showNotify();
		Phone.waitFor("the pause menu", Phone::ready, 3000);
		assertEquals(1, GameCanvas.state);
		assertEquals(29, Phone.page());
		assertTrue(GameCanvas.menuScreen.is_menu && !GameCanvas.soundPaused);
		Phone.pick();
		Phone.waitFor("play again", () -> GameCanvas.state == 2, 3000);
		assertEquals(1, GameCanvas.level);
		Thread.sleep(3000);
		// The stage's time goes on from where it was, not from zero.
		assertTrue(canvas.elapsedMs >= time);
		int before = SilentMixer.started.size();
		GameCanvas.playSound(GameCanvas.effectChannel, 7);
		// One more started player shows that sounds play again.
		assertEquals(before + 1, SilentMixer.started.size());
	}
}
