/*
 * Tests the falling-blocks well on GameBoard's static state. The board is 10 cells wide, index col
 * + row * 10, with -1 for empty and 0 or above for a locked cell of that type. The current piece
 * is a 4x4 box of shapes at shapeOffset, whose row r lies on board row pieceRow - r. Each test
 * starts from startLevel(1) and places the piece with place, then checks moves, drops, locking,
 * row clears, level tables and the piece generator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the falling-blocks well, with the shipped shapes. */
public class GameBoardTest {
	/**
	 * The shipped shapes are copied once per class: 448 entries, seven types (shapeOffset >> 6) of
	 * four turns of 16 cells.
	 */
	@BeforeClass
	public static void shapes() throws Exception {
		byte[] shapes = Phone.resource("/pieces.data");
		for (int i = 0; i < 448; i++)
			GameBoard.shapes[i] = shapes[i];
	}

	@Before
	public void empty() {
		GameBoard.startLevel(1);
	}

	/**
	 * Sets the piece with no check, so a test can put it against a wall or partly off the board.
	 */
	static void place(int shape, int col, int row) {
		GameBoard.shapeOffset = shape;
		GameBoard.pieceCol = col;
		GameBoard.pieceRow = row;
	}

	static int cells() {
		int n = 0;
		for (int cell : GameBoard.board)
			if (cell >= 0)
				n++;
		return n;
	}

	@Test
	public void aPieceStopsAtTheWallsTheFloorAndLockedCells() {
		place(0, 0, 1); // I, flat in box row 1
		GameBoard.moveLeft();
		assertEquals(0, GameBoard.pieceCol);
		GameBoard.pieceCol = 6;
		GameBoard.moveRight();
		assertEquals(6, GameBoard.pieceCol);
		assertFalse(GameBoard.dropPiece());
		// At pieceRow 2 its cells are on row 1; a locked cell at index 7 (column 7, row 0) blocks
		// the drop until it is emptied again.
		GameBoard.pieceRow = 2;
		GameBoard.board[7] = 0;
		assertFalse(GameBoard.dropPiece());
		GameBoard.board[7] = -1;
		assertTrue(GameBoard.dropPiece());
		place(16, -1, 5); // I upright in box column 2: empty box columns may hang off the board
		GameBoard.moveLeft();
		// At -2, solid box column 2 is on board column 0, so a further move left is refused.
		assertEquals(-2, GameBoard.pieceCol);
		GameBoard.moveLeft();
		assertEquals(-2, GameBoard.pieceCol);
	}

	@Test
	public void lockPieceWritesOnlyTheBoxColumnsOnTheBoard() {
		place(5 * 64 + 3 * 16, 8, 2); // J turned three times, solid in box columns 0 and 1
		// Box columns 0 and 1 land on columns 8 and 9: column 9 at rows 2, 1 and 0, and column 8
		// at row 0, each written with type 5.
		GameBoard.lockPiece();
		assertEquals(4, cells());
		for (int i : new int[] { 29, 19, 9, 8 })
			assertEquals(5, GameBoard.board[i]);
		place(16, -2, 7);
		GameBoard.lockPiece();
		assertEquals(8, cells());
		for (int i : new int[] { 70, 60, 50, 40 })
			assertEquals(0, GameBoard.board[i]);
		assertEquals(7, GameBoard.stackHeight);
	}

	@Test
	public void fullRowsAreFoundTopDownScoredAndClearedWithTheRowsAboveMovingDown() {
		// Rows 1, 4 and 5 are full; rows 2, 3, 6 and 10 each hold one cell whose value is its row
		// number.
		for (int c = 0; c < 10; c++)
			GameBoard.board[10 + c] = GameBoard.board[40 + c] = GameBoard.board[50 + c] = 1;
		for (int row : new int[] { 2, 3, 6, 10 })
			GameBoard.board[row * 10] = row;
		GameBoard.stackHeight = 10;
		assertEquals(456, GameBoard.findFullRows());
		// Full rows are listed top down, 5, 4, 1, so clearing one does not shift the index of the
		// next.
		assertEquals(3, GameBoard.fullRowCount);
		assertEquals(5, GameBoard.fullRowIndexes[0]);
		assertEquals(4, GameBoard.fullRowIndexes[1]);
		assertEquals(1, GameBoard.fullRowIndexes[2]);
		GameBoard.clearRows();
		assertEquals(7, GameBoard.stackHeight);
		assertEquals(4, cells());
		// Each single cell falls by the number of full rows below it: row 2 to 1, 3 to 2, 6 to 3
		// and 10 to 7.
		assertEquals(2, GameBoard.board[10]);
		assertEquals(3, GameBoard.board[20]);
		assertEquals(6, GameBoard.board[30]);
		assertEquals(10, GameBoard.board[70]);
	}

	@Test
	public void rowTwentyBlocksTheTopAndAnEmptyBottomRowEarnsTheBonus() {
		// An empty well earns 10000; a cell at index 9, in the bottom row, removes the bonus.
		assertEquals(10000, GameBoard.perfectClearBonus());
		// Index 199 is in row 19, which does not block the top; index 209, in row 20, does.
		GameBoard.board[199] = 0;
		assertFalse(GameBoard.isTopBlocked());
		GameBoard.board[209] = 0;
		assertTrue(GameBoard.isTopBlocked());
		GameBoard.board[9] = 0;
		assertEquals(0, GameBoard.perfectClearBonus());
	}

	@Test
	public void levelTablesGiveLevelTwelveAndAboveTheirLastEntry() {
		// Level 11 reads its own entries, while level 15 gets the last entry, the same values as
		// level 12.
		GameBoard.applyLevel(11);
		assertEquals(150, GameBoard.dropDelay);
		assertEquals(40000, GameBoard.timeLimit);
		assertEquals(110, GameBoard.linesPerLevel);
		GameBoard.applyLevel(15);
		assertEquals(100, GameBoard.dropDelay);
		assertEquals(60000, GameBoard.timeLimit);
		assertEquals(150, GameBoard.linesPerLevel);
	}

	@Test
	public void spawnPieceNeverGivesOneTypeFiveTimesRunning() {
		// Over 20000 spawns, a piece type (nextPiece >> 6) never comes more than four times in a
		// row.
		int run = 0, last = -1;
		for (int i = 0; i < 20000; i++) {
			GameBoard.spawnPiece();
			int type = GameBoard.nextPiece >> 6;
			run = type == last ? run + 1 : 1;
			last = type;
			assertTrue(run <= 4);
		}
	}
}
