/*
 * These tests call and read TextResources in the running game through Phone's reflective call and
 * get, after it opens the language screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The text that the running game loaded from the shipped files. */
public class TextResourcesTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int measure(int string) throws Exception {
		return (Integer) Phone.call("TextResources", "measureText", new Class<?>[] { int.class }, string);
	}

	@Test
	public void spacesMeasureSevenOtherCharactersTenAndIndexEntryZeroSizesTheText() throws Exception {
		Phone.toLanguage();
		// NEW GAME has seven letters and one space: 7*10+7 = 77.
		assertEquals(7 * 10 + 7, measure(2)); // NEW GAME
		assertEquals(10 * 10 + 7, measure(26)); // VERSION 1.0
		assertEquals(0, measure(35));
		// Switching language must reload textData whole, sized by glyphOffsets entry zero.
		Phone.call("TextResources", "loadLanguage", new Class<?>[] { int.class }, 2);
		byte[] text = (byte[]) Phone.get("TextResources", "textData");
		assertEquals(((int[]) Phone.get("TextResources", "glyphOffsets"))[0], text.length);
		assertArrayEquals(Phone.resource("/text_de.data"), text);
	}
}
