import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import D3.FigureController;

/**
 * The 3-D battle scene when a piece is taken, and after checkmate.
 * The tests run in name order on one game: the checkmate ends at the main menu, where the captures begin.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleSceneTest extends GameHarness {
	/**
	 * One game runs through every test in this class, so the harness is started and brought to the
	 * main menu only once.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu();
	}

	@Test
	public void a_closingSceneAfterCheckmateLeadsToTheMainMenu() throws Exception {
		// Arcade, Puzzle 4: the knight on e5 mates on f7
		keys(new int[] { FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE });
		// The menu keys end on the board of the first side. State 33 has to be on top before the
		// cursor is moved.
		waitFor(33);
		int knight = move(28, 13);
		until("the checkmate dialog", 10000, new Check() { boolean ok() throws Exception {
			// Fire is pressed only after the checkmate dialog has reached the last frame of its
			// animation, frameCounts[41] - 1.
			return ((Number) field("dialogType")).intValue() == 9
					&& ((Number) field("animationFrame")).intValue() == ((byte[]) field("frameCounts"))[41] - 1; } });
		press(FIRE);
		until("the closing scene", 5000, new Check() { boolean ok() { return GameCanvas.inBattle && canvas.game.phase == 1; } });
		// The closing scene names the winner first. colour reads only whether the canvas code is 6
		// or more.
		assertEquals("the winner's king comes first", colour(knight) + " " + TextRenderer.getString(0), scene("attackerText"));
		until("the main menu", 15000, new Check() { boolean ok() { return state() == 6 && !GameCanvas.inBattle; } });
		// A frame equal to CLOSING_LENGTH shows the scene played to its end and was not cut short.
		assertEquals(Board.CLOSING_LENGTH, ((Number) scene("frame")).intValue());
		// The main menu sits at stack depth 2, where toMainMenu left it.
		assertEquals(2, canvas.stackTop);
	}

	@Test
	public void b_captureSceneRunsToItsEndAndComesBackToTheBoard() throws Exception {
		// Arcade, Situation 2: the pawn on f4 takes the one on e5
		keys(new int[] { FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE });
		waitFor(33);
		// The second army is counted before the capture, so the test can check that it loses
		// exactly one piece.
		int black = count(1);
		int pawn = move(37, 28);
		until("the capture scene", 5000, new Check() { boolean ok() { return GameCanvas.inBattle && canvas.game.phase == 2; } });
		String pawnName = TextRenderer.getString(5);
		assertEquals(colour(pawn) + " " + pawnName, scene("attackerText"));
		// The victim belongs to the other army. Code 6 stands for any piece of the second army and
		// 0 for any piece of the first.
		assertEquals(colour(pawn < 6 ? 6 : 0) + " " + pawnName, scene("victimText"));
		until("the end of the scene", 15000, new Check() { boolean ok() { return !GameCanvas.inBattle; } });
		assertEquals(Board.CAPTURE_LENGTH, ((Number) scene("frame")).intValue());
		toBoard();
		assertEquals(black - 1, count(1));
		// The square moved from is empty, and the square moved to still holds the pawn.
		assertEquals(-1, pieceAt(37));
		assertTrue(pieceAt(28) >= 0);
		assertBoardShowsPosition();
	}

	@Test
	public void c_fireKeySkipsTheCaptureScene() throws Exception {
		int black = count(1);
		int[] capture = findCapture();
		move(capture[0], capture[1]);
		until("the zoom into the scene", 5000, new Check() { boolean ok() {
			// A battleFrame above 1 shows the scene has started running before fire is pressed to
			// skip it.
			return GameCanvas.inBattle && canvas.game.phase == 2 && GameCanvas.battleFrame > 1; } });
		press(FIRE);
		// the skipped scene lets the computer answer at once, with a scene of its own if it takes a piece
		until("the skip", 1000, new Check() { boolean ok() { return !GameCanvas.inBattle || state() != 35; } });
		// A frame below CAPTURE_LENGTH shows the scene was cut short.
		assertTrue(((Number) scene("frame")).intValue() < Board.CAPTURE_LENGTH);
		toBoard();
		assertEquals(black - 1, count(1));
		assertBoardShowsPosition();
	}

	@Test
	public void d_eachSparkIsTurnedAsItsEmitterTurnsIt() throws Exception {
		// the sparks of the cheer stand up: their emitter turns each one about the x axis before the camera
		Vector3D zero = new Vector3D(0, 0, 0);
		ParticleEmitter cheer = new ParticleEmitter("/PositiveX.txt", canvas, zero);
		cheer.trigger(zero);
		AffineTrans camera = new AffineTrans();
		camera.setIdentity();
		// Rendering once makes the emitter lay out the spark, so its transform can be read
		// afterwards.
		cheer.render(0, false, false, camera, new Graphics3D(), new Effect3D(), new FigureController(new int[] { 0, 0, 0, 0 }));
		// This builds the same turn about the x axis that the emitter should apply. Only m12 and
		// m21 are compared.
		AffineTrans turn = new AffineTrans();
		turn.setIdentity();
		turn.setRotation(new Vector3D(-4096, 0, 0), 284);
		AffineTrans drawn = (AffineTrans) field(field(cheer, "layout"), "trans");
		// the spark is drawn at half size
		assertEquals(turn.m12 >> 1, drawn.m12);
		assertEquals(turn.m21 >> 1, drawn.m21);
	}

	static abstract class Check {
		abstract boolean ok() throws Exception;
	}

	/**
	 * Polls every 5 ms. On timeout the failure reports the state and the scene phase, to show
	 * where the game stopped.
	 */
	static void until(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail(what + " not reached; state " + state() + ", phase " + canvas.game.phase);
			}
			Thread.sleep(5);
		}
	}

	/** Waits until the scenes are over and the player may move again. */
	static void toBoard() throws Exception {
		until("the player's turn", 30000, new Check() { boolean ok() throws Exception {
			return !GameCanvas.inBattle && canvas.stackTop == 2 && state() == 33
					&& ((Number) field("sideToMove")).intValue() == 0; } });
		// A further 300 ms passes after the turn appears before the caller acts.
		Thread.sleep(300);
	}

	/** The army colour the scene names for a piece of that canvas code. */
	static String colour(int code) throws Exception {
		// Canvas codes 6 and above belong to player two, and all lower codes belong to player one.
		return ProfileStore.getArmyColorName(((Number) field(code >= 6 ? "playerTwoColor" : "playerOneColor")).byteValue());
	}

	static Object scene(String name) throws Exception {
		return field(canvas.game, name);
	}

	/** The engine's position through command 5: 64 entries of colour * 8 + piece, -1 for empty. */
	static int[] position() throws Exception {
		byte[] b = ((BattleState) field("battle")).moveBuffer;
		// Command 5 is written into the engine's own buffer, so whatever the last command left
		// there is replaced.
		b[0] = 5;
		((BattleState) field("battle")).process();
		int[] board = new int[64];
		for (int i = 0; i < 64; i++) {
			board[i] = -1;
		}
		// There are two lists of 32 bytes, at 1 and at 33. Each holds (square, piece) pairs and
		// ends at the first negative square. (list - 1) / 4 gives 0 for the first army and 8 for
		// the second, so a piece 5 of the second army is stored as 13.
		for (int list = 1; list < 65; list += 32) {
			for (int i = list; i < list + 32 && b[i] >= 0; i += 2) {
				board[b[i]] = (list - 1) / 4 + b[i + 1];
			}
		}
		return board;
	}

	/** The canvas's board has a piece on just the squares where the engine has one. */
	static void assertBoardShowsPosition() throws Exception {
		int[] board = position();
		byte[] squares = (byte[]) field("spriteSquare");
		int shown = 0;
		for (int slot = 0; slot < 32; slot++) {
			// Slots whose square lies outside 0..63 are not on the board, so they are not counted.
			if (squares[slot] >= 0 && squares[slot] < 64) {
				assertTrue("a piece shown on the empty square " + squares[slot], board[squares[slot]] >= 0);
				shown++;
			}
		}
		assertEquals(count(0) + count(1), shown);
	}

	static int count(int colour) throws Exception {
		int[] board = position();
		int n = 0;
		for (int i = 0; i < 64; i++) {
			if (board[i] >= 0 && board[i] / 8 == colour) {
				n++;
			}
		}
		return n;
	}

	/** A move of the first army that takes a piece other than the king, from the engine's move lists. */
	static int[] findCapture() throws Exception {
		int[] board = position();
		BattleState battle = (BattleState) field("battle");
		for (int from = 0; from < 64; from++) {
			// Only codes 0..7, the first army, are tried as movers.
			if (board[from] < 0 || board[from] >= 8) {
				continue;
			}
			battle.moveBuffer[0] = 1;
			battle.moveBuffer[1] = (byte) from;
			battle.process();
			// Command 1 answers the number of targets in moveBuffer[1] and the targets themselves
			// from moveBuffer[2] on.
			for (int i = 0; i < battle.moveBuffer[1]; i++) {
				int to = battle.moveBuffer[i + 2];
				// 13 is the second army's king (8 + 5), which this search leaves out.
				if (board[to] >= 8 && board[to] != 13) {
					return new int[] { from, to };
				}
			}
		}
		throw new AssertionError("no capture on the board");
	}
}
