import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's JVM, with no window, and drives it with the
 * phone's key codes. Each test class runs in a JVM of its own, so each starts the game afresh.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GameCanvas canvas;

	/** Starts the MIDlet and waits for its canvas to show the sound question. */
	public static GameCanvas start() throws Exception {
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
		while (((Number) field("menuState")).intValue() < 0) {
			Thread.sleep(10);
		}
		return canvas;
	}

	/** The screen state on top of the canvas's state stack. */
	public static int state() {
		return canvas.stateStack[canvas.stackTop];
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
		Thread.sleep(100);
	}

	/** Presses the keys one after another, each once the game has taken the one before. */
	public static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
		}
	}

	public static void press(int code) throws Exception {
		canvas.keyPressed(code);
		long end = System.currentTimeMillis() + 2000;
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

	/** The items of the canvas's menu. */
	public static String[] items() throws Exception {
		return (String[]) field(canvas.menu, "items");
	}

	/** Types the letters with the keyboard (A..Z, and the 0 key for a blank), moving right after each. */
	public static void type(String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			press(text.charAt(i) == ' ' ? '0' : text.charAt(i));
			press(RIGHT);
		}
	}
}
