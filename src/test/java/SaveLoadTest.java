/*
 * Saves games into the slots of a profile and loads them back. The saves carry over from test to
 * test in name order. game() renders the engine's pieces and the sprites on screen, with side,
 * mode and level, as one string, so a loaded game is compared whole with the saved one. medium and
 * later keep those strings between tests. Profile 0 gets the pause-menu save in slot 0, the quit
 * save in slot 1 and a save on the computer's turn in slot 2. A second profile's slot 0 must hold
 * only its own game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving a game into a slot of the profile from the pause menu or on quitting, and loading it from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameHarness {
	static String medium, later;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu();
	}

	/** The position as the engine and as the board on screen hold it, with the side to move, mode and level. */
	static String game() throws Exception {
		// held has two characters per square: the piece letter ('.' when empty) and '0' plus the
		// colour. A second-colour knight gives "N1".
		byte[] kind = (byte[]) field("spritePiece"), at = (byte[]) field("spriteSquare");
		byte[] colour = (byte[]) field(battle(), "colour"), piece = (byte[]) field(battle(), "piece");
		char[] shown = new char[64], held = new char[128];
		for (int i = 0; i < 64; i++) {
			shown[i] = '.';
			held[2 * i] = colour[i] < 0 ? '.' : "PNBRQK".charAt(piece[i]);
			held[2 * i + 1] = (char) ('0' + colour[i]);
		}
		// Sprites with a negative square are left out; each other sprite puts 'a' plus its piece
		// code on its square.
		for (int i = 0; i < at.length; i++) {
			if (at[i] >= 0) {
				shown[at[i]] = (char) ('a' + kind[i]);
			}
		}
		return new String(held) + " " + new String(shown) + " side " + field(battle(), "side") + " mode " + battle().getMode()
				+ "/" + battle().getSubMode() + " level " + battle().level;
	}

	/** New game, Classic, the level chosen with that many presses of right, the coin toss, then the board. */
	static void newClassic(int right) throws Exception {
		keys(new int[] { FIRE, FIRE });
		// The number of rights becomes the stored level index: 0, 1 and 2 in the tests below.
		for (int i = 0; i < right; i++) {
			press(RIGHT);
		}
		// The coin toss is left random, so waitForTurn may also wait out the computer's first
		// move.
		keys(new int[] { FIRE, FIRE, FIRE });
		waitForTurn();
	}

	/** The player moves from one square to another; the computer answers (GameHarness.move, then the wait for the turn). */
	public static int move(int from, int to) throws Exception {
		int code = GameHarness.move(from, to);
		waitForTurn();
		return code;
	}

	/** Main menu, Load game, then the slot given. */
	static void toLoadScreen(int slot) throws Exception {
		keys(new int[] { DOWN, FIRE });
		waitFor(23);
		for (int i = 0; i < slot; i++) {
			press(RIGHT);
		}
	}

	@Test
	public void a_emptySlotsSaySoAndLoadNothing() throws Exception {
		// Slot 2 of the empty profile: fire loads nothing and stays on state 23, and every slot
		// reads -1.
		toLoadScreen(2);
		assertEquals(Boolean.FALSE, field("hasSavedGames"));
		press(FIRE);
		assertEquals(23, state());
		for (int s = 0; s < 4; s++) {
			assertEquals(-1, SaveGame.getLevelIndex(0, s));
			assertEquals(-1, SaveGame.getEntryValue(0, s));
		}
		press(RIGHT_SOFT);
		waitFor(6);
	}

	@Test
	public void b_pauseMenuSaveFillsTheFirstSlotAndQuitSaveTheNext() throws Exception {
		newClassic(1);
		move(52, 44);
		// The clock of side 0 is set to 95 before saving, so c_ can see that it resumes from there
		// rather than from 0.
		BattleState.startClock((byte) 0, 95);
		medium = game();
		// Two ups wrap to entry 5, save. The slot then holds mode 0, level 1, names, an
		// eight-character date and a five-character time.
		keys(new int[] { RIGHT_SOFT, UP, UP, FIRE });
		assertEquals(Boolean.TRUE, field("autoSaved"));
		assertEquals(0, SaveGame.getModeIndex(0, 0));
		assertEquals(1, SaveGame.getLevelIndex(0, 0));
		assertEquals("CLASSIC", GameCanvas.catalog.getModeName(0, 0));
		assertEquals(TextRenderer.getString(42), GameCanvas.catalog.getLevelName(0, 0));
		assertEquals(8, GameCanvas.catalog.getDateText(0, 0).length());
		assertEquals(5, GameCanvas.catalog.getTimeText(0, 0).length());
		assertEquals(-1, SaveGame.getLevelIndex(0, 1));
		keys(new int[] { FIRE, RIGHT_SOFT });
		waitForTurn();
		move(51, 43);
		later = game();
		// One up reaches quit. Fire confirms, and fire on the first choice saves into slot 1
		// because slot 0 is taken.
		keys(new int[] { RIGHT_SOFT, UP, FIRE, FIRE });
		assertEquals(1, SaveGame.getLevelIndex(0, 1));
		press(FIRE);
		waitFor(6);
	}

	@Test
	public void c_loadGivesBackPositionSideModeLevelAndClock() throws Exception {
		toLoadScreen(0);
		assertEquals(Boolean.TRUE, field("hasSavedGames"));
		press(FIRE);
		waitForTurn();
		assertEquals(medium, game());
		// Read just after loading; a value of 95 up to 150 shows that the clock went on from the
		// saved 95.
		int clock = BattleState.getClock((byte) 0);
		move(51, 43);
		quit();
		assertEquals(1, SaveGame.getLevelIndex(0, 0));
		assertTrue("the clock goes on from " + clock, clock >= 95 && clock < 150);
	}

	@Test
	public void d_theGameSavedOnQuitLoadsFromTheSecondSlot() throws Exception {
		toLoadScreen(1);
		press(FIRE);
		waitForTurn();
		assertEquals(later, game());
		quit();
	}

	@Test
	public void e_theSavesOfTwoProfilesStayApart() throws Exception {
		GameCanvas.catalog.setSlotName("BBBBB", 1);
		// Switches the profile by hand; its load screen must report nothing saved.
		BattleState.selectedSlot = 1;
		toLoadScreen(0);
		assertEquals(Boolean.FALSE, field("hasSavedGames"));
		keys(new int[] { RIGHT_SOFT });
		waitFor(6);
		newClassic(2);
		String hard = game();
		// Save and close the message, then quit with the second choice, which adds no save, so
		// slot 1 stays empty.
		keys(new int[] { RIGHT_SOFT, UP, UP, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE });
		waitFor(6);
		assertEquals(2, SaveGame.getLevelIndex(1, 0));
		assertEquals(-1, SaveGame.getLevelIndex(1, 1));
		assertEquals(1, SaveGame.getLevelIndex(0, 0));
		assertEquals(1, SaveGame.getLevelIndex(0, 1));
		toLoadScreen(0);
		press(FIRE);
		waitForTurn();
		assertEquals(hard, game());
		quit();
		// Back to profile 0, whose slot 0 still loads medium.
		BattleState.selectedSlot = 0;
		toLoadScreen(0);
		press(FIRE);
		waitForTurn();
		assertEquals(medium, game());
		quit();
	}

	@Test
	public void f_aGameSavedOnTheComputersTurnGoesOnWithItsMove() throws Exception {
		newClassic(0);
		move(52, 44);
		press(RIGHT_SOFT);
		// With the pause menu open, the canvas and the engine are both set to the computer's turn,
		// so the save holds a position with the computer to move.
		GameCanvas.sideToMove = 6;
		battle().switchSide();
		String saved = game();
		// Saved as in e_, into the first free slot, 2, with level 0.
		keys(new int[] { UP, UP, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE });
		waitFor(6);
		assertEquals(0, SaveGame.getLevelIndex(0, 2));
		toLoadScreen(2);
		press(FIRE);
		waitForTurn();
		// After loading, the computer moves at once: one piece leaves a square and lands on
		// another, changing 2 to 4 of the engine's 128 characters. Square 44 holds the player's
		// pawn from 52, of the human's colour, and side is back to the human.
		int human = GameCanvas.flipped ? 0 : 1, changed = 0;
		for (int i = 0; i < 128; i++) {
			changed += saved.charAt(i) == game().charAt(i) ? 0 : 1;
		}
		assertTrue(changed >= 2 && changed <= 4);
		assertEquals(1, ((Number) field(battle(), "ply")).intValue());
		assertEquals(human, ((Number) field(battle(), "side")).intValue());
		assertEquals(human, ((byte[]) field(battle(), "colour"))[44]);
	}
}
