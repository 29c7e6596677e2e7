import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
/*****************************************************************************
**             global constants and variables                               *
*****************************************************************************/
	private static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public int centerX;
	public Board game;
	public static boolean paused = false;
	protected static byte displayFlags = 0x43;
	protected static byte drawFlags    = 2;
	private static byte selectedSlot;
	private static byte[] bitIndexTable;
	public static byte difficulty2 = 0;
	private static byte moveFrom;
	private static byte fromCell;
	private static byte lastFromPiece;
	private static boolean enPassantFlag;
	private static byte currentCell;
	private static boolean drawOffered;
	private static boolean longCastle;
	private static byte kingFromCell;
	private static byte pathStep;
	private static byte markArg;
	private static short[] boardFlags;
	private static short[] cellY;
	private static short[] boardCells;
	private static short[] jumpY;
	private static byte[] boardData;
	private static byte boardFlags2;
	private static int[] cornerX;
	private static int[] cornerY;
	public static byte cellWidth  = 0;
	public static byte cellHeight = 0;
	public byte cursorRow = -1;
	public byte cursorCol = -1;
	public static  String statusText = "";
	public boolean dirty = false;

	private static int highlightColor;
	private static final int LR = 0x4f; 
	private static final int LG = 0x86; 
	private static final int LB = 0;    
	private static byte  highlightCount;
	private static byte  highlightStep;
	private static short colorStepR;
	private static short colorStepG;
	private static short colorStepB;

	private static byte[] cellState;
	private static byte[] fontDataA;

	protected static byte  activeLine;
	protected static byte  cmdCode;
	protected static byte  drawArg;
	protected static short drawX;
	protected static short drawY;
	byte activeCommand = -1;


/*****************************************************************************
**                       dynamic board highlighting                         **
*****************************************************************************/
	private void drawHighlight()
	{
		int baseColor1 = 0x4eff00;
		int baseColor2 = 0x37b201;
		byte num = 0;
		byte i = 0;
		byte state = 1; // drawing state machine
		byte auxNum = 0;
		byte cellNum = 0;
		int color1 = 0;
		int color2 = 0;
		int color;
		byte hc;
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
							num= 2 * 8; 
							i= 33; 
							color1 = highlightColor; 
							color2 = highlightColor;
							state++; 
							continue;
						}
					case 3: 
						if ((displayFlags & 0x10) != 0 && highlightCount>0)
						{
							num  = highlightCount; 
							i  = 25;
							cellNum = highlightStep;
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
							auxNum = boardFlags2;
							color1 = baseColor1;
							color2 = baseColor2;
						}
						break;
					case 2:
						auxNum = boardData[i];
						num--;  
						i++;
						if (auxNum < 0) {state++; continue;}
						if (num <= 0) state++;
						break;
					case 4:
						hc = cellNum;
						if (cellNum < 0) hc = 0;
						graphics.setColor(LR + hc*colorStepR,
							                LG + hc*colorStepG,
							                LB + hc*colorStepB);
						color2 = color1 = graphics.getColor();
						auxNum = boardData[i++];
						cellNum--;
						if (cellNum+highlightCount == 0) cellNum = (byte) (highlightCount-1);
						num--;
						if (num <= 0) state++;
						break;
					case 6:
						auxNum = boardData[i];
						i--;
						if (auxNum < 0) {state++; continue;}
						if (i < 0) state++;
						break;
					case 8: 
						state= 0; 
						break;
					default:
						break;
				}
				if (auxNum > 63) auxNum = 63;
				computeCellCorners((int) auxNum);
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
	private byte findCell(byte pos)
	{
		byte cell = -1;
		byte i    = 32;
		while (--i >= 0)
		if (bitIndexTable[i] == pos) {cell = i; i= -1;}
		return cell;
	}

	// move piece on gui board
	private void animateMove(byte slot, byte from, byte to)
	{
		if (slot < 0) return;
		int i,j;        // temporarily variable
		byte state  = cellState[slot];
		byte display= fontDataA[slot];
		int alreadyMoved= (state >= 6 ? state-6 : state);
		moveFrom  = findCell(to);
		fromCell     = slot;
		lastFromPiece      = to;
		if (enPassantFlag) lastFromPiece= currentCell;
		// special small movement (castle)
		if (longCastle)
		{
			if (alreadyMoved==5)
			{
				activeLine= slot; cmdCode= 31; drawArg= kingFromCell; processPending();
			}
			else
			if (alreadyMoved==3)
			{
				activeLine= slot;
				cmdCode = 4; drawArg= 0; processPending();
				cmdCode = 5; activeLine= slot; drawX= boardFlags[pathStep]; drawY= (short) (cellY[pathStep>>3]+8); processPending();
				activeLine= slot; cmdCode= 1; processPending();
				activeLine= slot; cmdCode= 32; drawArg= kingFromCell; processPending();
				activeLine= slot; cmdCode= 31; drawArg= markArg; processPending();
				activeLine= slot; cmdCode= 4; drawArg= 4; processPending();
				cmdCode = 9; activeLine= slot; drawX= boardFlags[pathStep]; drawY= cellY[pathStep>>3]; processPending();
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
			switch (alreadyMoved)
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
				cmdCode= 4; activeLine= slot; drawArg= dir; processPending();
				cmdCode= (byte) (dir+5); activeLine= slot; drawX= boardFlags[to]; drawY= cellY[to>>3]; processPending();
				break;
			case 1:
				// distance of the jump, seen from the moving side
				int diff = (displayFlags & 0x20)==0 ? from - to : to - from;
				i = -1;
				byte a=0; byte b=0;
				activeLine= slot; cmdCode= 4;
				switch (diff)
				{
				case -17:
				case -15:
					a = (displayFlags & 0x20)==0 ? (byte) (from + 8) : (byte) (from - 8);
					b = (displayFlags & 0x20)==0 ? (byte) (from + 16) : (byte) (from - 16);
					drawArg= 0; processPending();
					cmdCode= 5; drawX= boardFlags[b]; drawY= cellY[b>>3]; processPending();
					if ((j=findCell(a)) >= 0)
					{
						animateJump((byte) j,(byte) -8);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; processPending();
					}
					if ((i=findCell(b)) >= 0)
					{
						animateJump((byte) i,(byte) -16);
					}
					if (diff== -15) cmdCode= 7; else cmdCode= 11;
					break;
				case -10:
				case 6:
					a = (displayFlags & 0x20)==0 ? (byte) (from + 1) : (byte) (from - 1);
					b = (displayFlags & 0x20)==0 ? (byte) (from + 2) : (byte) (from - 2);
					drawArg= 6; processPending();
					cmdCode= 11; drawX= boardFlags[b]; drawY= cellY[b>>3]; processPending();
					if ((j=findCell(a)) >= 0)
					{
						animateJump((byte) j,(byte) -1);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; processPending();
					}
					if ((i=findCell(b)) >= 0)
					{
						animateJump((byte) i,(byte) -2);
					}
					if (diff== -10) cmdCode= 5; else cmdCode= 9;
					break;
				case -6:
				case 10:
					a = (displayFlags & 0x20)==0 ? (byte) (from - 1) : (byte) (from + 1);
					b = (displayFlags & 0x20)==0 ? (byte) (from - 2) : (byte) (from + 2);
					drawArg= 2; processPending();
					cmdCode= 7; drawX= boardFlags[b]; drawY= cellY[b>>3]; processPending();
					if ((j=findCell(a)) >= 0)
					{
						animateJump((byte) j,(byte) 1);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; processPending();
					}
					if ((i=findCell(b)) >= 0)
					{
						animateJump((byte) i,(byte) 2);
					}
					if (diff== -6) cmdCode= 5; else cmdCode= 9;
					break;
				case 15:
				case 17:
					a = (displayFlags & 0x20)==0 ? (byte) (from - 8) : (byte) (from + 8);
					b = (displayFlags & 0x20)==0 ? (byte) (from - 16) : (byte) (from + 16);
					drawArg= 4; processPending();
					cmdCode= 9; drawX= boardFlags[b]; drawY= cellY[b>>3]; processPending();
					if ((j=findCell(a)) >= 0)
					{
						animateJump((byte) j,(byte) 8);
						activeLine = slot; cmdCode= 32; drawArg= (byte) j; processPending();
					}
					if ((i=findCell(b)) >= 0)
					{
						animateJump((byte) i,(byte) 16);
					}
					if (diff == 15) cmdCode= 11; else cmdCode= 7;
					break;
				}
				// create animation of jump
				activeLine = slot; state= cmdCode; cmdCode= 4; drawArg= (byte) (state-5); processPending();
				if (i >= 0) {activeLine= slot; cmdCode= 32; drawArg= (byte) i; processPending();}
				activeLine = slot; cmdCode= state; j= to; drawX= boardFlags[j];
				drawY= cellY[j>>3];
				processPending();
				break;
			default:
				break;
			}
		}
		if (drawOffered)
		{
			if (alreadyMoved==5)
			{
				playSound((byte) 2,false);
				activeLine = slot;
				cmdCode = 4; drawArg = 0; processPending();
				activeLine = slot; cmdCode= 32; drawArg= markArg; processPending();
				cmdCode = 5; activeLine= slot; drawX= boardFlags[to]; drawY= (short) (cellY[to>>3]+8); processPending();
				activeLine= slot; cmdCode= 1; processPending();
				activeLine= slot; cmdCode= 31; drawArg= kingFromCell; processPending();
				activeLine= slot; cmdCode= 4; drawArg= 4; processPending();
				cmdCode = 9; activeLine= slot; drawX= boardFlags[to]; drawY= cellY[to>>3]; processPending();
			}
			else
			if (alreadyMoved== 3)
			{
				activeLine= slot; cmdCode= 32; drawArg= kingFromCell; processPending();
				activeLine = slot; cmdCode= 29; processPending();
			}
		}
		else if (longCastle && alreadyMoved==5)
		{
			activeLine= slot; cmdCode= 32; drawArg= markArg; processPending();
		}
		activeLine= slot; cmdCode= 4; drawArg= display; processPending();
	}

	// one-time movement for jump
	private void animateJump(byte slot, byte relative)
	{
		if (slot < 0) return;
		short yBottom;   // temporary for swapping
		short yTop;      // temporary for swapping
		byte state  = cellState[slot];
		byte display= fontDataA[slot];
		byte from = bitIndexTable[slot];
		byte alreadyMoved= (state >= 6 ? (byte) (state-6) : state);
		short x1 = boardCells[from + (from>>3)];
		short y1 = jumpY[from>>3];
		short x2 = boardCells[from + (from>>3) + 1+8+1];
		short y2 = jumpY[(from>>3) + 1];
		if ((displayFlags & 0x20) != 0)
		{
			yTop = x1; x1= x2; x2 = yTop;
			yBottom = y1; y1 = y2; y2= yBottom;
		}
		if (alreadyMoved != 2 && alreadyMoved != 0)
		switch (relative)
		{
		case 2:
		case 8:
		case -8:
			activeLine = slot;
			cmdCode = 4; drawArg = 2; processPending();
			activeLine = slot;
			cmdCode = 7; drawX = x1; drawY = cellY[from>>3]; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 6; processPending();
			cmdCode = 11;
			break;
		case 16:
			activeLine = slot;
			cmdCode = 4; drawArg = 4; processPending();
			activeLine = slot;
			cmdCode = 9; drawX = boardFlags[from]; drawY = y1; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 0; processPending();
			cmdCode = 5;
			break;
		case -16:
		case 1:
		case -1:
			activeLine = slot;
			cmdCode = 4; drawArg = 0; processPending();
			activeLine = slot;
			cmdCode = 5; drawX = boardFlags[from]; drawY = y2; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 4; processPending();
			cmdCode = 9;
			break;
		case -2:
			activeLine = slot;
			cmdCode = 4; drawArg = 6; processPending();
			activeLine = slot;
			cmdCode = 11; drawX = x2; drawY = cellY[from>>3]; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 2; processPending();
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
			cmdCode = 4; drawArg = 1; processPending();
			activeLine = slot;
			cmdCode = 6; drawX = x1; drawY = y2; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 5; processPending();
			cmdCode = 10;
			break;
		case -2:
			activeLine = slot;
			cmdCode = 4; drawArg = 7; processPending();
			activeLine = slot;
			cmdCode = 12; drawX = x2; drawY = y2; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 3; processPending();
			cmdCode = 8;
			break;
		case 16:
			activeLine = slot;
			cmdCode = 4; drawArg = 3; processPending();
			activeLine = slot;
			cmdCode = 8; drawX = x1; drawY = y1; processPending();
			activeLine = slot; cmdCode= 1; processPending();
			activeLine = slot; cmdCode= 31; drawArg= slot; processPending();
			activeLine = slot;
			cmdCode = 4; drawArg = 7; processPending();
			cmdCode = 12;
			break;
		default:
			return;
		}
		// return to initial position at the end
		activeLine = slot;
		drawX = boardFlags[from];
		drawY = cellY[from>>3];
		processPending();
		activeLine = slot;
		cmdCode = 4; drawArg = display; processPending();
	}

}
