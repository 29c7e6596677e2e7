/*
 * Keeps a chess game in two 64-entry arrays (colour and piece, -1 for empty), with a 10x12 mailbox
 * that turns off-board steps into -1, a Zobrist key updated move by move, and a history stack that
 * make() pushes and unmake() pops for take back, replay, repetition checks and the search. The
 * screens drive it through process(), which dispatches on moveBuffer[0] and writes its answer into
 * the same array, built by describe(), listTargets() and status(). The computer player is
 * iterative-deepening alpha-beta with a capture-only search at the leaves, limited per level by
 * depth and a millisecond budget. The mailbox, centre and Zobrist tables and the two move clocks
 * are static, so every instance shares them. Saving and loading go through SaveGame and
 * DetailStore.
 */
import java.io.DataInputStream;
import java.util.Random;

/**
 * The game being played: the chess position and its rules, the move history
 * (take back and replay), the computer player, the scores, the per-move clocks
 * and the saved games.
 *
 * The screens talk to it through moveBuffer: they write a command into [0],
 * call process() and read the answer from the same array.
 *   0  the computer plays a move; [0..16] describe it.
 *   1  legal targets of the piece on [1]: [1] = n, [2..n+1] targets, then at
 *      [n+2] 1 = en passant (destination in [n+3]), 2 or 3 = one or two
 *      castlings ((king to, rook from, rook to) from [n+3] on), else 0.
 *   5  the position: [1..32] colour 0 and [33..64] colour 1 as (square, piece)
 *      pairs, ended by a negative square.
 *   6  take back one ply, 7 play it again; [0..16] describe the change,
 *      [0] < 0 when there is nothing to take back or to replay.
 *   13 play the move [1] -> [2] (promotion piece in [3]); the status comes back
 *      in [14] and the square of a king in check in [16].
 * Squares run 0..63 (row = square / 8, row 0 at the top). Pieces are 0 pawn,
 * 1 knight, 2 bishop, 3 rook, 4 queen, 5 king. Colour 0 moves first.
 */
public final class BattleState {

    /**
     * 65 bytes so command 5 fits its two blocks of 16 (square, piece) pairs after the command
     * byte.
     */
    public byte[] moveBuffer = new byte[65];
    public String title = "";
    public byte level = 1;
    /**
     * Set by status() to the colour that gives checkmate; reset() sets it to 0, and saves keep it.
     */
    public byte winner;
    /**
     * Row and column of the last destination square, set by describe() and playHuman().
     */
    public byte cursorLine;
    public byte cursorColumn;

    /**
     * Profile whose slots saveToSlot() and loadFromSlot() use.
     */
    public static byte selectedSlot;
    public static byte targetSlot;

    /**
     * Centipawn values for evaluation and capture ordering, indexed by piece; the king is 0, so it
     * adds nothing to material or to capture ranks.
     */
    private static final int[] VALUE = { 100, 320, 330, 500, 900, 0 };
    /**
     * Points added to score[mover] on a capture and removed again on take back.
     */
    private static final int[] POINTS = { 1, 3, 3, 5, 9, 0 };
    /**
     * Knight jumps on the 10-wide mailbox: -21 is two rows toward row 0 and one column left, 12 is
     * one row toward row 7 and two columns right.
     */
    private static final int[] KNIGHT = { -21, -19, -12, -8, 8, 12, 19, 21 };
    /**
     * The eight one-step directions, also used as slider rays: ±1 and ±10 are rook lines, ±9 and
     * ±11 diagonals.
     */
    private static final int[] KING = { -11, -10, -9, -1, 1, 9, 10, 11 };
    /**
     * Search depth in plies and thinking time in milliseconds for levels 1, 2 and 3.
     */
    private static final int[] DEPTH = { 1, 3, 6 };
    private static final int[] THINK = { 400, 600, 900 };
    /**
     * Move flag bits, stored from bit 15 of a packed move.
     */
    private static final int CAPTURE = 1, PASSANT = 2, CASTLE = 4, DOUBLE = 8;
    /**
     * Mate scores are depth - MATE for the mated side; think() treats anything above MATE - 100 as
     * a found mate.
     */
    private static final int MATE = 30000;
    /**
     * MAX_PLY bounds the history stacks, shared by game and search; MAX_DEPTH bounds the per-depth
     * move buffers, and both searches fall back to evaluation at MAX_DEPTH - 1.
     */
    private static final int MAX_PLY = 2048, MAX_DEPTH = 48;

    /**
     * The 8x8 squares sit at 21 + row*10 + column and every other cell is -1. Two border rows
     * above and below and one column each side keep every knight jump or double pawn step from an
     * on-board square inside 0..119, so a step off the board reads -1 instead of wrapping to
     * another row.
     */
    private static byte[] mailbox = new byte[120];
    /**
     * Square 0..63 to its mailbox index.
     */
    private static byte[] mailbox64 = new byte[64];
    /**
     * Rows plus columns to the nearest edges: 0 in a corner, 6 on the four central squares.
     */
    private static byte[] centre = new byte[64];
    /**
     * Keys: colour*384 + piece*64 + square for pieces (0..767), 768 + castling rights (16
     * entries), 784 + en passant square (64), and 848 for colour 1 to move.
     */
    private static long[] zobrist = new long[2 * 6 * 64 + 16 + 64 + 1];

    /**
     * Slot 0 serves side 0 and slot 1 any other value (the calls here pass 6); clockBase holds
     * seconds already counted, clockStart the millisecond time the running clock began.
     */
    private static long[] clockStart = new long[2];
    private static int[] clockBase = new int[2];
    private static boolean[] clockRunning = new boolean[2];
    private static int timeLimit;

    static {
        for (int i = 0; i < 120; i++) {
            mailbox[i] = -1;
        }
        for (int sq = 0; sq < 64; sq++) {
            int r = sq >> 3, c = sq & 7;
            mailbox64[sq] = (byte) (21 + r * 10 + c);
            mailbox[21 + r * 10 + c] = (byte) sq;
            centre[sq] = (byte) (Math.min(r, 7 - r) + Math.min(c, 7 - c));
        }
        // A fixed seed draws the same keys on every run.
        Random random = new Random(20240611L);
        for (int i = 0; i < zobrist.length; i++) {
            zobrist[i] = random.nextLong();
        }
    }

    private byte mode;
    private byte subMode;

    /**
     * -1 on an empty square, else colour 0 or 1; piece uses the same -1 and the codes 0..5.
     */
    private byte[] colour = new byte[64];
    private byte[] piece = new byte[64];
    /**
     * ANDed into the castling rights for both squares of every move, so moving a king or rook, or
     * capturing on a rook's corner, drops the matching rights.
     */
    private byte[] castleMask = new byte[64];
    private int side;
    /**
     * Bit 2c + w for colour c, with w = 0 for the rook on column 0 and w = 1 for column 7.
     */
    private int castle;
    /**
     * Square a pawn may capture onto en passant, or -1; only colour epSide may use it.
     */
    private int ep = -1;
    private int epSide;
    /**
     * Plies since the last capture or pawn move.
     */
    private int fifty;
    /**
     * Copy of GameCanvas.flipped taken by reset(); it fixes which colour moves toward row 0 and
     * the king's column.
     */
    private boolean up0;
    private int[] kingSquare = new int[2];
    private int[] score = new int[2];
    /**
     * Zobrist key of the pieces only; fullKey() adds castling, side to move and en passant.
     */
    private long key;

    /**
     * Moves on the history stack; the search pushes onto and pops from the same stack.
     */
    int ply;
    private int[] history = new int[MAX_PLY];
    /**
     * Per ply: captured piece + 1 in bits 0..2, castling rights in 3..6, en passant square + 1 in
     * 7..13, epSide in bit 14 and fifty from bit 15.
     */
    private int[] historyInfo = new int[MAX_PLY];
    /**
     * fullKey() before each move, compared by repeats().
     */
    private long[] historyKey = new long[MAX_PLY];
    /**
     * Moves taken back, most recent on top; playing a new move clears it.
     */
    private int[] redo = new int[MAX_PLY];
    private int redoCount;

    /**
     * One move list and rank list per search depth so recursion never allocates; moves[0] is also
     * reused by status(), listTargets(), playHuman() and think().
     */
    private int[][] moves = new int[MAX_DEPTH][256];
    private int[][] order = new int[MAX_DEPTH][256];
    private Random random = new Random();
    /**
     * Once the deadline passes, stop is set and every search level returns at once.
     */
    private long deadline;
    private int nodes;
    private boolean stop;
    private boolean timed;

    public BattleState() {
        reset();
    }

    // ------------------------------------------------------------ commands

    public final void process() {
        byte[] b = moveBuffer;
        switch (b[0]) {
        case 0:
            int mv = think();
            // No legal move: [0] = -1 tells the screen nothing was played.
            if (mv < 0) {
                b[0] = -1;
                return;
            }
            make(mv);
            // A new move makes the replay stack stale.
            redoCount = 0;
            describe(mv, false);
            break;
        case 1:
            listTargets(b[1]);
            break;
        case 5:
            // next0 and next1 stop at 33 and 65, so each colour lists at most 16 pieces, and a
            // full block gets no terminator.
            int next0 = 1, next1 = 33;
            for (int sq = 0; sq < 64; sq++) {
                if (colour[sq] == 0 && next0 < 33) {
                    b[next0++] = (byte) sq;
                    b[next0++] = piece[sq];
                } else if (colour[sq] == 1 && next1 < 65) {
                    b[next1++] = (byte) sq;
                    b[next1++] = piece[sq];
                }
            }
            if (next0 < 33) {
                b[next0] = -1;
            }
            if (next1 < 65) {
                b[next1] = -1;
            }
            break;
        case 6:
            if (ply == 0) {
                b[0] = -1;
                return;
            }
            mv = history[ply - 1];
            unmake();
            redo[redoCount++] = mv;
            // After unmake() the captured piece is still in historyInfo[ply], which describe()
            // reads when taking back.
            describe(mv, true);
            break;
        case 7:
            if (redoCount == 0) {
                b[0] = -1;
                return;
            }
            mv = redo[--redoCount];
            // The move was legal when it was taken back, so make()'s answer is not checked.
            make(mv);
            describe(mv, false);
            break;
        case 13:
            playHuman(b[1], b[2], b[3]);
            break;
        }
    }

    /** Refreshes the king squares and the position key from the board. */
    public final void update() {
        // Rebuilt from scratch, so this must run after any direct edit of colour or piece, as
        // reset(), loadFile() and loadFromSlot() do.
        key = 0;
        for (int sq = 0; sq < 64; sq++) {
            if (colour[sq] >= 0) {
                key ^= zobrist[colour[sq] * 384 + piece[sq] * 64 + sq];
                if (piece[sq] == 5) {
                    kingSquare[colour[sq]] = sq;
                }
            }
        }
    }

    /** Hands the move to the other side; a second call undoes it. */
    public final void switchSide() {
        // fullKey() reads side, so the key stays consistent; castling, en passant and history are
        // left unchanged.
        side ^= 1;
    }

    /** New game: the initial position, colour 0 to move. */
    public final void reset() {
        // reset() reads the orientation here, so callers set GameCanvas.flipped first.
        up0 = GameCanvas.flipped;
        // The colour on rows 6..7 always moves toward row 0: colour 0 when up0 is true, else
        // colour 1.
        byte human = (byte) (up0 ? 0 : 1);
        for (int sq = 0; sq < 64; sq++) {
            colour[sq] = -1;
            piece[sq] = -1;
        }
        for (int c = 0; c < 8; c++) {
            // Back rank: rooks, knights, bishops, then king and queen on columns 3 and 4, the king
            // on column 3 when up0 is true and on 4 otherwise, matching home().
            byte p = (byte) (c == 0 || c == 7 ? 3 : c == 1 || c == 6 ? 1 : c == 2 || c == 5 ? 2 : (c == 3) == up0 ? 5 : 4);
            piece[c] = piece[56 + c] = p;
            piece[8 + c] = piece[48 + c] = 0;
            colour[c] = colour[8 + c] = (byte) (human ^ 1);
            colour[48 + c] = colour[56 + c] = human;
        }
        for (int sq = 0; sq < 64; sq++) {
            castleMask[sq] = 15;
        }
        // Example with up0 true: colour 0's home is 59, so castleMask[59] = 12, castleMask[56] =
        // 14 and castleMask[63] = 13.
        for (int c = 0; c < 2; c++) {
            int home = home(c);
            castleMask[home] &= ~(3 << 2 * c);
            castleMask[home & 56] &= ~(1 << 2 * c);
            castleMask[(home & 56) + 7] &= ~(2 << 2 * c);
        }
        side = 0;
        castle = 15;
        ep = -1;
        fifty = 0;
        ply = 0;
        redoCount = 0;
        score[0] = score[1] = 0;
        winner = 0;
        cursorLine = cursorColumn = 0;
        update();
    }

    /**
     * Loads a situation or a puzzle: a title line, then 8 lines of 8 characters,
     * the top row first. Upper case PNBRQK are the player's pieces (colour 0,
     * moving up and to move first), lower case the computer's, any other
     * character ('.') an empty square. Lines are read by TextRenderer.readLine,
     * which trims them.
     */
    public final void loadFile(String path) {
        // Puzzles always put colour 0 at the bottom, moving toward row 0.
        GameCanvas.flipped = true;
        reset();
        // reset() laid out the initial position; it is wiped so only the file's pieces remain.
        for (int sq = 0; sq < 64; sq++) {
            colour[sq] = -1;
            piece[sq] = -1;
        }
        title = "";
        try {
            // A failing read stops loading: squares read so far stay and the rest remain empty.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            title = TextRenderer.readLine(in);
            for (int row = 0; row < 8; row++) {
                String line = TextRenderer.readLine(in);
                // Short lines leave their remaining squares empty.
                for (int c = 0; c < 8 && c < line.length(); c++) {
                    int p = "PNBRQK".indexOf(line.charAt(c));
                    int q = "pnbrqk".indexOf(line.charAt(c));
                    if (p >= 0 || q >= 0) {
                        colour[row * 8 + c] = (byte) (p >= 0 ? 0 : 1);
                        piece[row * 8 + c] = (byte) (p >= 0 ? p : q);
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        update();
        // Rights are granted only where the king stands on its home square and a rook of its
        // colour on the matching corner; en passant stays -1 from reset().
        castle = 0;
        for (int c = 0; c < 2; c++) {
            int home = home(c);
            for (int w = 0; w < 2; w++) {
                int corner = (home & 56) + w * 7;
                if (kingSquare[c] == home && piece[home] == 5 && colour[corner] == c && piece[corner] == 3) {
                    castle |= 1 << 2 * c + w;
                }
            }
        }
    }

    public final byte getMode() {
        return mode;
    }

    public final byte getSubMode() {
        return subMode;
    }

    public final void setGameType(byte mode) {
        this.mode = mode;
        subMode = 0;
    }

    public final void startWithOption(byte mode, byte subMode, byte option) {
        this.mode = mode;
        this.subMode = subMode;
    }

    public final void setCategory(byte mode, byte subMode) {
        this.mode = mode;
        this.subMode = subMode;
    }

    /** Points of material colour 0 (first mover) or 1 has captured. */
    public final int getScore(byte c) {
        return score[c];
    }

    // ---------------------------------------------------------- save, load

    /** Saves the game into save slot 0..3 of profile selectedSlot. */
    public final void saveToSlot(byte slot) {
        // mode 2 games are never saved.
        if (mode == 2) {
            return;
        }
        SaveGame.setModeIndex(mode, subMode);
        SaveGame.setLevelIndex(level);
        // One 33-byte buffer is reused for every record; each setter is given its own length.
        byte[] d = new byte[33];
        d[0] = (byte) (GameCanvas.flipped ? 1 : 0);
        d[1] = GameCanvas.sideToMove;
        d[2] = mode;
        d[3] = subMode;
        d[4] = level;
        d[5] = winner;
        DetailStore.setMainScreenData(d, 7);
        // ep is stored as a signed byte, so -1 survives the round trip.
        d[0] = (byte) side;
        d[1] = (byte) castle;
        d[2] = (byte) ep;
        d[3] = (byte) fifty;
        DetailStore.setEngineData(d, 4);
        DetailStore.setColorData(colour, 64);
        DetailStore.setCharacterData(piece, 64);
        // Five ints written little-endian: byte i holds bits from 8*(i%4) of t[i/4], so bytes
        // 0..19 are filled and 20..32 are zero. Example: 300 seconds gives 44 in the first byte
        // and 1 in the second.
        int[] t = { getClock((byte) 0), getClock((byte) 6), timeLimit, score[0], score[1] };
        for (int i = 0; i < 33; i++) {
            d[i] = i < 20 ? (byte) (t[i >> 2] >> 8 * (i & 3)) : 0;
        }
        DetailStore.setTimeData(d, 33);
        SaveGame.saveEntry(selectedSlot, slot);
    }

    /** Loads the game saved in save slot 0..3 of profile selectedSlot. */
    public final void loadFromSlot(int slot) {
        // An entry of 0 or less means the slot is empty, and then nothing changes.
        byte id = SaveGame.getEntryValue(selectedSlot, slot);
        if (id <= 0 || !DetailStore.loadRecord(id)) {
            return;
        }
        byte[] d = new byte[33];
        DetailStore.getMainScreenData(d);
        // Orientation is restored before reset(), which copies it into up0 and clears ply, redo
        // and scores before the saved fields overwrite the rest.
        GameCanvas.flipped = d[0] != 0;
        GameCanvas.sideToMove = d[1];
        reset();
        mode = d[2];
        subMode = d[3];
        level = d[4];
        winner = d[5];
        DetailStore.getEngineData(d);
        side = d[0];
        castle = d[1];
        ep = d[2];
        // make() always hands en passant to the colour that moves next, which is side when the
        // game was saved.
        epSide = side;
        fifty = d[3];
        DetailStore.getColorData(colour);
        DetailStore.getCharacterData(piece);
        DetailStore.getTimeData(d);
        int[] t = new int[5];
        // & 255 stops sign extension of bytes above 127; the history is not saved, so nothing can
        // be taken back after loading.
        for (int i = 0; i < 20; i++) {
            t[i >> 2] |= (d[i] & 255) << 8 * (i & 3);
        }
        // Both clocks come back stopped at their saved seconds.
        setClock((byte) 0, 0, t[0]);
        setClock((byte) 6, 0, t[1]);
        timeLimit = t[2];
        score[0] = t[3];
        score[1] = t[4];
        update();
    }

    // -------------------------------------------------------------- clocks

    public static final void init() {
        setClock((byte) 0, 0, 0);
        setClock((byte) 6, 0, 0);
        timeLimit = 0;
    }

    public static final void shutdown() {
        stopClock((byte) 0);
        stopClock((byte) 6);
    }

    /** Starts the move clock of side 0 or 6 at the given seconds. */
    public static final void startClock(byte s, int fromSeconds) {
        int i = s == 0 ? 0 : 1;
        clockBase[i] = fromSeconds;
        clockStart[i] = System.currentTimeMillis();
        clockRunning[i] = true;
    }

    public static final void stopClock(byte s) {
        int i = s == 0 ? 0 : 1;
        // The elapsed time is folded into clockBase before the running flag is cleared; the other
        // order would lose it.
        clockBase[i] = getClock(s);
        clockRunning[i] = false;
    }

    /** Seconds on the move clock of side 0 or 6. */
    public static final int getClock(byte s) {
        int i = s == 0 ? 0 : 1;
        if (!clockRunning[i]) {
            return clockBase[i];
        }
        // Whole seconds only: 2,999 ms adds 2.
        return clockBase[i] + (int) ((System.currentTimeMillis() - clockStart[i]) / 1000);
    }

    /** Stops the clock of side 0 or 6 and sets it to minutes:seconds. */
    public static final void setClock(byte s, int minutes, int seconds) {
        int i = s == 0 ? 0 : 1;
        clockRunning[i] = false;
        clockBase[i] = minutes * 60 + seconds;
    }

    public static final void setTimeLimit(int seconds) {
        timeLimit = seconds;
    }

    public static final int getTimeLimit() {
        return timeLimit;
    }

    // --------------------------------------------------------------- rules

    private boolean up(int c) {
        // True when colour c moves toward row 0 (pawn step -10 on the mailbox).
        return (c == 0) == up0;
    }

    /** Square of the king of colour c at the start. */
    private int home(int c) {
        // Row 7 for the colour moving up, row 0 for the other; column 3 or 4 by up0.
        return (up(c) ? 56 : 0) + (up0 ? 3 : 4);
    }

    private static int move(int from, int to, int promo, int flags) {
        // From in bits 0..5, to in 6..11, promotion piece in 12..14, flags from 15. Example:
        // move(52, 36, 0, DOUBLE) = 52 + 36*64 + 8*32768 = 264500.
        return from | to << 6 | promo << 12 | flags << 15;
    }

    private long fullKey() {
        // castle is 0..15, so it indexes 768..783 directly.
        long k = key ^ zobrist[768 + castle];
        if (side == 1) {
            k ^= zobrist[848];
        }
        // The en passant square counts only when the side to move may use it.
        if (ep >= 0 && epSide == side) {
            k ^= zobrist[784 + ep];
        }
        return k;
    }

    /** Pseudo-legal moves of the side to move (only captures and promotions if asked). */
    private int generate(int[] list, boolean captures, int only) {
        // Pseudo-legal: moves that leave the king in check are weeded out later by make().
        int n = 0, s = side, o = s ^ 1;
        int forward = up(s) ? -10 : 10;
        for (int sq = 0; sq < 64; sq++) {
            if (colour[sq] != s || only >= 0 && sq != only) {
                continue;
            }
            int p = piece[sq], m = mailbox64[sq];
            if (p == 0) {
                // t is -1 when the step leaves the board; promo is 4 (queen) when the step lands
                // on row 0 or 7, and the diagonal captures below carry it too.
                int t = mailbox[m + forward];
                int promo = t < 8 || t > 55 ? 4 : 0;
                for (int k = -1; k <= 1; k += 2) {
                    int c = mailbox[m + forward + k];
                    if (c >= 0 && colour[c] == o) {
                        list[n++] = move(sq, c, promo, CAPTURE);
                    } else if (c >= 0 && c == ep && s == epSide) {
                        list[n++] = move(sq, c, 0, CAPTURE | PASSANT);
                    }
                }
                if (t >= 0 && colour[t] < 0 && (!captures || promo != 0)) {
                    list[n++] = move(sq, t, promo, 0);
                    int t2 = mailbox[m + 2 * forward];
                    // Double step only from the start row (6 when moving up, 1 otherwise) and only
                    // when both squares ahead are empty; the outer test already checked t.
                    if (!captures && sq >> 3 == (forward < 0 ? 6 : 1) && colour[t2] < 0) {
                        list[n++] = move(sq, t2, 0, DOUBLE);
                    }
                }
                continue;
            }
            // Every non-knight walks the KING directions: bishops drop the orthogonal ones, rooks
            // the diagonals, queens and kings keep all eight.
            int[] dirs = p == 1 ? KNIGHT : KING;
            for (int i = 0; i < 8; i++) {
                int d = dirs[i];
                boolean diagonal = d == 11 || d == -11 || d == 9 || d == -9;
                if (p == 2 && !diagonal || p == 3 && diagonal) {
                    continue;
                }
                int t = m;
                while (true) {
                    t += d;
                    int q = mailbox[t];
                    // An edge or an own piece ends the ray; an enemy piece is a capture and ends
                    // it too.
                    if (q < 0 || colour[q] == s) {
                        break;
                    }
                    if (colour[q] == o) {
                        list[n++] = move(sq, q, 0, CAPTURE);
                        break;
                    }
                    if (!captures) {
                        list[n++] = move(sq, q, 0, 0);
                    }
                    // Knights and kings take a single step.
                    if (p == 1 || p == 5) {
                        break;
                    }
                }
            }
        }
        int home = home(s);
        // Castling needs a full generation, the king on its home square with at least one right
        // left, and the king not in check.
        if (!captures && (only < 0 || only == home) && kingSquare[s] == home && (castle >> 2 * s & 3) != 0 && !attacked(home, o)) {
            for (int w = 0; w < 2; w++) {
                // Example with up0 true and colour 0 (home 59): w = 0 needs 58 and 57 empty and
                // unattacked and lands on 57; w = 1 needs 60, 61, 62 empty, 60 and 61 unattacked,
                // and lands on 61. make() still tests the landing square.
                int corner = (home & 56) + w * 7, d = w == 0 ? -1 : 1;
                boolean free = (castle >> 2 * s + w & 1) != 0 && colour[corner] == s && piece[corner] == 3;
                for (int q = home + d; free && q != corner; q += d) {
                    free = colour[q] < 0;
                }
                if (free && !attacked(home + d, o) && !attacked(home + 2 * d, o)) {
                    list[n++] = move(home, home + 2 * d, 0, CASTLE);
                }
            }
        }
        return n;
    }

    /** Whether colour by attacks square sq. */
    private boolean attacked(int sq, int by) {
        int m = mailbox64[sq];
        // Pawns of colour by attack sq from one row behind it in their own direction, hence m -
        // forward.
        int forward = up(by) ? -10 : 10;
        for (int k = -1; k <= 1; k += 2) {
            int t = mailbox[m - forward + k];
            if (t >= 0 && colour[t] == by && piece[t] == 0) {
                return true;
            }
        }
        for (int i = 0; i < 8; i++) {
            int t = mailbox[m + KNIGHT[i]];
            if (t >= 0 && colour[t] == by && piece[t] == 1) {
                return true;
            }
            // One loop over eight directions covers knight jumps, king steps and sliders together.
            int d = KING[i];
            t = mailbox[m + d];
            if (t >= 0 && colour[t] == by && piece[t] == 5) {
                return true;
            }
            // ±10 (even) and ±1 are rook lines, ±9 and ±11 bishop lines; a queen counts on both.
            int slider = (d & 1) == 0 || d == 1 || d == -1 ? 3 : 2;
            t = m;
            while (true) {
                t += d;
                int q = mailbox[t];
                if (q < 0) {
                    break;
                }
                if (colour[q] >= 0) {
                    if (colour[q] == by && (piece[q] == 4 || piece[q] == slider)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /** Square of the pawn an en passant capture removes. */
    private static int passantSquare(int from, int to) {
        // Example: from 27 to 20 gives 24 | 4 = 28.
        return (from & 56) | (to & 7);
    }

    /** Plays a move; takes it back and answers false if it leaves the mover's king in check. */
    private boolean make(int mv) {
        int from = mv & 63, to = mv >> 6 & 63, promo = mv >> 12 & 7, flags = mv >> 15;
        int s = side, o = s ^ 1, p = piece[from];
        // at is where the captured piece stands: the passed pawn's square for en passant, else the
        // destination.
        int at = (flags & PASSANT) != 0 ? passantSquare(from, to) : to;
        int taken = piece[at];
        history[ply] = mv;
        // ep + 1 lets -1 be stored as 0.
        historyInfo[ply] = taken + 1 | castle << 3 | ep + 1 << 7 | epSide << 14 | fifty << 15;
        // The key before the move is what repeats() compares against.
        historyKey[ply] = fullKey();
        ply++;
        if (taken >= 0) {
            key ^= zobrist[o * 384 + taken * 64 + at];
            colour[at] = -1;
            piece[at] = -1;
            score[s] += POINTS[taken];
        }
        // A promotion replaces the pawn with the new piece on the board and in the key.
        int np = promo != 0 ? promo : p;
        key ^= zobrist[s * 384 + p * 64 + from] ^ zobrist[s * 384 + np * 64 + to];
        colour[to] = (byte) s;
        piece[to] = (byte) np;
        colour[from] = -1;
        piece[from] = -1;
        if (p == 5) {
            kingSquare[s] = to;
        }
        if ((flags & CASTLE) != 0) {
            moveRook(from, to, s, false);
        }
        // Example with up0 true: a move from or onto 63 ANDs with 13 and clears colour 0's
        // column-7 right.
        castle &= castleMask[from] & castleMask[to];
        ep = -1;
        // Set only if an enemy pawn stands beside the landing square, so fullKey() and generate()
        // see it only when a capture is possible. Example: 52 to 36 sets ep = 44 for the other
        // colour.
        if ((flags & DOUBLE) != 0) {
            for (int k = -1; k <= 1; k += 2) {
                int t = mailbox[mailbox64[to] + k];
                if (t >= 0 && colour[t] == o && piece[t] == 0) {
                    ep = (from + to) / 2;
                    epSide = o;
                }
            }
        }
        fifty = p == 0 || taken >= 0 ? 0 : fifty + 1;
        side = o;
        // Testing after the whole move covers castling, en passant and king moves alike; unmake()
        // pops the entry pushed above.
        if (attacked(kingSquare[s], o)) {
            unmake();
            return false;
        }
        return true;
    }

    private void unmake() {
        ply--;
        int mv = history[ply], info = historyInfo[ply];
        int from = mv & 63, to = mv >> 6 & 63, promo = mv >> 12 & 7, flags = mv >> 15;
        side ^= 1;
        int s = side, o = s ^ 1;
        // side is flipped back first, so s is the mover again; a promoted piece goes back as a
        // pawn.
        int p = promo != 0 ? 0 : piece[to];
        // XOR out the piece on to and XOR in the piece on from, the reverse of make().
        key ^= zobrist[s * 384 + piece[to] * 64 + to] ^ zobrist[s * 384 + p * 64 + from];
        colour[from] = (byte) s;
        piece[from] = (byte) p;
        colour[to] = -1;
        piece[to] = -1;
        if (p == 5) {
            kingSquare[s] = from;
        }
        // Captured piece, score, castling, en passant and fifty all come back from historyInfo.
        int taken = (info & 7) - 1;
        if (taken >= 0) {
            int at = (flags & PASSANT) != 0 ? passantSquare(from, to) : to;
            colour[at] = (byte) o;
            piece[at] = (byte) taken;
            key ^= zobrist[o * 384 + taken * 64 + at];
            score[s] -= POINTS[taken];
        }
        if ((flags & CASTLE) != 0) {
            moveRook(from, to, s, true);
        }
        castle = info >> 3 & 15;
        ep = (info >> 7 & 127) - 1;
        epSide = info >> 14 & 1;
        fifty = info >>> 15;
    }

    /** The corner of the rook of a castling: the king moves two squares towards it. */
    private static int corner(int from, int to) {
        // Example: king 59 to 57 gives corner 56; 59 to 61 gives 63.
        return (from & 56) + (to > from ? 7 : 0);
    }

    /** The rook of a castling goes from the corner to the square the king crossed, or back. */
    private void moveRook(int from, int to, int s, boolean back) {
        // The square the king crossed is the midpoint (from + to) / 2; back swaps the two squares
        // so the rook returns to its corner.
        int rookFrom = back ? (from + to) / 2 : corner(from, to), rookTo = back ? corner(from, to) : (from + to) / 2;
        colour[rookTo] = (byte) s;
        piece[rookTo] = 3;
        colour[rookFrom] = -1;
        piece[rookFrom] = -1;
        key ^= zobrist[s * 384 + 3 * 64 + rookFrom] ^ zobrist[s * 384 + 3 * 64 + rookTo];
    }

    /** Number of earlier occurrences of the position since the last capture or pawn move. */
    private int repeats() {
        long k = fullKey();
        int r = 0;
        // Steps by 2 so only positions with the same side to move are compared; historyKey[i] is
        // the position after i moves.
        for (int i = ply - 2; i >= 0 && i >= ply - fifty; i -= 2) {
            if (historyKey[i] == k) {
                r++;
            }
        }
        return r;
    }

    private boolean insufficient() {
        // bishops adds colour + 1 per bishop, so 3 means one bishop of each colour; shade sums
        // their square parities.
        int minors = 0, bishops = 0, shade = 0;
        for (int sq = 0; sq < 64; sq++) {
            int p = piece[sq];
            if (p == 0 || p == 3 || p == 4) {
                return false;
            }
            if (p == 1 || p == 2) {
                minors++;
            }
            if (p == 2) {
                bishops += colour[sq] + 1;
                // + binds before &, so this is ((row + sq) & 1).
                shade += (sq >> 3) + sq & 1;
            }
        }
        // Drawn with at most one minor piece, or with one bishop per colour standing on squares of
        // the same shade (shade 0 or 2).
        return minors <= 1 || minors == 2 && bishops == 3 && shade != 1;
    }

    /** Game status for the side to move (codes 0..7); sets [16] for a check. */
    private int status() {
        // Stops at the first move that survives make().
        int[] list = moves[0];
        int n = generate(list, false, -1);
        boolean any = false;
        for (int i = 0; i < n && !any; i++) {
            if (make(list[i])) {
                unmake();
                any = true;
            }
        }
        boolean check = attacked(kingSquare[side], side ^ 1);
        moveBuffer[16] = -1;
        // Codes: 1 when colour 0 is mated, 2 when colour 1 is, 3 stalemate, 4 third repetition, 5
        // fifty-move rule (100 plies), 6 insufficient material, 7 check, 0 otherwise; playHuman()
        // adds 8. Mate and stalemate are tested before the draws.
        if (!any && check) {
            winner = (byte) (side ^ 1);
            return side == 0 ? 1 : 2;
        }
        if (!any) {
            return 3;
        }
        if (repeats() >= 2) {
            return 4;
        }
        if (fifty >= 100) {
            return 5;
        }
        if (insufficient()) {
            return 6;
        }
        if (check) {
            moveBuffer[16] = (byte) kingSquare[side];
            return 7;
        }
        return 0;
    }

    /** Fills [0..16] with the record of a move played (or taken back). */
    private void describe(int mv, boolean back) {
        byte[] b = moveBuffer;
        int from = mv & 63, to = mv >> 6 & 63, promo = mv >> 12 & 7, flags = mv >> 15;
        // After a move played its entry is at ply - 1; after a take back unmake() has already
        // lowered ply, so it is at ply.
        int taken = (historyInfo[ply - (back ? 0 : 1)] & 7) - 1;
        b[0] = 0;
        b[1] = 1;
        // Move type: 3 castling, 4 en passant, 1 any other.
        b[2] = (byte) ((flags & CASTLE) != 0 ? 3 : (flags & PASSANT) != 0 ? 4 : 1);
        // Taking back swaps from and to so the screen moves the piece home.
        b[3] = (byte) (back ? to : from);
        b[4] = (byte) (back ? from : to);
        b[5] = b[6] = -1;
        // [5] and [6] are the rook's from and to for castling (swapped on take back); for en
        // passant [5] is the removed pawn.
        if ((flags & CASTLE) != 0) {
            b[5] = (byte) (back ? (from + to) / 2 : corner(from, to));
            b[6] = (byte) (back ? corner(from, to) : (from + to) / 2);
        } else if ((flags & PASSANT) != 0) {
            b[5] = (byte) passantSquare(from, to);
        }
        // [7..9]: promotion flag, square and new piece, which is the pawn (0) when the promotion
        // is taken back.
        b[7] = (byte) (promo != 0 ? 1 : -1);
        b[8] = (byte) (promo != 0 ? to : -1);
        b[9] = (byte) (promo != 0 ? (back ? 0 : promo) : -1);
        b[10] = b[11] = b[12] = b[13] = -1;
        // Taking back a capture restores the piece; after unmake() side is the mover, so side ^ 1
        // is the captured colour.
        if (back && taken >= 0) {
            b[10] = 1;
            b[11] = (byte) ((flags & PASSANT) != 0 ? passantSquare(from, to) : to);
            b[12] = (byte) taken;
            b[13] = (byte) (side ^ 1);
        }
        // status() reuses moves[0] and may set [16].
        b[14] = (byte) status();
        b[15] = -1;
        cursorLine = (byte) (b[4] >> 3);
        cursorColumn = (byte) (b[4] & 7);
    }

    private void listTargets(int sq) {
        byte[] b = moveBuffer;
        int n = 0, special = 0, extra = 0;
        byte[] info = new byte[6];
        // An empty or out-of-range square gives n = 0 and special = 0.
        if (sq >= 0 && sq < 64 && colour[sq] >= 0) {
            // side is switched to the piece's colour so generate() and make() work for either
            // colour, and restored afterwards.
            int saved = side;
            side = colour[sq];
            int[] list = moves[0];
            int count = generate(list, false, sq);
            // At most 25 targets are kept, so the list, the special byte and the six info bytes
            // end by [33].
            for (int i = 0; i < count && n < 25; i++) {
                int mv = list[i], to = mv >> 6 & 63, flags = mv >> 15;
                if (!make(mv)) {
                    continue;
                }
                unmake();
                b[2 + n++] = (byte) to;
                if ((flags & PASSANT) != 0) {
                    special = 1;
                    info[0] = (byte) to;
                } else if ((flags & CASTLE) != 0) {
                    info[extra++] = (byte) to;
                    info[extra++] = (byte) corner(sq, to);
                    info[extra++] = (byte) ((sq + to) / 2);
                    // Each castling adds (king to, rook from, rook to); special becomes 2 after
                    // one and 3 after two.
                    special = extra / 3 + 1;
                }
            }
            side = saved;
        }
        b[1] = (byte) n;
        b[n + 2] = (byte) special;
        System.arraycopy(info, 0, b, n + 3, 6);
    }

    private void playHuman(int from, int to, int promo) {
        int[] list = moves[0];
        int n = generate(list, false, from);
        for (int i = 0; i < n; i++) {
            int mv = list[i];
            if ((mv >> 6 & 63) == to) {
                // Promotion moves come with a queen; a requested piece 1..4 replaces it, any other
                // value keeps the queen.
                if ((mv >> 12 & 7) != 0 && promo >= 1 && promo <= 4) {
                    mv = mv & ~(7 << 12) | promo << 12;
                }
                if (make(mv)) {
                    redoCount = 0;
                    cursorLine = (byte) (to >> 3);
                    cursorColumn = (byte) (to & 7);
                    // status() refills moves[0], which is harmless only because the loop ends
                    // here.
                    moveBuffer[14] = (byte) status();
                    moveBuffer[15] = -1;
                    return;
                }
            }
        }
        // not a legal move: the game cannot go on
        moveBuffer[14] = 8;
        moveBuffer[15] = -1;
        moveBuffer[16] = -1;
    }

    // ------------------------------------------------------ computer player

    private int evaluate() {
        // Scores from the side to move's view, as the negamax search needs.
        int v = 0, material = 0;
        for (int sq = 0; sq < 64; sq++) {
            // material sums knights, bishops, rooks and queens of both colours; below 2600 the
            // position is treated as an endgame.
            if (piece[sq] > 0 && piece[sq] < 5) {
                material += VALUE[piece[sq]];
            }
        }
        for (int sq = 0; sq < 64; sq++) {
            int c = colour[sq];
            if (c < 0) {
                continue;
            }
            // r mirrors the square for the colour moving down, so for every colour row 6 is the
            // pawns' start row and row 0 the promotion row.
            int p = piece[sq], r = up(c) ? sq : sq ^ 56, row = r >> 3, x = VALUE[p];
            switch (p) {
            case 0:
                // Pawns earn per row advanced (12 in the endgame, 6 before) and 10 more on a
                // centre value of 5 or 6 once off their start row. Example: a middlegame pawn two
                // rows up on such a square: 100 + 12 + 10 = 122.
                x += (6 - row) * (material < 2600 ? 12 : 6) + (centre[r] > 4 && row < 6 ? 10 : 0);
                break;
            case 1:
                x += centre[r] * 5 - 15;
                break;
            case 2:
                x += centre[r] * 3;
                break;
            case 3:
                // A rook on row 1, the other side's pawn start row, gets 15.
                x += row == 1 ? 15 : 0;
                break;
            case 4:
                x += centre[r];
                break;
            default:
                // The king centralises in the endgame; before it, 15 on its own back row and -10
                // per row away from it.
                x += material < 2600 ? centre[r] * 6 : row == 7 ? 15 : -10 * (7 - row);
                break;
            }
            v += c == side ? x : -x;
        }
        return v;
    }

    /** Orders moves by captured value first (most valuable victim, least valuable attacker). */
    private void rate(int[] list, int[] rank, int n) {
        for (int i = 0; i < n; i++) {
            int mv = list[i], flags = mv >> 15;
            // Promotions rank 8000, captures 10000 + victim*10 - attacker/10, quiet moves 0.
            // Example: pawn takes queen 18990, queen takes pawn 10910.
            int r = (mv >> 12 & 7) != 0 ? 8000 : 0;
            if ((flags & CAPTURE) != 0) {
                int taken = (flags & PASSANT) != 0 ? 0 : piece[mv >> 6 & 63];
                r += 10000 + VALUE[taken] * 10 - VALUE[piece[mv & 63]] / 10;
            }
            rank[i] = r;
        }
    }

    /** Moves the best ranked of list[i..n-1] to place i. */
    private static void pick(int[] list, int[] rank, int i, int n) {
        // One selection step per call, so lists cut off early are never fully sorted.
        int best = i;
        for (int j = i + 1; j < n; j++) {
            if (rank[j] > rank[best]) {
                best = j;
            }
        }
        int t = list[i];
        list[i] = list[best];
        list[best] = t;
        t = rank[i];
        rank[i] = rank[best];
        rank[best] = t;
    }

    private boolean outOfTime() {
        // The clock is read only on every 512th node and only when timed; once set, stop stays
        // true until think() clears it.
        if (timed && (++nodes & 511) == 0 && System.currentTimeMillis() > deadline) {
            stop = true;
        }
        return stop;
    }

    private int quiesce(int alpha, int beta, int depth) {
        if (outOfTime()) {
            return 0;
        }
        // Stand-pat: the side may decline every capture, so the static score is a lower bound.
        int stand = evaluate();
        // The depth cap keeps moves[depth] in range.
        if (stand >= beta || depth >= MAX_DEPTH - 1) {
            return stand;
        }
        if (stand > alpha) {
            alpha = stand;
        }
        int[] list = moves[depth], rank = order[depth];
        int n = generate(list, true, -1);
        rate(list, rank, n);
        for (int i = 0; i < n; i++) {
            pick(list, rank, i, n);
            if (!make(list[i])) {
                continue;
            }
            int v = -quiesce(-beta, -alpha, depth + 1);
            unmake();
            // A search cut by time returns 0, which callers ignore because they check stop.
            if (stop) {
                return 0;
            }
            if (v > alpha) {
                alpha = v;
                if (v >= beta) {
                    return v;
                }
            }
        }
        return alpha;
    }

    private int search(int left, int alpha, int beta, int depth) {
        if (outOfTime()) {
            return 0;
        }
        // Fifty moves or a single repetition already score as a draw here, stricter than the two
        // repeats status() needs.
        if (fifty >= 100 || repeats() > 0) {
            return 0;
        }
        boolean check = attacked(kingSquare[side], side ^ 1);
        // Check extension: one more ply when in check, only in the first 16 plies so it cannot
        // grow without bound.
        if (check && depth < 16) {
            left++;
        }
        if (left <= 0 || depth >= MAX_DEPTH - 1) {
            return quiesce(alpha, beta, depth);
        }
        int[] list = moves[depth], rank = order[depth];
        int n = generate(list, false, -1);
        rate(list, rank, n);
        int legal = 0;
        for (int i = 0; i < n; i++) {
            pick(list, rank, i, n);
            if (!make(list[i])) {
                continue;
            }
            legal++;
            int v = -search(left - 1, -beta, -alpha, depth + 1);
            unmake();
            if (stop) {
                return 0;
            }
            if (v > alpha) {
                alpha = v;
                if (v >= beta) {
                    return v;
                }
            }
        }
        if (legal == 0) {
            // Mate scores depth - MATE, so a mate found at depth 3 is -29997 here and 29997 for
            // the side giving it, and shorter mates score higher; stalemate is 0.
            return check ? depth - MATE : 0;
        }
        return alpha;
    }

    /** The computer's choice for the side to move, or -1 if it has no legal move. */
    private int think() {
        // Root moves come in rate() order and the legal ones are packed into list[0..legal-1];
        // writing list[legal] is harmless because legal never exceeds i.
        int[] list = moves[0], rank = order[0];
        int n = generate(list, false, -1), legal = 0;
        rate(list, rank, n);
        for (int i = 0; i < n; i++) {
            pick(list, rank, i, n);
            if (make(list[i])) {
                unmake();
                list[legal++] = list[i];
            }
        }
        if (legal == 0) {
            return -1;
        }
        // Levels outside 1..3 are clamped.
        int lv = level < 1 ? 1 : level > 3 ? 3 : level;
        // The first ordered legal move is the fallback if time runs out.
        int best = list[0];
        deadline = System.currentTimeMillis() + THINK[lv - 1];
        stop = false;
        nodes = 0;
        for (int d = 1; d <= DEPTH[lv - 1]; d++) {
            // Depth 1 is never timed, so it always completes and yields a searched move.
            timed = d > 1;
            int alpha = -MATE - 1, found = 0;
            for (int i = 0; i < legal; i++) {
                make(list[i]);
                // Level 1 searches each root move with the full window and adds random 0..63 to
                // its score, so a slightly worse move can win; higher levels pass -alpha as the
                // child's beta, so moves that cannot beat the current best are cut short.
                int v = -search(d - 1, -MATE - 1, lv == 1 ? MATE + 1 : -alpha, 1);
                unmake();
                if (stop) {
                    break;
                }
                if (lv == 1) {
                    v += random.nextInt() & 63;
                }
                if (v > alpha) {
                    alpha = v;
                    found = i;
                }
            }
            // A pass cut short by time is discarded; best keeps the last finished pass's choice.
            if (stop) {
                break;
            }
            // The best move is swapped to the front so the next, deeper pass searches it first.
            best = list[found];
            list[found] = list[0];
            list[0] = best;
            // A mate score ends deepening early.
            if (alpha > MATE - 100) {
                break;
            }
        }
        timed = false;
        return best;
    }
}
