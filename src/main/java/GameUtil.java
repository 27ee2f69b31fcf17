/*
 * Static helpers: loading PNG images and little-endian UTF-16 text from resources, random numbers,
 * wrapping and cutting text, testing a point against a rectangle, moving a box by one of eight
 * transform codes (AnimationPlayer.drawFrame uses this for sprite parts) and an integer square
 * root. randomInt draws from one Random shared by all callers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameUtil {

	private static Random random = new Random();

	public static Image loadImage(String name) {
		Image image = null;
		try {
			// The name gets a leading slash and a .png suffix; on IOException the trace is printed
			// and null is returned.
			image = Image.createImage((new StringBuffer("/")).append(name).append(".png").toString());
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return image;
	}

	public static int randomInt(int bound) {
		// Masking the sign bit makes the value non-negative, so the result lies in 0 to bound - 1;
		// a bound of 0 throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % bound;
	}

	public static String readResourceText(String name) {
		// name.getClass() is String.class, and the leading slash makes the path absolute; a
		// missing resource gives a null stream, whose NullPointerException is caught below, so an
		// empty string comes back.
		InputStream inputstream = name.getClass().getResourceAsStream((new StringBuffer("/")).append(name).toString());
		StringBuffer stringbuffer = new StringBuffer();
		try {
			// skip the two-byte header, then read little-endian UTF-16 characters
			inputstream.read();
			inputstream.read();
			do {
				int low = inputstream.read();
				int high = inputstream.read();
				// read returns -1 at the end, which makes the OR negative, so an odd trailing byte
				// is dropped; bytes 0x41 0x00 give 'A'.
				if ((low | high) < 0) {
					break;
				}
				stringbuffer.append((char) (low | high << 8));
			} while (true);
			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return stringbuffer.toString();
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at a newline when the text before it
	 * fits. The line length search starts from the previous line's length. A character wider than
	 * maxWidth gets a line of its own. Every line is trimmed.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		Vector vector = new Vector();
		String rest = text;
		int lineLength = 1;
		int newline;
		do {
			if (rest.equals("")) {
				break;
			}
			// The newline branch runs only for a newline past index 0 whose preceding text is
			// narrower than maxWidth; otherwise the line is cut by width.
			if ((newline = rest.indexOf('\n')) <= 0 || font.stringWidth(rest.substring(0, newline)) >= maxWidth) {
				if (lineLength >= rest.length()) {
					lineLength = rest.length();
				} else if (font.stringWidth(rest.substring(0, lineLength)) > maxWidth) {
					// Shrink the previous length until the prefix fits, but never below one
					// character.
					while (lineLength > 1 && font.stringWidth(rest.substring(0, lineLength)) > maxWidth) {
						lineLength--;
					}
				} else {
					// Grow while one more character still fits: with 10-pixel characters and
					// maxWidth 35, lineLength stops at 3.
					for (; lineLength < rest.length() && font.stringWidth(rest.substring(0, lineLength + 1)) <= maxWidth; lineLength++) {
					}
				}
				vector.addElement(rest.substring(0, lineLength));
				rest = rest.substring(lineLength);
			} else {
				// The line stops one character before the newline, and the next length search
				// starts from newline + 1.
				vector.addElement(rest.substring(0, newline - 1));
				rest = rest.substring(newline + 1);
				lineLength = newline + 1;
			}
		} while (true);

		String lines[] = new String[vector.size()];
		for (int index = 0; index < lines.length; index++) {
			lines[index] = vector.elementAt(index).toString().trim();
		}
		return lines;
	}

	/**
	 * An empty start or end means the start or end of the text. The end is looked for after the
	 * start. If a marker is not found, an empty string is returned. The last parameter is not used.
	 */
	public static String substringBetween(String text, String start, String end, int unused) {
		// Example: for "a[b]c" with "[" and "]", startIndex is 1, the end search starts at 2 and
		// finds 3, giving "b".
		String result = "";
		int startIndex = 0;
		int endIndex = text.length();
		if (!start.equals("")) {
			startIndex = text.indexOf(start);
		}
		if (!end.equals("")) {
			endIndex = text.indexOf(end, startIndex + start.length());
		}
		if (startIndex != -1 && endIndex != -1) {
			result = text.substring(startIndex + start.length(), endIndex);
		}
		return result.trim();
	}

	public static boolean inRect(int x, int y, int rectX, int rectY, int width, int height) {
		// Both edges count: a rectangle at 0 with width 10 accepts x from 0 to 10.
		if(x<rectX||x>rectX+width) return false;
		if(y<rectY||y>rectY+height) return false;
		return true;
	}

	/**
	 * Takes x, y, width and height relative to the origin; codes 1, 3, 5 and 7 swap width and
	 * height, and codes outside 0 to 7 give all zeros. Code 2 maps (2, 3, 4, 5) to (-6, -8, 4, 5).
	 */
	public static int[] transformRegion(int[] reg, int transform) {
		int[] result = new int[4];
		int newX = 0;
		int newY = 0;
		int newWidth = 0;
		int newHeight = 0;
		int x = reg[0];
		int y = reg[1];
		int width = reg[2];
		int height = reg[3];
		switch (transform) {
			case 0:
				newX = x;
				newY = y;
				newWidth = width;
				newHeight = height;
				break;
			case 1:
				newX = -(y + height);
				newY = x;
				newWidth = height;
				newHeight = width;
				break;
			case 2:
				newX = -(x + width);
				newY = -(y + height);
				newWidth = width;
				newHeight = height;
				break;
			case 3:
				newX = y;
				newY = -(x + width);
				newWidth = height;
				newHeight = width;
				break;
			case 4:
				newX = -(x + width);
				newY = y;
				newWidth = width;
				newHeight = height;
				break;
			case 5:
				newX = -(y + height);
				newY = -(x + width);
				newWidth = height;
				newHeight = width;
				break;
			case 6:
				newX = x;
				newY = -(y + height);
				newWidth = width;
				newHeight = height;
				break;
			case 7:
				newX = y;
				newY = x;
				newWidth = height;
				newHeight = width;
				break;
		}
		result[0] = newX;
		result[1] = newY;
		result[2] = newWidth;
		result[3] = newHeight;
		return result;
	}

	/**
	 * Bit-by-bit floor square root: bit walks down the even powers of two from 2^30, and each
	 * trial that can be subtracted from value sets a bit of root. isqrt(10) is 3; a negative input
	 * gives 0.
	 */
	public static int isqrt(int value) {
		int root = 0;
		int trial = 0;
		for (int bit = 1073741824; bit != 0; bit >>= 2) {
			trial = root + bit;
			root >>= 1;
			if (trial <= value) {
				value -= trial;
				root += bit;
			}
		}
		return root;
	}
}
