import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside CG animation library's player. It plays nothing: draw leaves a blank
 * black frame, and it accepts a null CgFile.
 */
public final class CgPlayer {

	public CgPlayer(CgFile file, int x, int y) {
	}

	public void setLoop(int count) {
	}

	public void play(int start) {
	}

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public void update() {
	}
}
