import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public Board game;

    public static boolean paused = false;

    public static boolean animating2;

    public static boolean flipped;

    protected static byte drawFlags = 2;

    private static BattleState battle;

    public boolean busy3 = false;

    private static String blackName = "";

    private static Graphics graphics;

    public static boolean checkmate = false;

    public static boolean alertPlayed = false;

    public static short cursorLeft;

    public static short cursorTop;

    private static boolean animating = false;

    private static String leftLabel = "";

    public static boolean attackMode;

    public static byte difficulty2;

    public static byte flags = 0;

    protected static byte mode = 3;

    protected static byte colorLight = 5;

    public static byte cellWidth = 0;

    public static byte cellHeight = 0;

    public static ProfileStore catalog = new ProfileStore();

    public InputHandler input = null;

    public static int barSpacing = 3;

    public static int cursorLimit = 7;

    public static int wover;

    public static int hover;

    public int centerX;

    public int centerY;

    public boolean started = false;

    public int counter = 0;

    public byte selectedRow = -1;

    public byte selectedCol = -1;

    public static String menuLabel = "";

    private static byte dimOffset = 40;

    private static Image barImage = null;

    private static byte headerHeight = 12;

    private static byte[] animTable = {
        9, 14, 23, 28
    };

    private static String[] rgmenu = {
        "Continue", "New Game", "MultiPlayer", "Load", "Save", "How to play", "Settings", "Credits", "Chess Rules", "Exit"
    };

    int panelX = 0;

    int boxY = 0;

    int boxW = 0;

    int boxH = 0;

    public boolean ready = false;

    private static byte lastMode = 1;

    private boolean isFirstOption = true;

    private static int lastMenuIndex;

    private static int animIndex;

    private static byte promoteRow;

    private static byte bestMoveRow;

    private static int animationStep;

    private static byte bestMoveCol;

    protected static byte inputLock = 1;

    private static byte fontStyle;

    private static Image panelTopTile;

    private static Image leftCapImage;

    private static Image panelBottomRight;

    private static Image panelInnerTile;

    String inputBuffer = "";

    public static byte dialogType;

    private static String[] gameMenuOptions = null;

    private static String[] colorOptions = null;

    private static String dialogTitle = "";

    private static String leftButtonText = "";

    private static String hintText = "";

    private static String centerText = "";

    private static byte animationFrame = 0;

    private static short[] glyphOriginsX;

    private static short[] glyphOriginsY;

    private static byte[] frameCounts;

    private static Image[] glyphImages;

    byte activeCommand = -1;

    public byte difficulty = 0;

    public boolean animations = true;

    public boolean busy = false;

    private static byte dragTo = 0;

    Animator[] animators = new Animator[3];

    private static boolean isInputBlocked;

    public static byte mouseMode;

    public static int activeSoundCount;

    protected byte[] stateStack;

    protected byte stackTop;

    Menu menu;

    private void handlePuzzleSelection() {
        if ((flags & 0x20) != 0) {
            if (animators[0].isActive()) {
                stopSounds();
            }

            loadImages();
            menu.draw(graphics);
        } else if (input.isPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isPressed((byte) 6) == true) {
            stateStack[stackTop] = 9;
            menu.setItems(profileItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clear();
        } else if (input.isEitherPressed((byte) 4, (byte) 5) == true) {
            byte b1 = (byte) menu.getSelected();
            catalog.recordPuzzle(battle.getMode(), battle.level, battle.getSubMode(), b1);
            puzzleFile = new StringBuffer().append("/ARCADE_PUZZLE_").append(b1 + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            input.clear();
            lastMode = 5;
        }
    }

    private void handleSituationSelection() {
        if ((flags & 0x20) != 0) {
            if (animators[0].isActive()) {
                stopSounds();
            }

            loadImages();
            menu.draw(graphics);
        } else if (input.isPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isPressed((byte) 6) == true) {
            stateStack[stackTop] = 9;
            menu.setItems(profileItems, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clear();
        } else if (input.isEitherPressed((byte) 4, (byte) 5) == true) {
            byte b1 = (byte) menu.getSelected();
            catalog.recordPuzzle(battle.getMode(), battle.level, battle.getSubMode(), b1);
            puzzleFile = new StringBuffer().append("/ARCADE_SITUATION_").append(b1 + 1).append(".txt").toString();
            stateStack[stackTop] = 7;
            lastMode = 5;
            input.clear();
        }
    }

    public static String[] gameNames = null;

    public static String[] profileItems = null;

    public static String[] creditsLines = null;

    public static String[] problemNames = null;

    private void handleNewGameChoice() {
        if ((flags & 0x20) != 0) {
            loadImages();

            if (animators[0].isActive()) {
                stopSounds();
            }

            menu.draw(graphics);
        } else if (input.isPressed((byte) 0) == true) {
            menu.selectPrevious();
        } else if (input.isPressed((byte) 1) == true) {
            menu.selectNext();
        } else if (input.isPressed((byte) 6) == true) {
            stateStack[stackTop] = 8;
            menu.setItems(gameNames, null, TextRenderer.getString(19), TextRenderer.getString(20));
            input.clear();
        } else if (input.isEitherPressed((byte) 4, (byte) 5) == true) {
            switch (menu.getSelected()) {
                case 0:
                    battle.setMode((byte) 1, (byte) 0, (byte) 0);
                    BattleState.setTimer(180);
                    stateStack[stackTop] = 7;
                    lastMode = 1;
                    break;

                case 1:
                    if (problemNames == null) {
                        problemNames = new String[TextRenderer.getString(28).length()];

                        for (byte b1 = 0; b1 < problemNames.length; b1++) {
                            problemNames[b1] = new StringBuffer().append(TextRenderer.getString(26)).append(" ").append(b1 + 1).toString();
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

                        for (byte b1 = 0; b1 < creditsLines.length; b1++) {
                            creditsLines[b1] = new StringBuffer().append(TextRenderer.getString(25)).append(" ").append(b1 + 1).toString();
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

    String puzzleFile = null;

    private void refreshDialog() {
        if ((flags & 0x20) != 0) {
            if (lastMode >= 1) {
                drawSplash();
                leftLabel = catalog.getName(BattleState.firstPlayerId);

                if (battle.getMode() == 2) {
                    blackName = catalog.getName(BattleState.secondPlayerId);
                } else {
                    blackName = TextRenderer.getString(109);
                }

                if (lastMode == 1) {
                    dialogTitle = new StringBuffer().append(TextRenderer.getString(19)).append(" ").append(TextRenderer.getString(100)).toString();
                    leftButtonText = TextRenderer.getString(19);
                    hintText = "";
                    centerText = TextRenderer.getString(100);
                    dialogType = 100;
                } else if (lastMode == 2) {
                    if (isFirstOption) {
                        dialogTitle = TextRenderer.getString(87);
                    } else {
                        dialogTitle = TextRenderer.getString(88);
                    }

                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(101);
                    dialogType = 101;
                } else if (lastMode == 3) {
                    if (battle.getMode() == 2) {
                        dialogTitle = new StringBuffer().append(leftLabel).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        dialogTitle = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(96)).append("\\n").append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(120)).toString();
                    }

                    leftButtonText = TextRenderer.getString(21);
                    hintText = "";
                    centerText = TextRenderer.getString(102);
                    dialogType = 102;
                } else if (lastMode == 4) {
                    if (battle.getMode() == 2) {
                        dialogTitle = new StringBuffer().append(blackName).append(" ").append(TextRenderer.getString(99)).toString();
                    } else {
                        dialogTitle = new StringBuffer().append(TextRenderer.getString(98)).append(" ").append(TextRenderer.getString(97)).append("\\n").append(TextRenderer.getString(119)).append(" ").append(TextRenderer.getString(99)).toString();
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
                            dialogTitle = TextRenderer.getString(112);
                        } else if (battle.getSubMode() == 1) {
                            dialogTitle = TextRenderer.getString(113);
                        } else if (battle.getSubMode() == 2) {
                            battle.loadFile(puzzleFile);

                            if (battle.title.length() > 2) {
                                dialogTitle = battle.title;
                            }

                            dialogTitle = new StringBuffer().append(catalog.getTitle(catalog.findProfile(BattleState.firstPlayerId))).append(" ").append(dialogTitle).toString();
                        }
                    } else {
                        dialogTitle = " ";
                    }
                }

                try {
                    setMessage(dialogTitle);

                    drawPanel(panelX, boxH - 4, boxY, boxW);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (lastMode < 6) {
            drawPanel(panelX, boxH, boxY, boxW);
        } else {
            if (battle.getMode() == 0 || battle.getMode() == 1 && battle.getSubMode() == 0 || battle.getMode() == 2) {
                resetSelection();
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
                resetSelection();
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
            catalog.recordGame(battle.getMode(), battle.level, battle.getSubMode());
            setBoardMode(busy);

            if (animators[0].isActive()) {
                stopSounds();
            }

            busy = false;
            setBoardMode(busy);
            BattleState.setEffect((byte) 0, 0, 0);
            BattleState.setEffect((byte) 6, 0, 0);
        }
    }

    public final void drawPanel(int i, int j, int k, int l) {
        // With flag 0x20 set the dialog is painted; otherwise its input is handled.
        if ((flags & 0x20) != 0) {
            if (paused) {
                return;
            }

            if (dialogType == 9 && !checkmate || dialogType == 8 || dialogType == 10) {
                repaintScene();
            }

            i -= 5;
            k += 10;
            j -= 14;
            l += 38;
            animationStep = j + l - barImage.getHeight() + 5;
            fontStyle = (byte) panelTopTile.getWidth();
            bestMoveRow = (byte) ((k - leftCapImage.getWidth()) / fontStyle + 1);
            bestMoveCol = (byte) ((l - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            promoteRow = (byte) panelInnerTile.getHeight();
            graphics.setClip(i, j, k, l);
            graphics.drawImage(leftCapImage, i, j, 20);
            i += 3;

            while (bestMoveRow >= 0) {
                graphics.drawImage(panelTopTile, i + bestMoveRow * fontStyle, j, 20);

                for (byte dq1 = bestMoveCol; dq1 > 0; dq1--) {
                    graphics.drawImage(panelInnerTile, i + bestMoveRow * fontStyle, j + dq1 * promoteRow, 20);
                }

                bestMoveRow--;
            }

            fontStyle = (byte) barImage.getWidth();
            bestMoveRow = (byte) (k / fontStyle + 1);

            if (dialogType != 0) {
                while (bestMoveRow >= 0) {
                    graphics.drawImage(barImage, i + bestMoveRow * fontStyle, animationStep, 20);
                    bestMoveRow--;
                }
            }

            i -= 3;

            graphics.drawImage(panelBottomRight, i + k - panelBottomRight.getWidth(), j, 20);
            graphics.setColor(14471852);
            graphics.drawRect(i + 1, j + 1, k - 3, l - 3);
            graphics.setColor(3157801);
            graphics.drawLine(i + 1, j + l - 1, i + k - 1, j + l - 1);
            graphics.drawLine(i + k - 1, j + 1, i + k - 1, j + l - 1);
            graphics.drawLine(i + 2, j + 2, i + 2, j + l - 3);
            graphics.drawLine(i + 3, j + 2, i + k - 3, j + 2);
            graphics.setColor(12036746);
            graphics.drawLine(i, j, i, j + l - 1);
            graphics.drawLine(i + 3, j + l - 3, i + k - 3, j + l - 3);
            graphics.drawLine(i + k - 3, j + 2, i + k - 3, j + l - 3);
            graphics.drawLine(i, j, i + k - 1, j);
            graphics.setClip(0, 0, wover, hover);

            if (dialogType > 1) {
                mouseMode = headerHeight;
                graphics.setColor(10194297);
                graphics.drawLine(i + 20, j + mouseMode + 6, wover - i - 20, j + mouseMode + 6);
                graphics.drawLine(i + 20, animationStep - 2, wover - i - 20, animationStep - 2);

                if (dialogType != 5 && dialogType != 4) {
                    drawText(centerText, (k - measureText(centerText)) / 2 + i, j + 6, 20, 2);
                }

                byte b1;

                if ((b1 = TextRenderer.findIcon(leftButtonText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, b1, i + barSpacing, animationStep - headerHeight + 2, 2, graphics);
                } else {
                    drawText(leftButtonText, i + barSpacing, animationStep - headerHeight + 2, 20, 2);
                }

                if ((b1 = TextRenderer.findIcon(hintText)) != -1) {
                    TextRenderer.drawIcon((byte) 0, b1, i + k - barSpacing - TextRenderer.textWidth(hintText), animationStep - headerHeight + 2, 2, graphics);
                } else {
                    drawText(hintText, i + k - barSpacing - TextRenderer.textWidth(hintText), animationStep - headerHeight + 2, 20, 2);
                }
            }

            int i1 = (k - measureText(inputBuffer)) / 2 + i;
            int j1 = (l - mouseMode) / 2 + j;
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

                        k1 = (k - measureText(gameMenuOptions[animIndex])) / 2 + i;
                        j1 = (l - mouseMode) / 2 + j;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(81)), k1 - (TextRenderer.iconWidth + TextRenderer.iconWidth / 3), j1, 2, graphics);
                        drawText(gameMenuOptions[animIndex], k1, j1, 20, 1);
                        k1 = k1 + (TextRenderer.textWidth(gameMenuOptions[animIndex]) + TextRenderer.iconWidth / 2);
                        TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(82)), k1, j1, 2, graphics);
                    }
                    break;

                case 3:
                    if (dialogType == 3) {
                        graphics.setClip((k - measureText(TextRenderer.getString(111))) / 2 + i - 9, (l - glyphOriginsY[animIndex + 1]) / 2 + j, glyphOriginsX[animIndex + 1], glyphOriginsY[animIndex + 1]);
                        k1 = animTable[animIndex] + animIndex + 1;
                        byte b1 = 0;

                        if (difficulty2 == 0) {
                            b1 = dimOffset;
                        }

                        graphics.drawImage(glyphImages[k1 + b1], (k - measureText(TextRenderer.getString(111))) / 2 + i - 9, (l - glyphOriginsY[animIndex + 1]) / 2 + j, 20);
                        k1 = glyphOriginsX[animIndex + 1] + (k - measureText(colorOptions[animIndex])) / 2 + i;
                        j1 = (l - mouseMode) / 2 + j;
                        TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(81)), k1 - (TextRenderer.iconWidth + TextRenderer.iconWidth / 3), j1, 2, graphics);
                        drawText(colorOptions[animIndex], k1, j1, 20, 1);
                        k1 = k1 + (TextRenderer.textWidth(colorOptions[animIndex]) + TextRenderer.iconWidth / 2);

                        TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(82)), k1, j1, 2, graphics);
                        graphics.setClip(0, 0, wover, hover);
                    }
                    break;
                case 101:
                    TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(81)), i1 - (TextRenderer.iconWidth + TextRenderer.iconWidth / 3), j1, 2, graphics);
                    drawText(inputBuffer, i1, j1, 20, 1);
                    k1 = i1 + (TextRenderer.textWidth(inputBuffer) + TextRenderer.iconWidth / 2);
                    TextRenderer.drawIcon((byte) 0, TextRenderer.findIcon(TextRenderer.getString(82)), k1, j1, 2, graphics);
                    break;
                case 10:
                case 11:
                    TextRenderer.drawWrapped(inputBuffer, centerX, j + (l - boxW) / 2, boxY, 1, graphics);
                    break;
                case 9:
                    if (checkmate != true) {
                        playSound((byte) 7, true);
                        checkmate = true;
                    }

                    TextRenderer.drawWrapped(inputBuffer, centerX, j + (l - boxW) / 2, boxY, 1, graphics);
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
                    TextRenderer.drawWrapped(inputBuffer, centerX, j + (l - boxW) / 2, boxY, 1, graphics);
                    break;
            }

            return;
        }

        if (dialogType > 1 && !isInputBlocked && input.hasInput()) {
            switch (dialogType) {
                case 100:
                case 2:
                    if (input.isPressed((byte) 2)) {
                        animIndex--;

                        if (animIndex < 0) {
                            animIndex = gameMenuOptions.length - 1;
                        }
                    } else if (input.isPressed((byte) 3)) {
                        animIndex++;

                        if (animIndex == gameMenuOptions.length) {
                            animIndex = 0;
                        }
                    } else if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        battle.level = (byte) (animIndex + 1);
                        animIndex = 0;

                        if (battle.getMode() == 0) {
                            isFirstOption = true;
                            lastMode = 2;
                        } else {
                            flipped = true;
                            lastMode = 5;
                        }

                        input.clear();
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

                    if (input.isPressed((byte) 2)) {
                        animIndex--;

                        if (animIndex < 0) {
                            animIndex = 3;
                        }
                    }

                    if (input.isPressed((byte) 3)) {
                        animIndex++;

                        if (animIndex == 4) {
                            animIndex = 0;
                        }
                    }

                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        animating = true;
                        inputLock &= ~0x20;
                    }
                    break;

                case 101:
                    if (input.isEitherPressed((byte) 2, (byte) 3)) {
                        isFirstOption = !isFirstOption;
                    } else if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        if (randomInt(1, 100) > 50) {
                            flipped = true;
                            lastMode = 3;
                        } else {
                            lastMode = 4;
                            flipped = false;
                        }

                        input.clear();
                    }
                    break;
                case 102:
                case 103:
                case 104:
                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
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

                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                        stackTop++;
                        stateStack[stackTop] = 38;
                        input.clear();
                    }
                    break;
                case 6:
                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        lastMode = 5;
                    }

                    if (input.isPressed((byte) 6)) {
                        lastMode = 5;
                        flipped = !flipped;
                    }
                    break;
                case 4:
                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                    }
                    break;
                case 9:
                    if (animationFrame == frameCounts[41] - 1 && input.isEitherPressed((byte) 4, (byte) 5)) {
                        animationFrame = 0;
                        inputLock &= ~0x20;
                        busy3 = false;
                        inputLock |= 1;
                        lastMenuIndex = rgmenu.length - 2;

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
                                    game.start(ProfileStore.createPlayer(mode), ProfileStore.createPlayer(colorLight));
                                } else {
                                    game.start(ProfileStore.createPlayer(colorLight), ProfileStore.createPlayer(mode));
                                }
                            } else {
                                if (!flipped) {
                                    game.start(ProfileStore.createPlayer(mode), ProfileStore.createPlayer(colorLight));
                                } else {
                                    game.start(ProfileStore.createPlayer(colorLight), ProfileStore.createPlayer(mode));
                                }
                            }
                        }

                        if (paused == false) {
                            game.state = 0;
                            resetGame();
                        }

                        input.clear();
                    }
                    break;
                case 11:
                case 10:
                    if (input.isEitherPressed((byte) 4, (byte) 5)) {
                        inputLock &= ~0x20;
                        busy3 = false;
                        inputLock |= 1;
                        lastMenuIndex = rgmenu.length - 2;
                        game.state = 0;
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

    public final void drawTwoButtonPanel(String s1, String s2, int i, int j, int k, int l) {
        if ((flags & 0x20) != 0) {
            repaintScene();

            graphics.setClip(0, 0, wover, hover);
            i -= 5;
            k += 10;
            j -= 4;
            l += 33;
            animationStep = j + l - barImage.getHeight() + 5;
            fontStyle = (byte) panelTopTile.getWidth();
            bestMoveRow = (byte) ((k - leftCapImage.getWidth()) / fontStyle + 1);
            bestMoveCol = (byte) ((l - panelTopTile.getHeight()) / panelInnerTile.getHeight() + 1);
            promoteRow = (byte) panelInnerTile.getHeight();

            graphics.setClip(i, j, k, l);
            graphics.drawImage(leftCapImage, i, j, 20);
            i += 3;

            while (bestMoveRow >= 0) {
                graphics.drawImage(panelTopTile, i + bestMoveRow * fontStyle, j, 20);

                for (byte dq1 = bestMoveCol; dq1 > 0; dq1--) {
                    graphics.drawImage(panelInnerTile, i + bestMoveRow * fontStyle, j + dq1 * promoteRow, 20);
                }

                bestMoveRow--;
            }

            fontStyle = (byte) barImage.getWidth();
            bestMoveRow = (byte) (k / fontStyle + 1);

            if (dialogType != 0) {
                while (bestMoveRow >= 0) {
                    graphics.drawImage(barImage, i + bestMoveRow * fontStyle, animationStep, 20);
                    bestMoveRow--;
                }
            }

            i -= 3;

            graphics.drawImage(panelBottomRight, i + k - panelBottomRight.getWidth(), j, 20);
            graphics.setColor(14471852);
            graphics.drawRect(i + 1, j + 1, k - 3, l - 3);
            graphics.setColor(3157801);
            graphics.drawLine(i + 1, j + l - 1, i + k - 1, j + l - 1);
            graphics.drawLine(i + k - 1, j + 1, i + k - 1, j + l - 1);
            graphics.drawLine(i + 2, j + 2, i + 2, j + l - 3);
            graphics.drawLine(i + 3, j + 2, i + k - 3, j + 2);
            graphics.setColor(12036746);
            graphics.drawLine(i, j, i, j + l - 1);
            graphics.drawLine(i + 3, j + l - 3, i + k - 3, j + l - 3);
            graphics.drawLine(i + k - 3, j + 2, i + k - 3, j + l - 3);
            graphics.drawLine(i, j, i + k - 1, j);

            mouseMode = headerHeight;

            graphics.setColor(10194297);
            graphics.drawLine(i + 20, j + mouseMode + 4, wover - i - 20, j + mouseMode + 4);

            graphics.drawLine(i + 20, animationStep - 2, wover - i - 20, animationStep - 2);

            byte b1 = TextRenderer.findIcon(s1);

            if (b1 != -1) {
                TextRenderer.drawIcon((byte) 0, b1, i + barSpacing, animationStep + 2 - headerHeight, 2, graphics);
            } else {
                drawText(s1, i + barSpacing, animationStep + 2 - headerHeight, 20, 2);
            }

            b1 = TextRenderer.findIcon(s2);

            if (b1 != -1) {
                TextRenderer.drawIcon((byte) 0, b1, i + k - TextRenderer.iconWidth - barSpacing, animationStep + 2 - headerHeight, 2, graphics);
            } else {
                drawText(s2, i + k - barSpacing - TextRenderer.textWidth(s2), animationStep + 2 - headerHeight, 20, 2);
            }
        }
    }

}
