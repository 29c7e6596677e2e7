import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*****************************************************************************
 * Class Name:	GameCanvas
 * Description:
 *		This class is the Canvas object that shows Screen Flows.....
 *****************************************************************************/
public final class GameCanvas extends Canvas implements Runnable {
	private static Graphics graphics;

	// The size of the screen
	public static int screenWidth;
	public static int screenHeight;
	public int centerX;
	public int centerY;
	public Board game;

	public static boolean paused = false;
	public boolean ready = false;
	public boolean busy2 = false;

	// the stack of visited screen to know where to return
	// when input is received
	protected byte[] stateStack;
	protected byte stackTop;

	public static byte flags = 0;

	protected static byte drawFlags = 2;

	private static BattleState battle;

	protected static byte mode = 3;

	int offsetX = 0;
	int offsetY = 0;

	public static ProfileStore catalog = new ProfileStore();

	public InputHandler input = null;

	// the flags for ongoing stuff
	public boolean dirty = false;
	public boolean confirming = false;

	// cursor positions
	public byte infoSelect = 1;

	private static int menuState = -1;
	private static Image arrowImage = null;
	private static Image beatImage = null;
	private static Image arrowImage2 = null;

	Menu menu;

	public static String[] continueLabels = null;

	private byte menuScroll = 0;
	private byte menuPage = 0;

	private int cursorRow2 = 0;
	private String dialogText;

	int cursorColumn = 0;
	protected static byte inputLock = 1;

	// individual game option variables
	public byte difficulty = 0;




	// variable to hold the information on how to draw the image
	private static Image avatarSheet;


	// New Profile (also entry) imputs
	public final void drawEntry(boolean flag) { // flag = drawing or updating
		if (flag) {
			int opt1Y = 0;
			int opt1X = 0;
	
			int opt3Y = 0;
			int opt3X = 0;
	
			int opt4Y = 0;
			int opt4X = 0;
	
			opt1X = centerX + TextRenderer.measureWidth(": ");
	
			if (cursorRow2 == 0)
				TextRenderer.drawText(TextRenderer.getString(71), 20, 20,
						graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(71), 20, 20,
						1, graphics);
	
			TextRenderer.drawText(": ", centerX, 20, 1,
					graphics);
	
			if (cursorRow2 == 0) {
				for (int i = 0; i < 5; i++) {
					if (i == cursorColumn) {
						TextRenderer.drawText("" + dialogText.charAt(i),
								opt1X
										+ i
										* TextRenderer.measureWidth("A"), 20 + 3,
								2, graphics);
					} else {
						TextRenderer.drawText("" + dialogText.charAt(i),
								opt1X + i
										* TextRenderer.measureWidth("A"), 20,
								1, graphics);
					}
				}
	
			} else {
				TextRenderer.drawText(dialogText, opt1X, 20,
						1, graphics);
			}
	
			opt1Y = 20 + avatarSheet.getHeight() / 3 + 8;
	
			if (cursorRow2 == 1)
				TextRenderer.drawText(TextRenderer.getString(73), 20, opt1Y,
						graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(73), 20, opt1Y,
						1, graphics);
	
			TextRenderer.drawText(": ", centerX, opt1Y,
					1, graphics);
	
			if (cursorRow2 == 1)
				drawSelector(menuPage, opt1X, opt1Y, true, graphics);
			else
				drawSelector(menuPage, opt1X, opt1Y, false, graphics);
	
			opt3Y = opt1Y + avatarSheet.getHeight() / 3 + 8;
	
			if (cursorRow2 == 2)
				TextRenderer.drawText(TextRenderer.getString(72), 20,
						opt3Y, graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(72), 20,
						opt3Y, 1, graphics);
	
			TextRenderer.drawText(": ", centerX, opt3Y,
					1, graphics);
	
			if (cursorRow2 == 2)
				drawDigit(menuScroll, (byte) 0, opt1X, opt3Y, true, graphics);
			else
				drawDigit(menuScroll, (byte) 0, opt1X, opt3Y, false, graphics);
	
			opt4Y = opt3Y + avatarSheet.getHeight() / 3 + 8;
	
			if (cursorRow2 == 3)
				TextRenderer.drawText(TextRenderer.getString(78),
						centerX
								- TextRenderer.measureWidth(TextRenderer
										.getString(78)) / 2, opt4Y, graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(78),
						centerX
								- TextRenderer.measureWidth(TextRenderer
										.getString(78)) / 2, opt4Y,
						1, graphics);
	
			if (cursorRow2 == 3)
				TextRenderer.drawLabel(TextRenderer.getString(21), graphics);
			TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
			return;
		}
	
		char key = 0;
	
		if (input.keyTyped()) {
			if (cursorRow2 == 0) {
				key = input.getKeyChar();
				if (key != '*') {
					dialogText = dialogText.substring(0, cursorColumn) + key
							+ dialogText.substring(cursorColumn + 1);
				}
			}
		}
	
		if (input.isPressed((byte) 0)) {
			if (cursorRow2 > 0) {
				cursorRow2--;
			} else 
				cursorRow2 = 3;
		} else if (input.isPressed((byte) 1)) {
			if (cursorRow2 < 3) {
				cursorRow2++;
			} else 
				cursorRow2 = 0;
		} else if (input.isPressed((byte) 2)) {
	
			if (cursorRow2 == 0) {
				cursorColumn--;
				if (cursorColumn < 0)
					cursorColumn = 4;
			} else if (cursorRow2 == 1) {
				menuPage--;
				if (menuPage < 0)
					menuPage = 4;
			} else if (cursorRow2 == 2) {
				menuScroll--;
				if (menuScroll < 0)
					menuScroll = (byte) (ProfileStore.avatarCount - 1);
			}
		} else if (input.isPressed((byte) 3)) {
			if (cursorRow2 == 0) {
				cursorColumn++;
				if (cursorColumn > 4)
					cursorColumn = 0;
			} else if (cursorRow2 == 1) {
				menuPage++;
				if (menuPage >= 5)
					menuPage = 0;
			} else if (cursorRow2 == 2) {
				menuScroll++;
				if (menuScroll >= ProfileStore.avatarCount)
					menuScroll = 0;
			}
		}
	}

	// initialize the save/load data
	public final void setEntry(byte slot) {
		cursorRow2 = 0;
		cursorColumn = 0;
		if (catalog.getSlotName(slot) == null) {
			dialogText = "AAAAA";
		} else {
			dialogText = catalog.getSlotName(slot);
		}
	
		menuPage = catalog.getSlotFlag(slot);
		menuScroll = catalog.getSlotLevel(slot);
	}

	// what happens when we push a screen?
	public final void pushScreen() {
		stopSounds();

		ready = true;
		if (stateStack[stackTop] != 2) {
			if ((stateStack[stackTop] == 29)
					|| (stateStack[stackTop] == 38)
					|| (stateStack[stackTop] == 28)
					|| (stateStack[stackTop] == 37)
					|| (stateStack[stackTop] == 35)
					|| (stateStack[stackTop] == 33)
					|| (stateStack[stackTop] == 34)
					|| (stateStack[stackTop] == 31)
					|| (stateStack[stackTop] == 30)
					|| (stateStack[stackTop] == 27)
					|| (stateStack[stackTop] == 32)) {
				paused = false;
				game.reset();
				dirty = false;
				confirming = false;
				menu.setItems( continueLabels, null, null, null);
				if (battle.getStatus() != 0) {
					menu.selectedIndex = 5;
					infoSelect = 0;
				} else {
					infoSelect = 1;
				}
				busy2 = false;
			} else
				busy2 = true;

			stackTop++;
			stateStack[stackTop] = 2;
		}
	}

	// what happens when we pop a screen?
	public final void popScreen() {
		if (busy2) {
			stackTop--;
		}

		busy2 = false;
		paused = false;

		// determine which screen called spawned this one?
		if (stateStack[stackTop] != 2) {

			ready = false;
			confirming = false;

			drawFlags &= 0x7f;

			inputLock &= ~0x20;

			difficulty = (byte) 0;

			try {
				if (battle.getStatus() == 0) {
					infoSelect = 0;
				} else {
					infoSelect = 1;
				}
			} catch (Exception e) {
				infoSelect = 1;
			}
		}
	}
	int animStep = 0;
	int beatX;
	int beatHalfWidth;
	int arrowHalfWidth;
	int arrowEndX;

	public final void paintSplash(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (animStep == 0) {
			try {
				arrowImage = Image.createImage("/iglogo1.png");
				beatImage = Image.createImage("/beat.png");
				arrowImage2 = Image.createImage("/arrow.png");
			} catch (Exception e) {
				stateStack[stackTop] = 0;
				return;
			}
			beatX = centerX - arrowImage.getWidth() / 2;
			arrowHalfWidth = arrowImage2.getWidth() / 2;
			arrowEndX = beatX + beatImage.getWidth() - arrowHalfWidth;
			beatHalfWidth = beatImage.getWidth() / 2;
			animStep = 12;
		}

		if (animStep <= 11) { // adauga incetul cu incetul

			int x = centerX - arrowImage.getWidth() / 2;
			int y = centerY + arrowImage.getHeight() / 2
			        + screenHeight / 15;
			int row = arrowImage.getWidth();
			int col = screenHeight / 20;
			int drawnCol = animStep
			  * (arrowImage.getWidth() / 10);

			if (animStep >= 10) {
				drawnCol = row;
			}

			g.setColor( 0x00FFFFFF); // draw the border
			g.drawRect(  x - 2,  y - 2,
			        row + 4,  col + 4);

			g.setColor( 0x00FF0000); // fill the progress bar

			g.fillRect(  x,  y,  drawnCol,
			         col);

		} else if (animStep <= 32) {

			int animColumn = (screenHeight - beatX) / 20;

			g.setClip(beatX + (32 - animStep) * animColumn,
					centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
                    beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX + (32 - animStep) * animColumn,
								   centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
								   Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep <= 42) {

			g.setClip(beatX, centerY + arrowImage.getHeight() / 2 + screenHeight / 23, beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX,
									centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
									Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;

			g.setClip((animStep - 32) * animColumn,
								centerY + arrowImage.getHeight() / 2
										+ beatImage.getHeight()
										+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage2.getHeight());
			g.drawImage(arrowImage2, (animStep - 32) * animColumn,
	                                 centerY + arrowImage.getHeight() / 2
                                         + beatImage.getHeight()
                                         + screenHeight / 23 + screenHeight / 23,
                                         Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep <= 52) {

			g.setClip(beatX, centerY + arrowImage.getHeight() / 2 + screenHeight / 23, beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX,
			        centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
			        Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;
			g.setClip(10 * animColumn,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage2.getHeight());
			g.drawImage(arrowImage2, 10 * animColumn,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			int ecran = (screenWidth - beatX) / 10;
			g.setClip(beatX + (52 - animStep) * ecran + beatHalfWidth, centerY + arrowImage.getHeight() / 2 + screenHeight / 23, beatImage.getWidth() / 2, beatImage.getHeight());
			g.drawImage(beatImage, beatX + (52 - animStep) * ecran,
					centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep > 62) {
			g.drawImage(arrowImage, centerX, centerY, Graphics.VCENTER
			        | Graphics.HCENTER);

			flags &= ~2;
			// proceed to next screen (load the title at the same time)
			try {
				arrowImage = Image.createImage("/title_176x220.png");
			} catch (Exception e) {
			}

			menuState++;
			input.reset();

			animStep++;


			beatImage = null;
			arrowImage2 = null;


			loadSound("/Sounds/title.mid", (byte) 0, false);
			loadSound("/Sounds/zoom.mid", (byte) 1,
			        false);
			loadSound("/Sounds/castling.mid", (byte) 2,
					false);

			System.gc();
			Runtime.getRuntime().gc();
			return;

		} else {
			g.drawImage(beatImage, beatX,
					centerY + arrowImage.getHeight() / 2 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;
			g.setClip(10 * animColumn,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage2.getHeight());
			g.drawImage(arrowImage2, 10 * animColumn,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			g.setClip((animStep - 52) * animColumn,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23 + 1, arrowHalfWidth, arrowImage2.getHeight());
			g.drawImage(arrowImage2, (animStep - 52) * animColumn - arrowHalfWidth,
					centerY + arrowImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23 + 1,
					Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		}
		animStep++;

		g.drawImage(arrowImage, centerX, centerY, Graphics.VCENTER
		        | Graphics.HCENTER);

	}

}
