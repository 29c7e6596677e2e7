import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas of the game: draws the screens and handles their input.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int SCREEN_WIDTH;


    public static int SCREEN_HEIGHT;

    // This is used to draw things on the screen.
    private static Graphics graphics = null;

    public int centerX;
    public int centerY;

    public Board game;

    // When true, we pause for all game events
    public static boolean paused = false;
    /********* GUI and Graphics *******/
    public boolean ready = false;
    public boolean active = false;
    public boolean busy2 = false;
    public int frameCounter2 = 0;

    // Used as a stack to track which GUI screen currently has focus.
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
    private static byte selectedSlot;
    private static byte[] bitIndexTable;
    private static byte cachedIndex;

    public static boolean flipped = false;
    public static boolean attackMode = false;
    public static byte difficulty2;

    public static boolean menuActive = false;
    public static short cursorLeft;
    public static short cursorTop;

    private static boolean inSetup = false;
    private static short moveTimer;
    private static boolean animating = false;

    private static byte dragCell = -1;
    private static byte menuIndex;
    /********* Game Play *****************/
    protected static byte mode = 3;
    protected static byte colorLight = 5;

    // Target cells of the selected piece, filled downward from index 24 and ended by -1.
    private static byte[] boardData;

    //currently selected position of the game cursor
    private static byte boardFlags2;

    // Description of the move being made.
    private static byte[] counts;

    int offsetX = 0;
    int offsetY = 0;

    public static byte colorDark = 0;
    public static byte colorMid = 0;

    public static ProfileStore catalog = new ProfileStore();
    public InputHandler input = null;
    public static int bottomMargin = 3;
    public static int cursorLimit = 7;
    public static String statusText = "";
    private static byte fontSize;
    public boolean inMenu = false;
    public boolean pending = false;
    private static int frameCounter = 2;
    Menu menu;
    public static String menuLabels[];
    public static String menuValues[] = null;
    public String itemsB[] = null;
    private byte menuScroll = 0;
    private byte menuPage = 0;
    private int cursorRow2 = 0;
    private String dialogText;
    private static int row = 0;
    protected static byte inputLock = 1;
    public static byte dialogType = 0;
    private static byte temp[] = {9, 14, 23, 28};
    private static String loadingText = "";
    private static String leftButtonText = "";
    private static String hintText = "";
    private static String centerText = "";
    public byte difficulty = 0;
    public String lineOne = null;
    public String lineTwo = null;
    public String actionLabel = null;
    public String footerLabel = null;
    public static boolean hintsOn = false;
    public boolean animations = true;
    public boolean busy = false;
    public boolean editMode = false;
    public boolean editFlag = true;
    public boolean confirmMode = false;
    public static boolean fullScreen = false;
    private static String bannerText;
    private static byte animState;
    private static byte animKind;
    private static byte animSide;
    int panelX = 0;
    int boxY = 0;
    int boxW = 0;
    int boxH = 0;
    private static byte[] bitFlags;
    private static byte[] cellState;
    private static byte[] fontDataA;
    private static int[] cellX;
    private static int[] cellY2;
    protected static byte activeLine;
    protected static byte cmdCode;
    protected static byte drawArg;
    Animator[] animators = new Animator[3];

    public final void drawMainMenu() {
        if ((flags & 32) != 0) {
            loadImages();
            if (!active) {
                int width = SCREEN_WIDTH;
                int height = TextRenderer.measureWrappedHeight(TextRenderer.getString(118), width);
                int offset = centerY - height / 2;
                TextRenderer.drawWrappedText(TextRenderer.getString(118), centerX, offset, width, 2, graphics);
                TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
                return;
            }
            int offset = fontSize + 5;
            String title;
            TextRenderer.drawText(title = new StringBuffer().append("^ ").append(TextRenderer.getString(44)).append(" ").append(difficulty + 1).append(" _").toString(),
                    SCREEN_WIDTH - TextRenderer.measureWidth(title) >> 1, offset, 2, graphics);
            offset += TextRenderer.glyphHeight + 5;
            if (lineTwo == null) {
                lineOne = new StringBuffer().append(TextRenderer.getString(45)).append(catalog.getTextB(BattleState.slot, difficulty)).toString();
                lineTwo = new StringBuffer().append(TextRenderer.getString(46)).append(catalog.getTextC(BattleState.slot, difficulty)).toString();
                actionLabel = new StringBuffer().append(TextRenderer.getString(47)).append(catalog.getTextD(BattleState.slot, difficulty)).toString();
                footerLabel = catalog.getTextE(BattleState.slot, difficulty);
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
            if (input.isKey((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
                lineTwo = null;
                input.clearKeys();
            }
            return;
        }
        if (input.isKey((byte) 2)) {
            --difficulty;
            if (difficulty < 0) {
                difficulty = 3;
            }
            lineTwo = null;
        } else if (input.isKey((byte) 3)) {
            ++difficulty;
            if (difficulty >= 4) {
                difficulty = 0;
            }
            lineTwo = null;
        } else if (input.isKey((byte) 6)) {
            stateStack[stackTop] = 6;
            menu.setItems(menuLabels, null, TextRenderer.getString(19), "");
            lineTwo = null;
        } else if (input.isEitherKey((byte) 4, (byte) 5) && lineTwo != null && !lineTwo.trim().equals(TextRenderer.getString(46))) {
            prepareBattle();
            battle.reset();
            battle.setLevel((int) difficulty);
            if (difficulty2 == 0) {
                stateStack[stackTop] = 33;
            } else {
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
                menu.draw(graphics);
                TextRenderer.drawText(TextRenderer.getString(9), this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(9)) >> 1), cursorLimit, 2, graphics);
            } else {
                String text = TextRenderer.getString(86);
                int width = SCREEN_WIDTH;
                int measure = TextRenderer.measureWrappedHeight(text, width);
                int height = this.centerY - measure;
                TextRenderer.drawWrappedText(text, this.centerX, height, width, 2, graphics);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                int offset = this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(76)) / 2);
                int yOffset = height + (measure + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3);
                if (editFlag) {
                    TextRenderer.drawTextWithBar(TextRenderer.getString(76), offset, yOffset, graphics);
                } else {
                    TextRenderer.drawText(TextRenderer.getString(76), offset, yOffset, 1, graphics);
                }
                offset = this.centerX - (TextRenderer.measureWidth(TextRenderer.getString(77)) / 2);
                yOffset += TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
                if (!editFlag) {
                    TextRenderer.drawTextWithBar(TextRenderer.getString(77), offset, yOffset, graphics);
                } else {
                    TextRenderer.drawText(TextRenderer.getString(77), offset, yOffset, 1, graphics);
                }
                TextRenderer.drawLabel(TextRenderer.getString(76), graphics);
                TextRenderer.drawLabelRight(TextRenderer.getString(77), graphics);
            }
        } else {
            if (input.hasKey() && (inputLock & 2) == 0 && (inputLock & 4) == 0) {
                if ((inputLock & 8) == 0) {
                    if (editMode) {
                        if (input.isEitherKey((byte) 0, (byte) 1)) {
                            editFlag = !editFlag;
                        } else if (input.isEitherKey((byte) 4, (byte) 5)) {
                            if (editFlag) {
                                catalog.clearSlotFlags(BattleState.slot);
                                editMode = false;
                            } else {
                                editMode = false;
                            }
                        } else if (input.isKey((byte) 6)) {
                            editMode = false;
                        }
                        input.clearKeys();
                        return;
                    }
                    if (input.isKey((byte) 0)) {
                        menu.selectPrevious();
                    } else {
                        if (input.isKey((byte) 1)) {
                            menu.selectNext();
                        } else if (input.isEitherKey((byte) 4, (byte) 5)) {
                            input.clearKeys();
                            switch (menu.getSelected()) {
                                case 0:
                                    stackTop++;
                                    stateStack[stackTop] = 25;
                                    this.setEntry(BattleState.slot);
                                    break;
                                case 1:
                                    hintsOn = !hintsOn;
                                    if (hintsOn) {
                                        menuValues[1] = TextRenderer.getString(30);
                                    } else {
                                        menuValues[1] = TextRenderer.getString(31);
                                    }
                                    if (!hintsOn) {
                                        stopSounds();
                                    }
                                    break;
                                case 2:
                                    animations = !animations;
                                    if (animations) {
                                        menuValues[2] = TextRenderer.getString(32);
                                    } else {
                                        menuValues[2] = TextRenderer.getString(33);
                                    }
                                    break;
                                case 3:
                                    editMode = true;
                                    editFlag = false;
                            }
                        } else if (input.isKey((byte) 6)) {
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
                TextRenderer.drawText(new StringBuffer().append(catalog.getSlotName(BattleState.slot)).append("'s ").append(TextRenderer.getString(110)).toString(), this.centerX - (TextRenderer.measureWidth(new StringBuffer().append(catalog.getSlotName(BattleState.slot)).append("'s ").append(TextRenderer.getString(110)).toString()) >> 1), cursorLimit, 2, graphics);
                this.drawEntry(true);
            }
        } else if (confirmMode) {
            if (!this.showProgressBar(TextRenderer.getString(22))) {
                this.stateStack[stackTop] = 24;
                menu.setItems(menuValues, null, TextRenderer.getString(19), TextRenderer.getString(20));
                confirmMode = false;
            }
            input.clearKeys();
        } else {
            this.drawEntry(false);
            if (input.isKey((byte) 6)) {
                this.stateStack[stackTop] = 24;
                input.clearKeys();
            } else if (this.cursorRow2 == 3 && input.isEitherKey((byte) 5, (byte) 4)) {
                catalog.setSlotName(dialogText, BattleState.slot);
                catalog.setSlotFlag(menuPage, BattleState.slot);
                catalog.setSlotLevel(menuScroll, BattleState.slot);
                catalog.saveRecord(BattleState.slot);
                mode = catalog.getSlotFlag(BattleState.slot);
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
            if (animators[0].isDone()) {
                stopSounds();
            }
            if (offsetX == 0 && offsetY == 0) {
                if (flipped) {
                    offsetX = battle.getCount((byte) 0);
                    offsetY = battle.getCount((byte) 1);
                } else {
                    offsetY = battle.getCount((byte) 0);
                    offsetX = battle.getCount((byte) 1);
                }
            }
            if ((drawFlags & 2) != 0) {
                drawText(bannerText, SCREEN_WIDTH - TextRenderer.measureWidth(bannerText) >> 1, bottomMargin, 20, 2);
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
                    int cur = cursorTop + ((drawFlags & 16) >> 4);
                    graphics.setColor(0);
                    graphics.drawLine(cursorLeft - 3, cur, cursorLeft + 3, cur - 5);
                    graphics.drawLine(cursorLeft - 4, cur + 4, cursorLeft + 3, cur - 3);
                    graphics.drawLine(cursorLeft - 2, cur + 5, cursorLeft + 3, cur);
                    graphics.drawLine(cursorLeft - 3, cur + 5, cursorLeft + 2, cur - 1);
                    graphics.drawLine(cursorLeft - 2, cur + 1, cursorLeft + 3, cur - 4);
                    graphics.setColor(16711680);
                    graphics.drawLine(cursorLeft - 2, cur, cursorLeft + 2, cur - 4);
                    graphics.drawLine(cursorLeft - 1, cur, cursorLeft + 2, cur - 3);
                    graphics.drawLine(cursorLeft - 3, cur + 4, cursorLeft + 1, cur);
                    graphics.drawLine(cursorLeft - 2, cur + 4, cursorLeft + 2, cur);
                    graphics.drawLine(cursorLeft, cur, cursorLeft, cur);
                }
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = "";
                    drawPanel(panelX, boxH, boxY, boxW);
                }
            }
            if ((battle.getState() == 1 && battle.getSide() == 0 || battle.getState() == 2 && battle.getSide() == 1) && BattleState.getMoveCount(difficulty2) > 180) {
                dialogType = 11;
                centerText = new StringBuffer().append(catalog.getSlotName(BattleState.slot)).append(" ").append(TextRenderer.getString(97)).toString();
                leftButtonText = TextRenderer.getString(21);
                hintText = "";
                loadingText = TextRenderer.getString(117);
                this.setMessage(loadingText);
                drawPanel(panelX, boxH, boxY, boxW);
            }
        } else {
            if (menuActive) {
                if ((inputLock & 32) != 0) {
                    dialogType = 8;
                    drawPanel(panelX, boxH, boxY, boxW);
                }
            }
            if ((battle.getState() == 1 && battle.getSide() == 0 || battle.getState() == 2 && battle.getSide() == 1) && BattleState.getMoveCount(difficulty2) > 180) {
                dialogType = 11;
                drawPanel(panelX, boxH, boxY, boxW);
            } else {
                if (input.hasKey() && attackMode) {
                    if (input.isKey((byte) 6)) {
                        this.pushScreen();
                        return;
                    }
                    if (selectedSlot >= 0) {
                        if (input.isEitherKey((byte) 4, (byte) 14)) {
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
                                inSetup = true;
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
                                            colorDark = 1;
                                            colorMid = 2;
                                        } else {
                                            colorMid = 1;
                                            colorDark = 2;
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
                                        colorDark = 0;
                                    } else {
                                        colorMid = 0;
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
                        if (input.isEitherKey((byte) 4, (byte) 14)) {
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
                                battle.findMoves();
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
                            if (input.isKey((byte) 10)) {
                                inSetup = false;
                                moveTimer = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                            if (input.isKey((byte) 12)) {
                                inSetup = true;
                                moveTimer = 2;
                                stackTop++;
                                stateStack[stackTop] = 37;
                            }
                        }
                    }
                    if ((displayFlags & 32) != 0) {
                        if (input.isEitherKey((byte) 1, (byte) 17)) {
                            if (boardFlags2 > 7) {
                                boardFlags2 -= 8;
                            }
                        } else if (input.isEitherKey((byte) 0, (byte) 11)) {
                            if (boardFlags2 < 56) {
                                boardFlags2 += 8;
                            }
                        } else if (input.isEitherKey((byte) 2, (byte) 13)) {
                            if ((boardFlags2 + 1) % 8 != 0) {
                                ++boardFlags2;
                            }
                        } else if (input.isEitherKey((byte) 3, (byte) 15) && boardFlags2 % 8 != 0) {
                            --boardFlags2;
                        }
                    } else if (input.isEitherKey((byte) 1, (byte) 17)) {
                        if (boardFlags2 < 56) {
                            boardFlags2 += 8;
                        }
                    } else if (input.isEitherKey((byte) 0, (byte) 11)) {
                        if (boardFlags2 > 7) {
                            boardFlags2 -= 8;
                        }
                    } else if (input.isEitherKey((byte) 2, (byte) 13)) {
                        if (boardFlags2 % 8 != 0) {
                            --boardFlags2;
                        }
                    } else if (input.isEitherKey((byte) 3, (byte) 15) && (boardFlags2 + 1) % 8 != 0) {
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
                        switch (temp[row]) {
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
                    this.processPending();
                    activeLine = cachedIndex;
                    cmdCode = 4;
                    drawArg = 0;
                    this.processPending();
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
}
