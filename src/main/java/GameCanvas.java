import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
		implements Runnable {

	private static String leftLabel = "";
	private static String blackName = "";
	private static String nameSlot5 = "";
	private static String menuLabel1 = "";
	private static String menuLabel3 = "";
	private static String menuLabel0 = "";
	private static String menuLabel2 = "";
	private static String menuLabel4 = "";
	private static Main mainMidlet;
	private static Image backBuffer = null;
	private static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public int centerX;
	public int centerY;
	public Board game;
	public static boolean paused = false;
	public boolean ready = false;
	public boolean active = false;
	public boolean busy2 = false;
	public int frameCounter2 = 0;
	// stack of screen states; the top entry drives the main loop
	protected byte[] stateStack;
	protected byte stackTop;
	/**
	 * Bit 32 set: the current pass draws the screen; clear: it handles input.
	 */
	public static byte flags = 0;
	// Bit 32 swaps the direction of the cursor keys on the board.
	protected static byte displayFlags = 67;
	protected static byte drawFlags = 2;
	private static BattleState battle;
	public boolean busy3 = false;
	private static byte selectedSlot;
	private static byte[] bitIndexTable;
	private static byte cachedIndex;
	public static boolean flipped;
	public static boolean attackMode;
	public static byte difficulty2;
	public static int frameCount = 0;
	public static boolean menuActive = false;
	public static boolean alertPlayed = false;
	public static boolean winnerShown = false;
	public static byte bitPlaneMode;
	public static short cursorLeft;
	public static short cursorTop;
	private static boolean setupMode;
	private static short moveTimer;
	private static boolean animating = false;
	private static byte dragCell = -1;
	private static byte moveFrom;
	private static byte fromCell;
	private static byte lastFromPiece;
	private static boolean enPassantFlag;
	private static byte passantFrom;
	private static byte currentCell;
	private static byte passantCapture;
	private static boolean drawOffered;
	private static boolean longCastle;
	private static byte menuIndex;
	private static byte promoteRow;
	private static byte boardRow;
	private static byte boardCol;
	private static byte kingFromCell;
	private static byte pathStep;
	private static byte menuRow;
	private static byte markArg;
	protected static byte mode = 3;
	protected static byte colorLight = 5;
	private static short[] boardFlags;
	private static short[] cellY;
	private static short[] boardCells;
	private static short[] jumpY;
	private static short boardLeft;
	private static short boardTop;
	private static short boardWidth;
	private static short boardHeight;
	// Target cells of the selected piece, filled downward from index 24 and ended by -1.
	private static byte[] boardData;
	//currently selected position of the game cursor
	private static byte boardFlags2;
	private static int[] cornerX;
	private static int[] cornerY;
	// Description of the move being made.
	private static byte[] counts;
	private static String errorText = "";
	int offsetX = 0;
	int offsetY = 0;
	public static byte cellWidth = 0;
	public static byte cellHeight = 0;
	Image selectorImage = null;
	public static ProfileStore catalog = new ProfileStore();
	public InputHandler input = null;
	public static int barSpacing = 3;
	public static int bottomMargin = 3;
	public static int cursorLimit = 7;
	public byte cursorRow = -1;
	public byte cursorCol = -1;
	public static String statusText = "";
	private static byte lineHeight = 10;
	private static Image barImage = null;
	private static byte fontStyle;
	private static byte fontSize;
	private static Image panelTopTile;
	private static Image leftCapImage;
	private static Image panelBottomRight;
	private static Image panelInnerTile;
	public boolean showFps = false;
	public boolean dirty = false;
	public boolean autoSaved = false;
	public boolean confirming = false;
	public byte infoSelect = 1;
	private static byte pageCount = 1;
	private static int menuState = -1;
	private static int frameCounter = 2;
	private static Image arrowImage = null;
	private static Image beatImage = null;
	private static Image arrowImage2 = null;
	Menu menu;
	public MenuScreen menuScreen = null;
	public static String[] menuLabels;
	public static String[] gameNames = null;
	public static String[] profileItems = null;
	public static String[] menuValues = null;
	public static String[] creditsLines = null;
	public static String[] problemNames = null;
	public static String[] continueLabels = null;
	public static String[] confirmItems = null;
	public String[] itemsA = null;
	public String[] itemsB = null;
	public String[] historyLabels = null;
	private byte menuCursor = 0;
	private byte menuScroll = 0;
	private byte menuPage = 0;
	public Menu dialogView;
	private int cursorRow2 = 0;
	private String dialogText;
	int cursorColumn = 0;
	boolean selecting = false;
	boolean confirmYes = true;
	public Menu infoView;
	private String[] fieldValues = new String[4];
	private static byte dimOffset = 40;
	private static byte[] dataPrimary;
	private static byte[] dataSecondary;
	private static int blockIndex = -1;
	private static int blockStep = 8;
	private static int paddingX = 6;
	private static int scaleFactor = 1;
	private static int seedLow;
	private static byte headerHeight = 12;
	private static byte visibleItems = 5;
	private static byte hoverRow;
	private static String[] menuItems = {"Continue", "New Game", "MultiPlayer", "Load", "Save", "How to play", "Settings",
			"Credits", "Chess Rules", "Exit"};
	private static int lastMenuIndex;
	private static int animationStep;
	private static byte lastMode = 1;
	private boolean isFirstOption = true;
	private static int animIndex;
	protected static byte inputLock = 1;
	String puzzleFile = null;
	private static byte bestMoveRow;
	private static byte bestMoveCol;
	private static byte bestMovePiece;
	public static byte dialogType;
	private static int bottomBarHeight = 38;
	private static int boundsBottom;
	private static String[] gameMenuOptions = null;
	private static String[] colorOptions = null;
	private static byte[] animTable = {9, 14, 23, 28};
	private static String dialogTitle = "";
	private static String messageText = "";
	private static String leftButtonText = "";
	private static String hintText = "";
	private static String centerText = "";
	private static byte animationFrame = 0;
	private static byte dragTo = 0;
	public byte difficulty = 0;
	public String lineOne = null;
	public String lineTwo = null;
	public String actionLabel = null;
	public String footerLabel = null;
	public static boolean hintsOn;
	public boolean animations = true;
	public boolean busy = false;
	public boolean editMode = false;
	public boolean editFlag = true;
	public boolean confirmMode = false;
	public static boolean fullScreen;
	private static boolean isInputBlocked;
	private static String bannerText;
	private static Image boardImage;
	private static Image backgroundImage;
	private static Image flatBoardImage;
	private static Image perspectiveBoardImage;
	private static Image pieceImage;
	private static Image avatarSheet;
	private static byte animState;
	private static byte animKind;
	private static byte animSide;
	private static int highlightColor;
	private static final int LR = 0x4f;
	private static final int LG = 0x86;
	private static final int LB = 0;
	private static byte highlightCount;
	private static byte highlightStep;
	private static short colorStepR;
	private static short colorStepG;
	private static short colorStepB;
	Image shadowImage = null;
	Image headerImage = null;
	public static byte mouseMode;
	int panelX = 0;
	int boxY = 0;
	int boxW = 0;
	int boxH = 0;
	String inputBuffer = "";
	public static byte persistFlags;
	private static InputStream resourceStream;
	private static Class resourceClass;
	private static int entryIndex;
	private static int dataLength;
	private static byte[] readBuffer;
	int bufferCapacity = 0;
	private static int[] crcTable;
	private static int writePos;
	private static int chunkStart;
	private static int pngSize;
	private static byte[] imageBufferA;
	private static byte[] pngHeader;
	private static byte[] pngTrailer;
	int frameIndex = 0;
	private Random random = new Random(System.currentTimeMillis());
	private static byte activeEffects;
	private static byte[] effectSlot;
	private static byte[] effectType;
	private static byte[] effectSteps;
	private static byte[] effectDx;
	private static byte[] effectDy;
	private static byte[] effectRepXCount;
	private static byte[] effectRepYCount;
	private static byte[] effectRepXMax;
	private static byte[] effectRepYMax;
	private static short[] effectX;
	private static short[] effectY;
	private static byte[] effectDirFlags;
	protected static byte dirtyMask;
	private static byte[] drawOrder;
	private static byte activeCount;
	private static byte[] bitFlags;
	private static byte[] cellState;
	private static byte[] lineOffset;
	private static StringBuffer[] lineText;
	private static byte[] fontDataA;
	private static byte[] fontDataB;
	private static byte[] cellCodesLow;
	private static byte[] attackTable;
	private static byte[] cellCodesHigh;
	private static int[] cellX;
	private static int[] cellY2;
	private static byte[] glyphDataA;
	private static byte[] glyphDataB;
	private static byte glyphCount;
	private static byte[] glyphDataC;
	private static short[] glyphAdvance;
	private static short[] glyphAscent;
	private static short[] glyphOriginsX;
	private static short[] glyphOriginsY;
	private static byte[] frameCounts;
	private static Image[] glyphImages;
	protected static byte activeLine;
	protected static byte cmdCode;
	protected static byte drawArg;
	protected static short drawX;
	protected static short drawY;
	protected static String pendingText;
	long lastTickA = 0L;
	boolean tickPending = false;
	byte loadingState = 0;
	byte menuChoice = 0;
	byte statA = 0;
	byte statB = 0;
	byte statC = 0;
	byte statTotal = 0;
	byte statD = 0;
	byte statsIndex = 0;
	MenuList statsList;
	String[] statsLines = null;
	byte statsDepth = -1;
	byte statsBranch = -1;
	String statsHeader = null;
	boolean headerArrows = false;
	byte loadedSelector = -1;
	Animator[] animators = new Animator[3];
	public Player[] players = null;
	public byte currentPlayer = 6;
	long fpsStart = 0L;
	long fpsNow = 0L;
	int fpsValue = 0;
	int fpsFrameCount = 0;
	public static int animDuration;
	public static int animRemaining;
	public static boolean animating2;
	public static boolean lightSquare;
	public static int activeSoundCount;
	byte activeCommand = -1;
	public static int animX;
	public static int animY;
	float animDx = 0.0F;
	float animDy = 0.0F;
	int animStep = 0;
	int beatX;
	int beatHalfWidth;
	int arrowHalfWidth;
	int arrowEndX;

	static {
		int[] palette = {1470399, 9962353, 582771, 15205380, 1202007, 16448260, 656227, 15564853};
		hintsOn = false;
		bannerText = "";
		boardImage = null;
		backgroundImage = null;
		flatBoardImage = null;
		perspectiveBoardImage = null;
		pieceImage = null;
		avatarSheet = null;
		animState = -1;
		animSide = -1;
		persistFlags = 2;
		readBuffer = null;
		// PNG signature followed by the start of an IHDR chunk
		pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
				0, 0};
		// PNG IEND chunk
		pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		// CRC-32 lookup table
		crcTable = new int[256];
		int index = 256;
		while (--index >= 0) {
			int crc = index;
			int bit = 8;
			while (--bit >= 0) {
				if ((crc & 1) != 0) {
					crc = 0xedb88320 ^ crc >>> 1;
					continue;
				}
				crc >>>= 1;
			}
			crcTable[index] = crc;
		}
		glyphImages = new Image[105];
		animDuration = 30;
		animRemaining = 30;
		animating2 = false;
		lightSquare = true;
		activeSoundCount = -1;
		animX = 0;
		animY = 0;
	}

	public GameCanvas(Main main) {
		mainMidlet = main;
		stateStack = new byte[12 * 3 + 3];
		stackTop = 0;
		stateStack[stackTop] = 1;
	}

	public final void hideNotify() {
		pushScreen();
	}

	public final void showNotify() {
		popScreen();
	}

	public final void keyPressed(int keyCode) {
		input.handleKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		input.repeatKey(keyCode);
	}

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics screen) {
		try {
			if(activeSoundCount == 1 && game.phase != 1) {
				try {
					Thread.sleep(1000 / activeSoundCount);
				} catch (Exception e) {
			}
			}
			
			if (paused && (activeSoundCount) > 1) {
				if(input.isEitherKeyPressed((byte) 5, (byte) 4))
					resetGame();
			}

			if (backBuffer != null) {
				graphics = backBuffer.getGraphics();
			} else {
				graphics = screen;
			}

			flags |= 32;
			byte state;

			switch (state = stateStack[stackTop]) {
			case 0: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16711680);
				graphics.drawString(errorText, 0, 0, 20);
				System.out.println("Invalid State");
				return;
			}

			case 2:
				if (!busy2 && ready) {
					repaintScene();
					drawSceneOverlay();
					if (dirty) {
						handleSaveSlotMenu();
						break;
					}
					if (confirming) {
						handleQuitDialog();
						break;
					}
					drawTwoButtonPanel(TextRenderer.getString(19), TextRenderer.getString(20), 9, 9, 108, 83);
					TextRenderer.drawText(TextRenderer.getString(34),
							centerX - TextRenderer.measureWidth(TextRenderer.getString(34)) / 2, 8, 2, graphics);
					menu.paint(graphics);
				}
				break;
			case 4:
				runProfileScreen();
				break;
			case 5:
				renderScreen();
				break;
			case 6:
				handleMainMenu();
				break;
			case 7:
				refreshDialog();
				break;
			case 8:
				handleLoadMenu();
				break;
			case 9:
				handleNewGameChoice();
				break;
			case 10:
				handlePuzzleSelection();
				break;
			case 11:
				handleSituationSelection();
				break;
			case 14:
				handleSaveMenu();
				break;
			case 15:
				runLevelSelectScreen();
				break;
			case 16:
				handleStatsMenu();
				break;

			case 18: {
				loadImages();
				String prompt = TextRenderer.getString(86);
				int panelX = 0;
				int panelWidth = screenWidth - 0;
				int panelHeight = TextRenderer.measureWrappedHeight(prompt, panelWidth);
				int textY = centerY - panelHeight;
				TextRenderer.drawWrappedText(prompt, centerX, textY, panelWidth,
						2, graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int yesX = centerX - TextRenderer.measureWidth(TextRenderer.getString(76)) / 2;
				int yesY = textY + (panelHeight + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3);
				if (confirmYes) {
					TextRenderer.drawTextWithBar(TextRenderer.getString(76), yesX,
							yesY, graphics);
				} else {
					TextRenderer.drawText(TextRenderer.getString(76), yesX, yesY,
							1, graphics);
				}
				int noX = centerX - TextRenderer.measureWidth(TextRenderer.getString(77)) / 2;
				int noY = yesY + (TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3);
				if (!confirmYes) {
					TextRenderer.drawTextWithBar(TextRenderer.getString(77), noX,
							noY, graphics);
				} else {
					TextRenderer.drawText(TextRenderer.getString(77), noX, noY,
							1, graphics);
				}
				TextRenderer.drawLabel(TextRenderer.getString(76), graphics);
				TextRenderer.drawLabelRight(TextRenderer.getString(77), graphics);
				break;
			}

			case 19:
				handleTurnInput();
				break;
			case 20:
				handleMoveInput();
				break;
			case 21:
				handlePlayerInput();
				break;
			case 23:
				drawMainMenu();
				break;
			case 24:
				drawOptionsMenu();
				break;
			case 25:
				drawCharacterMenu();
				break;
			case 26:
				handleMainMenu();
				break;
			case 27:
				updateAnimation();
				break;
			case 28:
				repaintScene();
				break;

			case 31:
				if ((inputLock & 32) != 0) {
					if (menuActive) {
						dialogType = 9;
						centerText = TextRenderer.getString(67);
					} else {
						dialogType = 10;
						centerText =
								TextRenderer.getString(68);
					}
					leftButtonText = TextRenderer.getString(21);
					hintText = "";
					drawPanel(panelX, boxH, boxY, boxW);
				}
				break;

			case 32:
			case 38:
				repaintScene();
				break;

			case 33:
			case 34:
				try {
					updateBattle();
				} catch (Exception e) {
					if(paused) {
						game.stop();
					}
					selectedSlot = -1;
					boardData[24] = -1;
					input.clearKeys();
				}

				break;

			case 35:
				repaintScene();
				if ((inputLock & 32) != 0) {
					dialogType = 8;
					leftButtonText = TextRenderer.getString(21);
					hintText = "";
					centerText = "";
					drawPanel(panelX, boxH, boxY, boxW);
				}
				break;

			default:
				break;
			}

			flags &= -33;

			if (paused && state != 28) {
				 if (!animating2 && activeSoundCount == -1) {
					 beginMove(activeCommand);
				 }
				 if (animating2) {
					 	repaintScene();
					 	activeSoundCount=activeSoundCount+1;
					 	if (activeSoundCount==1 && game.phase == 1) {
					 		activeSoundCount=2;
					 	}
					 	
					 	if(activeSoundCount>=2) {
					 		game.renderFrame(graphics, false, activeSoundCount);
					 		TextRenderer.drawLabel(TextRenderer.getString(19), graphics);
					 	}
					 	
						 if (activeSoundCount == 44) {
							 animating2 = false;
						 }
					 } else {
						 if ( game.drawFrame(graphics)) {
							 if (graphics != null && showFps) {
								 fps();
							 }
							 TextRenderer.drawLabel(TextRenderer.getString(19), graphics);
						 } else {
							 resetGame();
						 }
					 }
				 }

			if (graphics != null && showFps) {
				fps();
			}
		} catch (OutOfMemoryError e) {
			statusText = e.toString();
			game.phase = 2;
			resetGame();
		}

		if (backBuffer != null) {
			screen.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
		statusText = "";
		screen.setColor(255,255,255);
		screen.drawString(statusText, 10, 10, Graphics.LEFT | Graphics.TOP);
	}

	public final void resetGame() {
	paused = false;
	animating2=false;
	activeSoundCount=-1;
	selectedSlot = -1;
		 game.stop();
		 cursorRow = -1;
		 cursorCol = -1;
		 
		 if(game.phase != 1 && game.phase != 0) {
			 repaintScene();
		 }
		 else {
			 initBoard();
			 showMainMenu();
		 }
		 input.clearKeys();
	}

	public final void showMainMenu() {
		stackTop = 2;
		
		stateStack[stackTop] = 6;
		menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
		battle.cursorColumn = 0;
		battle.cursorLine = 0;
		BattleState.setTimeLimit(0);
		busy = false;
		
		setBoardMode(busy);

		if (busy) {
			continueLabels[0] = TextRenderer.getString(35);
		} else {
			continueLabels[0] = TextRenderer.getString(36);
		}
		input.clearKeys();
	}

	public final void drawSceneOverlay() {
		// darken the paused scene behind the pause menu: every second line in black
		graphics.setColor(0);
		for (int line = 0; line < screenHeight; line += 2) {
			graphics.drawLine(0, line, screenWidth, line);
		}
	}

    public final void run() {
        try{

        byte localFlags = 0;

        flags |= 4;

        // Main game loop
        while ((flags & 4) != 0) {
            final byte currentState = stateStack[stackTop];

            if (frameCount == 33 && currentState != 33 &&
                    (difficulty2 == 6 || ready)){
                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)0);
                BattleState.stopSound((byte)0);
            }
            else if (frameCount != 33 && currentState == 33 &&
                    difficulty2 == 0){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)0, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)0, 0);
                    if  (battle.getMode() == 1 && battle.getSubMode() == 0 ||
                        battle.getMode() == 2 && battle.getSubMode() == 1)
                        BattleState.setTimeLimit(180);

                }

            }

            if (frameCount == 35 && currentState != 35 &&
                    (difficulty2 == 0 || ready)){

                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)6);
                BattleState.stopSound((byte)6);
            }
            else if (frameCount != 35 && currentState == 35 &&
                    difficulty2 == 6){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)6, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)6, 0);
                    if  (battle.getMode() == 1 && battle.getSubMode() == 0)
                        BattleState.setTimeLimit(180);

                }

            }

            if (frameCount == 34 && currentState != 34 &&
                    (difficulty2 == 0 || ready)){

                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)6);
                BattleState.stopSound((byte)6);
            }
            else if (frameCount != 34 && currentState == 34 &&
                    difficulty2 == 6){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)6, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)6, 0);
                    if  (battle.getMode() == 2 && battle.getSubMode() == 1)
                        BattleState.setTimeLimit(180);

                }

            }
            frameCount = currentState;
            if (paused == true && activeSoundCount > 1 && input.isEitherKeyPressed((byte)5,(byte)4) == true ){
                resetGame();
            }

            switch (currentState){
            case 0:
                if ((localFlags & 4) == 0){
                    errorText = "Internal error.";
                    input.clearKeys();
                    localFlags |= 4;
                    break;
                }
                if (input.hasKeyInput()){
                    mainMidlet.notifyDestroyed();
                }
                break;
            case 1: // initializing
                Main.display.setCurrent(this);
                setFullScreenMode(true);
                screenWidth = 176;
                screenHeight = 208;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;

                game = new Board(this);
                backBuffer = Image.createImage(screenWidth, screenHeight);

                bottomMargin = screenHeight - TextRenderer.glyphHeight - bottomMargin;
                try {
                    stateStack[stackTop] = 0;
                    TextRenderer.loadFontFiles((byte)1, 5,7,1,"/Small_Font",
                            "_0",
                            "_1"
                            );
                    TextRenderer.loadFontFiles((byte)0, 9,10,1,"/Big_Font",
                            "_0",
                            "_1"
                            );
                    TextRenderer.loadLanguage("/FENGLISH.txt");
                    TextRenderer.clipHeight = screenHeight;
                    TextRenderer.clipWidth = screenWidth;
                    headerHeight = (byte)TextRenderer.glyphHeight;
                    nameSlot5 = TextRenderer.getString(0);
                    menuLabel1 = TextRenderer.getString(1);
                    menuLabel3 = TextRenderer.getString(2);
                    menuLabel0 = TextRenderer.getString(3);
                    menuLabel2 = TextRenderer.getString(4);
                    menuLabel4 = TextRenderer.getString(5);
                    colorOptions = new String[4];
                    colorOptions[0] = menuLabel0;
                    colorOptions[1] = menuLabel1;
                    colorOptions[2] = menuLabel2;
                    colorOptions[3] = menuLabel3;
                }catch(Exception e){}

            stackTop++;
            stateStack[stackTop] = 5;
            input.clearKeys();
            continue;
            case 2:


                if (busy2 == true){
                    break;
                }
                else if (dirty == true){
                    handleSaveSlotMenu();
                }
                else if (confirming == true){

                    handleQuitDialog();
                }
                else if (input.isKeyPressed((byte)0) == true
                        ){
                    if ((drawFlags & 8) == 0 && difficulty2 != 0){
                        menu.selectPrevious();
                        if (menu.getSelectedIndex() == 3){
                            menu.selectPrevious();
                            menu.selectPrevious();
                        }
                    }
                    else{
                        menu.selectPrevious();
                    }

                    if  ((flipped == true && battle.ply == 0 &&
                    menu.getSelectedIndex() == 3)
                            || (flipped == false && battle.ply == 1
                    && menu.getSelectedIndex() == 3)
                            ){
                        menu.selectPrevious();
                        menu.selectPrevious();
                    }

                }
                else if (input.isKeyPressed((byte)1) == true
                        ){
                    if ((drawFlags & 8) == 0 && difficulty2 != 0){
                        menu.selectNext();
                        if (menu.getSelectedIndex() == 2){
                            menu.selectNext();
                            menu.selectNext();
                        }
                    }
                    else{
                        menu.selectNext();
                    }

                    if  ((flipped == true && battle.ply == 0 &&
                    menu.getSelectedIndex() == 2)
                            || (flipped == false && battle.ply == 1
                    && menu.getSelectedIndex() == 2)){
                        menu.selectNext();
                        menu.selectNext();
                    }

                }
                else if (input.isEitherKeyPressed((byte)4,(byte)5)
                        ){
                    switch (menu.getSelectedIndex()){
                    case 0:
                        busy = !busy;
                        setBoardMode(busy);
                        if (busy){
                            continueLabels[0] = TextRenderer.getString(35);
                        }
                        else{
                            continueLabels[0] = TextRenderer.getString(36);
                        }
                        break;

                    case 1:
                        animations = !animations;
                        if (animations){
                            continueLabels[1] = TextRenderer.getString(32);
                        }
                        else{
                            continueLabels[1] = TextRenderer.getString(33);
                        }
                        break;

                    case 2:
                        if  ((drawFlags & 8) > 0 || difficulty2 == 0){
                            setupMode = false;
                            moveTimer = 2;
                            popScreen();
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 3:
                        if  ((drawFlags & 8) > 0 || difficulty2 == 0){
                            setupMode = true;
                            moveTimer = 2;
                            popScreen();
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 4:
                        hintsOn = !hintsOn;
                        if (hintsOn){
                            continueLabels[4] = TextRenderer.getString(30);
                        }
                        else{
                            continueLabels[4] = TextRenderer.getString(31);
                        }
                        if (hintsOn == false) stopSounds();
                        break;
                    case 5:
                        if (battle.getMode() == 2) break;
                        dirty = true;
                        autoSaved = false;
                        difficulty = 0;
                        while (difficulty < 4){
                            if (SaveGame.getLevelIndex(BattleState.selectedSlot, difficulty) == -1){
                                battle.saveToSlot(difficulty);
                                autoSaved = true;
                                break;
                            }
                            difficulty++;
                        }
                        difficulty = 0;
                        break;
                    case 6:
                        confirming = true;
                        difficulty = 0;
                        if (battle.getMode() == 0){
                            infoSelect = 0;
                        }
                        else{
                            infoSelect = 1;
                        }
                        break;

                    }
                }
                else if (input.isKeyPressed((byte)6) == true){
                    stackTop--;
                    popScreen();
                }

                break;
            case 4:
                runProfileScreen();
                break;
            case 5:
                renderScreen();
                break;
            case 6:
                handleMainMenu();
                break;
            case 7:
                refreshDialog();
                break;
            case 8:
                handleLoadMenu();
                break;
            case 9:
                handleNewGameChoice();
                break;
            case 10:
                handlePuzzleSelection();
                break;
            case 11:
                handleSituationSelection();
                break;
            case 14:
                handleSaveMenu();
                break;
            case 15:
                runLevelSelectScreen();
                break;
            case 16:
                handleStatsMenu();
                break;
            case 18: // exit confirmation

                if (input.isEitherKeyPressed((byte)0,(byte)1) == true){
                    confirmYes = !confirmYes;
                }
                else if (input.isEitherKeyPressed((byte)5,(byte)4)){
                    if (confirmYes == true){
                        try {
                            BattleState.shutdown();

                            releaseImages();
                            flags&=~4;
                            confirmYes = false;

                            mainMidlet.notifyDestroyed();
                            mainMidlet.destroyApp(true);
                            return;
                        }
                        catch (Exception e) {

                        }
                    }
                    else{
                        stateStack[stackTop] = 6;
                        menu.setItems(menuLabels, null,
                                TextRenderer.getString(19), "");
                        confirmYes = false;
                    }
                }
                else if (input.isKeyPressed((byte)6)){
                    stateStack[stackTop] = 6;
                    menu.setItems(menuLabels, null,
                            TextRenderer.getString(19), "");
                    confirmYes = false;
                }

                break;
            case 19:
                handleTurnInput();
                break;
            case 20:
                handleMoveInput();
                break;

            case 21:
                handlePlayerInput();
                break;
            case 23:
                drawMainMenu();
                break;
            case 24:
                drawOptionsMenu();
                break;
            case 25:
                drawCharacterMenu();
                break;
            case 26:
                handleMainMenu();
                break;
            case 27:
                updateAnimation();
                break;
            case 33:
            case 34:
                try{
                    updateBattle();
                }catch(Exception e){
                    if  (paused) game.stop();
                    selectedSlot = -1;
                    boardData[24] = -1;
                    input.clearKeys();
                }
                break;

            case 28:
                if (((dirtyMask & 8) != 0) && busy == false){
                    break;
                }
                if (moveFrom >= 0){
                    bitFlags[moveFrom] |= 1;
                    bitIndexTable[moveFrom] = -1;
                    moveFrom = -1;
                }

                menuActive = false;
                if (enPassantFlag){
                    cellX[fromCell] = boardFlags[lastFromPiece];
                    cellY2[fromCell] = cellY[lastFromPiece/8];
                }
                enPassantFlag = false;

                if  (drawOffered == true || longCastle == true){
                    bitIndexTable[kingFromCell] = boardCol;
                    bitIndexTable[markArg] = menuRow;
                }
                else{
                    bitIndexTable[fromCell] = lastFromPiece;
                }
                drawOffered = false;
                longCastle = false;
                repaintNow();
                stateStack[stackTop] = 0;
                stackTop--;
                break;
            case 29:
                if (counts[0] < 0){
                    stateStack[stackTop--] = 0;
                    continue;
                }
                else{
                    if(counts[14] >= 0){
                        stateStack[stackTop++] = 31;
                    }
                    if (setupMode == true){
                        if (counts[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                        else counts[9] = 0;
                        if (counts[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                    }
                    else{
                        if (counts[10] >= 0){
                            stateStack[stackTop++] = 32;
                        }

                        if (counts[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                        if (counts[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                    }
                    stackTop--;
                }
                break;

            case 30:
                {
                    if (counts[1] >= 0){
                        switch (counts[2]){
                        case 1:
                            {
                                byte piece;
                                if ((piece = findCell(counts[3])) >= 0){
                                    animateMove(piece, counts[3], counts[4]);
                                }
                                break;
                            }
                        case 3:
                            drawOffered = setupMode;
                            longCastle = !drawOffered;
                            boardRow = counts[3];
                            boardCol = counts[4];
                            pathStep = counts[5];
                            menuRow = counts[6];
                            kingFromCell = findCell(boardRow);
                            markArg = findCell(pathStep);
                            animateMove(kingFromCell, boardRow, boardCol);
                            animateMove(markArg, pathStep, menuRow);
                            break;
                        case 4:
                            enPassantFlag = true;
                            passantFrom = counts[3];
                            passantCapture = counts[4];
                            currentCell = counts[5];
                            animateMove(findCell(passantFrom), passantFrom, currentCell);
                            break;
                        }
                    }
                    stateStack[stackTop--] = 0;
                    continue;
                }

            case 31: // game result
                if (counts[14] > 0 && counts[14] < 7 &&
                    (inputLock & 0x20) != 0){
                    if  (menuActive){
                        dialogType = 9;
                    }
                    else{
                        dialogType = 10;
                    }
                    drawPanel(panelX, boxH, boxY, boxW);
                }
                else{

                    int outcome = 1;
                    menuActive = false;
                    inputLock &= ~0x20;

                    if (counts[14] == 88){

                        battle.moveBuffer[0] = 13;
                        if  (counts[7] < 0){
                            battle.moveBuffer[3] = 0;
                        }
                        else{
                            battle.moveBuffer[3] = counts[9];
                        }
                        battle.process();
                        counts[14] = battle.moveBuffer[14];
                        counts[15] = battle.moveBuffer[15];
                        counts[16] = battle.moveBuffer[16];

                        if  (flipped){
                            offsetX = battle.offsetFor((byte)0);
                            offsetY = battle.offsetFor((byte)1);
                        }
                        else{
                            offsetY = battle.offsetFor((byte)0);
                            offsetX = battle.offsetFor((byte)1);
                        }
                    }

                    switch (counts[14]){
                    case 0:
                        outcome = 0;
                        break;
                    case 1:
                        outcome = 2;
                        if ((drawFlags & 32) != 0){
                            if  (flipped){
                                messageText = blackName + " " + TextRenderer.getString(96);
                            }
                            else{
                                messageText = leftLabel + " " + TextRenderer.getString(96);
                            }
                        }
                        else{
                            if  (flipped){
                                messageText = TextRenderer.getString(98) + " " + TextRenderer.getString(97);
                            }
                            else{
                                messageText = TextRenderer.getString(98) + " " + TextRenderer.getString(96);
                            }
                        }
                        break;
                    case 2:
                        outcome = 2;
                        if ((drawFlags & 32) != 0){
                            if  (flipped){
                                messageText = leftLabel + " " + TextRenderer.getString(96);
                            }
                            else{
                                messageText = blackName + " " + TextRenderer.getString(96);
                            }
                        }
                        else{
                            if  (flipped){
                                messageText = TextRenderer.getString(98) + " " + TextRenderer.getString(96);
                            }
                            else{
                                messageText = TextRenderer.getString(98) + " " + TextRenderer.getString(97);
                            }
                        }
                        break;
                    case 3:
                        messageText = TextRenderer.getString(103);
                        break;
                    case 4:
                        messageText = TextRenderer.getString(104);
                        break;
                    case 5:
                        messageText = TextRenderer.getString(105);
                        break;
                    case 6:
                        messageText = "Draw: insufficient mating material";
                        break;
                    case 7:
                        outcome = 3;
                        break;
                    case 8:
                        messageText = TextRenderer.getString(106);
                        break;
                    default:
                    messageText = "Internal error.";
                        break;
                    }

                    if (outcome == 0){
                        stateStack[stackTop] = 0;
                        stackTop--;
                        if ((drawFlags & 0x20) != 0){
                            setupTables(false, false);
                        }
                        if ((displayFlags & 8) != 0){
                        }
                    }
                    else{
                        if (moveTimer == 0){
                            inputLock |= 0x20;
                        }
                        if  (outcome == 3){
                            menuActive = true;
                            alertPlayed = false;
                            bitPlaneMode = difficulty2;
                            stateStack[stackTop] = 0;
                            stackTop--;
                            if ((drawFlags&32) != 0){
                                setupTables(false, false);
                                if (bitPlaneMode == 0){
                                    messageText = leftLabel;
                                }
                                else{
                                    messageText = blackName;
                                }
                            }
                            else{
                                if (bitPlaneMode == 0){
                                    messageText = catalog.getSlotName(BattleState.selectedSlot);
                                }
                                else if ((drawFlags & 8) != 0){
                                    messageText = blackName;
                                }
                                else{
                                    messageText = blackName;
                                }
                            }

                            messageText += "  " + nameSlot5 + " " + TextRenderer.getString(108);
                            setMessage(messageText);

                            if  ((drawFlags & 32) != 0 || bitPlaneMode == 0){
                                drawFlags |= 64;
                                cursorLeft = boardFlags[counts[16]];
                                cursorTop = (short)(cellY[counts[16] / 8] - 22);
                            }
                        }
                        else if (outcome == 2){
                            menuActive = true;
                            winnerShown = false;
                            setMessage(messageText);
                            dialogType = 9;
                            drawPanel(panelX, boxH, boxY, boxW);
                        }
                        else{
                            setMessage(messageText);
                            dialogType = 10;
                            drawPanel(panelX, boxH, boxY, boxW);
                        }
                    }
                }
                break;

            case 32: // promotion: place the new piece, then wait one pass
                if ((localFlags & 1) != 0){
                    localFlags&=~1;
                    stateStack[stackTop] = 0;
                    stackTop--;
                    continue;
                }
                else{
                    int facing = 4;
                    int side = 0;
                    if  (counts[13] == 0){
                        if  (flipped){
                            side = 0;
                        }
                        else{
                            side = 6;
                            facing = 0;
                        }
                    }
                    else{
                        if  (flipped){
                            side = 6;
                            facing = 0;
                        }
                        else{
                            side = 0;
                        }
                    }

                    dragCell = lastFlaggedLine();
                    setupLine(dragCell, counts[12],
                                  (byte)side, (byte)facing);

                    bitFlags[dragCell] &= ~0x1;
                    cellX[dragCell] = boardFlags[counts[11]];
                    cellY2[dragCell] = cellY[counts[11]/8];
                    bitIndexTable[dragCell] = counts[11];

                    localFlags|=1;
                }
                break;

            case 35:
                if  ((inputLock & 0x20) == 0 && !paused){
                    battle.moveBuffer[0] = 0;
                    battle.process();
                    System.arraycopy(battle.moveBuffer, 0, counts, 0, 17);

                    difficulty2 = 0;
                    attackMode = true;
                    setupMode = true;
                    stateStack[stackTop] = 29;
                    if  (flipped){
                        offsetX = battle.offsetFor((byte)0);
                        offsetY = battle.offsetFor((byte)1);
                    }
                    else{
                        offsetY = battle.offsetFor((byte)0);
                        offsetX = battle.offsetFor((byte)1);
                    }
                }
                else{
                    dialogType = 8;
                    drawPanel(panelX, boxH, boxY, boxW);
                }
                break;
            case 37:
                if(moveTimer>0){
                    moveTimer--;
                    if  (setupMode){
                        battle.moveBuffer[0] = 7;
                    }
                    else{
                        battle.moveBuffer[0] = 6;
                    }
                    selectedSlot = -1;
                    battle.process();
                    if  (flipped){
                        offsetX = battle.offsetFor((byte)0);
                        offsetY = battle.offsetFor((byte)1);
                    }
                    else{
                        offsetY = battle.offsetFor((byte)0);
                        offsetX = battle.offsetFor((byte)1);
                    }
                    if  (setupMode == false && battle.moveBuffer[2] == 4) battle.moveBuffer[2] = 1;
                    if (battle.moveBuffer[0] >= 0){
                        System.arraycopy(battle.moveBuffer, 0, counts, 0, 17);
                        int i = 17;
                        while (--i >= 0)
                            battle.moveBuffer[i] = -1;
                    stateStack[++stackTop] = 29;
                    }
                    else{
                        moveTimer = 0;
                        displayFlags |= 0x40;
                    if ((displayFlags & 0x80) == 0){
                            persistFlags &= ~0x1;
                        }
                    else{
                        displayFlags &= (byte)(~0x80);
                    }
                    stateStack[stackTop] = 0;
                    stackTop--;
                    continue;
                    }
                }
                else{
                    stateStack[stackTop] = 0;
                    stackTop--;
                    input.clearKeys();
                    continue;
                }
                break;
            case 38:
                if ((localFlags & 1) != 0){
                    localFlags&=~1;
                    stateStack[stackTop] = 0;
                    stackTop--;
                    continue;
                }
                localFlags |=1;
                break;
            }

            try {
                Thread.sleep(10);
            }
            catch (Exception e) {
            }
            if (currentState == stateStack[stackTop] && (flags & 0x2) == 0){
                repaintNow();
            }
        }
        }
       catch(OutOfMemoryError e){
            statusText = e.toString();
            paused = false;
            game.stop();
        }
    }

  private void renderScreen()
  {
    // bit 0x20 of flags selects the paint pass; otherwise input is handled
    if ((flags & 0x20) != 0) {
      if (menuState == 0) {
        graphics.setColor(0);
        
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        String message = TextRenderer.getString(94);
        int hPad = 0;
        
        int boxWidth = screenWidth - hPad;
        
        int boxHeight = TextRenderer.measureWrappedHeight(message, boxWidth);
        
        int startY = centerY - boxHeight;
        
        TextRenderer.drawWrappedText(message, centerX, startY, boxWidth, 2, graphics);
        

        String yesStr = TextRenderer.getString(76);
        
        int xYes = centerX - TextRenderer.measureWidth(yesStr) / 2;
        
        int yOptions = startY + boxHeight + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
        
        
        int iconX = xYes - TextRenderer.glyphWidth - TextRenderer.lineSpacing * 3;
        int iconSlot = TextRenderer.lookupIconCode(TextRenderer.getString(82));
        
        if (hintsOn) {
          TextRenderer.drawIcon((byte)0, (byte) iconSlot, 
            iconX, yOptions, 2, graphics);
        }
        TextRenderer.drawText(yesStr, xYes, yOptions, 1, graphics);
        

        String noStr = TextRenderer.getString(77);
        int xNo = centerX - TextRenderer.measureWidth(noStr) / 2;
        
        yOptions = yOptions + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
        if (!hintsOn) {
          TextRenderer.drawIcon((byte)0, (byte) iconSlot, 
            iconX, yOptions, 2, graphics);
        }
        TextRenderer.drawText(noStr, xNo, yOptions, 1, graphics);
        
        TextRenderer.drawLabel(TextRenderer.getString(76), graphics);
      }
      else
      {
        if (menuState == -1) {
          paintSplash(graphics);
        } else if (menuState == 1) {
          if (!animators[0].isPlaying()) {
            playSound((byte)0, false);
          }
          graphics.drawImage(arrowImage, centerX, centerY, 3);
          if (toggleBlink(300)) {
            TextRenderer.drawLabel(TextRenderer.getString(17), 
              graphics);
          }
        } else if (menuState == 2) {
          runProfileScreen();
        } else {
          showProgressBar(TextRenderer.getString(18));
        }
      }
      return;
    }
    if (menuState == 0) {
      if (input.isEitherKeyPressed((byte)0, (byte)1)) {
        hintsOn = (!hintsOn);
        if (!hintsOn) {
          stopSounds();
        }
      }
      if (input.isEitherKeyPressed((byte)5, (byte)4)) {
        menuState += 1;
        input.clearKeys();
      }
      return;
    }
    
    if (menuState == -1) {
      return;
    }
    if (menuState == 2) {
      runProfileScreen();
      return;
    }
    if (menuState == 1) {
      if (input.hasKeyInput()) {
        menuState += 1;
        selecting = false;
        input.clearKeys();
      }
    } else if (menuState != 3) {
      arrowImage = null;
      System.gc();
      if (!busy3) {
        lastMenuIndex -= 1;
      }
      stateStack[stackTop] = 6;
    }
    else
    {
      if (pageCount == 0) {
        pageCount = (byte)(pageCount + 1);
        flags &= ~2;
        return;
      }
      if (pageCount == 1) {
        if (!initGameState()) {
          stateStack[stackTop] = 0;
          return;
        }
        StringBuffer sb = new StringBuffer(20);
        StringBuffer sc = new StringBuffer(20);
        menuLabels = new String[8];
        menuLabels[0] = TextRenderer.getString(6);
        menuLabels[1] = TextRenderer.getString(7);
        menuLabels[2] = TextRenderer.getString(8);
        menuLabels[3] = TextRenderer.getString(9);
        menuLabels[4] = TextRenderer.getString(10);
        menuLabels[5] = TextRenderer.getString(11);
        menuLabels[6] = TextRenderer.getString(91);
        menuLabels[7] = TextRenderer.getString(12);
        continueLabels = new String[7];
        if (hintsOn) {
          continueLabels[4] = TextRenderer.getString(30);
        } else {
          continueLabels[4] = TextRenderer.getString(31);
        }
        if (busy) {
          continueLabels[0] = TextRenderer.getString(35);
        } else {
          continueLabels[0] = TextRenderer.getString(36);
        }
        continueLabels[5] = TextRenderer.getString(38);
        continueLabels[6] = TextRenderer.getString(39);
        if (animations) {
          continueLabels[1] = TextRenderer.getString(32);
        } else {
          continueLabels[1] = TextRenderer.getString(33);
        }
        continueLabels[2] = TextRenderer.getString(89);
        continueLabels[3] = TextRenderer.getString(90);
        
        menu = new Menu(menuLabels, null, TextRenderer.getString(19), "");
        
        frameCounter += 2;
        pageCount = (byte)(pageCount + 1); return;
      }
      if (pageCount == 2)
      {
        showProgressBar(TextRenderer.getString(18));


      }
      else
      {
        try
        {
          glyphImages[104] = Image.createImage("/shield.png");
        }
        catch (Exception e)
        {

          stateStack[stackTop] = 0;
          
          return;
        }
        dirtyMask = ((byte)(dirtyMask | 2));
        
        initLines((byte)33);
        
        if (!initGlyphs()) {
          stateStack[stackTop] = 0;
          
          return;
        }
        menuState += 1;
        pageCount = 1;
        frameCounter = 100;
        input.clearKeys();
      }
    }
  }

  public final void runProfileScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        if (menuCursor == 0) {
          BattleState.selectedSlot = 0;
          dialogView = new Menu(catalog.slotNames, null, 
            TextRenderer.getString(19), null);
          menuCursor = (byte)(menuCursor + 1);
          input.clearKeys();
        }
        else if (menuCursor == 1) {
          if (input.hasKeyInput()) {
            if (selecting) {
              if (input.isEitherKeyPressed((byte)0, (byte)1)) {
                confirmYes = (!confirmYes);
              } else if (input.isKeyPressed((byte)6)) {
                selecting = false;menuCursor = 1;
              } else if (input.isEitherKeyPressed((byte)4, (byte)5)) {
                if (confirmYes) {
                  catalog.resetSlot(BattleState.selectedSlot);
                  selecting = false;menuCursor = 0;
                  BattleState.selectedSlot = 0;
                  dialogView = new Menu(catalog.slotNames, null, 
                    TextRenderer.getString(19), null);
                  menuCursor = (byte)(menuCursor + 1);
                  input.clearKeys(); return;
                }
                
                selecting = false;menuCursor = 1;
              }
              input.clearKeys(); return;
            }if (input.isKeyPressed((byte)0)) {
              dialogView.selectPrevious();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isKeyPressed((byte)1)) {
              dialogView.selectNext();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                mode = catalog.getSlotFlag(BattleState.selectedSlot);
                colorLight = ProfileStore.slotOrder[mode];
                menuState += 1;
              } else {
                setEntry(BattleState.selectedSlot);
                menuCursor = 2;
              }
              input.clearKeys();
            } else if (input.isKeyPressed((byte)6)) {
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                selecting = true;
                confirmYes = true;
              }
              input.clearKeys();
            }
          }if (catalog.getSlotName(BattleState.selectedSlot) != null) {
            dialogView.leftLabel = TextRenderer.getString(19);
            dialogView.rightLabel = TextRenderer.getString(85);
          } else {
            dialogView.leftLabel = TextRenderer.getString(23);
            dialogView.rightLabel = "";
          }
        } else if (menuCursor == 2) {
          drawEntry(false);
          if (input.isKeyPressed((byte)6)) {
            menuCursor = 1;
          } else if ((cursorRow2 == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.selectedSlot);
            
            catalog.setSlotFlag(menuPage, BattleState.selectedSlot);
            catalog.setSlotLevel(menuScroll, BattleState.selectedSlot);
            
            catalog.saveRecord(BattleState.selectedSlot);
            
            mode = catalog.getSlotFlag(BattleState.selectedSlot);
            colorLight = ProfileStore.slotOrder[mode];
            menuState += 1;
          }

          input.clearKeys();
        }
        
        return;
      }
      catch (Exception e)
      {
        System.out.println("Exception in Create Profile" + e);
      }
      
      return;
    }
    if (animators[0].isPlaying()) {
      stopSounds();
    }
    if (menuCursor == 0)
    {

      return;
    }
    String title; if (menuCursor == 1) {
      loadImages();
      if (!selecting)
      {
        title = TextRenderer.getString(79);
        int titleX = (screenWidth - TextRenderer.measureWidth(title)) >> 1;
        TextRenderer.drawText(title, titleX, cursorLimit, 2, 
          graphics);
        
        dialogView.paint(graphics);
        
        return;
      }
      
      title = TextRenderer.getString(74) + " " + 
        catalog.getSlotName(BattleState.selectedSlot) + " " + 
        TextRenderer.getString(75);
      int hPad = 5;
      int wrapWidth = screenWidth - hPad * 2;
      
      int textHeight = TextRenderer.measureWrappedHeight(title, wrapWidth);
      TextRenderer.drawWrappedText(title, centerX, centerY - textHeight, 
        wrapWidth, 2, graphics);
      
      graphics.setClip(0, 0, screenWidth, screenHeight);
      



      String yesStr = TextRenderer.getString(76);
      int xYes = centerX - TextRenderer.measureWidth(yesStr) / 2;
      
      int yOptions = centerY - textHeight + textHeight + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
      if (confirmYes) {
        TextRenderer.drawTextWithBar(TextRenderer.getString(76), xYes, yOptions, graphics);
      }
      else
      {
        TextRenderer.drawText(TextRenderer.getString(76), xYes, yOptions, 1, graphics);
      }
      
      String noStr = TextRenderer.getString(77);
      int xNo = centerX - TextRenderer.measureWidth(noStr) / 2;
      yOptions = yOptions + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
      if (!confirmYes) {
        TextRenderer.drawTextWithBar(TextRenderer.getString(77), xNo, yOptions, graphics);
      }
      else {
        TextRenderer.drawText(TextRenderer.getString(77), xNo, yOptions, 1, graphics);
      }
      TextRenderer.drawLabel(TextRenderer.getString(76), graphics);
      TextRenderer.drawLabelRight(TextRenderer.getString(77), graphics);
      return;
    }
    if (menuCursor != 2) return;
    { loadImages();
      
      title = TextRenderer.getString(80);
      
      TextRenderer.drawText(title, 
        centerX - (TextRenderer.measureWidth(title) >> 1), 
        cursorLimit, 2, graphics);
      
      drawEntry(true);
    }
  }

  public final void runLevelSelectScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        if (confirmMode) {
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(confirmItems, null, 
              TextRenderer.getString(19), null);
            stackTop = ((byte)(stackTop + 1));
            stateStack[stackTop] = 14;
            battle.setGameType((byte)2);
            confirmMode = false;
          }
          input.clearKeys();
          return;
        }
        else if (menuCursor == 0) {
          int count = 0;for (int i = 0; i < 5; i++) {
            if (i != BattleState.selectedSlot) {
              fieldValues[count] = catalog.slotNames[i];
              count++;
            }
          }
          infoView = new Menu(fieldValues, null, 
            TextRenderer.getString(19), "");
          menuCursor = (byte)(menuCursor + 1);
          confirmMode = false;
          input.clearKeys();
        }
        else if (menuCursor == 1) {
          if (input.hasKeyInput()) {
            if (input.isKeyPressed((byte)0)) {
              infoView.selectPrevious();
            } else if (input.isKeyPressed((byte)1)) {
              infoView.selectNext();
            }
            
            BattleState.targetSlot = ((byte)infoView.getSelectedIndex());
            if (BattleState.targetSlot >= BattleState.selectedSlot)
              
              BattleState.targetSlot = ((byte)(BattleState.targetSlot + 1));
            if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              if (catalog.getSlotName(BattleState.targetSlot) != null) {
                colorLight = catalog.getSlotFlag(BattleState.targetSlot);
                if (mode == colorLight) {
                  colorLight = ProfileStore.slotOrder[mode];
                }
                openResource();
                frameCounter = 2;
                confirmMode = true;
              } else {
                setEntry(BattleState.targetSlot);
                menuCursor = 2;
              }
            } else if (input.isKeyPressed((byte)6)) {
              menu.setItems(gameNames, null, 
                TextRenderer.getString(19), 
                TextRenderer.getString(20));
              stateStack[stackTop] = 8;
            }
            
            if (catalog.getSlotName(BattleState.targetSlot) != null) {
              dialogView.leftLabel = TextRenderer.getString(19);
            } else {
              dialogView.leftLabel = TextRenderer.getString(23);
            }
            input.clearKeys();
          }
        } else if (menuCursor == 2) {
          drawEntry(false);
          if (input.isKeyPressed((byte)6)) {
            menuCursor = 1;
          } else if ((cursorRow2 == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.targetSlot);
            catalog.setSlotFlag(menuPage, BattleState.targetSlot);
            catalog
              .setSlotLevel(menuScroll, BattleState.targetSlot);
            catalog.saveRecord(BattleState.targetSlot);
            colorLight = catalog.getSlotFlag(BattleState.targetSlot);
            if (mode == colorLight) {
              colorLight = ProfileStore.slotOrder[mode];
            }
            openResource();
            frameCounter = 2;
            confirmMode = true;
          }
          input.clearKeys();
        }
        if (confirmMode) {
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(confirmItems, null, 
              TextRenderer.getString(19), null);
            stackTop = ((byte)(stackTop + 1));
            stateStack[stackTop] = 14;
            battle.setGameType((byte)2);
            confirmMode = false;
          }
          input.clearKeys();
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception in Create Profile" + e);
      }
      
      return;
    }
    if (confirmMode) {
      showProgressBar(TextRenderer.getString(22));
      return;
    }
    if (menuCursor == 0)
    {
      TextRenderer.drawText(TextRenderer.getString(69), 
        centerX - TextRenderer.measureWidth(TextRenderer.getString(69)) / 2, 
        cursorLimit, 2, graphics);
      
      return;
    }
    if (menuCursor == 1) {
      loadImages();
      infoView.paint(graphics);
      if (catalog.getSlotName(BattleState.targetSlot) != null) {
        infoView.leftLabel = TextRenderer.getString(19);
      } else {
        infoView.leftLabel = TextRenderer.getString(23);
      }
      
      TextRenderer.drawText(TextRenderer.getString(69), 
        centerX - TextRenderer.measureWidth(TextRenderer.getString(69)) / 2, 
        cursorLimit, 2, graphics);
      
      TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
      return;
    }
    if (menuCursor != 2) return;
    { loadImages();
      
      TextRenderer.drawText(TextRenderer.getString(70), 
        centerX - (TextRenderer.measureWidth(TextRenderer.getString(70)) >> 
        1), cursorLimit, 2, graphics);
      
      drawEntry(true);
    }
  }

  private boolean initGameState()
  {
    openResource();
    
    jumpY = new short[9];
    boardCells = new short[81];
    cellY = new short[8];
    boardFlags = new short[64];
    boardData = new byte[49];
    
    boardData[33] = -1;



    boardData[25] = -1;
    boardData[24] = -1;
    cornerX = new int[4];
    cornerY = new int[4];
    bitIndexTable = new byte[32];
    counts = new byte[17];
    
    battle = new BattleState();
    BattleState.init();
    
    moveFrom = -1;
    
    return true;
  }

  private boolean loadNextBlock()
  {
    if (frameCounter == 100)
    {
      return false;
    }
    
    if (blockIndex < 0) {
      if (colorLight < mode) {
        if (!loadEntry(0 + colorLight)) { return false;
        }
        dataSecondary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataSecondary, 0, dataLength);
        if (!loadEntry(0 + mode)) { return false;
        }
        dataPrimary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataPrimary, 0, dataLength);
      }
      else
      {
        if (!loadEntry(0 + mode)) { return false;
        }
        dataPrimary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataPrimary, 0, dataLength);
        if (!loadEntry(0 + colorLight)) { return false;
        }
        dataSecondary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataSecondary, 0, dataLength);
      }
      
      blockIndex = 0;frameCounter += 4;
      return true;
    }
    
    if (!loadEntry(blockStep)) return false;
    scaleFactor = ((readBuffer[0] & 0xFF) << 8);
    scaleFactor |= (readBuffer[1] & 0xFF);
    
    seedLow = ((readBuffer[2] & 0xFF) << 8);
    seedLow |= (readBuffer[3] & 0xFF);
    
    glyphImages[(blockIndex + dimOffset)] = createPaletteImage(scaleFactor, seedLow, 64, readBuffer, dataSecondary, 
      0, 0, 4, 0);
    glyphImages[blockIndex] = createPaletteImage(scaleFactor, seedLow, 64, readBuffer, dataPrimary, 0, 0, 
      4, 0);
    
    if (((blockIndex > 1) && (blockIndex < 5)) || ((blockIndex > 15) && (blockIndex < 19))) {
      glyphImages[(blockIndex + dimOffset + paddingX)] = createPaletteImage(scaleFactor, seedLow, 64, readBuffer, dataSecondary, 
        0, 1, 4, 0);
      glyphImages[(blockIndex + paddingX)] = createPaletteImage(scaleFactor, seedLow, 64, readBuffer, dataPrimary, 
        0, 1, 4, 0);
      
      paddingX -= 2;
      if (paddingX <= 0) { paddingX = 6;
      }
    }
    

    blockIndex += 1;blockStep += 1;
    
    if ((blockIndex == 6) || (blockIndex == 20)) {
      blockIndex += 3;
    }
    if (blockIndex == 40) {
      frameCounter = 100;return true;
    }
    
    frameCounter += 2;
    return true;
  }

  private void releaseImages() {
    glyphImages = null;
    System.gc();
    try {
      Thread.sleep(50L);
    }
    catch (Exception e) {}
  }

  private void handleMainMenu() {
    if (paused) { return;
    }
    if (animators[0].isPlaying())
    {
      stopSounds();
    }
    if ((flags & 0x20) != 0)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      loadImages();
      menu.paint(graphics);
      
      return;
    }
    if (!input.hasKeyInput())
    {
      return;
    }
    if (((inputLock & 0x2) != 0) || ((inputLock & 0x4) != 0) || ((inputLock & 0x8) != 0)) {
      return;
    }
    if (input.isKeyPressed((byte)0)) {
      menu.selectPrevious();
    }
    if (input.isKeyPressed((byte)1)) {
      menu.selectNext();
    }
    if (input.isEitherKeyPressed((byte)4, (byte)5)) {
      input.clearKeys();
      switch (menu.getSelectedIndex())
      {
      case 0: 
        if (gameNames == null) {
          gameNames = new String[3];
          gameNames[0] = TextRenderer.getString(13);
          gameNames[1] = TextRenderer.getString(14);
          gameNames[2] = TextRenderer.getString(15);
        }
        
        menu.setItems(gameNames, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 8;
        break;
      case 3: 
        profileItems = new String[4];
        profileItems[0] = TextRenderer.getString(29);
        if (hintsOn) {
          profileItems[1] = TextRenderer.getString(30);
        } else {
          profileItems[1] = TextRenderer.getString(31);
        }
        if (animations) {
          profileItems[2] = TextRenderer.getString(32);
        } else {
          profileItems[2] = TextRenderer.getString(33);
        }
        profileItems[3] = TextRenderer.getString(40);
        menu.setItems(profileItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 24;
        break;
      case 2: 
        if (itemsA == null) {
          itemsA = new String[2];
          itemsA[0] = TextRenderer.getString(93);
          itemsA[1] = TextRenderer.getString(15);
        }
        if (itemsB == null) {
          itemsB = new String[3];
          itemsB[0] = TextRenderer.getString(13);
          itemsB[1] = TextRenderer.getString(16);
          itemsB[2] = TextRenderer.getString(26);
        }
        if (historyLabels == null) {
          historyLabels = new String[2];
          historyLabels[0] = TextRenderer.getString(13);
          historyLabels[1] = TextRenderer.getString(16);
        }
        
        statsDepth = -1;
        menu.setItems(itemsA, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 16;
        break;
      case 4: 
      {
        menuScreen.setText(TextRenderer.getString(115), (byte)0);
        menuScreen.setTitle(TextRenderer.getString(10), (byte)0);
        stateStack[stackTop] = 20;
        
        menuScreen.setLineHighlighted(13, true);
        menuScreen.setLineHighlighted(15, true);
        menuScreen.setLineHighlighted(19, true);
        menuScreen.setLineHighlighted(26, true);
        menuScreen.setLineHighlighted(31, true);
        menuScreen.setLineHighlighted(37, true);
        menuScreen.setLineHighlighted(59, true);
        break;
      }
      case 1: 
        difficulty = 0;
        stateStack[stackTop] = 23;
        active = false;
        
        String str = null;
        
        for (byte slot = 0; slot < 4; slot = (byte)(slot + 1)) {
          str = TextRenderer.getString(46);
          str = str + catalog.getTextC(BattleState.selectedSlot, slot);
          if (!str.trim().equals(TextRenderer.getString(46))) {
            active = true;
            
            break;
          }
        }
        

        return;
      case 5: 
        menuScreen.setText(TextRenderer.getString(114), (byte)0);
        menuScreen.setTitle(TextRenderer.getString(11), (byte)0);
        stateStack[stackTop] = 19;
        break;
      case 6: 
      {
        menuScreen.setText(TextRenderer.getString(116), (byte)0);
        menuScreen.setTitle(TextRenderer.getString(91), (byte)0);
        stateStack[stackTop] = 21;
        
        menuScreen.setLineHighlighted(0, true);
        menuScreen.setLineHighlighted(3, true);
        menuScreen.setLineHighlighted(6, true);
        menuScreen.setLineHighlighted(9, true);
        menuScreen.setLineHighlighted(12, true);
        menuScreen.setLineHighlighted(16, true);
        menuScreen.setLineHighlighted(19, true);
        menuScreen.setLineHighlighted(25, true);
        menuScreen.setLineHighlighted(28, true);
        menuScreen.setLineHighlighted(32, true);
        menuScreen.setLineHighlighted(35, true);
        menuScreen.setLineHighlighted(38, true);
        menuScreen.setLineHighlighted(41, true);
        break;
      }
      case 7: 
        stateStack[stackTop] = 18;
        confirmYes = false;
        break;
      }
      
    }
  }

  private void handleSaveMenu()
  {
    if ((flags & 0x20) != 0) {
      loadImages();
      menu.paint(graphics);
      return;
    }
    if (input.isKeyPressed((byte)0)) {
      menu.selectPrevious();
      return;
    }
    if (input.isKeyPressed((byte)1)) {
      menu.selectNext();
      return;
    }
    
    if (input.isEitherKeyPressed((byte)4, (byte)5)) {
      byte choice = (byte)menu.getSelectedIndex();
      catalog.setFlagCode(battle.getMode(), battle.level, 
        battle.getSubMode(), choice);
      switch (menu.getSelectedIndex())
      {
      case 0:
        stateStack[stackTop] = 7;
        lastMode = 2;
        battle.setCategory((byte)2, (byte)0);
        break;
      case 1: 
        battle.startWithOption((byte)2, (byte)1, (byte)0);
        BattleState.setTimeLimit(180);
        stateStack[stackTop] = 7;
        lastMode = 2;
      }
      
      

      return;
    }
  }

  private void handleLoadMenu()
  {
    if ((flags & 0x20) != 0)
    {

      if (animators[0].isPlaying()) {
        stopSounds();
      }
      loadImages();
      
      menu.paint(graphics);
      
      return;
    }
    


    if (input.isKeyPressed((byte)0)) {
      menu.selectPrevious();
    }
    if (input.isKeyPressed((byte)1)) {
      menu.selectNext();
    }
    if (input.isKeyPressed((byte)6)) {
      stateStack[stackTop] = 6;
      
      menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
      input.clearKeys();
    }
    
    if (input.isEitherKeyPressed((byte)4, (byte)5)) {
      switch (menu.getSelectedIndex())
      {
      case 2: 
        if (confirmItems == null) {
          confirmItems = new String[2];
          confirmItems[0] = TextRenderer.getString(13);
          confirmItems[1] = TextRenderer.getString(16);
        }
        menuCursor = 0;
        stateStack[stackTop] = 15;
        break;
      case 1: 
        if (menuValues == null) {
          menuValues = new String[3];
          menuValues[0] = TextRenderer.getString(16);
          menuValues[1] = TextRenderer.getString(26);
          menuValues[2] = TextRenderer.getString(25);
        }
        
        menu.setItems(menuValues, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 9;
        battle.setGameType((byte)1);
        break;
      case 0: 
        stateStack[stackTop] = 7;
        lastMode = 1;
        battle.setGameType((byte)0);
      }
      
      
      input.clearKeys();
    }
  }

    private void handlePuzzleSelection() {
        if ((flags & 0x20) != 0) {
            if (animators[0].isPlaying()) {
                stopSounds();
            }

            loadImages();
            menu.paint(graphics);
        } else if (input.isKeyPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isKeyPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isKeyPressed((byte) 6) == true) {
            stateStack[stackTop] = 9;
            menu.setItems(menuValues, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            byte puzzle = (byte) menu.getSelectedIndex();
            catalog.setFlagCode(battle.getMode(), battle.level, battle.getSubMode(), puzzle);
            puzzleFile = new StringBuffer().append("/ARCADE_PUZZLE_").append(puzzle + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            input.clearKeys();
            lastMode = 5;
        }
    }

    private void handleSituationSelection() {
        if ((flags & 0x20) != 0) {
            if (animators[0].isPlaying()) {
                stopSounds();
            }

            loadImages();
            menu.paint(graphics);
        } else if (input.isKeyPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isKeyPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isKeyPressed((byte) 6) == true) {
            stateStack[stackTop] = 9;
            menu.setItems(menuValues, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            byte situation = (byte) menu.getSelectedIndex();
            catalog.setFlagCode(battle.getMode(), battle.level, battle.getSubMode(), situation);
            puzzleFile = new StringBuffer().append("/ARCADE_SITUATION_").append(situation + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            lastMode = 5;
            input.clearKeys();
        }
    }

    private void handleNewGameChoice() {
        if ((flags & 0x20) != 0) {
            loadImages();

            if (animators[0].isPlaying()) {
                stopSounds();
            }

            menu.paint(graphics);
        } else if (input.isKeyPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isKeyPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isKeyPressed((byte) 6) == true) {
            stateStack[stackTop] = 8;
            menu.setItems(gameNames, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            switch (menu.getSelectedIndex()) {
                case 0:
                    battle.startWithOption((byte) 1, (byte) 0, (byte) 0);
                    BattleState.setTimeLimit(180);
                    stateStack[stackTop] = 7;
                    lastMode = 1;
                    break;

                case 1:
                    if (problemNames == null) {
                        problemNames = new String[TextRenderer.getString(28).length()];

                        for (byte i = 0; i < problemNames.length; i++) {
                            problemNames[i] = new StringBuffer().append(TextRenderer.getString(26)).append(" ").append(i + 1).toString();
                        }
                    }

                    menu.setItems(problemNames, null, TextRenderer.getString(19), TextRenderer.getString(20));
                    battle.setCategory((byte) 1, (byte) 1);
                    stateStack[stackTop] = 11;
                    lastMode = 6;
                    break;

                case 2:
                    if (creditsLines == null) {
                        creditsLines = new String[TextRenderer.getString(27).length()];

                        for (byte i = 0; i < creditsLines.length; i++) {
                            creditsLines[i] = new StringBuffer().append(TextRenderer.getString(25)).append(" ").append(i + 1).toString();
                        }
                    }

                    menu.setItems(creditsLines, null, TextRenderer.getString(19), TextRenderer.getString(20));
                    battle.setCategory((byte) 1, (byte) 2);
                    stateStack[stackTop] = 10;
                    lastMode = 6;
                    break;
            }
        }
    }

    private void refreshDialog() {
        if ((flags & 0x20) != 0) {
            if (lastMode >= 1) {
                drawSplash();
                leftLabel = catalog.getSlotName(BattleState.selectedSlot);

                if (battle.getMode() == 2) {
                    blackName = catalog.getSlotName(BattleState.targetSlot);
                } else {
                    blackName = TextRenderer.getString(109);
                }

                if (lastMode == 1) {
                    messageText = new StringBuffer().append(TextRenderer.getString(19)).append(" ").append(TextRenderer.getString(100)).toString();
                    leftButtonText = TextRenderer.getString(19);
                    hintText = "";
                    centerText = TextRenderer.getString(100);
                    dialogType = 100;
                } else if (lastMode == 2) {
                    if (isFirstOption) {
                        messageText = TextRenderer.getString(87);
                    } else {
                        messageText = TextRenderer.getString(88);
                    }

                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(101);
                    dialogType = 101;
                } else if (lastMode == 3) {
                    if (battle.getMode() == 2) {
                        messageText = new StringBuffer().append(leftLabel).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        messageText = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(96)).append("\\n").append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(120)).toString();
                    }

                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(102);
                    dialogType = 102;
                } else if (lastMode == 4) {
                    if (battle.getMode() == 2) {
                        messageText = new StringBuffer().append(blackName).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        messageText = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(97)).append("\\n").append(TextRenderer.getString(119)).append(" ").append(TextRenderer.getString(99)).toString();
                    }

                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(102);
                    dialogType = 103;
                } else if (lastMode == 5) {
                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(95);
                    dialogType = 104;

                    if (battle.getMode() == 1) {
                        if (battle.getSubMode() == 0) {
                            messageText = TextRenderer.getString(112);
                        } else if (battle.getSubMode() == 1) {
                            messageText = TextRenderer.getString(113);
                        } else if (battle.getSubMode() == 2) {
                            battle.loadFile(puzzleFile);

                            if (battle.title.length() > 2) {
                                messageText = battle.title;
                            }

                            messageText = new StringBuffer().append(catalog.getSlotName(BattleState.selectedSlot)).append(" ").append(messageText).toString();
                        }
                    } else {
                        messageText = " ";
                    }
                }

                try {
                    setMessage(messageText);

                    drawPanel(panelX, boxH - 4, boxY, boxW);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (lastMode < 6) {
            drawPanel(panelX, boxH, boxY, boxW);
        } else {
            if (battle.getMode() == 0 || battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2) {
                initBoard();
                stackTop = 2;
                stateStack[stackTop] = 33;

                if (battle.getMode() == 2) {
                    drawFlags &= ~0x8;
                    drawFlags |= 0x20;
                } else {
                    drawFlags |= 0x8;
                    drawFlags &= ~0x20;
                }

                battle.reset();
                initTables(true, !flipped);

                if (flipped) {
                    difficulty2 = 0;
                    attackMode = true;
                    setupTables(true, true);
                } else {
                    if (battle.getMode() == 2) {
                        attackMode = true;
                        difficulty2 = 6;
                        stackTop++;
                        stateStack[stackTop] = 34;
                        setupTables(true, false);
                    } else {
                        attackMode = false;
                        difficulty2 = 6;
                        stackTop++;
                        stateStack[stackTop] = 35;
                        stackTop++;
                        stateStack[stackTop] = 38;
                        setupTables(true, true);
                    }
                }
            } else {
                initBoard();
                battle.loadFile(puzzleFile);
                difficulty2 = 0;
                attackMode = true;
                drawFlags |= 0x8;
                drawFlags &= ~0x20;
                initTables(false, !flipped);
                setupTables(true, flipped);
                stackTop = 2;
                stateStack[stackTop] = 33;
            }

            dialogType = -1;
            catalog.setShapeCode(battle.getMode(), battle.level, battle.getSubMode());
            setBoardMode(busy);

            if (animators[0].isPlaying()) {
                stopSounds();
            }

            busy = false;
            setBoardMode(busy);
            BattleState.setClock((byte) 0, 0, 0);
            BattleState.setClock((byte) 6, 0, 0);
        }
    }

    public final void drawPanel(int x, int y, int width, int height) {
        // With flag 0x20 set the dialog is painted; otherwise its input is handled.
        if ((flags & 0x20) != 0) {
            if (paused) {
                return;
            }

            if (dialogType == 9 && !winnerShown || dialogType == 8 || dialogType == 10) {
                repaintScene();
            }

            x -= 5;
            width += 10;
            y -= 14;
            height += 38;
            animationStep = y + height - barImage.getHeight() + 5;
            fontStyle = (byte) panelTopTile.getWidth();
            bestMoveRow = (byte) ((width - leftCapImage.getWidth()) / fontStyle + 1);
            bestMoveCol = (byte) ((height - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            promoteRow = (byte) panelInnerTile.getHeight();
            graphics.setClip(x, y, width, height);
            graphics.drawImage(leftCapImage, x, y, 20);
            x += 3;

            while (bestMoveRow >= 0) {
                graphics.drawImage(panelTopTile, x + bestMoveRow * fontStyle, y, 20);

                for (byte row = bestMoveCol; row > 0; row--) {
                    graphics.drawImage(panelInnerTile, x + bestMoveRow * fontStyle, y + row * promoteRow, 20);
                }

                bestMoveRow--;
            }

            fontStyle = (byte) barImage.getWidth();
            bestMoveRow = (byte) (width / fontStyle + 1);

            if (dialogType != 0) {
                while (bestMoveRow >= 0) {
                    graphics.drawImage(barImage, x + bestMoveRow * fontStyle, animationStep, 20);
                    bestMoveRow--;
                }
            }

            x -= 3;

            graphics.drawImage(panelBottomRight, x + width - panelBottomRight.getWidth(), y, 20);
            graphics.setColor(14471852);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.setColor(3157801);
            graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
            graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
            graphics.drawLine(x + 2, y + 2, x + 2, y + height - 3);
            graphics.drawLine(x + 3, y + 2, x + width - 3, y + 2);
            graphics.setColor(12036746);
            graphics.drawLine(x, y, x, y + height - 1);
            graphics.drawLine(x + 3, y + height - 3, x + width - 3, y + height - 3);
            graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
            graphics.drawLine(x, y, x + width - 1, y);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (dialogType > 1) {
                mouseMode = headerHeight;
                graphics.setColor(10194297);
                graphics.drawLine(x + 20, y + mouseMode + 6, screenWidth - x - 20, y + mouseMode + 6);
                graphics.drawLine(x + 20, animationStep - 2, screenWidth - x - 20, animationStep - 2);

                if (dialogType != 5 && dialogType != 4) {
                    drawText(centerText, (width - measureText(centerText)) / 2 + x, y + 6, 20, 2);
                }

                byte iconCode;

                if ((iconCode = TextRenderer.lookupIconCode(leftButtonText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, iconCode, x + barSpacing, animationStep - headerHeight + 2, 2, graphics);
                } else {
                    drawText(leftButtonText, x + barSpacing, animationStep - headerHeight + 2, 20, 2);
                }

                if ((iconCode = TextRenderer.lookupIconCode(hintText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, iconCode, x + width - barSpacing - TextRenderer.measureWidth(hintText), animationStep - headerHeight + 2, 2, graphics);
                } else {
                    drawText(hintText, x + width - barSpacing - TextRenderer.measureWidth(hintText), animationStep - headerHeight + 2, 20, 2);
                }
            }

            int textX = (width - measureText(inputBuffer)) / 2 + x;
            int textY = (height - mouseMode) / 2 + y;
            int k1 = 0;

            switch (dialogType) {
                case 100:
                case 2: {
                        if (gameMenuOptions == null) {
                            gameMenuOptions = new String[3];
                            gameMenuOptions[0] = TextRenderer.getString(41);
                            gameMenuOptions[1] = TextRenderer.getString(42);
                            gameMenuOptions[2] = TextRenderer.getString(43);
                        }

                        k1 = (width - measureText(gameMenuOptions[animIndex])) / 2 + x;
                        textY = (height - mouseMode) / 2 + y;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), k1 - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                        drawText(gameMenuOptions[animIndex], k1, textY, 20, 1);
                        k1 = k1 + (TextRenderer.measureWidth(gameMenuOptions[animIndex]) + TextRenderer.glyphWidth / 2);
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                    }
                    break;

                case 3:
                    if (dialogType == 3) {
                        graphics.setClip((width - measureText(TextRenderer.getString(111))) / 2 + x - 9, (height - glyphOriginsY[animIndex + 1]) / 2 + y, glyphOriginsX[animIndex + 1], glyphOriginsY[animIndex + 1]);
                        k1 = animTable[animIndex] + animIndex + 1;
                        byte paletteOffset = 0;

                        if (difficulty2 == 0) {
                            paletteOffset = dimOffset;
                        }

                        graphics.drawImage(glyphImages[k1 + paletteOffset], (width - measureText(TextRenderer.getString(111))) / 2 + x - 9, (height - glyphOriginsY[animIndex + 1]) / 2 + y, 20);
                        k1 = glyphOriginsX[animIndex + 1] + (width - measureText(colorOptions[animIndex])) / 2 + x;
                        textY = (height - mouseMode) / 2 + y;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), k1 - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                        drawText(colorOptions[animIndex], k1, textY, 20, 1);
                        k1 = k1 + (TextRenderer.measureWidth(colorOptions[animIndex]) + TextRenderer.glyphWidth / 2);

                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 101:
                    TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), textX - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                    drawText(inputBuffer, textX, textY, 20, 1);
                    k1 = textX + (TextRenderer.measureWidth(inputBuffer) + TextRenderer.glyphWidth / 2);
                    TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                    break;
                case 10:
                case 11:
                    TextRenderer.drawWrappedText(inputBuffer, centerX, y + (height - boxW) / 2, boxY, 1, graphics);
                    break;
                case 9:
                    if (winnerShown != true) {
                        playSound((byte) 7, true);
                        winnerShown = true;
                    }

                    TextRenderer.drawWrappedText(inputBuffer, centerX, y + (height - boxW) / 2, boxY, 1, graphics);
                    break;
                case 8:
                    if (alertPlayed != true) {
                        playSound((byte) 6, true);
                        alertPlayed = true;
                    }
				case 4:
                case 5:
                case 6:
                case 7:
                case 104:
                case 103:
                case 102:
                case 107:
                case 106:
                case 105:
                    TextRenderer.drawWrappedText(inputBuffer, centerX, y + (height - boxW) / 2, boxY, 1, graphics);
                    break;
            }

            return;
        }

        if (dialogType > 1 && !isInputBlocked && input.hasKeyInput()) {
            switch (dialogType) {
                case 100:
                case 2:
                    if (input.isKeyPressed((byte) 2)) {
                        animIndex--;

                        if (animIndex < 0) {
                            animIndex = gameMenuOptions.length - 1;
                        }
                    } else if (input.isKeyPressed((byte) 3)) {
                        animIndex++;

                        if (animIndex == gameMenuOptions.length) {
                            animIndex = 0;
                        }
                    } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        battle.level = (byte) (animIndex + 1);
                        animIndex = 0;

                        if (battle.getMode() == 0) {
                            isFirstOption = true;
                            lastMode = 2;
                        } else {
                            flipped = true;
                            lastMode = 5;
                        }

                        input.clearKeys();
                    }
                    break;

                case 3:
                    if (difficulty2 == 0) {
                        cellHeight = 1;
                        cellWidth = 2;
                    } else {
                        cellWidth = 1;
                        cellHeight = 2;
                    }

                    if (input.isKeyPressed((byte) 2)) {
                        animIndex--;

                        if (animIndex < 0) {
                            animIndex = 3;
                        }
                    }

                    if (input.isKeyPressed((byte) 3)) {
                        animIndex++;

                        if (animIndex == 4) {
                            animIndex = 0;
                        }
                    }

                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        animating = true;
                        inputLock &= ~0x20;
                    }
                    break;

                case 101:
                    if (input.isEitherKeyPressed((byte) 2, (byte) 3)) {
                        isFirstOption = !isFirstOption;
                    } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        if (randomInt(1, 100) > 50) {
                            flipped = true;
                            lastMode = 3;
                        } else {
                            lastMode = 4;
                            flipped = false;
                        }

                        input.clearKeys();
                    }
                    break;
                case 102:
                case 103:
                case 104:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        lastMode = 6;
                    }
                    break;

                case 8:
                    if (difficulty2 == 0) {
                        cellHeight = 1;
                        cellWidth = 2;
                    } else {
                        cellWidth = 1;
                        cellHeight = 2;
                    }

                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                        stackTop++;
                        stateStack[stackTop] = 38;
                        input.clearKeys();
                    }
                    break;
                case 6:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        lastMode = 5;
                    }

                    if (input.isKeyPressed((byte) 6)) {
                        lastMode = 5;
                        flipped = !flipped;
                    }
                    break;
                case 4:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                    }
                    break;
                case 9:
                    if (animationFrame == frameCounts[41] - 1 && input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        countGame();
                        animationFrame = 0;
                        inputLock &= ~0x20;
                        busy3 = false;
                        inputLock |= 1;
                        lastMenuIndex = menuItems.length - 2;

                        if (busy == false && animations == true) {
                            if (paused == true) {
                                game.stop();
                            }

                            paused = true;
                            animating2 = false;
                            activeSoundCount = -1;
                            activeCommand = 35;

                            if (battle.startSide == 0) {
                                if (flipped) {
                                    game.start(ProfileStore.getAvatarName(mode), ProfileStore.getAvatarName(colorLight));
                                } else {
                                    game.start(ProfileStore.getAvatarName(colorLight), ProfileStore.getAvatarName(mode));
                                }
                            } else {
                                if (!flipped) {
                                    game.start(ProfileStore.getAvatarName(mode), ProfileStore.getAvatarName(colorLight));
                                } else {
                                    game.start(ProfileStore.getAvatarName(colorLight), ProfileStore.getAvatarName(mode));
                                }
                            }
                        }

                        if (paused == false) {
                            game.phase = 0;
                            resetGame();
                        }

                        input.clearKeys();
                    }
                    break;
                case 11:
                case 10:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        countGame();
                        inputLock &= ~0x20;
                        busy3 = false;
                        inputLock |= 1;
                        lastMenuIndex = menuItems.length - 2;
                        game.phase = 0;
                        resetGame();
                    }
                    break;
            }
        }

        if (dialogType == 9) {
            dragTo += 1;

            if (dragTo == 3) {
                dragTo = 0;
                animationFrame += 1;

                if (animationFrame == frameCounts[41]) {
                    animationFrame--;
                }
            }
        }
    }

    public final void drawTwoButtonPanel(String leftText, String rightText, int x, int y, int width, int height) {
        if ((flags & 0x20) != 0) {
            repaintScene();

            graphics.setClip(0, 0, screenWidth, screenHeight);
            x -= 5;
            width += 10;
            y -= 4;
            height += 33;
            animationStep = y + height - barImage.getHeight() + 5;
            fontStyle = (byte) panelTopTile.getWidth();
            bestMoveRow = (byte) ((width - leftCapImage.getWidth()) / fontStyle + 1);
            bestMoveCol = (byte) ((height - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            promoteRow = (byte) panelInnerTile.getHeight();

            graphics.setClip(x, y, width, height);
            graphics.drawImage(leftCapImage, x, y, 20);
            x += 3;

            while (bestMoveRow >= 0) {
                graphics.drawImage(panelTopTile, x + bestMoveRow * fontStyle, y, 20);

                for (byte row = bestMoveCol; row > 0; row--) {
                    graphics.drawImage(panelInnerTile, x + bestMoveRow * fontStyle, y + row * promoteRow, 20);
                }

                bestMoveRow--;
            }

            fontStyle = (byte) barImage.getWidth();
            bestMoveRow = (byte) (width / fontStyle + 1);

            if (dialogType != 0) {
                while (bestMoveRow >= 0) {
                    graphics.drawImage(barImage, x + bestMoveRow * fontStyle, animationStep, 20);
                    bestMoveRow--;
                }
            }

            x -= 3;

            graphics.drawImage(panelBottomRight, x + width - panelBottomRight.getWidth(), y, 20);
            graphics.setColor(14471852);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.setColor(3157801);
            graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
            graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
            graphics.drawLine(x + 2, y + 2, x + 2, y + height - 3);
            graphics.drawLine(x + 3, y + 2, x + width - 3, y + 2);
            graphics.setColor(12036746);
            graphics.drawLine(x, y, x, y + height - 1);
            graphics.drawLine(x + 3, y + height - 3, x + width - 3, y + height - 3);
            graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
            graphics.drawLine(x, y, x + width - 1, y);

            mouseMode = headerHeight;

            graphics.setColor(10194297);
            graphics.drawLine(x + 20, y + mouseMode + 4, screenWidth - x - 20, y + mouseMode + 4);

            graphics.drawLine(x + 20, animationStep - 2, screenWidth - x - 20, animationStep - 2);

            byte iconCode = TextRenderer.lookupIconCode(leftText);

            if (iconCode != -1) {
                TextRenderer.drawIcon((byte) 0, iconCode, x + barSpacing, animationStep + 2 - headerHeight, 2, graphics);
            } else {
                drawText(leftText, x + barSpacing, animationStep + 2 - headerHeight, 20, 2);
            }

            iconCode = TextRenderer.lookupIconCode(rightText);

            if (iconCode != -1) {
                TextRenderer.drawIcon((byte) 0, iconCode, x + width - TextRenderer.glyphWidth - barSpacing, animationStep + 2 - headerHeight, 2, graphics);
            } else {
                drawText(rightText, x + width - barSpacing - TextRenderer.measureWidth(rightText), animationStep + 2 - headerHeight, 20, 2);
            }
        }
    }

    public final void drawMainMenu() {
        if ((flags & 32) != 0) {
            loadImages();
            if (!active) {
                int width = screenWidth;
                int height = TextRenderer.measureWrappedHeight(TextRenderer.getString(118), width);
                int offset = centerY - height / 2;
                TextRenderer.drawWrappedText(TextRenderer.getString(118), centerX, offset, width, 2, graphics);
                TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
                return;
            }
            int offset = fontSize + 5;
            String title;
            TextRenderer.drawText(title = new StringBuffer().append("^ ").append(TextRenderer.getString(44)).append(" ").append(difficulty + 1).append(" _").toString(),
                    screenWidth - TextRenderer.measureWidth(title) >> 1, offset, 2, graphics);
            offset += TextRenderer.glyphHeight + 5;
            if (lineTwo == null) {
                lineOne = new StringBuffer().append(TextRenderer.getString(45)).append(catalog.getTextB(BattleState.selectedSlot, difficulty)).toString();
                lineTwo = new StringBuffer().append(TextRenderer.getString(46)).append(catalog.getTextC(BattleState.selectedSlot, difficulty)).toString();
                actionLabel = new StringBuffer().append(TextRenderer.getString(47)).append(catalog.getTextD(BattleState.selectedSlot, difficulty)).toString();
                footerLabel = catalog.getTextE(BattleState.selectedSlot, difficulty);
            }
            TextRenderer.drawText(lineOne, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(lineTwo, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(actionLabel, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(footerLabel, 15 + TextRenderer.measureWidth(TextRenderer.getString(47)), offset, 1, graphics);
            if (!lineTwo.trim().equals(TextRenderer.getString(46))) {
                TextRenderer.drawLabel(TextRenderer.getString(48), graphics);
            }
            TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
            return;
        }
        if (!active) {
            if (input.isKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
                lineTwo = null;
                input.clearKeys();
            }
            return;
        }
        if (input.isKeyPressed((byte) 2)) {
            --difficulty;
            if (difficulty < 0) {
                difficulty = 3;
            }
            lineTwo = null;
        } else if (input.isKeyPressed((byte) 3)) {
            ++difficulty;
            if (difficulty >= 4) {
                difficulty = 0;
            }
            lineTwo = null;
        } else if (input.isKeyPressed((byte) 6)) {
            stateStack[stackTop] = 6;
            menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
            lineTwo = null;
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) && lineTwo != null && !lineTwo.trim().equals(TextRenderer.getString(46))) {
            initBoard();
            battle.reset();
            battle.setLevel(difficulty);
            frameCounter2 = BattleState.soundPosition(difficulty2);
            stateStack[stackTop] = 33;
            if (difficulty2 != 0) {
                stackTop++;
                stateStack[stackTop] = 35;
            }
            battle.update();
            drawFlags |= 8;
            drawFlags &= -33;
            initTables(false, !flipped);
            setupTables(true, true);
        }
        input.clearKeys();
    }

    public final void drawOptionsMenu() {
        if ((flags & 32) != 0) {
            loadImages();
            if (!editMode) {
                menu.paint(graphics);
                TextRenderer.drawText(TextRenderer.getString(9), this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(9)) >> 1), cursorLimit, 2, graphics);
            } else {
                String text = TextRenderer.getString(86);
                int width = screenWidth;
                int textHeight = TextRenderer.measureWrappedHeight(text, width);
                int textY = this.centerY - textHeight;
                TextRenderer.drawWrappedText(text, this.centerX, textY, width, 2, graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int optionX = this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(76)) / 2);
                int optionY = textY + (textHeight + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3);
                if (editFlag) {
                    TextRenderer.drawTextWithBar(TextRenderer.getString(76), optionX, optionY, graphics);
                } else {
                    TextRenderer.drawText(TextRenderer.getString(76), optionX, optionY, 1, graphics);
                }
                optionX = this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(77)) / 2);
                optionY += TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
                if (!editFlag) {
                    TextRenderer.drawTextWithBar(TextRenderer.getString(77), optionX, optionY, graphics);
                } else {
                    TextRenderer.drawText(TextRenderer.getString(77), optionX, optionY, 1, graphics);
                }
                TextRenderer.drawLabel(TextRenderer.getString(76), graphics);
                TextRenderer.drawLabelRight(TextRenderer.getString(77), graphics);
            }
        } else {
            if (input.hasKeyInput() && (inputLock & 2) == 0 && (inputLock & 4) == 0) {
                if ((inputLock & 8) == 0) {
                    if (editMode) {
                        if (input.isEitherKeyPressed((byte) 0, (byte) 1)) {
                            editFlag = !editFlag;
                        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                            if (editFlag) {
                                catalog.clearSlotFlags(BattleState.selectedSlot);
                                editMode = false;
                            } else {
                                editMode = false;
                            }
                        } else if (input.isKeyPressed((byte) 6)) {
                            editMode = false;
                        }
                        input.clearKeys();
                        return;
                    }
                    if (input.isKeyPressed((byte) 0)) {
                        menu.selectPrevious();
                    } else {
                        if (input.isKeyPressed((byte) 1)) {
                            menu.selectNext();
                        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                            input.clearKeys();
                            switch (menu.getSelectedIndex()) {
                                case 0:
                                    stateStack[stackTop] = 25;
                                    this.setEntry(BattleState.selectedSlot);
                                    break;
                                case 1:
                                    hintsOn = !hintsOn;
                                    if (hintsOn) {
                                        profileItems[1] = TextRenderer.getString(30);
                                    } else {
                                        profileItems[1] = TextRenderer.getString(31);
                                    }
                                    continueLabels[4] = profileItems[1];
                                    if (!hintsOn) {
                                        stopSounds();
                                    }
                                    break;
                                case 2:
                                    animations = !animations;
                                    if (animations) {
                                        profileItems[2] = TextRenderer.getString(32);
                                    } else {
                                        profileItems[2] = TextRenderer.getString(33);
                                    }
                                    continueLabels[1] = profileItems[2];
                                    break;
                                case 3:
                                    editMode = true;
                                    editFlag = false;
                            }
                        } else if (input.isKeyPressed((byte) 6)) {
                            input.clearKeys();
                            stateStack[stackTop] = 6;
                            menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
                            editMode = false;
                        }
                    }
                }
            }
        }
    }

    public final void drawCharacterMenu() {
        if ((flags & 32) != 0) {
            if (confirmMode) {
                this.showProgressBar(TextRenderer.getString(22));
            } else {
                loadImages();
                TextRenderer.drawText(new StringBuffer().append(catalog.getSlotName(BattleState.selectedSlot)).append("'s ").append(TextRenderer.getString(110)).toString(), this.centerX - (TextRenderer.measureWidth(new StringBuffer().append(catalog.getSlotName(BattleState.selectedSlot)).append("'s ").append(TextRenderer.getString(110)).toString()) >> 1), cursorLimit, 2, graphics);
                this.drawEntry(true);
            }
        } else if (confirmMode) {
            if (!this.showProgressBar(TextRenderer.getString(22))) {
                this.stateStack[stackTop] = 24;
                menu.setItems(profileItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
                confirmMode = false;
            }
            input.clearKeys();
        } else {
            this.drawEntry(false);
            if (input.isKeyPressed((byte) 6)) {
                this.stateStack[stackTop] = 24;
                input.clearKeys();
            } else if (this.cursorRow2 == 3 && input.isEitherKeyPressed((byte) 5, (byte) 4)) {
                catalog.setSlotName(dialogText, BattleState.selectedSlot);
                catalog.setSlotFlag(menuPage, BattleState.selectedSlot);
                catalog.setSlotLevel(menuScroll, BattleState.selectedSlot);
                catalog.saveRecord(BattleState.selectedSlot);
                mode = catalog.getSlotFlag(BattleState.selectedSlot);
                colorLight = ProfileStore.slotOrder[mode];
                this.openResource();
                frameCounter = 2;
                confirmMode = true;
            }
            input.clearKeys();
        }
    }

    private void updateBattle() {
        if (paused) {
            return;
        }
        if ((flags & 32) != 0) {
            if (animators[0].isPlaying()) {
                stopSounds();
            }
            if (offsetX == 0 && offsetY == 0) {
                if (flipped) {
                    offsetX = battle.offsetFor((byte) 0);
                    offsetY = battle.offsetFor((byte) 1);
                } else {
                    offsetY = battle.offsetFor((byte) 0);
                    offsetX = battle.offsetFor((byte) 1);
                }
            }
            if ((drawFlags & 2) != 0) {
                drawText(bannerText, screenWidth - TextRenderer.measureWidth(bannerText) >> 1, bottomMargin, 20, 2);
            }
            renderScene(true);
            if (attackMode && selectedSlot >= 0 && !busy) {
                if (menuIndex == 0) {
                    ++menuIndex;
                } else {
                    --menuIndex;
                }
                // brackets above the selected piece, bouncing by one pixel each frame
                int markX = cellX[selectedSlot];
                int markY = cellY2[selectedSlot] - menuIndex;
                markY -= 19;
                if (markY < 0) {
                    markY = 0;
                }
                if (cellState[selectedSlot] < 6) {
                    graphics.setColor(16706742);
                } else {
                    graphics.setColor(164, 0, 0);
                }
                graphics.fillRect(markX - (8 + menuIndex), markY - 2, 4, 2);
                graphics.fillRect(markX - (6 + menuIndex), markY - 4, 2, 4);
                graphics.fillRect(markX + (5 + menuIndex), markY - 2, 4, 2);
                graphics.fillRect(markX + (5 + menuIndex), markY - 4, 2, 4);
                graphics.setColor(0);
                graphics.drawLine(markX - (5 + menuIndex), markY, markX - (8 + menuIndex), markY);
                graphics.drawLine(markX - (4 + menuIndex), markY - 1, markX - (4 + menuIndex), markY - 4);
                graphics.drawLine(markX - (9 + menuIndex), markY - 1, markX - (5 + menuIndex), markY - 5);
                graphics.drawLine(markX + (5 + menuIndex), markY, markX + (8 + menuIndex), markY);
                graphics.drawLine(markX + (4 + menuIndex), markY - 1, markX + (4 + menuIndex), markY - 4);
                graphics.drawLine(markX + (9 + menuIndex), markY - 1, markX + (5 + menuIndex), markY - 5);
            }
            if (menuActive) {
                if ((drawFlags & 64) != 0 && !busy) {
                    int arrowY = cursorTop + ((drawFlags & 16) >> 4);
                    graphics.setColor(0);
                    graphics.drawLine(cursorLeft - 3, arrowY, cursorLeft + 3, arrowY - 5);
                    graphics.drawLine(cursorLeft - 4, arrowY + 4, cursorLeft + 3, arrowY - 3);
                    graphics.drawLine(cursorLeft - 2, arrowY + 5, cursorLeft + 3, arrowY);
                    graphics.drawLine(cursorLeft - 3, arrowY + 5, cursorLeft + 2, arrowY - 1);
                    graphics.drawLine(cursorLeft - 2, arrowY + 1, cursorLeft + 3, arrowY - 4);
                    graphics.setColor(16711680);
                    graphics.drawLine(cursorLeft - 2, arrowY, cursorLeft + 2, arrowY - 4);
                    graphics.drawLine(cursorLeft - 1, arrowY, cursorLeft + 2, arrowY - 3);
                    graphics.drawLine(cursorLeft - 3, arrowY + 4, cursorLeft + 1, arrowY);
                    graphics.drawLine(cursorLeft - 2, arrowY + 4, cursorLeft + 2, arrowY);
                    graphics.drawLine(cursorLeft, arrowY, cursorLeft, arrowY);
                }
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = "";
                    drawPanel(panelX, boxH, boxY, boxW);
                }
            }
            if ((battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2 && battle.getSubMode() == 1) && BattleState.soundPosition(difficulty2) > 180) {
                dialogType = 11;
                centerText = new StringBuffer().append(difficulty2 == 0 ? catalog.getSlotName(BattleState.selectedSlot) : blackName).append(" ").append(TextRenderer.getString(97)).toString();
                leftButtonText = TextRenderer.getString(21);
                hintText = "";
                messageText = TextRenderer.getString(117);
                this.setMessage(messageText);
                drawPanel(panelX, boxH, boxY, boxW);
            }
        } else {
            if (menuActive) {
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    drawPanel(panelX, boxH, boxY, boxW);
                }
            }
            if ((battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2 && battle.getSubMode() == 1) && BattleState.soundPosition(difficulty2) > 180) {
                dialogType = 11;
                drawPanel(panelX, boxH, boxY, boxW);
            } else {
                if (input.hasKeyInput() && attackMode) {
                    if (input.isKeyPressed((byte) 6)) {
                        this.pushScreen();
                        return;
                    }
                    if (selectedSlot >= 0) {
                        if (input.isEitherKeyPressed((byte) 4, (byte) 14)) {
                            if (difficulty2 == 0 && cellState[selectedSlot] >= 6 && (drawFlags & 8) != 0) {
                                selectedSlot = -1;
                                boardData[24] = -1;
                                input.clearKeys();
                                return;
                            }
                            byte target = -1;
                            byte from = bitIndexTable[selectedSlot];
                            byte i = battle.moveBuffer[1];
                            while (--i >= 0) {
                                if (battle.moveBuffer[i + 2] == boardFlags2) {
                                    target = boardFlags2;
                                }
                            }
                            if (target >= 0 && target != from) {
                                // extra data about special moves follows the list of targets
                                byte moveCount = battle.moveBuffer[1];
                                activeLine = selectedSlot;
                                setupMode = true;
                                counts[0] = 1;
                                counts[1] = 1;
                                counts[2] = 1;
                                counts[3] = from;
                                counts[4] = target;
                                counts[5] = -1;
                                counts[6] = -1;
                                switch (battle.moveBuffer[moveCount + 2]) {
                                    case 1:
                                        if (target == battle.moveBuffer[moveCount + 3]) {
                                            counts[2] = 4;
                                            counts[3] = from;
                                            counts[4] = target;
                                            if (counts[3] < 32) {
                                                counts[5] = (byte) (counts[4] + 8);
                                            } else {
                                                counts[5] = (byte) (counts[4] - 8);
                                            }
                                            counts[6] = -1;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        if (difficulty2 == 0) {
                                            cellWidth = 1;
                                            cellHeight = 2;
                                        } else {
                                            cellHeight = 1;
                                            cellWidth = 2;
                                        }
                                        if (target == battle.moveBuffer[moveCount + 3]) {
                                            counts[2] = 3;
                                            counts[3] = from;
                                            counts[4] = target;
                                            counts[5] = battle.moveBuffer[moveCount + 4];
                                            counts[6] = battle.moveBuffer[moveCount + 5];
                                        } else if (battle.moveBuffer[moveCount + 2] != 2 && target == battle.moveBuffer[moveCount + 6]) {
                                            counts[2] = 3;
                                            counts[3] = from;
                                            counts[4] = target;
                                            counts[5] = battle.moveBuffer[moveCount + 7];
                                            counts[6] = battle.moveBuffer[moveCount + 8];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                counts[7] = -1;
                                counts[8] = -1;
                                counts[9] = -1;
                                if ((cellState[selectedSlot] == 0 || cellState[selectedSlot] == 6) && (target < 8 || target > 55)) {
                                    int side = cellState[selectedSlot] <= 6 ? 0 : 6;
                                    counts[7] = 2;
                                    counts[8] = target;
                                    counts[9] = (byte) (4 + side);
                                }
                                counts[10] = -1;
                                counts[11] = -1;
                                counts[12] = -1;
                                counts[13] = -1;
                                counts[14] = 88;
                                counts[15] = -1;
                                battle.moveBuffer[1] = from;
                                battle.moveBuffer[2] = target;
                                battle.moveBuffer[3] = 0;
                                if (counts[5] == -1) {
                                    if (difficulty2 == 0) {
                                        cellWidth = 0;
                                    } else {
                                        cellHeight = 0;
                                    }
                                }
                                if ((drawFlags & 8) == 0 && !fullScreen) {
                                    if (difficulty2 == 0) {
                                        stackTop++;
                                        stateStack[stackTop++] = 34;
                                        stateStack[stackTop] = 29;
                                        difficulty2 = 6;
                                    } else {
                                        stateStack[stackTop] = 29;
                                        difficulty2 = 0;
                                    }
                                } else {
                                    stackTop++;
                                    stateStack[stackTop++] = 35;
                                    stateStack[stackTop] = 29;
                                    difficulty2 = 6;
                                    attackMode = false;
                                }
                            }
                            selectedSlot = -1;
                            boardData[24] = -1;
                        }
                    } else {
                        if (input.isEitherKeyPressed((byte) 4, (byte) 14)) {
                            selectedSlot = findCell(boardFlags2);
                            if (selectedSlot >= 0) {
                                int swapped = 0;
                                if (difficulty2 == 0 && cellState[selectedSlot] >= 6 && (drawFlags & 8) == 0 || difficulty2 == 6 && cellState[selectedSlot] < 6 && (drawFlags & 8) == 0) {
                                    selectedSlot = -1;
                                    boardData[24] = -1;
                                    input.clearKeys();
                                    return;
                                }
                                // the piece belongs to the side not on move: switch sides while its moves are listed
                                if ((difficulty2 != 0 || cellState[selectedSlot] >= 6) && (difficulty2 != 6 || cellState[selectedSlot] < 6 || (drawFlags & 8) != 0)) {
                                    battle.switchSide();
                                    swapped = 1;
                                    battle.update();
                                }
                                battle.moveBuffer[0] = 1;
                                battle.moveBuffer[1] = bitIndexTable[selectedSlot];
                                battle.process();
                                if (battle.moveBuffer[1] < 0) {
                                    battle.moveBuffer[1] = 0;
                                }
                                if (battle.moveBuffer[1] > 25) {
                                    battle.moveBuffer[1] = 25;
                                }
                                byte i = battle.moveBuffer[1];
                                while (--i >= 0) {
                                    boardData[24 - i] = battle.moveBuffer[i + 2];
                                }
                                if (battle.moveBuffer[1] < 25) {
                                    boardData[24 - battle.moveBuffer[1]] = -1;
                                }
                                if (swapped != 0) {
                                    battle.switchSide();
                                    battle.update();
                                }
                            }
                        }
                        if ((drawFlags & 8) != 0 || difficulty2 == 0) {
                            if (input.isKeyPressed((byte) 10)) {
                                setupMode = false;
                                moveTimer = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                            if (input.isKeyPressed((byte) 12)) {
                                setupMode = true;
                                moveTimer = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                        }
                    }
                    if ((displayFlags & 32) != 0) {
                        if (input.isEitherKeyPressed((byte) 1, (byte) 17)) {
                            if (boardFlags2 > 7) {
                                boardFlags2 -= 8;
                            }
                        } else if (input.isEitherKeyPressed((byte) 0, (byte) 11)) {
                            if (boardFlags2 < 56) {
                                boardFlags2 += 8;
                            }
                        } else if (input.isEitherKeyPressed((byte) 2, (byte) 13)) {
                            if ((boardFlags2 + 1) % 8 != 0) {
                                ++boardFlags2;
                            }
                        } else if (input.isEitherKeyPressed((byte) 3, (byte) 15) && boardFlags2 % 8 != 0) {
                            --boardFlags2;
                        }
                    } else if (input.isEitherKeyPressed((byte) 1, (byte) 17)) {
                        if (boardFlags2 < 56) {
                            boardFlags2 += 8;
                        }
                    } else if (input.isEitherKeyPressed((byte) 0, (byte) 11)) {
                        if (boardFlags2 > 7) {
                            boardFlags2 -= 8;
                        }
                    } else if (input.isEitherKeyPressed((byte) 2, (byte) 13)) {
                        if (boardFlags2 % 8 != 0) {
                            --boardFlags2;
                        }
                    } else if (input.isEitherKeyPressed((byte) 3, (byte) 15) && (boardFlags2 + 1) % 8 != 0) {
                        ++boardFlags2;
                    }
                    input.clearKeys();
                }
            }
        }
    }

    public final void updateAnimation() {
        if ((flags & 32) != 0) {
            this.repaintScene();
            if ((inputLock & 32) != 0 && !animating) {
                dialogType = 3;
                leftButtonText = TextRenderer.getString(21);
                hintText = "";
                centerText = TextRenderer.getString(111);
                this.drawPanel(panelX, boxH - 5, boxY, boxW + 10);
                return;
            }
        } else {
            switch (animState) {
                case -1:
                    dragCell = findCell(counts[8]);
                    if (animSide < 0) {
                        animSide = (byte) (cellState[dragCell] < 6 ? 0 : 6);
                    }
                    if (counts[7] == 2) {
                        System.currentTimeMillis();
                        if (!animating) {
                            inputLock |= 32;
                            dialogType = 3;
                            this.drawPanel(panelX, boxH, boxY, boxW);
                            return;
                        }
                        switch (animTable[animIndex]) {
                            case 9:
                                animKind = 1;
                                break;
                            case 23:
                                animKind = 3;
                                break;
                            case 28:
                                animKind = 2;
                                break;
                            default:
                                animKind = 4;
                                break;
                        }
                        counts[7] = 1;
                        counts[9] = animKind;
                        animIndex = 0;
                    } else {
                        animKind = counts[9];
                    }
                    animating = true;
                    bitFlags[dragCell] |= 1;
                    bitFlags[cachedIndex] &= -2;
                    cellX[cachedIndex] = cellX[dragCell];
                    cellY2[cachedIndex] = cellY2[dragCell];
                    activeLine = cachedIndex;
                    cmdCode = 4;
                    drawArg = 4;
                    this.applyCommand();
                    activeLine = cachedIndex;
                    cmdCode = 4;
                    drawArg = 0;
                    this.applyCommand();
                    animState++;
                    return;
                case 0:
                    if (fontDataA[cachedIndex] > 0) {
                        animState++;
                    }
                    if (!busy) {
                        break;
                    }
                    animState++;
                    return;
                case 1:
                    if (fontDataA[cachedIndex] != 0 && !busy) {
                        break;
                    }
                    setupLine(dragCell, animKind, animSide, fontDataA[dragCell]);
                    animSide = -1;
                    animKind = 0;
                    animating = false;
                    bitFlags[dragCell] &= -2;
                    bitFlags[cachedIndex] |= 1;
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                    animState++;
                    return;
                default:
                    animState = -1;
                    stateStack[stackTop] = 0;
                    stackTop--;
                    break;
            }
        }
    }

/*****************************************************************************
**                       dynamic board highlighting                         **
*****************************************************************************/
	private void drawHighlight()
	{
		int baseColor1 = 0x4eff00;
		int baseColor2 = 0x37b201;
		byte remaining = 0;
		byte i = 0;
		byte state = 1; // drawing state machine
		byte square = 0;
		byte shade = 0;
		int color1 = 0;
		int color2 = 0;
		int color;
		byte shadeStep;
		byte k;
		while (state != 0)
		{
			try
			{
				// odd states pick the cells and colors of a layer, even states step through its cells
				switch (state)
				{
					case 1:
						if ((displayFlags & 0x08) != 0 &&
								boardData[33] >= 0)
						{
							remaining= 2 * 8; 
							i= 33; 
							color1 = highlightColor; 
							color2 = highlightColor;
							state++; 
							continue;
						}
					case 3: 
						if ((displayFlags & 0x10) != 0 && highlightCount>0)
						{
							remaining  = highlightCount; 
							i  = 25;
							shade = highlightStep;
							state = 4; // to case 4
							continue;
						}
					case 5:
						if ((displayFlags & 0x02) != 0 &&
								boardData[24] >= 0)
						{
							i = 24;
							if (cellState[selectedSlot] >= 6 &&
								(drawFlags & 0x08) != 0)
							{
								color1 = 0xff0000; 
								color2 = 0xf5463d;
							}
							else
							{
								color1 = 0xd1e3ff; 
								color2 = 0x66ff;
							}
							state = 6; 
							continue;
						}
					case 7: 
						if ((displayFlags & 0x01) != 0)
						{
							state = 0;
							if (boardFlags2 < 0) continue;
							square = boardFlags2;
							color1 = baseColor1;
							color2 = baseColor2;
						}
						break;
					case 2:
						square = boardData[i];
						remaining--;  
						i++;
						if (square < 0) {state++; continue;}
						if (remaining <= 0) state++;
						break;
					case 4:
						shadeStep = shade;
						if (shade < 0) shadeStep = 0;
						graphics.setColor(LR + shadeStep*colorStepR,
							                LG + shadeStep*colorStepG,
							                LB + shadeStep*colorStepB);
						color2 = color1 = graphics.getColor();
						square = boardData[i++];
						shade--;
						if (shade+highlightCount == 0) shade = (byte) (highlightCount-1);
						remaining--;
						if (remaining <= 0) state++;
						break;
					case 6:
						square = boardData[i];
						i--;
						if (square < 0) {state++; continue;}
						if (i < 0) state++;
						break;
					case 8: 
						state= 0; 
						break;
					default:
						break;
				}
				if (square > 63) square = 63;
				computeCellCorners(square);
				//draw rectangle
				color = color1;
				k = 4;
				while (--k > 0)
				{
					color = (color == color1 ? color2 : color1);
					graphics.setColor(color);
					graphics.drawLine(cornerX[0],cornerY[0],cornerX[1],cornerY[1]);
					graphics.drawLine(cornerX[1],cornerY[1],cornerX[3],cornerY[3]);
					graphics.drawLine(cornerX[3],cornerY[3],cornerX[2],cornerY[2]);
					graphics.drawLine(cornerX[2],cornerY[2],cornerX[0],cornerY[0]);
					cornerX[0]++; cornerX[1]--; cornerX[2]++; cornerX[3]--;
					cornerY[0]--; cornerY[1]--; cornerY[2]++; cornerY[3]++;
				}
			}
			catch(Exception x)
			{
				x.printStackTrace();
				statusText = x.toString();
				state++;
			}
		}
	}

/*****************************************************************************
**                      public communication with board/engine              **
*****************************************************************************/
	// return cell using piece position in the array
	private byte findCell(byte square)
	{
		byte slot = -1;
		byte i    = 32;
		while (--i >= 0)
		if (bitIndexTable[i] == square) {slot = i; i= -1;}
		return slot;
	}

	// move piece on gui board
	private void animateMove(byte slot, byte from, byte to)
	{
		if (slot < 0) return;
		int i,j;        // temporarily variable
		byte state  = cellState[slot];
		byte facing= fontDataA[slot];
		int kind= (state >= 6 ? state-6 : state);
		moveFrom  = findCell(to);
		fromCell     = slot;
		lastFromPiece      = to;
		if (enPassantFlag) lastFromPiece= passantCapture;
		// special small movement (castle)
		if (longCastle)
		{
			if (kind==5)
			{
				activeLine= slot; cmdCode= 31; drawArg= kingFromCell; applyCommand();
			}
			else
			if (kind==3)
			{
				activeLine= slot;
				cmdCode = 4; drawArg= 0; applyCommand();
				cmdCode = 5; activeLine= slot; drawX= boardFlags[pathStep]; drawY= (short) (cellY[pathStep>>3]+8); applyCommand();
				activeLine= slot; cmdCode= 1; applyCommand();
				activeLine= slot; cmdCode= 32; drawArg= kingFromCell; applyCommand();
				activeLine= slot; cmdCode= 31; drawArg= markArg; applyCommand();
				activeLine= slot; cmdCode= 4; drawArg= 4; applyCommand();
				cmdCode = 9; activeLine= slot; drawX= boardFlags[pathStep]; drawY= cellY[pathStep>>3]; applyCommand();
			}
		}
		// adding other command based on move type
		if (moveFrom >= 0)
		{
			if (difficulty2 == 0) {cellHeight = 1; cellWidth = 2;}
			else {cellWidth = 1; cellHeight = 2;}
			activeCommand = bitIndexTable[moveFrom];
			cursorRow  = moveFrom;
			cursorCol  = bitIndexTable[moveFrom];
			addMoves(slot,moveFrom);
		}
		else
		{
			if (((drawFlags & 0x20)==0) && difficulty2 == 6)
			{
				cellHeight = 0;
			}
			switch (kind)
			{
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
				i = from / 8;
				j = from - 8*i;
				int i2 = to / 8;
				int j2 = to - 8*i2;
				byte dir = 0;
				i -= i2;
				j -= j2;
				if ((displayFlags & 0x20) != 0) {i = -i; j = -j;}
				if (j < 0) {dir = (i == 0 ? 6 : (byte) (i < 0 ? 7 : 5));}
				else if (j > 0) {dir = (byte) (i == 0 ? 2 : (i<0 ? 1 : 3));}
				else {dir = (byte) (i<0 ? 0 : 4);}
				cmdCode= 4; activeLine= slot; drawArg= dir; applyCommand();
				cmdCode= (byte) (dir+5); activeLine= slot; drawX= boardFlags[to]; drawY= cellY[to>>3]; applyCommand();
				break;
			case 1:
				// distance of the jump, seen from the moving side
				int diff = (displayFlags & 0x20)==0 ? from - to : to - from;
				i = -1;
				byte firstStep=0; byte secondStep=0;
				activeLine= slot; cmdCode= 4;
				switch (diff)
				{
				case -17:
				case -15:
					firstStep = (displayFlags & 0x20)==0 ? (byte) (from + 8) : (byte) (from - 8);
					secondStep = (displayFlags & 0x20)==0 ? (byte) (from + 16) : (byte) (from - 16);
					drawArg= 0; applyCommand();
					cmdCode= 5; drawX= boardFlags[secondStep]; drawY= cellY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) -8);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; applyCommand();
					}
					if ((i=findCell(secondStep)) >= 0)
					{
						animateJump((byte) i,(byte) -16);
					}
					if (diff== -15) cmdCode= 7; else cmdCode= 11;
					break;
				case -10:
				case 6:
					firstStep = (displayFlags & 0x20)==0 ? (byte) (from + 1) : (byte) (from - 1);
					secondStep = (displayFlags & 0x20)==0 ? (byte) (from + 2) : (byte) (from - 2);
					drawArg= 6; applyCommand();
					cmdCode= 11; drawX= boardFlags[secondStep]; drawY= cellY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) -1);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; applyCommand();
					}
					if ((i=findCell(secondStep)) >= 0)
					{
						animateJump((byte) i,(byte) -2);
					}
					if (diff== -10) cmdCode= 5; else cmdCode= 9;
					break;
				case -6:
				case 10:
					firstStep = (displayFlags & 0x20)==0 ? (byte) (from - 1) : (byte) (from + 1);
					secondStep = (displayFlags & 0x20)==0 ? (byte) (from - 2) : (byte) (from + 2);
					drawArg= 2; applyCommand();
					cmdCode= 7; drawX= boardFlags[secondStep]; drawY= cellY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) 1);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; applyCommand();
					}
					if ((i=findCell(secondStep)) >= 0)
					{
						animateJump((byte) i,(byte) 2);
					}
					if (diff== -6) cmdCode= 5; else cmdCode= 9;
					break;
				case 15:
				case 17:
					firstStep = (displayFlags & 0x20)==0 ? (byte) (from - 8) : (byte) (from + 8);
					secondStep = (displayFlags & 0x20)==0 ? (byte) (from - 16) : (byte) (from + 16);
					drawArg= 4; applyCommand();
					cmdCode= 9; drawX= boardFlags[secondStep]; drawY= cellY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) 8);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; applyCommand();
					}
					if ((i=findCell(secondStep)) >= 0)
					{
						animateJump((byte) i,(byte) 16);
					}
					if (diff == 15) cmdCode= 11; else cmdCode= 7;
					break;
				}
				// create animation of jump
				activeLine = slot; state= cmdCode; cmdCode= 4; drawArg= (byte) (state-5); applyCommand();
				if (i >= 0) {activeLine= slot; cmdCode= 32; drawArg= (byte) i; applyCommand();}
				activeLine = slot; cmdCode= state; j= to; drawX= boardFlags[j];
				drawY= cellY[j>>3];
				applyCommand();
				break;
			default:
				break;
			}
		}
		if (drawOffered)
		{
			if (kind==5)
			{
				playSound((byte) 2,false);
				activeLine = slot;
				cmdCode = 4; drawArg = 0; applyCommand();
				activeLine = slot; cmdCode= 32; drawArg= markArg; applyCommand();
				cmdCode = 5; activeLine= slot; drawX= boardFlags[to]; drawY= (short) (cellY[to>>3]+8); applyCommand();
				activeLine= slot; cmdCode= 1; applyCommand();
				activeLine= slot; cmdCode= 31; drawArg= kingFromCell; applyCommand();
				activeLine= slot; cmdCode= 4; drawArg= 4; applyCommand();
				cmdCode = 9; activeLine= slot; drawX= boardFlags[to]; drawY= cellY[to>>3]; applyCommand();
			}
			else
			if (kind== 3)
			{
				activeLine= slot; cmdCode= 32; drawArg= kingFromCell; applyCommand();
				activeLine = slot; cmdCode= 29; applyCommand();
			}
		}
		else if (longCastle && kind==5)
		{
			activeLine= slot; cmdCode= 32; drawArg= markArg; applyCommand();
		}
		activeLine= slot; cmdCode= 4; drawArg= facing; applyCommand();
	}

	// one-time movement for jump
	private void animateJump(byte slot, byte relative)
	{
		if (slot < 0) return;
		short swapY;   // temporary for swapping
		short swapX;   // temporary for swapping
		byte state  = cellState[slot];
		byte facing= fontDataA[slot];
		byte from = bitIndexTable[slot];
		byte kind= (state >= 6 ? (byte) (state-6) : state);
		short x1 = boardCells[from + (from>>3)];
		short y1 = jumpY[from>>3];
		short x2 = boardCells[from + (from>>3) + 1+8+1];
		short y2 = jumpY[(from>>3) + 1];
		if ((displayFlags & 0x20) != 0)
		{
			swapX = x1; x1= x2; x2 = swapX;
			swapY = y1; y1 = y2; y2= swapY;
		}
		if (kind != 2 && kind != 0)
		switch (relative)
		{
		case 2:
		case 8:
		case -8:
			activeLine = slot;
			cmdCode = 4; drawArg = 2; applyCommand();
			activeLine = slot;
			cmdCode = 7; drawX = x1; drawY = cellY[from>>3]; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 6; applyCommand();
			cmdCode = 11;
			break;
		case 16:
			activeLine = slot;
			cmdCode = 4; drawArg = 4; applyCommand();
			activeLine = slot;
			cmdCode = 9; drawX = boardFlags[from]; drawY = y1; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 0; applyCommand();
			cmdCode = 5;
			break;
		case -16:
		case 1:
		case -1:
			activeLine = slot;
			cmdCode = 4; drawArg = 0; applyCommand();
			activeLine = slot;
			cmdCode = 5; drawX = boardFlags[from]; drawY = y2; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 4; applyCommand();
			cmdCode = 9;
			break;
		case -2:
			activeLine = slot;
			cmdCode = 4; drawArg = 6; applyCommand();
			activeLine = slot;
			cmdCode = 11; drawX = x2; drawY = cellY[from>>3]; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 2; applyCommand();
			cmdCode = 7;
			break;
		default:
			break;
		}
		else
		switch (relative)
		{
		case 2:
		case 8:
		case 1:
		case -1:
		case -8:
		case -16:
			activeLine = slot;
			cmdCode = 4; drawArg = 1; applyCommand();
			activeLine = slot;
			cmdCode = 6; drawX = x1; drawY = y2; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 5; applyCommand();
			cmdCode = 10;
			break;
		case -2:
			activeLine = slot;
			cmdCode = 4; drawArg = 7; applyCommand();
			activeLine = slot;
			cmdCode = 12; drawX = x2; drawY = y2; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 3; applyCommand();
			cmdCode = 8;
			break;
		case 16:
			activeLine = slot;
			cmdCode = 4; drawArg = 3; applyCommand();
			activeLine = slot;
			cmdCode = 8; drawX = x1; drawY = y1; applyCommand();
			activeLine = slot; cmdCode= 1; applyCommand();
			activeLine = slot; cmdCode= 31; drawArg= slot; applyCommand();
			activeLine = slot;
			cmdCode = 4; drawArg = 7; applyCommand();
			cmdCode = 12;
			break;
		default:
			return;
		}
		// return to initial position at the end
		activeLine = slot;
		drawX = boardFlags[from];
		drawY = cellY[from>>3];
		applyCommand();
		activeLine = slot;
		cmdCode = 4; drawArg = facing; applyCommand();
	}

    private void addMoves(byte attacker, byte victim) {

        byte dir = 1, cnt = 1;

        String attackerName = "", victimName = "";
        int jumpOffset1 = 0, jumpOffset2 = 0;
        byte fromCode, toCode, fromColor, toColor;

        if ((fromCode = cellState[attacker]) >= 6) {
            fromColor = GameCanvas.colorLight;
            toColor = GameCanvas.mode;
        } else {
            fromColor = GameCanvas.mode;
            toColor = GameCanvas.colorLight;
        }

        switch (fromCode >= 6 ? (fromCode - 6) : fromCode) {
        case 1:
            attackerName = GameCanvas.menuLabel0;
            break;
        case 2:
            attackerName = GameCanvas.menuLabel3;
            break;
        case 3:
            attackerName = GameCanvas.menuLabel2;
            break;
        case 4:
            attackerName = GameCanvas.menuLabel1;
            break;
        case 0:
            attackerName = GameCanvas.menuLabel4;
            break;
        case 5:
            attackerName = GameCanvas.nameSlot5;
            break;
        }

        switch ((toCode = cellState[victim]) >= 6 ? (toCode - 6) : toCode) {
        case 1:
            victimName = GameCanvas.menuLabel0;
            break;
        case 2:
            victimName = GameCanvas.menuLabel3;
            break;
        case 3:
            victimName = GameCanvas.menuLabel2;
            break;
        case 4:
            victimName = GameCanvas.menuLabel1;
            break;
        case 0:
            victimName = GameCanvas.menuLabel4;
            break;
        case 5:
            victimName = GameCanvas.nameSlot5;
            break;
        }

        if (this.animations && !this.busy) {

            if (paused) {
                game.stop();
            }

            GameCanvas.paused = true;
            GameCanvas.animating2 = false;
            GameCanvas.activeSoundCount = -1;
            this.game.showBattleInfo(attackerName,
                    ProfileStore.getAvatarName(fromColor), victimName,
                    ProfileStore.getAvatarName(toColor));
        }

        // piece codes 6..11 belong to the second side
        fromCode = cellState[attacker];
        if (fromCode >= 6) {
            fromCode -= 6;
        }

        toCode = GameCanvas.enPassantFlag ? GameCanvas.currentCell
                : bitIndexTable[victim];

        int ref = toCode / 8;
        byte attackerSquare = bitIndexTable[attacker];
        short squareX = boardFlags[toCode];
        short squareY = cellY[toCode / 8];

        short x1, y1, x2, y2;
        byte move1, move2, move3, move4, move5, move6, move7;
        byte idx1, idx2, idx3, idx4, idx5, idx6, idx7, idx8;

        if ((GameCanvas.displayFlags & 0x20) != 0) {
            x1 = boardCells[toCode + ref + 10];
            y1 = jumpY[ref + 1];
            x2 = boardCells[toCode + ref];
            y2 = jumpY[ref];
            move1 = (byte) (toCode + 9);
            move2 = (byte) (toCode + 8);
            move3 = (byte) (toCode + 7);
            move4 = (byte) (toCode - 1);
            move5 = (byte) (toCode - 8);
            move6 = (byte) (toCode - 7);
            move7 = (byte) (toCode + 1);
            idx1 = (byte) (attackerSquare + 1);
            idx2 = (byte) (attackerSquare + 8);
            idx3 = (byte) (attackerSquare - 1);
            idx4 = (byte) (attackerSquare - 8);
            idx7 = (byte) (attackerSquare + 2);
            idx8 = (byte) (attackerSquare - 2);
            idx5 = (byte) (attackerSquare - 16);
            idx6 = (byte) (attackerSquare + 16);
        } else {
            x1 = boardCells[toCode + ref];
            y1 = jumpY[ref];
            x2 = boardCells[toCode + ref + 10];
            y2 = jumpY[ref + 1];
            move1 = (byte) (toCode - 9);
            move2 = (byte) (toCode - 8);
            move3 = (byte) (toCode - 7);
            move4 = (byte) (toCode + 1);
            move5 = (byte) (toCode + 8);
            move6 = (byte) (toCode + 7);
            move7 = (byte) (toCode - 1);
            idx1 = (byte) (attackerSquare - 1);
            idx2 = (byte) (attackerSquare - 8);
            idx3 = (byte) (attackerSquare + 1);
            idx4 = (byte) (attackerSquare + 8);
            idx6 = (byte) (attackerSquare - 16);
            idx5 = (byte) (attackerSquare + 16);
            idx7 = (byte) (attackerSquare - 2);
            idx8 = (byte) (attackerSquare + 2);
        }

        if ((GameCanvas.displayFlags & 0x20) != 0) {
            if (toCode < attackerSquare) {
                dir = -1;
            }
            ref = attackerSquare / 8;
            cnt = (byte) (toCode / 8);
        } else {
            if (toCode > attackerSquare) {
                dir = -1;
            }

            ref = (byte) (toCode / 8);
            cnt = (byte) (attackerSquare / 8);
        }

        if (ref != cnt) {
            if ((GameCanvas.displayFlags & 0x20) != 0) {
                ref = (byte) (attackerSquare % 8);
                cnt = (byte) (toCode % 8);
            } else {
                ref = (byte) (toCode % 8);
                cnt = (byte) (attackerSquare % 8);
            }

            if (ref == cnt) {
                dir = (byte) (dir * 3);
            } else if (ref > cnt) {
                dir = (byte) (dir * 4);
            } else {
                dir = (byte) (dir * 2);
            }
        }

        switch (fromCode) {
        case 0:
            switch (dir) {
            case 2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 33;
                GameCanvas.drawX = 5;
                applyCommand();
                break;
            case 4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                break;
            case -4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = squareY;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            }
            break;
        case 1:
            dir = (byte) (((GameCanvas.displayFlags & 0x20) != 0) ? (toCode - attackerSquare)
                    : (attackerSquare - toCode));

            ref = cnt = -1;

            int type = 2;

            switch (dir) {
            case -17:
            case -15:
                type = 0;
                ref = findCell(idx4);
                cnt = findCell(idx5);

                jumpOffset1 = -8;
                jumpOffset2 = -16;

                GameCanvas.drawX = boardFlags[idx5];
                GameCanvas.drawY = cellY[idx5 / 8];
                break;

            case -10:
            case 6:
                type = 6;
                ref = findCell(idx3);
                cnt = findCell(idx8);
                jumpOffset1 = -1;
                jumpOffset2 = -2;

                GameCanvas.drawX = boardFlags[idx8];
                GameCanvas.drawY = cellY[idx8 / 8];
                break;

            case -6:
            case 10:
                type = 2;
                ref = findCell(idx1);
                cnt = findCell(idx7);
                jumpOffset1 = 1;
                jumpOffset2 = 2;

                GameCanvas.drawX = boardFlags[idx7];
                GameCanvas.drawY = cellY[idx7 / 8];
                break;

            case 15:
            case 17:
                type = 4;
                ref = findCell(idx2);
                cnt = findCell(idx6);
                jumpOffset1 = 8;
                jumpOffset2 = 16;

                GameCanvas.drawX = boardFlags[idx6];
                GameCanvas.drawY = cellY[idx6 / 8];
            }

            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = (byte) type;
            applyCommand();
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            applyCommand();

            if (ref >= 0) {
                animateJump((byte) ref, (byte) jumpOffset1);

                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.drawArg = (byte) ref;
                applyCommand();
            }

            switch (dir) {
            case -17:
            case 15:
                type = 6;
                break;
            case 17:
            case -15:
                type = 2;
                break;
            case -10:
            case -6:
                type = 0;
                break;
            case 6:
            case 10:
                type = 4;
                break;
            }

            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = (byte) type;
            applyCommand();
            if (cnt >= 0) {
                animateJump((byte) cnt, (byte) jumpOffset2);
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.drawArg = (byte) cnt;
                applyCommand();
            }

            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            GameCanvas.drawX = x2;
            GameCanvas.drawY = y2;
            applyCommand();
            break;
        case 2:
            switch (dir) {
            case 2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - attackerSquare == 9) {
                        GameCanvas.this.activeLine = attacker;
                        GameCanvas.this.cmdCode = 1;
                        applyCommand();
                        GameCanvas.this.activeLine = attacker;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.drawX = 5;
                        applyCommand();
                    }
                } else if (attackerSquare - toCode == 9) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 1;
                    applyCommand();
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.drawX = 5;
                    applyCommand();
                }
                break;
            case 4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                applyCommand();
                if (attackerSquare != move6) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.drawX = boardFlags[move6];
                    GameCanvas.drawY = cellY[move6 / 8];
                    applyCommand();
                }
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                break;
            case -4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                applyCommand();
                if (attackerSquare != move1) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.drawX = boardFlags[move1];
                    GameCanvas.drawY = cellY[move1 / 8];
                    applyCommand();
                }
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                applyCommand();
                if (attackerSquare != move3) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 6;
                    GameCanvas.drawX = boardFlags[move3];
                    GameCanvas.drawY = cellY[move3 / 8];
                    applyCommand();
                }
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            }
            break;
        case 3:
            if (dir == -1) {
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = squareY;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = y2;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            } else if (dir == 1) {
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 2;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 7;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = squareY;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            } else if (dir == -3) {
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            } else if (dir == 3) {
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 4;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 9;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y2;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                applyCommand();
            }
            break;
        case 4:
        case 5:
            switch (dir) {
            case -4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                applyCommand();
                if (attackerSquare != move1) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.drawX = boardFlags[move1];
                    GameCanvas.drawY = cellY[move1 / 8];
                    applyCommand();
                }
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                applyCommand();
                break;
            case -3:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                if (attackerSquare != move2) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 5;
                    GameCanvas.drawX = boardFlags[move2];
                    GameCanvas.drawY = cellY[move2 / 8];
                    applyCommand();
                }
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                applyCommand();
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                applyCommand();
                break;
            case -1:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                applyCommand();
                if (attackerSquare != move7) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 11;
                    GameCanvas.drawX = boardFlags[move7];
                    GameCanvas.drawY = cellY[move7 / 8];
                    applyCommand();
                }
                break;
            case 1:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 2;
                applyCommand();
                if (attackerSquare != move4) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 7;
                    GameCanvas.drawX = boardFlags[move4];
                    GameCanvas.drawY = cellY[move4 / 8];
                    applyCommand();
                }
                break;
            case 2:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                applyCommand();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - attackerSquare == 9) {
                        GameCanvas.this.activeLine = attacker;
                        GameCanvas.this.cmdCode = 1;
                        applyCommand();
                        GameCanvas.this.activeLine = attacker;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.drawX = 5;
                        applyCommand();
                    }
                } else if (attackerSquare - toCode == 9) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 1;
                    applyCommand();
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.drawX = 5;
                    applyCommand();
                }
                break;
            case 3:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 4;
                applyCommand();
                if (attackerSquare != move5) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 9;
                    GameCanvas.drawX = boardFlags[move5];
                    GameCanvas.drawY = cellY[move5 / 8];
                    applyCommand();
                }
                break;
            case 4:
                GameCanvas.this.activeLine = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                applyCommand();
                if (attackerSquare != move6) {
                    GameCanvas.this.activeLine = attacker;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.drawX = boardFlags[move6];
                    GameCanvas.drawY = cellY[move6 / 8];
                    applyCommand();
                }
            }
        }

        if (fromCode != 3 && fromCode != 1) {
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 8;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = squareY;
            applyCommand();
        } else {
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = 2;
            applyCommand();
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 7;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = y2;
            applyCommand();
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = 4;
            applyCommand();
            GameCanvas.this.activeLine = attacker;
            GameCanvas.this.cmdCode = 9;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = squareY;
            applyCommand();
        }
    }

    private void initTables(boolean reset, boolean firstTime) {
        byte slot = 0;
        if (reset) {
            // default squares of the 32 piece slots
            byte j = 0;
            for (byte k = 0; k < 8; k++, j++) {
                bitIndexTable[j] = (byte) (48 + k);
            }
            bitIndexTable[j++] = 56;
            bitIndexTable[j++] = 57;
            bitIndexTable[j++] = 58;
            if (GameCanvas.flipped) {
                bitIndexTable[j++] = 60;
                bitIndexTable[j++] = 59;
            } else {
                bitIndexTable[j++] = 59;
                bitIndexTable[j++] = 60;
            }
            bitIndexTable[j++] = 61;
            bitIndexTable[j++] = 62;
            bitIndexTable[j++] = 63;
            for (byte k = 0; k < 8; k++, j++) {
                bitIndexTable[j] = (byte) (8 + k);
            }
            bitIndexTable[j++] = 0;
            bitIndexTable[j++] = 1;
            bitIndexTable[j++] = 2;
            if (GameCanvas.flipped) {
                bitIndexTable[j++] = 4;
                bitIndexTable[j++] = 3;
            } else {
                bitIndexTable[j++] = 3;
                bitIndexTable[j++] = 4;
            }
            bitIndexTable[j++] = 5;
            bitIndexTable[j++] = 6;
            bitIndexTable[j] = 7;
            for (; j >= 0; j--) {
                cellX[j] = boardFlags[bitIndexTable[j]];
                cellY2[j] = cellY[bitIndexTable[j] / 8];
            }
            return;
        }

        battle.moveBuffer[0] = 5;
        battle.process();
        for (byte i = 31; i >= 0; i--) {
            bitFlags[i] = 1;
            bitIndexTable[i] = -1;
        }

        int side;
        if (GameCanvas.flipped) {
            side = 0;
        } else {
            side = 6;
        }
        // the piece list holds (square, piece) pairs, terminated by a negative square
        byte pos = 1;
        while (pos < 33 && battle.moveBuffer[pos] >= 0) {
            byte square = battle.moveBuffer[pos];
            setupLine(slot, battle.moveBuffer[pos + 1], (byte) side, (byte) 4);
            bitFlags[slot] &= ~1;
            cellX[slot] = boardFlags[square];
            cellY2[slot] = cellY[square / 8];
            bitIndexTable[slot++] = square;
            pos += 2;
        }

        if (GameCanvas.flipped) {
            side = 6;
        } else {
            side = 0;
        }
        pos = 33;
        while (pos < 65) {
            if (battle.moveBuffer[pos] < 0) {
                return;
            }
            byte square = battle.moveBuffer[pos];
            setupLine(slot, battle.moveBuffer[pos + 1], (byte) side, (byte) 0);
            bitFlags[slot] &= ~1;
            cellX[slot] = boardFlags[square];
            cellY2[slot] = cellY[square / 8];
            bitIndexTable[slot++] = square;
            pos += 2;
        }
    }

   public final void drawHud() {
      if((flags & 32) != 0) {
         if(this.headerImage == null) {
            try {
               this.headerImage = Image.createImage("/hud.png");
               this.shadowImage = Image.createImage("/d2/thinking.png");
            } catch (Exception e) {
               ;
            }
         }

         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, boundsBottom, screenWidth, screenHeight - this.headerImage.getHeight());
         int hudY = screenHeight - this.headerImage.getHeight();
         graphics.drawImage(this.headerImage, 0, hudY, Graphics.TOP | Graphics.LEFT);
         int clock;
         int minutes;
         int seconds;
         String text;
         if(difficulty2 == 0) {
            minutes = (clock = BattleState.soundPosition((byte)0)) / 60;
            seconds = clock % 60;
            if(minutes <= 9) {
               text = "0" + minutes;
            } else {
               text = "" + minutes;
            }

            text = text + ":";
            if(seconds <= 9) {
               text = text + "0" + seconds;
            } else {
               text = text + seconds;
            }

            TextRenderer.drawTextSecondary(text, 54, hudY, 1, graphics);
         } else {
            minutes = (clock = BattleState.soundPosition((byte)6)) / 60;
            seconds = clock % 60;
            if(minutes <= 9) {
               text = "0" + minutes;
            } else {
               text = "" + minutes;
            }

            text = text + ":";
            if(seconds <= 9) {
               text = text + "0" + seconds;
            } else {
               text = text + seconds;
            }

            TextRenderer.drawTextSecondary(text, 54, hudY, 1, graphics);
         }

         // scores are right-aligned in a five-glyph field
         text = "" + this.offsetX;
         int length = text.length();
         TextRenderer.selectFont((byte)1);
         TextRenderer.drawTextSecondary("" + this.offsetX, 16 + (5 - length) * TextRenderer.glyphWidth, hudY, 1, graphics);
         text = "" + this.offsetY;
         length = text.length();
         TextRenderer.selectFont((byte)1);
         TextRenderer.drawTextSecondary("" + this.offsetY, 89 + (5 - length) * TextRenderer.glyphWidth, hudY, 1, graphics);
         int iconY = hudY + (avatarSheet.getHeight() / 6 - 4);
         if(difficulty2 == 0 && toggleBlink(400)) {
            drawDigit(catalog.getSlotLevel(BattleState.selectedSlot), (byte)0, 0, iconY, false, graphics);
            graphics.drawImage(this.shadowImage, 0 + avatarSheet.getWidth() / ProfileStore.avatarCount - 3, iconY + 2, Graphics.TOP | Graphics.LEFT);
         } else {
            drawDigit(catalog.getSlotLevel(BattleState.selectedSlot), cellWidth, 0, iconY, false, graphics);
         }

         if((drawFlags & 8) == 0) {
            if(difficulty2 == 6 && toggleBlink(400)) {
               drawDigit(catalog.getSlotLevel(BattleState.targetSlot), (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.shadowImage, 111, iconY + 2, Graphics.TOP | Graphics.LEFT);
            } else {
               drawDigit(catalog.getSlotLevel(BattleState.targetSlot), cellHeight, 114, iconY, false, graphics);
            }
         } else {
            // second side shows the avatar following the first player's one
            byte avatar;
            if((avatar = (byte)(catalog.getSlotLevel(BattleState.selectedSlot) + 1)) >= ProfileStore.avatarCount) {
               avatar = 0;
            }

            if(difficulty2 == 6 && toggleBlink(400)) {
               drawDigit(avatar, (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.shadowImage, 111, iconY + 2, Graphics.TOP | Graphics.LEFT);
            } else {
               drawDigit(avatar, cellHeight, 114, iconY, false, graphics);
            }
         }

         int limit;
         minutes = (limit = BattleState.getTimeLimit()) / 60;
         seconds = limit % 60;
         if(minutes <= 9) {
            text = "0" + minutes;
         } else {
            text = "" + minutes;
         }

         text = text + ":";
         if(seconds <= 9) {
            text = text + "0" + seconds;
         } else {
            text = text + seconds;
         }

         if(limit != 0) {
            TextRenderer.drawTextSecondary(text, 54, 121, 1, graphics);
         }

         TextRenderer.drawTextSecondary(leftLabel, 16, 121, 1, graphics);
         TextRenderer.drawTextSecondary(blackName, 89, 121, 1, graphics);
      }
   }

   public final int measureText(String text) {
      return TextRenderer.measureWidth(text);
   }

   public final void drawText(String text, int x, int y, int align, int color) {
      if(text == null || graphics == null) {
         return;
      }

      switch(align) {
      case 3:
         x -= TextRenderer.measureWidth(text) >> 1;
         y -= TextRenderer.glyphHeight >> 1;
         break;
      default:
         break;
      }

      TextRenderer.drawText(text, x, y, color, graphics);
   }

   public final void setMessage(String text) {
      this.panelX = 10;
      this.boxY = screenWidth - this.panelX * 2;
      this.boxW = TextRenderer.measureWrappedHeight(text, this.boxY);
      this.boxH = this.centerY - this.boxW / 2;
      this.inputBuffer = text;
   }

   protected final boolean openResource() {
      if(resourceStream != null) {
         this.closeResource();
      }

      if(resourceClass == null) {
         resourceClass = this.getClass();
      }

      try {
         resourceStream = resourceClass.getResourceAsStream("cmpak");
      } catch (Exception e) {
         return false;
      }

      if(resourceStream == null) {
         return false;
      } else {
         entryIndex = 0;
         return true;
      }
   }

   protected final void closeResource() {
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = null;
         readBuffer = null;
         imageBufferA = null;
         this.bufferCapacity = 0;
         this.frameIndex = 0;
      }
   }

   public final boolean loadEntry(int index) {
      if(resourceStream != null && index >= 0) {
         if(entryIndex != 0 && index >= entryIndex) {
            if(index >= entryIndex) {
               // skip the entries between the current position and the wanted one
               entryIndex = index - entryIndex;

               try {
                  while(entryIndex > 0) {
                     dataLength = (0 | (resourceStream.read() & 255)) << 8;
                     dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
                     dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
                     dataLength |= resourceStream.read() & 255;
                     resourceStream.skip(dataLength);
                     --entryIndex;
                  }
               } catch (Exception e) {
                  this.closeResource();
                  return false;
               }
            }
         } else {
            if(index < entryIndex && !this.openResource()) {
               return false;
            }

            try {
               resourceStream.skip(4 * index);
               dataLength = (0 | (resourceStream.read() & 255)) << 8;
               dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
               dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
               dataLength |= resourceStream.read() & 255;
               resourceStream.skip(dataLength);
            } catch (Exception e) {
               this.closeResource();
               return false;
            }
         }

         try {
            dataLength = (0 | (resourceStream.read() & 255)) << 8;
            dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
            dataLength = (dataLength | (resourceStream.read() & 255)) << 8;
            dataLength |= resourceStream.read() & 255;
            if(this.bufferCapacity < dataLength) {
               readBuffer = null;
               readBuffer = new byte[11872];
               this.bufferCapacity = readBuffer.length;
            }

            new DataInputStream(resourceStream).readFully(readBuffer, 0, dataLength);
         } catch (Exception e) {
            this.closeResource();
            return false;
         }

         entryIndex = index + 1;
         return true;
      } else {
         return false;
      }
   }

   // Builds an indexed-colour PNG in memory from raw pixel and palette data.
   private Image createPaletteImage(int width, int height, int colors, byte[] pixels, byte[] palette, int transparentCount, int mode, int pixelOffset, int paletteIndex) {
      int paletteSize;
      pngSize = (paletteSize = colors * 3) + (width + 1) * height + 90;
      if(transparentCount > -1) {
         pngSize += 13 + transparentCount;
      }

      if(this.frameIndex < pngSize) {
         imageBufferA = null;
         imageBufferA = new byte[17431];
         this.frameIndex = imageBufferA.length;
         System.gc();
         Runtime.getRuntime().gc();
      }

      System.arraycopy(pngHeader, 0, imageBufferA, 0, pngHeader.length);
      writePos = 16;
      writeInt(width);
      writeInt(height);
      writePos = 29;
      writeInt(crc32(imageBufferA, 12, 17));
      writeInt(paletteSize);
      chunkStart = writePos;
      // "PLTE"
      writeInt(1347179589L);
      int paletteStart = paletteIndex * 3;
      for(int i = 0; i < paletteSize; i++) {
         imageBufferA[writePos++] = palette[i + paletteStart];
      }

      writeInt(crc32(imageBufferA, chunkStart, writePos - chunkStart));
      if(transparentCount > -1) {
         writeInt(transparentCount + 1);
         chunkStart = writePos;
         // "tRNS"
         writeInt(1951551059L);
         for(int i = 0; i < transparentCount; i++) {
            imageBufferA[writePos++] = -1;
         }

         imageBufferA[writePos++] = 0;
         writeInt(crc32(imageBufferA, chunkStart, writePos - chunkStart));
      }

      int dataSize;
      writeInt((dataSize = (width + 1) * height) + 11);
      chunkStart = writePos;
      // "IDAT" with a zlib header and one stored deflate block
      writeInt(1229209940L);
      imageBufferA[writePos++] = 120;
      imageBufferA[writePos++] = -38;
      imageBufferA[writePos++] = 1;
      imageBufferA[writePos++] = (byte)(dataSize & 255);
      imageBufferA[writePos++] = (byte)(dataSize >>> 8 & 255);
      imageBufferA[writePos] = (byte)(~imageBufferA[writePos - 2]);
      ++writePos;
      imageBufferA[writePos] = (byte)(~imageBufferA[writePos - 2]);
      ++writePos;
      int dataStart = writePos;
      switch(mode) {
      case 0:
         {
            int source = pixelOffset;
            for(int row = 0; row < height; ++row) {
               imageBufferA[writePos++] = 0;

               for(int col = 0; col < width; ++col) {
                  imageBufferA[writePos++] = pixels[source++];
               }
            }
            break;
         }
      case 1:
         // each row mirrored horizontally
         for(int row = 0; row < height; ++row) {
            int source = (row + 1) * width - 1 + pixelOffset;
            imageBufferA[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               imageBufferA[writePos++] = pixels[source--];
            }
         }
         break;
      default:
         break;
      }

      // Adler-32 of the uncompressed data
      int sum1 = 1;
      int sum2 = 0;
      for(int i = 0; i < dataSize; ++i) {
         int nextSum1 = sum1 + (imageBufferA[dataStart + i] & 255);
         int nextSum2 = nextSum1 + sum2;
         sum1 = nextSum1 % 65521;
         sum2 = nextSum2 % 65521;
      }

      writeInt(sum2 << 16 | sum1);
      writeInt(crc32(imageBufferA, chunkStart, writePos - chunkStart));

      for(int i = 0; i < pngTrailer.length; ++i) {
         imageBufferA[writePos++] = pngTrailer[i];
      }

      return Image.createImage(imageBufferA, 0, writePos);
   }

   static final void writeInt(long value) {
      imageBufferA[writePos++] = (byte)(value >>> 24 & 255L);
      imageBufferA[writePos++] = (byte)(value >>> 16 & 255L);
      imageBufferA[writePos++] = (byte)(value >>> 8 & 255L);
      imageBufferA[writePos++] = (byte)(value & 255L);
   }

   static final long crc32(byte[] data, int offset, int length) {
      int crc = -1;
      while(--length >= 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc & 4294967295L;
   }

   public final int randomInt(int min, int max) {
      return (this.random.nextInt() >>> 1) % (max + 1 - min) + min;
   }

   private void initBoard() {
      this.ready = false;
      this.cursorRow = -1;
      this.cursorCol = -1;
      cellWidth = 0;
      cellHeight = 0;
      animating2 = false;
      activeSoundCount = -1;
      this.activeCommand = -1;
      this.frameCounter2 = 0;
      BattleState.setClock((byte) 0, 0, 0);
      BattleState.setClock((byte) 6, 0, 0);
      this.offsetX = 0;
      this.offsetY = 0;
      dialogType = -1;
      boardData[33] = -1;
      boardData[25] = -1;
      boardData[24] = -1;
      boardFlags2 = 35;
      menuActive = false;
      inputLock &= ~0x20;

      int slot = 0;
      selectedSlot = -1;
      int side = 0;
      int col;
      byte facing = 4;
      for (col = 0; col < 8; col++) {
         setupLine((byte) slot, (byte) 0, (byte) side, facing);
         slot++;
      }
      setupLine((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 4, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 5, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      side = 6;
      facing = 0;
      for (col = 0; col < 8; col++) {
         setupLine((byte) slot, (byte) 0, (byte) side, facing);
         slot++;
      }
      setupLine((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 4, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 5, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupLine((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      cachedIndex = (byte) slot;
      setupLine((byte) slot, (byte) 12, (byte) 12, facing);
      bitFlags[cachedIndex] |= 1;
   }

   protected final void setupTables(boolean reset, boolean keepOrientation) {
      if(reset) {
         jumpY[8] = (short)(98 + boardTop);
         jumpY[7] = (short)(84 + boardTop);
         jumpY[6] = (short)(70 + boardTop);
         jumpY[5] = (short)(58 + boardTop);
         jumpY[4] = (short)(45 + boardTop);
         jumpY[3] = (short)(33 + boardTop);
         jumpY[2] = (short)(21 + boardTop);
         jumpY[1] = (short)(10 + boardTop);
         jumpY[0] = (short)(0 + boardTop);
         boardCells[0] = 9;
         boardCells[1] = 23;
         boardCells[2] = 36;
         boardCells[3] = 49;
         boardCells[4] = 64;
         boardCells[5] = 77;
         boardCells[6] = 90;
         boardCells[7] = 104;
         boardCells[8] = 118;
         boardCells[9] = 8;
         boardCells[10] = 22;
         boardCells[11] = 36;
         boardCells[12] = 49;
         boardCells[13] = 64;
         boardCells[14] = 77;
         boardCells[15] = 91;
         boardCells[16] = 105;
         boardCells[17] = 119;
         boardCells[18] = 7;
         boardCells[19] = 21;
         boardCells[20] = 35;
         boardCells[21] = 49;
         boardCells[22] = 64;
         boardCells[23] = 77;
         boardCells[24] = 91;
         boardCells[25] = 106;
         boardCells[26] = 120;
         boardCells[27] = 6;
         boardCells[28] = 20;
         boardCells[29] = 35;
         boardCells[30] = 49;
         boardCells[31] = 64;
         boardCells[32] = 78;
         boardCells[33] = 92;
         boardCells[34] = 107;
         boardCells[35] = 121;
         boardCells[36] = 5;
         boardCells[37] = 19;
         boardCells[38] = 34;
         boardCells[39] = 48;
         boardCells[40] = 64;
         boardCells[41] = 78;
         boardCells[42] = 93;
         boardCells[43] = 108;
         boardCells[44] = 122;
         boardCells[45] = 4;
         boardCells[46] = 19;
         boardCells[47] = 34;
         boardCells[48] = 48;
         boardCells[49] = 64;
         boardCells[50] = 78;
         boardCells[51] = 93;
         boardCells[52] = 109;
         boardCells[53] = 123;
         boardCells[54] = 3;
         boardCells[55] = 18;
         boardCells[56] = 33;
         boardCells[57] = 48;
         boardCells[58] = 64;
         boardCells[59] = 79;
         boardCells[60] = 94;
         boardCells[61] = 110;
         boardCells[62] = 124;
         boardCells[63] = 1;
         boardCells[64] = 17;
         boardCells[65] = 33;
         boardCells[66] = 48;
         boardCells[67] = 64;
         boardCells[68] = 79;
         boardCells[69] = 95;
         boardCells[70] = 111;
         boardCells[71] = 126;
         boardCells[72] = 0;
         boardCells[73] = 16;
         boardCells[74] = 32;
         boardCells[75] = 47;
         boardCells[76] = 64;
         boardCells[77] = 79;
         boardCells[78] = 95;
         boardCells[79] = 112;
         boardCells[80] = 127;

         int length = boardCells.length;
         while(--length >= 0) {
            boardCells[length] += boardLeft;
         }

         cellY[7] = (short)(91 + boardTop);
         cellY[6] = (short)(77 + boardTop);
         cellY[5] = (short)(64 + boardTop);
         cellY[4] = (short)(51 + boardTop);
         cellY[3] = (short)(39 + boardTop);
         cellY[2] = (short)(27 + boardTop);
         cellY[1] = (short)(16 + boardTop);
         cellY[0] = (short)(5 + boardTop);
         boardFlags[0] = 16;
         boardFlags[1] = 29;
         boardFlags[2] = 42;
         boardFlags[3] = 56;
         boardFlags[4] = 70;
         boardFlags[5] = 84;
         boardFlags[6] = 98;
         boardFlags[7] = 112;
         boardFlags[8] = 15;
         boardFlags[9] = 29;
         boardFlags[10] = 42;
         boardFlags[11] = 56;
         boardFlags[12] = 70;
         boardFlags[13] = 84;
         boardFlags[14] = 98;
         boardFlags[15] = 112;
         boardFlags[16] = 14;
         boardFlags[17] = 28;
         boardFlags[18] = 42;
         boardFlags[19] = 56;
         boardFlags[20] = 70;
         boardFlags[21] = 84;
         boardFlags[22] = 99;
         boardFlags[23] = 113;
         boardFlags[24] = 13;
         boardFlags[25] = 27;
         boardFlags[26] = 41;
         boardFlags[27] = 56;
         boardFlags[28] = 70;
         boardFlags[29] = 85;
         boardFlags[30] = 100;
         boardFlags[31] = 115;
         boardFlags[32] = 12;
         boardFlags[33] = 27;
         boardFlags[34] = 41;
         boardFlags[35] = 56;
         boardFlags[36] = 71;
         boardFlags[37] = 85;
         boardFlags[38] = 101;
         boardFlags[39] = 116;
         boardFlags[40] = 10;
         boardFlags[41] = 26;
         boardFlags[42] = 41;
         boardFlags[43] = 56;
         boardFlags[44] = 71;
         boardFlags[45] = 86;
         boardFlags[46] = 101;
         boardFlags[47] = 117;
         boardFlags[48] = 9;
         boardFlags[49] = 25;
         boardFlags[50] = 40;
         boardFlags[51] = 56;
         boardFlags[52] = 71;
         boardFlags[53] = 86;
         boardFlags[54] = 102;
         boardFlags[55] = 118;
         boardFlags[56] = 8;
         boardFlags[57] = 24;
         boardFlags[58] = 40;
         boardFlags[59] = 56;
         boardFlags[60] = 71;
         boardFlags[61] = 87;
         boardFlags[62] = 103;
         boardFlags[63] = 119;

         length = boardFlags.length;
         while(--length >= 0) {
            boardFlags[length] += boardLeft;
         }

         for(byte piece = 31; piece >= 0; piece--) {
            if(bitIndexTable[piece] >= 0) {
               cellX[piece] = boardFlags[bitIndexTable[piece]];
               cellY2[piece] = cellY[bitIndexTable[piece] / 8];
               if(cellState[piece] < 6) {
                  fontDataA[piece] = 4;
                  glyphDataB[piece] = 4;
               } else {
                  fontDataA[piece] = 0;
                  glyphDataB[piece] = 0;
               }
            }
         }

         displayFlags = (byte)(displayFlags & -33);
      }

      if(reset && keepOrientation) {
         return;
      }

      // flip the board: mirror every coordinate table
      for(byte i = 39; i >= 0; i--) {
         short swap = boardCells[i];
         boardCells[i] = boardCells[80 - i];
         boardCells[80 - i] = swap;
      }

      for(byte i = 31; i >= 0; i--) {
         short swap = boardFlags[i];
         boardFlags[i] = boardFlags[63 - i];
         boardFlags[63 - i] = swap;
      }

      for(byte i = 3; i >= 0; i--) {
         short swap = jumpY[i];
         jumpY[i] = jumpY[8 - i];
         jumpY[8 - i] = swap;
         short swapRow = cellY[i];
         cellY[i] = cellY[7 - i];
         cellY[7 - i] = swapRow;
      }

      for(byte piece = 31; piece >= 0; piece--) {
         if(bitIndexTable[piece] >= 0) {
            cellX[piece] = boardFlags[bitIndexTable[piece]];
            cellY2[piece] = cellY[bitIndexTable[piece] / 8];
            if(fontDataA[piece] == 0) {
               fontDataA[piece] = 4;
               glyphDataB[piece] = 4;
            } else {
               fontDataA[piece] = 0;
               glyphDataB[piece] = 0;
            }
         }
      }

      displayFlags = (byte)(displayFlags ^ 32);
   }

    public final void initLines(byte maxAtOnce) {
        activeCount = maxAtOnce;
        lineText = new StringBuffer[activeCount];
        cellState = new byte[activeCount];
        lineOffset = new byte[activeCount];
        bitFlags = new byte[activeCount];
        fontDataA = new byte[activeCount];
        fontDataB = new byte[activeCount];
        cellCodesLow = new byte[activeCount * 8 + 1];
        attackTable = new byte[activeCount * 8 + 1];
        cellCodesHigh = new byte[activeCount * 8 + 1];
        cellX = new int[activeCount];
        cellY2 = new int[activeCount];
        glyphDataA = new byte[activeCount];
        glyphDataB = new byte[activeCount];
        drawOrder = new byte[activeCount];
        activeEffects = 8;
        effectSlot = new byte[8];
        effectType = new byte[8];
        effectX = new short[8];
        effectY = new short[8];
        effectSteps = new byte[8];
        effectDx = new byte[8];
        effectDy = new byte[8];
        effectDirFlags = new byte[8];
        effectRepXCount = new byte[8];
        effectRepYCount = new byte[8];
        effectRepXMax = new byte[8];
        effectRepYMax = new byte[8];
        glyphCount = 53;
        glyphDataC = new byte[glyphCount];
        glyphAdvance = new short[glyphCount];
        glyphAscent = new short[glyphCount];
        frameCounts = new byte[glyphCount];
        glyphOriginsX = new short[glyphCount];
        glyphOriginsY = new short[glyphCount];
        byte idx = activeCount;
        while (--idx >= 0) {

            drawOrder[idx] = idx;
            lineText[idx] = new StringBuffer(16);
        }


        idx = 8; //所有效果槽位置为空
        while (--idx >= 0) {
            effectSlot[idx] = -1;
        }
        dirtyMask |= 0x4;
    }

    //每行占用8个格子，按类型填入格子的图案编号
    protected final void setupLine(byte line,
                           byte kind,
                           byte side,
                        byte facing
    ) {
        int base;
        base = line  * 8;
        int ii = base + 8  - 1;
        while (  ii  >= base) {
            cellCodesLow[ii] = -1;
            attackTable[ii] = -1;
             cellCodesHigh[ii] = -1;
            ii--;
        }

        if ( facing < 0 ||  facing > 7) {
            facing = 0;
        }
        lineText[line].delete(0, lineText[line].length());
        bitFlags[line] = 0;

        switch (kind) {

            case 1:
                cellState[line] = (byte) (side + 1);
                fontDataB[line] = 9;
                int col_left = 1;
                cellCodesLow[base + col_left  - 1] = 10;
                ++col_left;
                ++col_left;
                cellCodesLow[base + col_left  - 1] = 11;
                ++col_left;
                attackTable[base + col_left  - 1] = 42;
                ++col_left;
                cellCodesLow[base + col_left  - 1] = 12;
                ++col_left;
                ++col_left;
                cellCodesLow[base + col_left  - 1] = 13;
                ++col_left;
                cellCodesHigh[base + col_left  - 1] = 43;
                break;
            case 2:
            	 cellState[line] = (byte) (side + 2);
            	 fontDataB[line] = 28;
            	 int col_d = 1;
            	 ++col_d;
            	 cellCodesLow[base + col_d - 1] = 29;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[base + col_d - 1] = 30;
            	 attackTable[base + col_d - 1] = 48;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[base + col_d - 1] = 31;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[base + col_d - 1] = 32;
            	 cellCodesHigh[base + col_d - 1] = 49;
                break;
            case 3:
            	 cellState[line] = (byte) (side + 3);
            	 fontDataB[line] = 23;
            	 int col_p = 1;
            	 cellCodesLow[base + col_p - 1] = 24;
            	 ++col_p;
            	 ++col_p;
            	 cellCodesLow[base + col_p - 1] = 25;
            	 ++col_p;
            	 attackTable[base + col_p - 1] = 46;
            	 ++col_p;
            	 cellCodesLow[base + col_p - 1] = 26;
            	 ++col_p;
            	 ++col_p;
            	 cellCodesLow[base + col_p - 1] = 27;
            	 ++col_p;
            	 cellCodesHigh[base + col_p - 1] = 47;
                break;
            case 4:
            	 cellState[line] = (byte) (side + 4);
            	 fontDataB[line] = 14;
            	 int col_pl = 1;
            	 cellCodesLow[base + col_pl - 1] = 15;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 16;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 17;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 18;
            	 attackTable[base + col_pl - 1] = 44;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 19;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 20;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 21;
            	 ++col_pl;
            	 cellCodesLow[base + col_pl - 1] = 22;
            	 cellCodesHigh[base + col_pl - 1] = 45;
                break;
            case 5:
            	 cellState[line] = (byte) (side + 5);
            	 fontDataB[line] = 0;
            	 int col_e = 1;
            	 cellCodesLow[base + col_e - 1] = 1;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 2;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 3;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 4;
            	 attackTable[base + col_e - 1] = 40;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 5;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 6;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 7;
            	 ++col_e;
            	 cellCodesLow[base + col_e - 1] = 8;
            	 cellCodesHigh[base + col_e - 1] = 41;
                break;
            case 12:
            	 cellState[line] = 12;
            	 fontDataB[line] = 52;
            	break;
            default:
                cellState[line] = (byte) (side + 0);
                fontDataB[line] = 33;
                int col_s = 1;
                cellCodesLow[base + col_s - 1] = 34;
                ++col_s;
                cellCodesLow[base + col_s - 1] = 35;
                ++col_s;
                ++col_s;
                cellCodesLow[base + col_s - 1] = 36;
                attackTable[base + col_s - 1] = 50;
                ++col_s;
                cellCodesLow[base + col_s - 1] = 37;
                ++col_s;
                cellCodesLow[base + col_s - 1] = 38;
                ++col_s;
                ++col_s;
                cellCodesLow[base + col_s - 1] = 39;
                cellCodesHigh[base + col_s - 1] = 51;
                break;

        }

        lineOffset[line] = 0;
        fontDataA[line] = facing;

        glyphDataA[line] = fontDataB[line];
        glyphDataB[line] = fontDataA[line];
    }

    //从倒数第二行往前找第一个带0x1标志的行，找不到返回-1
    protected final byte lastFlaggedLine() {
        byte line = (byte) (activeCount - 1);
        while (--line >= 0 && (bitFlags[line] & 0x1) == 0) {
        }
        return line;
    }

    //初始化字形尺寸表
    private boolean initGlyphs() {
        int idx;
        idx = glyphCount;
        while (--idx >= 0) {
            glyphDataC[idx] = (byte) idx;
        }
        glyphDataC[52] = 104;
        glyphAdvance[0] = 7;
        glyphAdvance[1] = 7;
        glyphAdvance[2] = 8;
        glyphAdvance[3] = 8;
        glyphAdvance[4] = 7;
        glyphAdvance[5] = 7;
        glyphAdvance[6] = 9;
        glyphAdvance[7] = 9;
        glyphAdvance[8] = 8;
        glyphAdvance[9] = 7;
        glyphAdvance[10] = 7;
        glyphAdvance[11] = 9;
        glyphAdvance[12] = 7;
        glyphAdvance[13] = 7;
        glyphAdvance[14] = 7;
        glyphAdvance[15] = 7;
        glyphAdvance[16] = 9;
        glyphAdvance[17] = 8;
        glyphAdvance[18] = 8;
        glyphAdvance[19] = 7;
        glyphAdvance[20] = 10;
        glyphAdvance[21] = 9;
        glyphAdvance[22] = 9;
        glyphAdvance[23] = 10;
        glyphAdvance[24] = 11;
        glyphAdvance[25] = 12;
        glyphAdvance[26] = 9;
        glyphAdvance[27] = 7;
        glyphAdvance[28] = 9;
        glyphAdvance[29] = 8;
        glyphAdvance[30] = 6;
        glyphAdvance[31] = 6;
        glyphAdvance[32] = 6;
        glyphAdvance[33] = 9;
        glyphAdvance[34] = 7;
        glyphAdvance[35] = 9;
        glyphAdvance[36] = 8;
        glyphAdvance[37] = 7;
        glyphAdvance[38] = 5;
        glyphAdvance[39] = 6;
        glyphAdvance[40] = 11;
        glyphAdvance[41] = 8;
        glyphAdvance[42] = 23;
        glyphAdvance[43] = 10;
        glyphAdvance[44] = 10;
        glyphAdvance[45] = 11;
        glyphAdvance[46] = 14;
        glyphAdvance[47] = 11;
        glyphAdvance[48] = 18;
        glyphAdvance[49] = 16;
        glyphAdvance[50] = 20;
        glyphAdvance[51] = 13;
        glyphAdvance[52] = 9;
        glyphAscent[0] = 21;
        glyphAscent[1] = 20;
        glyphAscent[2] = 21;
        glyphAscent[3] = 20;
        glyphAscent[4] = 21;
        glyphAscent[5] = 21;
        glyphAscent[6] = 21;
        glyphAscent[7] = 21;
        glyphAscent[8] = 21;
        glyphAscent[9] = 25;
        glyphAscent[10] = 24;
        glyphAscent[11] = 25;
        glyphAscent[12] = 25;
        glyphAscent[13] = 22;
        glyphAscent[14] = 23;
        glyphAscent[15] = 20;
        glyphAscent[16] = 21;
        glyphAscent[17] = 21;
        glyphAscent[18] = 22;
        glyphAscent[19] = 23;
        glyphAscent[20] = 22;
        glyphAscent[21] = 21;
        glyphAscent[22] = 21;
        glyphAscent[23] = 23;
        glyphAscent[24] = 21;
        glyphAscent[25] = 22;
        glyphAscent[26] = 23;
        glyphAscent[27] = 22;
        glyphAscent[28] = 24;
        glyphAscent[29] = 22;
        glyphAscent[30] = 24;
        glyphAscent[31] = 23;
        glyphAscent[32] = 21;
        glyphAscent[33] = 28;
        glyphAscent[34] = 24;
        glyphAscent[35] = 23;
        glyphAscent[36] = 26;
        glyphAscent[37] = 28;
        glyphAscent[38] = 28;
        glyphAscent[39] = 28;
        glyphAscent[40] = 36;
        glyphAscent[41] = 19;
        glyphAscent[42] = 37;
        glyphAscent[43] = 20;
        glyphAscent[44] = 25;
        glyphAscent[45] = 23;
        glyphAscent[46] = 26;
        glyphAscent[47] = 21;
        glyphAscent[48] = 27;
        glyphAscent[49] = 25;
        glyphAscent[50] = 25;
        glyphAscent[51] = 26;
        glyphAscent[52] = 23;
        idx = 40;
        while (--idx >= 0) {
            frameCounts[idx] = 4;
        }
        for (idx = 40; idx < 52; ++idx) {
            frameCounts[idx] = 6;
        }
        frameCounts[0] = 8;
        frameCounts[9] = 8;
        frameCounts[14] = 8;
        frameCounts[23] = 8;
        frameCounts[28] = 8;
        frameCounts[33] = 8;
        frameCounts[52] = 8;
        //单帧宽高，最后一个字形不计算
        idx = glyphCount - 1;
        while (--idx >= 0) {
            glyphOriginsX[idx] = (short) glyphImages[glyphDataC[idx]]
              .getWidth();
            glyphOriginsY[idx] = (short) (glyphImages[glyphDataC[idx]]
                                                                .getHeight() / frameCounts[idx]);

        }

        return true;
    }

    //把待处理的文本或命令写入当前行
    public final void applyCommand() {
        int queued = 0;
        if (activeLine < 0 || activeLine >= activeCount) {
            return;
        }
        if (pendingText != null) {
            lineText[activeLine].append(pendingText);
            pendingText = null;
            activeLine = -1;
            return;
        } else if (cmdCode == 0) {
            return;
        } else if (cmdCode == 24) {
            lineText[activeLine].delete(0, 20);
            lineOffset[activeLine] = 0;
            activeLine = -1;
            return;
        } else if (cmdCode == 29) {
            bitFlags[activeLine] |= 0x4;
            activeLine = -1;
            return;
        } else if (cmdCode == 30) {
            bitFlags[activeLine] &= ~0x4;
            activeLine = -1;
            return;
        } else {
       
            char c = (char) (0xff & cmdCode);
            char arg1 = (char) (0xff & drawArg);
            char arg2 = (char) (0xff & drawX);
            char arg3 = (char) (0xff & drawY);
            lineText[activeLine].append(c);

            
            switch (cmdCode) {

                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 33:
                    lineText[activeLine].append(arg2);
                    //继续执行下面的分支
                case 1:
                case 25:
                case 26:
                    queued = 1;
                    break;

                case 2:
                case 3:
                case 4:
                case 21:
                case 22:
                case 31:
                case 32:
                    lineText[activeLine].append(arg1);
                    queued = 1;
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    lineText[activeLine].append(arg2);
                    lineText[activeLine].append(arg3);
                    queued = 1;
                    break;
                default:
                    //未知命令，撤销刚写入的命令字符
                    lineText[activeLine].deleteCharAt(lineText[activeLine]
                                                            .length() - 1);
                    break;
            }

         
            cmdCode = 0;
            if (queued != 0) {
                bitFlags[activeLine] |= 0x2;
                dirtyMask |= 0x8;
            }
        }

    }

    public final void updateAnimations() {
        boolean morePending = false;
        if ((dirtyMask & 4) == 0) {
            return;
        }
        // Start queued commands of idle actors on free effect slots.
        if (activeEffects > 0 && (dirtyMask & 8) != 0) {
            byte actor = activeCount;
            while (--actor >= 0) {
                if ((bitFlags[actor] & 8) == 0 && (bitFlags[actor] & 2) != 0 && (bitFlags[actor] & 4) == 0) {
                    //Find a free effect slot.
                    int slot = -1;
                    int j = 8;
                    while (--j >= 0) {
                        if (effectSlot[j] < 0) {
                            slot = j;
                            //Stop the loop once a free slot is found.
                            j = -2;
                        }
                    }
                    if (slot >= 0) {
                        boolean started = false;
                        if (lineText[actor].length() >= 0) {
                            effectSlot[slot] = actor;
                            effectType[slot] = 0;
                            effectSteps[slot] = 0;
                            effectX[slot] = 0;
                            effectY[slot] = 0;
                            effectDx[slot] = 0;
                            effectDy[slot] = 0;
                            effectRepXCount[slot] = 0;
                            effectRepYCount[slot] = 0;
                            effectRepXMax[slot] = 0;
                            effectRepYMax[slot] = 0;
                            effectDirFlags[slot] = 0;
                            //The queued command string of this actor.
                            StringBuffer command = lineText[actor];
                            byte readLen = 1;
                            effectType[slot] = (byte) (0xff & command.charAt(0));
                            handled: {
                                rotateRight: {
                                    switch (effectType[slot]) {
                                        case 0:
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = true;
                                            break handled;
                                        case 1:
                                            //Back to idle.
                                            lineOffset[actor] = 0;
                                            glyphDataA[actor] = fontDataB[actor];
                                            glyphDataB[actor] = fontDataA[actor];
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        case 2:
                                            break;
                                        case 3:
                                            break rotateRight;
                                        case 4: {
                                            //Turn towards a given direction by the shorter way.
                                            readLen = 2;
                                            byte target = (byte) (0xff & lineText[actor].charAt(1));
                                            effectDy[slot] = target;
                                            byte diff = (byte) (target - fontDataA[actor]);
                                            byte distance = (byte) Math.abs(diff);
                                            if (diff == 0) {
                                                effectSteps[slot] = 0;
                                                effectDx[slot] = -1;
                                                break;
                                            }
                                            if (distance > 4) {
                                                effectSteps[slot] = (byte) (8 - distance);
                                                effectDx[slot] = -1;
                                                if (diff < 0) {
                                                    effectDx[slot] = 1;
                                                }
                                                break;
                                            }
                                            if (distance == 4) {
                                                diff = 4;
                                            }
                                            effectSteps[slot] = distance;
                                            effectDx[slot] = 1;
                                            if (diff < 0) {
                                                effectDx[slot] = -1;
                                            }
                                            break;
                                        }
                                        case 5:
                                            if (effectType[slot] == 5) {
                                                effectDx[slot] = 1;
                                                effectDy[slot] = 1;
                                            }
                                        case 6:
                                            if (effectType[slot] == 6) {
                                                effectDx[slot] = -1;
                                                effectDy[slot] = 1;
                                            }
                                        case 7:
                                            if (effectType[slot] == 7) {
                                                effectDx[slot] = -1;
                                                effectDy[slot] = 1;
                                            }
                                        case 8:
                                            if (effectType[slot] == 8) {
                                                effectDx[slot] = -1;
                                                effectDy[slot] = -1;
                                            }
                                        case 9:
                                            if (effectType[slot] == 9) {
                                                effectDx[slot] = -1;
                                                effectDy[slot] = -1;
                                            }
                                        case 10:
                                            if (effectType[slot] == 10) {
                                                effectDx[slot] = 1;
                                                effectDy[slot] = -1;
                                            }
                                        case 11:
                                            if (effectType[slot] == 11) {
                                                effectDx[slot] = 1;
                                                effectDy[slot] = -1;
                                            }
                                        case 12: {
                                            if (effectType[slot] == 12) {
                                                effectDx[slot] = 1;
                                                effectDy[slot] = 1;
                                            }
                                            //No walking animation for this direction.
                                            if (cellCodesLow[actor * 8 + (effectType[slot] - 5)] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 3;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            fontDataA[actor] = (byte) (effectType[slot] - 5);
                                            glyphDataA[actor] = cellCodesLow[actor * 8 + fontDataA[actor]];
                                            glyphDataB[actor] = -1;
                                            //Mark this actor as walking.
                                            lineOffset[actor] = 2;
                                            //Target position.
                                            effectX[slot] = (short) (0xff & lineText[actor].charAt(1));
                                            readLen = 3;
                                            effectY[slot] = (short) (0xff & lineText[actor].charAt(2));
                                            int dx = cellX[actor] - effectX[slot];
                                            int dy = cellY2[actor] - effectY[slot];
                                            int dirX = 1;
                                            int dirY = 1;
                                            if (dx >= 0) {
                                                dirX = -1;
                                                effectDirFlags[slot] |= 1;
                                            }
                                            if (dy >= 0) {
                                                dirY = -1;
                                                effectDirFlags[slot] |= 2;
                                            }
                                            int distX = Math.abs(dx);
                                            int distY = Math.abs(dy);
                                            int xRep = -1;
                                            int yRep = -1;
                                            int repAmount;
                                            int stepX;
                                            int stepY;
                                            //The longer axis moves 3 pixels per step, the other spreads its distance over the same steps.
                                            if (distX > distY) {
                                                repAmount = distX / 3;
                                                int mod;
                                                if ((mod = distX - repAmount * 3) > 0) {
                                                    xRep = repAmount / mod - 1;
                                                }
                                                stepX = dirX * 3;
                                                stepY = dirY * (distY / repAmount);
                                                int mod2;
                                                if ((mod2 = distY - repAmount * Math.abs(stepY)) > 0) {
                                                    yRep = repAmount / mod2 - 1;
                                                }
                                            } else {
                                                repAmount = distY / 3;
                                                int mod;
                                                if ((mod = distY - repAmount * 3) > 0) {
                                                    yRep = repAmount / mod - 1;
                                                }
                                                stepY = dirY * 3;
                                                stepX = dirX * (distX / repAmount);
                                                int mod2;
                                                if ((mod2 = distX - repAmount * Math.abs(stepX)) > 0) {
                                                    xRep = repAmount / mod2 - 1;
                                                }
                                            }
                                            effectSteps[slot] = (byte) repAmount;
                                            effectDx[slot] = (byte) stepX;
                                            effectDy[slot] = (byte) stepY;
                                            effectRepXMax[slot] = (byte) xRep;
                                            effectRepYMax[slot] = (byte) yRep;
                                            //Copy max into current value.
                                            effectRepXCount[slot] = (byte) xRep;
                                            effectRepYCount[slot] = (byte) yRep;
                                            started = true;
                                            break handled;
                                        }
                                        case 13:
                                        case 14:
                                        case 15:
                                        case 16:
                                        case 17:
                                        case 18:
                                        case 19:
                                        case 20:
                                        case 23:
                                            break handled;
                                        case 21: {
                                            readLen = 2;
                                            lineText[actor].charAt(1);
                                            if (attackTable[actor * 8 + fontDataA[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            glyphDataA[actor] = attackTable[actor * 8 + fontDataA[actor]];
                                            glyphDataB[actor] = -1;
                                            lineOffset[actor] = 3;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[glyphDataA[actor]];
                                            started = true;
                                            if ((drawFlags & 8) == 0 && !fullScreen || difficulty2 != 0) {
                                            }
                                            break handled;
                                        }
                                        case 22: {
                                            readLen = 2;
                                            lineText[actor].charAt(1);
                                            if (cellCodesHigh[actor * 8 + fontDataA[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            glyphDataA[actor] = cellCodesHigh[actor * 8 + fontDataA[actor]];
                                            glyphDataB[actor] = -1;
                                            lineOffset[actor] = 4;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[glyphDataA[actor]];
                                            started = true;
                                            break handled;
                                        }
                                        case 24:
                                            started = true;
                                        default: {
                                            //Unknown command: drop the whole queue.
                                            lineText[actor].delete(0, 255);
                                            bitFlags[actor] &= ~2;
                                            break handled;
                                        }
                                        case 25:
                                            bitFlags[actor] |= 0x10;
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        case 26:
                                            bitFlags[actor] &= ~0x10;
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        case 27:
                                            bitFlags[actor] &= ~1;
                                            break handled;
                                        case 28:
                                            bitFlags[actor] |= 1;
                                            break handled;
                                        case 31: {
                                            readLen = 2;
                                            activeLine = (byte) (0xff & lineText[actor].charAt(1));
                                            cmdCode = 29;
                                            applyCommand();
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        }
                                        case 32: {
                                            readLen = 2;
                                            activeLine = (byte) (0xff & lineText[actor].charAt(1));
                                            cmdCode = 30;
                                            applyCommand();
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        }
                                        case 33: {
                                            //Wait for a number of updates.
                                            readLen = 2;
                                            effectX[slot] = (short) (0xff & lineText[actor].charAt(1));
                                            lineOffset[actor] = 5;
                                            started = true;
                                            break handled;
                                        }
                                    }
                                    if (effectType[slot] == 2) {
                                        effectDx[slot] = -1;
                                        effectSteps[slot] = (byte) (0xff & lineText[actor].charAt(readLen++));
                                    }
                                }
                                if (effectType[slot] == 3) {
                                    effectDx[slot] = 1;
                                    effectSteps[slot] = (byte) (0xff & lineText[actor].charAt(readLen++));
                                }
                                glyphDataA[actor] = fontDataB[actor];
                                glyphDataB[actor] = fontDataA[actor];
                                lineOffset[actor] = 1;
                                started = true;
                            }
                            activeEffects--;
                            if (started) {
                                bitFlags[actor] |= 8;
                            }
                            //Remove the read command from the queue.
                            lineText[actor].delete(0, readLen);
                            if (lineText[actor].length() <= 0) {
                                bitFlags[actor] &= ~2;
                                continue;
                            }
                            morePending = true;
                        }
                    }
                }
            }
            //All slots are free and nothing is queued any more.
            if (activeEffects >= 8 && !morePending) {
                dirtyMask &= ~8;
            }
        }

        // Advance the running effects.
        byte slotIndex = 8;
        while (--slotIndex >= 0) {
            byte actor;
            if ((actor = effectSlot[slotIndex]) >= 0 && (bitFlags[actor] & 4) == 0) {
                switch (lineOffset[actor]) {
                    case 0:
                        glyphDataA[actor] = fontDataB[actor];
                        glyphDataB[actor] = fontDataA[actor];
                        continue;
                    case 1:
                        //Turning.
                        if (effectSteps[slotIndex] <= 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            lineOffset[actor] = 0;
                            continue;
                        }
                        fontDataA[actor] += effectDx[slotIndex];
                        effectSteps[slotIndex]--;
                        if (fontDataA[actor] > 7) {
                            fontDataA[actor] = 0;
                        }
                        if (fontDataA[actor] < 0) {
                            fontDataA[actor] = 7;
                        }
                        glyphDataB[actor] = fontDataA[actor];
                        continue;
                    case 2: {
                        //Walking.
                        if (effectSteps[slotIndex] <= 0) {
                            cellX[actor] = effectX[slotIndex];
                            cellY2[actor] = effectY[slotIndex];
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        glyphDataB[actor]++;
                        if (glyphDataB[actor] >= frameCounts[glyphDataA[actor]]) {
                            glyphDataB[actor] = 0;
                        }
                        cellX[actor] += effectDx[slotIndex];
                        cellY2[actor] += effectDy[slotIndex];
                        int xDir = -1;
                        int yDir = -1;
                        if ((effectDirFlags[slotIndex] & 1) == 0) {
                            xDir = 1;
                        }
                        if ((effectDirFlags[slotIndex] & 2) == 0) {
                            yDir = 1;
                        }
                        if (effectRepXCount[slotIndex] == 0) {
                            cellX[actor] += xDir;
                            effectRepXCount[slotIndex] = effectRepXMax[slotIndex];
                        } else {
                            effectRepXCount[slotIndex]--;
                        }
                        if (effectRepYCount[slotIndex] == 0) {
                            cellY2[actor] += yDir;
                            effectRepYCount[slotIndex] = effectRepYMax[slotIndex];
                        } else {
                            effectRepYCount[slotIndex]--;
                        }
                        effectSteps[slotIndex]--;
                        continue;
                    }
                    case 3:
                        if (effectSteps[slotIndex] == 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        glyphDataB[actor]++;
                        if (glyphDataB[actor] >= frameCounts[glyphDataA[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            glyphDataB[actor] = (byte) (frameCounts[glyphDataA[actor]] - 1);
                        }
                        continue;
                    case 4:
                        if (effectSteps[slotIndex] == 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        glyphDataB[actor]++;
                        if (glyphDataB[actor] >= frameCounts[glyphDataA[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            glyphDataB[actor] = (byte) (frameCounts[glyphDataA[actor]] - 1);
                        }
                        continue;
                    case 5:
                        //Waiting.
                        if (effectX[slotIndex] <= 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        effectX[slotIndex]--;
                        continue;
                    default:
                        continue;
                }
            }
        }
        if ((dirtyMask & 2) != 0) {
            //Sort the draw order by Y position, descending.
            for (byte i = 1; i < activeCount; i++) {
                byte current = drawOrder[i];
                int y = cellY2[current];
                int j;
                for (j = i - 1; j >= 0 && cellY2[drawOrder[j]] < y; j--) {
                    drawOrder[j + 1] = drawOrder[j];
                }
                drawOrder[j + 1] = current;
            }
        }
    }

    public final void drawSprites() {
        //From back to front
        int index = activeCount;
        while (--index >= 0) {
            byte actor = drawOrder[index];
            if ((bitFlags[actor] & 1) == 0) {
                byte pieceCode = cellState[actor];
                byte anim = glyphDataA[actor];
                short frameHeight = glyphOriginsY[anim];
                byte frame = glyphDataB[actor];
                int clipX = cellX[actor] - glyphAdvance[anim];
                int clipY = cellY2[actor] - glyphAscent[anim];
                byte dim = pieceCode >= 6 && pieceCode < 12 ? dimOffset : 0;
                graphics.setClip(clipX, clipY, glyphOriginsX[anim], frameHeight);
                graphics.drawImage(glyphImages[glyphDataC[anim] + dim], clipX, clipY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
                //Draw the selected piece again on top.
                if ((drawFlags & 8) != 0 && animations && activeSoundCount < 3 && difficulty2 == 0 && paused
                        && cursorRow != -1 && lastFromPiece == cursorCol) {
                    byte selected = cursorRow;
                    byte pieceCode2 = cellState[selected];
                    byte anim2 = glyphDataA[selected];
                    short frameHeight2 = glyphOriginsY[anim2];
                    byte frame2 = glyphDataB[selected];
                    int clipX2 = cellX[selected] - glyphAdvance[anim2];
                    int clipY2 = cellY2[selected] - glyphAscent[anim2];
                    byte dim2 = pieceCode2 >= 6 && pieceCode2 < 12 ? dimOffset : 0;
                    graphics.setClip(clipX2, clipY2, glyphOriginsX[anim2], frameHeight2);
                    graphics.drawImage(glyphImages[glyphDataC[anim2] + dim2], clipX2, clipY2 - frame2 * frameHeight2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void loadImages() {
        try {
            if (barImage == null) {
                panelTopTile = Image.createImage("/pnl_tt.png");
                leftCapImage = Image.createImage("/pnl_lb.png");
                panelBottomRight = Image.createImage("/pnl_rb.png");
                panelInnerTile = Image.createImage("/pnl_it.png");
                boardImage = null;
                perspectiveBoardImage = Image.createImage("/b");
                backgroundImage = Image.createImage("/D2/ingame_bg.png");

                flatBoardImage = Image.createImage("/D2/chess_board.png");
                pieceImage = Image.createImage("/D2/all_character.png");
                avatarSheet = Image.createImage("/D2/all_avatar.png");
                setBoardMode(busy);
                hoverRow = (byte) boardLeft;
                if (hoverRow < 10) {
                    hoverRow = 10;
                }

                lastMenuIndex = (menuItems.length - 1);

                barImage = Image.createImage("/panelMotif.png");
                barImage.getWidth();
                fontSize = (byte) barImage.getHeight();

                //Pause menu
                if (menuScreen == null) {
                    menuScreen = new MenuScreen(null, lineHeight - 2 + 5, fontSize, screenWidth + 4 - 2 * lineHeight - 10,
                            screenHeight - 2 * fontSize + 5, null, TextRenderer.getString(20), (byte) 1);
                }
            }
            graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void handleTurnInput() {
        if ((flags & 0x20) != 0) {
            loadImages();
            menuScreen.draw(graphics);

        } else {

            if (input.isKeyPressed((byte)0)) {
                //change menu item
                menuScreen.scrollUp();
            } else if (input.isKeyPressed((byte)1)) {
                //Change menu item
                menuScreen.scrollDown();
            } else if (input.isKeyPressed((byte)6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), null);
                input.clearKeys();
            }

        }


    }

    public final void handleMoveInput() {
        if ((flags & 0x20) != 0) {
            loadImages();
            menuScreen.draw(graphics);
        } else {

            if (input.isKeyPressed((byte) 0)) {
                //change menu item
                menuScreen.scrollUp();
            } else if (input.isKeyPressed((byte) 1)) {
                //Change menu item
                menuScreen.scrollDown();
            } else if (input.isKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), null);
                input.clearKeys();
            }

        }


    }

    public final void handlePlayerInput() {
        if ((flags & 0x20) != 0) {

            if (!animators[0].isPlaying()) {
                playSound((byte)0,false);
            }

            loadImages();

            if (!menuScreen.drawFrame(graphics, true)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), null);
                input.clearKeys();

                if (animators[0].isPlaying()) {
                    stopSounds();
                }
            }
        } else {
            if (input.isKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), null);
                input.clearKeys();

                if (animators[0].isPlaying()) {
                    stopSounds();
                }
            }
        }
    }

    //internal timers
    public final boolean toggleBlink(int delayMSEC) {
        if (System.currentTimeMillis() - lastTickA > delayMSEC) {
            tickPending = !tickPending;
            lastTickA = System.currentTimeMillis();
        }
        return tickPending;
    }

    public final boolean showProgressBar(String label) {

        if ((flags & 0x20) != 0) {
            loadImages();

            int yPos = centerY + centerY / 10;
            int barPadding = 30;
            int barW = screenWidth - 60;
            int boundingH = screenHeight / 25;

            //Draw outer border
            graphics.setColor(255,255,255);
            graphics.drawRect(barPadding, yPos, barW, boundingH);
            int inner = barW * frameCounter / 100;
            //Draw inner filled portion as sub rect.
            graphics.setColor(255,0,0);
            graphics.fillRect(barPadding + 1, yPos + 1, inner - 2, boundingH - 2);
            TextRenderer.drawText(label, barPadding, yPos + boundingH + 3, 2, graphics);

            if (blockIndex == -1) {
                frameCounter = 2;
            }
            return true;
        }
        if (players == null) {
            players = new Player[8];
        }

        //Load one sound per call.
        if (loadingState < 8) {
            switch (loadingState) {
                case 0: loadSound("/Sounds/pawn_kill_1.amr", (byte) 0, true);
                    break;
                case 1: loadSound("/Sounds/knight_kill_1.amr", (byte) 1, true);
                    break;
                case 2: loadSound("/Sounds/bishop_kill_1.amr", (byte) 2, true);
                    break;
                case 3: loadSound("/Sounds/rook_kil_1.amr", (byte) 3, true);
                    break;
                case 4: loadSound("/Sounds/queen_kill_1.amr", (byte) 4, true);
                    break;
                case 5: loadSound("/Sounds/king_kill_1.amr", (byte) 5, true);
                    break;
                case 6: loadSound("/Sounds/check.amr", (byte) 6, true);
                    break;
                case 7: loadSound("/Sounds/checkmate.amr", (byte) 7, true);
                    break;
                default:
                    break;
            }
            loadingState++;
        }
        if (!loadNextBlock()) {
            // Last block was just loaded.
            closeResource();
            blockIndex = -1;
            blockStep = 8;
            pageCount++;
            entryIndex = 0;
            cursorRow2 = 0;
            return false;
        }
        return true;
    }

	public final void handleStatsMenu() {
		if ((flags & 0x20) != 0 && graphics != null) {
			this.loadImages();
			TextRenderer.drawText(TextRenderer.getString(8), this.centerX - TextRenderer.measureWidth(TextRenderer.getString(8)) / 2, 10, 2, graphics);
			if (this.statsDepth < 1) {
				this.menu.paint(graphics);
			} else {
				this.statsList.setHeader(this.statsHeader);
				this.statsList.paint(graphics);
			}
		} else if (this.statsDepth < 1 && this.input.isKeyPressed((byte) 0)) {
			if (this.statsDepth < 1) {
				this.menu.selectPrevious();
			}
			this.input.clearKeys();
		} else if (this.statsDepth >= 1 && this.input.isKeyPressed((byte) 2)) {
			if (this.menuChoice < 2 && this.statsDepth == 1) {
				--this.statsIndex;
				if (this.statsIndex < 0 && this.menuChoice == 0) {
					this.statsIndex = 2;
				} else if (this.statsIndex < 4 && this.menuChoice == 1) {
					this.statsIndex = 6;
				}
				switch (this.statsIndex) {
					case 0:
					case 4:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(41);
						this.headerArrows = true;
						break;
					case 1:
					case 5:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(42);
						this.headerArrows = true;
						break;
					case 2:
					case 6:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(43);
						this.headerArrows = true;
				}
			}
			this.buildStatsList();
			this.input.clearKeys();
		} else if (this.statsDepth < 1 && this.input.isKeyPressed((byte) 1)) {
			this.menu.selectNext();
			this.input.clearKeys();
		} else if (this.statsDepth >= 1 && this.input.isKeyPressed((byte) 3)) {
			this.input.clearKeys();
			if (this.menuChoice < 2 && this.statsDepth == 1) {
				++this.statsIndex;
				if (this.statsIndex > 2 && this.menuChoice == 0) {
					this.statsIndex = 0;
				} else if (this.statsIndex > 6 && this.menuChoice == 1) {
					this.statsIndex = 4;
				}
				switch (this.statsIndex) {
					case 0:
					case 4:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(41);
						this.headerArrows = true;
						break;
					case 1:
					case 5:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(42);
						this.headerArrows = true;
						break;
					case 2:
					case 6:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(43);
						this.headerArrows = true;
				}
			}
			this.buildStatsList();
		} else if (this.input.isEitherKeyPressed((byte) 5, (byte) 4)) {
			this.input.clearKeys();
			this.menuChoice = (byte) this.menu.getSelectedIndex();
			if (this.statsDepth == -1) {
				++this.statsDepth;
				switch (this.menuChoice) {
					case 0:
						this.statsBranch = 0;
						this.menu.setItems(this.itemsB, null, TextRenderer.getString(19), TextRenderer.getString(20));
						break;
					case 1:
						this.statsBranch = 1;
						this.menu.setItems(this.historyLabels, null, TextRenderer.getString(19), TextRenderer.getString(20));
						break;
				}
			} else if (this.statsDepth == 0 && this.statsBranch == 0) {
				this.statsDepth = 1;
				switch (this.menuChoice) {
					case 0:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(41);
						this.statsIndex = 0;
						this.headerArrows = true;
						break;
					case 1:
						this.statsHeader = TextRenderer.getString(46) + " " + TextRenderer.getString(41);
						this.statsIndex = 4;
						this.headerArrows = true;
						break;
					case 2:
						this.statsHeader = TextRenderer.getString(26);
						this.statsIndex = 7;
						this.headerArrows = false;
				}
			} else if (this.statsDepth == 0 && this.statsBranch == 1) {
				this.statsDepth = 2;
				switch (this.menuChoice) {
					case 0:
						this.statsHeader = TextRenderer.getString(13);
						this.statsIndex = 9;
						this.headerArrows = false;
						break;
					case 1:
						this.statsHeader = TextRenderer.getString(16);
						this.statsIndex = 10;
						this.headerArrows = false;
				}
			}
			if (this.statsDepth > 0) {
				this.buildStatsList();
			}
		} else if (this.input.isKeyPressed((byte) 6)) {
			--this.statsDepth;
			switch (this.statsDepth) {
				case -2:
					this.stateStack[this.stackTop] = 6;
					this.menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
					return;
				case -1:
					this.menu.setItems(this.itemsA, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 0:
					this.menu.setItems(this.itemsB, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 1:
					this.statsDepth = 0;
					this.menu.setItems(this.historyLabels, null, TextRenderer.getString(19), TextRenderer.getString(20));
			}
		}

	}

	public final void buildStatsList() {
		this.statsLines = null;
		if (this.menuChoice < 2 && (this.statsDepth == 1 || this.statsDepth == 2)) {
			this.statA = catalog.getStatsA(this.statsIndex, BattleState.selectedSlot);
			this.statB = catalog.getStatsB(this.statsIndex, BattleState.selectedSlot);
			this.statC = catalog.getStatsC(this.statsIndex, BattleState.selectedSlot);
			this.statTotal = (byte) (this.statA + this.statB + this.statC);
			this.statD = catalog.getStatsD(this.statsIndex, BattleState.selectedSlot);
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(49) + this.statTotal;
			this.statsLines[1] = TextRenderer.getString(50) + this.statA;
			this.statsLines[2] = TextRenderer.getString(51) + this.statB;
			this.statsLines[3] = TextRenderer.getString(52) + this.statC;
			this.statsLines[4] = TextRenderer.getString(53) + this.statD;
		} else if (this.menuChoice == 2 && this.statsDepth == 1) {
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(26) + " 1 : " + catalog.getStatsF(0, BattleState.selectedSlot);
			this.statsLines[1] = TextRenderer.getString(26) + " 2 : " + catalog.getStatsF(1, BattleState.selectedSlot);
			this.statsLines[2] = TextRenderer.getString(26) + " 3 : " + catalog.getStatsF(2, BattleState.selectedSlot);
			this.statsLines[3] = TextRenderer.getString(26) + " 4 : " + catalog.getStatsF(3, BattleState.selectedSlot);
			this.statsLines[4] = TextRenderer.getString(26) + " 5 : " + catalog.getStatsF(4, BattleState.selectedSlot);
		}

		this.statsList = null;
		this.statsList = new MenuList(this.statsLines, 0, 40, screenWidth, screenHeight, null, TextRenderer.getString(20), 0, 0, this.statsHeader);
		this.statsList.setHighlighted(this.headerArrows);
	}

	// a finished game counts in the statistics of player 1, and of player 2 in a two-player game
	private void countGame() {
		// player 1: 0 won, 1 lost, 2 drawn; the side to move loses on time, the engine names the mated colour
		int result = dialogType == 11 ? (difficulty2 == 0 ? 1 : 0)
				: counts[14] == 1 || counts[14] == 2 ? ((counts[14] == 2) == flipped ? 0 : 1) : 2;
		catalog.setShapeCode(battle.getMode(), battle.level, battle.getSubMode());
		byte code = catalog.shapeCode;
		byte slot = BattleState.selectedSlot;
		for (int player = 0; player < 2; player++) {
			if (result == 0) {
				catalog.setStatsA((byte) (catalog.getStatsA(code, slot) + 1), code, slot);
				if (code == 7) {
					catalog.setStatsF((byte) (catalog.getStatsF(catalog.flagCode, slot) + 1), catalog.flagCode, slot);
				}
			} else if (result == 1) {
				catalog.setStatsB((byte) (catalog.getStatsB(code, slot) + 1), code, slot);
			} else {
				catalog.setStatsC((byte) (catalog.getStatsC(code, slot) + 1), code, slot);
			}
			catalog.saveRecord(slot);
			if (battle.getMode() != 2) {
				return;
			}
			slot = BattleState.targetSlot;
			result = result == 2 ? 2 : 1 - result;
		}
	}

	public final void handleSaveSlotMenu() {
		if ((flags & 0x20) != 0 && graphics != null) {
			if (this.autoSaved) {
				leftButtonText = TextRenderer.getString(21);
				hintText = "";
				centerText = TextRenderer.getString(38);
				dialogType = 107;
				messageText = TextRenderer.getString(92);
				this.setMessage(messageText);
				this.drawPanel(this.panelX, this.boxH, this.boxY, this.boxW);
				return;
			}
			this.drawTwoButtonPanel(TextRenderer.getString(19), TextRenderer.getString(20), 14, 12, 100, 87);
			TextRenderer.drawText(TextRenderer.getString(38), this.centerX
					- TextRenderer.measureWidth(TextRenderer.getString(38)) / 2, 12, 2, graphics);
			String hint = TextRenderer.getString(64);
			int wrapWidth = screenWidth - 10;
			int hintHeight = TextRenderer.measureWrappedHeight(hint, wrapWidth);
			TextRenderer.drawWrappedText(hint, this.centerX, 23, wrapWidth, 2, graphics);
			int y = 23 + (hintHeight + 2);

			for (byte slot = 0; slot < 4; ++slot) {
				String label = TextRenderer.getString(44) + " " + (slot + 1);
				if (slot == this.difficulty) {
					TextRenderer.drawTextWithBar(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, graphics);
				} else {
					TextRenderer.drawText(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, 1, graphics);
				}

				y += TextRenderer.glyphHeight + 1;
			}

			++y;
			String savedAt = SaveGame.getDateText(BattleState.selectedSlot, this.difficulty) + " " + SaveGame.getTimeText(BattleState.selectedSlot, this.difficulty);
			if (savedAt.length() > 5) {
				TextRenderer.drawText(savedAt, this.centerX - TextRenderer.measureWidth(savedAt) / 2, y, 2, graphics);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.difficulty;
				if (this.difficulty < 0) {
					this.difficulty = 3;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.difficulty;
				if (this.difficulty >= 4) {
					this.difficulty = 0;
				}
			} else if (this.input.isKeyPressed((byte) 6)) {
				this.dirty = false;
			} else if (this.input.isEitherKeyPressed((byte) 5, (byte) 4)) {
				if (this.autoSaved) {
					this.dirty = false;
					this.autoSaved = false;
					if (this.confirming) {
						--this.stackTop;
						this.game.phase = 0;
						this.resetGame();
					}
					return;
				}
				battle.saveToSlot(this.difficulty);
				this.dirty = false;
				if (this.confirming) {
					--this.stackTop;
					this.game.phase = 0;
					this.resetGame();
				}
			}

			this.input.clearKeys();
		}

	}

	public final void handleQuitDialog() {
		if ((flags & 0x20) != 0 && graphics != null) {
			this.drawTwoButtonPanel("", "", 20, 23, 86, 60);
			TextRenderer.drawText(TextRenderer.getString(39), this.centerX
					- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, 24, 2, graphics);
			int wrapWidth = screenWidth - 30;
			TextRenderer.drawWrappedText(TextRenderer.getString(62), this.centerX, 36, wrapWidth, 2, graphics);
			int y = 36 + (TextRenderer.measureWrappedHeight(TextRenderer.getString(62), wrapWidth) + 3);
			if (battle.getMode() == 0) {
				if (this.infoSelect == 0) {
					TextRenderer.drawTextWithBar(TextRenderer.getString(63), this.centerX
							- TextRenderer.measureWidth(TextRenderer.getString(63)) / 2, y,
							graphics);
				} else {
					TextRenderer.drawText(TextRenderer.getString(63), this.centerX
							- TextRenderer.measureWidth(TextRenderer.getString(63)) / 2, y, 1,
							graphics);
				}

				y += TextRenderer.glyphHeight + 2;
			}

			if (this.infoSelect == 1) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, graphics);
			} else {
				TextRenderer.drawText(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, 1, graphics);
			}

			y += TextRenderer.glyphHeight + 2;
			if (this.infoSelect == 2) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, graphics);
			} else {
				TextRenderer.drawText(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, 1, graphics);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.infoSelect;
				if (this.infoSelect < 0) {
					this.infoSelect = 2;
				}

				if (battle.getMode() != 0 && this.infoSelect == 0) {
					this.infoSelect = 2;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.infoSelect;
				if (this.infoSelect > 2) {
					this.infoSelect = 0;
				}

				if (battle.getMode() != 0 && this.infoSelect == 0) {
					this.infoSelect = 1;
				}
			} else if (this.input.isEitherKeyPressed((byte) 4, (byte) 5)) {
				if (this.infoSelect == 0) {
					this.dirty = true;
					this.autoSaved = false;
					this.difficulty = 0;

					// save straight into the first empty slot, if there is one
					while (this.difficulty < 4) {
						if (SaveGame.getLevelIndex(BattleState.selectedSlot, this.difficulty) == -1) {
							battle.saveToSlot(this.difficulty);
							this.autoSaved = true;
							break;
						}
						++this.difficulty;
					}

					this.difficulty = 0;
				} else if (this.infoSelect == 1) {
					--this.stackTop;
					this.game.phase = 0;
					this.resetGame();
				} else {
					this.confirming = false;
				}
			}

			this.input.clearKeys();
		}

	}

	public final void drawSplash() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, boardTop + boardHeight);
		graphics.drawImage(boardImage, boardLeft, boardTop, Graphics.TOP | Graphics.LEFT);
		drawHud();
	}

	public final void repaintScene() {
		renderScene(false);
	}

	public final void renderScene(boolean withHighlight) {
		try {
			drawSplash();
			if (withHighlight) {
				drawHighlight();
			}

			if (!busy) {
				updateAnimations();
				drawSprites();
			} else {
				dirtyMask &= ~8;
				for (byte piece = 31; piece >= 0; piece--) {
					drawPiece(piece);
				}
			}
		} catch (Exception e) {
		}

	}

	public final void drawPiece(byte piece) {
		int square;
		if ((square = bitIndexTable[piece]) == -1) {
			return;
		}
		if ((displayFlags & 0x20) != 0) {
			square = 63 - square;
		}
		int row = square / 8;
		int col = square % 8;
		int cellWidth = boardWidth / 8;
		int cellHeight = boardHeight / 8;
		int xOffset = boardLeft + col * cellWidth;
		int yOffset = boardTop + row * cellHeight;
		int frameRow = 1;
		byte type;
		// types 6 and up are the other side's pieces, drawn from the other sheet row
		if ((type = cellState[piece]) >= 6) {
			type -= 6;
			frameRow = 0;
		}
		if (!flipped) {
			if (frameRow == 0) {
				frameRow = 1;
			} else {
				frameRow = 0;
			}
		}

		if (graphics == null) {
			return;
		}
		graphics.setClip(xOffset, yOffset, cellWidth - 2, cellHeight - 2);
		int drawX = xOffset - type * (pieceImage.getWidth() / 6);
		int drawY = yOffset - frameRow * (pieceImage.getHeight() / 2);
		graphics.drawImage(pieceImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void computeCellCorners(int square) {
		if (!busy) {
			// perspective board: corners come from the grid point tables, nine points per row
			int row = square / 8;
			int point = square + row;
			if ((displayFlags & 0x20) != 0) {
				cornerX[0] = boardCells[point + 10];
				cornerX[1] = boardCells[point + 9];
				cornerX[2] = boardCells[point + 1];
				cornerX[3] = boardCells[point];
				cornerY[0] = jumpY[row + 1];
				cornerY[1] = cornerY[0];
				cornerY[2] = jumpY[row];
				cornerY[3] = cornerY[2];
				return;
			}
			cornerX[0] = boardCells[point];
			cornerX[1] = boardCells[point + 1];
			cornerX[2] = boardCells[point + 9];
			cornerX[3] = boardCells[point + 10];
			cornerY[0] = jumpY[row];
			cornerY[1] = cornerY[0];
			cornerY[2] = jumpY[row + 1];
			cornerY[3] = cornerY[2];
			return;
		}

		if ((displayFlags & 0x20) != 0) {
			square = 63 - square;
		}
		int row = square / 8;
		int col = square % 8;
		int cellWidth = boardWidth / 8;
		int cellHeight = boardHeight / 8;
		int left = boardLeft + col * cellWidth;
		int top = boardTop + row * cellHeight;
		cornerX[0] = left;
		cornerX[1] = left + cellWidth;
		cornerX[3] = left + cellWidth;
		cornerX[2] = left;
		cornerY[0] = top;
		cornerY[1] = top;
		cornerY[3] = top + cellHeight;
		cornerY[2] = top + cellHeight;
	}

	public final void setBoardMode(boolean boardMode) {
		this.busy = boardMode;
		if (!this.busy) {
			boardImage = perspectiveBoardImage;
			boardWidth = (short) boardImage.getWidth();
			boardHeight = (short) boardImage.getHeight();
			boardLeft = (short) (this.centerX - boardWidth / 2);
			boardTop = (short) ((screenHeight - boardHeight - bottomBarHeight) / 2 + 19);
		} else {
			boardImage = flatBoardImage;
			boardWidth = (short) boardImage.getWidth();
			boardHeight = (short) boardImage.getHeight();
			boardLeft = (short) (byte) (screenWidth - boardImage.getWidth() >> 1);
			boardTop = (short) (byte) (screenHeight - boardImage.getHeight() - headerImage.getHeight() >> 1);
		}

		try {
			this.initTables(false, !flipped);
			if ((drawFlags & 8) == 0) {
				if ((displayFlags & 0x20) != 0) {
					this.setupTables(true, false);
				} else {
					this.setupTables(true, true);
				}
			} else {
				this.setupTables(true, true);
			}
		} catch (Exception e) {
		}

		boundsBottom = boardTop + boardHeight;
	}

	public final void drawDigit(byte column, byte row, int x, int y, boolean withLabels, Graphics g) {
		if (g == null) {
			return;
		}

		if (withLabels) {
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), x, y, 2,
					graphics);
			x += TextRenderer.glyphWidth;
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), x + avatarSheet.getWidth() / ProfileStore.avatarCount + TextRenderer.measureWidth(" ") - 2, y, 2, graphics);
		}

		int top = y - avatarSheet.getHeight() / 6;
		g.setClip(x, top + 4, avatarSheet.getWidth()
				/ ProfileStore.avatarCount - 2, avatarSheet.getHeight() / 3);
		int drawX = x - column * (avatarSheet.getWidth() / ProfileStore.avatarCount);
		int drawY = top - row * (avatarSheet.getHeight() / 3);

		g.drawImage(avatarSheet, drawX - 2, drawY + 4, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void drawSelector(byte index, int x, int y, boolean withLabels, Graphics g) {
		if (g == null) {
			return;
		}
		if (this.loadedSelector != index) {
			this.loadBoardImages(index);
			this.loadedSelector = index;
		}

		if (withLabels) {
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), x, y, 2,
					graphics);
			x += TextRenderer.glyphWidth;
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), x + 22, y, 2, graphics);
		}

		y -= 7;
		g.setClip(x, y, 15, 26);
		g.drawImage(selectorImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void loadSound(String path, byte index, boolean usePlayer) {
		try {
			if (usePlayer) {
				InputStream stream = this.getClass().getResourceAsStream(path);
				this.players[index] = Manager.createPlayer(stream, "audio/amr");
				this.players[index].realize();
				this.players[index].prefetch();
			} else {
				this.animators[index] = new Animator(path);
				switch (index) {
				case 0:
					this.animators[index].setLoopCount(-1);
					break;
				case 1:
					this.animators[index].setLoopCount(1);
					break;
				case 2:
					this.animators[index].setLoopCount(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playSound(byte index, boolean usePlayer) {
		try {
			if (hintsOn && !this.ready) {
				this.stopSounds();
				if (usePlayer) {
					this.players[index].start();
					this.currentPlayer = index;
				} else {
					this.animators[index].play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopSounds() {
		try {
			if (this.players != null && this.players[this.currentPlayer].getState() == Player.STARTED) {
				this.players[this.currentPlayer].stop();
			}

			for (byte i = 0; i < 3; ++i) {
				if (this.animators[i] != null && this.animators[i].isPlaying()) {
					this.animators[i].stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void fps() {
		if (this.fpsStart == 0L) {
			this.fpsStart = System.currentTimeMillis();
		}

		this.fpsNow = System.currentTimeMillis();
		if (this.fpsNow - this.fpsStart > 1000L) {
			this.fpsValue = this.fpsFrameCount;
			this.fpsStart = 0L;
			this.fpsFrameCount = 0;
		}

		graphics.setColor(255, 0, 0);
		graphics.drawString("FPS " + this.fpsValue + " Counter" + this.fpsFrameCount++, 10, 20, Graphics.TOP | Graphics.LEFT);
	}

	public final void startAnimation(int square) {
		animating2 = true;
		computeCellCorners(square);
		int row = square / 8;
		int col = square % 8;
		lightSquare = false;
		if (row % 2 == 0 && col % 2 == 0 || row % 2 != 0 && col % 2 != 0) {
			lightSquare = true;
		}

		int width = cornerX[1] - cornerX[0];
		if (cornerX[3] - cornerX[2] > width) {
			width = cornerX[3] - cornerX[2];
		}

		int height = cornerY[3] - cornerY[1];
		if (cornerY[0] - cornerY[2] > height) {
			height = cornerY[0] - cornerY[2];
		}

		int halfWidth = width / 2;
		int halfHeight = height / 2;
		int midX = halfWidth + cornerX[0];
		int midY = halfHeight + cornerY[0];
		animDuration = 50;
		animRemaining = animDuration;
		animX = midX;
		animY = midY - 3;
		this.animDx = -(animX - this.centerX) / 39.0F;
		this.animDy = -(animY - this.centerY) / 39.0F;
		activeSoundCount = 0;
	}

	public final void beginMove(byte square) {
		this.startAnimation(square);
		this.game.startTimer(40);
	}

	public final void loadBoardImages(byte index) {
		try {
			byte[] paletteData = null;
			InputStream in = this.getClass().getResourceAsStream("cmpak");
			byte wanted = (byte) (index + 1);
			// nine length-prefixed blocks; keep the one for this index
			for (byte block = 0; block < 9; block++) {
				int length = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16
						| (in.read() & 0xff) << 8 | in.read() & 0xff;
				if (wanted == block) {
					paletteData = new byte[length];
					new DataInputStream(in).readFully(paletteData, 0, length);
				} else {
					in.skip(length);
				}
			}

			for (byte block = 0; block < 2; block++) {
				int length = (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16
						| (in.read() & 0xff) << 8 | in.read() & 0xff;
				if (block == 0) {
					in.skip(length);
				} else {
					byte[] imageData = new byte[length];
					new DataInputStream(in).readFully(imageData, 0, length);
					int width = (imageData[0] & 0xff) << 8 | imageData[1] & 0xff;
					int height = (imageData[2] & 0xff) << 8 | imageData[3] & 0xff;
					selectorImage = null;
					selectorImage = createPaletteImage(width, height, 64, imageData, paletteData, 0, 0, 4, 0);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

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
				TextRenderer.drawTextWithBar(TextRenderer.getString(71), 20, 20,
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
				TextRenderer.drawTextWithBar(TextRenderer.getString(73), 20, opt1Y,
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
				TextRenderer.drawTextWithBar(TextRenderer.getString(72), 20,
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
				TextRenderer.drawTextWithBar(TextRenderer.getString(78),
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
	
		if (input.isKeyPressed((byte) 0)) {
			if (cursorRow2 > 0) {
				cursorRow2--;
			} else 
				cursorRow2 = 3;
		} else if (input.isKeyPressed((byte) 1)) {
			if (cursorRow2 < 3) {
				cursorRow2++;
			} else 
				cursorRow2 = 0;
		} else if (input.isKeyPressed((byte) 2)) {
	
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
		} else if (input.isKeyPressed((byte) 3)) {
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
				game.stop();
				dirty = false;
				confirming = false;
				menu.setItems( continueLabels, null, null, null);
				if (battle.getMode() == 1) {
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

			difficulty = 0;

			try {
				if (battle.getMode() == 0) {
					infoSelect = 0;
				} else {
					infoSelect = 1;
				}
			} catch (Exception e) {
				infoSelect = 1;
			}
		}
	}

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
			int barWidth = arrowImage.getWidth();
			int barHeight = screenHeight / 20;
			int filledWidth = animStep
			  * (arrowImage.getWidth() / 10);

			if (animStep >= 10) {
				filledWidth = barWidth;
			}

			g.setColor( 0x00FFFFFF); // draw the border
			g.drawRect(  x - 2,  y - 2,
			        barWidth + 4,  barHeight + 4);

			g.setColor( 0x00FF0000); // fill the progress bar

			g.fillRect(  x,  y,  filledWidth,
			         barHeight);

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

			int slideStep = (screenWidth - beatX) / 10;
			g.setClip(beatX + (52 - animStep) * slideStep + beatHalfWidth, centerY + arrowImage.getHeight() / 2 + screenHeight / 23, beatImage.getWidth() / 2, beatImage.getHeight());
			g.drawImage(beatImage, beatX + (52 - animStep) * slideStep,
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
			input.clearKeys();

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
