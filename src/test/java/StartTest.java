/*
 * Tests the start screen by key presses and reads the game's state back after each step. The class
 * setup saves a profile named BBBBB in slot 1 before any test runs. NAME_ASCENDING makes the tests
 * run in the order a, b, c, d. Each test starts from the screen the one before it left, so
 * renaming or reordering them breaks the chain.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the profile screen as a new user meets it, then a second player for a two-player game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
	/**
	 * Runs once before every test; slot 1 is named and saved before the two FIRE presses, so the
	 * profile screen already has a used slot.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		// a profile kept from an earlier game
		GameCanvas.catalog.setSlotName("BBBBB", 1);
		GameCanvas.catalog.saveRecord(1);
		keys(new int[] { FIRE, FIRE });
	}

	/**
	 * The casts throw ClassCastException if the named field holds another type.
	 */
	private static Menu profiles() throws Exception {
		return (Menu) field("dialogView");
	}

	private static boolean asking() throws Exception {
		return ((Boolean) field("selecting")).booleanValue();
	}

	/**
	 * Only RIGHT_SOFT then FIRE deletes the profile. Two RIGHT_SOFT presses, or RIGHT_SOFT, DOWN,
	 * FIRE, keep BBBBB. After the delete, both the stored and the shown selection are back at slot
	 * 0.
	 */
	@Test
	public void a_aUsedProfileIsDeletedOnlyOnYes() throws Exception {
		press(DOWN);
		assertEquals(1, BattleState.selectedSlot);
		assertEquals(TextRenderer.getString(85), profiles().rightLabel);
		keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
		assertFalse(asking());
		keys(new int[] { RIGHT_SOFT, DOWN, FIRE });
		assertFalse(asking());
		assertEquals("BBBBB", GameCanvas.catalog.getSlotName(1));
		keys(new int[] { RIGHT_SOFT, FIRE });
		assertFalse(asking());
		assertNull(GameCanvas.catalog.getSlotName(1));
		assertEquals(0, BattleState.selectedSlot);
		assertEquals(0, profiles().getSelectedIndex());
	}

	/**
	 * Relies on test a leaving slot 0 selected and empty.
	 */
	@Test
	public void b_anEmptySlotOpensTheNameEntryAndBackLeavesItEmpty() throws Exception {
		assertEquals(TextRenderer.getString(23), profiles().leftLabel);
		press(RIGHT_SOFT);
		assertFalse(asking());
		press(FIRE);
		assertEquals(2, ((Number) field("menuCursor")).intValue());
		assertEquals("AAAAA", field("dialogText"));
		press(RIGHT_SOFT);
		assertEquals(1, ((Number) field("menuCursor")).intValue());
		assertNull(GameCanvas.catalog.getSlotName(0));
		assertEquals(2, ((Number) field("menuState")).intValue());
	}

	/**
	 * The expected name KINGA is the typed KING plus the fifth A kept from the AAAAA default
	 * checked in test b.
	 */
	@Test
	public void c_aNewProfileKeepsItsNameColourAndAvatarAndOpensTheMainMenu() throws Exception {
		press(FIRE);
		type("KING");
		keys(new int[] { DOWN, RIGHT, RIGHT, DOWN, LEFT, DOWN, FIRE });
		waitFor(6);
		assertEquals("KINGA", GameCanvas.catalog.getSlotName(0));
		assertEquals(2, GameCanvas.catalog.getSlotColor(0));
		assertEquals(ProfileStore.avatarCount - 1, GameCanvas.catalog.getSlotAvatar(0));
		assertEquals(0, BattleState.selectedSlot);
		assertEquals(TextRenderer.getString(6), items()[0]);
	}

	/**
	 * Five spaces are stored unchanged as slot 1's name.
	 */
	@Test
	public void d_twoPlayersMakeTheSecondPlayerEvenWithABlankName() throws Exception {
		keys(new int[] { FIRE, UP, FIRE });
		waitFor(15);
		Menu players = (Menu) field("infoView");
		assertEquals(0, players.getSelectedIndex());
		press(FIRE);
		type("     ");
		keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		waitFor(14);
		assertEquals(1, BattleState.targetSlot);
		assertEquals("     ", GameCanvas.catalog.getSlotName(1));
		assertEquals(TextRenderer.getString(16), items()[1]);
		press(FIRE);
		waitFor(7);
		assertEquals(2, ((Number) field("setupStep")).intValue());
	}
}
