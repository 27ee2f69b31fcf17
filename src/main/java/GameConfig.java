import javax.microedition.lcdui.Font;

/**
 * The one text font and its metrics, and the game's logs; every log writes a line to standard
 * output.
 */
public final class GameConfig {

	/**
	 * Looked up once, at class load; fontHeight and lineHeight are read from this one font.
	 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int fontHeight = font.getHeight();
	// Row pitch of wrapped text.
	public static final int lineHeight = fontHeight;

	public static final GameConfig log = new GameConfig();
	public static final GameConfig debugLog = new GameConfig();
	public static final GameConfig loadLog = new GameConfig();

	/**
	 * print and log write the same line; the three logs differ only as separate objects.
	 */
	public final void print(String message) {
		System.out.println(message);
	}

	public final void log(String message) {
		System.out.println(message);
	}
}
