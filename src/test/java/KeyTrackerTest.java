/*
 * Tests KeyTracker's bookkeeping of held flags and press counts. A muted press sets its held flag
 * but adds no count and leaves dirty false. Key code 22 or -22 counts as the special key whatever
 * action comes with it. Each test starts from reset and clearHeld.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyTrackerTest {
	@Before
	public void clear() {
		KeyTracker.reset();
		KeyTracker.clearHeld();
	}

	@Test
	public void aMutedPressSetsItsHeldFlagButCountsNothing() {
		KeyTracker.muted = true;
		KeyTracker.recordPress(-2, 6);
		assertEquals(1, KeyTracker.downHeld);
		assertEquals(0, KeyTracker.downCount);
		assertFalse(KeyTracker.dirty);
		KeyTracker.muted = false;
		KeyTracker.recordPress(-2, 6);
		assertEquals(1, KeyTracker.downCount);
		assertTrue(KeyTracker.dirty);
	}

	@Test
	public void keyTwentyTwoCountsAsTheSpecialKeyWhateverItsAction() {
		KeyTracker.recordPress(-22, 8);
		KeyTracker.recordPress(22, 1);
		assertEquals(2, KeyTracker.specialCount);
		assertEquals(1, KeyTracker.specialHeld);
		assertEquals(0, KeyTracker.fireCount + KeyTracker.fireHeld + KeyTracker.upCount + KeyTracker.upHeld);
		KeyTracker.recordPress(-5, 8);
		// Releasing -22 clears only the special flag; fire, held through -5, stays held.
		KeyTracker.recordRelease(-22, 8);
		assertEquals(0, KeyTracker.specialHeld);
		assertEquals(1, KeyTracker.fireHeld);
	}
}
