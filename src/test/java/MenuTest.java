/*
 * Drives the real game through Phone and checks each menu by its screenState. The states are 1
 * logo, 2 splash, 3 language, 4 main menu, 5 new game, 7 help, 8 options, 9 about, and 10 plus the
 * type for a game. Every test ends by stopping the MIDlet, so the next one starts afresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs of the menus: start, language, main menu, new game, help, options and about. */
public class MenuTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void startShowsLogoSplashThenLanguageOnAFirstRunAndTheMenuLater() throws Exception {
		// With emptied file records the run is a first one, so splash leads to the language
		// screen. A second start on the same files, after that choice is saved, goes from splash
		// straight to the menu.
		Phone.start("new file");
		assertEquals(1, Phone.state());
		Phone.waitState(2);
		Phone.waitState(3);
		Phone.press(Phone.FIRE);
		Phone.waitState(4);
		Phone.stop();
		Phone.start("file");
		assertEquals(1, Phone.state());
		Phone.waitState(2);
		Phone.waitState(4);
	}

	@Test
	public void firstRunLanguageLoadsTheFrenchText() throws Exception {
		// Memory records make this a first run; RIGHT picks language 1, and its French text is
		// loaded into textData.
		Phone.toLanguage();
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitState(4);
		assertEquals(1, Phone.num("GameCanvas", "language"));
		assertArrayEquals(Phone.resource("/text_fr.data"), (byte[]) Phone.get("TextResources", "textData"));
	}

	@Test
	public void mainMenuWrapsAndOffersContinueOnlyForAGameLeftUnfinished() throws Exception {
		Phone.toMenu();
		// Six items at first; UP from item 0 wraps to 5, and DOWN wraps back to 0.
		assertEquals(6, Phone.num("GameCanvas", "itemCount"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.num("GameCanvas", "selectedItem"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.num("GameCanvas", "selectedItem"));
		Phone.newGame(0, 1);
		// LEAVE during a game returns to the menu, which then gains a seventh item with
		// canContinue set.
		Phone.press(Phone.LEAVE);
		Phone.waitState(4);
		assertEquals(7, Phone.num("GameCanvas", "itemCount"));
		assertTrue((Boolean) Phone.get("GameCanvas", "canContinue"));
	}

	@Test
	public void newGameStepsTypesAndLevelsGoesBackAndStartsTheChoice() throws Exception {
		Phone.toMenu();
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		// RIGHT steps the type 1, 2, 3 and wraps to 0; LEFT from 0 wraps to 3.
		for (int type : new int[] { 1, 2, 3, 0 }) {
			Phone.press(Phone.RIGHT);
			assertEquals(type, Phone.num("GameCanvas", "gameType"));
		}
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.num("GameCanvas", "gameType"));
		// On the level row, LEFT from level 1 wraps to 12, and two RIGHTs give 1 then 2.
		Phone.press(Phone.DOWN, Phone.LEFT);
		assertEquals(12, Phone.num("GameCanvas", "level"));
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, Phone.num("GameCanvas", "level"));
		// From the level row, two DOWNs and FIRE go back to the menu. On re-entry UP and FIRE
		// start the chosen type 3 game (state 13) at level 2.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(4);
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitState(13);
		assertEquals(2, Phone.num("GameBoard", "level"));
	}

	@Test
	public void helpStepsThroughFourPagesAndReturns() throws Exception {
		Phone.toMenu();
		// Help is the third item; RIGHT stops at the last page, 3, and LEFT goes back one.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(7);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, Phone.num("GameCanvas", "helpPage"));
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num("GameCanvas", "helpPage"));
		Phone.press(Phone.FIRE);
		Phone.waitState(4);
	}

	@Test
	public void optionsChangeLanguageAndMusicAndReturn() throws Exception {
		Phone.toMenu();
		// Options is the fourth item; LEFT on the language row wraps 0 to 2 and loads the German
		// text.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(8);
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num("GameCanvas", "language"));
		assertArrayEquals(Phone.resource("/text_de.data"), (byte[]) Phone.get("TextResources", "textData"));
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertTrue((Boolean) Phone.get("GameCanvas", "musicOn"));
		Phone.press(Phone.RIGHT);
		assertEquals(false, Phone.get("GameCanvas", "musicOn"));
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitState(4);
	}

	@Test
	public void aboutReturnsOnAnyKey() throws Exception {
		Phone.toMenu();
		// About is the fifth item and leaves on any key, here LEFT.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(9);
		Phone.press(Phone.LEFT);
		Phone.waitState(4);
	}
}
