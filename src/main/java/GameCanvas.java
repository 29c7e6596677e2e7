/*
 * Runs every screen of a chess game on a MIDP canvas with a fixed 176 by 208 logical screen. A
 * byte stack of screen states is read by two passes. run() handles keys and game logic about every
 * 10 ms, and paint() draws. Most per-screen methods serve both passes by testing bit 32 of flags,
 * which paint sets only while its state switch runs. Each move travels through the 17-byte
 * moveInfo record, copied to and from BattleState.moveBuffer. States 29, 30, 28, 27, 31 and 32 are
 * then pushed in turn to animate, commit, promote and report the move. Perspective-board sprites
 * move by per-sprite command strings that applyCommand queues and updateAnimations plays on eight
 * effect slots, and sprite images are built at load time as in-memory indexed PNGs from a packed
 * resource.
 */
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

	/**
	 * Display name of the first player. refreshDialog refreshes it from the selected profile slot
	 * each time the setup dialog is drawn, and the HUD, the result messages and the check message
	 * use it.
	 */
	private static String playerOneName = "";
	/**
	 * Display name of the second side. refreshDialog sets it to the target profile's name in
	 * two-player mode (mode 2) and to a fixed language entry otherwise.
	 */
	private static String playerTwoName = "";
	/**
	 * Piece names read from language entries 0 to 5 during initialization. animateCapture passes
	 * them to the battle info, the check message uses kingName, and promotionNames reuses four of
	 * them.
	 */
	private static String kingName = "";
	private static String queenName = "";
	private static String bishopName = "";
	private static String knightName = "";
	private static String rookName = "";
	private static String pawnName = "";
	/**
	 * The owning MIDlet, used here only to end the application from the error and exit screens.
	 */
	private static Main mainMidlet;
	/**
	 * Off-screen image the size of the logical screen, created during initialization. Once it
	 * exists all drawing goes into it, and paint copies it to the real screen in one centred call.
	 */
	private static Image backBuffer = null;
	/**
	 * Shared drawing target of every helper. paint points it at the back buffer's Graphics, or at
	 * the screen's when there is no buffer, before any state draws.
	 */
	private static Graphics graphics;
	/**
	 * Logical screen size, set to 176 by 208 in the initialization state and used by every layout
	 * computation and clip reset.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Centre of the logical screen, half of screenWidth and screenHeight, used to centre dialogs,
	 * text and the back buffer.
	 */
	public int centerX;
	public int centerY;
	/**
	 * Battle cut-scene renderer. It is started on a capture or at the end of a game and driven
	 * frame by frame from paint while inBattle is set.
	 */
	public Board game;
	/**
	 * True while the battle cut-scene plays. handleMainMenu, updateBattle and drawPanel return
	 * early while it is set, and paint draws the scene after the state's own drawing.
	 */
	public static boolean inBattle = false;
	/**
	 * Set by pushScreen when the canvas is hidden or paused. run then keeps the running clock in
	 * savedClock, and playSound stays silent until popScreen clears the flag.
	 */
	public boolean interrupted = false;
	/**
	 * Whether any of the four save slots of the current profile holds a game. Without one, the
	 * load screen shows a message instead of slot details.
	 */
	public boolean hasSavedGames = false;
	/**
	 * Set when the pause state was pushed outside a game state. The pause state then neither draws
	 * nor reads keys, and popScreen removes the pause entry again.
	 */
	public boolean resumeOnShow = false;
	/**
	 * Clock value kept across an interruption. run stores the paused side's clock here, and the
	 * next start of that clock resumes from it instead of zero and then resets it to 0.
	 */
	public int savedClock = 0;
	// stack of screen states; the top entry drives the main loop
	protected byte[] stateStack;
	/**
	 * Index of the current top state in stateStack. The array has room for 39 entries, and every
	 * push and pop is a plain change of this index.
	 */
	protected byte stackTop;
	/**
	 * Bit 32 set: the current pass draws the screen; clear: it handles input.
	 */
	public static byte flags = 0;
	// Bit 32 swaps the direction of the cursor keys on the board.
	protected static byte displayFlags = 67;
	/**
	 * Game display bits. Bit 8 is set for games against the engine and bit 32 for two-player
	 * games. Bit 64 shows the check arrow, bit 16 shifts that arrow by one pixel, and bit 2 draws
	 * bannerText under the board. popScreen clears bit 128.
	 */
	protected static byte drawFlags = 2;
	/**
	 * Engine and game-record facade. Commands go through its moveBuffer array: a command code is
	 * written to element 0, process is called, and the reply is read back from the same array.
	 */
	private static BattleState battle;
	/**
	 * When false, leaving the loading phase lowers lastMenuIndex by one. drawPanel clears it after
	 * a finished game.
	 */
	public boolean busy3 = false;
	/**
	 * Sprite slot picked on the board with a confirm key, or -1. While it is set, the next confirm
	 * tries to move that piece to cursorSquare.
	 */
	private static byte selectedSprite;
	/**
	 * Board square (0 to 63) of each of the 32 piece sprites, or -1 once the piece has been taken.
	 * findCell searches this array to map a square back to its sprite.
	 */
	private static byte[] spriteSquare;
	/**
	 * Sprite slot placed right after the 32 pieces. It is drawn with the shield image and spins
	 * over a pawn while the pawn is promoted.
	 */
	private static byte effectSprite;
	/**
	 * Chooses which side player one holds. It sets how engine scores map to the two players, the
	 * start squares of king and queen, which sheet row the flat view uses and who moves first.
	 */
	public static boolean flipped;
	/**
	 * True while the local player may select and move pieces, false while the engine is to move.
	 */
	public static boolean playerTurn;
	/**
	 * Side whose move it is, 0 or 6. These are the same offsets that separate the two sides' piece
	 * codes in spritePiece.
	 */
	public static byte sideToMove;
	/**
	 * Top state seen in the previous pass of run. Comparing it with the current top detects a turn
	 * state being entered or left, which starts or stops the matching clock.
	 */
	public static int lastState = 0;
	/**
	 * Set when a check or a game result is reported. It selects dialog type 9 over 10 in the
	 * result panels and enables the check arrow.
	 */
	public static boolean kingInCheck = false;
	/**
	 * Guards that let the check sound and the result sound play once per report. They are cleared
	 * whenever a new report is set up.
	 */
	public static boolean checkSoundPlayed = false;
	public static boolean resultSoundPlayed = false;
	/**
	 * Side found in check at the last check report. It chooses the name in the message and decides
	 * whether the arrow is drawn.
	 */
	public static byte checkedSide;
	/**
	 * Screen position of the check arrow, placed 22 pixels above the king's square given in
	 * moveInfo[16].
	 */
	public static short checkMarkX;
	public static short checkMarkY;
	/**
	 * Direction of the move being played. True for a newly made or re-played move, false when
	 * stepping back. It reverses the order of the states that state 29 expands.
	 */
	private static boolean forwardMove;
	/**
	 * Number of half-move steps still to run in state 37. It is set to 2 so one request steps over
	 * a move of each side, and cleared when the engine reports no further step.
	 */
	private static short pendingSteps;
	/**
	 * True once the player has confirmed a promotion piece, and kept true while handlePromotion
	 * swaps the sprite. It stops the choice panel from being redrawn.
	 */
	private static boolean promotionChosen = false;
	/**
	 * Sprite slot being promoted in handlePromotion, or the hidden slot reused by state 32 for the
	 * piece it places.
	 */
	private static byte promotionSprite = -1;
	/**
	 * Sprite standing on the destination square when a move is animated. State 28 hides it and
	 * clears its square once the animation has finished.
	 */
	private static byte capturedSprite;
	/**
	 * Sprite and destination of the move last animated, committed to spriteSquare in state 28.
	 */
	private static byte movingSprite;
	private static byte landingSquare;
	/**
	 * An en passant move is in progress. The pawn is animated onto the taken pawn's square, and
	 * state 28 then moves it to passantTo.
	 */
	private static boolean enPassantFlag;
	private static byte passantFrom;
	private static byte passantTaken;
	private static byte passantTo;
	/**
	 * A castling animation is in progress. Forward is a castle being made or replayed, back one
	 * being undone, so king and rook queue their steps in opposite orders.
	 */
	private static boolean castleForward;
	private static boolean castleBack;
	/**
	 * Alternates between 0 and 1 on each drawn frame so the selection brackets bounce by one
	 * pixel.
	 */
	private static byte markBounce;
	/**
	 * Panel tile measures cached by drawPanel and drawTwoButtonPanel between measuring the images
	 * and tiling them.
	 */
	private static byte innerTileHeight;
	/**
	 * Squares and sprites of king and rook during castling, read by animateMove and committed in
	 * state 28.
	 */
	private static byte kingFrom;
	private static byte kingTo;
	private static byte kingSprite;
	private static byte rookFrom;
	private static byte rookTo;
	private static byte rookSprite;
	/**
	 * Army colour index of each side, which selects the palette the sprite images are built with.
	 * The second side usually gets ProfileStore.opponentColors of the first, but a second profile
	 * keeps its own colour when it differs.
	 */
	protected static byte playerOneColor = 3;
	protected static byte playerTwoColor = 5;
	/**
	 * Screen x of the sprite anchor on each of the 64 squares of the perspective board.
	 * setupTables fills it and mirrors it when the board is turned.
	 */
	private static short[] squareScreenX;
	/**
	 * Screen y of the sprite anchor for each of the 8 board rows.
	 */
	private static short[] rowY;
	/**
	 * Corner x coordinates of the perspective grid, 9 points per line for 9 lines. The first
	 * corner of square s is at index s + s / 8, as computeCellCorners uses it.
	 */
	private static short[] gridX;
	/**
	 * Y coordinate of each of the 9 grid lines of the perspective board.
	 */
	private static short[] gridY;
	/**
	 * Position and size of the current board image. setBoardMode sets them, and setupTables adds
	 * boardLeft and boardTop to every table value.
	 */
	private static short boardLeft;
	private static short boardTop;
	private static short boardWidth;
	private static short boardHeight;
	// Target cells of the selected piece, filled downward from index 24 and ended by -1.
	private static byte[] targetSquares;
	//currently selected position of the game cursor
	private static byte cursorSquare;
	/**
	 * Four corners of the last cell computed by computeCellCorners. Corners 0 and 1 lie on one
	 * edge and 2 and 3 on the opposite edge, so 0, 1, 3, 2 walks around the cell.
	 */
	private static int[] cornerX;
	private static int[] cornerY;
	// Description of the move being made.
	private static byte[] moveInfo;
	/**
	 * Message shown by error state 0.
	 */
	private static String errorText = "";
	/**
	 * Engine scores shown in the HUD, taken from engine sides 0 and 1 and mapped to the players
	 * according to flipped.
	 */
	int playerOneScore = 0;
	int playerTwoScore = 0;
	/**
	 * Row of the avatar sheet drawn for each player. The move, capture and check code sets 0, 1 or
	 * 2 depending on who captured, gave check or is to move.
	 */
	public static byte playerOneFace = 0;
	public static byte playerTwoFace = 0;
	Image selectorImage = null;
	/**
	 * Profile store shared by all screens. It holds names, colours, avatars, saved games and
	 * statistics for each profile slot.
	 */
	public static ProfileStore catalog = new ProfileStore();
	public InputHandler input = null;
	/**
	 * Horizontal inset of the button labels from a panel's edges.
	 */
	public static int barSpacing = 3;
	/**
	 * Y position of the bottom labels. Initialization rewrites it as screenHeight minus the glyph
	 * height minus its initial value of 3.
	 */
	public static int labelY = 3;
	/**
	 * Y position of screen titles.
	 */
	public static int titleY = 7;
	public byte lastCapturedSprite = -1;
	public byte lastCapturedSquare = -1;
	/**
	 * Text that paint clears at the end of each frame; the out-of-memory handlers store the error
	 * text here.
	 */
	public static String statusText = "";
	/**
	 * Base spacing used to size the scrolling text screen in loadImages.
	 */
	private static byte lineHeight = 10;
	/**
	 * Panel motif tiled along the bottom bar of panels. It being null tells loadImages that the
	 * shared images are not loaded yet.
	 */
	private static Image barImage = null;
	private static byte tileWidth;
	private static byte barHeight;
	private static Image panelTopTile;
	private static Image leftCapImage;
	private static Image panelBottomRight;
	private static Image panelInnerTile;
	public boolean showFps = false;
	public boolean dirty = false;
	public boolean autoSaved = false;
	public boolean confirming = false;
	public byte quitChoice = 1;
	/**
	 * Sub-step of the loading phase in runStartupScreen. Step 0 only moves on to 1. Step 1 builds
	 * the tables and menus, step 2 loads sounds and sprite images, and any later step loads the
	 * shield image and the animation tables.
	 */
	private static byte pageCount = 1;
	/**
	 * Startup phase. -1 runs the splash, 0 asks about sound, 1 shows the title, 2 picks a profile
	 * and 3 loads; any higher value opens the main menu on the next pass.
	 */
	private static int menuState = -1;
	/**
	 * Fill of the progress bar in percent. loadNextBlock adds small steps and sets it to 100 when
	 * every image exists, and 100 also stops loadNextBlock from loading more.
	 */
	private static int loadProgress = 2;
	private static Image logoImage = null;
	private static Image beatImage = null;
	private static Image arrowImage = null;
	Menu menu;
	public MenuScreen menuScreen = null;
	/**
	 * Main menu entries, built once in the loading phase from language entries.
	 */
	public static String[] menuLabels;
	/**
	 * Item lists of the sub-menus. Each is built on first use and reused afterwards.
	 */
	public static String[] gameModeItems = null;
	public static String[] optionItems = null;
	public static String[] arcadeItems = null;
	public static String[] puzzleNames = null;
	public static String[] situationNames = null;
	/**
	 * The seven pause menu entries. The pause state maps index 0 to the board view toggle, 1 to
	 * animations, 2 and 3 to stepping back and forward, 4 to sound, 5 to saving and 6 to the quit
	 * dialog.
	 */
	public static String[] pauseMenuItems = null;
	public static String[] twoPlayerModeItems = null;
	/**
	 * Item lists of the three statistics menu levels, built when the statistics menu is first
	 * opened.
	 */
	public String[] statsPlayerItems = null;
	public String[] statsModeItems = null;
	public String[] statsTwoPlayerModeItems = null;
	/**
	 * Sub-step of the profile screens: 0 builds the list, 1 browses it, 2 edits an entry.
	 */
	private byte menuCursor = 0;
	/**
	 * Avatar index being edited in the profile entry form, 0 to ProfileStore.avatarCount - 1.
	 */
	private byte menuScroll = 0;
	/**
	 * Colour index being edited in the profile entry form, 0 to 4.
	 */
	private byte menuPage = 0;
	/**
	 * List of the five profile slots shown by runProfileScreen.
	 */
	public Menu dialogView;
	/**
	 * Focused row of the profile entry form: 0 name, 1 colour, 2 avatar, 3 confirm.
	 */
	private int profileRow = 0;
	/**
	 * Five-character name being edited. setEntry starts it as "AAAAA" for an empty slot, and
	 * drawEntry replaces one character at a time.
	 */
	private String dialogText;
	/**
	 * Position of the edited character in dialogText, 0 to 4.
	 */
	int cursorColumn = 0;
	/**
	 * True while the delete-profile question is open.
	 */
	boolean selecting = false;
	/**
	 * Highlighted answer of the yes/no questions; true selects the first option.
	 */
	boolean confirmYes = true;
	/**
	 * List of the other four profile slots offered as the second player.
	 */
	public Menu infoView;
	/**
	 * Names of the four profile slots other than player one's, in slot order.
	 * runSecondPlayerScreen maps a list index back to a slot by adding one at or after
	 * selectedSlot.
	 */
	private String[] fieldValues = new String[4];
	/**
	 * Offset in spriteImages from an image of the first side to the same image of the second side.
	 */
	private static byte playerTwoImageOffset = 40;
	/**
	 * Palettes of the two armies, read before any sprite image is built. createPaletteImage uses
	 * 64 colours of 3 bytes from each.
	 */
	private static byte[] playerOnePalette;
	private static byte[] playerTwoPalette;
	/**
	 * Index in spriteImages of the next image loadNextBlock builds, or -1 while the palettes have
	 * not been read yet.
	 */
	private static int blockIndex = -1;
	/**
	 * Resource entry holding the next image's pixels. The images follow the palette entries and
	 * start at entry 8.
	 */
	private static int blockStep = 8;
	/**
	 * Distance from the image just built to its mirrored copy. It cycles 6, 4, 2, so source images
	 * 2, 3 and 4 fill slots 8, 7 and 6.
	 */
	private static int paddingX = 6;
	/**
	 * Size of the image being built, read from the first four bytes of its entry.
	 */
	private static int imageWidth = 1;
	private static int imageHeight;
	/**
	 * Height of header text, set to the font's glyph height during initialization.
	 */
	private static byte headerHeight = 12;
	private static byte visibleItems = 5;
	private static byte hoverRow;
	/**
	 * Only the length of this array is read, to derive lastMenuIndex.
	 */
	private static String[] menuItems = {"Continue", "New Game", "MultiPlayer", "Load", "Save", "How to play", "Settings",
			"Credits", "Chess Rules", "Exit"};
	private static int lastMenuIndex;
	/**
	 * Y of a panel's bottom bar. The panel drawers compute it and place the button labels from it.
	 */
	private static int barY;
	/**
	 * Step of the new-game dialog drawn by refreshDialog: 1 level choice, 2 coin toss, 3 and 4 who
	 * starts, 5 game information, 6 start the game.
	 */
	private static byte setupStep = 1;
	/**
	 * Coin side picked in the toss dialog. Only the message uses it; the outcome comes from
	 * randomInt.
	 */
	private boolean coinHeads = true;
	/**
	 * Highlighted choice in the level picker (0 to 2) or in the promotion picker (0 to 3).
	 */
	private static int dialogChoice;
	/**
	 * Input and dialog lock bits. Bit 32 means a modal report waits for confirmation, bits 2, 4
	 * and 8 block the main menu and options input, and bit 1 is set after a finished game.
	 */
	protected static byte inputLock = 1;
	/**
	 * Resource path of the chosen arcade puzzle or situation, loaded into battle by refreshDialog.
	 */
	String puzzleFile = null;
	/**
	 * Tile counters shared by the two panel drawers.
	 */
	private static byte tileColumn;
	private static byte tileRows;
	private static byte bestMovePiece;
	/**
	 * Kind of panel drawn and handled by drawPanel. 2 and 100 pick a level, 3 a promotion piece,
	 * and 101 is the coin toss. 102 to 104 give start information, 8 reports check, 9 ends a game
	 * with an animation, 10 and 11 report other results, and -1 means none.
	 */
	public static byte dialogType;
	/**
	 * Height kept free under the perspective board when centring it.
	 */
	private static int bottomBarHeight = 38;
	/**
	 * Y just below the board, where the HUD's black fill starts.
	 */
	private static int boundsBottom;
	/**
	 * Names of the three levels, built the first time the level picker is drawn.
	 */
	private static String[] levelNames = null;
	/**
	 * Names of the four promotion choices, in the same order as promotionAnims.
	 */
	private static String[] promotionNames = null;
	/**
	 * Base animation of each promotion choice, as setupSprite assigns them to piece kinds 1, 4, 3
	 * and 2. handlePromotion maps the chosen value back to its kind.
	 */
	private static byte[] promotionAnims = {9, 14, 23, 28};
	/**
	 * Strings of the current panel: the title, the wrapped body and the two button labels. A
	 * button label is drawn as an icon when the font has one for it.
	 */
	private static String dialogTitle = "";
	private static String messageText = "";
	private static String leftButtonText = "";
	private static String rightButtonText = "";
	private static String panelTitle = "";
	/**
	 * Frame of the game-end animation in dialog type 9. It stops at the last frame of animation
	 * 41.
	 */
	private static byte animationFrame = 0;
	/**
	 * Pass counter that advances animationFrame every third pass.
	 */
	private static byte dragTo = 0;
	/**
	 * Save slot highlighted in the load and save screens, 0 to 3.
	 */
	public byte saveSlot = 0;
	/**
	 * Cached text lines of the highlighted save slot. Setting savedLevelLine to null makes the
	 * load screen rebuild all four.
	 */
	public String savedModeLine = null;
	public String savedLevelLine = null;
	public String actionLabel = null;
	public String footerLabel = null;
	/**
	 * Sound switch. While off, playSound does nothing, and switching it off stops any playing
	 * sound.
	 */
	public static boolean soundOn;
	/**
	 * When false, or in flat view, captures and game ends skip the battle cut-scene.
	 */
	public boolean animations = true;
	/**
	 * True for the flat top-down board, false for the perspective board with animated sprites.
	 */
	public boolean flatView = false;
	/**
	 * The options screen shows its question about clearing the saved games.
	 */
	public boolean editMode = false;
	/**
	 * Highlighted answer of that question.
	 */
	public boolean editFlag = true;
	/**
	 * A profile was just confirmed, and showProgressBar is rebuilding the sprite images with the
	 * new colours.
	 */
	public boolean confirmMode = false;
	public static boolean fullScreen;
	private static boolean isInputBlocked;
	/**
	 * Text drawn under the board while drawFlags bit 2 is set.
	 */
	private static String bannerText;
	/**
	 * Image of the current board, either the perspective or the flat one, chosen by setBoardMode.
	 */
	private static Image boardImage;
	private static Image backgroundImage;
	private static Image flatBoardImage;
	private static Image perspectiveBoardImage;
	/**
	 * Flat-view piece sheet of six columns by two rows, and the avatar sheet of one column per
	 * avatar and three rows of faces.
	 */
	private static Image pieceImage;
	private static Image avatarSheet;
	/**
	 * Step of handlePromotion's sprite swap, -1 while idle.
	 */
	private static byte animState;
	/**
	 * Piece kind the promoted sprite becomes.
	 */
	private static byte animKind;
	/**
	 * Side offset, 0 or 6, of the promoted piece, taken from the pawn before it is replaced.
	 */
	private static byte animSide;
	/**
	 * Colour of the highlight layer stored from index 33 of targetSquares.
	 */
	private static int highlightColor;
	/**
	 * Base RGB of the shaded highlight layer; each shade step adds colorStepR, colorStepG and
	 * colorStepB.
	 */
	private static final int LR = 0x4f;
	private static final int LG = 0x86;
	private static final int LB = 0;
	/**
	 * Number of squares in the shaded layer, and the shade its first square starts with.
	 */
	private static byte highlightCount;
	private static byte highlightStep;
	private static short colorStepR;
	private static short colorStepG;
	private static short colorStepB;
	Image thinkingImage = null;
	Image hudImage = null;
	/**
	 * Height of panel header text, copied from headerHeight while a panel draws.
	 */
	public static byte fontHeight;
	/**
	 * Layout of the current message panel, computed by setMessage.
	 */
	int panelX = 0;
	int messageWidth = 0;
	int messageHeight = 0;
	int messageY = 0;
	String messageBody = "";
	/**
	 * State 37 clears bit 1 when a step finds nothing more to play, unless displayFlags bit 128
	 * was set, which is then cleared instead.
	 */
	public static byte persistFlags;
	/**
	 * Open stream on the packed resource "cmpak". loadEntry reads its length-prefixed entries in
	 * order.
	 */
	private static InputStream resourceStream;
	private static Class resourceClass;
	/**
	 * Index of the entry at the stream's current position, 0 right after opening.
	 */
	private static int entryIndex;
	/**
	 * Length of the entry last read into readBuffer.
	 */
	private static int dataLength;
	/**
	 * Holds the last entry read. It is replaced by a larger fixed-size buffer when an entry does
	 * not fit.
	 */
	private static byte[] readBuffer;
	int bufferCapacity = 0;
	/**
	 * CRC-32 table built in the static initializer and used for the PNG chunk checksums.
	 */
	private static int[] crcTable;
	/**
	 * Write position in pngBuffer, and start of the chunk whose CRC is computed next.
	 */
	private static int writePos;
	private static int chunkStart;
	/**
	 * Byte count estimated for the PNG being built.
	 */
	private static int pngSize;
	/**
	 * Reusable buffer in which createPaletteImage assembles each PNG.
	 */
	private static byte[] pngBuffer;
	/**
	 * Fixed PNG prefix and suffix placed around each image. The zero bytes inside the header are
	 * later filled with width and height.
	 */
	private static byte[] pngHeader;
	private static byte[] pngTrailer;
	/**
	 * Current size of pngBuffer.
	 */
	int pngBufferCapacity = 0;
	/**
	 * Seeded with the current time and read only through randomInt.
	 */
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Number of free entries among the 8 effect slots.
	 */
	private static byte activeEffects;
	/**
	 * Sprite served by each effect slot, -1 when the slot is free.
	 */
	private static byte[] effectSlot;
	/**
	 * Command code being run in each slot.
	 */
	private static byte[] effectType;
	/**
	 * Steps left in each slot: turn steps, walk steps, or 1 for a one-shot animation.
	 */
	private static byte[] effectSteps;
	/**
	 * Per-step change in each slot: the turn direction for turns, the pixel step for walks, or the
	 * frame count for one-shot animations.
	 */
	private static byte[] effectDx;
	private static byte[] effectDy;
	/**
	 * Extra-pixel counters of a walk, which spread the remainder of each axis over the steps. The
	 * Max arrays hold the values the counters reload from.
	 */
	private static byte[] effectRepXCount;
	private static byte[] effectRepYCount;
	private static byte[] effectRepXMax;
	private static byte[] effectRepYMax;
	/**
	 * Walk target in each slot. effectX also counts down a wait command.
	 */
	private static short[] effectX;
	private static short[] effectY;
	/**
	 * Walk direction bits of each slot: 1 when x decreases, 2 when y decreases.
	 */
	private static byte[] effectDirFlags;
	/**
	 * Sprite system bits. Bit 4 is set once the sprite arrays exist, bit 8 while any command is
	 * queued or running, and bit 2 keeps the draw order sorted by depth.
	 */
	protected static byte dirtyMask;
	/**
	 * Sprite slots sorted by y so that sprites lower on the screen are drawn over higher ones.
	 */
	private static byte[] drawOrder;
	/**
	 * Number of sprite slots, 33 in this game: 32 pieces plus the effect sprite.
	 */
	private static byte activeCount;
	/**
	 * Per-sprite bits. Bit 1 hides the sprite, 2 marks queued commands, 4 holds it, 8 marks a
	 * running command, and 16 is set and cleared by commands 25 and 26.
	 */
	private static byte[] bitFlags;
	/**
	 * Piece code of each sprite: the kind plus the side offset 0 or 6, or 12 for the effect
	 * sprite.
	 */
	private static byte[] spritePiece;
	/**
	 * Running mode of each sprite: 0 idle, 1 turning, 2 walking, 3 and 4 one-shot animations, 5
	 * waiting.
	 */
	private static byte[] lineOffset;
	/**
	 * Command queue of each sprite as a string of chars: a code followed by its argument bytes.
	 */
	private static StringBuffer[] lineText;
	/**
	 * Facing of each sprite, 0 to 7.
	 */
	private static byte[] spriteDirection;
	/**
	 * Standing animation of each sprite. Its frames are the eight facings, so the facing doubles
	 * as the frame while the sprite stands.
	 */
	private static byte[] baseAnim;
	/**
	 * Walking animation for each of the 8 facings of each sprite, 8 entries per sprite. -1 marks a
	 * facing in which the piece cannot walk.
	 */
	private static byte[] cellCodesLow;
	/**
	 * Animation that command 21 plays for each facing, or -1 where there is none.
	 */
	private static byte[] attackTable;
	/**
	 * Animation that command 22 plays for each facing, or -1 where there is none.
	 */
	private static byte[] cellCodesHigh;
	/**
	 * Screen position of each sprite's anchor point.
	 */
	private static int[] spriteX;
	private static int[] spriteY;
	/**
	 * Animation and frame being shown for each sprite.
	 */
	private static byte[] currentAnim;
	private static byte[] currentFrame;
	private static byte animCount;
	/**
	 * Image in spriteImages that each animation uses.
	 */
	private static byte[] animImage;
	/**
	 * Offset from a sprite's position to the top-left corner of its frame.
	 */
	private static short[] animAnchorX;
	private static short[] animAnchorY;
	/**
	 * Frame size of each animation: the image width, and the image height divided by the frame
	 * count.
	 */
	private static short[] animFrameWidth;
	private static short[] animFrameHeight;
	/**
	 * Frames per animation, stacked vertically in its image.
	 */
	private static byte[] frameCounts;
	/**
	 * 105 images: the first side's sprite images from index 0, the second side's from 40, and the
	 * shield at 104.
	 */
	private static Image[] spriteImages;
	/**
	 * Arguments of the next applyCommand call. applyCommand resets cmdCode after queuing a code
	 * and cmdText after appending it.
	 */
	protected static byte cmdSprite;
	protected static byte cmdCode;
	protected static byte cmdArg;
	protected static short cmdX;
	protected static short cmdY;
	protected static String cmdText;
	/**
	 * Time of the last blink toggle and the current blink phase.
	 */
	long lastBlinkTime = 0L;
	boolean blinkOn = false;
	/**
	 * Next sound that showProgressBar loads, 0 to 7.
	 */
	byte loadingState = 0;
	/**
	 * Index chosen on the previous statistics menu level.
	 */
	byte menuChoice = 0;
	/**
	 * Figures of the statistics page being shown.
	 */
	byte statWins = 0;
	byte statLosses = 0;
	byte statDraws = 0;
	byte statGames = 0;
	byte statBest = 0;
	/**
	 * Statistics record index. 0 to 2 and 4 to 6 are levels of two modes, 7 is the situations, and
	 * 9 and 10 are the two-player modes.
	 */
	byte statsIndex = 0;
	MenuList statsList;
	String[] statsLines = null;
	/**
	 * Depth of the statistics menu: -1 player list, 0 mode list, 1 and 2 a page of figures.
	 */
	byte statsDepth = -1;
	/**
	 * Branch chosen in the player list at depth -1.
	 */
	byte statsBranch = -1;
	/**
	 * Header of the statistics page and whether left and right arrows are drawn with it.
	 */
	String statsHeader = null;
	boolean headerArrows = false;
	/**
	 * Index of the selector image currently loaded, so the image is read again only when the index
	 * changes.
	 */
	byte loadedSelector = -1;
	/**
	 * Three MIDI players loaded after the splash; player 0 loops.
	 */
	Animator[] animators = new Animator[3];
	/**
	 * Eight prefetched AMR players, loaded one per call of showProgressBar.
	 */
	public Player[] players = null;
	/**
	 * Player last started, checked by stopSounds.
	 */
	public byte currentPlayer = 6;
	/**
	 * Frame counter state for fps.
	 */
	long fpsStart = 0L;
	long fpsNow = 0L;
	int fpsValue = 0;
	int fpsFrameCount = 0;
	/**
	 * Length and remaining frames of the zoom animation.
	 */
	public static int animDuration;
	public static int animRemaining;
	/**
	 * True while the view zooms into the battle square before the cut-scene.
	 */
	public static boolean zoomingIn;
	/**
	 * Whether the zoomed square has both coordinates even or both odd.
	 */
	public static boolean lightSquare;
	/**
	 * Cut-scene frame counter. It is -1 before the start, startZoom sets it to 0, and paint counts
	 * it up; the zoom ends at 44.
	 */
	public static int battleFrame;
	/**
	 * Square the zoom targets: the square of the last captured piece, or 35 after a game ends.
	 */
	byte battleSquare = -1;
	/**
	 * Zoom centre and its per-frame step.
	 */
	public static int animX;
	public static int animY;
	float animDx = 0.0F;
	float animDy = 0.0F;
	int animStep = 0;
	/**
	 * Splash layout values computed on the first splash frame.
	 */
	int beatX;
	int beatHalfWidth;
	int arrowHalfWidth;
	int arrowEndX;

	static {
		int[] palette = {1470399, 9962353, 582771, 15205380, 1202007, 16448260, 656227, 15564853};
		soundOn = false;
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
		// Entry n of the table is the CRC-32 remainder of byte n, computed with eight
		// shift-and-xor rounds of the reflected polynomial 0xEDB88320, the form crc32 expects.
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
		// Room for the 40 images of each side plus the shield at index 104.
		spriteImages = new Image[105];
		animDuration = 30;
		animRemaining = 30;
		zoomingIn = false;
		lightSquare = true;
		battleFrame = -1;
		animX = 0;
		animY = 0;
	}

	/**
	 * Only creates the state stack, with room for 39 states, and puts state 1 at the bottom. The
	 * first pass of run then performs the real initialization.
	 */
	public GameCanvas(Main main) {
		mainMidlet = main;
		stateStack = new byte[12 * 3 + 3];
		stackTop = 0;
		stateStack[stackTop] = 1;
	}

	/**
	 * Called by the platform when the canvas leaves the screen. pushScreen stops sounds and puts
	 * the pause state on top.
	 */
	public final void hideNotify() {
		pushScreen();
	}

	/**
	 * Called when the canvas returns. popScreen removes the pause entry again when it was pushed
	 * outside a game.
	 */
	public final void showNotify() {
		popScreen();
	}

	/**
	 * Key events go straight to the input handler; run and paint only poll its state.
	 */
	public final void keyPressed(int keyCode) {
		input.handleKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		input.repeatKey(keyCode);
	}

	/**
	 * Requests a repaint and blocks until paint has run, so the logic and draw passes of the loop
	 * alternate instead of overlapping.
	 */
	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws the top state. Output goes to the back buffer, and bit 32 of flags is set so shared
	 * handlers draw instead of reading input. After the state's drawing, the cut-scene is drawn
	 * over it, and the buffer is then copied to the screen.
	 */
	public final void paint(Graphics screen) {
		try {
			// On the first cut-scene frame drawing pauses for 1000 / battleFrame ms, one second,
			// unless the Board phase is 1.
			if(battleFrame == 1 && game.phase != 1) {
				try {
					Thread.sleep(1000 / battleFrame);
				} catch (Exception e) {
			}
			}
			
			// While the cut-scene runs, confirm keys 4 or 5 skip it.
			if (inBattle && battleFrame > 1) {
				if(input.isEitherKeyPressed((byte) 5, (byte) 4))
					resetGame();
			}

			// Without a back buffer the handlers draw directly on the screen.
			if (backBuffer != null) {
				graphics = backBuffer.getGraphics();
			} else {
				graphics = screen;
			}

			// The draw-pass bit stays set until the switch has finished.
			flags |= 32;
			byte state;

			// States with no case, such as 29, 30 and 37 of the move sequence, draw nothing of
			// their own.
			switch (state = stateStack[stackTop]) {
			// Error state: a white screen with the message in red.
			case 0: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16711680);
				graphics.drawString(errorText, 0, 0, Graphics.TOP | Graphics.LEFT);
				System.out.println("Invalid State");
				return;
			}

			case 2:
				// The pause screen draws only when it was raised inside a game. It shows the
				// dimmed board, then the save panel, the quit dialog or the pause menu.
				if (!resumeOnShow && interrupted) {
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
				runStartupScreen();
				break;
			case 6:
				handleMainMenu();
				break;
			case 7:
				refreshDialog();
				break;
			case 8:
				handleGameModeMenu();
				break;
			case 9:
				handleArcadeMenu();
				break;
			case 10:
				handlePuzzleSelection();
				break;
			case 11:
				handleSituationSelection();
				break;
			case 14:
				handleTwoPlayerModeMenu();
				break;
			case 15:
				runSecondPlayerScreen();
				break;
			case 16:
				handleStatsMenu();
				break;

			// Exit question: the text is wrapped above the centre and the two answers are stacked
			// below it, the highlighted one drawn with a bar.
			case 18: {
				loadImages();
				String prompt = TextRenderer.getString(86);
				int panelWidth = screenWidth;
				int panelHeight = TextRenderer.measureWrappedHeight(prompt, panelWidth);
				int textY = centerY - panelHeight;
				TextRenderer.drawWrappedText(prompt, centerX, textY, panelWidth,
						2, graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int yesX = centerX - TextRenderer.measureWidth(TextRenderer.getString(76)) / 2;
				// The first answer starts one glyph height and three line spacings below the
				// wrapped text.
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
				runChessRulesScreen();
				break;
			case 20:
				runHowToPlayScreen();
				break;
			case 21:
				runAboutScreen();
				break;
			case 23:
				runLoadGameScreen();
				break;
			case 24:
				runOptionsScreen();
				break;
			case 25:
				runEditProfileScreen();
				break;
			case 26:
				handleMainMenu();
				break;
			case 27:
				handlePromotion();
				break;
			case 28:
				repaintScene();
				break;

			case 31:
				// The result panel stays on screen while bit 32 of inputLock holds the report;
				// kingInCheck picks type 9 over 10.
				if ((inputLock & 32) != 0) {
					if (kingInCheck) {
						dialogType = 9;
						panelTitle = TextRenderer.getString(67);
					} else {
						dialogType = 10;
						panelTitle =
								TextRenderer.getString(68);
					}
					leftButtonText = TextRenderer.getString(21);
					rightButtonText = "";
					drawPanel(panelX, messageY, messageWidth, messageHeight);
				}
				break;

			case 32:
			case 38:
				repaintScene();
				break;

			// An exception while drawing the board state drops the selection, the target list and
			// pending keys, and stops a running cut-scene.
			case 33:
			case 34:
				try {
					updateBattle();
				} catch (Exception e) {
					if(inBattle) {
						game.stop();
					}
					selectedSprite = -1;
					targetSquares[24] = -1;
					input.clearKeys();
				}

				break;

			// Engine's turn: the board is drawn, and the check panel too while a report is locked.
			case 35:
				repaintScene();
				if ((inputLock & 32) != 0) {
					dialogType = 8;
					leftButtonText = TextRenderer.getString(21);
					rightButtonText = "";
					panelTitle = "";
					drawPanel(panelX, messageY, messageWidth, messageHeight);
				}
				break;

			default:
				break;
			}

			// Clearing the bit makes the same handlers read input when run calls them.
			flags &= -33;

			// The cut-scene is drawn over every state except 28.
			if (inBattle && state != 28) {
				 // First cut-scene frame: the zoom towards battleSquare begins.
				 if (!zoomingIn && battleFrame == -1) {
					 beginBattle(battleSquare);
				 }
				 // During the zoom the board is redrawn each frame, and Board draws the zoom
				 // overlay from frame 2. At frame 44 the zoom ends and Board draws the battle
				 // itself.
				 if (zoomingIn) {
					 	repaintScene();
					 	battleFrame=battleFrame+1;
					 	// Phase 1 skips the one-second pause of frame 1.
					 	if (battleFrame==1 && game.phase == 1) {
					 		battleFrame=2;
					 	}
					 	
					 	if(battleFrame>=2) {
					 		game.renderFrame(graphics, false, battleFrame);
					 		TextRenderer.drawLabel(TextRenderer.getString(19), graphics);
					 	}
					 	
						 if (battleFrame == 44) {
							 zoomingIn = false;
						 }
					 } else {
						 // After the zoom, Board draws battle frames until drawFrame returns
						 // false, which ends the cut-scene through resetGame.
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

		// The back buffer is screen-sized, so the centred copy covers the whole screen.
		if (backBuffer != null) {
			screen.drawImage(backBuffer, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
		statusText = "";
		screen.setColor(255,255,255);
		screen.drawString(statusText, 10, 10, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Ends the cut-scene and clears the capture record. With Board phase 0 or 1 it rebuilds the
	 * sprites and opens the main menu; otherwise it redraws the board and play continues.
	 */
	public final void resetGame() {
	inBattle = false;
	zoomingIn=false;
	battleFrame=-1;
	selectedSprite = -1;
		 game.stop();
		 lastCapturedSprite = -1;
		 lastCapturedSquare = -1;
		 
		 // The callers that end a game set phase 0 first, so they return to the menu.
		 if(game.phase != 1 && game.phase != 0) {
			 repaintScene();
		 }
		 else {
			 initBoard();
			 showMainMenu();
		 }
		 input.clearKeys();
	}

	/**
	 * Opens the main menu directly above the two bottom states and resets the view to the
	 * perspective board.
	 */
	public final void showMainMenu() {
		// Dropping back to index 2 discards every game state that was on the stack.
		stackTop = 2;
		
		stateStack[stackTop] = 6;
		menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
		battle.cursorColumn = 0;
		battle.cursorLine = 0;
		// A time limit of zero hides the limit in the HUD.
		BattleState.setTimeLimit(0);
		flatView = false;
		
		setBoardMode(flatView);

		if (flatView) {
			pauseMenuItems[0] = TextRenderer.getString(35);
		} else {
			pauseMenuItems[0] = TextRenderer.getString(36);
		}
		input.clearKeys();
	}

	public final void drawSceneOverlay() {
		// darken the inBattle scene behind the pause menu: every second line in black
		graphics.setColor(0);
		for (int line = 0; line < screenHeight; line += 2) {
			graphics.drawLine(0, line, screenWidth, line);
		}
	}

    /**
     * Game loop of the canvas thread. Each pass starts or stops the clocks on turn changes, then
     * runs the logic step of the top state. It then sleeps 10 ms and repaints synchronously when
     * the state did not change. The loop runs while bit 4 of flags is set.
     */
    public final void run() {
        try{

        byte localFlags = 0;

        // Bit 4 keeps the loop running; the exit question clears it.
        flags |= 4;

        // Main game loop
        while ((flags & 4) != 0) {
            final byte currentState = stateStack[stackTop];

            // State 33 is the first player's turn, timed by clock 0. Leaving it once side 6 is to
            // move, or because the canvas was hidden, stops clock 0; after an interruption its
            // value is kept in savedClock.
            if (lastState == 33 && currentState != 33 &&
                    (sideToMove == 6 || interrupted)){
                if (interrupted == true) savedClock = BattleState.getClock((byte)0);
                BattleState.stopClock((byte)0);
            }
            else if (lastState != 33 && currentState == 33 &&
                    sideToMove == 0){

                // Entering state 33 with side 0 to move restarts clock 0, from savedClock after an
                // interruption or from zero. A fresh start also sets the 180-second limit in the
                // two timed modes.
                if (savedClock != 0){
                    BattleState.startClock((byte)0, savedClock);
                    savedClock = 0;
                }
                else{
                    BattleState.startClock((byte)0, 0);
                    if  (battle.getMode() == 1 && battle.getSubMode() == 0 ||
                        battle.getMode() == 2 && battle.getSubMode() == 1)
                        BattleState.setTimeLimit(180);

                }

            }

            // State 35 is the engine's turn and state 34 the second player's turn. Both use clock
            // 6 with the same stop and start rules as state 33.
            if (lastState == 35 && currentState != 35 &&
                    (sideToMove == 0 || interrupted)){

                if (interrupted == true) savedClock = BattleState.getClock((byte)6);
                BattleState.stopClock((byte)6);
            }
            else if (lastState != 35 && currentState == 35 &&
                    sideToMove == 6){

                if (savedClock != 0){
                    BattleState.startClock((byte)6, savedClock);
                    savedClock = 0;
                }
                else{
                    BattleState.startClock((byte)6, 0);
                    if  (battle.getMode() == 1 && battle.getSubMode() == 0)
                        BattleState.setTimeLimit(180);

                }

            }

            if (lastState == 34 && currentState != 34 &&
                    (sideToMove == 0 || interrupted)){

                if (interrupted == true) savedClock = BattleState.getClock((byte)6);
                BattleState.stopClock((byte)6);
            }
            else if (lastState != 34 && currentState == 34 &&
                    sideToMove == 6){

                if (savedClock != 0){
                    BattleState.startClock((byte)6, savedClock);
                    savedClock = 0;
                }
                else{
                    BattleState.startClock((byte)6, 0);
                    if  (battle.getMode() == 2 && battle.getSubMode() == 1)
                        BattleState.setTimeLimit(180);

                }

            }
            lastState = currentState;
            // Confirm keys 4 or 5 also skip a running cut-scene here.
            if (inBattle == true && battleFrame > 1 && input.isEitherKeyPressed((byte)5,(byte)4) == true ){
                resetGame();
            }

            switch (currentState){
            // Error state: the first pass sets the message and clears keys, and any key after that
            // ends the application.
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
                // Shows this canvas full screen and fixes the logical screen size.
                Main.display.setCurrent(this);
                setFullScreenMode(true);
                screenWidth = 176;
                screenHeight = 208;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;

                // Board receives the canvas for its callbacks, and the back buffer uses the fixed
                // screen size.
                game = new Board(this);
                backBuffer = Image.createImage(screenWidth, screenHeight);

                labelY = screenHeight - TextRenderer.glyphHeight - labelY;
                try {
                    // The bottom entry becomes the error state before the fonts load. State 5 is
                    // pushed above it, so the startup runs at index 1 and anything that pops past
                    // it lands on the error screen.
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
                    // Language entries 0 to 5 hold the piece names.
                    kingName = TextRenderer.getString(0);
                    queenName = TextRenderer.getString(1);
                    bishopName = TextRenderer.getString(2);
                    knightName = TextRenderer.getString(3);
                    rookName = TextRenderer.getString(4);
                    pawnName = TextRenderer.getString(5);
                    // promotionNames keeps the order knight, queen, rook, bishop to match
                    // promotionAnims.
                    promotionNames = new String[4];
                    promotionNames[0] = knightName;
                    promotionNames[1] = queenName;
                    promotionNames[2] = rookName;
                    promotionNames[3] = bishopName;
                }catch(Exception e){}

            stackTop++;
            stateStack[stackTop] = 5;
            input.clearKeys();
            // continue skips the sleep and the repaint so the startup screen runs at once.
            continue;
            case 2:


                // Pause menu input. When the pause was raised outside a game nothing is handled
                // here, and popScreen removes it later.
                if (resumeOnShow == true){
                    break;
                }
                else if (dirty == true){
                    // The save panel and the quit dialog take the keys while they are open.
                    handleSaveSlotMenu();
                }
                else if (confirming == true){

                    handleQuitDialog();
                }
                else if (input.isKeyPressed((byte)0) == true
                        ){
                    // In a two-player game while side 6 is to move, moving up onto index 3 jumps
                    // two further, past both step items, to index 1.
                    if ((drawFlags & 8) == 0 && sideToMove != 0){
                        menu.selectPrevious();
                        if (menu.getSelectedIndex() == 3){
                            menu.selectPrevious();
                            menu.selectPrevious();
                        }
                    }
                    else{
                        menu.selectPrevious();
                    }

                    // The step items are also skipped when battle.ply and flipped form either of
                    // the two combinations listed.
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
                    // Moving down onto index 2 jumps past both step items to index 4 in the same
                    // cases.
                    if ((drawFlags & 8) == 0 && sideToMove != 0){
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
                    // A confirm key runs the highlighted pause item.
                    switch (menu.getSelectedIndex()){
                    case 0:
                        // Switching the view rebuilds the board tables through setBoardMode and
                        // relabels the item.
                        flatView = !flatView;
                        setBoardMode(flatView);
                        if (flatView){
                            pauseMenuItems[0] = TextRenderer.getString(35);
                        }
                        else{
                            pauseMenuItems[0] = TextRenderer.getString(36);
                        }
                        break;

                    case 1:
                        animations = !animations;
                        if (animations){
                            pauseMenuItems[1] = TextRenderer.getString(32);
                        }
                        else{
                            pauseMenuItems[1] = TextRenderer.getString(33);
                        }
                        break;

                    case 2:
                        // Stepping is allowed against the engine or while side 0 is to move.
                        // popScreen keeps the pause entry on top here, and state 37 replaces it,
                        // so the game state below resumes after both steps.
                        if  ((drawFlags & 8) > 0 || sideToMove == 0){
                            forwardMove = false;
                            pendingSteps = 2;
                            popScreen();
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 3:
                        if  ((drawFlags & 8) > 0 || sideToMove == 0){
                            forwardMove = true;
                            pendingSteps = 2;
                            popScreen();
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 4:
                        soundOn = !soundOn;
                        if (soundOn){
                            pauseMenuItems[4] = TextRenderer.getString(30);
                        }
                        else{
                            pauseMenuItems[4] = TextRenderer.getString(31);
                        }
                        if (soundOn == false) stopSounds();
                        break;
                    case 5:
                        // Mode 2 does not offer saving. Otherwise the first empty slot is written
                        // at once and the save panel reports it; when every slot is used, the
                        // panel lets the player choose one to overwrite.
                        if (battle.getMode() == 2) break;
                        dirty = true;
                        autoSaved = false;
                        saveSlot = 0;
                        while (saveSlot < 4){
                            if (SaveGame.getLevelIndex(BattleState.selectedSlot, saveSlot) == -1){
                                battle.saveToSlot(saveSlot);
                                autoSaved = true;
                                break;
                            }
                            saveSlot++;
                        }
                        saveSlot = 0;
                        break;
                    case 6:
                        // Opens the quit dialog. In mode 0 it starts on the save option, elsewhere
                        // on the quit option.
                        confirming = true;
                        saveSlot = 0;
                        if (battle.getMode() == 0){
                            quitChoice = 0;
                        }
                        else{
                            quitChoice = 1;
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
                runStartupScreen();
                break;
            case 6:
                handleMainMenu();
                break;
            case 7:
                refreshDialog();
                break;
            case 8:
                handleGameModeMenu();
                break;
            case 9:
                handleArcadeMenu();
                break;
            case 10:
                handlePuzzleSelection();
                break;
            case 11:
                handleSituationSelection();
                break;
            case 14:
                handleTwoPlayerModeMenu();
                break;
            case 15:
                runSecondPlayerScreen();
                break;
            case 16:
                handleStatsMenu();
                break;
            case 18: // exit confirmation

                // Keys 0 and 1 toggle the highlighted answer.
                if (input.isEitherKeyPressed((byte)0,(byte)1) == true){
                    confirmYes = !confirmYes;
                }
                else if (input.isEitherKeyPressed((byte)5,(byte)4)){
                    // Yes shuts the engine down, frees the images, clears the loop flag and ends
                    // the MIDlet.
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
                        // No returns to the main menu in the same stack entry.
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
                runChessRulesScreen();
                break;
            case 20:
                runHowToPlayScreen();
                break;

            case 21:
                runAboutScreen();
                break;
            case 23:
                runLoadGameScreen();
                break;
            case 24:
                runOptionsScreen();
                break;
            case 25:
                runEditProfileScreen();
                break;
            case 26:
                handleMainMenu();
                break;
            case 27:
                handlePromotion();
                break;
            case 33:
            case 34:
                try{
                    updateBattle();
                }catch(Exception e){
                    if  (inBattle) game.stop();
                    selectedSprite = -1;
                    targetSquares[24] = -1;
                    input.clearKeys();
                }
                break;

            case 28:
                // State 28 commits the animated move. In perspective view it waits while bit 8 of
                // dirtyMask says sprite commands are still queued or running.
                if (((dirtyMask & 8) != 0) && flatView == false){
                    break;
                }
                // The captured sprite is hidden and taken off the board.
                if (capturedSprite >= 0){
                    bitFlags[capturedSprite] |= 1;
                    spriteSquare[capturedSprite] = -1;
                    capturedSprite = -1;
                }

                kingInCheck = false;
                // The en passant pawn was animated onto the taken pawn's square and is now moved
                // to its real landing square.
                if (enPassantFlag){
                    spriteX[movingSprite] = squareScreenX[landingSquare];
                    spriteY[movingSprite] = rowY[landingSquare/8];
                }
                enPassantFlag = false;

                // Castling moves two sprites, so both get their new squares.
                if  (castleForward == true || castleBack == true){
                    spriteSquare[kingSprite] = kingTo;
                    spriteSquare[rookSprite] = rookTo;
                }
                else{
                    spriteSquare[movingSprite] = landingSquare;
                }
                castleForward = false;
                castleBack = false;
                // A synchronous repaint shows the committed position before the state is popped.
                repaintNow();
                stateStack[stackTop] = 0;
                stackTop--;
                break;
            case 29:
                // State 29 expands moveInfo into the states that play the move. They are written
                // upward starting at the current entry, replacing state 29, and the last one
                // written runs first. A negative moveInfo[0] means there is no move, and the entry
                // is just popped.
                if (moveInfo[0] < 0){
                    stateStack[stackTop--] = 0;
                    continue;
                }
                else{
                    // A known or pending result (moveInfo[14] >= 0) puts state 31 at the bottom so
                    // it runs last.
                    if(moveInfo[14] >= 0){
                        stateStack[stackTop++] = 31;
                    }
                    // Forward order, from first run to last: 30 animates, 28 commits, 27 promotes,
                    // 31 reports.
                    if (forwardMove == true){
                        if (moveInfo[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                        else moveInfo[9] = 0;
                        if (moveInfo[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                    }
                    else{
                        // Backward order: 27 reverts a promotion first, then 30 and 28 move the
                        // piece back, and 32 places the piece described by moveInfo[11] to [13].
                        if (moveInfo[10] >= 0){
                            stateStack[stackTop++] = 32;
                        }

                        if (moveInfo[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                        if (moveInfo[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                    }
                    // The index now points at the last state written, which runs next.
                    stackTop--;
                }
                break;

            case 30:
                {
                    // State 30 starts the sprite animation by move type in moveInfo[2]: 1 a plain
                    // move, 3 castling, 4 en passant. It pops itself at once, so state 28 below
                    // waits for the animation.
                    if (moveInfo[1] >= 0){
                        switch (moveInfo[2]){
                        case 1:
                            {
                                byte piece;
                                if ((piece = findCell(moveInfo[3])) >= 0){
                                    animateMove(piece, moveInfo[3], moveInfo[4]);
                                }
                                break;
                            }
                        case 3:
                            // castleForward and castleBack tell animateMove in which order king
                            // and rook move.
                            castleForward = forwardMove;
                            castleBack = !castleForward;
                            kingFrom = moveInfo[3];
                            kingTo = moveInfo[4];
                            rookFrom = moveInfo[5];
                            rookTo = moveInfo[6];
                            kingSprite = findCell(kingFrom);
                            rookSprite = findCell(rookFrom);
                            animateMove(kingSprite, kingFrom, kingTo);
                            animateMove(rookSprite, rookFrom, rookTo);
                            break;
                        case 4:
                            enPassantFlag = true;
                            passantFrom = moveInfo[3];
                            passantTo = moveInfo[4];
                            passantTaken = moveInfo[5];
                            // The pawn is sent to the taken pawn's square; animateMove records
                            // passantTo as its landing square.
                            animateMove(findCell(passantFrom), passantFrom, passantTaken);
                            break;
                        }
                    }
                    stateStack[stackTop--] = 0;
                    continue;
                }

            case 31: // game result
                // Codes 1 to 6 with the report lock set only redraw the result panel until it is
                // confirmed.
                if (moveInfo[14] > 0 && moveInfo[14] < 7 &&
                    (inputLock & 0x20) != 0){
                    if  (kingInCheck){
                        dialogType = 9;
                    }
                    else{
                        dialogType = 10;
                    }
                    drawPanel(panelX, messageY, messageWidth, messageHeight);
                }
                else{

                    // outcome 0 means no report, 2 a decided game (dialog 9), 3 a check, and 1 any
                    // other message (dialog 10).
                    int outcome = 1;
                    kingInCheck = false;
                    inputLock &= ~0x20;

                    // 88 marks a move whose result is not known yet. Engine command 13 runs with
                    // the promotion kind, and its reply fills moveInfo[14] to [16].
                    if (moveInfo[14] == 88){

                        battle.moveBuffer[0] = 13;
                        if  (moveInfo[7] < 0){
                            battle.moveBuffer[3] = 0;
                        }
                        else{
                            battle.moveBuffer[3] = moveInfo[9];
                        }
                        battle.process();
                        moveInfo[14] = battle.moveBuffer[14];
                        moveInfo[15] = battle.moveBuffer[15];
                        moveInfo[16] = battle.moveBuffer[16];

                        // Engine sides 0 and 1 map to the two players according to flipped.
                        if  (flipped){
                            playerOneScore = battle.getScore((byte)0);
                            playerTwoScore = battle.getScore((byte)1);
                        }
                        else{
                            playerTwoScore = battle.getScore((byte)0);
                            playerOneScore = battle.getScore((byte)1);
                        }
                    }

                    switch (moveInfo[14]){
                    case 0:
                        outcome = 0;
                        break;
                    case 1:
                        outcome = 2;
                        // Codes 1 and 2 name a side. Two-player games use the profile names and
                        // other games a fixed phrase, and flipped chooses which of the two texts
                        // is used.
                        if ((drawFlags & 32) != 0){
                            if  (flipped){
                                messageText = playerTwoName + " " + TextRenderer.getString(96);
                            }
                            else{
                                messageText = playerOneName + " " + TextRenderer.getString(96);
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
                                messageText = playerOneName + " " + TextRenderer.getString(96);
                            }
                            else{
                                messageText = playerTwoName + " " + TextRenderer.getString(96);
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

                    // No report: the state is popped, and in two-player games the board is turned
                    // for the next player.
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
                        // The lock that keeps the panel up is set only when no step sequence is
                        // running, so a replay does not wait for confirmation.
                        if (pendingSteps == 0){
                            inputLock |= 0x20;
                        }
                        // Check: the message names the checked side and the king. Two-player games
                        // turn the board for the next player first.
                        if  (outcome == 3){
                            kingInCheck = true;
                            checkSoundPlayed = false;
                            checkedSide = sideToMove;
                            stateStack[stackTop] = 0;
                            stackTop--;
                            if ((drawFlags&32) != 0){
                                setupTables(false, false);
                                if (checkedSide == 0){
                                    messageText = playerOneName;
                                }
                                else{
                                    messageText = playerTwoName;
                                }
                            }
                            else{
                                if (checkedSide == 0){
                                    messageText = catalog.getSlotName(BattleState.selectedSlot);
                                }
                                else if ((drawFlags & 8) != 0){
                                    messageText = playerTwoName;
                                }
                                else{
                                    messageText = playerTwoName;
                                }
                            }

                            messageText += "  " + kingName + " " + TextRenderer.getString(108);
                            setMessage(messageText);

                            // The arrow is shown over the king's square moveInfo[16] in two-player
                            // games, or when side 0 is in check.
                            if  ((drawFlags & 32) != 0 || checkedSide == 0){
                                drawFlags |= 64;
                                checkMarkX = squareScreenX[moveInfo[16]];
                                checkMarkY = (short)(rowY[moveInfo[16] / 8] - 22);
                            }
                        }
                        else if (outcome == 2){
                            // Decided game: the result panel with the end animation.
                            kingInCheck = true;
                            resultSoundPlayed = false;
                            setMessage(messageText);
                            dialogType = 9;
                            drawPanel(panelX, messageY, messageWidth, messageHeight);
                        }
                        else{
                            setMessage(messageText);
                            dialogType = 10;
                            drawPanel(panelX, messageY, messageWidth, messageHeight);
                        }
                    }
                }
                break;

            case 32: // promotion: place the new piece, then wait one pass
                // Bit 1 of localFlags makes the second pass pop the state, so the placed piece is
                // drawn once in between.
                if ((localFlags & 1) != 0){
                    localFlags&=~1;
                    stateStack[stackTop] = 0;
                    stackTop--;
                    continue;
                }
                else{
                    int facing = 4;
                    int side = 0;
                    // moveInfo[13] and flipped choose the side and facing of the piece: side 6
                    // faces 0, side 0 faces 4.
                    if  (moveInfo[13] == 0){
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

                    // The last hidden slot before the effect sprite is reused for the piece.
                    promotionSprite = lastHiddenSprite();
                    setupSprite(promotionSprite, moveInfo[12],
                                  (byte)side, (byte)facing);

                    bitFlags[promotionSprite] &= ~0x1;
                    spriteX[promotionSprite] = squareScreenX[moveInfo[11]];
                    spriteY[promotionSprite] = rowY[moveInfo[11]/8];
                    spriteSquare[promotionSprite] = moveInfo[11];

                    localFlags|=1;
                }
                break;

            case 35:
                // State 35 runs the engine. Command 0 computes its move, the 17-byte reply becomes
                // moveInfo, and the entry is replaced by 29 to play it. While a report is locked
                // or a cut-scene runs, the check panel is drawn instead.
                if  ((inputLock & 0x20) == 0 && !inBattle){
                    battle.moveBuffer[0] = 0;
                    battle.process();
                    System.arraycopy(battle.moveBuffer, 0, moveInfo, 0, 17);

                    // Side 0 moves next.
                    sideToMove = 0;
                    playerTurn = true;
                    forwardMove = true;
                    stateStack[stackTop] = 29;
                    if  (flipped){
                        playerOneScore = battle.getScore((byte)0);
                        playerTwoScore = battle.getScore((byte)1);
                    }
                    else{
                        playerTwoScore = battle.getScore((byte)0);
                        playerOneScore = battle.getScore((byte)1);
                    }
                }
                else{
                    dialogType = 8;
                    drawPanel(panelX, messageY, messageWidth, messageHeight);
                }
                break;
            case 37:
                // State 37 runs one step per pass. Engine command 7 steps forward and 6 steps
                // back, and each step found pushes state 29 to play it.
                if(pendingSteps>0){
                    pendingSteps--;
                    if  (forwardMove){
                        battle.moveBuffer[0] = 7;
                    }
                    else{
                        battle.moveBuffer[0] = 6;
                    }
                    selectedSprite = -1;
                    battle.process();
                    if  (flipped){
                        playerOneScore = battle.getScore((byte)0);
                        playerTwoScore = battle.getScore((byte)1);
                    }
                    else{
                        playerTwoScore = battle.getScore((byte)0);
                        playerOneScore = battle.getScore((byte)1);
                    }
                    // When stepping back, an en passant reply is played as a plain move.
                    if  (forwardMove == false && battle.moveBuffer[2] == 4) battle.moveBuffer[2] = 1;
                    if (battle.moveBuffer[0] >= 0){
                        // The reply is copied and moveBuffer is filled with -1 so the next pass
                        // cannot read stale data.
                        System.arraycopy(battle.moveBuffer, 0, moveInfo, 0, 17);
                        int i = 17;
                        while (--i >= 0)
                            battle.moveBuffer[i] = -1;
                    stateStack[++stackTop] = 29;
                    }
                    else{
                        // No further step: the remaining count is dropped and displayFlags bit 64
                        // is set. Bit 1 of persistFlags is cleared, unless displayFlags bit 128
                        // was set, which is cleared instead.
                        pendingSteps = 0;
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
                    // All steps done: the state is popped, and keys pressed meanwhile are dropped.
                    stateStack[stackTop] = 0;
                    stackTop--;
                    input.clearKeys();
                    continue;
                }
                break;
            case 38:
                // State 38 waits one pass, so the board is drawn once before the state below, such
                // as the engine's turn, runs.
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
                // The short sleep keeps the loop from taking all processor time.
                Thread.sleep(10);
            }
            catch (Exception e) {
            }
            // The repaint runs only when the top state did not change in this pass and bit 2 of
            // flags is clear; a new state runs its logic once before it is drawn.
            if (currentState == stateStack[stackTop] && (flags & 0x2) == 0){
                repaintNow();
            }
        }
        }
       catch(OutOfMemoryError e){
            // Running out of memory in the loop stops the cut-scene and keeps the error text.
            statusText = e.toString();
            inBattle = false;
            game.stop();
        }
    }

  /**
   * Runs the startup phase chosen by menuState: the draw pass paints it, and the logic pass reads
   * keys or performs the loading steps.
   */
  private void runStartupScreen()
  {
    // bit 0x20 of flags selects the paint pass; otherwise input is handled
    if ((flags & 0x20) != 0) {
      // Sound question: the two answers are stacked under the text, with a marker icon beside the
      // current setting.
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
        
        
        // The marker sits one glyph and three line spacings left of the first answer.
        int iconX = xYes - TextRenderer.glyphWidth - TextRenderer.lineSpacing * 3;
        int iconSlot = TextRenderer.lookupIconCode(TextRenderer.getString(82));
        
        if (soundOn) {
          TextRenderer.drawIcon((byte)0, (byte) iconSlot, 
            iconX, yOptions, 2, graphics);
        }
        TextRenderer.drawText(yesStr, xYes, yOptions, 1, graphics);
        

        String noStr = TextRenderer.getString(77);
        int xNo = centerX - TextRenderer.measureWidth(noStr) / 2;
        
        yOptions = yOptions + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
        if (!soundOn) {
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
          // Title screen: the title music starts if it is not playing, and the prompt blinks every
          // 300 ms.
          if (!animators[0].isPlaying()) {
            playSound((byte)0, false);
          }
          graphics.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
          if (toggleBlink(300)) {
            TextRenderer.drawLabel(TextRenderer.getString(17), 
              graphics);
          }
        } else if (menuState == 2) {
          runProfileScreen();
        } else {
          // Loading: only the progress bar is drawn; the loading itself runs in the logic pass.
          showProgressBar(TextRenderer.getString(18));
        }
      }
      return;
    }
    if (menuState == 0) {
      // Keys 0 and 1 switch sound, and switching it off stops playing sounds.
      if (input.isEitherKeyPressed((byte)0, (byte)1)) {
        soundOn = (!soundOn);
        if (!soundOn) {
          stopSounds();
        }
      }
      // A confirm key moves on to the title screen.
      if (input.isEitherKeyPressed((byte)5, (byte)4)) {
        menuState += 1;
        input.clearKeys();
      }
      return;
    }
    
    // The splash advances itself from paintSplash.
    if (menuState == -1) {
      return;
    }
    if (menuState == 2) {
      runProfileScreen();
      return;
    }
    if (menuState == 1) {
      // Any key on the title screen opens the profile list.
      if (input.hasKeyInput()) {
        menuState += 1;
        selecting = false;
        input.clearKeys();
      }
    } else if (menuState != 3) {
      // Any phase after loading frees the title image and puts the main menu in place of the
      // startup state.
      logoImage = null;
      System.gc();
      if (!busy3) {
        lastMenuIndex -= 1;
      }
      stateStack[stackTop] = 6;
    }
    else
    {
      // Loading step 0 clears bit 2 of flags so every pass repaints.
      if (pageCount == 0) {
        pageCount = (byte)(pageCount + 1);
        flags &= ~2;
        return;
      }
      if (pageCount == 1) {
        // Step 1 creates the game tables and the engine, then builds the main and pause menu
        // labels from the current settings.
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
        pauseMenuItems = new String[7];
        if (soundOn) {
          pauseMenuItems[4] = TextRenderer.getString(30);
        } else {
          pauseMenuItems[4] = TextRenderer.getString(31);
        }
        if (flatView) {
          pauseMenuItems[0] = TextRenderer.getString(35);
        } else {
          pauseMenuItems[0] = TextRenderer.getString(36);
        }
        pauseMenuItems[5] = TextRenderer.getString(38);
        pauseMenuItems[6] = TextRenderer.getString(39);
        if (animations) {
          pauseMenuItems[1] = TextRenderer.getString(32);
        } else {
          pauseMenuItems[1] = TextRenderer.getString(33);
        }
        pauseMenuItems[2] = TextRenderer.getString(89);
        pauseMenuItems[3] = TextRenderer.getString(90);
        
        menu = new Menu(menuLabels, null, TextRenderer.getString(19), "");
        
        loadProgress += 2;
        pageCount = (byte)(pageCount + 1); return;
      }
      if (pageCount == 2)
      {
        // Step 2 calls showProgressBar in the logic pass, which loads one sound and one block of
        // sprite data per call. When all are built it returns false and raises pageCount to 3.
        showProgressBar(TextRenderer.getString(18));


      }
      else
      {
        try
        {
          // Last step: the shield image used by the effect sprite, then the sprite arrays and the
          // animation tables. A failure leads to the error state.
          spriteImages[104] = Image.createImage("/shield.png");
        }
        catch (Exception e)
        {

          stateStack[stackTop] = 0;
          
          return;
        }
        dirtyMask = ((byte)(dirtyMask | 2));
        
        initSprites((byte)33);
        
        if (!initAnims()) {
          stateStack[stackTop] = 0;
          
          return;
        }
        // The phase after loading opens the main menu on the next pass.
        menuState += 1;
        pageCount = 1;
        loadProgress = 100;
        input.clearKeys();
      }
    }
  }

  /**
   * First-player profile screen. It lists the five slots and lets the player pick, delete or
   * create a profile. On confirmation it sets both army colours and raises menuState to continue
   * the startup.
   */
  public final void runProfileScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        // The first pass builds the slot list and selects slot 0.
        if (menuCursor == 0) {
          BattleState.selectedSlot = 0;
          dialogView = new Menu(catalog.slotNames, null, 
            TextRenderer.getString(19), null);
          menuCursor = (byte)(menuCursor + 1);
          input.clearKeys();
        }
        else if (menuCursor == 1) {
          if (input.hasKeyInput()) {
            // While the delete question is open, keys 0 and 1 toggle the answer and back closes
            // it. Yes resets the slot and rebuilds the list.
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
              // The highlighted row is the selected profile slot.
              dialogView.selectPrevious();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isKeyPressed((byte)1)) {
              dialogView.selectNext();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              // An existing profile continues the startup; an empty slot opens the entry form.
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                playerOneColor = catalog.getSlotColor(BattleState.selectedSlot);
                playerTwoColor = ProfileStore.opponentColors[playerOneColor];
                menuState += 1;
              } else {
                setEntry(BattleState.selectedSlot);
                menuCursor = 2;
              }
              input.clearKeys();
            } else if (input.isKeyPressed((byte)6)) {
              // Back on an existing profile asks whether to delete it.
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                selecting = true;
                confirmYes = true;
              }
              input.clearKeys();
            }
          }if (catalog.getSlotName(BattleState.selectedSlot) != null) {
            // The soft key labels show whether confirm continues or creates, and whether back can
            // delete.
            dialogView.leftLabel = TextRenderer.getString(19);
            dialogView.rightLabel = TextRenderer.getString(85);
          } else {
            dialogView.leftLabel = TextRenderer.getString(23);
            dialogView.rightLabel = "";
          }
        } else if (menuCursor == 2) {
          // Entry form: drawEntry handles the keys, and a confirm key on row 3 stores name, colour
          // and avatar and continues.
          drawEntry(false);
          if (input.isKeyPressed((byte)6)) {
            menuCursor = 1;
          } else if ((profileRow == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.selectedSlot);
            
            catalog.setSlotColor(menuPage, BattleState.selectedSlot);
            catalog.setSlotAvatar(menuScroll, BattleState.selectedSlot);
            
            catalog.saveRecord(BattleState.selectedSlot);
            
            playerOneColor = catalog.getSlotColor(BattleState.selectedSlot);
            playerTwoColor = ProfileStore.opponentColors[playerOneColor];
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
    // The title music stops once the profile screen draws.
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
        TextRenderer.drawText(title, titleX, titleY, 2, 
          graphics);
        
        dialogView.paint(graphics);
        
        return;
      }
      
      // The delete question puts the profile name between two language entries.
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
        titleY, 2, graphics);
      
      drawEntry(true);
    }
  }

  /**
   * Second-player profile screen for two-player games. It lists the other four slots and lets the
   * player pick or create one. It then rebuilds the sprite images with both colours through
   * showProgressBar before opening the two-player mode menu.
   */
  public final void runSecondPlayerScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        if (confirmMode) {
          // While the images are rebuilt, each logic pass loads one more block. When loading ends,
          // the two-player menu is pushed and the game type is set to 2.
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(twoPlayerModeItems, null, 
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
          // Only four slots are listed; player one's slot is left out.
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
            
            // A list index at or after selectedSlot is shifted by one to give the slot number:
            // with selectedSlot 2, index 2 means slot 3.
            BattleState.targetSlot = ((byte)infoView.getSelectedIndex());
            if (BattleState.targetSlot >= BattleState.selectedSlot)
              
              BattleState.targetSlot = ((byte)(BattleState.targetSlot + 1));
            if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              if (catalog.getSlotName(BattleState.targetSlot) != null) {
                playerTwoColor = catalog.getSlotColor(BattleState.targetSlot);
                // When both profiles use the same colour, the second side takes the opponent
                // colour instead.
                if (playerOneColor == playerTwoColor) {
                  playerTwoColor = ProfileStore.opponentColors[playerOneColor];
                }
                // Reopening the resource and resetting the progress starts the image rebuild.
                openResource();
                loadProgress = 2;
                confirmMode = true;
              } else {
                setEntry(BattleState.targetSlot);
                menuCursor = 2;
              }
            } else if (input.isKeyPressed((byte)6)) {
              // Back returns to the game mode menu.
              menu.setItems(gameModeItems, null, 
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
          } else if ((profileRow == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.targetSlot);
            catalog.setSlotColor(menuPage, BattleState.targetSlot);
            catalog
              .setSlotAvatar(menuScroll, BattleState.targetSlot);
            catalog.saveRecord(BattleState.targetSlot);
            playerTwoColor = catalog.getSlotColor(BattleState.targetSlot);
            if (playerOneColor == playerTwoColor) {
              playerTwoColor = ProfileStore.opponentColors[playerOneColor];
            }
            openResource();
            loadProgress = 2;
            confirmMode = true;
          }
          input.clearKeys();
        }
        // Checked again so a confirmation made in this pass starts loading without waiting for the
        // next pass.
        if (confirmMode) {
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(twoPlayerModeItems, null, 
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
        titleY, 2, graphics);
      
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
        titleY, 2, graphics);
      
      TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
      return;
    }
    if (menuCursor != 2) return;
    { loadImages();
      
      TextRenderer.drawText(TextRenderer.getString(70), 
        centerX - (TextRenderer.measureWidth(TextRenderer.getString(70)) >> 
        1), titleY, 2, graphics);
      
      drawEntry(true);
    }
  }

  /**
   * Opens the resource pack and allocates the board tables, the move record and the engine state.
   * It returns true in every case.
   */
  private boolean initGameState()
  {
    openResource();
    
    gridY = new short[9];
    gridX = new short[81];
    rowY = new short[8];
    squareScreenX = new short[64];
    // targetSquares holds up to three highlight layers, each ended by -1: the selected piece's
    // targets downward from index 24, the shaded layer from 25 and another layer from 33.
    targetSquares = new byte[49];
    
    targetSquares[33] = -1;



    targetSquares[25] = -1;
    targetSquares[24] = -1;
    cornerX = new int[4];
    cornerY = new int[4];
    spriteSquare = new byte[32];
    moveInfo = new byte[17];
    
    battle = new BattleState();
    BattleState.init();
    
    capturedSprite = -1;
    
    return true;
  }

  /**
   * Builds one part of the sprite set per call. The first call reads both army palettes, and each
   * later call builds one image in both palettes. Returns false when loadProgress is already 100
   * or a read fails.
   */
  private boolean loadNextBlock()
  {
    if (loadProgress == 100)
    {
      return false;
    }
    
    if (blockIndex < 0) {
      // The palettes are read in ascending entry order, since loadEntry moves forward without
      // reopening the stream.
      if (playerTwoColor < playerOneColor) {
        if (!loadEntry(0 + playerTwoColor)) { return false;
        }
        playerTwoPalette = new byte[dataLength];
        System.arraycopy(readBuffer, 0, playerTwoPalette, 0, dataLength);
        if (!loadEntry(0 + playerOneColor)) { return false;
        }
        playerOnePalette = new byte[dataLength];
        System.arraycopy(readBuffer, 0, playerOnePalette, 0, dataLength);
      }
      else
      {
        if (!loadEntry(0 + playerOneColor)) { return false;
        }
        playerOnePalette = new byte[dataLength];
        System.arraycopy(readBuffer, 0, playerOnePalette, 0, dataLength);
        if (!loadEntry(0 + playerTwoColor)) { return false;
        }
        playerTwoPalette = new byte[dataLength];
        System.arraycopy(readBuffer, 0, playerTwoPalette, 0, dataLength);
      }
      
      blockIndex = 0;loadProgress += 4;
      return true;
    }
    
    // Each image entry starts with 16-bit big-endian width and height, followed from byte 4 by one
    // palette index per pixel.
    if (!loadEntry(blockStep)) return false;
    imageWidth = ((readBuffer[0] & 0xFF) << 8);
    imageWidth |= (readBuffer[1] & 0xFF);
    
    imageHeight = ((readBuffer[2] & 0xFF) << 8);
    imageHeight |= (readBuffer[3] & 0xFF);
    
    // The same pixels also become the second side's image 40 slots higher.
    spriteImages[(blockIndex + playerTwoImageOffset)] = createPaletteImage(imageWidth, imageHeight, 64, readBuffer, playerTwoPalette, 
      0, 0, 4, 0);
    spriteImages[blockIndex] = createPaletteImage(imageWidth, imageHeight, 64, readBuffer, playerOnePalette, 0, 0, 
      4, 0);
    
    // Images 2 to 4 and 16 to 18 also get mirrored copies. With paddingX cycling 6, 4, 2, image 2
    // fills 8, 3 fills 7 and 4 fills 6, and 16 to 18 fill 22 to 20.
    if (((blockIndex > 1) && (blockIndex < 5)) || ((blockIndex > 15) && (blockIndex < 19))) {
      spriteImages[(blockIndex + playerTwoImageOffset + paddingX)] = createPaletteImage(imageWidth, imageHeight, 64, readBuffer, playerTwoPalette, 
        0, 1, 4, 0);
      spriteImages[(blockIndex + paddingX)] = createPaletteImage(imageWidth, imageHeight, 64, readBuffer, playerOnePalette, 
        0, 1, 4, 0);
      
      paddingX -= 2;
      if (paddingX <= 0) { paddingX = 6;
      }
    }
    

    blockIndex += 1;blockStep += 1;
    
    // Slots 6 to 8 and 20 to 22 hold those mirrored copies, so building jumps over them.
    if ((blockIndex == 6) || (blockIndex == 20)) {
      blockIndex += 3;
    }
    // At 40 every image exists and the progress bar is full.
    if (blockIndex == 40) {
      loadProgress = 100;return true;
    }
    
    loadProgress += 2;
    return true;
  }

  /**
   * Drops all sprite images and requests garbage collection before the application ends; the short
   * sleep gives the collector time to run.
   */
  private void releaseImages() {
    spriteImages = null;
    System.gc();
    try {
      Thread.sleep(50L);
    }
    catch (Exception e) {}
  }

  /**
   * Main menu. The draw pass shows the list over the background. On a confirm key the top state is
   * switched to the chosen screen, and its item list is built first if needed.
   */
  private void handleMainMenu() {
    // Nothing is handled while a cut-scene runs.
    if (inBattle) { return;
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
    // Bits 2, 4 and 8 of inputLock block the menu.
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
      // Each choice replaces the top state, and the sub-screens return by setting state 6 again.
      case 0: 
        if (gameModeItems == null) {
          gameModeItems = new String[3];
          gameModeItems[0] = TextRenderer.getString(13);
          gameModeItems[1] = TextRenderer.getString(14);
          gameModeItems[2] = TextRenderer.getString(15);
        }
        
        menu.setItems(gameModeItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 8;
        break;
      case 3: 
        // Option labels show the current sound and animation settings.
        optionItems = new String[4];
        optionItems[0] = TextRenderer.getString(29);
        if (soundOn) {
          optionItems[1] = TextRenderer.getString(30);
        } else {
          optionItems[1] = TextRenderer.getString(31);
        }
        if (animations) {
          optionItems[2] = TextRenderer.getString(32);
        } else {
          optionItems[2] = TextRenderer.getString(33);
        }
        optionItems[3] = TextRenderer.getString(40);
        menu.setItems(optionItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 24;
        break;
      case 2: 
        if (statsPlayerItems == null) {
          statsPlayerItems = new String[2];
          statsPlayerItems[0] = TextRenderer.getString(93);
          statsPlayerItems[1] = TextRenderer.getString(15);
        }
        if (statsModeItems == null) {
          statsModeItems = new String[3];
          statsModeItems[0] = TextRenderer.getString(13);
          statsModeItems[1] = TextRenderer.getString(16);
          statsModeItems[2] = TextRenderer.getString(26);
        }
        if (statsTwoPlayerModeItems == null) {
          statsTwoPlayerModeItems = new String[2];
          statsTwoPlayerModeItems[0] = TextRenderer.getString(13);
          statsTwoPlayerModeItems[1] = TextRenderer.getString(16);
        }
        
        // The statistics menu opens at the player level.
        statsDepth = -1;
        menu.setItems(statsPlayerItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 16;
        break;
      case 4: 
      {
        // runHowToPlayScreen scrolls this text, with the listed lines drawn highlighted.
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
        // The load screen first checks whether any of the four slots holds a game, comparing each
        // level line with the bare prefix.
        saveSlot = 0;
        stateStack[stackTop] = 23;
        hasSavedGames = false;
        
        String str = null;
        
        for (byte slot = 0; slot < 4; slot = (byte)(slot + 1)) {
          str = TextRenderer.getString(46);
          str = str + catalog.getLevelName(BattleState.selectedSlot, slot);
          if (!str.trim().equals(TextRenderer.getString(46))) {
            hasSavedGames = true;
            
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
        // runAboutScreen scrolls this text on its own and returns to the menu when it ends.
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
        // The exit question starts with the second answer highlighted.
        stateStack[stackTop] = 18;
        confirmYes = false;
        break;
      }
      
    }
  }

  /**
   * Two-player mode menu. It stores the chosen index in the profile store and opens the setup
   * dialog at the coin toss; the second entry also sets a 180-second limit.
   */
  private void handleTwoPlayerModeMenu()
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
      catalog.setSituationIndex(battle.getMode(), battle.level, 
        battle.getSubMode(), choice);
      switch (menu.getSelectedIndex())
      {
      case 0:
        stateStack[stackTop] = 7;
        setupStep = 2;
        battle.setCategory((byte)2, (byte)0);
        break;
      case 1: 
        battle.startWithOption((byte)2, (byte)1, (byte)0);
        BattleState.setTimeLimit(180);
        stateStack[stackTop] = 7;
        setupStep = 2;
      }
      
      

      return;
    }
  }

  /**
   * Game mode menu: entry 2 opens the second-player screen, 1 the arcade menu, and 0 a game
   * against the engine that starts the setup dialog at the level choice.
   */
  private void handleGameModeMenu()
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
        if (twoPlayerModeItems == null) {
          twoPlayerModeItems = new String[2];
          twoPlayerModeItems[0] = TextRenderer.getString(13);
          twoPlayerModeItems[1] = TextRenderer.getString(16);
        }
        menuCursor = 0;
        stateStack[stackTop] = 15;
        break;
      case 1: 
        if (arcadeItems == null) {
          arcadeItems = new String[3];
          arcadeItems[0] = TextRenderer.getString(16);
          arcadeItems[1] = TextRenderer.getString(26);
          arcadeItems[2] = TextRenderer.getString(25);
        }
        
        menu.setItems(arcadeItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 9;
        battle.setGameType((byte)1);
        break;
      case 0: 
        stateStack[stackTop] = 7;
        setupStep = 1;
        battle.setGameType((byte)0);
      }
      
      
      input.clearKeys();
    }
  }

    /**
     * Puzzle list. The chosen index, counted from 1, names the file to load, for example
     * /ARCADE_PUZZLE_3.txt for the third entry, and the setup dialog then shows its information.
     */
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
            menu.setItems(arcadeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            byte puzzle = (byte) menu.getSelectedIndex();
            catalog.setSituationIndex(battle.getMode(), battle.level, battle.getSubMode(), puzzle);
            puzzleFile = new StringBuffer().append("/ARCADE_PUZZLE_").append(puzzle + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            input.clearKeys();
            setupStep = 5;
        }
    }

    /**
     * Situation list, handled like the puzzle list but loading /ARCADE_SITUATION_ files.
     */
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
            menu.setItems(arcadeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            byte situation = (byte) menu.getSelectedIndex();
            catalog.setSituationIndex(battle.getMode(), battle.level, battle.getSubMode(), situation);
            puzzleFile = new StringBuffer().append("/ARCADE_SITUATION_").append(situation + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            setupStep = 5;
            input.clearKeys();
        }
    }

    /**
     * Arcade menu: the first entry starts a timed game at once, and the other two open the
     * situation and puzzle lists.
     */
    private void handleArcadeMenu() {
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
            menu.setItems(gameModeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clearKeys();
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) == true) {
            switch (menu.getSelectedIndex()) {
                case 0:
                    battle.startWithOption((byte) 1, (byte) 0, (byte) 0);
                    BattleState.setTimeLimit(180);
                    stateStack[stackTop] = 7;
                    setupStep = 1;
                    break;

                case 1:
                    if (situationNames == null) {
                        // The number of entries is the length of language entry 28, and each entry
                        // is named by language entry 26 and its number.
                        situationNames = new String[TextRenderer.getString(28).length()];

                        for (byte i = 0; i < situationNames.length; i++) {
                            situationNames[i] = new StringBuffer().append(TextRenderer.getString(26)).append(" ").append(i + 1).toString();
                        }
                    }

                    menu.setItems(situationNames, null, TextRenderer.getString(19), TextRenderer.getString(20));
                    battle.setCategory((byte) 1, (byte) 1);
                    stateStack[stackTop] = 11;
                    setupStep = 6;
                    break;

                case 2:
                    if (puzzleNames == null) {
                        puzzleNames = new String[TextRenderer.getString(27).length()];

                        for (byte i = 0; i < puzzleNames.length; i++) {
                            puzzleNames[i] = new StringBuffer().append(TextRenderer.getString(25)).append(" ").append(i + 1).toString();
                        }
                    }

                    menu.setItems(puzzleNames, null, TextRenderer.getString(19), TextRenderer.getString(20));
                    battle.setCategory((byte) 1, (byte) 2);
                    stateStack[stackTop] = 10;
                    setupStep = 6;
                    break;
            }
        }
    }

    /**
     * Setup dialog shown before a game. The draw pass fills the panel strings for setupStep and
     * draws the board behind them. The logic pass lets drawPanel advance setupStep, and step 6
     * sets up the board and pushes the turn states.
     */
    private void refreshDialog() {
        if ((flags & 0x20) != 0) {
            if (setupStep >= 1) {
                drawBoard();
                // Names are refreshed on every draw so they follow the chosen profiles.
                playerOneName = catalog.getSlotName(BattleState.selectedSlot);

                if (battle.getMode() == 2) {
                    playerTwoName = catalog.getSlotName(BattleState.targetSlot);
                } else {
                    playerTwoName = TextRenderer.getString(109);
                }

                if (setupStep == 1) {
                    messageText = new StringBuffer().append(TextRenderer.getString(19)).append(" ").append(TextRenderer.getString(100)).toString();
                    leftButtonText = TextRenderer.getString(19);
                    rightButtonText = "";
                    panelTitle = TextRenderer.getString(100);
                    dialogType = 100;
                } else if (setupStep == 2) {
                    if (coinHeads) {
                        messageText = TextRenderer.getString(87);
                    } else {
                        messageText = TextRenderer.getString(88);
                    }

                    leftButtonText = TextRenderer.getString(21);
                    rightButtonText = "";
                    panelTitle = TextRenderer.getString(101);
                    dialogType = 101;
                } else if (setupStep == 3) {
                    if (battle.getMode() == 2) {
                        messageText = new StringBuffer().append(playerOneName).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        messageText = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(96)).append("\\n").append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(120)).toString();
                    }

                    leftButtonText = TextRenderer.getString(21);
                    rightButtonText = "";
                    panelTitle = TextRenderer.getString(102);
                    dialogType = 102;
                } else if (setupStep == 4) {
                    if (battle.getMode() == 2) {
                        messageText = new StringBuffer().append(playerTwoName).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        messageText = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(97)).append("\\n").append(TextRenderer.getString(119)).append(" ").append(TextRenderer.getString(99)).toString();
                    }

                    leftButtonText = TextRenderer.getString(21);
                    rightButtonText = "";
                    panelTitle = TextRenderer.getString(102);
                    dialogType = 103;
                } else if (setupStep == 5) {
                    leftButtonText = TextRenderer.getString(21);
                    rightButtonText = "";
                    panelTitle = TextRenderer.getString(95);
                    dialogType = 104;

                    if (battle.getMode() == 1) {
                        if (battle.getSubMode() == 0) {
                            messageText = TextRenderer.getString(112);
                        } else if (battle.getSubMode() == 1) {
                            messageText = TextRenderer.getString(113);
                        } else if (battle.getSubMode() == 2) {
                            // A puzzle title longer than two characters becomes the message,
                            // prefixed with the profile name.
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

                    drawPanel(panelX, messageY - 4, messageWidth, messageHeight);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (setupStep < 6) {
            // Before step 6 the keys go to drawPanel, which advances setupStep.
            drawPanel(panelX, messageY, messageWidth, messageHeight);
        } else {
            // Ordinary games start from the standard position; arcade situations and puzzles load
            // their position from puzzleFile.
            if (battle.getMode() == 0 || battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2) {
                initBoard();
                // The stack is reset to index 2 with the first player's state 33 on top.
                stackTop = 2;
                stateStack[stackTop] = 33;

                // drawFlags bit 32 marks two-player games and bit 8 games against the engine.
                if (battle.getMode() == 2) {
                    drawFlags &= ~0x8;
                    drawFlags |= 0x20;
                } else {
                    drawFlags |= 0x8;
                    drawFlags &= ~0x20;
                }

                battle.reset();
                initTables(true, !flipped);

                // When flipped, player one moves first. Otherwise the second player's state 34
                // goes on top, or the engine's state 35 with the one-pass wait 38 above it.
                if (flipped) {
                    sideToMove = 0;
                    playerTurn = true;
                    setupTables(true, true);
                } else {
                    if (battle.getMode() == 2) {
                        playerTurn = true;
                        sideToMove = 6;
                        stackTop++;
                        stateStack[stackTop] = 34;
                        setupTables(true, false);
                    } else {
                        playerTurn = false;
                        sideToMove = 6;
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
                sideToMove = 0;
                playerTurn = true;
                drawFlags |= 0x8;
                drawFlags &= ~0x20;
                initTables(false, !flipped);
                setupTables(true, flipped);
                stackTop = 2;
                stateStack[stackTop] = 33;
            }

            // No panel is shown once play starts.
            dialogType = -1;
            catalog.setGameStatsIndex(battle.getMode(), battle.level, battle.getSubMode());
            setBoardMode(flatView);

            if (animators[0].isPlaying()) {
                stopSounds();
            }

            // Games start on the perspective board with both clocks at zero.
            flatView = false;
            setBoardMode(flatView);
            BattleState.setClock((byte) 0, 0, 0);
            BattleState.setClock((byte) 6, 0, 0);
        }
    }

    /**
     * Draws or handles the dialog selected by dialogType. The draw pass enlarges the box around
     * the text area, tiles it, adds the header and buttons, and draws the body by type. The logic
     * pass lets keys change the dialog's choice or advance the setup, promotion, check or result
     * flow.
     */
    public final void drawPanel(int x, int y, int width, int height) {
        // With flag 0x20 set the dialog is painted; otherwise its input is handled.
        if ((flags & 0x20) != 0) {
            if (inBattle) {
                return;
            }

            // Types 8 and 10, and type 9 before its sound has played, redraw the board behind the
            // panel.
            if (dialogType == 9 && !resultSoundPlayed || dialogType == 8 || dialogType == 10) {
                repaintScene();
            }

            // The text area grows by 5 pixels on each side, 14 above and 24 below, to make room
            // for the header and the button bar.
            x -= 5;
            width += 10;
            y -= 14;
            height += 38;
            // The button bar sits at the bottom of the box, 5 pixels lower than its height alone
            // would put it.
            barY = y + height - barImage.getHeight() + 5;
            tileWidth = (byte) panelTopTile.getWidth();
            // Tile counts round up by one and the loops run down to 0, so extra tiles are drawn
            // and clipped. With a 16-pixel tile and 150 pixels after the cap, columns 10 down to 0
            // are drawn.
            tileColumn = (byte) ((width - leftCapImage.getWidth()) / tileWidth + 1);
            tileRows = (byte) ((height - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            innerTileHeight = (byte) panelInnerTile.getHeight();
            graphics.setClip(x, y, width, height);
            graphics.drawImage(leftCapImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += 3;

            while (tileColumn >= 0) {
                graphics.drawImage(panelTopTile, x + tileColumn * tileWidth, y, Graphics.TOP | Graphics.LEFT);

                for (byte row = tileRows; row > 0; row--) {
                    graphics.drawImage(panelInnerTile, x + tileColumn * tileWidth, y + row * innerTileHeight, Graphics.TOP | Graphics.LEFT);
                }

                tileColumn--;
            }

            tileWidth = (byte) barImage.getWidth();
            tileColumn = (byte) (width / tileWidth + 1);

            if (dialogType != 0) {
                while (tileColumn >= 0) {
                    graphics.drawImage(barImage, x + tileColumn * tileWidth, barY, Graphics.TOP | Graphics.LEFT);
                    tileColumn--;
                }
            }

            x -= 3;

            // A corner piece, then lines in three colours, give the frame a bevelled edge.
            graphics.drawImage(panelBottomRight, x + width - panelBottomRight.getWidth(), y, Graphics.TOP | Graphics.LEFT);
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

            // Types above 1 get a header rule, a bottom rule and the button labels; types 4 and 5
            // leave out the title.
            if (dialogType > 1) {
                fontHeight = headerHeight;
                graphics.setColor(10194297);
                graphics.drawLine(x + 20, y + fontHeight + 6, screenWidth - x - 20, y + fontHeight + 6);
                graphics.drawLine(x + 20, barY - 2, screenWidth - x - 20, barY - 2);

                if (dialogType != 5 && dialogType != 4) {
                    drawText(panelTitle, (width - measureText(panelTitle)) / 2 + x, y + 6, 20, 2);
                }

                byte iconCode;

                // A label the font maps to an icon is drawn as that icon.
                if ((iconCode = TextRenderer.lookupIconCode(leftButtonText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, iconCode, x + barSpacing, barY - headerHeight + 2, 2, graphics);
                } else {
                    drawText(leftButtonText, x + barSpacing, barY - headerHeight + 2, 20, 2);
                }

                if ((iconCode = TextRenderer.lookupIconCode(rightButtonText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, iconCode, x + width - barSpacing - TextRenderer.measureWidth(rightButtonText), barY - headerHeight + 2, 2, graphics);
                } else {
                    drawText(rightButtonText, x + width - barSpacing - TextRenderer.measureWidth(rightButtonText), barY - headerHeight + 2, 20, 2);
                }
            }

            // Default body position: centred horizontally, with the text line at mid-height.
            int textX = (width - measureText(messageBody)) / 2 + x;
            int textY = (height - fontHeight) / 2 + y;
            int k1 = 0;

            switch (dialogType) {
                case 100:
                case 2: {
                        // Level picker: the current level name centred between left and right
                        // arrow icons.
                        if (levelNames == null) {
                            levelNames = new String[3];
                            levelNames[0] = TextRenderer.getString(41);
                            levelNames[1] = TextRenderer.getString(42);
                            levelNames[2] = TextRenderer.getString(43);
                        }

                        k1 = (width - measureText(levelNames[dialogChoice])) / 2 + x;
                        textY = (height - fontHeight) / 2 + y;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), k1 - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                        drawText(levelNames[dialogChoice], k1, textY, 20, 1);
                        k1 = k1 + (TextRenderer.measureWidth(levelNames[dialogChoice]) + TextRenderer.glyphWidth / 2);
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                    }
                    break;

                case 3:
                    if (dialogType == 3) {
                        // Promotion picker: the sprite of the highlighted piece is clipped to one
                        // frame and drawn left of its name, with arrows around the name.
                        graphics.setClip((width - measureText(TextRenderer.getString(111))) / 2 + x - 9, (height - animFrameHeight[dialogChoice + 1]) / 2 + y, animFrameWidth[dialogChoice + 1], animFrameHeight[dialogChoice + 1]);
                        // The image index is the choice's base animation plus dialogChoice + 1,
                        // taken from the second side's images while side 0 is to move.
                        k1 = promotionAnims[dialogChoice] + dialogChoice + 1;
                        byte paletteOffset = 0;

                        if (sideToMove == 0) {
                            paletteOffset = playerTwoImageOffset;
                        }

                        graphics.drawImage(spriteImages[k1 + paletteOffset], (width - measureText(TextRenderer.getString(111))) / 2 + x - 9, (height - animFrameHeight[dialogChoice + 1]) / 2 + y, Graphics.TOP | Graphics.LEFT);
                        k1 = animFrameWidth[dialogChoice + 1] + (width - measureText(promotionNames[dialogChoice])) / 2 + x;
                        textY = (height - fontHeight) / 2 + y;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), k1 - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                        drawText(promotionNames[dialogChoice], k1, textY, 20, 1);
                        k1 = k1 + (TextRenderer.measureWidth(promotionNames[dialogChoice]) + TextRenderer.glyphWidth / 2);

                        TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 101:
                    // Coin toss: the message between two arrow icons.
                    TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), textX - (TextRenderer.glyphWidth + TextRenderer.glyphWidth / 3), textY, 2, graphics);
                    drawText(messageBody, textX, textY, 20, 1);
                    k1 = textX + (TextRenderer.measureWidth(messageBody) + TextRenderer.glyphWidth / 2);
                    TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), k1, textY, 2, graphics);
                    break;
                case 10:
                case 11:
                    TextRenderer.drawWrappedText(messageBody, centerX, y + (height - messageHeight) / 2, messageWidth, 1, graphics);
                    break;
                // Game end: the end sound plays once, then the wrapped message.
                case 9:
                    if (resultSoundPlayed != true) {
                        playSound((byte) 7, true);
                        resultSoundPlayed = true;
                    }

                    TextRenderer.drawWrappedText(messageBody, centerX, y + (height - messageHeight) / 2, messageWidth, 1, graphics);
                    break;
                // Check: the check sound plays once, and the case falls through to the wrapped
                // message.
                case 8:
                    if (checkSoundPlayed != true) {
                        playSound((byte) 6, true);
                        checkSoundPlayed = true;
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
                    TextRenderer.drawWrappedText(messageBody, centerX, y + (height - messageHeight) / 2, messageWidth, 1, graphics);
                    break;
            }

            return;
        }

        // Keys are read only for dialog types above 1, and only while input is not blocked.
        if (dialogType > 1 && !isInputBlocked && input.hasKeyInput()) {
            switch (dialogType) {
                case 100:
                case 2:
                    // Keys 2 and 3 cycle through the three levels, wrapping at both ends.
                    if (input.isKeyPressed((byte) 2)) {
                        dialogChoice--;

                        if (dialogChoice < 0) {
                            dialogChoice = levelNames.length - 1;
                        }
                    } else if (input.isKeyPressed((byte) 3)) {
                        dialogChoice++;

                        if (dialogChoice == levelNames.length) {
                            dialogChoice = 0;
                        }
                    } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        // The level is stored counted from 1. A game against the engine goes on to
                        // the coin toss; other modes let player one start and skip to the
                        // information step.
                        battle.level = (byte) (dialogChoice + 1);
                        dialogChoice = 0;

                        if (battle.getMode() == 0) {
                            coinHeads = true;
                            setupStep = 2;
                        } else {
                            flipped = true;
                            setupStep = 5;
                        }

                        input.clearKeys();
                    }
                    break;

                // Promotion choice: while it is open both faces show their reaction rows. Keys 2
                // and 3 cycle the four pieces, and a confirm key unlocks handlePromotion.
                case 3:
                    if (sideToMove == 0) {
                        playerTwoFace = 1;
                        playerOneFace = 2;
                    } else {
                        playerOneFace = 1;
                        playerTwoFace = 2;
                    }

                    if (input.isKeyPressed((byte) 2)) {
                        dialogChoice--;

                        if (dialogChoice < 0) {
                            dialogChoice = 3;
                        }
                    }

                    if (input.isKeyPressed((byte) 3)) {
                        dialogChoice++;

                        if (dialogChoice == 4) {
                            dialogChoice = 0;
                        }
                    }

                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        promotionChosen = true;
                        inputLock &= ~0x20;
                    }
                    break;

                case 101:
                    // randomInt(1, 100) above 50, an even chance, lets player one start; the
                    // chosen coin side does not enter the draw.
                    if (input.isEitherKeyPressed((byte) 2, (byte) 3)) {
                        coinHeads = !coinHeads;
                    } else if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        if (randomInt(1, 100) > 50) {
                            flipped = true;
                            setupStep = 3;
                        } else {
                            setupStep = 4;
                            flipped = false;
                        }

                        input.clearKeys();
                    }
                    break;
                case 102:
                case 103:
                case 104:
                    // The information panels start the game on a confirm key.
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        setupStep = 6;
                    }
                    break;

                // Check panel: a confirm key releases the lock and pushes state 38, so the board
                // is drawn once before play continues.
                case 8:
                    if (sideToMove == 0) {
                        playerTwoFace = 1;
                        playerOneFace = 2;
                    } else {
                        playerOneFace = 1;
                        playerTwoFace = 2;
                    }

                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                        stackTop++;
                        stateStack[stackTop] = 38;
                        input.clearKeys();
                    }
                    break;
                // Type 6 returns to step 5, and back also swaps who starts.
                case 6:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        setupStep = 5;
                    }

                    if (input.isKeyPressed((byte) 6)) {
                        setupStep = 5;
                        flipped = !flipped;
                    }
                    break;
                case 4:
                    if (input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                    }
                    break;
                case 9:
                    // Game end: a confirm key counts only once the end animation has reached its
                    // last frame. The game is then recorded, and a cut-scene plays when animations
                    // are on in perspective view; without one the game resets to the menu.
                    if (animationFrame == frameCounts[41] - 1 && input.isEitherKeyPressed((byte) 4, (byte) 5)) {
                        countGame();
                        animationFrame = 0;
                        inputLock &= ~0x20;
                        busy3 = false;
                        inputLock |= 1;
                        lastMenuIndex = menuItems.length - 2;

                        if (flatView == false && animations == true) {
                            if (inBattle == true) {
                                game.stop();
                            }

                            inBattle = true;
                            zoomingIn = false;
                            battleFrame = -1;
                            battleSquare = 35;

                            // The winner code and flipped decide which army Board.start receives
                            // first.
                            if (battle.winner == 0) {
                                if (flipped) {
                                    game.start(ProfileStore.getArmyColorName(playerOneColor), ProfileStore.getArmyColorName(playerTwoColor));
                                } else {
                                    game.start(ProfileStore.getArmyColorName(playerTwoColor), ProfileStore.getArmyColorName(playerOneColor));
                                }
                            } else {
                                if (!flipped) {
                                    game.start(ProfileStore.getArmyColorName(playerOneColor), ProfileStore.getArmyColorName(playerTwoColor));
                                } else {
                                    game.start(ProfileStore.getArmyColorName(playerTwoColor), ProfileStore.getArmyColorName(playerOneColor));
                                }
                            }
                        }

                        if (inBattle == false) {
                            game.phase = 0;
                            resetGame();
                        }

                        input.clearKeys();
                    }
                    break;
                // Other results record the game and return to the main menu.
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

        // The end animation advances one frame every third pass and holds on its last frame.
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

    /**
     * Draws a tiled panel with two button labels over the redrawn scene, without body text, and
     * does nothing in the logic pass. The box grows 5 pixels on each side, 4 above and 29 below.
     */
    public final void drawTwoButtonPanel(String leftText, String rightText, int x, int y, int width, int height) {
        if ((flags & 0x20) != 0) {
            repaintScene();

            graphics.setClip(0, 0, screenWidth, screenHeight);
            x -= 5;
            width += 10;
            y -= 4;
            height += 33;
            barY = y + height - barImage.getHeight() + 5;
            tileWidth = (byte) panelTopTile.getWidth();
            tileColumn = (byte) ((width - leftCapImage.getWidth()) / tileWidth + 1);
            tileRows = (byte) ((height - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            innerTileHeight = (byte) panelInnerTile.getHeight();

            graphics.setClip(x, y, width, height);
            graphics.drawImage(leftCapImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += 3;

            while (tileColumn >= 0) {
                graphics.drawImage(panelTopTile, x + tileColumn * tileWidth, y, Graphics.TOP | Graphics.LEFT);

                for (byte row = tileRows; row > 0; row--) {
                    graphics.drawImage(panelInnerTile, x + tileColumn * tileWidth, y + row * innerTileHeight, Graphics.TOP | Graphics.LEFT);
                }

                tileColumn--;
            }

            tileWidth = (byte) barImage.getWidth();
            tileColumn = (byte) (width / tileWidth + 1);

            if (dialogType != 0) {
                while (tileColumn >= 0) {
                    graphics.drawImage(barImage, x + tileColumn * tileWidth, barY, Graphics.TOP | Graphics.LEFT);
                    tileColumn--;
                }
            }

            x -= 3;

            graphics.drawImage(panelBottomRight, x + width - panelBottomRight.getWidth(), y, Graphics.TOP | Graphics.LEFT);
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

            fontHeight = headerHeight;

            graphics.setColor(10194297);
            graphics.drawLine(x + 20, y + fontHeight + 4, screenWidth - x - 20, y + fontHeight + 4);

            graphics.drawLine(x + 20, barY - 2, screenWidth - x - 20, barY - 2);

            byte iconCode = TextRenderer.lookupIconCode(leftText);

            if (iconCode != -1) {
                TextRenderer.drawIcon((byte) 0, iconCode, x + barSpacing, barY + 2 - headerHeight, 2, graphics);
            } else {
                drawText(leftText, x + barSpacing, barY + 2 - headerHeight, 20, 2);
            }

            iconCode = TextRenderer.lookupIconCode(rightText);

            if (iconCode != -1) {
                TextRenderer.drawIcon((byte) 0, iconCode, x + width - TextRenderer.glyphWidth - barSpacing, barY + 2 - headerHeight, 2, graphics);
            } else {
                drawText(rightText, x + width - barSpacing - TextRenderer.measureWidth(rightText), barY + 2 - headerHeight, 20, 2);
            }
        }
    }

    /**
     * Load screen. Keys 2 and 3 page through the four save slots and back returns to the main
     * menu. A confirm key on a used slot restores its game and pushes the turn states.
     */
    public final void runLoadGameScreen() {
        if ((flags & 32) != 0) {
            loadImages();
            // Without any saved game only a message and the back label are shown.
            if (!hasSavedGames) {
                int width = screenWidth;
                int height = TextRenderer.measureWrappedHeight(TextRenderer.getString(118), width);
                int offset = centerY - height / 2;
                TextRenderer.drawWrappedText(TextRenderer.getString(118), centerX, offset, width, 2, graphics);
                TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
                return;
            }
            int offset = barHeight + 5;
            String title;
            // The title puts the slot number, counted from 1, between ^ and _ markers.
            TextRenderer.drawText(title = new StringBuffer().append("^ ").append(TextRenderer.getString(44)).append(" ").append(saveSlot + 1).append(" _").toString(),
                    screenWidth - TextRenderer.measureWidth(title) >> 1, offset, 2, graphics);
            offset += TextRenderer.glyphHeight + 5;
            // The four detail lines are built once per slot and kept until the slot changes.
            if (savedLevelLine == null) {
                savedModeLine = new StringBuffer().append(TextRenderer.getString(45)).append(catalog.getModeName(BattleState.selectedSlot, saveSlot)).toString();
                savedLevelLine = new StringBuffer().append(TextRenderer.getString(46)).append(catalog.getLevelName(BattleState.selectedSlot, saveSlot)).toString();
                actionLabel = new StringBuffer().append(TextRenderer.getString(47)).append(catalog.getDateText(BattleState.selectedSlot, saveSlot)).toString();
                footerLabel = catalog.getTimeText(BattleState.selectedSlot, saveSlot);
            }
            TextRenderer.drawText(savedModeLine, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(savedLevelLine, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(actionLabel, 15, offset, 1, graphics);
            offset += TextRenderer.glyphHeight + 10;
            TextRenderer.drawText(footerLabel, 15 + TextRenderer.measureWidth(TextRenderer.getString(47)), offset, 1, graphics);
            // The load label appears only when the slot's level line holds more than its prefix.
            if (!savedLevelLine.trim().equals(TextRenderer.getString(46))) {
                TextRenderer.drawLabel(TextRenderer.getString(48), graphics);
            }
            TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
            return;
        }
        if (!hasSavedGames) {
            if (input.isKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
                savedLevelLine = null;
                input.clearKeys();
            }
            return;
        }
        if (input.isKeyPressed((byte) 2)) {
            --saveSlot;
            if (saveSlot < 0) {
                saveSlot = 3;
            }
            savedLevelLine = null;
        } else if (input.isKeyPressed((byte) 3)) {
            ++saveSlot;
            if (saveSlot >= 4) {
                saveSlot = 0;
            }
            savedLevelLine = null;
        } else if (input.isKeyPressed((byte) 6)) {
            stateStack[stackTop] = 6;
            menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
            savedLevelLine = null;
        } else if (input.isEitherKeyPressed((byte) 4, (byte) 5) && savedLevelLine != null && !savedLevelLine.trim().equals(TextRenderer.getString(46))) {
            // Loading builds a fresh board, restores the game and the clock of the side to move,
            // and pushes the engine state when side 0 is not to move.
            initBoard();
            battle.reset();
            battle.loadFromSlot(saveSlot);
            savedClock = BattleState.getClock(sideToMove);
            stateStack[stackTop] = 33;
            if (sideToMove != 0) {
                stackTop++;
                stateStack[stackTop] = 35;
            }
            battle.update();
            // Loaded games are set up as games against the engine.
            drawFlags |= 8;
            drawFlags &= -33;
            initTables(false, !flipped);
            setupTables(true, true);
        }
        input.clearKeys();
    }

    /**
     * Options screen: edit profile, sound, animations, and clearing the saved games, the last
     * behind a yes/no question.
     */
    public final void runOptionsScreen() {
        if ((flags & 32) != 0) {
            loadImages();
            if (!editMode) {
                menu.paint(graphics);
                TextRenderer.drawText(TextRenderer.getString(9), this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(9)) >> 1), titleY, 2, graphics);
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
                                catalog.clearSavedGames(BattleState.selectedSlot);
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
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        optionItems[1] = TextRenderer.getString(30);
                                    } else {
                                        optionItems[1] = TextRenderer.getString(31);
                                    }
                                    // The pause menu label follows the option.
                                    pauseMenuItems[4] = optionItems[1];
                                    if (!soundOn) {
                                        stopSounds();
                                    }
                                    break;
                                case 2:
                                    animations = !animations;
                                    if (animations) {
                                        optionItems[2] = TextRenderer.getString(32);
                                    } else {
                                        optionItems[2] = TextRenderer.getString(33);
                                    }
                                    pauseMenuItems[1] = optionItems[2];
                                    break;
                                case 3:
                                    // Opens the question with the second answer highlighted.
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

    /**
     * Edits the current profile. On confirmation it saves the profile and rebuilds the sprite
     * images with the new colour through showProgressBar, then returns to the options.
     */
    public final void runEditProfileScreen() {
        if ((flags & 32) != 0) {
            if (confirmMode) {
                this.showProgressBar(TextRenderer.getString(22));
            } else {
                loadImages();
                TextRenderer.drawText(new StringBuffer().append(catalog.getSlotName(BattleState.selectedSlot)).append("'s ").append(TextRenderer.getString(110)).toString(), this.centerX - (TextRenderer.measureWidth(new StringBuffer().append(catalog.getSlotName(BattleState.selectedSlot)).append("'s ").append(TextRenderer.getString(110)).toString()) >> 1), titleY, 2, graphics);
                this.drawEntry(true);
            }
        } else if (confirmMode) {
            if (!this.showProgressBar(TextRenderer.getString(22))) {
                this.stateStack[stackTop] = 24;
                menu.setItems(optionItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
                confirmMode = false;
            }
            input.clearKeys();
        } else {
            this.drawEntry(false);
            if (input.isKeyPressed((byte) 6)) {
                this.stateStack[stackTop] = 24;
                input.clearKeys();
            } else if (this.profileRow == 3 && input.isEitherKeyPressed((byte) 5, (byte) 4)) {
                catalog.setSlotName(dialogText, BattleState.selectedSlot);
                catalog.setSlotColor(menuPage, BattleState.selectedSlot);
                catalog.setSlotAvatar(menuScroll, BattleState.selectedSlot);
                catalog.saveRecord(BattleState.selectedSlot);
                playerOneColor = catalog.getSlotColor(BattleState.selectedSlot);
                playerTwoColor = ProfileStore.opponentColors[playerOneColor];
                this.openResource();
                loadProgress = 2;
                confirmMode = true;
            }
            input.clearKeys();
        }
    }

    /**
     * Turn state of the board. The draw pass shows the board, the selection marks, the check arrow
     * and any panel. The logic pass handles the cursor, picking a piece, entering a move, the step
     * keys and the pause key.
     */
    private void updateBattle() {
        if (inBattle) {
            return;
        }
        if ((flags & 32) != 0) {
            if (animators[0].isPlaying()) {
                stopSounds();
            }
            // Scores are fetched from the engine while both are still zero.
            if (playerOneScore == 0 && playerTwoScore == 0) {
                if (flipped) {
                    playerOneScore = battle.getScore((byte) 0);
                    playerTwoScore = battle.getScore((byte) 1);
                } else {
                    playerTwoScore = battle.getScore((byte) 0);
                    playerOneScore = battle.getScore((byte) 1);
                }
            }
            if ((drawFlags & 2) != 0) {
                drawText(bannerText, screenWidth - TextRenderer.measureWidth(bannerText) >> 1, labelY, 20, 2);
            }
            renderScene(true);
            // Selection brackets in perspective view: dark red for second-side pieces, a light
            // colour otherwise.
            if (playerTurn && selectedSprite >= 0 && !flatView) {
                if (markBounce == 0) {
                    ++markBounce;
                } else {
                    --markBounce;
                }
                // brackets above the selected piece, bouncing by one pixel each frame
                int markX = spriteX[selectedSprite];
                int markY = spriteY[selectedSprite] - markBounce;
                // The marks sit 19 pixels above the anchor, clamped to the top of the screen.
                markY -= 19;
                if (markY < 0) {
                    markY = 0;
                }
                if (spritePiece[selectedSprite] < 6) {
                    graphics.setColor(16706742);
                } else {
                    graphics.setColor(164, 0, 0);
                }
                graphics.fillRect(markX - (8 + markBounce), markY - 2, 4, 2);
                graphics.fillRect(markX - (6 + markBounce), markY - 4, 2, 4);
                graphics.fillRect(markX + (5 + markBounce), markY - 2, 4, 2);
                graphics.fillRect(markX + (5 + markBounce), markY - 4, 2, 4);
                graphics.setColor(0);
                graphics.drawLine(markX - (5 + markBounce), markY, markX - (8 + markBounce), markY);
                graphics.drawLine(markX - (4 + markBounce), markY - 1, markX - (4 + markBounce), markY - 4);
                graphics.drawLine(markX - (9 + markBounce), markY - 1, markX - (5 + markBounce), markY - 5);
                graphics.drawLine(markX + (5 + markBounce), markY, markX + (8 + markBounce), markY);
                graphics.drawLine(markX + (4 + markBounce), markY - 1, markX + (4 + markBounce), markY - 4);
                graphics.drawLine(markX + (9 + markBounce), markY - 1, markX + (5 + markBounce), markY - 5);
            }
            if (kingInCheck) {
                if ((drawFlags & 64) != 0 && !flatView) {
                    // Bit 16 of drawFlags shifts the arrow by one pixel.
                    int arrowY = checkMarkY + ((drawFlags & 16) >> 4);
                    graphics.setColor(0);
                    graphics.drawLine(checkMarkX - 3, arrowY, checkMarkX + 3, arrowY - 5);
                    graphics.drawLine(checkMarkX - 4, arrowY + 4, checkMarkX + 3, arrowY - 3);
                    graphics.drawLine(checkMarkX - 2, arrowY + 5, checkMarkX + 3, arrowY);
                    graphics.drawLine(checkMarkX - 3, arrowY + 5, checkMarkX + 2, arrowY - 1);
                    graphics.drawLine(checkMarkX - 2, arrowY + 1, checkMarkX + 3, arrowY - 4);
                    graphics.setColor(16711680);
                    graphics.drawLine(checkMarkX - 2, arrowY, checkMarkX + 2, arrowY - 4);
                    graphics.drawLine(checkMarkX - 1, arrowY, checkMarkX + 2, arrowY - 3);
                    graphics.drawLine(checkMarkX - 3, arrowY + 4, checkMarkX + 1, arrowY);
                    graphics.drawLine(checkMarkX - 2, arrowY + 4, checkMarkX + 2, arrowY);
                    graphics.drawLine(checkMarkX, arrowY, checkMarkX, arrowY);
                }
                // The check panel stays while the report lock is set.
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    leftButtonText = TextRenderer.getString(21);
                    rightButtonText = "";
                    panelTitle = "";
                    drawPanel(panelX, messageY, messageWidth, messageHeight);
                }
            }
            // In the timed modes a clock over 180 seconds ends the game with a timeout panel that
            // names the side to move.
            if ((battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2 && battle.getSubMode() == 1) && BattleState.getClock(sideToMove) > 180) {
                dialogType = 11;
                panelTitle = new StringBuffer().append(sideToMove == 0 ? catalog.getSlotName(BattleState.selectedSlot) : playerTwoName).append(" ").append(TextRenderer.getString(97)).toString();
                leftButtonText = TextRenderer.getString(21);
                rightButtonText = "";
                messageText = TextRenderer.getString(117);
                this.setMessage(messageText);
                drawPanel(panelX, messageY, messageWidth, messageHeight);
            }
        } else {
            if (kingInCheck) {
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    drawPanel(panelX, messageY, messageWidth, messageHeight);
                }
            }
            if ((battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2 && battle.getSubMode() == 1) && BattleState.getClock(sideToMove) > 180) {
                dialogType = 11;
                drawPanel(panelX, messageY, messageWidth, messageHeight);
            } else {
                // Input is read only on the player's turn.
                if (input.hasKeyInput() && playerTurn) {
                    // Back key 6 opens the pause screen.
                    if (input.isKeyPressed((byte) 6)) {
                        this.pushScreen();
                        return;
                    }
                    if (selectedSprite >= 0) {
                        if (input.isEitherKeyPressed((byte) 4, (byte) 14)) {
                            // Against the engine only side 0's pieces may be moved by the player.
                            if (sideToMove == 0 && spritePiece[selectedSprite] >= 6 && (drawFlags & 8) != 0) {
                                selectedSprite = -1;
                                targetSquares[24] = -1;
                                input.clearKeys();
                                return;
                            }
                            byte target = -1;
                            byte from = spriteSquare[selectedSprite];
                            // moveBuffer still holds the selected piece's target list: the count
                            // in element 1 and the squares from element 2.
                            byte i = battle.moveBuffer[1];
                            while (--i >= 0) {
                                if (battle.moveBuffer[i + 2] == cursorSquare) {
                                    target = cursorSquare;
                                }
                            }
                            if (target >= 0 && target != from) {
                                // extra data about special moves follows the list of targets
                                byte moveCount = battle.moveBuffer[1];
                                cmdSprite = selectedSprite;
                                forwardMove = true;
                                moveInfo[0] = 1;
                                moveInfo[1] = 1;
                                moveInfo[2] = 1;
                                moveInfo[3] = from;
                                moveInfo[4] = target;
                                moveInfo[5] = -1;
                                moveInfo[6] = -1;
                                // Special data follows the targets. Code 1 gives an en passant
                                // target at n+3. Codes 2 and 3 give a castling target at n+3 with
                                // the rook's squares, and code 3 a second one at n+6.
                                switch (battle.moveBuffer[moveCount + 2]) {
                                    case 1:
                                        if (target == battle.moveBuffer[moveCount + 3]) {
                                            moveInfo[2] = 4;
                                            moveInfo[3] = from;
                                            moveInfo[4] = target;
                                            // The taken pawn lies one row from the target, back
                                            // towards the mover: from square 28 to 19 it is on 27.
                                            if (moveInfo[3] < 32) {
                                                moveInfo[5] = (byte) (moveInfo[4] + 8);
                                            } else {
                                                moveInfo[5] = (byte) (moveInfo[4] - 8);
                                            }
                                            moveInfo[6] = -1;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        if (sideToMove == 0) {
                                            playerOneFace = 1;
                                            playerTwoFace = 2;
                                        } else {
                                            playerTwoFace = 1;
                                            playerOneFace = 2;
                                        }
                                        if (target == battle.moveBuffer[moveCount + 3]) {
                                            moveInfo[2] = 3;
                                            moveInfo[3] = from;
                                            moveInfo[4] = target;
                                            moveInfo[5] = battle.moveBuffer[moveCount + 4];
                                            moveInfo[6] = battle.moveBuffer[moveCount + 5];
                                        } else if (battle.moveBuffer[moveCount + 2] != 2 && target == battle.moveBuffer[moveCount + 6]) {
                                            moveInfo[2] = 3;
                                            moveInfo[3] = from;
                                            moveInfo[4] = target;
                                            moveInfo[5] = battle.moveBuffer[moveCount + 7];
                                            moveInfo[6] = battle.moveBuffer[moveCount + 8];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                moveInfo[7] = -1;
                                moveInfo[8] = -1;
                                moveInfo[9] = -1;
                                // A pawn reaching the first or last row records a promotion to
                                // kind 4 in moveInfo[7] to [9].
                                if ((spritePiece[selectedSprite] == 0 || spritePiece[selectedSprite] == 6) && (target < 8 || target > 55)) {
                                    int side = spritePiece[selectedSprite] <= 6 ? 0 : 6;
                                    moveInfo[7] = 2;
                                    moveInfo[8] = target;
                                    moveInfo[9] = (byte) (4 + side);
                                }
                                moveInfo[10] = -1;
                                moveInfo[11] = -1;
                                moveInfo[12] = -1;
                                moveInfo[13] = -1;
                                // 88 marks the result as unknown, so state 31 asks the engine.
                                moveInfo[14] = 88;
                                moveInfo[15] = -1;
                                // moveBuffer now holds from, target and promotion for engine
                                // command 13, run later in state 31.
                                battle.moveBuffer[1] = from;
                                battle.moveBuffer[2] = target;
                                battle.moveBuffer[3] = 0;
                                // Moves other than castling reset the mover's face.
                                if (moveInfo[5] == -1) {
                                    if (sideToMove == 0) {
                                        playerOneFace = 0;
                                    } else {
                                        playerTwoFace = 0;
                                    }
                                }
                                // Two-player game (and fullScreen clear): after side 0 moves, 34
                                // and then 29 go above 33; after side 6 moves, 29 replaces 34 and
                                // the stack falls back to 33. Against the engine, 35 and 29 are
                                // pushed.
                                if ((drawFlags & 8) == 0 && !fullScreen) {
                                    if (sideToMove == 0) {
                                        stackTop++;
                                        stateStack[stackTop++] = 34;
                                        stateStack[stackTop] = 29;
                                        sideToMove = 6;
                                    } else {
                                        stateStack[stackTop] = 29;
                                        sideToMove = 0;
                                    }
                                } else {
                                    stackTop++;
                                    stateStack[stackTop++] = 35;
                                    stateStack[stackTop] = 29;
                                    sideToMove = 6;
                                    playerTurn = false;
                                }
                            }
                            selectedSprite = -1;
                            targetSquares[24] = -1;
                        }
                    } else {
                        if (input.isEitherKeyPressed((byte) 4, (byte) 14)) {
                            selectedSprite = findCell(cursorSquare);
                            if (selectedSprite >= 0) {
                                int swapped = 0;
                                if (sideToMove == 0 && spritePiece[selectedSprite] >= 6 && (drawFlags & 8) == 0 || sideToMove == 6 && spritePiece[selectedSprite] < 6 && (drawFlags & 8) == 0) {
                                    selectedSprite = -1;
                                    targetSquares[24] = -1;
                                    input.clearKeys();
                                    return;
                                }
                                // the piece belongs to the side not on move: switch sides while its moves are listed
                                if ((sideToMove != 0 || spritePiece[selectedSprite] >= 6) && (sideToMove != 6 || spritePiece[selectedSprite] < 6 || (drawFlags & 8) != 0)) {
                                    battle.switchSide();
                                    swapped = 1;
                                    battle.update();
                                }
                                battle.moveBuffer[0] = 1;
                                battle.moveBuffer[1] = spriteSquare[selectedSprite];
                                battle.process();
                                if (battle.moveBuffer[1] < 0) {
                                    battle.moveBuffer[1] = 0;
                                }
                                if (battle.moveBuffer[1] > 25) {
                                    battle.moveBuffer[1] = 25;
                                }
                                byte i = battle.moveBuffer[1];
                                while (--i >= 0) {
                                    targetSquares[24 - i] = battle.moveBuffer[i + 2];
                                }
                                if (battle.moveBuffer[1] < 25) {
                                    targetSquares[24 - battle.moveBuffer[1]] = -1;
                                }
                                if (swapped != 0) {
                                    battle.switchSide();
                                    battle.update();
                                }
                            }
                        }
                        if ((drawFlags & 8) != 0 || sideToMove == 0) {
                            if (input.isKeyPressed((byte) 10)) {
                                forwardMove = false;
                                pendingSteps = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                            if (input.isKeyPressed((byte) 12)) {
                                forwardMove = true;
                                pendingSteps = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                        }
                    }
                    if ((displayFlags & 32) != 0) {
                        if (input.isEitherKeyPressed((byte) 1, (byte) 17)) {
                            if (cursorSquare > 7) {
                                cursorSquare -= 8;
                            }
                        } else if (input.isEitherKeyPressed((byte) 0, (byte) 11)) {
                            if (cursorSquare < 56) {
                                cursorSquare += 8;
                            }
                        } else if (input.isEitherKeyPressed((byte) 2, (byte) 13)) {
                            if ((cursorSquare + 1) % 8 != 0) {
                                ++cursorSquare;
                            }
                        } else if (input.isEitherKeyPressed((byte) 3, (byte) 15) && cursorSquare % 8 != 0) {
                            --cursorSquare;
                        }
                    } else if (input.isEitherKeyPressed((byte) 1, (byte) 17)) {
                        if (cursorSquare < 56) {
                            cursorSquare += 8;
                        }
                    } else if (input.isEitherKeyPressed((byte) 0, (byte) 11)) {
                        if (cursorSquare > 7) {
                            cursorSquare -= 8;
                        }
                    } else if (input.isEitherKeyPressed((byte) 2, (byte) 13)) {
                        if (cursorSquare % 8 != 0) {
                            --cursorSquare;
                        }
                    } else if (input.isEitherKeyPressed((byte) 3, (byte) 15) && (cursorSquare + 1) % 8 != 0) {
                        ++cursorSquare;
                    }
                    input.clearKeys();
                }
            }
        }
    }

    public final void handlePromotion() {
        if ((flags & 32) != 0) {
            this.repaintScene();
            if ((inputLock & 32) != 0 && !promotionChosen) {
                dialogType = 3;
                leftButtonText = TextRenderer.getString(21);
                rightButtonText = "";
                panelTitle = TextRenderer.getString(111);
                this.drawPanel(panelX, messageY - 5, messageWidth, messageHeight + 10);
                return;
            }
        } else {
            switch (animState) {
                case -1:
                    promotionSprite = findCell(moveInfo[8]);
                    if (animSide < 0) {
                        animSide = (byte) (spritePiece[promotionSprite] < 6 ? 0 : 6);
                    }
                    if (moveInfo[7] == 2) {
                        System.currentTimeMillis();
                        if (!promotionChosen) {
                            inputLock |= 32;
                            dialogType = 3;
                            this.drawPanel(panelX, messageY, messageWidth, messageHeight);
                            return;
                        }
                        switch (promotionAnims[dialogChoice]) {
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
                        moveInfo[7] = 1;
                        moveInfo[9] = animKind;
                        dialogChoice = 0;
                    } else {
                        animKind = moveInfo[9];
                    }
                    promotionChosen = true;
                    bitFlags[promotionSprite] |= 1;
                    bitFlags[effectSprite] &= -2;
                    spriteX[effectSprite] = spriteX[promotionSprite];
                    spriteY[effectSprite] = spriteY[promotionSprite];
                    cmdSprite = effectSprite;
                    cmdCode = 4;
                    cmdArg = 4;
                    this.applyCommand();
                    cmdSprite = effectSprite;
                    cmdCode = 4;
                    cmdArg = 0;
                    this.applyCommand();
                    animState++;
                    return;
                case 0:
                    if (spriteDirection[effectSprite] > 0) {
                        animState++;
                    }
                    if (!flatView) {
                        break;
                    }
                    animState++;
                    return;
                case 1:
                    if (spriteDirection[effectSprite] != 0 && !flatView) {
                        break;
                    }
                    setupSprite(promotionSprite, animKind, animSide, spriteDirection[promotionSprite]);
                    animSide = -1;
                    animKind = 0;
                    promotionChosen = false;
                    bitFlags[promotionSprite] &= -2;
                    bitFlags[effectSprite] |= 1;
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
								targetSquares[33] >= 0)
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
								targetSquares[24] >= 0)
						{
							i = 24;
							if (spritePiece[selectedSprite] >= 6 &&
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
							if (cursorSquare < 0) continue;
							square = cursorSquare;
							color1 = baseColor1;
							color2 = baseColor2;
						}
						break;
					case 2:
						square = targetSquares[i];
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
						square = targetSquares[i++];
						shade--;
						if (shade+highlightCount == 0) shade = (byte) (highlightCount-1);
						remaining--;
						if (remaining <= 0) state++;
						break;
					case 6:
						square = targetSquares[i];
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
		if (spriteSquare[i] == square) {slot = i; i= -1;}
		return slot;
	}

	// move piece on gui board
	private void animateMove(byte slot, byte from, byte to)
	{
		if (slot < 0) return;
		int i,j;        // temporarily variable
		byte state  = spritePiece[slot];
		byte facing= spriteDirection[slot];
		int kind= (state >= 6 ? state-6 : state);
		capturedSprite  = findCell(to);
		movingSprite     = slot;
		landingSquare      = to;
		if (enPassantFlag) landingSquare= passantTo;
		// special small movement (castle)
		if (castleBack)
		{
			if (kind==5)
			{
				cmdSprite= slot; cmdCode= 31; cmdArg= kingSprite; applyCommand();
			}
			else
			if (kind==3)
			{
				cmdSprite= slot;
				cmdCode = 4; cmdArg= 0; applyCommand();
				cmdCode = 5; cmdSprite= slot; cmdX= squareScreenX[rookFrom]; cmdY= (short) (rowY[rookFrom>>3]+8); applyCommand();
				cmdSprite= slot; cmdCode= 1; applyCommand();
				cmdSprite= slot; cmdCode= 32; cmdArg= kingSprite; applyCommand();
				cmdSprite= slot; cmdCode= 31; cmdArg= rookSprite; applyCommand();
				cmdSprite= slot; cmdCode= 4; cmdArg= 4; applyCommand();
				cmdCode = 9; cmdSprite= slot; cmdX= squareScreenX[rookFrom]; cmdY= rowY[rookFrom>>3]; applyCommand();
			}
		}
		// adding other command based on move type
		if (capturedSprite >= 0)
		{
			if (sideToMove == 0) {playerTwoFace = 1; playerOneFace = 2;}
			else {playerOneFace = 1; playerTwoFace = 2;}
			battleSquare = spriteSquare[capturedSprite];
			lastCapturedSprite  = capturedSprite;
			lastCapturedSquare  = spriteSquare[capturedSprite];
			animateCapture(slot,capturedSprite);
		}
		else
		{
			if (((drawFlags & 0x20)==0) && sideToMove == 6)
			{
				playerTwoFace = 0;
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
				cmdCode= 4; cmdSprite= slot; cmdArg= dir; applyCommand();
				cmdCode= (byte) (dir+5); cmdSprite= slot; cmdX= squareScreenX[to]; cmdY= rowY[to>>3]; applyCommand();
				break;
			case 1:
				// distance of the jump, seen from the moving side
				int diff = (displayFlags & 0x20)==0 ? from - to : to - from;
				i = -1;
				byte firstStep=0; byte secondStep=0;
				cmdSprite= slot; cmdCode= 4;
				switch (diff)
				{
				case -17:
				case -15:
					firstStep = (displayFlags & 0x20)==0 ? (byte) (from + 8) : (byte) (from - 8);
					secondStep = (displayFlags & 0x20)==0 ? (byte) (from + 16) : (byte) (from - 16);
					cmdArg= 0; applyCommand();
					cmdCode= 5; cmdX= squareScreenX[secondStep]; cmdY= rowY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) -8);
						cmdSprite = slot; cmdCode= 32; cmdArg= (byte) j; applyCommand();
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
					cmdArg= 6; applyCommand();
					cmdCode= 11; cmdX= squareScreenX[secondStep]; cmdY= rowY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) -1);
						cmdSprite = slot; cmdCode= 32; cmdArg= (byte) j; applyCommand();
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
					cmdArg= 2; applyCommand();
					cmdCode= 7; cmdX= squareScreenX[secondStep]; cmdY= rowY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) 1);
						cmdSprite = slot; cmdCode= 32; cmdArg= (byte) j; applyCommand();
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
					cmdArg= 4; applyCommand();
					cmdCode= 9; cmdX= squareScreenX[secondStep]; cmdY= rowY[secondStep>>3]; applyCommand();
					if ((j=findCell(firstStep)) >= 0)
					{
						animateJump((byte) j,(byte) 8);
						cmdSprite = slot; cmdCode= 32; cmdArg= (byte) j; applyCommand();
					}
					if ((i=findCell(secondStep)) >= 0)
					{
						animateJump((byte) i,(byte) 16);
					}
					if (diff == 15) cmdCode= 11; else cmdCode= 7;
					break;
				}
				// create animation of jump
				cmdSprite = slot; state= cmdCode; cmdCode= 4; cmdArg= (byte) (state-5); applyCommand();
				if (i >= 0) {cmdSprite= slot; cmdCode= 32; cmdArg= (byte) i; applyCommand();}
				cmdSprite = slot; cmdCode= state; j= to; cmdX= squareScreenX[j];
				cmdY= rowY[j>>3];
				applyCommand();
				break;
			default:
				break;
			}
		}
		if (castleForward)
		{
			if (kind==5)
			{
				playSound((byte) 2,false);
				cmdSprite = slot;
				cmdCode = 4; cmdArg = 0; applyCommand();
				cmdSprite = slot; cmdCode= 32; cmdArg= rookSprite; applyCommand();
				cmdCode = 5; cmdSprite= slot; cmdX= squareScreenX[to]; cmdY= (short) (rowY[to>>3]+8); applyCommand();
				cmdSprite= slot; cmdCode= 1; applyCommand();
				cmdSprite= slot; cmdCode= 31; cmdArg= kingSprite; applyCommand();
				cmdSprite= slot; cmdCode= 4; cmdArg= 4; applyCommand();
				cmdCode = 9; cmdSprite= slot; cmdX= squareScreenX[to]; cmdY= rowY[to>>3]; applyCommand();
			}
			else
			if (kind== 3)
			{
				cmdSprite= slot; cmdCode= 32; cmdArg= kingSprite; applyCommand();
				cmdSprite = slot; cmdCode= 29; applyCommand();
			}
		}
		else if (castleBack && kind==5)
		{
			cmdSprite= slot; cmdCode= 32; cmdArg= rookSprite; applyCommand();
		}
		cmdSprite= slot; cmdCode= 4; cmdArg= facing; applyCommand();
	}

	// one-time movement for jump
	private void animateJump(byte slot, byte relative)
	{
		if (slot < 0) return;
		short swapY;   // temporary for swapping
		short swapX;   // temporary for swapping
		byte state  = spritePiece[slot];
		byte facing= spriteDirection[slot];
		byte from = spriteSquare[slot];
		byte kind= (state >= 6 ? (byte) (state-6) : state);
		short x1 = gridX[from + (from>>3)];
		short y1 = gridY[from>>3];
		short x2 = gridX[from + (from>>3) + 1+8+1];
		short y2 = gridY[(from>>3) + 1];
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
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 2; applyCommand();
			cmdSprite = slot;
			cmdCode = 7; cmdX = x1; cmdY = rowY[from>>3]; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 6; applyCommand();
			cmdCode = 11;
			break;
		case 16:
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 4; applyCommand();
			cmdSprite = slot;
			cmdCode = 9; cmdX = squareScreenX[from]; cmdY = y1; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 0; applyCommand();
			cmdCode = 5;
			break;
		case -16:
		case 1:
		case -1:
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 0; applyCommand();
			cmdSprite = slot;
			cmdCode = 5; cmdX = squareScreenX[from]; cmdY = y2; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 4; applyCommand();
			cmdCode = 9;
			break;
		case -2:
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 6; applyCommand();
			cmdSprite = slot;
			cmdCode = 11; cmdX = x2; cmdY = rowY[from>>3]; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 2; applyCommand();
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
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 1; applyCommand();
			cmdSprite = slot;
			cmdCode = 6; cmdX = x1; cmdY = y2; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 5; applyCommand();
			cmdCode = 10;
			break;
		case -2:
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 7; applyCommand();
			cmdSprite = slot;
			cmdCode = 12; cmdX = x2; cmdY = y2; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 3; applyCommand();
			cmdCode = 8;
			break;
		case 16:
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 3; applyCommand();
			cmdSprite = slot;
			cmdCode = 8; cmdX = x1; cmdY = y1; applyCommand();
			cmdSprite = slot; cmdCode= 1; applyCommand();
			cmdSprite = slot; cmdCode= 31; cmdArg= slot; applyCommand();
			cmdSprite = slot;
			cmdCode = 4; cmdArg = 7; applyCommand();
			cmdCode = 12;
			break;
		default:
			return;
		}
		// return to initial position at the end
		cmdSprite = slot;
		cmdX = squareScreenX[from];
		cmdY = rowY[from>>3];
		applyCommand();
		cmdSprite = slot;
		cmdCode = 4; cmdArg = facing; applyCommand();
	}

    private void animateCapture(byte attacker, byte victim) {

        byte dir = 1, cnt = 1;

        String attackerName = "", victimName = "";
        int jumpOffset1 = 0, jumpOffset2 = 0;
        byte fromCode, toCode, fromColor, toColor;

        if ((fromCode = spritePiece[attacker]) >= 6) {
            fromColor = GameCanvas.playerTwoColor;
            toColor = GameCanvas.playerOneColor;
        } else {
            fromColor = GameCanvas.playerOneColor;
            toColor = GameCanvas.playerTwoColor;
        }

        switch (fromCode >= 6 ? (fromCode - 6) : fromCode) {
        case 1:
            attackerName = GameCanvas.knightName;
            break;
        case 2:
            attackerName = GameCanvas.bishopName;
            break;
        case 3:
            attackerName = GameCanvas.rookName;
            break;
        case 4:
            attackerName = GameCanvas.queenName;
            break;
        case 0:
            attackerName = GameCanvas.pawnName;
            break;
        case 5:
            attackerName = GameCanvas.kingName;
            break;
        }

        switch ((toCode = spritePiece[victim]) >= 6 ? (toCode - 6) : toCode) {
        case 1:
            victimName = GameCanvas.knightName;
            break;
        case 2:
            victimName = GameCanvas.bishopName;
            break;
        case 3:
            victimName = GameCanvas.rookName;
            break;
        case 4:
            victimName = GameCanvas.queenName;
            break;
        case 0:
            victimName = GameCanvas.pawnName;
            break;
        case 5:
            victimName = GameCanvas.kingName;
            break;
        }

        if (this.animations && !this.flatView) {

            if (inBattle) {
                game.stop();
            }

            GameCanvas.inBattle = true;
            GameCanvas.zoomingIn = false;
            GameCanvas.battleFrame = -1;
            this.game.showBattleInfo(attackerName,
                    ProfileStore.getArmyColorName(fromColor), victimName,
                    ProfileStore.getArmyColorName(toColor));
        }

        // piece codes 6..11 belong to the second side
        fromCode = spritePiece[attacker];
        if (fromCode >= 6) {
            fromCode -= 6;
        }

        toCode = GameCanvas.enPassantFlag ? GameCanvas.passantTaken
                : spriteSquare[victim];

        int ref = toCode / 8;
        byte attackerSquare = spriteSquare[attacker];
        short squareX = squareScreenX[toCode];
        short squareY = rowY[toCode / 8];

        short x1, y1, x2, y2;
        byte move1, move2, move3, move4, move5, move6, move7;
        byte idx1, idx2, idx3, idx4, idx5, idx6, idx7, idx8;

        if ((GameCanvas.displayFlags & 0x20) != 0) {
            x1 = gridX[toCode + ref + 10];
            y1 = gridY[ref + 1];
            x2 = gridX[toCode + ref];
            y2 = gridY[ref];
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
            x1 = gridX[toCode + ref];
            y1 = gridY[ref];
            x2 = gridX[toCode + ref + 10];
            y2 = gridY[ref + 1];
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
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 3;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 33;
                GameCanvas.cmdX = 5;
                applyCommand();
                break;
            case 4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 5;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                break;
            case -4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 7;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = x1;
                GameCanvas.cmdY = squareY;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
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

                GameCanvas.cmdX = squareScreenX[idx5];
                GameCanvas.cmdY = rowY[idx5 / 8];
                break;

            case -10:
            case 6:
                type = 6;
                ref = findCell(idx3);
                cnt = findCell(idx8);
                jumpOffset1 = -1;
                jumpOffset2 = -2;

                GameCanvas.cmdX = squareScreenX[idx8];
                GameCanvas.cmdY = rowY[idx8 / 8];
                break;

            case -6:
            case 10:
                type = 2;
                ref = findCell(idx1);
                cnt = findCell(idx7);
                jumpOffset1 = 1;
                jumpOffset2 = 2;

                GameCanvas.cmdX = squareScreenX[idx7];
                GameCanvas.cmdY = rowY[idx7 / 8];
                break;

            case 15:
            case 17:
                type = 4;
                ref = findCell(idx2);
                cnt = findCell(idx6);
                jumpOffset1 = 8;
                jumpOffset2 = 16;

                GameCanvas.cmdX = squareScreenX[idx6];
                GameCanvas.cmdY = rowY[idx6 / 8];
            }

            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.cmdArg = (byte) type;
            applyCommand();
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            applyCommand();

            if (ref >= 0) {
                animateJump((byte) ref, (byte) jumpOffset1);

                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.cmdArg = (byte) ref;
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

            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.cmdArg = (byte) type;
            applyCommand();
            if (cnt >= 0) {
                animateJump((byte) cnt, (byte) jumpOffset2);
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.cmdArg = (byte) cnt;
                applyCommand();
            }

            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            GameCanvas.cmdX = x2;
            GameCanvas.cmdY = y2;
            applyCommand();
            break;
        case 2:
            switch (dir) {
            case 2:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 3;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - attackerSquare == 9) {
                        GameCanvas.this.cmdSprite = attacker;
                        GameCanvas.this.cmdCode = 1;
                        applyCommand();
                        GameCanvas.this.cmdSprite = attacker;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.cmdX = 5;
                        applyCommand();
                    }
                } else if (attackerSquare - toCode == 9) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 1;
                    applyCommand();
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.cmdX = 5;
                    applyCommand();
                }
                break;
            case 4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 5;
                applyCommand();
                if (attackerSquare != move6) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.cmdX = squareScreenX[move6];
                    GameCanvas.cmdY = rowY[move6 / 8];
                    applyCommand();
                }
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                break;
            case -4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 7;
                applyCommand();
                if (attackerSquare != move1) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.cmdX = squareScreenX[move1];
                    GameCanvas.cmdY = rowY[move1 / 8];
                    applyCommand();
                }
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = squareX;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 1;
                applyCommand();
                if (attackerSquare != move3) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 6;
                    GameCanvas.cmdX = squareScreenX[move3];
                    GameCanvas.cmdY = rowY[move3 / 8];
                    applyCommand();
                }
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
            }
            break;
        case 3:
            if (dir == -1) {
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 6;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.cmdX = x1;
                GameCanvas.cmdY = squareY;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.cmdX = x1;
                GameCanvas.cmdY = y2;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 6;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
            } else if (dir == 1) {
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 2;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 7;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = squareY;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
            } else if (dir == -3) {
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.cmdX = squareX;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 6;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
            } else if (dir == 3) {
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 4;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 9;
                GameCanvas.cmdX = squareX;
                GameCanvas.cmdY = y2;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 6;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y2;
                applyCommand();
            }
            break;
        case 4:
        case 5:
            switch (dir) {
            case -4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 7;
                applyCommand();
                if (attackerSquare != move1) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.cmdX = squareScreenX[move1];
                    GameCanvas.cmdY = rowY[move1 / 8];
                    applyCommand();
                }
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = squareX;
                GameCanvas.cmdY = y1;
                applyCommand();
                break;
            case -3:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                if (attackerSquare != move2) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 5;
                    GameCanvas.cmdX = squareScreenX[move2];
                    GameCanvas.cmdY = rowY[move2 / 8];
                    applyCommand();
                }
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                break;
            case -2:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.cmdX = x2;
                GameCanvas.cmdY = y1;
                applyCommand();
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 0;
                applyCommand();
                break;
            case -1:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 6;
                applyCommand();
                if (attackerSquare != move7) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 11;
                    GameCanvas.cmdX = squareScreenX[move7];
                    GameCanvas.cmdY = rowY[move7 / 8];
                    applyCommand();
                }
                break;
            case 1:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 2;
                applyCommand();
                if (attackerSquare != move4) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 7;
                    GameCanvas.cmdX = squareScreenX[move4];
                    GameCanvas.cmdY = rowY[move4 / 8];
                    applyCommand();
                }
                break;
            case 2:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 3;
                applyCommand();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - attackerSquare == 9) {
                        GameCanvas.this.cmdSprite = attacker;
                        GameCanvas.this.cmdCode = 1;
                        applyCommand();
                        GameCanvas.this.cmdSprite = attacker;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.cmdX = 5;
                        applyCommand();
                    }
                } else if (attackerSquare - toCode == 9) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 1;
                    applyCommand();
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.cmdX = 5;
                    applyCommand();
                }
                break;
            case 3:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 4;
                applyCommand();
                if (attackerSquare != move5) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 9;
                    GameCanvas.cmdX = squareScreenX[move5];
                    GameCanvas.cmdY = rowY[move5 / 8];
                    applyCommand();
                }
                break;
            case 4:
                GameCanvas.this.cmdSprite = attacker;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.cmdArg = 5;
                applyCommand();
                if (attackerSquare != move6) {
                    GameCanvas.this.cmdSprite = attacker;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.cmdX = squareScreenX[move6];
                    GameCanvas.cmdY = rowY[move6 / 8];
                    applyCommand();
                }
            }
        }

        if (fromCode != 3 && fromCode != 1) {
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 8;
            GameCanvas.cmdX = squareX;
            GameCanvas.cmdY = squareY;
            applyCommand();
        } else {
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.cmdArg = 2;
            applyCommand();
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 7;
            GameCanvas.cmdX = squareX;
            GameCanvas.cmdY = y2;
            applyCommand();
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.cmdArg = 4;
            applyCommand();
            GameCanvas.this.cmdSprite = attacker;
            GameCanvas.this.cmdCode = 9;
            GameCanvas.cmdX = squareX;
            GameCanvas.cmdY = squareY;
            applyCommand();
        }
    }

    private void initTables(boolean reset, boolean firstTime) {
        byte slot = 0;
        if (reset) {
            // default squares of the 32 piece slots
            byte j = 0;
            for (byte k = 0; k < 8; k++, j++) {
                spriteSquare[j] = (byte) (48 + k);
            }
            spriteSquare[j++] = 56;
            spriteSquare[j++] = 57;
            spriteSquare[j++] = 58;
            if (GameCanvas.flipped) {
                spriteSquare[j++] = 60;
                spriteSquare[j++] = 59;
            } else {
                spriteSquare[j++] = 59;
                spriteSquare[j++] = 60;
            }
            spriteSquare[j++] = 61;
            spriteSquare[j++] = 62;
            spriteSquare[j++] = 63;
            for (byte k = 0; k < 8; k++, j++) {
                spriteSquare[j] = (byte) (8 + k);
            }
            spriteSquare[j++] = 0;
            spriteSquare[j++] = 1;
            spriteSquare[j++] = 2;
            if (GameCanvas.flipped) {
                spriteSquare[j++] = 4;
                spriteSquare[j++] = 3;
            } else {
                spriteSquare[j++] = 3;
                spriteSquare[j++] = 4;
            }
            spriteSquare[j++] = 5;
            spriteSquare[j++] = 6;
            spriteSquare[j] = 7;
            for (; j >= 0; j--) {
                spriteX[j] = squareScreenX[spriteSquare[j]];
                spriteY[j] = rowY[spriteSquare[j] / 8];
            }
            return;
        }

        battle.moveBuffer[0] = 5;
        battle.process();
        for (byte i = 31; i >= 0; i--) {
            bitFlags[i] = 1;
            spriteSquare[i] = -1;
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
            setupSprite(slot, battle.moveBuffer[pos + 1], (byte) side, (byte) 4);
            bitFlags[slot] &= ~1;
            spriteX[slot] = squareScreenX[square];
            spriteY[slot] = rowY[square / 8];
            spriteSquare[slot++] = square;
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
            setupSprite(slot, battle.moveBuffer[pos + 1], (byte) side, (byte) 0);
            bitFlags[slot] &= ~1;
            spriteX[slot] = squareScreenX[square];
            spriteY[slot] = rowY[square / 8];
            spriteSquare[slot++] = square;
            pos += 2;
        }
    }

   public final void drawHud() {
      if((flags & 32) != 0) {
         if(this.hudImage == null) {
            try {
               this.hudImage = Image.createImage("/hud.png");
               this.thinkingImage = Image.createImage("/d2/thinking.png");
            } catch (Exception e) {
               ;
            }
         }

         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, boundsBottom, screenWidth, screenHeight - this.hudImage.getHeight());
         int hudY = screenHeight - this.hudImage.getHeight();
         graphics.drawImage(this.hudImage, 0, hudY, Graphics.TOP | Graphics.LEFT);
         int clock;
         int minutes;
         int seconds;
         String text;
         if(sideToMove == 0) {
            minutes = (clock = BattleState.getClock((byte)0)) / 60;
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
            minutes = (clock = BattleState.getClock((byte)6)) / 60;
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
         text = "" + this.playerOneScore;
         int length = text.length();
         TextRenderer.selectFont((byte)1);
         TextRenderer.drawTextSecondary("" + this.playerOneScore, 16 + (5 - length) * TextRenderer.glyphWidth, hudY, 1, graphics);
         text = "" + this.playerTwoScore;
         length = text.length();
         TextRenderer.selectFont((byte)1);
         TextRenderer.drawTextSecondary("" + this.playerTwoScore, 89 + (5 - length) * TextRenderer.glyphWidth, hudY, 1, graphics);
         int iconY = hudY + (avatarSheet.getHeight() / 6 - 4);
         if(sideToMove == 0 && toggleBlink(400)) {
            drawAvatar(catalog.getSlotAvatar(BattleState.selectedSlot), (byte)0, 0, iconY, false, graphics);
            graphics.drawImage(this.thinkingImage, 0 + avatarSheet.getWidth() / ProfileStore.avatarCount - 3, iconY + 2, Graphics.TOP | Graphics.LEFT);
         } else {
            drawAvatar(catalog.getSlotAvatar(BattleState.selectedSlot), playerOneFace, 0, iconY, false, graphics);
         }

         if((drawFlags & 8) == 0) {
            if(sideToMove == 6 && toggleBlink(400)) {
               drawAvatar(catalog.getSlotAvatar(BattleState.targetSlot), (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.thinkingImage, 111, iconY + 2, Graphics.TOP | Graphics.LEFT);
            } else {
               drawAvatar(catalog.getSlotAvatar(BattleState.targetSlot), playerTwoFace, 114, iconY, false, graphics);
            }
         } else {
            // second side shows the avatar following the first player's one
            byte avatar;
            if((avatar = (byte)(catalog.getSlotAvatar(BattleState.selectedSlot) + 1)) >= ProfileStore.avatarCount) {
               avatar = 0;
            }

            if(sideToMove == 6 && toggleBlink(400)) {
               drawAvatar(avatar, (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.thinkingImage, 111, iconY + 2, Graphics.TOP | Graphics.LEFT);
            } else {
               drawAvatar(avatar, playerTwoFace, 114, iconY, false, graphics);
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

         TextRenderer.drawTextSecondary(playerOneName, 16, 121, 1, graphics);
         TextRenderer.drawTextSecondary(playerTwoName, 89, 121, 1, graphics);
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
      this.messageWidth = screenWidth - this.panelX * 2;
      this.messageHeight = TextRenderer.measureWrappedHeight(text, this.messageWidth);
      this.messageY = this.centerY - this.messageHeight / 2;
      this.messageBody = text;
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
         pngBuffer = null;
         this.bufferCapacity = 0;
         this.pngBufferCapacity = 0;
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

      if(this.pngBufferCapacity < pngSize) {
         pngBuffer = null;
         pngBuffer = new byte[17431];
         this.pngBufferCapacity = pngBuffer.length;
         System.gc();
         Runtime.getRuntime().gc();
      }

      System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
      writePos = 16;
      writeInt(width);
      writeInt(height);
      writePos = 29;
      writeInt(crc32(pngBuffer, 12, 17));
      writeInt(paletteSize);
      chunkStart = writePos;
      // "PLTE"
      writeInt(1347179589L);
      int paletteStart = paletteIndex * 3;
      for(int i = 0; i < paletteSize; i++) {
         pngBuffer[writePos++] = palette[i + paletteStart];
      }

      writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));
      if(transparentCount > -1) {
         writeInt(transparentCount + 1);
         chunkStart = writePos;
         // "tRNS"
         writeInt(1951551059L);
         for(int i = 0; i < transparentCount; i++) {
            pngBuffer[writePos++] = -1;
         }

         pngBuffer[writePos++] = 0;
         writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));
      }

      int dataSize;
      writeInt((dataSize = (width + 1) * height) + 11);
      chunkStart = writePos;
      // "IDAT" with a zlib header and one stored deflate block
      writeInt(1229209940L);
      pngBuffer[writePos++] = 120;
      pngBuffer[writePos++] = -38;
      pngBuffer[writePos++] = 1;
      pngBuffer[writePos++] = (byte)(dataSize & 255);
      pngBuffer[writePos++] = (byte)(dataSize >>> 8 & 255);
      pngBuffer[writePos] = (byte)(~pngBuffer[writePos - 2]);
      ++writePos;
      pngBuffer[writePos] = (byte)(~pngBuffer[writePos - 2]);
      ++writePos;
      int dataStart = writePos;
      switch(mode) {
      case 0:
         {
            int source = pixelOffset;
            for(int row = 0; row < height; ++row) {
               pngBuffer[writePos++] = 0;

               for(int col = 0; col < width; ++col) {
                  pngBuffer[writePos++] = pixels[source++];
               }
            }
            break;
         }
      case 1:
         // each row mirrored horizontally
         for(int row = 0; row < height; ++row) {
            int source = (row + 1) * width - 1 + pixelOffset;
            pngBuffer[writePos++] = 0;

            for(int col = 0; col < width; ++col) {
               pngBuffer[writePos++] = pixels[source--];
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
         int nextSum1 = sum1 + (pngBuffer[dataStart + i] & 255);
         int nextSum2 = nextSum1 + sum2;
         sum1 = nextSum1 % 65521;
         sum2 = nextSum2 % 65521;
      }

      writeInt(sum2 << 16 | sum1);
      writeInt(crc32(pngBuffer, chunkStart, writePos - chunkStart));

      for(int i = 0; i < pngTrailer.length; ++i) {
         pngBuffer[writePos++] = pngTrailer[i];
      }

      return Image.createImage(pngBuffer, 0, writePos);
   }

   static final void writeInt(long value) {
      pngBuffer[writePos++] = (byte)(value >>> 24 & 255L);
      pngBuffer[writePos++] = (byte)(value >>> 16 & 255L);
      pngBuffer[writePos++] = (byte)(value >>> 8 & 255L);
      pngBuffer[writePos++] = (byte)(value & 255L);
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
      this.interrupted = false;
      this.lastCapturedSprite = -1;
      this.lastCapturedSquare = -1;
      playerOneFace = 0;
      playerTwoFace = 0;
      zoomingIn = false;
      battleFrame = -1;
      this.battleSquare = -1;
      this.savedClock = 0;
      BattleState.setClock((byte) 0, 0, 0);
      BattleState.setClock((byte) 6, 0, 0);
      this.playerOneScore = 0;
      this.playerTwoScore = 0;
      dialogType = -1;
      targetSquares[33] = -1;
      targetSquares[25] = -1;
      targetSquares[24] = -1;
      cursorSquare = 35;
      kingInCheck = false;
      inputLock &= ~0x20;

      int slot = 0;
      selectedSprite = -1;
      int side = 0;
      int col;
      byte facing = 4;
      for (col = 0; col < 8; col++) {
         setupSprite((byte) slot, (byte) 0, (byte) side, facing);
         slot++;
      }
      setupSprite((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 4, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 5, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      side = 6;
      facing = 0;
      for (col = 0; col < 8; col++) {
         setupSprite((byte) slot, (byte) 0, (byte) side, facing);
         slot++;
      }
      setupSprite((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 4, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 5, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 2, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 1, (byte) side, facing);
      slot++;
      setupSprite((byte) slot, (byte) 3, (byte) side, facing);
      slot++;
      effectSprite = (byte) slot;
      setupSprite((byte) slot, (byte) 12, (byte) 12, facing);
      bitFlags[effectSprite] |= 1;
   }

   protected final void setupTables(boolean reset, boolean keepOrientation) {
      if(reset) {
         gridY[8] = (short)(98 + boardTop);
         gridY[7] = (short)(84 + boardTop);
         gridY[6] = (short)(70 + boardTop);
         gridY[5] = (short)(58 + boardTop);
         gridY[4] = (short)(45 + boardTop);
         gridY[3] = (short)(33 + boardTop);
         gridY[2] = (short)(21 + boardTop);
         gridY[1] = (short)(10 + boardTop);
         gridY[0] = (short)(0 + boardTop);
         gridX[0] = 9;
         gridX[1] = 23;
         gridX[2] = 36;
         gridX[3] = 49;
         gridX[4] = 64;
         gridX[5] = 77;
         gridX[6] = 90;
         gridX[7] = 104;
         gridX[8] = 118;
         gridX[9] = 8;
         gridX[10] = 22;
         gridX[11] = 36;
         gridX[12] = 49;
         gridX[13] = 64;
         gridX[14] = 77;
         gridX[15] = 91;
         gridX[16] = 105;
         gridX[17] = 119;
         gridX[18] = 7;
         gridX[19] = 21;
         gridX[20] = 35;
         gridX[21] = 49;
         gridX[22] = 64;
         gridX[23] = 77;
         gridX[24] = 91;
         gridX[25] = 106;
         gridX[26] = 120;
         gridX[27] = 6;
         gridX[28] = 20;
         gridX[29] = 35;
         gridX[30] = 49;
         gridX[31] = 64;
         gridX[32] = 78;
         gridX[33] = 92;
         gridX[34] = 107;
         gridX[35] = 121;
         gridX[36] = 5;
         gridX[37] = 19;
         gridX[38] = 34;
         gridX[39] = 48;
         gridX[40] = 64;
         gridX[41] = 78;
         gridX[42] = 93;
         gridX[43] = 108;
         gridX[44] = 122;
         gridX[45] = 4;
         gridX[46] = 19;
         gridX[47] = 34;
         gridX[48] = 48;
         gridX[49] = 64;
         gridX[50] = 78;
         gridX[51] = 93;
         gridX[52] = 109;
         gridX[53] = 123;
         gridX[54] = 3;
         gridX[55] = 18;
         gridX[56] = 33;
         gridX[57] = 48;
         gridX[58] = 64;
         gridX[59] = 79;
         gridX[60] = 94;
         gridX[61] = 110;
         gridX[62] = 124;
         gridX[63] = 1;
         gridX[64] = 17;
         gridX[65] = 33;
         gridX[66] = 48;
         gridX[67] = 64;
         gridX[68] = 79;
         gridX[69] = 95;
         gridX[70] = 111;
         gridX[71] = 126;
         gridX[72] = 0;
         gridX[73] = 16;
         gridX[74] = 32;
         gridX[75] = 47;
         gridX[76] = 64;
         gridX[77] = 79;
         gridX[78] = 95;
         gridX[79] = 112;
         gridX[80] = 127;

         int length = gridX.length;
         while(--length >= 0) {
            gridX[length] += boardLeft;
         }

         rowY[7] = (short)(91 + boardTop);
         rowY[6] = (short)(77 + boardTop);
         rowY[5] = (short)(64 + boardTop);
         rowY[4] = (short)(51 + boardTop);
         rowY[3] = (short)(39 + boardTop);
         rowY[2] = (short)(27 + boardTop);
         rowY[1] = (short)(16 + boardTop);
         rowY[0] = (short)(5 + boardTop);
         squareScreenX[0] = 16;
         squareScreenX[1] = 29;
         squareScreenX[2] = 42;
         squareScreenX[3] = 56;
         squareScreenX[4] = 70;
         squareScreenX[5] = 84;
         squareScreenX[6] = 98;
         squareScreenX[7] = 112;
         squareScreenX[8] = 15;
         squareScreenX[9] = 29;
         squareScreenX[10] = 42;
         squareScreenX[11] = 56;
         squareScreenX[12] = 70;
         squareScreenX[13] = 84;
         squareScreenX[14] = 98;
         squareScreenX[15] = 112;
         squareScreenX[16] = 14;
         squareScreenX[17] = 28;
         squareScreenX[18] = 42;
         squareScreenX[19] = 56;
         squareScreenX[20] = 70;
         squareScreenX[21] = 84;
         squareScreenX[22] = 99;
         squareScreenX[23] = 113;
         squareScreenX[24] = 13;
         squareScreenX[25] = 27;
         squareScreenX[26] = 41;
         squareScreenX[27] = 56;
         squareScreenX[28] = 70;
         squareScreenX[29] = 85;
         squareScreenX[30] = 100;
         squareScreenX[31] = 115;
         squareScreenX[32] = 12;
         squareScreenX[33] = 27;
         squareScreenX[34] = 41;
         squareScreenX[35] = 56;
         squareScreenX[36] = 71;
         squareScreenX[37] = 85;
         squareScreenX[38] = 101;
         squareScreenX[39] = 116;
         squareScreenX[40] = 10;
         squareScreenX[41] = 26;
         squareScreenX[42] = 41;
         squareScreenX[43] = 56;
         squareScreenX[44] = 71;
         squareScreenX[45] = 86;
         squareScreenX[46] = 101;
         squareScreenX[47] = 117;
         squareScreenX[48] = 9;
         squareScreenX[49] = 25;
         squareScreenX[50] = 40;
         squareScreenX[51] = 56;
         squareScreenX[52] = 71;
         squareScreenX[53] = 86;
         squareScreenX[54] = 102;
         squareScreenX[55] = 118;
         squareScreenX[56] = 8;
         squareScreenX[57] = 24;
         squareScreenX[58] = 40;
         squareScreenX[59] = 56;
         squareScreenX[60] = 71;
         squareScreenX[61] = 87;
         squareScreenX[62] = 103;
         squareScreenX[63] = 119;

         length = squareScreenX.length;
         while(--length >= 0) {
            squareScreenX[length] += boardLeft;
         }

         for(byte piece = 31; piece >= 0; piece--) {
            if(spriteSquare[piece] >= 0) {
               spriteX[piece] = squareScreenX[spriteSquare[piece]];
               spriteY[piece] = rowY[spriteSquare[piece] / 8];
               if(spritePiece[piece] < 6) {
                  spriteDirection[piece] = 4;
                  currentFrame[piece] = 4;
               } else {
                  spriteDirection[piece] = 0;
                  currentFrame[piece] = 0;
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
         short swap = gridX[i];
         gridX[i] = gridX[80 - i];
         gridX[80 - i] = swap;
      }

      for(byte i = 31; i >= 0; i--) {
         short swap = squareScreenX[i];
         squareScreenX[i] = squareScreenX[63 - i];
         squareScreenX[63 - i] = swap;
      }

      for(byte i = 3; i >= 0; i--) {
         short swap = gridY[i];
         gridY[i] = gridY[8 - i];
         gridY[8 - i] = swap;
         short swapRow = rowY[i];
         rowY[i] = rowY[7 - i];
         rowY[7 - i] = swapRow;
      }

      for(byte piece = 31; piece >= 0; piece--) {
         if(spriteSquare[piece] >= 0) {
            spriteX[piece] = squareScreenX[spriteSquare[piece]];
            spriteY[piece] = rowY[spriteSquare[piece] / 8];
            if(spriteDirection[piece] == 0) {
               spriteDirection[piece] = 4;
               currentFrame[piece] = 4;
            } else {
               spriteDirection[piece] = 0;
               currentFrame[piece] = 0;
            }
         }
      }

      displayFlags = (byte)(displayFlags ^ 32);
   }

    public final void initSprites(byte maxAtOnce) {
        activeCount = maxAtOnce;
        lineText = new StringBuffer[activeCount];
        spritePiece = new byte[activeCount];
        lineOffset = new byte[activeCount];
        bitFlags = new byte[activeCount];
        spriteDirection = new byte[activeCount];
        baseAnim = new byte[activeCount];
        cellCodesLow = new byte[activeCount * 8 + 1];
        attackTable = new byte[activeCount * 8 + 1];
        cellCodesHigh = new byte[activeCount * 8 + 1];
        spriteX = new int[activeCount];
        spriteY = new int[activeCount];
        currentAnim = new byte[activeCount];
        currentFrame = new byte[activeCount];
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
        animCount = 53;
        animImage = new byte[animCount];
        animAnchorX = new short[animCount];
        animAnchorY = new short[animCount];
        frameCounts = new byte[animCount];
        animFrameWidth = new short[animCount];
        animFrameHeight = new short[animCount];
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
    protected final void setupSprite(byte sprite,
                           byte kind,
                           byte side,
                        byte facing
    ) {
        int base;
        base = sprite  * 8;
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
        lineText[sprite].delete(0, lineText[sprite].length());
        bitFlags[sprite] = 0;

        switch (kind) {

            case 1:
                spritePiece[sprite] = (byte) (side + 1);
                baseAnim[sprite] = 9;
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
            	 spritePiece[sprite] = (byte) (side + 2);
            	 baseAnim[sprite] = 28;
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
            	 spritePiece[sprite] = (byte) (side + 3);
            	 baseAnim[sprite] = 23;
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
            	 spritePiece[sprite] = (byte) (side + 4);
            	 baseAnim[sprite] = 14;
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
            	 spritePiece[sprite] = (byte) (side + 5);
            	 baseAnim[sprite] = 0;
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
            	 spritePiece[sprite] = 12;
            	 baseAnim[sprite] = 52;
            	break;
            default:
                spritePiece[sprite] = (byte) (side + 0);
                baseAnim[sprite] = 33;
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

        lineOffset[sprite] = 0;
        spriteDirection[sprite] = facing;

        currentAnim[sprite] = baseAnim[sprite];
        currentFrame[sprite] = spriteDirection[sprite];
    }

    //从倒数第二行往前找第一个带0x1标志的行，找不到返回-1
    protected final byte lastHiddenSprite() {
        byte sprite = (byte) (activeCount - 1);
        while (--sprite >= 0 && (bitFlags[sprite] & 0x1) == 0) {
        }
        return sprite;
    }

    //初始化字形尺寸表
    private boolean initAnims() {
        int idx;
        idx = animCount;
        while (--idx >= 0) {
            animImage[idx] = (byte) idx;
        }
        animImage[52] = 104;
        animAnchorX[0] = 7;
        animAnchorX[1] = 7;
        animAnchorX[2] = 8;
        animAnchorX[3] = 8;
        animAnchorX[4] = 7;
        animAnchorX[5] = 7;
        animAnchorX[6] = 9;
        animAnchorX[7] = 9;
        animAnchorX[8] = 8;
        animAnchorX[9] = 7;
        animAnchorX[10] = 7;
        animAnchorX[11] = 9;
        animAnchorX[12] = 7;
        animAnchorX[13] = 7;
        animAnchorX[14] = 7;
        animAnchorX[15] = 7;
        animAnchorX[16] = 9;
        animAnchorX[17] = 8;
        animAnchorX[18] = 8;
        animAnchorX[19] = 7;
        animAnchorX[20] = 10;
        animAnchorX[21] = 9;
        animAnchorX[22] = 9;
        animAnchorX[23] = 10;
        animAnchorX[24] = 11;
        animAnchorX[25] = 12;
        animAnchorX[26] = 9;
        animAnchorX[27] = 7;
        animAnchorX[28] = 9;
        animAnchorX[29] = 8;
        animAnchorX[30] = 6;
        animAnchorX[31] = 6;
        animAnchorX[32] = 6;
        animAnchorX[33] = 9;
        animAnchorX[34] = 7;
        animAnchorX[35] = 9;
        animAnchorX[36] = 8;
        animAnchorX[37] = 7;
        animAnchorX[38] = 5;
        animAnchorX[39] = 6;
        animAnchorX[40] = 11;
        animAnchorX[41] = 8;
        animAnchorX[42] = 23;
        animAnchorX[43] = 10;
        animAnchorX[44] = 10;
        animAnchorX[45] = 11;
        animAnchorX[46] = 14;
        animAnchorX[47] = 11;
        animAnchorX[48] = 18;
        animAnchorX[49] = 16;
        animAnchorX[50] = 20;
        animAnchorX[51] = 13;
        animAnchorX[52] = 9;
        animAnchorY[0] = 21;
        animAnchorY[1] = 20;
        animAnchorY[2] = 21;
        animAnchorY[3] = 20;
        animAnchorY[4] = 21;
        animAnchorY[5] = 21;
        animAnchorY[6] = 21;
        animAnchorY[7] = 21;
        animAnchorY[8] = 21;
        animAnchorY[9] = 25;
        animAnchorY[10] = 24;
        animAnchorY[11] = 25;
        animAnchorY[12] = 25;
        animAnchorY[13] = 22;
        animAnchorY[14] = 23;
        animAnchorY[15] = 20;
        animAnchorY[16] = 21;
        animAnchorY[17] = 21;
        animAnchorY[18] = 22;
        animAnchorY[19] = 23;
        animAnchorY[20] = 22;
        animAnchorY[21] = 21;
        animAnchorY[22] = 21;
        animAnchorY[23] = 23;
        animAnchorY[24] = 21;
        animAnchorY[25] = 22;
        animAnchorY[26] = 23;
        animAnchorY[27] = 22;
        animAnchorY[28] = 24;
        animAnchorY[29] = 22;
        animAnchorY[30] = 24;
        animAnchorY[31] = 23;
        animAnchorY[32] = 21;
        animAnchorY[33] = 28;
        animAnchorY[34] = 24;
        animAnchorY[35] = 23;
        animAnchorY[36] = 26;
        animAnchorY[37] = 28;
        animAnchorY[38] = 28;
        animAnchorY[39] = 28;
        animAnchorY[40] = 36;
        animAnchorY[41] = 19;
        animAnchorY[42] = 37;
        animAnchorY[43] = 20;
        animAnchorY[44] = 25;
        animAnchorY[45] = 23;
        animAnchorY[46] = 26;
        animAnchorY[47] = 21;
        animAnchorY[48] = 27;
        animAnchorY[49] = 25;
        animAnchorY[50] = 25;
        animAnchorY[51] = 26;
        animAnchorY[52] = 23;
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
        idx = animCount - 1;
        while (--idx >= 0) {
            animFrameWidth[idx] = (short) spriteImages[animImage[idx]]
              .getWidth();
            animFrameHeight[idx] = (short) (spriteImages[animImage[idx]]
                                                                .getHeight() / frameCounts[idx]);

        }

        return true;
    }

    //把待处理的文本或命令写入当前行
    public final void applyCommand() {
        int queued = 0;
        if (cmdSprite < 0 || cmdSprite >= activeCount) {
            return;
        }
        if (cmdText != null) {
            lineText[cmdSprite].append(cmdText);
            cmdText = null;
            cmdSprite = -1;
            return;
        } else if (cmdCode == 0) {
            return;
        } else if (cmdCode == 24) {
            lineText[cmdSprite].delete(0, 20);
            lineOffset[cmdSprite] = 0;
            cmdSprite = -1;
            return;
        } else if (cmdCode == 29) {
            bitFlags[cmdSprite] |= 0x4;
            cmdSprite = -1;
            return;
        } else if (cmdCode == 30) {
            bitFlags[cmdSprite] &= ~0x4;
            cmdSprite = -1;
            return;
        } else {
       
            char c = (char) (0xff & cmdCode);
            char arg1 = (char) (0xff & cmdArg);
            char arg2 = (char) (0xff & cmdX);
            char arg3 = (char) (0xff & cmdY);
            lineText[cmdSprite].append(c);

            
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
                    lineText[cmdSprite].append(arg2);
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
                    lineText[cmdSprite].append(arg1);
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
                    lineText[cmdSprite].append(arg2);
                    lineText[cmdSprite].append(arg3);
                    queued = 1;
                    break;
                default:
                    //未知命令，撤销刚写入的命令字符
                    lineText[cmdSprite].deleteCharAt(lineText[cmdSprite]
                                                            .length() - 1);
                    break;
            }

         
            cmdCode = 0;
            if (queued != 0) {
                bitFlags[cmdSprite] |= 0x2;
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
                                            currentAnim[actor] = baseAnim[actor];
                                            currentFrame[actor] = spriteDirection[actor];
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
                                            byte diff = (byte) (target - spriteDirection[actor]);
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
                                            spriteDirection[actor] = (byte) (effectType[slot] - 5);
                                            currentAnim[actor] = cellCodesLow[actor * 8 + spriteDirection[actor]];
                                            currentFrame[actor] = -1;
                                            //Mark this actor as walking.
                                            lineOffset[actor] = 2;
                                            //Target position.
                                            effectX[slot] = (short) (0xff & lineText[actor].charAt(1));
                                            readLen = 3;
                                            effectY[slot] = (short) (0xff & lineText[actor].charAt(2));
                                            int dx = spriteX[actor] - effectX[slot];
                                            int dy = spriteY[actor] - effectY[slot];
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
                                            if (attackTable[actor * 8 + spriteDirection[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            currentAnim[actor] = attackTable[actor * 8 + spriteDirection[actor]];
                                            currentFrame[actor] = -1;
                                            lineOffset[actor] = 3;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[currentAnim[actor]];
                                            started = true;
                                            if ((drawFlags & 8) == 0 && !fullScreen || sideToMove != 0) {
                                            }
                                            break handled;
                                        }
                                        case 22: {
                                            readLen = 2;
                                            lineText[actor].charAt(1);
                                            if (cellCodesHigh[actor * 8 + spriteDirection[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            currentAnim[actor] = cellCodesHigh[actor * 8 + spriteDirection[actor]];
                                            currentFrame[actor] = -1;
                                            lineOffset[actor] = 4;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[currentAnim[actor]];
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
                                            cmdSprite = (byte) (0xff & lineText[actor].charAt(1));
                                            cmdCode = 29;
                                            applyCommand();
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        }
                                        case 32: {
                                            readLen = 2;
                                            cmdSprite = (byte) (0xff & lineText[actor].charAt(1));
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
                                currentAnim[actor] = baseAnim[actor];
                                currentFrame[actor] = spriteDirection[actor];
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
                        currentAnim[actor] = baseAnim[actor];
                        currentFrame[actor] = spriteDirection[actor];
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
                        spriteDirection[actor] += effectDx[slotIndex];
                        effectSteps[slotIndex]--;
                        if (spriteDirection[actor] > 7) {
                            spriteDirection[actor] = 0;
                        }
                        if (spriteDirection[actor] < 0) {
                            spriteDirection[actor] = 7;
                        }
                        currentFrame[actor] = spriteDirection[actor];
                        continue;
                    case 2: {
                        //Walking.
                        if (effectSteps[slotIndex] <= 0) {
                            spriteX[actor] = effectX[slotIndex];
                            spriteY[actor] = effectY[slotIndex];
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        currentFrame[actor]++;
                        if (currentFrame[actor] >= frameCounts[currentAnim[actor]]) {
                            currentFrame[actor] = 0;
                        }
                        spriteX[actor] += effectDx[slotIndex];
                        spriteY[actor] += effectDy[slotIndex];
                        int xDir = -1;
                        int yDir = -1;
                        if ((effectDirFlags[slotIndex] & 1) == 0) {
                            xDir = 1;
                        }
                        if ((effectDirFlags[slotIndex] & 2) == 0) {
                            yDir = 1;
                        }
                        if (effectRepXCount[slotIndex] == 0) {
                            spriteX[actor] += xDir;
                            effectRepXCount[slotIndex] = effectRepXMax[slotIndex];
                        } else {
                            effectRepXCount[slotIndex]--;
                        }
                        if (effectRepYCount[slotIndex] == 0) {
                            spriteY[actor] += yDir;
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
                        currentFrame[actor]++;
                        if (currentFrame[actor] >= frameCounts[currentAnim[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            currentFrame[actor] = (byte) (frameCounts[currentAnim[actor]] - 1);
                        }
                        continue;
                    case 4:
                        if (effectSteps[slotIndex] == 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        currentFrame[actor]++;
                        if (currentFrame[actor] >= frameCounts[currentAnim[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            currentFrame[actor] = (byte) (frameCounts[currentAnim[actor]] - 1);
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
                int y = spriteY[current];
                int j;
                for (j = i - 1; j >= 0 && spriteY[drawOrder[j]] < y; j--) {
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
                byte pieceCode = spritePiece[actor];
                byte anim = currentAnim[actor];
                short frameHeight = animFrameHeight[anim];
                byte frame = currentFrame[actor];
                int clipX = spriteX[actor] - animAnchorX[anim];
                int clipY = spriteY[actor] - animAnchorY[anim];
                byte dim = pieceCode >= 6 && pieceCode < 12 ? playerTwoImageOffset : 0;
                graphics.setClip(clipX, clipY, animFrameWidth[anim], frameHeight);
                graphics.drawImage(spriteImages[animImage[anim] + dim], clipX, clipY - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
                //Draw the selected piece again on top.
                if ((drawFlags & 8) != 0 && animations && battleFrame < 3 && sideToMove == 0 && inBattle
                        && lastCapturedSprite != -1 && landingSquare == lastCapturedSquare) {
                    byte selected = lastCapturedSprite;
                    byte pieceCode2 = spritePiece[selected];
                    byte anim2 = currentAnim[selected];
                    short frameHeight2 = animFrameHeight[anim2];
                    byte frame2 = currentFrame[selected];
                    int clipX2 = spriteX[selected] - animAnchorX[anim2];
                    int clipY2 = spriteY[selected] - animAnchorY[anim2];
                    byte dim2 = pieceCode2 >= 6 && pieceCode2 < 12 ? playerTwoImageOffset : 0;
                    graphics.setClip(clipX2, clipY2, animFrameWidth[anim2], frameHeight2);
                    graphics.drawImage(spriteImages[animImage[anim2] + dim2], clipX2, clipY2 - frame2 * frameHeight2, Graphics.TOP | Graphics.LEFT);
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
                setBoardMode(flatView);
                hoverRow = (byte) boardLeft;
                if (hoverRow < 10) {
                    hoverRow = 10;
                }

                lastMenuIndex = (menuItems.length - 1);

                barImage = Image.createImage("/panelMotif.png");
                barImage.getWidth();
                barHeight = (byte) barImage.getHeight();

                //Pause menu
                if (menuScreen == null) {
                    menuScreen = new MenuScreen(null, lineHeight - 2 + 5, barHeight, screenWidth + 4 - 2 * lineHeight - 10,
                            screenHeight - 2 * barHeight + 5, null, TextRenderer.getString(20), (byte) 1);
                }
            }
            graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void runChessRulesScreen() {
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

    public final void runHowToPlayScreen() {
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

    public final void runAboutScreen() {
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
        if (System.currentTimeMillis() - lastBlinkTime > delayMSEC) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
        return blinkOn;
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
            int inner = barW * loadProgress / 100;
            //Draw inner filled portion as sub rect.
            graphics.setColor(255,0,0);
            graphics.fillRect(barPadding + 1, yPos + 1, inner - 2, boundingH - 2);
            TextRenderer.drawText(label, barPadding, yPos + boundingH + 3, 2, graphics);

            if (blockIndex == -1) {
                loadProgress = 2;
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
            profileRow = 0;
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
						this.menu.setItems(this.statsModeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
						break;
					case 1:
						this.statsBranch = 1;
						this.menu.setItems(this.statsTwoPlayerModeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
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
					this.menu.setItems(this.statsPlayerItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 0:
					this.menu.setItems(this.statsModeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 1:
					this.statsDepth = 0;
					this.menu.setItems(this.statsTwoPlayerModeItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
			}
		}

	}

	public final void buildStatsList() {
		this.statsLines = null;
		if (this.menuChoice < 2 && (this.statsDepth == 1 || this.statsDepth == 2)) {
			this.statWins = catalog.getWins(this.statsIndex, BattleState.selectedSlot);
			this.statLosses = catalog.getLosses(this.statsIndex, BattleState.selectedSlot);
			this.statDraws = catalog.getDraws(this.statsIndex, BattleState.selectedSlot);
			this.statGames = (byte) (this.statWins + this.statLosses + this.statDraws);
			this.statBest = catalog.getStatsD(this.statsIndex, BattleState.selectedSlot);
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(49) + this.statGames;
			this.statsLines[1] = TextRenderer.getString(50) + this.statWins;
			this.statsLines[2] = TextRenderer.getString(51) + this.statLosses;
			this.statsLines[3] = TextRenderer.getString(52) + this.statDraws;
			this.statsLines[4] = TextRenderer.getString(53) + this.statBest;
		} else if (this.menuChoice == 2 && this.statsDepth == 1) {
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(26) + " 1 : " + catalog.getSituationWins(0, BattleState.selectedSlot);
			this.statsLines[1] = TextRenderer.getString(26) + " 2 : " + catalog.getSituationWins(1, BattleState.selectedSlot);
			this.statsLines[2] = TextRenderer.getString(26) + " 3 : " + catalog.getSituationWins(2, BattleState.selectedSlot);
			this.statsLines[3] = TextRenderer.getString(26) + " 4 : " + catalog.getSituationWins(3, BattleState.selectedSlot);
			this.statsLines[4] = TextRenderer.getString(26) + " 5 : " + catalog.getSituationWins(4, BattleState.selectedSlot);
		}

		this.statsList = null;
		this.statsList = new MenuList(this.statsLines, 0, 40, screenWidth, screenHeight, null, TextRenderer.getString(20), 0, 0, this.statsHeader);
		this.statsList.setHeaderArrows(this.headerArrows);
	}

	// a finished game moveInfo in the statistics of player 1, and of player 2 in a two-player game
	private void countGame() {
		// player 1: 0 won, 1 lost, 2 drawn; the side to move loses on time, the engine names the mated colour
		int result = dialogType == 11 ? (sideToMove == 0 ? 1 : 0)
				: moveInfo[14] == 1 || moveInfo[14] == 2 ? ((moveInfo[14] == 2) == flipped ? 0 : 1) : 2;
		catalog.setGameStatsIndex(battle.getMode(), battle.level, battle.getSubMode());
		byte code = catalog.gameStatsIndex;
		byte slot = BattleState.selectedSlot;
		for (int player = 0; player < 2; player++) {
			if (result == 0) {
				catalog.setWins((byte) (catalog.getWins(code, slot) + 1), code, slot);
				if (code == 7) {
					catalog.setSituationWins((byte) (catalog.getSituationWins(catalog.situationIndex, slot) + 1), catalog.situationIndex, slot);
				}
			} else if (result == 1) {
				catalog.setLosses((byte) (catalog.getLosses(code, slot) + 1), code, slot);
			} else {
				catalog.setDraws((byte) (catalog.getDraws(code, slot) + 1), code, slot);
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
				rightButtonText = "";
				panelTitle = TextRenderer.getString(38);
				dialogType = 107;
				messageText = TextRenderer.getString(92);
				this.setMessage(messageText);
				this.drawPanel(this.panelX, this.messageY, this.messageWidth, this.messageHeight);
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
				if (slot == this.saveSlot) {
					TextRenderer.drawTextWithBar(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, graphics);
				} else {
					TextRenderer.drawText(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, 1, graphics);
				}

				y += TextRenderer.glyphHeight + 1;
			}

			++y;
			String savedAt = SaveGame.getDateText(BattleState.selectedSlot, this.saveSlot) + " " + SaveGame.getTimeText(BattleState.selectedSlot, this.saveSlot);
			if (savedAt.length() > 5) {
				TextRenderer.drawText(savedAt, this.centerX - TextRenderer.measureWidth(savedAt) / 2, y, 2, graphics);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.saveSlot;
				if (this.saveSlot < 0) {
					this.saveSlot = 3;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.saveSlot;
				if (this.saveSlot >= 4) {
					this.saveSlot = 0;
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
				battle.saveToSlot(this.saveSlot);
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
				if (this.quitChoice == 0) {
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

			if (this.quitChoice == 1) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, graphics);
			} else {
				TextRenderer.drawText(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, 1, graphics);
			}

			y += TextRenderer.glyphHeight + 2;
			if (this.quitChoice == 2) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, graphics);
			} else {
				TextRenderer.drawText(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, 1, graphics);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.quitChoice;
				if (this.quitChoice < 0) {
					this.quitChoice = 2;
				}

				if (battle.getMode() != 0 && this.quitChoice == 0) {
					this.quitChoice = 2;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.quitChoice;
				if (this.quitChoice > 2) {
					this.quitChoice = 0;
				}

				if (battle.getMode() != 0 && this.quitChoice == 0) {
					this.quitChoice = 1;
				}
			} else if (this.input.isEitherKeyPressed((byte) 4, (byte) 5)) {
				if (this.quitChoice == 0) {
					this.dirty = true;
					this.autoSaved = false;
					this.saveSlot = 0;

					// save straight into the first empty slot, if there is one
					while (this.saveSlot < 4) {
						if (SaveGame.getLevelIndex(BattleState.selectedSlot, this.saveSlot) == -1) {
							battle.saveToSlot(this.saveSlot);
							this.autoSaved = true;
							break;
						}
						++this.saveSlot;
					}

					this.saveSlot = 0;
				} else if (this.quitChoice == 1) {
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

	public final void drawBoard() {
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
			drawBoard();
			if (withHighlight) {
				drawHighlight();
			}

			if (!flatView) {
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
		if ((square = spriteSquare[piece]) == -1) {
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
		if ((type = spritePiece[piece]) >= 6) {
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
		if (!flatView) {
			// perspective board: corners come from the grid point tables, nine points per row
			int row = square / 8;
			int point = square + row;
			if ((displayFlags & 0x20) != 0) {
				cornerX[0] = gridX[point + 10];
				cornerX[1] = gridX[point + 9];
				cornerX[2] = gridX[point + 1];
				cornerX[3] = gridX[point];
				cornerY[0] = gridY[row + 1];
				cornerY[1] = cornerY[0];
				cornerY[2] = gridY[row];
				cornerY[3] = cornerY[2];
				return;
			}
			cornerX[0] = gridX[point];
			cornerX[1] = gridX[point + 1];
			cornerX[2] = gridX[point + 9];
			cornerX[3] = gridX[point + 10];
			cornerY[0] = gridY[row];
			cornerY[1] = cornerY[0];
			cornerY[2] = gridY[row + 1];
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
		this.flatView = boardMode;
		if (!this.flatView) {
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
			boardTop = (short) (byte) (screenHeight - boardImage.getHeight() - hudImage.getHeight() >> 1);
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

	public final void drawAvatar(byte column, byte row, int x, int y, boolean withLabels, Graphics g) {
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
			this.loadSelectorImage(index);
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
			if (soundOn && !this.interrupted) {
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

	public final void startZoom(int square) {
		zoomingIn = true;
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
		battleFrame = 0;
	}

	public final void beginBattle(byte square) {
		this.startZoom(square);
		this.game.setZoomFrames(40);
	}

	public final void loadSelectorImage(byte index) {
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
	
			if (profileRow == 0)
				TextRenderer.drawTextWithBar(TextRenderer.getString(71), 20, 20,
						graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(71), 20, 20,
						1, graphics);
	
			TextRenderer.drawText(": ", centerX, 20, 1,
					graphics);
	
			if (profileRow == 0) {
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
	
			if (profileRow == 1)
				TextRenderer.drawTextWithBar(TextRenderer.getString(73), 20, opt1Y,
						graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(73), 20, opt1Y,
						1, graphics);
	
			TextRenderer.drawText(": ", centerX, opt1Y,
					1, graphics);
	
			if (profileRow == 1)
				drawSelector(menuPage, opt1X, opt1Y, true, graphics);
			else
				drawSelector(menuPage, opt1X, opt1Y, false, graphics);
	
			opt3Y = opt1Y + avatarSheet.getHeight() / 3 + 8;
	
			if (profileRow == 2)
				TextRenderer.drawTextWithBar(TextRenderer.getString(72), 20,
						opt3Y, graphics);
			else
				TextRenderer.drawText(TextRenderer.getString(72), 20,
						opt3Y, 1, graphics);
	
			TextRenderer.drawText(": ", centerX, opt3Y,
					1, graphics);
	
			if (profileRow == 2)
				drawAvatar(menuScroll, (byte) 0, opt1X, opt3Y, true, graphics);
			else
				drawAvatar(menuScroll, (byte) 0, opt1X, opt3Y, false, graphics);
	
			opt4Y = opt3Y + avatarSheet.getHeight() / 3 + 8;
	
			if (profileRow == 3)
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
	
			if (profileRow == 3)
				TextRenderer.drawLabel(TextRenderer.getString(21), graphics);
			TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
			return;
		}
	
		char key = 0;
	
		if (input.keyTyped()) {
			if (profileRow == 0) {
				key = input.getKeyChar();
				if (key != '*') {
					dialogText = dialogText.substring(0, cursorColumn) + key
							+ dialogText.substring(cursorColumn + 1);
				}
			}
		}
	
		if (input.isKeyPressed((byte) 0)) {
			if (profileRow > 0) {
				profileRow--;
			} else 
				profileRow = 3;
		} else if (input.isKeyPressed((byte) 1)) {
			if (profileRow < 3) {
				profileRow++;
			} else 
				profileRow = 0;
		} else if (input.isKeyPressed((byte) 2)) {
	
			if (profileRow == 0) {
				cursorColumn--;
				if (cursorColumn < 0)
					cursorColumn = 4;
			} else if (profileRow == 1) {
				menuPage--;
				if (menuPage < 0)
					menuPage = 4;
			} else if (profileRow == 2) {
				menuScroll--;
				if (menuScroll < 0)
					menuScroll = (byte) (ProfileStore.avatarCount - 1);
			}
		} else if (input.isKeyPressed((byte) 3)) {
			if (profileRow == 0) {
				cursorColumn++;
				if (cursorColumn > 4)
					cursorColumn = 0;
			} else if (profileRow == 1) {
				menuPage++;
				if (menuPage >= 5)
					menuPage = 0;
			} else if (profileRow == 2) {
				menuScroll++;
				if (menuScroll >= ProfileStore.avatarCount)
					menuScroll = 0;
			}
		}
	}

	// initialize the save/load data
	public final void setEntry(byte slot) {
		profileRow = 0;
		cursorColumn = 0;
		if (catalog.getSlotName(slot) == null) {
			dialogText = "AAAAA";
		} else {
			dialogText = catalog.getSlotName(slot);
		}
	
		menuPage = catalog.getSlotColor(slot);
		menuScroll = catalog.getSlotAvatar(slot);
	}

	// what happens when we push a screen?
	public final void pushScreen() {
		stopSounds();

		interrupted = true;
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
				inBattle = false;
				game.stop();
				dirty = false;
				confirming = false;
				menu.setItems( pauseMenuItems, null, null, null);
				if (battle.getMode() == 1) {
					menu.selectedIndex = 5;
					quitChoice = 0;
				} else {
					quitChoice = 1;
				}
				resumeOnShow = false;
			} else
				resumeOnShow = true;

			stackTop++;
			stateStack[stackTop] = 2;
		}
	}

	// what happens when we pop a screen?
	public final void popScreen() {
		if (resumeOnShow) {
			stackTop--;
		}

		resumeOnShow = false;
		inBattle = false;

		// determine which screen called spawned this one?
		if (stateStack[stackTop] != 2) {

			interrupted = false;
			confirming = false;

			drawFlags &= 0x7f;

			inputLock &= ~0x20;

			saveSlot = 0;

			try {
				if (battle.getMode() == 0) {
					quitChoice = 0;
				} else {
					quitChoice = 1;
				}
			} catch (Exception e) {
				quitChoice = 1;
			}
		}
	}

	public final void paintSplash(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (animStep == 0) {
			try {
				logoImage = Image.createImage("/iglogo1.png");
				beatImage = Image.createImage("/beat.png");
				arrowImage = Image.createImage("/arrow.png");
			} catch (Exception e) {
				stateStack[stackTop] = 0;
				return;
			}
			beatX = centerX - logoImage.getWidth() / 2;
			arrowHalfWidth = arrowImage.getWidth() / 2;
			arrowEndX = beatX + beatImage.getWidth() - arrowHalfWidth;
			beatHalfWidth = beatImage.getWidth() / 2;
			animStep = 12;
		}

		if (animStep <= 11) { // adauga incetul cu incetul

			int x = centerX - logoImage.getWidth() / 2;
			int y = centerY + logoImage.getHeight() / 2
			        + screenHeight / 15;
			int barWidth = logoImage.getWidth();
			int barHeight = screenHeight / 20;
			int filledWidth = animStep
			  * (logoImage.getWidth() / 10);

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
					centerY + logoImage.getHeight() / 2 + screenHeight / 23,
                    beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX + (32 - animStep) * animColumn,
								   centerY + logoImage.getHeight() / 2 + screenHeight / 23,
								   Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep <= 42) {

			g.setClip(beatX, centerY + logoImage.getHeight() / 2 + screenHeight / 23, beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX,
									centerY + logoImage.getHeight() / 2 + screenHeight / 23,
									Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;

			g.setClip((animStep - 32) * animColumn,
								centerY + logoImage.getHeight() / 2
										+ beatImage.getHeight()
										+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage.getHeight());
			g.drawImage(arrowImage, (animStep - 32) * animColumn,
	                                 centerY + logoImage.getHeight() / 2
                                         + beatImage.getHeight()
                                         + screenHeight / 23 + screenHeight / 23,
                                         Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep <= 52) {

			g.setClip(beatX, centerY + logoImage.getHeight() / 2 + screenHeight / 23, beatHalfWidth, beatImage.getHeight());

			g.drawImage(beatImage, beatX,
			        centerY + logoImage.getHeight() / 2 + screenHeight / 23,
			        Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;
			g.setClip(10 * animColumn,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage.getHeight());
			g.drawImage(arrowImage, 10 * animColumn,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			int slideStep = (screenWidth - beatX) / 10;
			g.setClip(beatX + (52 - animStep) * slideStep + beatHalfWidth, centerY + logoImage.getHeight() / 2 + screenHeight / 23, beatImage.getWidth() / 2, beatImage.getHeight());
			g.drawImage(beatImage, beatX + (52 - animStep) * slideStep,
					centerY + logoImage.getHeight() / 2 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		} else if (animStep > 62) {
			g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER
			        | Graphics.HCENTER);

			flags &= ~2;
			// proceed to next screen (load the title at the same time)
			try {
				logoImage = Image.createImage("/title_176x220.png");
			} catch (Exception e) {
			}

			menuState++;
			input.clearKeys();

			animStep++;


			beatImage = null;
			arrowImage = null;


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
					centerY + logoImage.getHeight() / 2 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			int animColumn = arrowEndX / 10;
			g.setClip(10 * animColumn,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23, arrowHalfWidth, arrowImage.getHeight());
			g.drawImage(arrowImage, 10 * animColumn,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23,
					Graphics.TOP | Graphics.LEFT);

			g.setClip((animStep - 52) * animColumn,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23 + 1, arrowHalfWidth, arrowImage.getHeight());
			g.drawImage(arrowImage, (animStep - 52) * animColumn - arrowHalfWidth,
					centerY + logoImage.getHeight() / 2
							+ beatImage.getHeight()
							+ screenHeight / 23 + screenHeight / 23 + 1,
					Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		}
		animStep++;

		g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER
		        | Graphics.HCENTER);

	}
}
