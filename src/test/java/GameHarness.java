import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's JVM, with no window, and drives it with the
 * phone's key codes. Each test class runs in a JVM of its own, so each starts the game afresh.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GameCanvas canvas;

	/** The thread that runs the game's loop. */
	static Thread loop;

	/** Starts the MIDlet and waits for its canvas to show the sound question. */
	public static GameCanvas start() throws Exception {
		// The game's classes come from the system class loader, so the tests share its static
		// fields. Record stores are kept in memory.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Main" });
		long end = System.currentTimeMillis() + 30000;
		while (Main.display == null || !(Main.display.getCurrent() instanceof GameCanvas)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			Thread.sleep(20);
		}
		canvas = (GameCanvas) Main.display.getCurrent();
		waitFor(5);
		// menuState stays negative until the sound question is ready.
		while (((Number) field("menuState")).intValue() < 0) {
			Thread.sleep(10);
		}
		// The loop is found as the thread that has GameCanvas.run on its stack. press needs this
		// thread.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement call : thread.getValue()) {
				if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
					loop = thread.getKey();
				}
			}
		}
		return canvas;
	}

	/** The screen state on top of the canvas's state stack. */
	public static int state() {
		return canvas.stateStack[canvas.stackTop];
	}

	/** The states on the canvas's state stack, the bottom one first. */
	public static String stack() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i <= canvas.stackTop; i++) {
			s.append(canvas.stateStack[i]).append(' ');
		}
		return s.toString();
	}

	/** Waits until the state on top of the stack is the one given. */
	public static void waitFor(int state) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state + " not reached; the state is " + state());
			}
			Thread.sleep(10);
		}
		// A further 100 ms passes after the state appears, before the caller goes on.
		Thread.sleep(100);
	}

	/** Presses the keys one after another, each once the game has taken the one before. */
	public static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	/**
	 * A key given while the game's loop handles a frame may be cleared before it is read, as some screens
	 * clear the keys at the end of each frame; so the key is given while the loop waits between frames.
	 */
	public static void press(int code) throws Exception {
		// A loop thread that is not RUNNABLE is waiting between frames.
		while (loop.getState() == Thread.State.RUNNABLE) {
			Thread.sleep(1);
		}
		canvas.keyPressed(code);
		long end = System.currentTimeMillis() + 2000;
		// This waits up to 2 s for the game to take the key, then leaves a further 120 ms.
		while (canvas.input.hasKeyInput() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(120);
	}

	/** From the sound question to the main menu, creating the first profile with the name AAAAA. */
	public static void toMainMenu() throws Exception {
		keys(new int[] { FIRE, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE });
		waitFor(6);
	}

	/** Reads a field of the canvas that the tests have no other way to see. */
	public static Object field(String name) throws Exception {
		return field(canvas, name);
	}

	/** Reads a field of a game object that the tests have no other way to see. */
	public static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Reads a number field of the canvas. */
	public static int number(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	/** Sets a field of a game object. */
	public static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** The items of the canvas's menu. */
	public static String[] items() throws Exception {
		return (String[]) field(canvas.menu, "items");
	}

	/** Types the letters with the keyboard (A..Z, and the 0 key for a blank), moving right after each. */
	public static void type(String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			// A blank is given as the code of the 0 key.
			press(text.charAt(i) == ' ' ? '0' : text.charAt(i));
			press(RIGHT);
		}
	}

	/** The chess engine of the game on the board. */
	public static BattleState battle() throws Exception {
		return (BattleState) field("battle");
	}

	/** The piece the engine holds on the square: 0..5 for colour 0, 6..11 for colour 1, -1 for none. */
	public static int pieceAt(int square) throws Exception {
		int colour = ((byte[]) field(battle(), "colour"))[square];
		// A negative colour marks an empty square.
		return colour < 0 ? -1 : ((byte[]) field(battle(), "piece"))[square] + 6 * colour;
	}

	/** The square of a field such as "e2" as the engine numbers it (the files run h..a when white is below). */
	public static int sq(String name) {
		int file = name.charAt(0) - 'a', rank = name.charAt(1) - '1';
		// "e2" gives 1 * 8 + 4 = 12, or (7 - 1) * 8 + 7 - 4 = 51 when flipped.
		return GameCanvas.flipped ? (7 - rank) * 8 + 7 - file : rank * 8 + file;
	}

	/**
	 * Waits until a player may move on the board, closing the check warning on the way: the board of the side
	 * to move is on top (33 for the first side, 34 for the second), no scene plays and it takes the keys,
	 * five times in a row a tenth of a second apart.
	 */
	public static void waitForTurn() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// One failed check sets the count of stable checks back to zero.
		for (int stable = 0; stable < 5; Thread.sleep(100)) {
			int state = state();
			if ((state == 33 && GameCanvas.sideToMove == 0 || state == 34 && GameCanvas.sideToMove == 6)
					&& GameCanvas.playerTurn && !GameCanvas.inBattle && (number("inputLock") & 0x20) == 0) {
				stable++;
				continue;
			}
			stable = 0;
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no turn; the state is " + state() + " " + GameCanvas.playerTurn + GameCanvas.inBattle + number("inputLock") + " " + number("dialogType"));
			}
			// Dialog 8 is the check warning, and fire closes it.
			if (number("dialogType") == 8) {
				press(FIRE);
			}
		}
	}

	/** Moves the board cursor to the square, whichever way the board is turned. */
	public static void cursorTo(int square) throws Exception {
		// With bit 0x20 of displayFlags set the board is drawn turned, so the key directions are
		// swapped.
		boolean turned = (GameCanvas.displayFlags & 0x20) != 0;
		int c;
		while ((c = number("cursorSquare")) != square) {
			boolean down = c / 8 < square / 8, up = c / 8 > square / 8;
			// The cursor moves along the rows first, then along the files.
			press(up || down ? (down != turned ? DOWN : UP) : ((c < square) != turned ? RIGHT : LEFT));
		}
	}

	/**
	 * Plays a move with the cursor and the fire key once a player may move; answers the code of the piece
	 * on the canvas (6 and up: second army; -1 when no piece was taken up).
	 */
	public static int move(int from, int to) throws Exception {
		waitForTurn();
		cursorTo(from);
		press(FIRE);
		int slot = number("selectedSprite");
		int code = slot < 0 ? -1 : ((byte[]) field("spritePiece"))[slot];
		cursorTo(to);
		press(FIRE);
		return code;
	}

	/** Opens the pause menu and presses fire on its entry. */
	public static void choose(int entry) throws Exception {
		press(RIGHT_SOFT);
		waitFor(2);
		// No more than eight DOWN presses are tried in looking for the entry.
		for (int i = 0; canvas.menu.getSelectedIndex() != entry; i++) {
			assertTrue("entry " + entry + " cannot be chosen", i < 8);
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the level dialog at Easy: the coin toss falls so that the player has the first move. */
	public static void classicAtEasyWithTheFirstMove() throws Exception {
		press(FIRE);
		assertEquals(1, battle().level);
		assertEquals(101, number("dialogType"));
		set(canvas, "random", new Random() {
			public int nextInt() {
				return 100;
			}
		});
		press(FIRE);
		assertEquals(102, number("dialogType"));
		press(FIRE);
		waitForTurn();
		assertTrue(GameCanvas.flipped);
	}

	/** Quits the game from the pause menu without saving, back to the main menu. */
	static void quit() throws Exception {
		choose(6);
		// quitChoice 1 is the choice to quit without saving.
		while (number("quitChoice") != 1) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(6);
	}
}
