import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
		implements Runnable {

	private static String titleText = "";
	private static String subtitleText = "";
	private static String bodyText = "";
	private static String footerText = "";
	private static String whiteName = "";
	private static String blackName = "";
	private static String resultText = "";
	private static String scoreText = "";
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
	protected byte[] stateStack;
	protected byte stackTop;
	public static byte flags = 0;
	protected static byte displayFlags = 67;
	protected static byte drawFlags = 2;
	private static BattleState battle;
	public boolean busy3 = false;
	private static byte selectedSlot;
	private static byte[] bitIndexTable;
	private static byte cachedIndex;
	public static boolean soundOn;
	public static boolean vibrateOn;
	public static byte volumeLevel;
	public static int tickCount = 0;
	public static boolean fullScreen = false;
	public static boolean boardFlipped = false;
	public static boolean showHints = false;
	public static byte playerColor;
	public static short moveFrom;
	public static short moveTo;
	private static boolean moveReady;
	private static short lastMove;
	private static boolean checkShown = false;
	private static byte animState = -1;
	private static byte animFrom;
	private static byte animTo;
	private static byte animPiece;
	private static boolean capturePending;
	private static byte captureRow;
	private static byte captureCol;
	private static byte capturedPiece;
	private static boolean castling;
	private static boolean enPassant;
	private static byte promoteRow;
	private static byte promoteCol;
	private static byte promotePiece;
	private static byte kingRow;
	private static byte kingCol;
	private static byte checkRow;
	private static byte checkCol;
	protected static byte borderWidth = 3;
	protected static byte borderHeight = 5;
	private static short[] tileX;
	private static short[] tileY;
	private static short[] tileTargetX;
	private static short[] tileTargetY;
	private static short offsetX;
	private static short offsetY;
	private static short scrollX;
	private static short scrollY;
	private static byte[] boardData;
	private static byte boardCursor;
	private static int[] lightColors;
	private static int[] darkColors;
	private static byte[] pieceTypes;
	private static String errorText = "";
	int scrollPos = 0;
	int scrollMax = 0;
	public static byte cellWidth = 0;
	public static byte cellHeight = 0;
	Image splashImage = null;
	public static ProfileStore catalog = new ProfileStore();
	public InputHandler input = null;
	public static int barSpacing = 3;
	public static int bottomMargin = 3;
	public static int cursorLimit = 7;
	public byte cursorRow = -1;
	public byte cursorCol = -1;
	public static String statusText = "";
	private static byte blinkRate = 10;
	private static Image logoImage = null;
	private static byte logoFrame;
	private static byte logoDelay;
	private static Image arrowUpImage;
	private static Image arrowDownImage;
	private static Image arrowLeftImage;
	private static Image arrowRightImage;
	public boolean showFps = false;
	public boolean promptVisible = false;
	public boolean waitingInput = false;
	public boolean dialogVisible = false;
	public byte pageIndex = 1;
	private static byte pageCount = 1;
	private static int menuState = -1;
	private static int menuColumns = 2;
	private static Image frameImage = null;
	private static Image cursorImage = null;
	private static Image selectionImage = null;
	MenuList menu;
	public MenuScreen menuScreen = null;
	public static String[] menuLabels;
	public static String[] optionLabels = null;
	public static String[] levelLabels = null;
	public static String[] saveLabels = null;
	public static String[] loadLabels = null;
	public static String[] settingLabels = null;
	public static String[] continueLabels = null;
	public static String[] helpLabels = null;
	public String[] pageLines = null;
	public String[] creditLines = null;
	public String[] rulesLines = null;
	private byte menuCursor = 0;
	private byte menuTop = 0;
	private byte menuCount = 0;
	public MenuList optionsMenu;
	private int scrollTimer = 0;
	private String editText;
	int blinkTimer = 0;
	boolean blinkOn = false;
	boolean confirmYes = true;
	public MenuList confirmMenu;
	private String[] slotNames = new String[4];
	private static byte maxNameLength = 40;
	private static byte[] slotStates;
	private static byte[] slotFlags;
	private static int selectedSave = -1;
	private static int gridSize = 8;
	private static int pieceKinds = 6;
	private static int levelStep = 1;
	private static int levelCount;
	private static byte itemHeight = 12;
	private static byte visibleItems = 5;
	private static byte firstVisible;
	private static String[] menuItems = {"Continue", "New Game", "MultiPlayer", "Load", "Save", "How to play", "Settings",
			"Credits", "Chess Rules", "Exit"};
	private static int menuWidth;
	private static int menuHeight;
	private static byte lastMode = 1;
	private boolean isFirstOption = true;
	private static int keyHoldTime;
	protected static byte inputLock = 1;
	String puzzleFile = null;
	private static byte bestMoveRow;
	private static byte bestMoveCol;
	private static byte bestMovePiece;
	public static byte dialogType;
	private static int headerHeight = 38;
	private static int footerHeight;
	private static String[] dialogLines = null;
	private static String[] hintLines = null;
	private static byte[] dialogStates = {9, 14, 23, 28};
	private static String dialogTitle = "";
	private static String dialogBody = "";
	private static String leftButtonText = "";
	private static String hintText = "";
	private static String centerText = "";
	private static byte dialogCursor = 0;
	private static byte dialogScroll = 0;
	public byte difficulty = 0;
	public String lineOne = null;
	public String lineTwo = null;
	public String lineThree = null;
	public String lineFour = null;
	public static boolean gameSaved;
	public boolean animations = true;
	public boolean busy = false;
	public boolean editMode = false;
	public boolean editFlag = true;
	public boolean confirmMode = false;
	public static boolean soundLoaded;
	private static boolean imagesLoaded;
	private static String loadedName;
	private static Image pieceImage;
	private static Image boardImage;
	private static Image iconImage;
	private static Image markerImage;
	private static Image highlightImage;
	private static Image shadowImage;
	private static byte animKind;
	private static byte animCounter;
	private static byte animSide;
	private static int highlightColor;
	private static byte highlightCount;
	private static byte highlightStep;
	private static short colorStepR;
	private static short colorStepG;
	private static short colorStepB;
	Image leftImage = null;
	Image rightImage = null;
	public static byte menuMode;
	int boxX = 0;
	int boxY = 0;
	int boxW = 0;
	int boxH = 0;
	String enteredText = "";
	public static byte persistFlags;
	private static InputStream resourceStream;
	private static Class resourceClass;
	private static int readPos;
	private static int readLength;
	private static byte[] readBuffer;
	int bufferCapacity = 0;
	private static int[] crcTable;
	private static int crcValue;
	private static int chunkOffset;
	private static int chunkLength;
	private static byte[] paletteChunk;
	private static byte[] pngHeader;
	private static byte[] pngTrailer;
	int lastRandom = 0;
	private Random random = new Random(System.currentTimeMillis());
	private static byte effectCount;
	private static byte[] effectType;
	private static byte[] effectX;
	private static byte[] effectY;
	private static byte[] effectDx;
	private static byte[] effectDy;
	private static byte[] effectLife;
	private static byte[] effectColor;
	private static byte[] effectSize;
	private static byte[] effectDelay;
	private static short[] effectPosX;
	private static short[] effectPosY;
	private static byte[] effectFrame;
	protected static byte effectMode;
	private static byte[] lineWidths;
	private static byte lineCount;
	private static byte[] lineStarts;
	private static byte[] lineEnds;
	private static byte[] lineColors;
	private static StringBuffer[] lineText;
	private static byte[] glyphWidths;
	private static byte[] glyphOffsets;
	private static byte[] glyphRows;
	private static byte[] glyphCols;
	private static byte[] glyphMap;
	private static int[] glyphColors;
	private static int[] glyphShades;
	private static byte[] cellKinds;
	private static byte[] cellStates;
	private static byte glyphCount;
	private static byte[] cellOrder;
	private static short[] cellX;
	private static short[] cellY;
	private static short[] cellTargetX;
	private static short[] cellTargetY;
	private static byte[] imageFlags;
	private static Image[] images;
	protected static byte moveSource;
	protected static byte moveTarget;
	protected static byte movePiece;
	protected static short moveScore;
	protected static short bestScore;
	protected static String moveNotation;
	long lastTick = 0L;
	boolean tickPending = false;
	byte animStep = 0;
	byte animDir = 0;
	byte animRow = 0;
	byte animCol = 0;
	byte targetRow = 0;
	byte targetCol = 0;
	byte sourceRow = 0;
	byte sourceCol = 0;
	GameSession session;
	String[] choiceLabels = null;
	byte choiceIndex = -1;
	byte choiceCount = -1;
	String choiceTitle = null;
	boolean choiceMade = false;
	byte pendingChoice = -1;
	SaveSlot[] saveSlots = new SaveSlot[3];
	public Player[] players = null;
	public byte volume = 6;
	long startTime = 0L;
	long lastFrameTime = 0L;
	int fpsFrames = 0;
	int fpsValue = 0;
	public static int animFrames;
	public static int animTotal;
	public static boolean animating2;
	public static boolean animTileLight;
	public static int activeSoundCount;
	byte activeCommand = -1;
	public static int animX;
	public static int animY;
	float animSpeedX = 0.0F;
	float animSpeedY = 0.0F;
	int animDistance = 0;
	int beatX;
	int beatY;
	int beatWidth;
	int beatHeight;

	static {
		int[] palette = {1470399, 9962353, 582771, 15205380, 1202007, 16448260, 656227, 15564853};
		gameSaved = false;
		loadedName = "";
		pieceImage = null;
		boardImage = null;
		iconImage = null;
		markerImage = null;
		highlightImage = null;
		shadowImage = null;
		animKind = -1;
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
		images = new Image[105];
		animFrames = 30;
		animTotal = 30;
		animating2 = false;
		animTileLight = true;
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
				if(input.checkAction((byte) 5, (byte) 4))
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
					if (promptVisible) {
						drawPrompt();
						break;
					}
					if (dialogVisible) {
						drawDialog();
						break;
					}
					drawMessageBox(TextRenderer.getString(19), TextRenderer.getString(20), 9, 9, 108, 83);
					TextRenderer.drawText(TextRenderer.getString(34),
							centerX - TextRenderer.measureWidth(TextRenderer.getString(34)) / 2, 8, 2, graphics);
					menu.draw(graphics);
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
				handleMainInput();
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
					if (fullScreen) {
						dialogType = 9;
						centerText = TextRenderer.getString(67);
					} else {
						dialogType = 10;
						centerText =
								TextRenderer.getString(68);
					}
					leftButtonText = TextRenderer.getString(21);
					hintText = "";
					drawPanel(boxX, boxH, boxY, boxW);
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
					input.clearInput();
				}

				break;

			case 35:
				repaintScene();
				if ((inputLock & 32) != 0) {
					dialogType = 8;
					leftButtonText = TextRenderer.getString(21);
					hintText = "";
					centerText = "";
					drawPanel(boxX, boxH, boxY, boxW);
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
								 drawFps();
							 }
							 TextRenderer.drawLabel(TextRenderer.getString(19), graphics);
						 } else {
							 resetGame();
						 }
					 }
				 }

			if (graphics != null && showFps) {
				drawFps();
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
			 clearState();
			 showMainMenu();
		 }
		 input.clearInput();
	}

	public final void showMainMenu() {
		stackTop = 2;
		
		stateStack[stackTop] = 6;
		menu.open(menuLabels, null, TextRenderer.getString(19), "");
		battle.cursorColumn = 0;
		battle.cursorLine = 0;
		BattleState.start(0);
		busy = false;
		
		setBoardMode(busy);

		if (busy) {
			continueLabels[0] = TextRenderer.getString(35);
		} else {
			continueLabels[0] = TextRenderer.getString(36);
		}
		input.clearInput();
	}

}
