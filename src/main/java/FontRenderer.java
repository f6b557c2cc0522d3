/*
 * Draws text and numbers by clipping a single glyph cell and then drawing the whole sprite sheet
 * shifted so that the wanted glyph lands inside the clip. The general font sheet holds 9x10 cells,
 * 8 per row, while each coloured digit strip holds 9x16 cells side by side. loadImages has to run
 * before any draw call, because every draw method reads the static images it sets. The number
 * methods start at the rightmost slot and step left, drawing the least significant digit first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FontRenderer {
	private static Image fontImage;
	private static Image redNumberImage;
	private static Image lightNumberImage;
	private static Image bloodNumberImage;
	
	public static void loadImages() {
		redNumberImage = GameUtil.loadImage("/numbers_red.png");
		bloodNumberImage = GameUtil.loadImage("/blood.png");
		lightNumberImage = GameUtil.loadImage("/numbers_green.png");
		fontImage = GameUtil.loadImage("/font.png");
	}

	// 第一个字节为长度，其后为字符
	public static void drawBytes(Graphics g, int x, int y, byte[] data, int offset) {
		// end is the index of the last character. For example, if data[5] is 3, the loop draws
		// data[6], data[7] and data[8]. The & 0xFF lets lengths above 127 count as positive.
		final int end = offset + (data[offset] & 0xFF);
		byte b;
		int index;
		while (++offset <= end) {
			if ((b = data[offset]) != 32) {
				index = charIndex(b);
				// A glyph advances x by 10 (9 px of glyph plus a 1 px gap), while a space advances
				// it by only 7 and draws nothing.
				g.setClip(x, y, 9, 10);
				g.drawImage(fontImage, x - ((index & 7) * 9),
						y - ((index >> 3) * 10), Graphics.TOP | Graphics.LEFT);
				x += 10;
			} else {
				x += 7;
			}
		}
	}

	public static void drawText(Graphics g, int x, int y, int id) {
		drawBytes(g, x, y, TextResources.textData, id);
	}

	public static void drawNumber(Graphics g, int x, int y,
			int maxLength, int value) {
		int index;
		// x first moves to the last slot, at (maxLength-1)*10. For maxLength 3 and value 42, the 2
		// is drawn at x+20 and the 4 at x+10, and the loop stops once value reaches 0. A value of
		// 0 still draws a single '0'.
		for (x += --maxLength * 10; true; x -= 10) {
			g.setClip(x, y, 9, 10);
			// The digits sit at glyph indexes 26 to 35 of the font sheet, the same range charIndex
			// gives to '0' to '9'.
			index = 26 + value % 10;
			g.drawImage(fontImage, x - ((index & 7) * 9),
					y - ((index >> 3) * 10), Graphics.TOP | Graphics.LEFT);
			if ((value /= 10) == 0 || --maxLength < 0) {
				break;
			}
		}
	}

	public static void drawChar(Graphics g, int x, int y, int ch) {
		if (ch != 32) {
			int index = charIndex(ch);
			g.setClip(x, y, 9, 10);
			g.drawImage(fontImage, x - ((index & 7) * 9),
					y - ((index >> 3) * 10), Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int charIndex(int ch) {
		// A–Z map to 0–25, '0'–'9' to 26–35, '.' to 36, '-' to 37, byte 0 to 38, and anything else
		// to 39. 'K' (75), for example, gives 10: column 10&7 = 2 and row 10>>3 = 1, so the sheet
		// is shifted by 18 px and 10 px.
		return ch >= 65 && ch <= 90 ? ch - 65 : ch >= 48 && ch <= 57 ? ch - 48 + 26 : ch == 46 ? 36 : ch == 45 ? 37 : ch == 0 ? 38 : 39;
	}
	
	public static void drawRedNumber(Graphics g, int x, int y,
			int maxLength, int value) {
		for (x += --maxLength * 9; true; x -= 9) {
			g.setClip(x, y, 9, 16);
			// Digit d sits 9*d px into the strip, so only the x shift changes from one digit to
			// the next.
			g.drawImage(redNumberImage, x - 9 * (value % 10), y,
					Graphics.TOP | Graphics.LEFT);
			if ((value /= 10) == 0 || --maxLength < 0) {
				break;
			}
		}
	}
	
	public static void drawLightNumber(Graphics g, int x, int y,
			int maxLength, int value) {
		for (x += --maxLength * 9; true; x -= 9) {
			g.setClip(x, y, 9, 16);
			g.drawImage(lightNumberImage, x - 9 * (value % 10), y,
					Graphics.TOP | Graphics.LEFT);
			if ((value /= 10) == 0 || --maxLength < 0) {
				break;
			}
		}
	}

	// 只在与旧值不同的数位上绘制动画
	public static void drawBloodNumber(Graphics g, int x, int y, int maxLength,
			int value, int oldValue, int offset) {
		// value and oldValue lose a digit together, so the comparison always looks at the same
		// place. For 1250 against 1200 only the tens digit is marked.
		for (x += --maxLength * 9; true; x -= 9) {
			if (value % 10 != oldValue % 10) {
				g.setClip(x, y, 9, 16);
				// The animation frame comes from offset, with frames 16 px apart: offset 9 draws
				// the frame at 0, offset 0 draws the one at 144. Digits left over in oldValue
				// after value runs out are never marked.
				g.drawImage(bloodNumberImage, x - (9 - offset) * 16, y,
						Graphics.TOP | Graphics.LEFT);
			}
			if ((value /= 10) == 0 || --maxLength < 0) {
				break;
			}
			oldValue /= 10;
		}
	}
}
