/*
 * These tests check what survives when a game is left with the soft key, paused, or ended through
 * Exit, by playing the running program through Phone key presses. They read game fields by class
 * and field name through Phone.num and Phone.get, and take snapshots before leaving to compare
 * after returning. Each test waits on Phone.state() reaching a given number before its next input,
 * because keys sent too early would land on the wrong screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving a game, pausing, and Exit with what it saves for the next start. */
public class SavedGameTest {
	/**
	 * JUnit runs this even when a test fails, so every test ends with Phone.stop.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void aGameLeftWithTheSoftKeyResumesOnContinue() throws Exception {
		Phone.toMenu();
		Phone.newGame(0, 1);
		int turn = Phone.num("Board", "turn");
		// DOWN is held until the board's turn differs from the saved value, so at least one turn
		// has passed before the snapshot.
		Phone.hold(Phone.DOWN);
		Phone.waitFor(() -> Phone.num("Board", "turn") != turn);
		Phone.release(Phone.DOWN);
		int score = Phone.num("Board", "totalScore");
		// The copy keeps the snapshot fixed even if the game later writes into the same array.
		int[] cells = ((int[]) Phone.get("Board", "cells")).clone();
		Phone.press(Phone.LEAVE);
		Phone.waitState(4);
		Phone.press(Phone.FIRE);
		Phone.waitState(10);
		assertEquals(score, Phone.num("Board", "totalScore"));
		assertArrayEquals(cells, (int[]) Phone.get("Board", "cells"));
	}

	@Test
	public void pauseDuringAGameReturnsToTheMenuWithTheGameResumable() throws Exception {
		Phone.toMenu();
		Phone.newGame(2, 1);
		// Pause and resume go straight through the MIDlet's lifecycle calls rather than through
		// keys.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		Phone.waitState(4);
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		assertEquals(7, Phone.num("GameCanvas", "itemCount"));
		Phone.press(Phone.FIRE);
		Phone.waitState(12);
	}

	@Test
	public void exitSavesLanguageMusicScoresAndTheGameForTheNextStart() throws Exception {
		Phone.start("new file");
		// FIRE is pressed until the state reaches 3, since the number of screens before it is not
		// fixed.
		while (Phone.state() < 3)
			Phone.press(Phone.FIRE);
		Phone.waitState(3);
		// These menu key sequences set the language and music options that the later start checks.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitState(4);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(8);
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		Phone.waitState(4);
		Phone.newGame(2, 1);
		// The game's score is kept so that the later start can look for it in dropScores.
		int best = Phone.perfectClearGame();
		Phone.waitState(6);
		Phone.press(Phone.FIRE);
		Phone.waitState(4);

		// A timed falling-blocks game, left after its first piece has landed.
		Phone.newGame(3, 1);
		Phone.hold(Phone.DOWN);
		Phone.waitFor(() -> Phone.num("GameBoard", "stackHeight") > 0);
		Phone.release(Phone.DOWN);
		Phone.press(Phone.LEAVE);
		Phone.waitState(4);
		int[] board = ((int[]) Phone.get("GameBoard", "board")).clone();
		int score = Phone.num("GameBoard", "score"), time = Phone.num("GameView", "timeLeft");
		// Exit, the last entry: the program ends before the key comes up.
		Phone.press(Phone.UP);
		Phone.hold(Phone.FIRE);
		// The program is taken as ended once the current MIDlet is no longer the one Phone
		// started.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);

		// This second start must find what the first run saved on Exit.
		Phone.start("file");
		Phone.waitState(4);
		assertEquals(1, Phone.num("GameCanvas", "language"));
		assertTrue((Boolean) Phone.get("GameCanvas", "musicOn"));
		assertTrue(Phone.holds((int[]) Phone.get("GameCanvas", "dropScores"), 1, best));
		assertEquals(7, Phone.num("GameCanvas", "itemCount"));
		assertEquals(3, Phone.num("GameCanvas", "modeIndex"));
		assertEquals(score, Phone.num("GameBoard", "score"));
		assertEquals(time, Phone.num("GameView", "timeLeft"));
		assertEquals(4, Phone.num("GameView", "rowsToRefill"));
		assertEquals(1, Phone.num("GameBoard", "level"));
		assertArrayEquals(board, (int[]) Phone.get("GameBoard", "board"));
		Phone.press(Phone.FIRE);
		Phone.waitState(13);
	}
}
