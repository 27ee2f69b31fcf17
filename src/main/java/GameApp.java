import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game's screen, shows it and starts its loop.
 */
public final class GameApp extends MIDlet {

	public static GameApp instance;

	public GameScreen screen;
	private boolean closed;

	public GameApp() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after every pause; the null check keeps a single screen and a single
		// loop thread.
		if (screen == null) {
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp() {
		if (screen != null) {
			screen.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.stop();
		}
	}

	/**
	 * Stops the loop and ends the MIDlet; a second call does nothing.
	 */
	public void shutdown() {
		if (closed) {
			return;
		}
		// Set before destroyApp so that a call re-entering shutdown from there returns at once.
		closed = true;
		destroyApp(true);
		notifyDestroyed();
	}
}
