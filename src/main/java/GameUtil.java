/*
 * Shared helpers: a random number source for the game logic, and loaders that read images and
 * packed numeric resources through the midlet's class.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

class GameUtil {
	private static Random random = new Random();

	public static int nextRandom(int max) 
	{
		// The result lies in 0 to max - 1; max must be positive, as zero throws
		// ArithmeticException.
		return Math.abs(random.nextInt() % max);
	}

	public static Image loadImage(String fileName) {
		Image image;
		try { image = Image.createImage(fileName); }
		catch (Exception e) { image = null; }
		return image;
	}

	public static void loadSignedBytes(int[] dst, String name) {
		try {
			InputStream is = GameCanvas.midlet.getClass().getResourceAsStream(name);
			for (int i = 0, len = dst.length; i < len; i++)
				dst[i] = (byte) is.read();
			is.close();
		} catch (Exception e) {}
	}

	/**
	 * Reads unsigned 16-bit little-endian values into dst.
	 */
	public static void loadShorts(int[] dst, String name) {
		try {
			InputStream is = GameCanvas.midlet.getClass().getResourceAsStream(name);
			for (int i = 0, len = dst.length; i < len; i++) {
				dst[i] = is.read() & 0xFF;
				// Example: bytes 0x34 then 0x12 give 0x1234.
				dst[i] |= (is.read() & 0xFF) << 8;
			}
			is.close();
		} catch (Exception e) {}
	}

	public static void loadBytes(byte[] dst, String name) {
		try {
			InputStream is = GameCanvas.midlet.getClass().getResourceAsStream(name);
			for (int i = 0, len = dst.length; i < len; i++)
				dst[i] = (byte) is.read();
			is.close();
		} catch (Exception e) {}
	}
	
	
}
