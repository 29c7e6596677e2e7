/*
 * Tests the chess engine by writing a command code into byte 0 of its moveBuffer, calling
 * process() and reading the answer back from the same buffer. Command 1 lists a piece's targets, 5
 * dumps the position, 13 commits a move and puts its status in byte 14, 0 lets the engine move,
 * and 6 and 7 take a move back and replay it with a record of it. The helpers hold every test in
 * square numbers through sq, which reads GameCanvas.flipped, so newGame or load must set that
 * before sq is used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chess engine driven through its command buffer, the way the game screens
 * drive it. Squares are named in chess notation: with GameCanvas.flipped (the
 * player moves first, also after loadFile) a1 is square 63, otherwise a1 is 0.
 */
public class BattleStateTest {

    /**
     * Each test replaces the engine through newGame, load or new BattleState, and every helper
     * acts on whichever engine is current.
     */
    private BattleState b;
    /**
     * Gives successive diagrams within one test distinct file names.
     */
    private int fileCount;

    @BeforeClass
    public static void startClocks() {
        // Runs once, before any test builds a BattleState.
        BattleState.init();
    }

    private void newGame(boolean playerFirst) {
        // Set before the engine is built and reset, and sq reads it too, so the square numbers a
        // test computes follow this choice.
        GameCanvas.flipped = playerFirst;
        b = new BattleState();
        b.reset();
    }

    /** Loads a diagram (rank 8 first, the a-file on the left) through loadFile. */
    private void load(String diagram) throws Exception {
        StringBuffer text = new StringBuffer("Test position\n");
        for (int r = 0; r < 8; r++) {
            // Each rank is written reversed, h-file first: "r...k..r" goes into the file as
            // "r..k...r".
            text.append(new StringBuffer(diagram.substring(r * 8, r * 8 + 8)).reverse()).append('\n');
        }
        // The file is written to this class's code-source location, and loadFile is given its name
        // with a leading slash.
        File dir = new File(BattleStateTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String name = "BATTLE_TEST_" + (++fileCount) + ".txt";
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes());
        out.close();
        b = new BattleState();
        b.loadFile("/" + name);
        // The file is deleted as soon as loadFile returns, so the engine must have read all of it
        // by then.
        file.delete();
        // The first line of the written text becomes the engine's title.
        assertEquals("Test position", b.title);
    }

    private static int sq(String name) {
        // index = rank * 8 + file, so e2 is 1 * 8 + 4 = 12, and 63 - 12 = 51 when flipped.
        int index = (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
        return GameCanvas.flipped ? 63 - index : index;
    }

    private byte[] command(int code) {
        b.moveBuffer[0] = (byte) code;
        // process writes its answer into the same buffer, so the returned array is live and the
        // next command overwrites it.
        b.process();
        return b.moveBuffer;
    }

    /** Command 1: the targets listed for the piece on square. */
    private byte[] targets(int square) {
        b.moveBuffer[1] = (byte) square;
        // The count is in m[1] and the targets start at m[2]; tests read a special-move entry just
        // after the list, at m[m[1] + 2].
        byte[] m = command(1);
        byte[] t = new byte[m[1]];
        System.arraycopy(m, 2, t, 0, t.length);
        return t;
    }

    private static boolean contains(byte[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Selects the piece, checks the target is listed, then commits the move with command 13. */
    private int play(String move, int promotion) {
        int from = sq(move.substring(0, 2)), to = sq(move.substring(2, 4));
        // Command 1 runs before command 13, as in the game, and the target must be among those it
        // lists.
        assertTrue(move, contains(targets(from), to));
        b.moveBuffer[1] = (byte) from;
        b.moveBuffer[2] = (byte) to;
        // 0 for ordinary moves; the promotion tests pass the piece type 1 to 4.
        b.moveBuffer[3] = (byte) promotion;
        // As the tests below show, the status is 0 for a plain move, 7 for check, 1 or 2 for
        // checkmate, 3 stalemate, 4 repetition, 5 the fifty-move rule and 6 insufficient material.
        return command(13)[14];
    }

    /** Plays moves such as "e2e4 e7e5"; answers the last status. */
    private int play(String moves) {
        int status = -1;
        // Moves are four characters with one space between them, so "e2e4 e7e5" is read at 0 and
        // 5.
        for (int i = 0; i < moves.length(); i += 5) {
            status = play(moves.substring(i, i + 4), 0);
        }
        return status;
    }

    /** Piece on square from command 5: type + 6 * colour, or -1. */
    private int at(int square) {
        byte[] m = command(5);
        for (int group = 0; group < 2; group++) {
            // Group 0 fills bytes 1 to 32 and group 1 bytes 33 to 64 with square/type pairs, each
            // list ending at the first negative square; a black pawn on d5 reads as 0 + 6.
            for (int i = 1 + group * 32; i < 33 + group * 32 && m[i] >= 0; i += 2) {
                if (m[i] == square) {
                    return m[i + 1] + group * 6;
                }
            }
        }
        return -1;
    }

    private void assertRecord(byte[] m, int type, String from, String to) {
        // Byte 0 is 0 when the command succeeded; a take-back record gives the move's destination
        // as its from square.
        assertEquals(0, m[0]);
        assertEquals(type, m[2]);
        assertEquals(sq(from), m[3]);
        assertEquals(sq(to), m[4]);
    }

    @Test
    public void castlingOnBothWingsMovesTheRookAndIsTakenBackAndReplayed() {
        newGame(false);
        // These six plies clear f1 and g1 for the white king.
        assertEquals(0, play("g1f3 b8c6 g2g3 d7d5 f1g2 c8f5"));
        byte[] t = targets(sq("e1"));
        byte[] m = b.moveBuffer;
        int n = m[1];
        assertTrue(contains(t, sq("g1")));
        // The entry after the list is 2 for castling, followed by the king's target, then the
        // rook's from and to squares.
        assertEquals(2, m[n + 2]);
        assertEquals(sq("g1"), m[n + 3]);
        assertEquals(sq("h1"), m[n + 4]);
        assertEquals(sq("f1"), m[n + 5]);
        assertEquals(0, play("e1g1 d8d7 d2d3"));
        assertEquals(0, play("e8c8", 0));
        // Long castling puts the black king (5 + 6) on c8 and its rook (3 + 6) on d8.
        assertEquals(5 + 6, at(sq("c8")));
        assertEquals(3 + 6, at(sq("d8")));
        assertEquals(-1, at(sq("a8")));
        assertEquals(3, at(sq("f1")));

        assertRecord(command(6), 3, "c8", "e8");
        // Bytes 5 and 6 carry the rook's move, d8 back to a8 on take-back and a8 to d8 on replay.
        assertEquals(sq("d8"), m[5]);
        assertEquals(sq("a8"), m[6]);
        assertEquals(3 + 6, at(sq("a8")));
        assertRecord(command(7), 3, "e8", "c8");
        assertEquals(sq("a8"), m[5]);
        assertEquals(sq("d8"), m[6]);
        assertEquals(3 + 6, at(sq("d8")));
    }

    @Test
    public void castlingNeedsUnmovedPiecesAndNoAttackedSquare() throws Exception {
        // The black queen on e2 gives check, so neither castling move may be listed.
        load("r...k..r" + "........" + "........" + "........" + "........" + "........" + "....q..." + "R...K..R");
        byte[] t = targets(sq("e1"));
        assertTrue(!contains(t, sq("c1")) && !contains(t, sq("g1")));
        // The rook on f6 covers f1, which shuts off only the king-side castling.
        load("r...k..r" + "........" + ".....r.." + "........" + "........" + "........" + "........" + "R...K..R");
        t = targets(sq("e1"));
        assertTrue(contains(t, sq("c1")));
        assertTrue(!contains(t, sq("g1")));
        assertEquals(2, b.moveBuffer[b.moveBuffer[1] + 2]);
        // The rooks come back to their squares, but a1 has moved, so the queen-side castling is
        // gone.
        assertEquals(0, play("a1b1 a8b8 b1a1 b8a8"));
        assertTrue(!contains(targets(sq("e1")), sq("c1")));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoubleStep() {
        newGame(true);
        assertEquals(0, play("e2e4 a7a6 e4e5 d7d5"));
        targets(sq("e5"));
        byte[] m = b.moveBuffer;
        // Special entry 1 is en passant, with d6 as its target.
        assertEquals(1, m[m[1] + 2]);
        assertEquals(sq("d6"), m[m[1] + 3]);
        assertEquals(0, play("e5d6", 0));
        assertEquals(-1, at(sq("d5")));
        // Taking a pawn raises the score to 1; taking a rook gives 5 in
        // drawByInsufficientMaterial.
        assertEquals(1, b.getScore((byte) 0));

        assertRecord(command(6), 4, "d6", "e5");
        assertEquals(sq("d5"), m[5]);
        // Bytes 11 to 13 describe the taken pawn: its square d5, type 0 and group 1.
        assertEquals(sq("d5"), m[11]);
        assertEquals(0, m[12]);
        assertEquals(1, m[13]);
        assertEquals(6, at(sq("d5")));
        assertRecord(command(7), 4, "e5", "d6");
        assertEquals(sq("d5"), m[5]);

        newGame(true);
        // A quiet move in between lets the en passant chance lapse, and the special entry falls
        // back to 0.
        assertEquals(0, play("e2e4 a7a6 e4e5 d7d5 h2h3 h7h6"));
        assertTrue(!contains(targets(sq("e5")), sq("d6")));
        assertEquals(0, b.moveBuffer[b.moveBuffer[1] + 2]);
    }

    @Test
    public void promotionToEachPieceIsTakenBackAndReplayed() throws Exception {
        for (int p = 1; p <= 4; p++) {
            // Each pass reloads the diagram, so only the last promotion, type 4, remains for
            // take-back and replay.
            load("......k." + ".P......" + "........" + "........" + "........" + "........" + "........" + "....K...");
            play("b7b8", p);
            assertEquals(p, at(sq("b8")));
        }
        byte[] m = command(6);
        assertRecord(m, 1, "b8", "b7");
        // Byte 7 flags a promotion, byte 8 is its square and byte 9 the piece left there: 0 after
        // take-back, 4 after replay.
        assertEquals(1, m[7]);
        assertEquals(sq("b8"), m[8]);
        assertEquals(0, m[9]);
        assertEquals(0, at(sq("b7")));
        m = command(7);
        assertRecord(m, 1, "b7", "b8");
        assertEquals(4, m[9]);
        assertEquals(4, at(sq("b8")));
    }

    @Test
    public void theComputerChoosesItsPromotion() throws Exception {
        load("........" + "........" + "....k..." + "........" + "........" + "........" + "p......." + ".....K..");
        // The king step passes the turn; the engine's a2 pawn then promotes and picks type 4 for
        // itself.
        play("f1f2", 0);
        byte[] m = command(0);
        assertRecord(m, 1, "a2", "a1");
        assertEquals(1, m[7]);
        assertEquals(4, m[9]);
        assertEquals(4 + 6, at(sq("a1")));
    }

    @Test
    public void checkReportsTheKingSquare() {
        newGame(false);
        assertEquals(7, play("e2e4 f7f6 d1h5"));
        // On check, byte 16 holds the square of the checked king.
        assertEquals(sq("e8"), b.moveBuffer[16]);
        // Blocking on g6 returns the status to 0.
        assertEquals(0, play("g7g6"));
    }

    @Test
    public void checkmateForEitherSide() {
        newGame(true);
        assertEquals(1, play("f2f3 e7e5 g2g4 d8h4"));
        assertEquals(1, b.winner);
        newGame(false);
        assertEquals(2, play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6 h5f7"));
        assertEquals(0, b.winner);
        command(0);
        // After mate the engine has no move, and byte 0 comes back negative.
        assertTrue(b.moveBuffer[0] < 0);
    }

    @Test
    public void stalemate() throws Exception {
        load(".......k" + ".....K.." + "........" + "......Q." + "........" + "........" + "........" + "........");
        assertEquals(3, play("g5g6", 0));
    }

    @Test
    public void drawByRepetition() {
        newGame(true);
        // Both knights go out and back twice; the last reply completes the third repetition and
        // reports 4.
        assertEquals(0, play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1"));
        assertEquals(4, play("f6g8", 0));
    }

    @Test
    public void drawByFiftyMoves() throws Exception {
        load("........" + "..k..n.." + "........" + "........" + "........" + "........" + "..K..N.." + "........");
        Hashtable seen = new Hashtable();
        int status = -1;
        for (int ply = 0; ply < 100; ply++) {
            status = -1;
            byte[] m = command(5);
            byte[] own = new byte[4];
            // Takes the first two square/type pairs of the side to move, so only two of its pieces
            // are tried.
            System.arraycopy(m, ply % 2 == 0 ? 1 : 33, own, 0, 4);
            for (int p = 0; p < 4 && status < 0; p += 2) {
                byte[] t = targets(own[p]);
                for (int i = 0; i < t.length && status < 0; i++) {
                    // Captures are skipped so that no capture resets the fifty-move count.
                    if (at(t[i]) >= 0) {
                        continue;
                    }
                    b.moveBuffer[1] = own[p];
                    b.moveBuffer[2] = t[i];
                    b.moveBuffer[3] = 0;
                    status = command(13)[14];
                    // Filling the buffer with -1 means leftovers from command 13 cannot reach the
                    // key built from command 5.
                    for (int k = 0; k < 65; k++) {
                        b.moveBuffer[k] = -1;
                    }
                    byte[] e = command(5);
                    String key = new String(e, 1, 64);
                    // A repeated position, or any game end before the hundredth ply, is undone
                    // with command 6 so the next target can be tried; the hundredth ply must then
                    // report 5.
                    if (seen.containsKey(key) || ply < 99 && status != 0 && status != 7) {
                        command(6);
                        status = -1;
                    } else {
                        seen.put(key, key);
                    }
                }
            }
            assertTrue("no new move at ply " + ply, status >= 0);
        }
        assertEquals(5, status);
    }

    @Test
    public void drawByInsufficientMaterial() throws Exception {
        load("....k..." + "........" + "..r....." + "........" + ".N......" + "........" + "........" + "....K...");
        // Nxc6 leaves king and knight against king, status 6, and adds the rook's 5 to the score.
        assertEquals(6, play("b4c6", 0));
        assertEquals(5, b.getScore((byte) 0));
    }

    @Test
    public void takeBackAndReplayOfACapture() {
        newGame(true);
        assertEquals(0, play("e2e4 d7d5 e4d5"));
        assertEquals(1, b.getScore((byte) 0));
        byte[] m = command(6);
        assertRecord(m, 1, "d5", "e4");
        assertEquals(sq("d5"), m[11]);
        assertEquals(0, m[12]);
        assertEquals(1, m[13]);
        assertEquals(0, b.getScore((byte) 0));
        assertEquals(6, at(sq("d5")));
        assertRecord(command(6), 1, "d5", "d7");
        assertRecord(command(6), 1, "e4", "e2");
        // A fourth take-back goes past the first move and fails; replay stops in the same way past
        // the last move.
        assertTrue(command(6)[0] < 0);
        assertRecord(command(7), 1, "e2", "e4");
        assertRecord(command(7), 1, "d7", "d5");
        m = command(7);
        assertRecord(m, 1, "e4", "d5");
        assertEquals(-1, m[10]);
        assertEquals(1, b.getScore((byte) 0));
        assertTrue(command(7)[0] < 0);
    }

    /** All (from * 64 + to) pairs command 1 lists for the side to move. */
    private boolean[] legalMoves(int colour) {
        // Indexed from * 64 + to, so e2e4 unflipped is 12 * 64 + 28 = 796.
        boolean[] legal = new boolean[64 * 64];
        byte[] m = command(5);
        byte[] own = new byte[32];
        // Reads both halves of the chosen colour's list: up to sixteen square/type pairs.
        System.arraycopy(m, colour == 0 ? 1 : 33, own, 0, 32);
        for (int i = 0; i < 32 && own[i] >= 0; i += 2) {
            byte[] t = targets(own[i]);
            for (int j = 0; j < t.length; j++) {
                legal[own[i] * 64 + t[j]] = true;
            }
        }
        return legal;
    }

    @Test
    public void theComputerPlaysLegalMovesAtEachLevel() {
        for (int level = 1; level <= 3; level++) {
            for (int first = 0; first < 2; first++) {
                newGame(first == 0);
                b.level = (byte) level;
                if (first == 0) {
                    play("e2e4", 0);
                }
                // 6, 4 and 2 engine plies at levels 1, 2 and 3; command 0 plays whichever side is
                // to move, and each move must take under 1.5 seconds.
                for (int ply = 0; ply < 8 - 2 * level; ply++) {
                    boolean[] legal = legalMoves((ply + first + 1) % 2);
                    long time = System.currentTimeMillis();
                    byte[] m = command(0);
                    assertTrue(System.currentTimeMillis() - time < 1500);
                    assertEquals(0, m[0]);
                    assertTrue("level " + level, legal[m[3] * 64 + m[4]]);
                }
            }
        }
    }

    @Test
    public void easyTakesTheMateInOneAndDoesNotGiveItsQueenAway() throws Exception {
        for (int seed = 1; seed <= 12; seed++) {
            b = new BattleState();
            b.loadFile("/ARCADE_PUZZLE_4.txt");
            b.level = 1;
            // A seeded Random in the engine's random field makes each of the twelve runs
            // repeatable.
            GameHarness.set(b, "random", new Random(seed));
            // At level 1 the engine must still find the mate in puzzle 4, status 2.
            assertEquals("seed " + seed, 2, command(0)[14]);

            load("rn..kbnr" + "ppp..ppp" + "........" + "........" + "........" + "........" + "PPP..PPP" + "RNBQKBNR");
            b.level = 1;
            GameHarness.set(b, "random", new Random(seed));
            byte[] m = command(0);
            // The queen leaving d1 may not land on d8 or d7, where the king on e8 takes it.
            assertTrue("seed " + seed, m[3] != sq("d1") || m[4] != sq("d8") && m[4] != sq("d7"));
        }
    }

    @Test
    public void situationsLoadPlayable() {
        b = new BattleState();
        for (int i = 1; i <= 5; i++) {
            GameCanvas.flipped = false;
            b.loadFile("/ARCADE_SITUATION_" + i + ".txt");
            // loadFile sets flipped itself.
            assertTrue(GameCanvas.flipped);
            assertTrue(b.title.length() > 2);
            boolean[] legal = legalMoves(0);
            int count = 0;
            for (int j = 0; j < legal.length; j++) {
                count += legal[j] ? 1 : 0;
            }
            assertTrue(count > 0);
            byte[] m = command(0);
            // The engine's reply must not end the game; only status 0 or 7 is accepted.
            assertTrue(m[14] == 0 || m[14] == 7);
            assertTrue(legal[m[3] * 64 + m[4]]);
            assertTrue(command(0)[0] == 0);
        }
        b.loadFile("/ARCADE_SITUATION_1.txt");
        // After a fresh load of situation 1, white castles short and the rook stands on f1.
        assertEquals(0, play("e1g1", 0));
        assertEquals(3, at(sq("f1")));
    }

    @Test
    public void puzzlesAreSolvedByCheckmate() {
        b = new BattleState();
        b.level = 3;
        for (int i = 1; i <= 5; i++) {
            b.loadFile("/ARCADE_PUZZLE_" + i + ".txt");
            assertTrue(b.title.startsWith("Mate in"));
            // A title ending in "one" is mate in one; any other is mate in two, and the engine
            // plays both sides for 2 * moves - 1 plies.
            int moves = b.title.endsWith("one") ? 1 : 2;
            int status = 0;
            for (int k = 0; k < moves * 2 - 1; k++) {
                status = command(0)[14];
            }
            assertEquals("puzzle " + i, 2, status);
        }
    }
}
