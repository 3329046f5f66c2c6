/*
 * MIDlet lifecycle glue: startApp builds the GameCanvas once, restarts its loop thread and shows
 * it, while pausing or destroying the MIDlet stops that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	private GameCanvas canvas = null;

	public void startApp() throws MIDletStateChangeException {
		Display display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		canvas.startThread();
		display.setCurrent(canvas);
		canvas.showNotify();
	}

	public void pauseApp() {
		canvas.stopLoop();
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// notifyDestroyed runs only if a canvas was ever created.
		if (canvas != null) {
			canvas.stopLoop();
			super.notifyDestroyed();
		}
	}
}
