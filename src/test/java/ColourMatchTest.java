import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The colour-match game, untimed and timed. */
public class ColourMatchTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void pieceMovesDropsScoresAndAGameThatReachesTheTopOffersItsScore() throws Exception {
		Phone.toMenu();
		Phone.newGame(0, 3);
		int column = Phone.num("Board", "column");
		Phone.press(column > 0 ? Phone.LEFT : Phone.RIGHT);
		assertEquals(column > 0 ? column - 1 : 1, Phone.num("Board", "column"));

		// Down is pressed just after a step, so every row it pushes the piece adds the level, 3.
		int row = Phone.num("Board", "row");
		Phone.waitFor(() -> Phone.num("Board", "row") < row);
		int from = Phone.num("Board", "row");
		Phone.hold(Phone.DOWN);
		Phone.release(Phone.DOWN);
		int to = Phone.num("Board", "row");
		assertTrue(to < from);
		assertEquals(3 * (from - to), Phone.num("Board", "totalScore"));

		// Once this piece has landed, rows 0 to 10 are filled with three groups of bonus pieces, one
		// colour each, before the next piece lands on them: a match and two chains.
		int turn = Phone.num("Board", "turn");
		Phone.hold(Phone.DOWN);
		Phone.waitFor(() -> Phone.num("Board", "turn") != turn);
		Phone.release(Phone.DOWN);
		int[] cells = (int[]) Phone.get("Board", "cells");
		for (int i = 0; i < 66; i++)
			cells[i] = i < 24 ? 1 : i < 48 ? 9 : 17;

		// The column of the piece after that is filled with trap blocks, so it cannot leave the top.
		Phone.waitFor(() -> Phone.num("Board", "turn") > turn + 1);
		int top = Phone.num("Board", "column");
		for (int r = 0; r < 12; r++)
			cells[top + r * 6] = 59;
		Phone.waitFor(() -> Phone.num("GameScreen", "state") == 4);
		assertFalse((Boolean) Phone.get("GameCanvas", "canContinue"));
		int score = Phone.num("Board", "totalScore");
		Phone.leaveGameOver();
		Phone.waitState(6);
		assertEquals(0, Phone.num("GameCanvas", "tableIndex"));
		assertTrue(Phone.holds((int[]) Phone.get("GameCanvas", "matchScores"), 3, score));
	}

	@Test
	public void timedGameEndsWhenTheClockRunsOut() throws Exception {
		Phone.toMenu();
		Phone.newGame(1, 11);
		int time = Phone.num("GameScreen", "timeLeft");
		Phone.waitFor(() -> Phone.num("GameScreen", "clockOffset") > 0);
		assertTrue(Phone.num("GameScreen", "timeLeft") < time);
		// Each new piece finds the board emptied, so no chance match refills the clock and the well
		// never fills: the game lasts the 22 s of level 11.
		int[] cells = (int[]) Phone.get("Board", "cells");
		long end = System.currentTimeMillis() + 150000;
		for (int turn = 0; Phone.num("GameScreen", "state") != 4; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (Phone.num("Board", "turn") != turn) {
				turn = Phone.num("Board", "turn");
				Arrays.fill(cells, -1);
			}
		}
		assertTrue(Phone.num("GameScreen", "timeLeft") <= 0);
		assertEquals(333, Phone.num("GameScreen", "clockOffset"));
	}
}
