/*
 * Plays each kind of game through the real screens in one game shared by every test, so state
 * carries over. The name order fixed by the annotation matters: the classic loss in a_ is the
 * count that b_ reads on the statistics screen. Every test ends back on the main menu (state 6)
 * through toMenuAfterTheEnd or quit, because the next test starts from there. Moves go through
 * GameHarness.move with squares from sq, and results are read from the engine with pieceAt and
 * from private canvas fields by reflection. waitForDialog and waitForTurn poll with time limits,
 * so a screen that never comes fails the test instead of hanging it.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each kind of game played through the screens from the main menu to its end, and the statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest extends GameHarness {
	/**
	 * Runs once for the class and creates the profile AAAAA, which the name checks below expect.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu();
	}

	@Test
	public void a_aClassicGameAgainstTheComputerEndsInCheckmate() throws Exception {
		keys(new int[] { FIRE, FIRE });
		assertEquals(100, number("dialogType"));
		// The dialog opened at choice 0, so three presses of right coming back to 0 show that its
		// three choices wrap round.
		keys(new int[] { RIGHT, RIGHT, RIGHT });
		assertEquals(0, number("dialogChoice"));
		classicAtEasyWithTheFirstMove();
		// the computer's moves at the easy level depend on its random numbers only
		set(battle(), "random", new Random(2));
		// These are the white moves of the fool's mate. With Random(2) the computer answers with
		// its queen, piece 4 of the second colour (code 4 + 6), on h4, and the end dialog of type
		// 9 follows.
		move(sq("f2"), sq("f3"));
		move(sq("g2"), sq("g4"));
		waitForDialog(9);
		assertEquals(4 + 6, pieceAt(sq("h4")));
		assertEquals(TextRenderer.getString(98) + " " + TextRenderer.getString(97), text("messageText"));
		toMenuAfterTheEnd();
		// The loss is counted in the catalog under 0, 0, which b_ then finds on the statistics
		// screen.
		assertEquals(1, GameCanvas.catalog.getLosses(0, 0));
	}

	@Test
	public void b_theStatisticsShowTheFinishedGame() throws Exception {
		// Two downs and a fire open the statistics, and the fires pick the first list and its
		// first entry. The first and third lines must each show the count 1 that a_ left.
		keys(new int[] { DOWN, DOWN, FIRE, FIRE, FIRE });
		waitFor(16);
		String[] lines = (String[]) field("statsLines");
		assertEquals(TextRenderer.getString(46) + " " + TextRenderer.getString(41), field("statsHeader"));
		assertEquals(TextRenderer.getString(49) + 1, lines[0]);
		assertEquals(TextRenderer.getString(51) + 1, lines[2]);
		// Each right soft steps back one screen, down to the main menu.
		keys(new int[] { RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT });
		waitFor(6);
	}

	@Test
	public void c_aSpeedGameEndsWhenAMoveTakesMoreThan180Seconds() throws Exception {
		// The first entry of the arcade menu is reached through the second entry of the new-game
		// menu; message 112 comes before the board.
		keys(new int[] { FIRE, DOWN, FIRE, FIRE, FIRE });
		assertEquals(TextRenderer.getString(112), text("messageText"));
		press(FIRE);
		waitForTurn();
		assertEquals(180, BattleState.getTimeLimit());
		// The limit per move is 180 seconds. Setting the clock of side 0 to 181 puts it one second
		// past the limit, so the timeout dialog (type 11) comes without a three-minute wait.
		BattleState.startClock((byte) 0, 181);
		waitForDialog(11);
		assertEquals("AAAAA " + TextRenderer.getString(97), text("panelTitle"));
		assertEquals(TextRenderer.getString(117), text("messageText"));
		toMenuAfterTheEnd();
		// This loss is counted under index 4, apart from the classic loss under index 0.
		assertEquals(1, GameCanvas.catalog.getLosses(4, 0));
	}

	@Test
	public void d_aSituationLoadsAndPlaysAgainstTheComputer() throws Exception {
		// Picks the second situation of the arcade's second list, whose position the resource
		// ARCADE_SITUATION_2.txt holds.
		keys(new int[] { FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE });
		assertEquals(TextRenderer.getString(113), text("messageText"));
		press(FIRE);
		waitForTurn();
		java.io.InputStream in = GamePlayTest.class.getResourceAsStream("/ARCADE_SITUATION_2.txt");
		// "\\A" matches only at the start of the input, so the whole resource is read as one
		// token. Rows 1 to 8 hold the board, one letter per square, and the first row is skipped.
		String[] rows = new java.util.Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().split("\n");
		in.close();
		for (int i = 0; i < 64; i++) {
			// indexOf gives 0..5 for upper case, 6..11 for lower case and -1 for any other
			// character, which matches pieceAt. For example, 'q' gives 10 and '.' gives -1.
			assertEquals("square " + i, "PNBRQKpnbrqk".indexOf(rows[1 + i / 8].charAt(i % 8)), pieceAt(i));
		}
		// 49 to 41 is one row down in the engine's numbering (49 - 8). A pawn of the first colour
		// (code 0) must stand there, and ply 2 shows the computer answered.
		move(49, 41);
		waitForTurn();
		assertEquals(0, pieceAt(41));
		assertEquals(2, ((Number) field(battle(), "ply")).intValue());
		quit();
	}

	@Test
	public void e_aSolvedPuzzleEndsInCheckmate() throws Exception {
		// Up from the first arcade entry would wrap to the third; two downs reach the same entry,
		// and the last fire takes the first item of its list.
		keys(new int[] { FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE });
		assertEquals("AAAAA Mate in one", text("messageText"));
		press(FIRE);
		// The move from 60 to 4 runs the whole length of a file and gives mate, so the end dialog
		// of type 9 opens as in a_.
		move(60, 4);
		waitForDialog(9);
		assertEquals(TextRenderer.getString(98) + " " + TextRenderer.getString(96), text("messageText"));
		toMenuAfterTheEnd();
	}

	@Test
	public void f_twoPlayersTurnTheBoardToTheSideToMove() throws Exception {
		// Up from the first entry wraps to the last entry of the new-game menu, whose screen is
		// state 15.
		keys(new int[] { FIRE, UP, FIRE });
		waitFor(15);
		press(FIRE);
		// Typing BOB over the default AAAAA leaves BOBAA, as asserted below.
		type("BOB");
		keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		waitFor(14);
		keys(new int[] { FIRE, FIRE, FIRE, FIRE });
		waitForTurn();
		assertEquals("AAAAA", text("playerOneName"));
		assertEquals("BOBAA", text("playerTwoName"));
		// 1.a4 e5 2.a5 b5 3.axb6 e.p. h6 4.f3 h5 5.g4 Qh4#
		String[] moves = { "a2a4", "e7e5", "a4a5", "b7b5", "a5b6", "h7h6", "f2f3", "h6h5", "g2g4", "d8h4" };
		for (int i = 0; i < moves.length; i++) {
			waitForTurn();
			boolean white = i % 2 == 0;
			// Board state and turn flag follow the side to move. With flipped false, a white move
			// shows state 34 with flag 0x20 set, and a black move shows 33 without it.
			assertEquals(white == GameCanvas.flipped ? 33 : 34, state());
			assertEquals(!white == GameCanvas.flipped, (GameCanvas.displayFlags & 0x20) != 0);
			if (i == 1) {
				// Save game stores no two-player game and does not say it did; the menu leaves the stack as it was
				String stack = stack();
				// Two ups from entry 0 wrap to entry 5 of the seven, and the fire there must mark
				// nothing as saved and fill no slot.
				press(RIGHT_SOFT);
				waitFor(2);
				assertEquals(0, canvas.menu.getSelectedIndex());
				keys(new int[] { UP, UP, FIRE });
				assertEquals(5, canvas.menu.getSelectedIndex());
				assertEquals(Boolean.FALSE, field("dirty"));
				assertEquals(Boolean.FALSE, field("autoSaved"));
				for (int slot = 0; slot < 4; slot++) {
					assertEquals(-1, SaveGame.getLevelIndex(BattleState.selectedSlot, slot));
				}
				press(RIGHT_SOFT);
				assertEquals(stack, stack());
			}
			move(sq(moves[i].substring(0, 2)), sq(moves[i].substring(2)));
			// After axb6 the pawn taken en passant must be gone from the engine and from all 32
			// sprite squares, and the capturing pawn must be drawn on b6.
			if (i == 4) {
				waitForTurn();
				assertEquals(-1, pieceAt(sq("b5")));
				assertDrawnOn(sq("b6"));
				byte[] squares = (byte[]) field("spriteSquare");
				for (int j = 0; j < 32; j++) {
					assertTrue(squares[j] != sq("b5"));
				}
			}
		}
		waitForDialog(9);
		// Black mates with Qh4, and flipped decides which of the two names stands for black.
		assertEquals((GameCanvas.flipped ? "BOBAA" : "AAAAA") + " " + TextRenderer.getString(96), text("messageText"));
		toMenuAfterTheEnd();
		// Each of the two players, 0 and 1, gets the opposite result under index 9.
		assertEquals(1, GameCanvas.flipped ? GameCanvas.catalog.getLosses(9, 0) : GameCanvas.catalog.getWins(9, 0));
		assertEquals(1, GameCanvas.flipped ? GameCanvas.catalog.getWins(9, 1) : GameCanvas.catalog.getLosses(9, 1));
	}

	@Test
	public void g_aPawnTakingEnPassantIsDrawnOnItsNewSquare() throws Exception {
		keys(new int[] { FIRE, FIRE });
		classicAtEasyWithTheFirstMove();
		set(battle(), "random", new Random(3));
		// 1.e4 a6 2.e5 f5 3.exf6 e.p.
		move(sq("e2"), sq("e4"));
		// With Random(3) the computer's second answer puts its pawn (code 6) on f5 beside e5, so
		// the diagonal move to the empty f6 takes it en passant.
		move(sq("e4"), sq("e5"));
		waitForTurn();
		assertEquals(6, pieceAt(sq("f5")));
		move(sq("e5"), sq("f6"));
		// the battle scene holds back the computer's answer, which takes the pawn
		waitFor(35);
		assertEquals(0, pieceAt(sq("f6")));
		// While the scene (state 35) holds, the engine already has the first colour's pawn (code
		// 0) on f6, and its sprite is drawn there.
		assertDrawnOn(sq("f6"));
		assertEquals(35, state());
		waitForTurn();
		quit();
	}

	@Test
	public void h_theLevelDialogAfterAPromotionToABishopStartsAtEasy() throws Exception {
		// Same path as f_ but without typing, so the default name is kept.
		keys(new int[] { FIRE, UP, FIRE });
		waitFor(15);
		press(FIRE);
		waitFor(14);
		keys(new int[] { FIRE, FIRE, FIRE, FIRE });
		// 1.a4 b5 2.axb5 a6 3.bxa6 Bb7 4.axb7 Nc6 5.bxa8=B
		String[] moves = { "a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "b8c6", "b7a8" };
		for (int i = 0; i < moves.length; i++) {
			// No wait between moves: GameHarness.move waits for each turn itself.
			move(sq(moves[i].substring(0, 2)), sq(moves[i].substring(2)));
		}
		// The last move takes the rook on a8 on the last rank, so the piece dialog of type 3 opens
		// once the battle scene ends.
		waitForDialog(3);
		while (GameCanvas.inBattle) {
			Thread.sleep(20);
		}
		// while the piece is chosen, the board takes no key: the cursor on the edge is not moved inwards
		int cursor = number("cursorSquare");
		// The key would move the cursor off its edge row towards the middle, taking the turned
		// board (flag 0x20) into account.
		press((cursor / 8 == 0) != ((GameCanvas.displayFlags & 0x20) != 0) ? DOWN : UP);
		assertEquals(cursor, number("cursorSquare"));
		// The third choice, engine code 2, is the bishop.
		keys(new int[] { RIGHT, RIGHT, RIGHT, FIRE });
		waitForTurn();
		assertEquals(2, pieceAt(sq("a8")));
		quit();
		// A new classic game's level dialog must open at choice 0 again, not where the promotion
		// dialog was left.
		keys(new int[] { FIRE, FIRE });
		assertEquals(100, number("dialogType"));
		assertEquals(0, number("dialogChoice"));
		classicAtEasyWithTheFirstMove();
		quit();
	}

	/** The piece on the square is drawn on it. */
	static void assertDrawnOn(int square) throws Exception {
		// Finds the first sprite slot placed on the square. Its pixel x must equal the square's
		// column x, and its y must equal the y of row square / 8.
		byte[] squares = (byte[]) field("spriteSquare");
		int slot = 0;
		while (squares[slot] != square) {
			slot++;
		}
		assertEquals(((short[]) field("squareScreenX"))[square], ((int[]) field("spriteX"))[slot]);
		assertEquals(((short[]) field("rowY"))[square / 8], ((int[]) field("spriteY"))[slot]);
	}

	/** Quits the game from the pause menu, without saving. */
	static void toMenuAfterTheEnd() throws Exception {
		// Presses fire every 200 ms, taking the end dialogs one by one, until the main menu (state
		// 6) returns or 30 seconds pass.
		long end = System.currentTimeMillis() + 30000;
		while (state() != 6) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the main menu did not come back; the state is " + state());
			}
			press(FIRE);
			Thread.sleep(200);
		}
		waitFor(6);
	}

	/**
	 * Polls every 20 ms for at most 20 seconds. Unlike waitFor, it adds no settling pause once the
	 * dialog shows.
	 */
	static void waitForDialog(int type) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (number("dialogType") != type) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("dialog " + type + " not shown; the state is " + state());
			}
			Thread.sleep(20);
		}
	}

	static String text(String name) throws Exception {
		return (String) field(name);
	}
}
