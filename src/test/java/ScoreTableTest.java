/*
 * These tests check GameCanvas.insertScore on a best-first table of pairs whose second number is
 * the score. A higher score pushes lower pairs down and drops the last pair, and an equal score
 * goes above the older one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ScoreTableTest {
	@Test
	public void insertScoreKeepsTheTableBestFirstWithANewEqualScoreAbove() {
		int[] table = { 10, 500, 8, 400, 6, 300, 4, 200, 2, 100 };
		GameCanvas.insertScore(table, 3, 600);
		assertArrayEquals(new int[] { 3, 600, 10, 500, 8, 400, 6, 300, 4, 200 }, table);
		GameCanvas.insertScore(table, 5, 400);
		assertArrayEquals(new int[] { 3, 600, 10, 500, 5, 400, 8, 400, 6, 300 }, table);
		// The flag is static, so it is cleared first to show that this call alone left it false.
		GameCanvas.scoreInserted = false;
		GameCanvas.insertScore(table, 7, 299);
		assertArrayEquals(new int[] { 3, 600, 10, 500, 5, 400, 8, 400, 6, 300 }, table);
		assertFalse(GameCanvas.scoreInserted);
	}
}
