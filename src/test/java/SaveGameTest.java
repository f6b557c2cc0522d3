/*
 * Tests that SaveGame's records bring back every value through the emulator's record store. save
 * sets the options and the four score tables, writes them, then wipes them in memory, so only load
 * can restore them. Each test also sets a whole game's fields, saves, resets the game, loads, and
 * compares every field and cell. The mode saved in modeIndex decides which kind of game the
 * records carry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * SaveGame's records, written and read back through the emulator's record store: the options and
 * the four score tables with each kind of game.
 */
public class SaveGameTest {
	/**
	 * Four tables of five (level, score) pairs, in the order of tables(); levels span 0 to 127 and
	 * scores 0 to 16777215.
	 */
	static final int[][] TABLES = { { 1, 99999, 2, 88888, 3, 7777, 4, 666, 5, 55 }, { 12, 16777215, 11, 65536, 10, 256, 9, 255, 8, 0 },
			{ 6, 40000, 7, 30000, 8, 20000, 9, 10000, 10, 1 }, { 127, 123456, 0, 23456, 1, 3456, 2, 456, 3, 56 } };

	/**
	 * A fresh in-memory store holds no records, so load must return false before any save.
	 */
	@Before
	public void emptyStore() throws Exception {
		Phone.emulator().setRecordStoreManager(new MemoryRecordStoreManager());
		assertFalse(SaveGame.load());
	}

	/**
	 * The tables in a fixed order: match, timed match, drop, timed drop.
	 */
	static int[][] tables() {
		return new int[][] { GameCanvas.matchScores, GameCanvas.timedMatchScores, GameCanvas.dropScores, GameCanvas.timedDropScores };
	}

	/**
	 * Every option and table value is set away from its default and reset after saving, so a value
	 * that load fails to restore shows up.
	 */
	static void save(int mode) {
		GameCanvas.language = 2;
		GameCanvas.musicOn = GameCanvas.canContinue = true;
		GameCanvas.modeIndex = mode;
		for (int t = 0; t < 4; t++)
			System.arraycopy(TABLES[t], 0, tables()[t], 0, 10);
		SaveGame.save();
		GameCanvas.language = GameCanvas.modeIndex = 0;
		GameCanvas.musicOn = GameCanvas.canContinue = false;
		for (int[] table : tables())
			Arrays.fill(table, 0);
	}

	static void load(int mode) {
		assertTrue(SaveGame.load());
		assertEquals(2, GameCanvas.language);
		assertTrue(GameCanvas.musicOn && GameCanvas.canContinue);
		assertEquals(mode, GameCanvas.modeIndex);
		assertArrayEquals(TABLES, tables());
	}

	@Test
	public void optionsTablesAndAColourMatchGameComeBack() {
		int[] cells = new int[78];
		// Values i % 74 - 12 run from -12 to 61, covering negative, empty and piece values across
		// all 78 cells.
		for (int i = 0; i < 78; i++)
			cells[i] = i % 74 - 12;
		// The saved field values, in the order the check below reads them back.
		int[] fields = { 123456, 7, 654321, 66, 250, 6, 70, 30000, 61, 5, 12, 9, 49, 3, 1234, 17 };
		GameScreen.timeLeft = 123456;
		Board.level = 7;
		Board.totalScore = 654321;
		Board.matchCount = 66;
		Board.dropDelay = 250;
		Board.pieceKinds = 6;
		Board.matchesPerLevel = 70;
		Board.timeLimit = 30000;
		Board.currentPiece = 61;
		Board.column = 5;
		Board.row = 12;
		Board.highestRow = 9;
		Board.nextPiece = 49;
		Board.trapBlockCount = 3;
		Board.turn = 1234;
		Board.pendingPiece = 17;
		Board.bonusPending = Board.specialPending = true;
		System.arraycopy(cells, 0, Board.cells, 0, 78);
		save(1);
		// startGame and the zeroing leave different values in every field checked, so each must
		// come back from the records.
		Board.startGame(1);
		Board.column = Board.row = Board.currentPiece = GameScreen.timeLeft = 0;
		load(1);
		assertArrayEquals(fields, new int[] { GameScreen.timeLeft, Board.level, Board.totalScore, Board.matchCount, Board.dropDelay,
				Board.pieceKinds, Board.matchesPerLevel, Board.timeLimit, Board.currentPiece, Board.column, Board.row, Board.highestRow,
				Board.nextPiece, Board.trapBlockCount, Board.turn, Board.pendingPiece });
		assertTrue(Board.bonusPending && Board.specialPending);
		assertArrayEquals(cells, Board.cells);
	}

	@Test
	public void aFallingBlocksGameComesBack() {
		int[] board = new int[240];
		// Values i % 8 - 1 run from -1 to 6 across the 240 cells.
		for (int i = 0; i < 240; i++)
			board[i] = i % 8 - 1;
		int[] fields = { 54321, 3, 9, 765432, 95, 250, 90, 45000, 432, -2, 17, 15, 336, 2, -1, 4 };
		GameView.timeLeft = 54321;
		GameView.rowsToRefill = 3;
		// startLevel(9) sets the level's dropDelay, linesPerLevel and timeLimit, expected as 250,
		// 90 and 45000.
		GameBoard.startLevel(9);
		GameBoard.score = 765432;
		GameBoard.linesCleared = 95;
		GameBoard.shapeOffset = 432;
		// The negative pieceCol and pendingMove check that values below zero survive the records.
		GameBoard.pieceCol = -2;
		GameBoard.pieceRow = 17;
		GameBoard.stackHeight = 15;
		GameBoard.nextPiece = 336;
		GameBoard.repeatCount = 2;
		GameBoard.pendingMove = -1;
		GameBoard.lastFullRow = 4;
		System.arraycopy(board, 0, GameBoard.board, 0, 240);
		save(3);
		// startLevel(1) and the zeroing replace the level-9 values before load.
		GameBoard.startLevel(1);
		GameView.timeLeft = GameView.rowsToRefill = GameBoard.shapeOffset = GameBoard.pieceCol = GameBoard.pieceRow = GameBoard.nextPiece = 0;
		load(3);
		assertArrayEquals(fields, new int[] { GameView.timeLeft, GameView.rowsToRefill, GameBoard.level, GameBoard.score, GameBoard.linesCleared,
				GameBoard.dropDelay, GameBoard.linesPerLevel, GameBoard.timeLimit, GameBoard.shapeOffset, GameBoard.pieceCol,
				GameBoard.pieceRow, GameBoard.stackHeight, GameBoard.nextPiece, GameBoard.repeatCount, GameBoard.pendingMove,
				GameBoard.lastFullRow });
		assertArrayEquals(board, GameBoard.board);
	}
}
