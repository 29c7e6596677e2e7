import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static String leftLabel = "";
    private static String blackName = "";
    private static String nameSlot5 = "";
    private static String menuLabel1 = "";
    private static String menuLabel3 = "";
    private static String menuLabel0 = "";
    private static String menuLabel2 = "";
    private static String menuLabel4 = "";
    private static Main mainMidlet;
    private static Image backBuffer = null;
    public static int screenWidth;
    public static int screenHeight;
    public int centerX;
    public int centerY;
    public Board game;
    public static boolean paused = false;
    public boolean ready = false;
    public boolean busy2 = false;
    public int frameCounter2 = 0;
    // stack of screen states; the top entry drives the main loop
    protected byte[] stateStack;
    protected byte stackTop;
    public static byte flags = 0;
    protected static byte displayFlags = 67;
    protected static byte drawFlags = 2;
    private static BattleState battle;
    private static byte selectedIndex;
    private static byte[] bitIndexTable;
    public static boolean flipped;
    public static boolean attackMode;
    public static byte difficulty2;
    public static int frameCount = 0;
    public static boolean menuActive = false;
    public static boolean checkmate = false;
    public static boolean winnerShown = false;
    public static byte bitPlaneMode;
    public static short cursorLeft;
    public static short cursorTop;
    private static boolean setupMode;
    private static short moveTimer;
    private static byte promotionPiece = -1;
    private static byte capturedPiece;
    private static byte fromCell;
    private static byte lastFromPiece;
    private static boolean enPassantMove;
    private static byte passantFrom;
    private static byte currentCell;
    private static byte passantCapture;
    private static boolean drawOffered;
    private static boolean longCastle;
    private static byte boardRow;
    private static byte boardCol;
    private static byte kingFromCell;
    private static byte pathStep;
    private static byte menuRow;
    private static byte markArg;
    protected static byte mode = 3;
    private static short[] boardFlags;
    private static short[] cellY;
    private static byte[] boardData;
    private static byte[] counts;
    private static String errorText = "";
    int offsetX = 0;
    int offsetY = 0;
    public static byte screenIndex = 0;
    public static Catalog catalog = new Catalog();
    public InputHandler input = null;
    public static int topMargin = 3;
    public static int bottomMargin = 3;
    public static int lineGap = 7;
    public byte selectionRow = -1;
    public byte selectionCol = -1;
    public static String errorMessage = "";
    public boolean pendingAction = false;
    public boolean dirty = false;
    public boolean slotFound = false;
    public boolean confirming = false;
    public byte infoSelect = 1;
    Menu menu;
    public static String[] menuLabels;
    public static String[] continueLabels = null;
    public String[] itemLabels = null;
    boolean confirmYes = true;
    private static byte headerHeight = 12;
    protected static byte inputLock = 1;
    public static byte dialogType;
    private static String[] menuItems = null;
    private static String statusText = "";
    public byte difficulty = 0;
    public static boolean hintsOn;
    public boolean animations = true;
    public boolean busy = false;
    int panelX = 0;
    int boxY = 0;
    int boxW = 0;
    int boxH = 0;
    public static byte persistFlags;
    protected static byte modeFlags;
    private static byte[] bitFlags;
    private static int[] cellX;
    private static int[] cellY2;
    public static int MovesWhitePiece;

    public final void run() {
        try{

        int unusedInt = 0;
        byte localFlags = 0;

        flags |= 4;

        // Main game loop
        while ((flags & 4) != 0) {
            final byte currentState = stateStack[stackTop];

            if (frameCount == 33 && currentState != 33 &&
                    (difficulty2 == 6 || ready)){
                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)0);
                BattleState.stopSound((byte)0);
            }
            else if (frameCount != 33 && currentState == 33 &&
                    difficulty2 == 0){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)0, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)0, 0);
                    if  (battle.gameMode() == 1 && battle.humanSide() == 0 ||
                        battle.gameMode() == 2 && battle.humanSide() == 1)
                        BattleState.vibrate(180);

                }

            }

            if (frameCount == 35 && currentState != 35 &&
                    (difficulty2 == 0 || ready)){

                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)6);
                BattleState.stopSound((byte)6);
            }
            else if (frameCount != 35 && currentState == 35 &&
                    difficulty2 == 6){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)6, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)6, 0);
                    if  (battle.gameMode() == 1 && battle.humanSide() == 0)
                        BattleState.vibrate(180);

                }

            }

            if (frameCount == 34 && currentState != 34 &&
                    (difficulty2 == 0 || ready)){

                if (ready == true) frameCounter2 = BattleState.soundPosition((byte)6);
                BattleState.stopSound((byte)6);
            }
            else if (frameCount != 34 && currentState == 34 &&
                    difficulty2 == 6){

                if (frameCounter2 != 0){
                    BattleState.playSound((byte)6, frameCounter2);
                    frameCounter2 = 0;
                }
                else{
                    BattleState.playSound((byte)6, 0);
                    if  (battle.gameMode() == 2 && battle.humanSide() == 1)
                        BattleState.vibrate(180);

                }

            }
            frameCount = currentState;
            if (paused == true && MovesWhitePiece > 1 && input.pressed((byte)5,(byte)4) == true ){
                resetGame();
            }

            switch (currentState){
            case 0:
                if ((localFlags & 4) == 0){
                    errorText = "Internal error.";
                    input.clear();
                    localFlags |= 4;
                    break;
                }
                if (input.anyKeyPressed()){
                    mainMidlet.notifyDestroyed();
                }
                break;
            case 1: // initializing
                Main.display.setCurrent(this);
                setFullScreenMode(true);
                screenWidth = 176;
                screenHeight = 208;
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;

                game = new Board(this);
                backBuffer = Image.createImage(screenWidth, screenHeight);

                int buf=screenHeight;
                bottomMargin = buf - TextRenderer.lineHeight - bottomMargin;
                try {
                    stateStack[stackTop] = 0;
                    TextRenderer.loadFont((byte)1, 5,7,1,"/Small_Font",
                            "_0",
                            "_1"
                            );
                    TextRenderer.loadFont((byte)0, 9,10,1,"/Big_Font",
                            "_0",
                            "_1"
                            );
                    TextRenderer.loadStrings("/FENGLISH.txt");
                    TextRenderer.areaHeight = screenHeight;
                    TextRenderer.areaWidth = screenWidth;
                    headerHeight = (byte)TextRenderer.lineHeight;
                    nameSlot5 = TextRenderer.get(0);
                    menuLabel1 = TextRenderer.get(1);
                    menuLabel3 = TextRenderer.get(2);
                    menuLabel0 = TextRenderer.get(3);
                    menuLabel2 = TextRenderer.get(4);
                    menuLabel4 = TextRenderer.get(5);
                    menuItems = new String[4];
                    menuItems[0] = menuLabel0;
                    menuItems[1] = menuLabel1;
                    menuItems[2] = menuLabel2;
                    menuItems[3] = menuLabel3;
                }catch(Exception e){}

            stackTop++;
            stateStack[stackTop] = 5;
            input.clear();
            continue;
            case 2:


                if (busy2 == true){
                    break;
                }
                else if (dirty == true){
                    handleSlotMenu();
                }
                else if (confirming == true){

                    handleOptionsMenu();
                }
                else if (input.pressed((byte)0) == true
                        ){
                    if ((drawFlags & 8) == 0 && difficulty2 != 0){
                        menu.previous();
                        if (menu.selected() == 3){
                            menu.previous();
                            menu.previous();
                        }
                    }
                    else{
                        menu.previous();
                    }

                    if  ((flipped == true && battle.level == 0 &&
                    menu.selected() == 3)
                            || (flipped == false && battle.level == 1
                    && menu.selected() == 3)
                            ){
                        menu.previous();
                        menu.previous();
                    }

                }
                else if (input.pressed((byte)1) == true
                        ){
                    if ((drawFlags & 8) == 0 && difficulty2 != 0){
                        menu.next();
                        if (menu.selected() == 2){
                            menu.next();
                            menu.next();
                        }
                    }
                    else{
                        menu.next();
                    }

                    if  ((flipped == true && battle.level == 0 &&
                    menu.selected() == 2)
                            || (flipped == false && battle.level == 1
                    && menu.selected() == 2)){
                        menu.next();
                        menu.next();
                    }

                }
                else if (input.pressed((byte)4,(byte)5)
                        ){
                    switch (menu.selected()){
                    case 0:
                        busy = !busy;
                        setBoardMode(busy);
                        if (busy){
                            continueLabels[0] = TextRenderer.get(35);
                        }
                        else{
                            continueLabels[0] = TextRenderer.get(36);
                        }
                        break;

                    case 1:
                        animations = !animations;
                        if (animations){
                            continueLabels[1] = TextRenderer.get(32);
                        }
                        else{
                            continueLabels[1] = TextRenderer.get(33);
                        }
                        break;

                    case 2:
                        if  ((drawFlags & 8) > 0 || difficulty2 == 0){
                            setupMode = false;
                            moveTimer = 2;
                            popScreen();
                            stateStack[stackTop] = stateStack[stackTop -1];
                            stackTop++;
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 3:
                        if  ((drawFlags & 8) > 0 || difficulty2 == 0){
                            setupMode = true;
                            moveTimer = 2;
                            popScreen();
                            stateStack[stackTop] = stateStack[stackTop -1];
                            stackTop++;
                            stateStack[stackTop] = 37;
                        }
                        break;
                    case 4:
                        hintsOn = !hintsOn;
                        if (hintsOn){
                            continueLabels[4] = TextRenderer.get(30);
                        }
                        else{
                            continueLabels[4] = TextRenderer.get(31);
                        }
                        if (hintsOn == false) stopSounds();
                        break;
                    case 5:
                        dirty = true;
                        slotFound = false;
                        difficulty = (byte)0;
                        while (difficulty < 4){
                            if (SlotStore.findSlot(BattleState.profileData, difficulty) == -1){
                                battle.selectSlot(difficulty);
                                slotFound = true;
                                break;
                            }
                            difficulty++;
                        }
                        difficulty = (byte)0;
                        break;
                    case 6:
                        confirming = true;
                        difficulty = 0;
                        if (battle.gameMode() == 0){
                            infoSelect = 0;
                        }
                        else{
                            infoSelect = 1;
                        }
                        break;

                    }
                }
                else if (input.pressed((byte)6) == true){
                    stateStack[stackTop] = stateStack[stackTop -1];
                    popScreen();
                }

                break;
            case 4:
                runProfileScreen();
                break;
            case 5:
                renderScreen();
                break;
            case 6:
                handleMainMenu();
                break;
            case 7:
                refreshDialog();
                break;
            case 8:
                handleLoadMenu();
                break;
            case 9:
                handleNewGameChoice();
                break;
            case 10:
                handleSubMenu();
                break;
            case 11:
                handleSituationSelection();
                break;
            case 14:
                handleSaveMenu();
                break;
            case 15:
                runLevelSelectScreen();
                break;
            case 16:
                handleMainInput();
                break;
            case 18: // exit confirmation

                if (input.pressed((byte)0,(byte)1) == true){
                    confirmYes = !confirmYes;
                }
                else if (input.pressed((byte)5,(byte)4)){
                    if (confirmYes == true){
                        try {
                            catalog.close();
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
                        stateStack[stackTop] = 6;
                        menu.setItems(menuLabels, (byte[])null,
                                TextRenderer.get(19), "");
                        confirmYes = false;
                    }
                }
                else if (input.pressed((byte)6)){
                    stateStack[stackTop] = 6;
                    menu.setItems(menuLabels, (byte[])null,
                            TextRenderer.get(19), "");
                    confirmYes = false;
                }

                break;
            case 19:
                runGameScreen();
                break;
            case 20:
                handleMoveInput();
                break;

            case 21:
                handlePlayerInput();
                break;
            case 23:
                drawMainMenu();
                break;
            case 24:
                drawOptionsMenu();
                break;
            case 25:
                drawCharacterMenu();
                break;
            case 26:
                handleMainMenu();
                break;
            case 27:
                updateAnimation();
            case 33:
            case 34:
                try{
                    updateBattle();
                }catch(Exception e){
                    if  (paused) game.stop();
                    selectedIndex = -1;
                    boardData[24] = -1;
                    input.clear();
                }
                break;

            case 28:
                if (((modeFlags & 8) != 0) && busy == false){
                    break;
                }
                if (capturedPiece >= 0){
                    bitFlags[capturedPiece] |= 1;
                    bitIndexTable[capturedPiece] = -1;
                    capturedPiece = -1;
                }

                menuActive = false;
                enPassantMove = false;

                if  (drawOffered == true || longCastle == true){
                    bitIndexTable[kingFromCell] = boardCol;
                    bitIndexTable[markArg] = menuRow;
                }
                else{
                    bitIndexTable[fromCell] = lastFromPiece;
                }
                drawOffered = false;
                longCastle = false;
                repaintNow();
                stateStack[stackTop] = 0;
                stackTop--;
                break;
            case 29:
                if (counts[0] < 0){
                    stateStack[stackTop--] = 0;
                    continue;
                }
                else{
                    if(counts[14] >= 0){
                        stateStack[stackTop++] = 31;
                    }
                    if (setupMode == true){
                        if (counts[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                        else counts[9] = (byte)0;
                        if (counts[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                    }
                    else{
                        if (counts[10] >= 0){
                            stateStack[stackTop++] = 32;
                        }

                        if (counts[1] >= 0){
                            stateStack[stackTop++] = 28;
                            stateStack[stackTop++] = 30;
                        }
                        if (counts[7] >= 0){
                            stateStack[stackTop++] = 27;
                        }
                    }
                    stackTop--;
                }
                break;

            case 30:
                {
                    int tmpInt = 0;
                    if (counts[1] >= 0){
                        switch (counts[2]){
                        case 1:
                            {
                                byte piece;
                                if ((piece = findCell(counts[3])) >= 0){
                                    animateMove(piece, counts[3], counts[4]);
                                }
                                break;
                            }
                        case 3:
                            drawOffered = setupMode;
                            longCastle = !drawOffered;
                            boardRow = counts[3];
                            boardCol = counts[4];
                            pathStep = counts[5];
                            menuRow = counts[6];
                            kingFromCell = findCell(boardRow);
                            markArg = findCell(pathStep);
                            animateMove(kingFromCell, boardRow, boardCol);
                            animateMove(markArg, pathStep, menuRow);
                            break;
                        case 4:
                            enPassantMove = true;
                            passantFrom = counts[3];
                            passantCapture = counts[4];
                            currentCell = counts[5];
                            animateMove(findCell(passantFrom), passantFrom, currentCell);
                            break;
                        }
                    }
                    stateStack[stackTop--] = 0;
                    continue;
                }

            case 31: // game result
                if (counts[14] > 0 && counts[14] < 7 &&
                    (inputLock & 0x20) != 0){
                    if  (menuActive){
                        dialogType = 9;
                    }
                    else{
                        dialogType = 10;
                    }
                    drawPanel(panelX, boxH, boxY, boxW);
                }
                else{

                    int gg = 1;
                    menuActive = false;
                    inputLock &= ~0x20;

                    if (counts[14] == 88){

                        battle.moveData[0] = (byte)13;
                        if  (counts[7] < 0){
                            battle.moveData[3] = (byte)0;
                        }
                        else{
                            battle.moveData[3] = counts[9];
                        }
                        battle.process();
                        counts[14] = battle.moveData[14];
                        counts[15] = battle.moveData[15];
                        counts[16] = battle.moveData[16];

                        if  (flipped){
                            offsetX = battle.offsetFor((byte)0);
                            offsetY = battle.offsetFor((byte)1);
                        }
                        else{
                            offsetY = battle.offsetFor((byte)0);
                            offsetX = battle.offsetFor((byte)1);
                        }
                    }

                    switch (counts[14]){
                    case 0:
                        gg = 0;
                        break;
                    case 1:
                        gg = 2;
                        if ((drawFlags & 32) != 0){
                            if  (flipped){
                                statusText = leftLabel + " " + TextRenderer.get(96);
                            }
                            else{
                                statusText = blackName + " " + TextRenderer.get(96);
                            }
                        }
                        else{
                            if  (flipped){
                                statusText = TextRenderer.get(98) + " " + TextRenderer.get(97);
                            }
                            else{
                                statusText = TextRenderer.get(98) + " " + TextRenderer.get(96);
                            }
                        }
                        break;
                    case 2:
                        gg = 2;
                        if ((drawFlags & 32) != 0){
                            if  (flipped){
                                statusText = leftLabel + " " + TextRenderer.get(96);
                            }
                            else{
                                statusText = blackName + " " + TextRenderer.get(96);
                            }
                        }
                        else{
                            if  (flipped){
                                statusText = TextRenderer.get(98) + " " + TextRenderer.get(96);
                            }
                            else{
                                statusText = TextRenderer.get(98) + " " + TextRenderer.get(97);
                            }
                        }
                        break;
                    case 3:
                        statusText = TextRenderer.get(103);
                        break;
                    case 4:
                        statusText = TextRenderer.get(104);
                        break;
                    case 5:
                        statusText = TextRenderer.get(105);
                        break;
                    case 6:
                        statusText = "Draw: insufficient mating material";
                        break;
                    case 7:
                        gg = 3;
                        break;
                    case 8:
                        statusText = TextRenderer.get(106);
                        break;
                    default:
                    statusText = "Internal error.";
                        break;
                    }

                    int n36=0;
                    if (gg == 0){
                        stateStack[stackTop] = 0;
                        stackTop--;
                        if ((drawFlags & 0x20) != 0){
                            setupTables(false, false);
                        }
                        if ((displayFlags & 8) != 0){
                        }
                    }
                    else{
                        if (moveTimer == 0){
                            inputLock |= 0x20;
                        }
                        if  (gg == 3){
                            menuActive = true;
                            checkmate = false;
                            bitPlaneMode = difficulty2;
                            stateStack[stackTop] = 0;
                            stackTop--;
                            if ((drawFlags&32) != 0){
                                setupTables(false, false);
                                if (bitPlaneMode == 0){
                                    statusText = leftLabel;
                                }
                                else{
                                    statusText = blackName;
                                }
                            }
                            else{
                                if (bitPlaneMode == 0){
                                    statusText = catalog.playerName(BattleState.profileData);
                                }
                                else if ((drawFlags & 8) != 0){
                                    statusText = blackName;
                                }
                                else{
                                    statusText = blackName;
                                }
                            }

                            statusText += "  " + nameSlot5 + " " + TextRenderer.get(108);
                            setMessage(statusText);

                            if  ((drawFlags & 32) != 0 || bitPlaneMode == 0){
                                drawFlags |= 64;
                                cursorLeft = boardFlags[counts[16]];
                                cursorTop = (short)(cellY[counts[16] / 8] - 22);
                            }
                        }
                        else if (gg == 2){
                            menuActive = true;
                            winnerShown = false;
                            setMessage(statusText);
                            dialogType = 9;
                            drawPanel(panelX, boxH, boxY, boxW);
                        }
                        else{
                            setMessage(statusText);
                            dialogType = 10;
                            drawPanel(panelX, boxH, boxY, boxW);
                        }
                    }
                }
                break;

            case 32: // promotion: place the new piece, then wait one pass
                if ((localFlags & 1) != 0){
                    localFlags&=~1;
                    stateStack[stackTop] = 0;
                    stackTop--;
                    continue;
                }
                else{
                    int m3 = 4;
                    int m2 = 0;
                    if  (counts[13] == 0){
                        if  (flipped){
                            m2 = 0;
                        }
                        else{
                            m2 = 6;
                            m3 = 0;
                        }
                    }
                    else{
                        if  (flipped){
                            m2 = 6;
                            m3 = 0;
                        }
                        else{
                            m2 = 0;
                        }
                    }

                    promotionPiece = lastMarkedLine();
                    drawPanel(promotionPiece, counts[12],
                                  (byte)m2, (byte)m3);

                    bitFlags[promotionPiece] &= ~0x1;
                    cellX[promotionPiece] = boardFlags[counts[11]];
                    cellY2[promotionPiece] = cellY[counts[11]/8];
                    bitIndexTable[promotionPiece] = counts[11];

                    localFlags|=1;
                }
                break;

            case 35:
                if  ((inputLock & 0x20) == 0 && !paused){
                    battle.moveData[0] = 0;
                    battle.process();
                    System.arraycopy(battle.moveData, 0, counts, 0, 17);

                    difficulty2 = 0;
                    attackMode = true;
                    setupMode = true;
                    stateStack[stackTop] = 29;
                    if  (flipped){
                        offsetX = battle.offsetFor((byte)0);
                        offsetY = battle.offsetFor((byte)1);
                    }
                    else{
                        offsetY = battle.offsetFor((byte)0);
                        offsetX = battle.offsetFor((byte)1);
                    }
                    if (battle.gameMode() == 0 && battle.level < 3){
                       counts[7] = -1;
                    }
                }
                else{
                    dialogType = 8;
                    drawPanel(panelX, boxH, boxY, boxW);
                }
                break;
            case 37:
                if(moveTimer>0){
                    moveTimer--;
                    if  (setupMode){
                        battle.moveData[0] = (byte)7;
                    }
                    else{
                        battle.moveData[0] = (byte)6;
                    }
                    selectedIndex = -1;
                    battle.process();
                    if  (flipped){
                        offsetX = battle.offsetFor((byte)0);
                        offsetY = battle.offsetFor((byte)1);
                    }
                    else{
                        offsetY = battle.offsetFor((byte)0);
                        offsetX = battle.offsetFor((byte)1);
                    }
                    if  (setupMode == false && battle.moveData[2] == 4) battle.moveData[2] = (byte)1;
                    if (battle.moveData[0] >= 0){
                        System.arraycopy(battle.moveData, 0, counts, 0, 17);
                        int n33 = 17;
                        while (--n33 >= 0)
                            battle.moveData[n33] = -1;
                    stateStack[++stackTop] = 29;
                    }
                    else{
                        moveTimer = 0;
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
                    stateStack[stackTop] = 0;
                    stackTop--;
                    input.clear();
                    continue;
                }
                break;
            case 38:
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
                Thread.sleep(10);
            }
            catch (Exception e) {
            }
            if (currentState == stateStack[stackTop] && (flags & 0x2) == 0){
                repaintNow();
            }
        }
        }
       catch(OutOfMemoryError e){
            errorMessage = e.toString();
            paused = false;
            game.stop();
        }
    }
}
