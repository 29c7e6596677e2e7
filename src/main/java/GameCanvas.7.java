import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    // Piece names
    private static String nameSlot5 = "";
    private static String menuLabel1 = "";
    private static String menuLabel3 = "";
    private static String menuLabel0 = "";
    private static String menuLabel2 = "";
    private static String menuLabel4 = "";

    public static int screenWidth;
    public static int screenHeight;
    public int centerY;

    // Game state
    public Board game;
    public static boolean paused = false;
    protected static byte displayFlags = 0x43;
    private static BattleState battle;
    private static byte[] BIT_TABLE;
    public static boolean flipped;
    private static boolean enPassantFlag;
    private static byte currentCell;
    protected static byte mode = 3;
    protected static byte colorLight = 5;

    // Rendering
    private static short[] boardFlags;
    private static short[] cellY;
    private static short[] jumpX;
    private static short[] jumpY;

    public boolean animations = true;
    public boolean busy = false;

    private static byte[] bitFlags;
    private static byte[] cellState;
    private static int[] cellX;
    private static int[] cellY2;

    // UI State
    protected static byte activeLine;
    protected static byte cmdCode;
    protected static byte drawArg;
    protected static short drawX;
    protected static short drawY;

    public static boolean animating2;
    public static int activeSoundCount;

    private void addMoves(byte from, byte to) {

        byte dir = 1, cnt = 1;

        String label1 = "", label2 = "";
        int spare1 = 0, spare2 = 0;
        byte fromCode, toCode, fromColor, toColor;

        if ((fromCode = cellState[from]) >= 6) {
            fromColor = GameCanvas.colorLight;
            toColor = GameCanvas.mode;
        } else {
            fromColor = GameCanvas.mode;
            toColor = GameCanvas.colorLight;
        }

        switch (fromCode >= 6 ? (fromCode - 6) : fromCode) {
        case 1:
            label1 = GameCanvas.menuLabel0;
            break;
        case 2:
            label1 = GameCanvas.menuLabel3;
            break;
        case 3:
            label1 = GameCanvas.menuLabel2;
            break;
        case 4:
            label1 = GameCanvas.menuLabel1;
            break;
        case 0:
            label1 = GameCanvas.menuLabel4;
            break;
        case 5:
            label1 = GameCanvas.nameSlot5;
            break;
        }

        switch ((toCode = cellState[to]) >= 6 ? (toCode - 6) : toCode) {
        case 1:
            label2 = GameCanvas.menuLabel0;
            break;
        case 2:
            label2 = GameCanvas.menuLabel3;
            break;
        case 3:
            label2 = GameCanvas.menuLabel2;
            break;
        case 4:
            label2 = GameCanvas.menuLabel1;
            break;
        case 0:
            label2 = GameCanvas.menuLabel4;
            break;
        case 5:
            label2 = GameCanvas.nameSlot5;
            break;
        }

        if (this.animations && !this.busy) {

            if (paused) {
                game.hideBattleInfo();
            }

            GameCanvas.paused = true;
            GameCanvas.animating2 = false;
            GameCanvas.activeSoundCount = -1;
            this.game.showBattleInfo(label1,
                    ProfileStore.getAvatarName(fromColor), label2,
                    ProfileStore.getAvatarName(toColor));
        }

        // piece codes 6..11 belong to the second side
        fromCode = cellState[from];
        if (fromCode >= 6) {
            fromCode -= 6;
        }

        toCode = (byte) (GameCanvas.enPassantFlag ? GameCanvas.currentCell
                : BIT_TABLE[to]);

        int ref = toCode / 8;
        byte toIdx = BIT_TABLE[from];
        short squareX = boardFlags[toCode];
        short squareY = cellY[toCode / 8];

        short x1, y1, x2, y2;
        byte move1, move2, move3, move4, move5, move6, move7;
        byte idx1, idx2, idx3, idx4, idx5, idx6, idx7, idx8;

        if ((GameCanvas.displayFlags & 0x20) != 0) {
            x1 = jumpX[toCode + ref + 10];
            y1 = jumpY[ref + 1];
            x2 = jumpX[toCode + ref];
            y2 = jumpY[ref];
            move1 = (byte) (toCode + 9);
            move2 = (byte) (toCode + 8);
            move3 = (byte) (toCode + 7);
            move4 = (byte) (toCode - 1);
            move5 = (byte) (toCode - 8);
            move6 = (byte) (toCode - 7);
            move7 = (byte) (toCode + 1);
            idx1 = (byte) (toIdx + 1);
            idx2 = (byte) (toIdx + 8);
            idx3 = (byte) (toIdx - 1);
            idx4 = (byte) (toIdx - 8);
            idx7 = (byte) (toIdx + 2);
            idx8 = (byte) (toIdx - 2);
            idx5 = (byte) (toIdx - 16);
            idx6 = (byte) (toIdx + 16);
        } else {
            x1 = jumpX[toCode + ref];
            y1 = jumpY[ref];
            x2 = jumpX[toCode + ref + 10];
            y2 = jumpY[ref + 1];
            move1 = (byte) (toCode - 9);
            move2 = (byte) (toCode - 8);
            move3 = (byte) (toCode - 7);
            move4 = (byte) (toCode + 1);
            move5 = (byte) (toCode + 8);
            move6 = (byte) (toCode + 7);
            move7 = (byte) (toCode - 1);
            idx1 = (byte) (toIdx - 1);
            idx2 = (byte) (toIdx - 8);
            idx3 = (byte) (toIdx + 1);
            idx4 = (byte) (toIdx + 8);
            idx6 = (byte) (toIdx - 16);
            idx5 = (byte) (toIdx + 16);
            idx7 = (byte) (toIdx - 2);
            idx8 = (byte) (toIdx + 2);
        }

        if ((GameCanvas.displayFlags & 0x20) != 0) {
            if (toCode < toIdx) {
                dir = -1;
            }
            ref = toIdx / 8;
            cnt = (byte) (toCode / 8);
        } else {
            if (toCode > toIdx) {
                dir = -1;
            }

            ref = (byte) (toCode / 8);
            cnt = (byte) (toIdx / 8);
        }

        if (ref != cnt) {
            if ((GameCanvas.displayFlags & 0x20) != 0) {
                ref = (byte) (toIdx % 8);
                cnt = (byte) (toCode % 8);
            } else {
                ref = (byte) (toCode % 8);
                cnt = (byte) (toIdx % 8);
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
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 33;
                GameCanvas.drawX = 5;
                processPending();
                break;
            case 4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                break;
            case -4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = squareY;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                break;
            case -2:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            }
            break;
        case 1:
            dir = (byte) (((GameCanvas.displayFlags & 0x20) != 0) ? (toCode - toIdx)
                    : (toIdx - toCode));

            ref = cnt = -1;

            int type = 2;

            switch (dir) {
            case -17:
            case -15:
                type = 0;
                ref = findCell(idx4);
                cnt = findCell(idx5);

                spare1 = -8;
                spare2 = -16;

                GameCanvas.drawX = boardFlags[idx5];
                GameCanvas.drawY = cellY[idx5 / 8];
                break;

            case -10:
            case 6:
                type = 6;
                ref = findCell(idx3);
                cnt = findCell(idx8);
                spare1 = -1;
                spare2 = -2;

                GameCanvas.drawX = boardFlags[idx8];
                GameCanvas.drawY = cellY[idx8 / 8];
                break;

            case -6:
            case 10:
                type = 2;
                ref = findCell(idx1);
                cnt = findCell(idx7);
                spare1 = 1;
                spare2 = 2;

                GameCanvas.drawX = boardFlags[idx7];
                GameCanvas.drawY = cellY[idx7 / 8];
                break;

            case 15:
            case 17:
                type = 4;
                ref = findCell(idx2);
                cnt = findCell(idx6);
                spare1 = 8;
                spare2 = 16;

                GameCanvas.drawX = boardFlags[idx6];
                GameCanvas.drawY = cellY[idx6 / 8];
            }

            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = (byte) type;
            processPending();
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            processPending();

            if (ref >= 0) {
                updateBoardItem((byte) ref, (byte) spare1);

                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.drawArg = (byte) ref;
                processPending();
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

            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = (byte) type;
            processPending();
            if (cnt >= 0) {
                updateBoardItem((byte) cnt, (byte) spare2);
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 32;
                GameCanvas.drawArg = (byte) cnt;
                processPending();
            }

            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = (byte) (5 + type);
            GameCanvas.drawX = x2;
            GameCanvas.drawY = y2;
            processPending();
            break;
        case 2:
            switch (dir) {
            case 2:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 8;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - toIdx == 9) {
                        GameCanvas.this.activeLine = from;
                        GameCanvas.this.cmdCode = 1;
                        processPending();
                        GameCanvas.this.activeLine = from;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.drawX = 5;
                        processPending();
                    }
                } else if (toIdx - toCode == 9) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 1;
                    processPending();
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.drawX = 5;
                    processPending();
                }
                break;
            case 4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                processPending();
                if (toIdx != move6) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.drawX = boardFlags[move6];
                    GameCanvas.drawY = cellY[move6 / 8];
                    processPending();
                }
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 10;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                break;
            case -4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                processPending();
                if (toIdx != move1) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.drawX = boardFlags[move1];
                    GameCanvas.drawY = cellY[move1 / 8];
                    processPending();
                }
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
                break;
            case -2:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                processPending();
                if (toIdx != move3) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 6;
                    GameCanvas.drawX = boardFlags[move3];
                    GameCanvas.drawY = cellY[move3 / 8];
                    processPending();
                }
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            }
            break;
        case 3:
            if (dir == -1) {
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = squareY;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x1;
                GameCanvas.drawY = y2;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            } else if (dir == 1) {
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 2;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 7;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = squareY;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            } else if (dir == -3) {
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 5;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            } else if (dir == 3) {
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 4;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 9;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y2;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 11;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y2;
                processPending();
            }
            break;
        case 4:
        case 5:
            switch (dir) {
            case -4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 7;
                processPending();
                if (toIdx != move1) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 12;
                    GameCanvas.drawX = boardFlags[move1];
                    GameCanvas.drawY = cellY[move1 / 8];
                    processPending();
                }
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = squareX;
                GameCanvas.drawY = y1;
                processPending();
                break;
            case -3:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                if (toIdx != move2) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 5;
                    GameCanvas.drawX = boardFlags[move2];
                    GameCanvas.drawY = cellY[move2 / 8];
                    processPending();
                }
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 12;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                break;
            case -2:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 6;
                GameCanvas.drawX = x2;
                GameCanvas.drawY = y1;
                processPending();
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 0;
                processPending();
                break;
            case -1:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 6;
                processPending();
                if (toIdx != move7) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 11;
                    GameCanvas.drawX = boardFlags[move7];
                    GameCanvas.drawY = cellY[move7 / 8];
                    processPending();
                }
                break;
            case 1:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 2;
                processPending();
                if (toIdx != move4) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 7;
                    GameCanvas.drawX = boardFlags[move4];
                    GameCanvas.drawY = cellY[move4 / 8];
                    processPending();
                }
                break;
            case 2:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 3;
                processPending();
                if ((GameCanvas.displayFlags & 0x20) != 0) {
                    if (toCode - toIdx == 9) {
                        GameCanvas.this.activeLine = from;
                        GameCanvas.this.cmdCode = 1;
                        processPending();
                        GameCanvas.this.activeLine = from;
                        GameCanvas.this.cmdCode = 33;
                        GameCanvas.drawX = 5;
                        processPending();
                    }
                } else if (toIdx - toCode == 9) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 1;
                    processPending();
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 33;
                    GameCanvas.drawX = 5;
                    processPending();
                }
                break;
            case 3:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 4;
                processPending();
                if (toIdx != move5) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 9;
                    GameCanvas.drawX = boardFlags[move5];
                    GameCanvas.drawY = cellY[move5 / 8];
                    processPending();
                }
                break;
            case 4:
                GameCanvas.this.activeLine = from;
                GameCanvas.this.cmdCode = 4;
                GameCanvas.drawArg = 5;
                processPending();
                if (toIdx != move6) {
                    GameCanvas.this.activeLine = from;
                    GameCanvas.this.cmdCode = 10;
                    GameCanvas.drawX = boardFlags[move6];
                    GameCanvas.drawY = cellY[move6 / 8];
                    processPending();
                }
            }
        }

        if (fromCode != 3 && fromCode != 1) {
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 8;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = squareY;
            processPending();
        } else {
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = 2;
            processPending();
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 7;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = y2;
            processPending();
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 4;
            GameCanvas.drawArg = 4;
            processPending();
            GameCanvas.this.activeLine = from;
            GameCanvas.this.cmdCode = 9;
            GameCanvas.drawX = squareX;
            GameCanvas.drawY = squareY;
            processPending();
        }
    }

    private void initTables(boolean reset, boolean firstTime) {
        byte slot = 0;
        if (reset) {
            // default squares of the 32 piece slots
            byte j = 0;
            for (byte k = 0; k < 8; k++, j++) {
                BIT_TABLE[j] = (byte) (48 + k);
            }
            BIT_TABLE[j++] = 56;
            BIT_TABLE[j++] = 57;
            BIT_TABLE[j++] = 58;
            if (GameCanvas.flipped) {
                BIT_TABLE[j++] = 60;
                BIT_TABLE[j++] = 59;
            } else {
                BIT_TABLE[j++] = 59;
                BIT_TABLE[j++] = 60;
            }
            BIT_TABLE[j++] = 61;
            BIT_TABLE[j++] = 62;
            BIT_TABLE[j++] = 63;
            for (byte k = 0; k < 8; k++, j++) {
                BIT_TABLE[j] = (byte) (8 + k);
            }
            BIT_TABLE[j++] = 0;
            BIT_TABLE[j++] = 1;
            BIT_TABLE[j++] = 2;
            if (GameCanvas.flipped) {
                BIT_TABLE[j++] = 4;
                BIT_TABLE[j++] = 3;
            } else {
                BIT_TABLE[j++] = 3;
                BIT_TABLE[j++] = 4;
            }
            BIT_TABLE[j++] = 5;
            BIT_TABLE[j++] = 6;
            BIT_TABLE[j] = 7;
            for (; j >= 0; j--) {
                cellX[j] = boardFlags[BIT_TABLE[j]];
                cellY2[j] = cellY[BIT_TABLE[j] / 8];
            }
            return;
        }

        battle.pieceList[0] = 5;
        battle.exportPieces();
        for (byte i = 31; i >= 0; i--) {
            bitFlags[i] = 1;
            BIT_TABLE[i] = -1;
        }

        int k;
        if (GameCanvas.flipped) {
            k = 0;
        } else {
            k = 6;
        }
        // the piece list holds (square, piece) pairs, terminated by a negative square
        byte pos = 1;
        while (pos < 33 && battle.pieceList[pos] >= 0) {
            byte square = battle.pieceList[pos];
            setupLine(slot, battle.pieceList[pos + 1], (byte) k, (byte) 4);
            bitFlags[slot] &= ~1;
            cellX[slot] = boardFlags[square];
            cellY2[slot] = cellY[square / 8];
            BIT_TABLE[slot++] = square;
            pos += 2;
        }

        if (GameCanvas.flipped) {
            k = 6;
        } else {
            k = 0;
        }
        pos = 33;
        while (pos < 65) {
            if (battle.pieceList[pos] < 0) {
                return;
            }
            byte square = battle.pieceList[pos];
            setupLine(slot, battle.pieceList[pos + 1], (byte) k, (byte) 0);
            bitFlags[slot] &= ~1;
            cellX[slot] = boardFlags[square];
            cellY2[slot] = cellY[square / 8];
            BIT_TABLE[slot++] = square;
            pos += 2;
        }
    }
}
