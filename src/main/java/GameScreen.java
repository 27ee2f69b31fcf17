import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the screen: builds GameManager and the game's GameCanvas, runs them at 10 ticks a second
 * and hands them keys and touches. Each tick paints the game once into a back buffer, which
 * paint only copies, so animations advance exactly once a tick.
 */
public final class GameScreen extends Canvas implements Runnable {

	public GameManager manager;
	public GameCanvas game;
	private Image buffer;
	private boolean running;

	GameScreen() {
		setFullScreenMode(true);
		manager = new GameManager();
		game = new GameCanvas();
		// The manager gets the game before the game gets the manager; both exist by then.
		manager.initialize(game);
		game.init(manager);
		// The back buffer is 240 by 320 and is drawn at 0,0, so nothing outside that box shows.
		buffer = Image.createImage(240, 320);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		// Only clears the flag: the loop ends after the current tick and its sleep.
		running = false;
	}

	public void run() {
		while (running) {
			long started = System.currentTimeMillis();
			step();
			// Each tick is padded to 100 ms. A tick that takes 130 ms gets no sleep and the next
			// starts at once.
			long left = 100 - (System.currentTimeMillis() - started);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					// An interrupt ends the loop thread without a further tick.
					return;
				}
			}
		}
	}

	/**
	 * One tick: input, logic, then one paint of the game.
	 */
	public void step() {
		game.update();
		game.tick();
		game.paint(buffer.getGraphics());
		// Once the loop is stopped nothing shows the screen, and waiting for its paint would hang.
		if (running) {
			repaint();
			serviceRepaints();
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		game.setPendingKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		game.setPendingReleasedKey(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		game.setPointerDown(x, y);
	}

	protected void hideNotify() {
		// Losing the screen pauses the game, just as the MIDlet's own pause does.
		pause();
	}

	public void pause() {
		game.paused = true;
		manager.pauseMusic((byte) 1);
	}
}
