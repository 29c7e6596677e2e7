import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static String leftLabel = "";
   private static String blackName = "";
   private static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public int centerY;
   public static boolean paused = false;
   public boolean ready = false;
   public int frameCounter2 = 0;
   protected byte[] stateStack;
   public static byte flags = 0;
   protected static byte displayFlags = 67;
   protected static byte drawFlags = 2;
   private static byte selection;
   private static byte[] bitIndexTable;
   private static byte cachedIndex;
   public static byte difficulty2;
   public static boolean menuActive = false;
   private static short[] boardFlags;
   private static short[] cellY;
   private static short[] boardCells;
   private static short[] gridLineY;
   private static short boardLeft;
   private static short boardTop;
   private static byte[] markers;
   private static byte markerIndex;
   int offsetX = 0;
   int offsetY = 0;
   public static byte cellWidth = 0;
   public static byte cellHeight = 0;
   public static ProfileStore catalog = new ProfileStore();
   public byte cursorRow = -1;
   public byte cursorCol = -1;
   public boolean needsRepaint = false;
   public static byte dialogType;
   private static int boundsBottom;
   private static Image avatarSheet;
   Image shadowImage = null;
   Image headerImage = null;
   int panelX = 0;
   int boxY = 0;
   int boxW = 0;
   int boxH = 0;
   String inputBuffer = "";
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
   private static byte[] bitFlags;
   private static byte[] cellState;
   private static byte[] fontDataA;
   private static int[] cellX;
   private static int[] cellY2;
   private static byte[] glyphDataB;
   public static boolean animating2;
   public static int activeSoundCount;
   byte activeCommand = -1;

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
         graphics.drawImage(this.headerImage, 0, hudY, 20);
         int clock;
         int minutes;
         int seconds;
         String text;
         if(difficulty2 == 0) {
            minutes = (clock = Match.getClock((byte)0)) / 60;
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
            minutes = (clock = Match.getClock((byte)6)) / 60;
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
            drawCounter(catalog.getAvatar(Match.firstPlayer), (byte)0, 0, iconY, false, graphics);
            graphics.drawImage(this.shadowImage, 0 + avatarSheet.getWidth() / ProfileStore.avatarCount - 3, iconY + 2, 20);
         } else {
            drawCounter(catalog.getAvatar(Match.firstPlayer), cellWidth, 0, iconY, false, graphics);
         }

         if((drawFlags & 8) == 0) {
            if(difficulty2 == 6 && toggleBlink(400)) {
               drawCounter(catalog.getAvatar(Match.secondPlayer), (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.shadowImage, 111, iconY + 2, 20);
            } else {
               drawCounter(catalog.getAvatar(Match.secondPlayer), cellHeight, 114, iconY, false, graphics);
            }
         } else {
            // second side shows the avatar following the first player's one
            byte avatar;
            if((avatar = (byte)(catalog.getAvatar(Match.firstPlayer) + 1)) >= ProfileStore.avatarCount) {
               avatar = 0;
            }

            if(difficulty2 == 6 && toggleBlink(400)) {
               drawCounter(avatar, (byte)0, 114, iconY, false, graphics);
               graphics.drawImage(this.shadowImage, 111, iconY + 2, 20);
            } else {
               drawCounter(avatar, cellHeight, 114, iconY, false, graphics);
            }
         }

         int limit;
         minutes = (limit = Match.getTimeLimit()) / 60;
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

            resourceStream.read(readBuffer, 0, dataLength);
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
      writeInt((long)width);
      writeInt((long)height);
      writePos = 29;
      writeInt(crc32(imageBufferA, 12, 17));
      writeInt((long)paletteSize);
      chunkStart = writePos;
      // "PLTE"
      writeInt(1347179589L);
      int paletteStart = paletteIndex * 3;
      for(int i = 0; i < paletteSize; i++) {
         imageBufferA[writePos++] = palette[i + paletteStart];
      }

      writeInt(crc32(imageBufferA, chunkStart, writePos - chunkStart));
      if(transparentCount > -1) {
         writeInt((long)(transparentCount + 1));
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
      writeInt((long)((dataSize = (width + 1) * height) + 11));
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

      writeInt((long)(sum2 << 16 | sum1));
      writeInt(crc32(imageBufferA, chunkStart, writePos - chunkStart));

      for(int i = 0; i < pngTrailer.length; ++i) {
         imageBufferA[writePos++] = pngTrailer[i];
      }

      return Image.createImage(imageBufferA, 0, writePos);
   }

   static final void writeInt(long value) {
      imageBufferA[writePos++] = (byte)((int)(value >>> 24 & 255L));
      imageBufferA[writePos++] = (byte)((int)(value >>> 16 & 255L));
      imageBufferA[writePos++] = (byte)((int)(value >>> 8 & 255L));
      imageBufferA[writePos++] = (byte)((int)(value & 255L));
   }

   static final long crc32(byte[] data, int offset, int length) {
      int crc = -1;
      while(--length >= 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return (long)(~crc) & 4294967295L;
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
      Match.setClock((byte) 0, 0, 0);
      Match.setClock((byte) 6, 0, 0);
      this.offsetX = 0;
      this.offsetY = 0;
      dialogType = -1;
      markers[33] = -1;
      markers[25] = -1;
      markers[24] = -1;
      markerIndex = 35;
      menuActive = false;

      int firstRow = 0;
      selection = -1;
      int rookA = 0;
      int col;
      byte state = 4;
      for (col = 0; col < 8; col++) {
         setupLine((byte) firstRow, (byte) 0, (byte) rookA, state);
         firstRow++;
      }
      setupLine((byte) firstRow, (byte) 3, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 1, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 2, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 4, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 5, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 2, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 1, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 3, (byte) rookA, state);
      firstRow++;
      rookA = 6;
      state = 0;
      for (col = 0; col < 8; col++) {
         setupLine((byte) firstRow, (byte) 0, (byte) rookA, state);
         firstRow++;
      }
      setupLine((byte) firstRow, (byte) 3, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 1, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 2, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 4, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 5, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 2, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 1, (byte) rookA, state);
      firstRow++;
      setupLine((byte) firstRow, (byte) 3, (byte) rookA, state);
      firstRow++;
      cachedIndex = (byte) firstRow;
      setupLine((byte) firstRow, (byte) 12, (byte) 12, state);
      bitFlags[cachedIndex] |= 1;
   }

   protected final void setupTables(boolean reset, boolean keepOrientation) {
      if(reset) {
         gridLineY[8] = (short)(98 + boardTop);
         gridLineY[7] = (short)(84 + boardTop);
         gridLineY[6] = (short)(70 + boardTop);
         gridLineY[5] = (short)(58 + boardTop);
         gridLineY[4] = (short)(45 + boardTop);
         gridLineY[3] = (short)(33 + boardTop);
         gridLineY[2] = (short)(21 + boardTop);
         gridLineY[1] = (short)(10 + boardTop);
         gridLineY[0] = (short)(0 + boardTop);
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
         short swap = gridLineY[i];
         gridLineY[i] = gridLineY[8 - i];
         gridLineY[8 - i] = swap;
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
}
