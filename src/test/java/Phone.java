import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the real CreepIs MIDlet in MicroEmulator 2.0.1, presses keys through the emulator's own
 * key path and reads the running game's static fields, which live in the classes that the
 * emulator's class loader made for that start.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEAVE = -22;

	interface Check {
		boolean holds() throws Exception;
	}

	static Common common;
	static MIDlet midlet;

	/** The one emulator of this JVM, opened on the first call, with its records in a new folder. */
	static Common emulator() throws Exception {
		if (common == null) {
			System.setProperty("user.home", Files.createTempDirectory("creepis").toString());
			Main.main(new String[] { "--device", "org/microemu/device/default/creepis.xml" });
			for (Frame frame : Frame.getFrames())
				if (frame instanceof Main) {
					Field f = Main.class.getDeclaredField("common");
					f.setAccessible(true);
					common = (Common) f.get(frame);
				}
		}
		return common;
	}

	/**
	 * Starts CreepIs with records "memory" (empty, and gone at the next start), "new file" (emptied
	 * first) or "file" (as the last start with file records left them).
	 */
	static void start(String records) throws Exception {
		emulator();
		if (records.equals("memory"))
			common.setRecordStoreManager(new MemoryRecordStoreManager());
		else {
			FileRecordStoreManager files = new FileRecordStoreManager(common.getLauncher());
			if (records.equals("new file") && files.listRecordStores() != null)
				files.deleteStores();
			common.setRecordStoreManager(files);
		}
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		common.initMIDlet(new ArrayList<String>(Arrays.asList("CreepIs")));
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CreepIs"));
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** A first run, past logo and splash to the language screen. */
	static void toLanguage() throws Exception {
		start("memory");
		while (state() < 3)
			press(FIRE);
		waitState(3);
	}

	static void toMenu() throws Exception {
		toLanguage();
		press(FIRE);
		waitState(4);
	}

	/** From the menu, starts a game of that type (0 to 3) and level. */
	static void newGame(int type, int level) throws Exception {
		while (num("GameCanvas", "selectedItem") != ((Boolean) get("GameCanvas", "canContinue") ? 1 : 0))
			press(UP);
		press(FIRE);
		waitState(5);
		while (num("GameCanvas", "subSelect") != 0)
			press(UP);
		while (num("GameCanvas", "gameType") != type)
			press(RIGHT);
		press(DOWN);
		while (num("GameCanvas", "level") != level)
			press(RIGHT);
		press(DOWN, FIRE);
		waitState(10 + type);
	}

	/** Waits out the game-over mute, then the first key hides the image and the second leaves. */
	static void leaveGameOver() throws Exception {
		waitFor(() -> !(Boolean) get("KeyTracker", "muted"));
		press(FIRE, FIRE);
	}

	/**
	 * Plays a falling-blocks game at level 1 to a qualifying score and ends it. The piece is pushed
	 * down; once it rests on the floor the rest of its rows are filled, so they all clear, the board
	 * is empty and the bonus is added. Cells then placed in row 20 end the game when the next piece
	 * locks. Returns the final score.
	 */
	static int perfectClearGame() throws Exception {
		int[] shapes = (int[]) get("GameBoard", "shapes"), board = (int[]) get("GameBoard", "board");
		int shape = num("GameBoard", "shapeOffset"), top = 3, bottom = 0;
		for (int i = 0; i < 16; i++)
			if (shapes[shape + i] >= 0) {
				top = Math.min(top, i / 4);
				bottom = Math.max(bottom, i / 4);
			}
		final int floor = bottom;
		hold(DOWN);
		waitFor(() -> num("GameBoard", "pieceRow") <= floor + 4);
		release(DOWN);
		waitFor(() -> num("GameBoard", "pieceRow") == floor);
		int col = num("GameBoard", "pieceCol");
		for (int r = top; r <= bottom; r++)
			for (int c = 0; c < 10; c++)
				if (c < col || c > col + 3 || shapes[shape + r * 4 + c - col] < 0)
					board[(bottom - r) * 10 + c] = 0;
		waitFor(() -> num("GameBoard", "score") >= 10000);
		for (int c = 1; c < 9; c++)
			board[200 + c] = 0;
		waitFor(() -> num("GameView", "phase") == 3);
		int score = num("GameBoard", "score");
		leaveGameOver();
		return score;
	}

	/** True when the score table holds the pair (level, score). */
	static boolean holds(int[] table, int level, int score) {
		for (int i = 1; i < 10; i += 2)
			if (table[i] == score && table[i - 1] == level)
				return true;
		return false;
	}

	static void stop() throws Exception {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		midlet = null;
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			hold(key);
			release(key);
		}
	}

	static void hold(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		Thread.sleep(120);
	}

	static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		Thread.sleep(120);
	}

	static Class<?> type(String cls) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(cls);
	}

	static Object get(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = type(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static int state() throws Exception {
		return num("GameCanvas", "screenState");
	}

	/** Waits for the state, then for the next frame, so the keys that the change cleared are behind. */
	static void waitState(int state) throws Exception {
		waitFor(() -> state() == state);
		long frame = ((Number) get("GameCanvas", "lastFrameTime")).longValue();
		waitFor(() -> ((Number) get("GameCanvas", "lastFrameTime")).longValue() != frame);
	}

	static void waitFor(Check check) throws Exception {
		waitFor(20, check);
	}

	static void waitFor(int seconds, Check check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static byte[] resource(String name) throws Exception {
		return Phone.class.getResourceAsStream(name).readAllBytes();
	}
}
