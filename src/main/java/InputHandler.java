import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's key codes into the keys the screens ask for:
 * 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key,
 * 10..18 the number keys 1..9. A key waits until a screen asks for it.
 * The number keys also type the letters of a profile name, as on a phone:
 * pressing the same key again gives the next letter of that key.
 */
public final class InputHandler {
	private static final String[] KEY_LETTERS = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

	private Canvas canvas;
	private int pendingKey = -1;
	private boolean charTyped = false;
	private char typedChar = 0;
	private int lastDigitKey = -1;
	private int tapCount = 0;

	public InputHandler(Canvas canvas) {
		this.canvas = canvas;
	}

	public final synchronized void handleKey(int keyCode) {
		int key = logicalKey(keyCode);
		if (key >= 0) {
			pendingKey = key;
		}

		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM0];
			if (keyCode == lastDigitKey) {
				tapCount++;
			} else {
				tapCount = 0;
			}
			lastDigitKey = keyCode;
			typedChar = letters.charAt(tapCount % letters.length());
			charTyped = true;
			return;
		}

		// any other key ends the tapping on one key, so the next letter starts afresh
		lastDigitKey = -1;

		// letters typed on a computer keyboard arrive as their own codes
		if (keyCode >= 'a' && keyCode <= 'z') {
			keyCode -= 'a' - 'A';
		}
		if (keyCode >= 'A' && keyCode <= 'Z') {
			typedChar = (char) keyCode;
			charTyped = true;
		}
	}

	// only the directions repeat while a key is held
	public final synchronized void repeatKey(int keyCode) {
		int key = logicalKey(keyCode);
		if (key >= 0 && key <= 3) {
			pendingKey = key;
		}
	}

	private int logicalKey(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
			return 9 + keyCode - Canvas.KEY_NUM0;
		}
		if (keyCode == -6) {
			return 5;
		}
		if (keyCode == -7) {
			return 6;
		}
		if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			return -1;
		}

		switch (canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			return 0;
		case Canvas.DOWN:
			return 1;
		case Canvas.LEFT:
			return 2;
		case Canvas.RIGHT:
			return 3;
		case Canvas.FIRE:
			return 4;
		}
		return -1;
	}

	public final synchronized boolean isKeyPressed(byte key) {
		if (pendingKey != key) {
			return false;
		}
		pendingKey = -1;
		return true;
	}

	public final synchronized boolean isEitherKeyPressed(byte first, byte second) {
		if (pendingKey != first && pendingKey != second) {
			return false;
		}
		pendingKey = -1;
		return true;
	}

	public final synchronized boolean hasKeyInput() {
		return pendingKey != -1;
	}

	public final synchronized void clearKeys() {
		pendingKey = -1;
		charTyped = false;
	}

	public final synchronized boolean keyTyped() {
		boolean typed = charTyped;
		charTyped = false;
		return typed;
	}

	public final char getKeyChar() {
		return typedChar;
	}
}
