/*
 * Static drawing helpers over a MIDP Graphics. Each helper sets the colour or clip it needs before
 * drawing, so the colour stays changed afterwards. Image helpers return quietly on a null image,
 * and region helpers also return on a width or height of zero or less. drawNumber paints digits
 * through drawImageOffset from a horizontal font strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Draw {

	public static final byte rotationTable[][] = {
			new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 },
			new byte[] { 1, 2, 3, 0, 7, 4, 5, 6 },
			new byte[] { 2, 3, 0, 1, 6, 7, 4, 5 },
			new byte[] { 3, 0, 1, 2, 5, 6, 7, 4 },
			new byte[] { 4, 5, 6, 7, 0, 1, 2, 3 },
			new byte[] { 5, 6, 7, 4, 3, 0, 1, 2 },
			new byte[] { 6, 7, 4, 5, 2, 3, 0, 1 },
			new byte[] { 7, 4, 5, 6, 1, 2, 3, 0 }
	};

	/**
	 * Codes 0 to 3 are plain rotations and 4 to 7 their mirrored forms; any other value, negative
	 * included, falls to TRANS_NONE.
	 */
	private static int mapRotation(int code) {
		switch (code) {
			case 1: return Sprite.TRANS_ROT90;
			case 2: return Sprite.TRANS_ROT180;
			case 3: return Sprite.TRANS_ROT270;
			case 4: return Sprite.TRANS_MIRROR;
			case 5: return Sprite.TRANS_MIRROR_ROT90;
			case 6: return Sprite.TRANS_MIRROR_ROT180;
			case 7: return Sprite.TRANS_MIRROR_ROT270;
			default: return Sprite.TRANS_NONE;
		}
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		// Graphics.drawRect spans width + 1 pixels, so subtracting one makes the outline cover
		// exactly width by height; width 10 at x 5 covers x 5 to 14.
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int outlineColor,
			int anchor) {
		// The outline colour is stamped at the four one-pixel neighbours first, so the final pass
		// in the text colour overwrites the centre.
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	public static void drawImageOffset(Graphics g, Image image, int x, int y, int srcX, int srcY, int width,
			int height, int anchor) {
		if (image == null) {
			return;
		}
		if (!((width > 0) && (height > 0))) {
			return;
		}

		// The caller's clip is saved here and restored after the draw, because setClip below
		// replaces it.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		image.getWidth();
		image.getHeight();

		// The anchor argument is ignored; the region is always placed as TOP | LEFT
		int align = Graphics.TOP | Graphics.LEFT;
		// Because align is fixed at TOP | LEFT, which is 20, no case matches and offset stays {0,
		// 0}.
		int[] offset = new int[2];
		switch (align) {
			case Graphics.HCENTER | Graphics.VCENTER:
				offset[0] = width >> 1;
				offset[1] = height >> 1;
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				offset[1] = height >> 1;
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				offset[0] = width;
				offset[1] = height >> 1;
				break;
			case Graphics.HCENTER | Graphics.TOP:
				offset[0] = width >> 1;
				break;
			case Graphics.RIGHT | Graphics.TOP:
				offset[0] = width;
				break;
			case Graphics.HCENTER | Graphics.BOTTOM:
				offset[0] = width >> 1;
				offset[1] = height;
				break;
			case Graphics.LEFT | Graphics.BOTTOM:
				offset[1] = height;
				break;
			case Graphics.RIGHT | Graphics.BOTTOM:
				offset[0] = width;
				offset[1] = height;
				break;
			default:
				break;
		}

		// The clip limits output to the width by height box at x, y, and the whole image is
		// shifted so source point srcX, srcY lands on x, y; with x 100 and srcX 32 the image
		// starts at 68.
		g.setClip(x - offset[0], y - offset[1], width, height);
		g.drawImage(image,
				x - srcX - offset[0],
				y - srcY - offset[1],
				Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawTransformedImage(Graphics g, Image image, int x, int y, byte transform, int anchor) {
		if (image != null) {
			// The anchor argument is not passed on; the transformed image is always placed TOP |
			// LEFT.
			g.drawRegion(
					image,
					0,
					0,
					image.getWidth(),
					image.getHeight(),
					mapRotation(transform),
					x,
					y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImageRegion(
			Graphics g,
			Image image,
			int x,
			int y,
			int srcX,
			int srcY,
			int width,
			int height,
			byte transform,
			int anchor) {
		if (image == null) {
			return;
		}
		if (!((width > 0) && (height > 0))) {
			return;
		}

		g.drawRegion(
				image,
				srcX,
				srcY,
				width,
				height,
				mapRotation(transform),
				x,
				y,
				anchor);
	}

	public static void drawNumber(
			Graphics g,
			Image fontImg,
			int value,
			int x,
			int y,
			int charW,
			int charH,
			int spacing,
			boolean left,
			int anchor) {
		String numberStr = Integer.toString(Math.abs(value));
		int length = numberStr.length();
		
		int startX = x;
		int startY = y;
		
		// Simple alignment
		switch (anchor) {
			case Graphics.HCENTER | Graphics.VCENTER:
				// Total width is length * (charW + spacing), trailing spacing included; for 123
				// with charW 8 and spacing 1 that is 27, so centring moves left by 13. Unlisted
				// anchors such as TOP | LEFT keep the given start point.
				startX -= ((length * (charW + spacing)) >> 1);
				startY -= (charH >> 1);
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				startY -= (charH >> 1);
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				startX -= (length * (charW + spacing));
				startY -= (charH >> 1);
				break;
			case Graphics.HCENTER | Graphics.TOP:
				startX -= ((length * (charW + spacing)) >> 1);
				break;
			case Graphics.RIGHT | Graphics.TOP:
				startX -= (length * (charW + spacing));
				break;
			case Graphics.HCENTER | Graphics.BOTTOM:
				startY -= charH;
				startX -= ((length * (charW + spacing)) >> 1);
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				startY -= charH;
				break;
			case Graphics.RIGHT | Graphics.BOTTOM:
				startY -= charH;
				startX -= (length * (charW + spacing));
				break;
		}

		for (int k = 0; k < numberStr.length(); k++) {
			// Subtracting 48, the code of '0', gives the digit, which selects the cell at digit *
			// charW in the strip; the sign was dropped earlier, so -42 draws as 42.
			int index = (numberStr.charAt(k) - 48);
			drawImageOffset(
					g,
					fontImg,
					startX,
					startY,
					index * charW,
					0,
					charW,
					charH,
					20);
			startX += (charW + spacing);
		}
	}

	public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		// alpha moves into the top byte and is ORed with color, so any alpha bits already in color
		// combine with it; alpha 128 over 0x000000 gives 0x80000000.
		int final_color = color | (alpha << 24);
		// Fully opaque goes through a plain fill, fully transparent draws nothing, and anything
		// between fills a width * height ARGB buffer drawn with processAlpha true.
		if ((final_color & 0xFF000000) == 0xFF000000) {
			fillRect(g, x, y, width, height, final_color);
		} else if ((final_color & 0xFF000000) != 0) {
			int[] rgb = new int[width * height];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = final_color;
			}
			g.drawRGB(rgb, 0, width, x, y, width, height, true);
		}
	}
}
