/*
 * Checks the music through MusicPlayer's static players. A menu track starts and the next takes
 * over from it. The options music row stops and restarts the tracks, and a game stops them. A game
 * over starts gameOverPlayer, and once that screen is left the menu tracks resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The music: menu tracks that chain, the options row, a game that stops them and the game-over tune. */
public class MusicTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static Player track() throws Exception {
		// Returns the player at currentTrack, the one the menu is on.
		return ((Player[]) Phone.get("MusicPlayer", "trackPlayers"))[Phone.num("MusicPlayer", "currentTrack")];
	}

	/** True while one of the menu tracks is started; none is between one track's end and the next. */
	static boolean playing() throws Exception {
		for (Player p : (Player[]) Phone.get("MusicPlayer", "trackPlayers"))
			if (p.getState() == Player.STARTED)
				return true;
		return false;
	}

	@Test
	public void menuTracksChainTheOptionsRowAndGamesStopThemAndGameOverPlaysItsTune() throws Exception {
		Phone.toMenu();
		assertTrue((Boolean) Phone.get("MusicPlayer", "supported"));
		Phone.waitFor(MusicTest::playing);
		Player first = track();
		assertEquals(Player.STARTED, first.getState());
		Phone.waitFor(() -> Phone.num("MusicPlayer", "currentTrack") == 1);
		Phone.waitFor(() -> track().getState() == Player.STARTED);
		assertNotEquals(Player.STARTED, first.getState());

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(8);
		// The first RIGHT on the music row stops every track; the second starts one again.
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertFalse(playing());
		Phone.press(Phone.RIGHT);
		Phone.waitFor(MusicTest::playing);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitState(4);

		Phone.newGame(0, 1);
		assertFalse(playing());
		int[] cells = (int[]) Phone.get("Board", "cells");
		int column = Phone.num("Board", "column");
		// Trap blocks fill the piece's column to the top, so the next piece cannot leave the top
		// row and the game ends.
		for (int r = 0; r < 12; r++)
			cells[column + r * 6] = 59;
		Phone.waitFor(() -> ((Player) Phone.get("MusicPlayer", "gameOverPlayer")).getState() == Player.STARTED);
		Phone.leaveGameOver();
		Phone.waitFor(MusicTest::playing);
	}
}
