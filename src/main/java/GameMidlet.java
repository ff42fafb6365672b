import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* Starts the game: creates the canvas, shows it and keeps its loop going; tells it of pauses and the exit. */
public final class GameMidlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			// The first event reaches the canvas before it is shown and before its loop thread
			// runs.
			canvas.handleEvent(0);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			return;
		}
		// back from a pause, as when the canvas is shown again
		canvas.showNotify();
	}

	// paused, as when the canvas is hidden
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		// destroyApp can come before startApp has made a canvas, and then there is nothing to
		// stop.
		if (canvas == null)
			return;
		// The exit event is handed over while holding the canvas's lock.
		synchronized (canvas) {
			canvas.handleEvent(3);
		}
	}
}
