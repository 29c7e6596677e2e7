import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable 
{
  private static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  public int centerX;
  public int centerY;	
  public Board game;
	public static boolean paused = false;
			
  public boolean ready = false;
	public boolean active = false;

    	protected byte[]    stateStack;
	protected byte 	    stackTop;
	
	public static byte	flags = 0;
    private static BattleState  	    battle;
	
	public boolean		busy3 = false;
    private static byte[]  				bitIndexTable;
	public static boolean		flipped; 
	private static byte 		moveFrom; 
			
    	
	protected static byte		mode = 3;
	protected static byte		colorLight = 5;

	private static short[] 		boardFlags, cellY, boardCells, jumpY;
	private static byte[] 		boardData;
	private static int[]		cornerX, cornerY;
	private static byte[]		counts;
	public static byte		cellWidth = 0, cellHeight = 0;

	Image cursorImage = null;
	public static ProfileStore	catalog = new ProfileStore();
	public InputHandler	input = null;
	public static int barSpacing = 3;
	public static int bottomMargin = 3;
	public static int cursorLimit = 7;
  public boolean confirming = false;
			
	private static byte 		pageCount = 1;
	private static int		menuState = -1;

  private static int frameCounter = 0x0002;
	private static Image arrowImage = null;
	Menu			menu;
	public MenuScreen		menuScreen = null;
	public static String[] 		menuLabels;
	public static String[] 		gameNames = null, profileItems = null, menuValues = null;
	public static String[]		continueLabels = null, confirmItems = null;
  public String[] 		itemsA = null;
	public String[] 		itemsB = null;
	public String[]		historyLabels = null;
            
                               
	
 			
	private byte 		menuCursor = 0;
	private byte 		menuScroll = 0;
	private byte 		menuPage = 0;           

	
	       
	public Menu		dialogView;
	private int 		cursorRow2 = 0;
	private String 	dialogText;
	
  boolean 		selecting = false;
	boolean 		confirmYes = true;
	      
	
	public Menu		infoView;
	private String[]       fieldValues = new String[4];
	private static byte		dimOffset = 40;
	private static byte[]	dataPrimary, dataSecondary;
	private static int		blockIndex = -1;
	private static int		blockStep = 8;
	private static int		paddingX = 6;
	private static int       	scaleFactor = 0x00000001, seedLow = 0x00000000;
	private static int		lastMenuIndex = 0;
  private static byte     	lastMode = 1;
                                              
	protected static byte 		inputLock = 1; 
	
	
	public byte  		difficulty = 0;
	
	
	  				
	public static boolean		hintsOn = false;
	
	
			
	
	public boolean 		animations = true;             
	
	
	public boolean busy = false;
	
	public boolean confirmMode = false;
			
	private static int 		dataLength;
	private static byte[] 		readBuffer;
        
	
 
	protected static byte		dirtyMask;
	
	private static Image[]	glyphImages;
 
	byte focusIndex = -1;
 
	Animator[] animators = new Animator[3]; 

  private void renderScreen()
  {
    // bit 0x20 of flags selects the paint pass; otherwise input is handled
    if ((flags & 0x20) != 0) {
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
        
        
        int iconX = xYes - TextRenderer.glyphWidth - TextRenderer.lineSpacing * 3;
        String iconCode = TextRenderer.getString(82);
        int iconSlot = TextRenderer.lookupIconCode(iconCode);
        
        if (hintsOn) {
          TextRenderer.drawTextWithFont((byte)0, iconSlot, 
            iconX, yOptions, 2, graphics);
        }
        TextRenderer.drawText(yesStr, xYes, yOptions, 1, graphics);
        

        String noStr = TextRenderer.getString(77);
        int xNo = centerX - TextRenderer.measureWidth(noStr) / 2;
        
        yOptions = yOptions + TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
        if (!hintsOn) {
          TextRenderer.drawTextWithFont((byte)0, iconSlot, 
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
          if (!animators[0].isPlaying()) {
            playSound((byte)0, false);
          }
          graphics.drawImage(arrowImage, centerX, centerY, 3);
          if (toggleBlink(300)) {
            TextRenderer.drawLabel(TextRenderer.getString(17), 
              graphics);
          }
        } else if (menuState == 2) {
          runProfileScreen();
        } else {
          showProgressBar(TextRenderer.getString(18));
        }
      }
      return;
    }
    if (menuState == 0) {
      if (input.isEitherKeyPressed((byte)0, (byte)1)) {
        hintsOn = (!hintsOn);
        if (!hintsOn) {
          stopSounds();
        }
      }
      if (input.isEitherKeyPressed((byte)5, (byte)4)) {
        menuState += 1;
        input.clearKeys();
      }
      return;
    }
    
    if (menuState == -1) {
      return;
    }
    if (menuState == 2) {
      runProfileScreen();
      return;
    }
    if (menuState == 1) {
      if (input.hasKeyInput()) {
        menuState += 1;
        selecting = false;
        input.clearKeys();
      }
    } else if (menuState != 3) {
      arrowImage = null;
      System.gc();
      if (!busy3) {
        lastMenuIndex -= 1;
      }
      stateStack[stackTop] = 6;
    }
    else
    {
      if (pageCount == 0) {
        pageCount = (byte)(pageCount + 1);
        flags &= ~2;
        return;
      }
      if (pageCount == 1) {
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
        continueLabels = new String[7];
        if (hintsOn) {
          continueLabels[4] = TextRenderer.getString(30);
        } else {
          continueLabels[4] = TextRenderer.getString(31);
        }
        if (busy) {
          continueLabels[0] = TextRenderer.getString(35);
        } else {
          continueLabels[0] = TextRenderer.getString(36);
        }
        continueLabels[5] = TextRenderer.getString(38);
        continueLabels[6] = TextRenderer.getString(39);
        if (animations) {
          continueLabels[1] = TextRenderer.getString(32);
        } else {
          continueLabels[1] = TextRenderer.getString(33);
        }
        continueLabels[2] = TextRenderer.getString(89);
        continueLabels[3] = TextRenderer.getString(90);
        
        menu = new Menu(menuLabels, null, TextRenderer.getString(19), "");
        
        frameCounter += 2;
        pageCount = (byte)(pageCount + 1); return;
      }
      if (pageCount == 2)
      {
        showProgressBar(TextRenderer.getString(18));


      }
      else
      {
        try
        {
          glyphImages[104] = Image.createImage("/shield.png");
        }
        catch (Exception e)
        {

          stateStack[stackTop] = 0;
          
          return;
        }
        dirtyMask = ((byte)(dirtyMask | 2));
        
        initLines((byte)33);
        
        if (!loadGlyphTables()) {
          stateStack[stackTop] = 0;
          
          return;
        }
        menuState += 1;
        pageCount = 1;
        frameCounter = 100;
        input.clearKeys();
      }
    }
  }
  public final void runProfileScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        if (menuCursor == 0) {
          BattleState.selectedSlot = 0;
          dialogView = new Menu(catalog.slotNames, null, 
            TextRenderer.getString(19), null);
          menuCursor = (byte)(menuCursor + 1);
          input.clearKeys();
        }
        else if (menuCursor == 1) {
          if (input.hasKeyInput()) {
            if (selecting) {
              if (input.isEitherKeyPressed((byte)0, (byte)1)) {
                confirmYes = (!confirmYes);
              } else if (input.isKeyPressed((byte)6)) {
                selecting = false;menuCursor = 1;
              } else if (input.isAnyKeyPressed((byte)4, (byte)5, (byte)4)) {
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
              dialogView.selectPrevious();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isKeyPressed((byte)1)) {
              dialogView.selectNext();BattleState.selectedSlot = 
                ((byte)dialogView.getSelectedIndex());
            } else if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                mode = catalog.getSlotFlag(BattleState.selectedSlot);
                colorLight = ProfileStore.slotOrder[mode];
                menuState += 1;
              } else {
                setEntry(BattleState.selectedSlot);
                menuCursor = 2;
              }
              input.clearKeys();
            } else if (input.isKeyPressed((byte)6)) {
              if (catalog.getSlotName(BattleState.selectedSlot) != null) {
                selecting = true;
                confirmYes = true;
              }
              input.clearKeys();
            }
          }if (catalog.getSlotName(BattleState.selectedSlot) != null) {
            dialogView.leftLabel = TextRenderer.getString(19);
            dialogView.rightLabel = TextRenderer.getString(85);
          } else {
            dialogView.leftLabel = TextRenderer.getString(23);
            dialogView.rightLabel = "";
          }
        } else if (menuCursor == 2) {
          drawEntry(false);
          if (input.isKeyPressed((byte)6)) {
            menuCursor = 1;
          } else if ((cursorRow2 == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.selectedSlot);
            
            catalog.setSlotFlag(menuPage, BattleState.selectedSlot);
            catalog.setSlotLevel(menuScroll, BattleState.selectedSlot);
            
            catalog.saveRecord(BattleState.selectedSlot);
            
            mode = catalog.getSlotFlag(BattleState.selectedSlot);
            colorLight = ProfileStore.slotOrder[mode];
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
        TextRenderer.drawText(title, titleX, cursorLimit, 2, 
          graphics);
        
        dialogView.paint(graphics);
        
        return;
      }
      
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
        cursorLimit, 2, graphics);
      
      drawEntry(true);
    }
  }
  
  public final void runLevelSelectScreen()
  {
    if ((flags & 0x20) == 0) {
      try
      {
        if (confirmMode) {
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(confirmItems, null, 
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
            
            BattleState.targetSlot = ((byte)infoView.getSelectedIndex());
            if (BattleState.targetSlot >= BattleState.selectedSlot)
              
              BattleState.targetSlot = ((byte)(BattleState.targetSlot + 1));
            if (input.isEitherKeyPressed((byte)4, (byte)5)) {
              if (catalog.getSlotName(BattleState.targetSlot) != null) {
                colorLight = catalog.getSlotFlag(BattleState.targetSlot);
                if (mode == colorLight) {
                  colorLight = ProfileStore.slotOrder[mode];
                }
                openResource();
                frameCounter = 2;
                confirmMode = true;
              } else {
                setEntry(BattleState.targetSlot);
                menuCursor = 2;
              }
            } else if (input.isKeyPressed((byte)6)) {
              menu.setItems(gameNames, null, 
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
          } else if ((cursorRow2 == 3) && (input.isEitherKeyPressed((byte)5, (byte)4))) {
            catalog.setSlotName(dialogText, BattleState.targetSlot);
            catalog.setSlotFlag(menuPage, BattleState.targetSlot);
            catalog
              .setSlotLevel(menuScroll, BattleState.targetSlot);
            catalog.saveRecord(BattleState.targetSlot);
            colorLight = catalog.getSlotFlag(BattleState.targetSlot);
            if (mode == colorLight) {
              colorLight = ProfileStore.slotOrder[mode];
            }
            openResource();
            frameCounter = 2;
            confirmMode = true;
          }
          input.clearKeys();
        }
        if (confirmMode) {
          if (!showProgressBar(TextRenderer.getString(22))) {
            menu.setItems(confirmItems, null, 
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
        cursorLimit, 2, graphics);
      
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
        cursorLimit, 2, graphics);
      
      TextRenderer.drawLabelRight(TextRenderer.getString(20), graphics);
      return;
    }
    if (menuCursor != 2) return;
    { loadImages();
      
      TextRenderer.drawText(TextRenderer.getString(70), 
        centerX - (TextRenderer.measureWidth(TextRenderer.getString(70)) >> 
        1), cursorLimit, 2, graphics);
      
      drawEntry(true);
    }
  }
  private boolean initGameState()
  {
    openResource();
    
    jumpY = new short[9];
    boardCells = new short[81];
    cellY = new short[8];
    boardFlags = new short[64];
    boardData = new byte[49];
    
    boardData[33] = -1;



    boardData[25] = -1;
    boardData[24] = -1;
    cornerX = new int[4];
    cornerY = new int[4];
    bitIndexTable = new byte[32];
    counts = new byte[17];
    
    battle = new BattleState();
    BattleState.init();
    
    moveFrom = -1;
    
    return true;
  }
  private boolean loadNextBlock()
  {
    if (frameCounter == 100)
    {
      return false;
    }
    
    if (blockIndex < 0) {
      if (colorLight < mode) {
        if (!loadEntry(0 + colorLight)) { return false;
        }
        dataSecondary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataSecondary, 0, dataLength);
        if (!loadEntry(0 + mode)) { return false;
        }
        dataPrimary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataPrimary, 0, dataLength);
      }
      else
      {
        if (!loadEntry(0 + mode)) { return false;
        }
        dataPrimary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataPrimary, 0, dataLength);
        if (!loadEntry(0 + colorLight)) { return false;
        }
        dataSecondary = new byte[dataLength];
        System.arraycopy(readBuffer, 0, dataSecondary, 0, dataLength);
      }
      
      blockIndex = 0;frameCounter += 4;
      return true;
    }
    
    if (!loadEntry(blockStep)) return false;
    scaleFactor = ((readBuffer[0] & 0xFF) << 8);
    scaleFactor |= (readBuffer[1] & 0xFF);
    
    seedLow = ((readBuffer[2] & 0xFF) << 8);
    seedLow |= (readBuffer[3] & 0xFF);
    
    glyphImages[(blockIndex + dimOffset)] = buildImage(scaleFactor, seedLow, 64, readBuffer, dataSecondary, 
      0, 0, 4, 0);
    glyphImages[blockIndex] = buildImage(scaleFactor, seedLow, 64, readBuffer, dataPrimary, 0, 0, 
      4, 0);
    
    if (((blockIndex > 1) && (blockIndex < 5)) || ((blockIndex > 15) && (blockIndex < 19))) {
      glyphImages[(blockIndex + dimOffset + paddingX)] = buildImage(scaleFactor, seedLow, 64, readBuffer, dataSecondary, 
        0, 1, 4, 0);
      glyphImages[(blockIndex + paddingX)] = buildImage(scaleFactor, seedLow, 64, readBuffer, dataPrimary, 
        0, 1, 4, 0);
      
      paddingX -= 2;
      if (paddingX <= 0) { paddingX = 6;
      }
    }
    

    blockIndex += 1;blockStep += 1;
    
    if ((blockIndex == 6) || (blockIndex == 20)) {
      blockIndex += 3;
    }
    if (blockIndex == 40) {
      frameCounter = 100;return true;
    }
    
    frameCounter += 2;
    return true;
  }
  private void releaseImages() {
    glyphImages = null;
    System.gc();
    try {
      Thread.sleep(50L);
    }
    catch (Exception e) {}
  }
  

  private void handleMainMenu() {
    if (paused) { return;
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
      case 0: 
        if (gameNames == null) {
          gameNames = new String[3];
          gameNames[0] = TextRenderer.getString(13);
          gameNames[1] = TextRenderer.getString(14);
          gameNames[2] = TextRenderer.getString(15);
        }
        
        menu.setItems(gameNames, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 8;
        break;
      case 3: 
        if (profileItems == null) {
          profileItems = new String[4];
          profileItems[0] = TextRenderer.getString(29);
          if (hintsOn) {
            profileItems[1] = TextRenderer.getString(30);
          } else {
            profileItems[1] = TextRenderer.getString(31);
          }
          if (animations) {
            profileItems[2] = TextRenderer.getString(32);
          } else {
            profileItems[2] = TextRenderer.getString(33);
          }
          profileItems[3] = TextRenderer.getString(40);
        }
        menu.setItems(profileItems, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 24;
        break;
      case 2: 
        if (itemsA == null) {
          itemsA = new String[2];
          itemsA[0] = TextRenderer.getString(93);
          itemsA[1] = TextRenderer.getString(15);
        }
        if (itemsB == null) {
          itemsB = new String[3];
          itemsB[0] = TextRenderer.getString(13);
          itemsB[1] = TextRenderer.getString(16);
          itemsB[2] = TextRenderer.getString(26);
        }
        if (historyLabels == null) {
          historyLabels = new String[2];
          historyLabels[0] = TextRenderer.getString(13);
          historyLabels[1] = TextRenderer.getString(16);
        }
        
        focusIndex = -1;
        menu.setItems(itemsA, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 16;
        break;
      case 4: 
      {
        menuScreen.setText(TextRenderer.getString(115), (byte)0);
        menuScreen.setTitle(TextRenderer.getString(10), (byte)0);
        stateStack[stackTop] = 20;
        
        byte b = 0;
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
        difficulty = 0;
        stateStack[stackTop] = 23;
        active = false;
        
        String str = null;
        
        for (byte b = 0; b < 4; b = (byte)(b + 1)) {
          str = TextRenderer.getString(46);
          str = str + catalog.getSlotFlagName(BattleState.selectedSlot, b);
          if (!str.trim().equals(TextRenderer.getString(46))) {
            active = true;
            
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
        menuScreen.setText(TextRenderer.getString(116), (byte)0);
        menuScreen.setTitle(TextRenderer.getString(91), (byte)0);
        stateStack[stackTop] = 21;
        
        byte b = 0;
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
        stateStack[stackTop] = 18;
        confirmYes = false;
        break;
      }
      
    }
  }
  

  private void handleSaveMenu()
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
      byte b = (byte)menu.getSelectedIndex();
      catalog.setFlagCode(battle.getSaveCode(), battle.saveIndex, 
        battle.getSaveFlags(), b);
      switch (menu.getSelectedIndex())
      {
      case 0:
        stateStack[stackTop] = 7;
        lastMode = 2;
        battle.start((byte)2, (byte)0);
        break;
      case 1: 
        battle.startWithOption((byte)2, (byte)1, (byte)0);
        BattleState.setTimeLimit(180);
        stateStack[stackTop] = 7;
        lastMode = 2;
      }
      
      

      return;
    }
  }
  

  private void handleLoadMenu()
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
        if (confirmItems == null) {
          confirmItems = new String[2];
          confirmItems[0] = TextRenderer.getString(13);
          confirmItems[1] = TextRenderer.getString(16);
        }
        menuCursor = 0;
        stateStack[stackTop] = 15;
        break;
      case 1: 
        if (menuValues == null) {
          menuValues = new String[3];
          menuValues[0] = TextRenderer.getString(16);
          menuValues[1] = TextRenderer.getString(26);
          menuValues[2] = TextRenderer.getString(25);
        }
        
        menu.setItems(menuValues, null, TextRenderer.getString(19), 
          TextRenderer.getString(20));
        stateStack[stackTop] = 9;
        battle.setGameType((byte)1);
        break;
      case 0: 
        stateStack[stackTop] = 7;
        lastMode = 1;
        battle.setGameType((byte)0);
      }
      
      
      input.clearKeys();
    }
  }
}
