/*
 * Walks every entry of the main menu in one game, in name order. Each test ends on the main menu
 * (state 6), and the first test reaches it from the sound question. Before any key is pressed, a
 * profile named CHESS with colour 1 is stored in slot 3. a_ loads that profile, and e_ edits it.
 * open counts downs from the first entry, and back checks that the screen returns with its first
 * item selected, so each open finds the selection where it expects. Texts are compared through s,
 * which fetches the game's own strings by index, not fixed words.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each screen of the main menu opens, answers its keys and goes back; the exit ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		// a profile kept from an earlier game
		GameCanvas.catalog.setSlotName("CHESS", 3);
		GameCanvas.catalog.setSlotColor((byte) 1, 3);
		// The record is stored before the profile screen is reached, so that screen lists it as a
		// kept profile.
		GameCanvas.catalog.saveRecord(3);
	}

	/** Opens the entry of the main menu below the first, then checks the state and the items. */
	private static void open(int downs, int state, String[] items) throws Exception {
		// The downs are counted from the selected entry, so this only holds when the main menu has
		// its first entry selected.
		assertEquals(6, state());
		for (int i = 0; i < downs; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(state);
		if (items != null) {
			assertArrayEquals(items, items());
		}
	}

	private static void back(int state) throws Exception {
		press(RIGHT_SOFT);
		waitFor(state);
		assertEquals(0, canvas.menu.getSelectedIndex());
	}

	private static String s(int index) {
		return TextRenderer.getString(index);
	}

	@Test
	public void a_choosingAKeptProfileOpensTheMainMenu() throws Exception {
		// From the sound question, three downs in the profile list reach slot 3. Its colour 1
		// becomes the first player's colour.
		keys(new int[] { FIRE, FIRE, DOWN, DOWN, DOWN, FIRE });
		waitFor(6);
		assertEquals(3, BattleState.selectedSlot);
		assertEquals(1, GameCanvas.playerOneColor);
		assertEquals("CHESS", GameCanvas.catalog.getSlotName(3));
		// Eight entries. String 91 sits between 11 and 12, so four downs reach the help texts, six
		// reach About and seven reach the exit.
		assertArrayEquals(new String[] { s(6), s(7), s(8), s(9), s(10), s(11), s(91), s(12) }, items());
	}

	@Test
	public void b_newGameOpensClassicArcadeAndTwoPlayersMenus() throws Exception {
		String[] games = { s(13), s(14), s(15) }, arcade = { s(16), s(26), s(25) };
		open(0, 8, games);
		press(DOWN);
		press(FIRE);
		waitFor(9);
		assertArrayEquals(arcade, items());
		// The arcade's second entry lists five items (state 11), the last numbered 5. Up from the
		// first entry wraps to the third, whose list (state 10) starts at 1.
		keys(new int[] { DOWN, FIRE });
		waitFor(11);
		assertEquals(5, items().length);
		assertEquals(s(26) + " 5", items()[4]);
		back(9);
		keys(new int[] { UP, FIRE });
		waitFor(10);
		assertEquals(s(25) + " 1", items()[0]);
		back(9);
		assertArrayEquals(arcade, items());
		back(8);
		assertArrayEquals(games, items());
		keys(new int[] { UP, FIRE });
		waitFor(15);
		// The two-player screen keeps its menu in infoView, not canvas.menu, so its four items are
		// read from there.
		Menu players = (Menu) field("infoView");
		assertEquals(4, ((String[]) field(players, "items")).length);
		back(8);
		back(6);
	}

	@Test
	public void c_loadWithoutSavedGamesGoesBack() throws Exception {
		// With no game saved, the load screen (23) opens with nothing to choose, and right soft
		// returns.
		open(1, 23, null);
		assertFalse(canvas.hasSavedGames);
		back(6);
	}

	@Test
	public void d_statisticsOpenTheirListsAndGoBackStepByStep() throws Exception {
		String[] one = { s(13), s(16), s(26) }, two = { s(13), s(16) };
		// All the statistics views share state 16, so each step back is checked by the items or
		// header, not by the state.
		open(2, 16, new String[] { s(93), s(15) });
		press(FIRE);
		assertArrayEquals(one, items());
		press(FIRE);
		assertEquals(s(46) + " " + s(41), field("statsHeader"));
		assertEquals(s(49) + "0", ((String[]) field("statsLines"))[0]);
		press(RIGHT);
		// Levels wrap among three headers: one right turns 41 into 42, and two lefts turn 42 into
		// 41 and then 43.
		assertEquals(s(46) + " " + s(42), field("statsHeader"));
		keys(new int[] { LEFT, LEFT });
		assertEquals(s(46) + " " + s(43), field("statsHeader"));
		back(16);
		assertArrayEquals(one, items());
		keys(new int[] { UP, FIRE });
		assertEquals(s(26), field("statsHeader"));
		assertEquals(s(26) + " 5 : 0", ((String[]) field("statsLines"))[4]);
		back(16);
		back(16);
		// The second statistics list holds two kinds of game, and the second one shows five lines.
		keys(new int[] { DOWN, FIRE });
		assertArrayEquals(two, items());
		keys(new int[] { DOWN, FIRE });
		assertEquals(s(16), field("statsHeader"));
		assertEquals(5, ((String[]) field("statsLines")).length);
		back(16);
		assertArrayEquals(two, items());
		back(16);
		back(6);
	}

	@Test
	public void e_optionsSwitchSoundAndBattlesEditTheProfileAndDeleteSaves() throws Exception {
		// The stack height before and after proves that the options and the profile editor leave
		// no screen behind.
		int top = canvas.stackTop;
		open(3, 24, new String[] { s(29), s(31), s(32), s(40) });
		// Each fire flips its entry and relabels it: sound goes on and then off, and battles go
		// off and then on again.
		keys(new int[] { DOWN, FIRE });
		assertTrue(GameCanvas.soundOn);
		assertEquals(s(30), items()[1]);
		keys(new int[] { FIRE, DOWN, FIRE });
		assertFalse(GameCanvas.soundOn);
		assertFalse(canvas.animations);
		assertEquals(s(33), items()[2]);
		press(FIRE);
		assertTrue(canvas.animations);
		// Two ups return to the first entry, the profile editor (state 25), showing CHESS; right
		// soft leaves it unchanged.
		keys(new int[] { UP, UP, FIRE });
		waitFor(25);
		assertEquals("CHESS", field("dialogText"));
		press(RIGHT_SOFT);
		waitFor(24);
		press(FIRE);
		waitFor(25);
		// D replaces the first letter, giving DHESS. Right on the next row moves the colour from 1
		// to 2, and both the catalog and the first player's colour take it.
		type("D");
		keys(new int[] { DOWN, RIGHT, DOWN, DOWN, FIRE });
		waitFor(24);
		assertEquals("DHESS", GameCanvas.catalog.getSlotName(3));
		assertEquals(2, GameCanvas.catalog.getSlotColor(3));
		assertEquals(2, GameCanvas.playerOneColor);
		assertEquals(top, canvas.stackTop);
		// Up wraps to the last entry. It sets editMode without editFlag, and right soft cancels
		// it. Fire, down and fire set editFlag and leave the mode.
		keys(new int[] { UP, FIRE });
		assertTrue(canvas.editMode);
		assertFalse(canvas.editFlag);
		press(RIGHT_SOFT);
		assertFalse(canvas.editMode);
		keys(new int[] { FIRE, DOWN, FIRE });
		assertTrue(canvas.editFlag);
		assertFalse(canvas.editMode);
		back(6);
		assertEquals(top, canvas.stackTop);
	}

	@Test
	public void f_howToPlayChessRulesAndAboutShowTheirTextAndGoBack() throws Exception {
		// The three text screens share menuScreen; for how-to-play, the highlighted lines must be
		// its section headings in order.
		int[] states = { 20, 19, 21 }, titles = { 10, 11, 91 };
		for (int i = 0; i < 3; i++) {
			open(4 + i, states[i], null);
			assertEquals(s(titles[i]), field(canvas.menuScreen, "title"));
			if (i == 0) {
				String[] lines = (String[]) field(canvas.menuScreen, "lines");
				boolean[] highlighted = (boolean[]) field(canvas.menuScreen, "highlighted");
				List<String> headings = new ArrayList<String>();
				for (int line = 0; line < lines.length; line++) {
					if (highlighted[line]) {
						headings.add(lines[line]);
					}
				}
				assertEquals(Arrays.asList("Classic", "Speed chess", "Situations", "Puzzles", "2 Players", "Game menu", "Profiles"), headings);
			}
			// The first two texts scroll one line per key; About is not scrolled.
			if (i < 2) {
				press(DOWN);
				assertEquals(1, ((Number) field(canvas.menuScreen, "scrollOffset")).intValue());
				press(UP);
				assertEquals(0, ((Number) field(canvas.menuScreen, "scrollOffset")).intValue());
			}
			back(6);
		}
	}

	@Test
	public void g_exitAsksAndEndsTheGameOnYes() throws Exception {
		// The exit dialog (18) starts on no, so both right soft and fire return to the menu.
		open(7, 18, null);
		assertFalse(((Boolean) field("confirmYes")).booleanValue());
		back(6);
		open(7, 18, null);
		press(FIRE);
		waitFor(6);
		open(7, 18, null);
		// Down and fire choose yes. Bit 4 of flags is cleared and spriteImages is null within 200
		// ms, showing the game has shut down.
		keys(new int[] { DOWN, FIRE });
		Thread.sleep(200);
		assertEquals(0, GameCanvas.flags & 4);
		assertNull(field("spriteImages"));
	}
}
