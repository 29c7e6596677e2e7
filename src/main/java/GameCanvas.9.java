import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth;

    public static boolean globalFlag = false;

    public static byte flags = 0;

    public boolean confirming = false;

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
                           byte lineType,
                           byte type,
                        byte pos
    ) {
        int ndx;
        ndx = line  * 8;
        int ii = ndx + 8  - 1;
        while (  ii  >= ndx) {
            cellCodesLow[ii] = -1;
            attackTable[ii] = -1;
             cellCodesHigh[ii] = -1;
            ii--;
        }

        if ( pos < 0 ||  pos > 7) {
            pos = 0;
        }
        lineText[line].delete(0, lineText[line].length());
        bitFlags[line] = 0;

        switch (lineType) {

            case 1:
                cellState[line] = (byte) (type + 1);
                fontDataB[line] = (byte) 9;
                int col_left = 1;
                cellCodesLow[ndx + col_left  - 1] = 10;
                ++col_left;
                ++col_left;
                cellCodesLow[ndx + col_left  - 1] = 11;
                ++col_left;
                attackTable[ndx + col_left  - 1] = 42;
                ++col_left;
                cellCodesLow[ndx + col_left  - 1] = 12;
                ++col_left;
                ++col_left;
                cellCodesLow[ndx + col_left  - 1] = 13;
                ++col_left;
                cellCodesHigh[ndx + col_left  - 1] = 43;
                break;
            case 2:
            	 cellState[line] = (byte) (type + 2);
            	 fontDataB[line] = (byte) 28;
            	 int col_d = 1;
            	 ++col_d;
            	 cellCodesLow[ndx + col_d - 1] = 29;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[ndx + col_d - 1] = 30;
            	 attackTable[ndx + col_d - 1] = 48;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[ndx + col_d - 1] = 31;
            	 ++col_d;
            	 ++col_d;
            	 cellCodesLow[ndx + col_d - 1] = 32;
            	 cellCodesHigh[ndx + col_d - 1] = 49;
                break;
            case 3:
            	 cellState[line] = (byte) (type + 3);
            	 fontDataB[line] = (byte) 23;
            	 int col_p = 1;
            	 cellCodesLow[ndx + col_p - 1] = 24;
            	 ++col_p;
            	 ++col_p;
            	 cellCodesLow[ndx + col_p - 1] = 25;
            	 ++col_p;
            	 attackTable[ndx + col_p - 1] = 46;
            	 ++col_p;
            	 cellCodesLow[ndx + col_p - 1] = 26;
            	 ++col_p;
            	 ++col_p;
            	 cellCodesLow[ndx + col_p - 1] = 27;
            	 ++col_p;
            	 cellCodesHigh[ndx + col_p - 1] = 47;
                break;
            case 4:
            	 cellState[line] = (byte) (type + 4);
            	 fontDataB[line] = (byte) 14;
            	 int col_pl = 1;
            	 cellCodesLow[ndx + col_pl - 1] = 15;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 16;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 17;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 18;
            	 attackTable[ndx + col_pl - 1] = 44;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 19;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 20;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 21;
            	 ++col_pl;
            	 cellCodesLow[ndx + col_pl - 1] = 22;
            	 cellCodesHigh[ndx + col_pl - 1] = 45;
                break;
            case 5:
            	 cellState[line] = (byte) (type + 5);
            	 fontDataB[line] = (byte) 0;
            	 int col_e = 1;
            	 cellCodesLow[ndx + col_e - 1] = 1;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 2;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 3;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 4;
            	 attackTable[ndx + col_e - 1] = 40;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 5;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 6;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 7;
            	 ++col_e;
            	 cellCodesLow[ndx + col_e - 1] = 8;
            	 cellCodesHigh[ndx + col_e - 1] = 41;
                break;
            case 12:
            	 cellState[line] = 12;
            	 fontDataB[line] = (byte) 52;
            	break;
            default:
                cellState[line] = (byte) (type + 0);
                fontDataB[line] = (byte) 33;
                int col_s = 1;
                cellCodesLow[ndx + col_s - 1] = 34;
                ++col_s;
                cellCodesLow[ndx + col_s - 1] = 35;
                ++col_s;
                ++col_s;
                cellCodesLow[ndx + col_s - 1] = 36;
                attackTable[ndx + col_s - 1] = 50;
                ++col_s;
                cellCodesLow[ndx + col_s - 1] = 37;
                ++col_s;
                cellCodesLow[ndx + col_s - 1] = 38;
                ++col_s;
                ++col_s;
                cellCodesLow[ndx + col_s - 1] = 39;
                cellCodesHigh[ndx + col_s - 1] = 51;
                break;

        }

        lineOffset[line] = 0;
        fontDataA[line] = pos;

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


    private static byte activeEffects;
    private static byte[] effectSlot;
    
    private static byte[] effectType;

    private static short[] effectX;
    private static short[] effectY;
    private static byte[] effectSteps;
    private static byte[] effectDx;
    private static byte[] effectDy;

    private static byte[] effectDirFlags;

    private static byte[] effectRepXCount;
    private static byte[] effectRepYCount;
    private static byte[] effectRepXMax;
    private static byte[] effectRepYMax;

    protected static byte dirtyMask;


    private static byte activeCount;
    private static byte[] bitFlags;

   
    private static byte[] cellState;

    private static byte lineOffset[];
    
    private static StringBuffer[] lineText;
   
  
    private static byte fontDataA[];
    
    private static byte fontDataB[];
  
    private static byte cellCodesLow[];

    private static byte attackTable[];
   
    private static byte cellCodesHigh[];

    private static int cellX[];
    private static int cellY2[];
   

    private static byte glyphDataA[];
  
    private static byte glyphDataB[];

    
    private static byte glyphCount; //字符数量
    private static byte[] glyphDataC;
   
  
    private static Image[] glyphImages;

    private static short glyphAdvance[];
    private static short glyphAscent[];
    private static byte drawOrder[];
    private static short glyphOriginsX[];
    private static short glyphOriginsY[];
    private static byte frameCounts[];
    

    protected static byte activeLine;
    protected static byte cmdCode;
    protected static byte drawArg;
    protected static short drawX;
    protected static short drawY;
   

    protected static String pendingText;

    //把待处理的文本或命令写入当前行
    public final void applyCommand() {
        int effectIndex = 0;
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
                    effectIndex = 1;
                    break;

                case 2:
                case 3:
                case 4:
                case 21:
                case 22:
                case 31:
                case 32:
                    lineText[activeLine].append(arg1);
                    effectIndex = 1;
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
                    effectIndex = 1;
                    break;
                default:
                    //未知命令，撤销刚写入的命令字符
                    lineText[activeLine].deleteCharAt(lineText[activeLine]
                                                            .length() - 1);
                    break;
            }

         
            cmdCode = 0;
            if (effectIndex != 0) {
                bitFlags[activeLine] |= 0x2;
                dirtyMask |= 0x8;
            }
        }

    }
}
