import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static Graphics screen;
	public static int screenWidth;
	public static int screenHeight;
	public int centerX;
	public int centerY;
	public Board board;
	public static boolean started = false;
	public boolean suspended = false;
	public boolean busy = false;
	public int frameCount = 0;
	protected byte[] stateStack;
	protected byte stateDepth;
	public static byte renderFlags = 0;
	protected static byte boardFlags = 67;
	protected static byte modeFlags = 2;
	private static BattleState battle;
	public boolean dirty = false;
	private static byte[] pieceSquares;
	public static boolean invertColors;
	public static boolean loaded = false;
	public static boolean gameOver = false;
	public static boolean exiting = false;
	public static byte stage;
	public static short scrollX;
	public static short scrollY;
	protected static byte stepSmall = 3;
	protected static byte stepLarge = 5;
	private static short[] gridX;
	private static short[] gridY;
	private static short boardLeft;
	private static short boardTop;
	private static short boardWidth;
	private static short boardHeight;
	private static int[] cornerX;
	private static int[] cornerY;
	Image selectorImage = null;
	public static ProfileStore profiles = new ProfileStore();
	public InputHandler input = null;
	public boolean saveMenuOpen = false;
	public boolean autoSaved = false;
	public boolean quitDialogOpen = false;
	public byte quitChoice = 1;
	Menu menu;
	public static String[] mainMenuItems;
	public String[] categoryItems = null;
	public String[] firstSubItems = null;
	public String[] secondSubItems = null;
	public static byte dialogId;
	private static int bottomBarHeight = 38;
	private static int boardBottom;
	private static String messageText = "";
	private static String dialogTitle = "";
	private static String dialogSubtitle = "";
	private static String dialogCaption = "";
	public byte selectedSlot = 0;
	public static boolean soundEnabled;
	public boolean boardMode = false;
	private static Image boardImage;
	private static Image flatBoardImage;
	private static Image perspectiveBoardImage;
	private static Image pieceImage;
	private static Image avatarImage;
	Image footerImage = null;
	int panelX = 0;
	int panelWidth = 0;
	int panelHeight = 0;
	int panelY = 0;
	protected static byte drawFlags;
	private static byte[] pieceTypes;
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
	Animator[] sounds = new Animator[3];
	public Player[] players = null;
	public byte currentPlayer = 6;
	long fpsStart = 0L;
	long fpsNow = 0L;
	int fpsValue = 0;
	int frameCounter = 0;
	public static int animDuration;
	public static int animRemaining;
	public static boolean animating;
	public static boolean lightSquare;
	public static int animStep;
	public static int animX;
	public static int animY;
	float animDx = 0.0F;
	float animDy = 0.0F;

	public final void handleStatsMenu() {
		if ((renderFlags & 0x20) != 0 && screen != null) {
			this.drawBackground();
			TextRenderer.drawText(TextRenderer.getString(8), this.centerX - TextRenderer.measureWidth(TextRenderer.getString(8)) / 2, 10, 2, screen);
			if (this.statsDepth < 1) {
				this.menu.paint(screen);
			} else {
				this.statsList.setHeader(this.statsHeader);
				this.statsList.paint(screen);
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
						this.menu.setItems(this.firstSubItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
						break;
					case 1:
						this.statsBranch = 1;
						this.menu.setItems(this.secondSubItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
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
					this.stateStack[this.stateDepth] = 6;
					this.menu.setItems(mainMenuItems, null, TextRenderer.getString(19), "");
					return;
				case -1:
					this.menu.setItems(this.categoryItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 0:
					this.menu.setItems(this.firstSubItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
					return;
				case 1:
					this.statsDepth = 0;
					this.menu.setItems(this.secondSubItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
			}
		}

	}

	public final void buildStatsList() {
		this.statsLines = null;
		if (this.menuChoice < 2 && (this.statsDepth == 1 || this.statsDepth == 2)) {
			this.statA = profiles.getStatsA(this.statsIndex, BattleState.profile);
			this.statB = profiles.getStatsB(this.statsIndex, BattleState.profile);
			this.statC = profiles.getStatsC(this.statsIndex, BattleState.profile);
			this.statTotal = (byte) (this.statA + this.statB + this.statC);
			this.statD = profiles.getStatsD(this.statsIndex, BattleState.profile);
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(49) + this.statTotal;
			this.statsLines[1] = TextRenderer.getString(50) + this.statA;
			this.statsLines[2] = TextRenderer.getString(51) + this.statB;
			this.statsLines[3] = TextRenderer.getString(52) + this.statC;
			this.statsLines[4] = TextRenderer.getString(53) + this.statD;
		} else if (this.menuChoice == 2 && this.statsDepth == 1) {
			this.statsLines = new String[5];
			this.statsLines[0] = TextRenderer.getString(26) + " 1 : " + profiles.getStatsF(0, BattleState.profile);
			this.statsLines[1] = TextRenderer.getString(26) + " 2 : " + profiles.getStatsF(1, BattleState.profile);
			this.statsLines[2] = TextRenderer.getString(26) + " 3 : " + profiles.getStatsF(2, BattleState.profile);
			this.statsLines[3] = TextRenderer.getString(26) + " 4 : " + profiles.getStatsF(3, BattleState.profile);
			this.statsLines[4] = TextRenderer.getString(26) + " 5 : " + profiles.getStatsF(4, BattleState.profile);
		}

		this.statsList = null;
		this.statsList = new MenuList(this.statsLines, 0, 40, screenWidth, screenHeight, null, TextRenderer.getString(20), 0, 0, this.statsHeader);
		this.statsList.setHighlighted(this.headerArrows);
	}

	public final void handleSaveSlotMenu() {
		if ((renderFlags & 0x20) != 0 && screen != null) {
			if (this.autoSaved) {
				dialogTitle = TextRenderer.getString(21);
				dialogSubtitle = "";
				dialogCaption = TextRenderer.getString(38);
				dialogId = 107;
				messageText = TextRenderer.getString(92);
				this.setMessage(messageText);
				this.drawPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
				return;
			}
			this.drawTwoButtonPanel(TextRenderer.getString(19), TextRenderer.getString(20), 14, 12, 100, 87);
			TextRenderer.drawText(TextRenderer.getString(38), this.centerX
					- TextRenderer.measureWidth(TextRenderer.getString(38)) / 2, 12, 2, screen);
			String hint = TextRenderer.getString(64);
			int wrapWidth = screenWidth - 10;
			int hintHeight = TextRenderer.measureWrappedHeight(hint, wrapWidth);
			TextRenderer.drawWrappedText(hint, this.centerX, 23, wrapWidth, 2, screen);
			int y = 23 + (hintHeight + 2);

			for (byte slot = 0; slot < 4; ++slot) {
				String label = TextRenderer.getString(44) + " " + (slot + 1);
				if (slot == this.selectedSlot) {
					TextRenderer.drawTextWithBar(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, screen);
				} else {
					TextRenderer.drawText(label, this.centerX - TextRenderer.measureWidth(label) / 2, y, 1, screen);
				}

				y += TextRenderer.glyphHeight + 1;
			}

			++y;
			String savedAt = SaveGame.getDateText(BattleState.profile, this.selectedSlot) + " " + SaveGame.getTimeText(BattleState.profile, this.selectedSlot);
			if (savedAt.length() > 5) {
				TextRenderer.drawText(savedAt, this.centerX - TextRenderer.measureWidth(savedAt) / 2, y, 2, screen);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.selectedSlot;
				if (this.selectedSlot < 0) {
					this.selectedSlot = 3;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.selectedSlot;
				if (this.selectedSlot >= 4) {
					this.selectedSlot = 0;
				}
			} else if (this.input.isKeyPressed((byte) 6)) {
				this.saveMenuOpen = false;
			} else if (this.input.isEitherKeyPressed((byte) 5, (byte) 4)) {
				if (this.autoSaved) {
					this.saveMenuOpen = false;
					this.autoSaved = false;
					if (this.quitDialogOpen) {
						--this.stateDepth;
						this.board.phase = 0;
						this.resetGame();
					}
					return;
				}
				battle.saveToSlot(this.selectedSlot);
				this.saveMenuOpen = false;
				if (this.quitDialogOpen) {
					--this.stateDepth;
					this.board.phase = 0;
					this.resetGame();
				}
			}

			this.input.clearKeys();
		}

	}

	public final void handleQuitDialog() {
		if ((renderFlags & 0x20) != 0 && screen != null) {
			this.drawTwoButtonPanel("", "", 20, 23, 86, 60);
			TextRenderer.drawText(TextRenderer.getString(39), this.centerX
					- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, 24, 2, screen);
			int wrapWidth = screenWidth - 30;
			TextRenderer.drawWrappedText(TextRenderer.getString(62), this.centerX, 36, wrapWidth, 2, screen);
			int y = 36 + (TextRenderer.measureWrappedHeight(TextRenderer.getString(62), wrapWidth) + 3);
			if (battle.getSaveState() == 0) {
				if (this.quitChoice == 0) {
					TextRenderer.drawTextWithBar(TextRenderer.getString(63), this.centerX
							- TextRenderer.measureWidth(TextRenderer.getString(63)) / 2, y,
							screen);
				} else {
					TextRenderer.drawText(TextRenderer.getString(63), this.centerX
							- TextRenderer.measureWidth(TextRenderer.getString(63)) / 2, y, 1,
							screen);
				}

				y += TextRenderer.glyphHeight + 2;
			}

			if (this.quitChoice == 1) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, screen);
			} else {
				TextRenderer.drawText(TextRenderer.getString(39), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(39)) / 2, y, 1, screen);
			}

			y += TextRenderer.glyphHeight + 2;
			if (this.quitChoice == 2) {
				TextRenderer.drawTextWithBar(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, screen);
			} else {
				TextRenderer.drawText(TextRenderer.getString(20), this.centerX
						- TextRenderer.measureWidth(TextRenderer.getString(20)) / 2, y, 1, screen);
			}
		} else {
			if (this.input.isKeyPressed((byte) 0)) {
				--this.quitChoice;
				if (this.quitChoice < 0) {
					this.quitChoice = 2;
				}

				if (battle.getSaveState() != 0 && this.quitChoice == 0) {
					this.quitChoice = 2;
				}
			} else if (this.input.isKeyPressed((byte) 1)) {
				++this.quitChoice;
				if (this.quitChoice > 2) {
					this.quitChoice = 0;
				}

				if (battle.getSaveState() != 0 && this.quitChoice == 0) {
					this.quitChoice = 1;
				}
			} else if (this.input.isEitherKeyPressed((byte) 4, (byte) 5)) {
				if (this.quitChoice == 0) {
					this.saveMenuOpen = true;
					this.autoSaved = false;
					this.selectedSlot = 0;

					// save straight into the first empty slot, if there is one
					while (this.selectedSlot < 4) {
						if (SaveGame.getLevelIndex(BattleState.profile, this.selectedSlot) == -1) {
							battle.saveToSlot(this.selectedSlot);
							this.autoSaved = true;
							break;
						}
						++this.selectedSlot;
					}

					this.selectedSlot = 0;
				} else if (this.quitChoice == 1) {
					--this.stateDepth;
					this.board.phase = 0;
					this.resetGame();
				} else {
					this.quitDialogOpen = false;
				}
			}

			this.input.clearKeys();
		}

	}

	public final void drawSplash() {
		screen.setColor(0);
		screen.fillRect(0, 0, screenWidth, boardTop + boardHeight);
		screen.drawImage(boardImage, boardLeft, boardTop, 20);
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

			if (!boardMode) {
				updateSprites();
				drawSprites();
			} else {
				drawFlags &= ~8;
				for (byte piece = 31; piece >= 0; piece--) {
					drawPiece(piece);
				}
			}
		} catch (Exception e) {
		}

	}

	public final void drawPiece(byte piece) {
		int square;
		if ((square = pieceSquares[piece]) == -1) {
			return;
		}
		if ((boardFlags & 0x20) != 0) {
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
		if ((type = pieceTypes[piece]) >= 6) {
			type -= 6;
			frameRow = 0;
		}
		if (!invertColors) {
			if (frameRow == 0) {
				frameRow = 1;
			} else {
				frameRow = 0;
			}
		}

		if (screen == null) {
			return;
		}
		screen.setClip(xOffset, yOffset, cellWidth - 2, cellHeight - 2);
		int drawX = xOffset - type * (pieceImage.getWidth() / 6);
		int drawY = yOffset - frameRow * (pieceImage.getHeight() / 2);
		screen.drawImage(pieceImage, drawX, drawY, 20);
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void computeCellCorners(int square) {
		if (!boardMode) {
			// perspective board: corners come from the grid point tables, nine points per row
			int row = square / 8;
			int point = square + row;
			if ((boardFlags & 0x20) != 0) {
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

		if ((boardFlags & 0x20) != 0) {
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
		this.boardMode = boardMode;
		if (!this.boardMode) {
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
			boardTop = (short) (byte) (screenHeight - boardImage.getHeight() - footerImage.getHeight() >> 1);
		}

		try {
			this.initTables(false, !invertColors);
			if ((modeFlags & 8) == 0) {
				if ((boardFlags & 0x20) != 0) {
					this.setupTables(true, false);
				} else {
					this.setupTables(true, true);
				}
			} else {
				this.setupTables(true, true);
			}
		} catch (Exception e) {
		}

		boardBottom = boardTop + boardHeight;
	}

	public final void drawDigit(byte column, byte row, int x, int y, boolean withLabels, Graphics g) {
		if (g == null) {
			return;
		}

		if (withLabels) {
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), x, y, 2,
					screen);
			x += TextRenderer.glyphWidth;
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), x + avatarImage.getWidth() / ProfileStore.avatarCount + TextRenderer.measureWidth(" ") - 2, y, 2, screen);
		}

		int top = y - avatarImage.getHeight() / 6;
		g.setClip(x, top + 4, avatarImage.getWidth()
				/ ProfileStore.avatarCount - 2, avatarImage.getHeight() / 3);
		int drawX = x - column * (avatarImage.getWidth() / ProfileStore.avatarCount);
		int drawY = top - row * (avatarImage.getHeight() / 3);

		g.drawImage(avatarImage, drawX - 2, drawY + 4, 20);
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
					screen);
			x += TextRenderer.glyphWidth;
			TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), x + 22, y, 2, screen);
		}

		y -= 7;
		g.setClip(x, y, 15, 26);
		g.drawImage(selectorImage, x, y, 20);
	}

	public final void loadSound(String path, byte index, boolean load) {
		try {
			if (load) {
				InputStream stream = this.getClass().getResourceAsStream(path);
				this.players[index] = Manager.createPlayer(stream, "audio/amr");
				this.players[index].realize();
				this.players[index].prefetch();
			} else {
				this.sounds[index] = new Animator(path);
				switch (index) {
				case 0:
					this.sounds[index].setLoopCount(-1);
					break;
				case 1:
					this.sounds[index].setLoopCount(1);
					break;
				case 2:
					this.sounds[index].setLoopCount(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playSound(byte index, boolean start) {
		try {
			if (soundEnabled && !this.suspended) {
				this.stopSounds();
				if (start) {
					this.players[index].start();
					this.currentPlayer = index;
				} else {
					this.sounds[index].play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stopSounds() {
		try {
			// 400 is Player.STARTED
			if (this.players != null && this.players[this.currentPlayer].getState() == 400) {
				this.players[this.currentPlayer].stop();
			}

			for (byte i = 0; i < 3; ++i) {
				if (this.sounds[i] != null && this.sounds[i].isPlaying()) {
					this.sounds[i].stop();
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
			this.fpsValue = this.frameCounter;
			this.fpsStart = 0L;
			this.frameCounter = 0;
		}

		screen.setColor(255, 0, 0);
		screen.drawString("FPS " + this.fpsValue + " Counter" + this.frameCounter++, 10, 20, 20);
	}

	public final void startAnimation(int square) {
		animating = true;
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
		animStep = 0;
	}

	public final void beginMove(byte square) {
		this.startAnimation(square);
		this.board.startTimer(40);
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
					in.read(paletteData, 0, length);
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
					in.read(imageData, 0, length);
					int width = (imageData[0] & 0xff) << 8 | imageData[1] & 0xff;
					int height = (imageData[2] & 0xff) << 8 | imageData[3] & 0xff;
					selectorImage = null;
					selectorImage = decodeImage(width, height, 64, imageData, paletteData, 0, 0, 4, 0);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
