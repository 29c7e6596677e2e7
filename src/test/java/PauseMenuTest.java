/*
 * Tests each entry of the pause menu in one classic game at Easy in which the player moves first.
 * startGame records the board before and after e4 with the computer's answer, and the state stack
 * on the board. Every test must return to the board with that stack, so a test that leaves
 * something different breaks the tests after it. Entries are reached with choose, which opens the
 * menu with right soft and goes down to the given index before pressing fire.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a classic game against the computer, opened with the right soft key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameHarness {
	static String start, afterOneMove, stackOnTheBoard;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu();
		keys(new int[] { FIRE, FIRE });
		classicAtEasyWithTheFirstMove();
		start = board();
		move(sq("e2"), sq("e4"));
		waitForTurn();
		afterOneMove = board();
		stackOnTheBoard = stack();
	}

	/** The engine's position, a letter a square. */
	static String board() throws Exception {
		// Shifting pieceAt's -1..11 by one picks the letter: -1 gives '-', and 6, a pawn of the
		// second colour, gives 'p'.
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 64; i++) {
			s.append("-PNBRQKpnbrqk".charAt(pieceAt(i) + 1));
		}
		return s.toString();
	}

	static String label(int entry) throws Exception {
		return items()[entry];
	}

	@Test
	public void a_continueReturnsToTheSamePositionAndStack() throws Exception {
		// Ply 2 is the player's e4 plus the computer's answer.
		assertEquals(2, ((Number) field(battle(), "ply")).intValue());
		// Forty rounds of opening and closing must never change the stack. Entry 0 reads 36, its
		// label while flatView is false.
		for (int i = 0; i < 40; i++) {
			press(RIGHT_SOFT);
			waitFor(2);
			assertEquals(TextRenderer.getString(36), label(0));
			press(RIGHT_SOFT);
			assertEquals(stackOnTheBoard, stack());
		}
		waitForTurn();
		assertEquals(afterOneMove, board());
	}

	@Test
	public void b_theViewSwitchesTheBoardBetween2DAnd3D() throws Exception {
		// choose(0) already fires entry 0, switching to the flat view; the second fire switches
		// back.
		choose(0);
		assertTrue(canvas.flatView);
		assertEquals(TextRenderer.getString(35), label(0));
		press(FIRE);
		assertFalse(canvas.flatView);
		assertEquals(TextRenderer.getString(36), label(0));
		press(RIGHT_SOFT);
		waitForTurn();
		assertEquals(afterOneMove, board());
	}

	@Test
	public void c_theBattlesAndTheSoundGoOffAndOn() throws Exception {
		choose(1);
		assertFalse(canvas.animations);
		assertEquals(TextRenderer.getString(33), label(1));
		press(FIRE);
		assertTrue(canvas.animations);
		boolean sound = GameCanvas.soundOn;
		// Three downs from entry 1 reach entry 4, the sound. Its label is 30 with sound on and 31
		// with sound off, as in the options.
		keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		assertEquals(!sound, GameCanvas.soundOn);
		assertEquals(TextRenderer.getString(sound ? 31 : 30), label(4));
		press(FIRE);
		assertEquals(sound, GameCanvas.soundOn);
		press(RIGHT_SOFT);
		waitForTurn();
	}

	@Test
	public void d_undoAndRedoTakeBackTheMoveAndPlayItAgain() throws Exception {
		// d3 gives a second move to take back. Undo (entry 2, key '1') takes back both the
		// player's move and the answer, and redo (entry 3, key '3') replays them.
		move(sq("d2"), sq("d3"));
		waitForTurn();
		String afterTwoMoves = board();
		choose(2);
		waitForTurn();
		assertEquals(afterOneMove, board());
		assertEquals(stackOnTheBoard, stack());
		choose(3);
		waitForTurn();
		assertEquals(afterTwoMoves, board());
		assertEquals(stackOnTheBoard, stack());
		press('1');
		waitForTurn();
		assertEquals(afterOneMove, board());
		press('3');
		waitForTurn();
		assertEquals(afterTwoMoves, board());
		press('1');
		waitForTurn();
		assertEquals(afterOneMove, board());
		assertEquals(stackOnTheBoard, stack());
	}

	@Test
	public void e_saveKeepsTheGameInTheFirstFreeSlot() throws Exception {
		// Save (entry 5) fills slot 0 and shows message 92. Fire closes the message and leaves the
		// pause menu (state 2) open.
		choose(5);
		assertEquals(TextRenderer.getString(92), field("messageText"));
		assertTrue(SaveGame.getLevelIndex(BattleState.selectedSlot, (byte) 0) != -1);
		press(FIRE);
		assertEquals(2, state());
		press(RIGHT_SOFT);
		waitForTurn();
		assertEquals(afterOneMove, board());
	}

	@Test
	public void f_quitAsksAndGoesBackToTheMainMenu() throws Exception {
		// Quit asks first. Two downs and a fire cancel, staying in the menu. Fire, down and fire
		// take the second choice and return to the main menu.
		choose(6);
		assertTrue(((Boolean) field("confirming")).booleanValue());
		keys(new int[] { DOWN, DOWN, FIRE });
		assertFalse(((Boolean) field("confirming")).booleanValue());
		assertEquals(2, state());
		keys(new int[] { FIRE, DOWN, FIRE });
		waitFor(6);
	}
}
