import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The falling-blocks game, untimed and timed, and the score table that a game ends on. */
public class FallingBlocksTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void pieceMovesRotatesLandsAndAFullRowClearsAndScores() throws Exception {
		Phone.toMenu();
		Phone.newGame(2, 1);
		int col = Phone.num("GameBoard", "pieceCol"), shape = Phone.num("GameBoard", "shapeOffset");
		Phone.press(Phone.RIGHT);
		assertEquals(col + 1, Phone.num("GameBoard", "pieceCol"));
		Phone.press(Phone.UP);
		assertEquals(shape & 448 | shape + 16 & 48, Phone.num("GameBoard", "shapeOffset"));

		// A full bottom row is placed before the piece lands on it.
		int[] board = (int[]) Phone.get("GameBoard", "board");
		for (int i = 0; i < 10; i++)
			board[i] = 0;
		Phone.hold(Phone.DOWN);
		Phone.waitFor(() -> Phone.num("GameBoard", "pieceRow") <= 8);
		Phone.release(Phone.DOWN);
		int score = Phone.num("GameBoard", "score");
		Phone.waitFor(() -> Phone.num("GameBoard", "linesCleared") == 1 && Phone.num("GameView", "phase") == 1);
		assertEquals(score + 123, Phone.num("GameBoard", "score"));
		// The row is gone and the piece's four cells have come down in its place.
		int cells = 0, bottom = 0;
		for (int i = 0; i < 240; i++)
			if (board[i] >= 0) {
				cells++;
				if (i < 10)
					bottom++;
			}
		assertEquals(4, cells);
		assertTrue(bottom > 0);
	}

	@Test
	public void timedGameEndsWhenTheClockRunsOut() throws Exception {
		Phone.toMenu();
		Phone.newGame(3, 7);
		int time = Phone.num("GameView", "timeLeft");
		// Each new piece finds the well emptied, so it never fills and no row clear refills the
		// clock: the game lasts the 50 s of level 7.
		int[] board = (int[]) Phone.get("GameBoard", "board");
		long end = System.currentTimeMillis() + 150000;
		for (int last = 23; Phone.num("GameView", "phase") != 3; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			int row = Phone.num("GameBoard", "pieceRow");
			if (row > last) {
				Arrays.fill(board, -1);
				assertTrue(Phone.num("GameView", "timeLeft") < time);
			}
			last = row;
		}
		assertTrue(Phone.num("GameView", "timeLeft") <= 0);
		assertEquals(333, Phone.num("GameView", "clockOffset"));
	}

	@Test
	public void aQualifyingGameShowsItsTableWhichSwitchesAndReturns() throws Exception {
		Phone.toMenu();
		Phone.newGame(2, 1);
		int score = Phone.perfectClearGame();
		Phone.waitState(6);
		assertEquals(2, Phone.num("GameCanvas", "tableIndex"));
		assertTrue(Phone.holds((int[]) Phone.get("GameCanvas", "dropScores"), 1, score));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num("GameCanvas", "tableIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(1, Phone.num("GameCanvas", "tableIndex"));
		Phone.press(Phone.FIRE);
		Phone.waitState(4);
	}
}
