import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Sprite and effect updating and drawing, image loading, menu input handling,
// the progress bar and sound loading.
// Used here, declared elsewhere in the class:
//   boolean loadNextBlock()
//   void processPending()
//   void setBoardMode(boolean)
//   void closeResource()
//   void stopSounds()
//   void playSound(byte, boolean)
//   void loadSound(String, byte, boolean)
public final class GameCanvas extends Canvas implements Runnable {

    private static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int centerX;
    public int centerY;
    public Board game;

    // ── core game flags & state ───────────────────────────────────────────────
    public static boolean paused = false;
    protected byte[] stateStack;
    protected byte stackTop;
    public static byte flags = 0;
    protected static byte drawFlags = 2;
    public boolean busy2 = false;
    public static boolean flipped;
    public static boolean attackMode;
    public static byte difficulty;

    // ── navigation / scroll ───────────────────────────────────────────────────
    public static int frameCount = 0;
    private static byte lastFromPiece;
    protected static byte mode = 3;
    private static short boardLeft;          // initial hoverRow
    Image cursorImage = null;
    public InputHandler input = null;
    public byte cursorRow = -1;
    public byte cursorCol = -1;
    private static byte lineHeight = 10;
    private static Image barImage = null;
    private static byte fontSize;
    private static Image panelTopTile;
    private static Image leftCapImage;
    private static Image panelBottomRight;
    private static Image panelInnerTile;
    private static byte pageCount = 1;
    private static int frameCounter = 2;

    Menu menu;
    public MenuScreen menuScreen = null;
    public static String[] menuLabels;
    private int cursorRow2 = 0;
    private static byte dimOffset = 40;
    private static int blockIndex = -1;
    private static int blockStep = 8;
    private static byte hoverRow;

    private static String[] menuItems = {

            "Continue" , "New Game" , "MultiPlayer" ,"Load" ,
            "Save", "How to play","Settings",
            "Credits" ,"Chess Rules", "Exit"
    };

    private static int lastMenuIndex;
    public boolean animations = true;
    public boolean busy = false;

    public static boolean fullScreen;

    private static Image boardImage;
    private static Image backgroundImage;
    private static Image boardImage2;
    private static Image bitmapImage;
    private static Image characterSheet;
    private static Image avatarSheet;

    private static int entryIndex;

    // ── animation effect slots ────────────────────────────────────────────────
    private static byte activeEffects;      // number of free effect slots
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
    protected static byte animFlags;
    private static byte[] drawOrder;
    private static byte activeCount;
    private static byte[] bitFlags;
    private static byte[] cellState;
    private static byte[] lineOffset;
    private static StringBuffer[] lineText;
    private static byte[] fontDataA;
    private static byte[] fontDataB;
    private static byte[] attackTable;
    private static byte[] cellCodesHigh;
    private static byte[] cellCodesLow;
    private static int[] cellX;
    private static int[] cellY2;
    private static byte[] glyphDataB;
    private static byte[] glyphDataA;
    private static byte[] glyphDataC;
    private static short[] glyphAdvance;
    private static short[] glyphAscent;
    private static short[] glyphOriginsX;
    private static short[] glyphOriginsY;
    private static byte[] frameCounts;
    private static Image[] glyphImages;
    protected static byte activeLine;
    protected static byte cmdCode;

    long lastTickA = 0L;
    boolean tickPending = false;
    byte loadingState = 0;
    Animator[] animators = new Animator[3];
    public Player[] players = null;
    public static int activeSoundCount;

    public final void updateAnimations() {
        boolean morePending = false;
        if ((animFlags & 4) == 0) {
            return;
        }
        // Start queued commands of idle actors on free effect slots.
        if (activeEffects > 0 && (animFlags & 8) != 0) {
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
                                            glyphDataB[actor] = fontDataB[actor];
                                            glyphDataA[actor] = fontDataA[actor];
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
                                            if (attackTable[actor * 8 + (effectType[slot] - 5)] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 3;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            fontDataA[actor] = (byte) (effectType[slot] - 5);
                                            glyphDataB[actor] = attackTable[actor * 8 + fontDataA[actor]];
                                            glyphDataA[actor] = -1;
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
                                            if (cellCodesHigh[actor * 8 + fontDataA[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            glyphDataB[actor] = cellCodesHigh[actor * 8 + fontDataA[actor]];
                                            glyphDataA[actor] = -1;
                                            lineOffset[actor] = 3;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[glyphDataB[actor]];
                                            started = true;
                                            if ((drawFlags & 8) == 0 && !fullScreen || difficulty != 0) {
                                            }
                                            break handled;
                                        }
                                        case 22: {
                                            readLen = 2;
                                            lineText[actor].charAt(1);
                                            if (cellCodesLow[actor * 8 + fontDataA[actor]] < 0) {
                                                lineOffset[actor] = 0;
                                                activeEffects++;
                                                readLen = 4;
                                                bitFlags[actor] &= ~8;
                                                break handled;
                                            }
                                            glyphDataB[actor] = cellCodesLow[actor * 8 + fontDataA[actor]];
                                            glyphDataA[actor] = -1;
                                            lineOffset[actor] = 4;
                                            effectSteps[slot] = 1;
                                            effectDx[slot] = frameCounts[glyphDataB[actor]];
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
                                            processPending();
                                            effectSlot[slot] = -1;
                                            activeEffects++;
                                            started = false;
                                            break handled;
                                        }
                                        case 32: {
                                            readLen = 2;
                                            activeLine = (byte) (0xff & lineText[actor].charAt(1));
                                            cmdCode = 30;
                                            processPending();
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
                                glyphDataB[actor] = fontDataB[actor];
                                glyphDataA[actor] = fontDataA[actor];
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
                animFlags &= ~8;
            }
        }

        // Advance the running effects.
        byte slotIndex = 8;
        while (--slotIndex >= 0) {
            byte actor;
            if ((actor = effectSlot[slotIndex]) >= 0 && (bitFlags[actor] & 4) == 0) {
                switch (lineOffset[actor]) {
                    case 0:
                        glyphDataB[actor] = fontDataB[actor];
                        glyphDataA[actor] = fontDataA[actor];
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
                        glyphDataA[actor] = fontDataA[actor];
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
                        glyphDataA[actor]++;
                        if (glyphDataA[actor] >= frameCounts[glyphDataB[actor]]) {
                            glyphDataA[actor] = 0;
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
                        glyphDataA[actor]++;
                        if (glyphDataA[actor] >= frameCounts[glyphDataB[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            glyphDataA[actor] = (byte) (frameCounts[glyphDataB[actor]] - 1);
                        }
                        continue;
                    case 4:
                        if (effectSteps[slotIndex] == 0) {
                            bitFlags[actor] &= ~8;
                            effectSlot[slotIndex] = -1;
                            activeEffects++;
                            continue;
                        }
                        glyphDataA[actor]++;
                        if (glyphDataA[actor] >= frameCounts[glyphDataB[actor]]) {
                            effectSteps[slotIndex] = 0;
                            //Stay on the last frame.
                            glyphDataA[actor] = (byte) (frameCounts[glyphDataB[actor]] - 1);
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
        if ((animFlags & 2) != 0) {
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
                byte lineType = cellState[actor];
                byte anim = glyphDataB[actor];
                short frameHeight = glyphOriginsY[anim];
                byte frame = glyphDataA[actor];
                int clipX = cellX[actor] - glyphAdvance[anim];
                int clipY = cellY2[actor] - glyphAscent[anim];
                byte dim = lineType >= 6 && lineType < 12 ? dimOffset : (byte) 0;
                graphics.setClip(clipX, clipY, glyphOriginsX[anim], frameHeight);
                graphics.drawImage(glyphImages[glyphDataC[anim] + dim], clipX, clipY - frame * frameHeight, 20);
                //Draw the selected piece again on top.
                if ((drawFlags & 8) != 0 && animations && activeSoundCount < 3 && difficulty == 0 && paused
                        && cursorRow != -1 && lastFromPiece == cursorCol) {
                    byte selected = cursorRow;
                    byte lineType2 = cellState[selected];
                    byte anim2 = glyphDataB[selected];
                    short frameHeight2 = glyphOriginsY[anim2];
                    byte frame2 = glyphDataA[selected];
                    int clipX2 = cellX[selected] - glyphAdvance[anim2];
                    int clipY2 = cellY2[selected] - glyphAscent[anim2];
                    byte dim2 = lineType2 >= 6 && lineType2 < 12 ? dimOffset : (byte) 0;
                    graphics.setClip(clipX2, clipY2, glyphOriginsX[anim2], frameHeight2);
                    graphics.drawImage(glyphImages[glyphDataC[anim2] + dim2], clipX2, clipY2 - frame2 * frameHeight2, 20);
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
                bitmapImage = Image.createImage("/b");
                backgroundImage = Image.createImage("/D2/ingame_bg.png");

                boardImage2 = Image.createImage("/D2/chess_board.png");
                characterSheet = Image.createImage("/D2/all_character.png");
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
            graphics.drawImage(backgroundImage, centerX, centerY, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void handleTurnInput() {
        if ((flags & 0x20) != 0) {
            loadImages();
            menuScreen.draw(graphics);

        } else {

            if (input.isKeyDown((byte)0)) {
                //change menu item
                menuScreen.scrollUp();
            } else if (input.isKeyDown((byte)1)) {
                //Change menu item
                menuScreen.scrollDown();
            } else if (input.wasKeyPressed((byte)6)) {
                stateStack[stackTop] = 6;
                menu.show(menuLabels, null, TextRenderer.getString(19), null);
                input.reset();
            }

        }


    }

    public final void handleMoveInput() {
        if ((flags & 0x20) != 0) {
            loadImages();
            menuScreen.draw(graphics);
        } else {

            if (input.isKeyDown((byte) 0)) {
                //change menu item
                menuScreen.scrollUp();
            } else if (input.isKeyDown((byte) 1)) {
                //Change menu item
                menuScreen.scrollDown();
            } else if (input.wasKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.show(menuLabels, null, TextRenderer.getString(19), null);
                input.reset();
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
                menu.show(menuLabels, null, TextRenderer.getString(19), null);
                input.reset();

                if (animators[0].isPlaying()) {
                    stopSounds();
                }
            }
        } else {
            if (input.wasKeyPressed((byte) 6)) {
                stateStack[stackTop] = 6;
                menu.show(menuLabels, null, TextRenderer.getString(19), null);
                input.reset();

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
}
