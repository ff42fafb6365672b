import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* Plays the game's sounds (id.wav in /res) through javax.microedition.media, one at a time. */
public final class SoundPlayer {

	private final BaseCanvas canvas;
	private final int[] resources;
	private final int[] loops;
	private Player player;
	private boolean enabled;

	public SoundPlayer(BaseCanvas canvas, int slots) {
		this.canvas = canvas;
		resources = new int[slots];
		loops = new int[slots];
	}

	// the priority is not needed: one sound plays at a time and the newest always wins
	public void register(int id, int resource, int loopCount, int priority) {
		// The priority is dropped.
		resources[id] = resource;
		loops[id] = loopCount;
	}

	public void play(int id) {
		// Ids never registered keep resource 0 and play nothing. An id outside the slots throws.
		if (!enabled || resources[id] == 0)
			return;
		// The old player is closed first, so only one Player exists at a time.
		stop();
		try {
			// The file is found through the canvas class, as /res/<resource>.wav.
			InputStream in = canvas.getClass().getResourceAsStream("/res/" + resources[id] + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			player.setLoopCount(loops[id]);
			player.start();
		} catch (Exception e) {
			// The half-made player is closed after a failure, so the next play starts fresh.
			System.out.println("sound " + resources[id] + ": " + e);
			stop();
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stop();
	}

	public void close() {
		setEnabled(false);
	}
}
