/*
 * Tests the colour-match board's rules on Board's static state. Each test writes pieces straight
 * into the cells array and sets the falling piece's fields. It then calls resolveMatches,
 * dropCells, lockPiece, advance, bonusScore or topRowOccupied, and checks the returned score,
 * logLength and the cells left behind. Because that state is static, every test relies on the
 * fresh level-1 game made before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of the colour-match board. */
public class BoardTest {
	@Before
	public void empty() {
		// Resets every static field of Board, so no cell or counter carries over from the test
		// before.
		Board.startGame(1);
	}

	/**
	 * The grid is six cells wide, so (2, 1) is index 8; highestRow is raised so it stays at or
	 * above every row written.
	 */
	static void put(int col, int row, int piece) {
		Board.cells[col + row * 6] = piece;
		Board.highestRow = Math.max(Board.highestRow, row);
	}

	/**
	 * Sets the piece that the next lockPiece works on, placing it at (col, row) with no fall or
	 * check.
	 */
	static void land(int piece, int col, int row) {
		Board.currentPiece = piece;
		Board.column = col;
		Board.row = row;
	}

	@Test
	public void aGroupTouchingInEightDirectionsMatchesOnlyWithTwoBonusPieces() {
		// Pieces 1 and 0 touch only diagonally, and with one bonus piece nothing matches, so no
		// score and no log entries result.
		put(0, 0, 1);
		put(1, 1, 0);
		assertEquals(0, Board.resolveMatches());
		assertEquals(0, Board.logLength);
		// A second bonus piece at (2, 2) completes a diagonal group of three, which matches and
		// writes nine log entries.
		put(2, 2, 1);
		assertEquals(2 * 54 + 23, Board.resolveMatches());
		assertEquals(9, Board.logLength);
	}

	@Test
	public void aJokerJoinsAnyColourAndIsReleasedByAGroupThatDoesNotMatch() {
		put(3, 1, 8); // plain, colour 1: scanned first, it takes the joker and does not match
		put(2, 0, 60);
		put(1, 1, 17); // two bonus pieces of colour 2, which reach the joker afterwards
		put(0, 1, 17);
		assertEquals(2 * 54 + 256, Board.resolveMatches());
		// A new game clears the first layout before the second is built.
		Board.startGame(1);
		put(0, 0, 1);
		put(1, 0, 1);
		put(0, 1, 60); // the scan meets the joker before the group below it
		assertEquals(2 * 54 + 256, Board.resolveMatches());
	}

	@Test
	public void dropCellsClosesAMarkedRunAndEmptiesTheCellsAbove() {
		// Column 0 holds 0, two marked cells (values below -1) in rows 1 and 2, then 8 and 16;
		// dropCells closes the gap, moving 8 and 16 down two rows and leaving -1, empty, where
		// they were.
		put(0, 0, 0);
		put(0, 1, -2);
		put(0, 2, -5);
		put(0, 3, 8);
		put(0, 4, 16);
		// dropCells is given a non-empty log before it runs.
		Board.logLength = 3;
		Board.dropCells();
		assertEquals(0, Board.cells[0]);
		assertEquals(8, Board.cells[6]);
		assertEquals(16, Board.cells[12]);
		assertEquals(-1, Board.cells[18]);
		assertEquals(-1, Board.cells[24]);
	}

	@Test
	public void aBombMarksItsBlockInsideTheBoardOnly() {
		put(0, 0, 0);
		put(1, 0, 8);
		put(5, 0, 16); // where a left neighbour of column 0 would wrap to
		// Bomb piece 61 locking at (0, 1) marks the cells around it that are on the board: columns
		// 0 and 1 of rows 0 to 2, six cells.
		land(61, 0, 1);
		assertEquals(567, Board.lockPiece());
		assertEquals(6 * 3, Board.logLength);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 2; c++)
				assertTrue(Board.cells[c + r * 6] < -1);
		// Index 5 is the far end of row 0; its piece is untouched, so the block does not wrap past
		// column 0.
		assertEquals(16, Board.cells[5]);
	}

	@Test
	public void aTrapClearsNeighbouringTrapBlocksAndALoneTrapBlockStays() {
		put(0, 0, 59);
		put(1, 0, 0);
		put(2, 0, 59);
		// Trap piece 58 locking at (1, 1) marks itself (index 7) and the trap blocks beside the
		// plain piece below, which stays.
		land(58, 1, 1);
		assertEquals(2 * 1024 + 69, Board.lockPiece());
		assertEquals(-2, Board.cells[0]);
		assertEquals(0, Board.cells[1]);
		assertEquals(-2, Board.cells[2]);
		assertEquals(-2, Board.cells[7]);
		// A trap block locking with no trap block beside it scores nothing and stays on the board
		// as 59.
		land(59, 4, 0);
		assertEquals(0, Board.lockPiece());
		assertEquals(59, Board.cells[4]);
	}

	@Test
	public void aDoubleOrAChainLeavesABonusOrAPlainPieceAndTheSpawnRowLocksNothing() {
		// Piece 56 leaves a pending bonus piece (odd, under 56) and 57 a plain one (even).
		land(56, 0, 0);
		assertEquals(123, Board.lockPiece());
		assertTrue(Board.pendingPiece < 56 && (Board.pendingPiece & 1) == 1);
		land(57, 1, 0);
		assertEquals(234, Board.lockPiece());
		assertTrue(Board.pendingPiece < 56 && (Board.pendingPiece & 1) == 0);
		// Row 12 is the top row, indexes 72 to 77; a piece locking there scores -1 and writes no
		// cell.
		land(0, 2, 12);
		assertEquals(-1, Board.lockPiece());
		assertEquals(-1, Board.cells[2 + 12 * 6]);
	}

	@Test
	public void everyThirdTurnGivesABonusPieceAndEveryThirteenthASpecial() {
		// Each pass puts the turn just before every third and every thirteenth one, with the
		// pending flag cleared, so 50 passes cover the random choice of piece.
		for (int i = 0; i < 50; i++) {
			Board.turn = 2;
			Board.bonusPending = false;
			Board.advance();
			assertTrue(Board.nextPiece == 56 || Board.nextPiece < 56 && (Board.nextPiece & 1) == 1);
			Board.turn = 12;
			Board.specialPending = false;
			Board.advance();
			assertTrue(Board.nextPiece >= 57);
		}
	}

	@Test
	public void onlyTheSpawnRowEndsTheGameAndAnEmptyBottomRowEarnsTheBonus() {
		// An empty board earns 10000, and a marked cell in the bottom row still does; a piece at
		// (5, 0) removes the bonus.
		assertEquals(10000, Board.bonusScore());
		put(1, 0, -2);
		assertEquals(10000, Board.bonusScore());
		put(5, 0, 0);
		assertEquals(0, Board.bonusScore());
		// A piece in row 11 does not block the top; only a cell of row 12 does.
		put(5, 11, 0);
		assertFalse(Board.topRowOccupied());
		Board.cells[72 + 3] = 0;
		assertTrue(Board.topRowOccupied());
	}
}
