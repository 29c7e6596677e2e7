import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import D3.FigureController;

// The 3-D battle scene: the taking piece walks up to the taken one and strikes it down
// (phase 2, then back to the board), or after checkmate the winning king strikes down
// the other one (phase 1, then back to the main menu). phase 0: no scene.
public final class Board {
	// the scene being played; TrailRenderer draws with its layout
	public static Board scene;

	// the camera of the scene
	public FigureLayout layout;
	/**
	 * Set before begin runs, so it holds the scene kind even when the models failed to load and
	 * nothing is shown.
	 */
	public int phase;

	// frames of the fight
	static final int HIT = 22;
	/**
	 * CAPTURE_LENGTH runs HIT (22) and the victim's whole fall, which ends at key 56.
	 * CLOSING_LENGTH also leaves room for the three cheers at CHEER, CHEER + 6 and CHEER + 12 (44,
	 * 50, 56).
	 */
	static final int CAPTURE_LENGTH = 60;
	static final int CLOSING_LENGTH = 84;
	static final int CHEER = 44;

	// camera distance during the fight and when the zoom begins; the camera looks down a little
	static final int NEAR = 12000;
	/**
	 * The zoom moves the camera from FAR in to NEAR.
	 */
	static final int FAR = 48000;
	/**
	 * Micro3D angles use 4096 for a full turn, so 160 is about 14 degrees.
	 */
	static final int TILT = 160;

	// one model for each piece, in the order of strings 0..5 (King, Queen, Bishop, Knight, Rook, Pawn)
	static final String[] MODELS = { "/D3/king.mbac", "/D3/queen.mbac", "/D3/bishop.mbac",
			"/D3/knight.mbac", "/D3/rook.mbac", "/D3/pawn.mbac" };

	// keys of frame, x, y, z (y grows downwards, the ground is y = 0)
	static final int[] ATTACKER_PATH = { 0, -1600, 0, 0, 16, -200, 0, 0, 36, -200, 0, 0, 48, -500, 0, 0 };
	/**
	 * The victim stands until HIT, is thrown up to y = -500 by frame 30, and lands at frame 38. By
	 * frame 56 it has sunk to y = 1400, below the ground.
	 */
	static final int[] VICTIM_PATH = { 0, 400, 0, 0, 22, 400, 0, 0, 30, 900, -500, 0, 38, 1100, 0, 0,
			56, 1100, 1400, 0 };
	/**
	 * A single key, so the crash sparks stay at one fixed point.
	 */
	static final int[] HIT_PATH = { 0, 450, -650, 0 };

	private int width;
	private int height;

	private Graphics3D g3d;
	private Effect3D effect;
	private FigureLayout figureLayout;
	private AffineTrans camera;
	private AffineTrans model;
	private AffineTrans placed;
	private Vector3D xAxis;
	private Vector3D yAxis;
	private Vector3D zero;
	private Vector3D chest;
	private Vector3D above;

	private Figure[] models;
	private Texture skin;
	private ParticleEmitter crash;
	private ParticleEmitter jet;
	private ParticleEmitter cheerX;
	private ParticleEmitter cheerZ;
	private ParticleEmitter cheerBack;
	private TrailRenderer trail;

	private FigureController attacker;
	private FigureController victim;
	private FigureController hitPoint;

	private Figure attackerFigure;
	private Figure victimFigure;
	private String attackerText;
	private String victimText;

	private int frame;
	private int length;
	private int zoomFrames;
	private boolean ready;
	private boolean running;

	public Board(GameCanvas canvas) {
		// Set first, because TrailRenderer reaches this scene's layout through this field.
		scene = this;
		width = canvas.getWidth();
		height = canvas.getHeight();
		layout = new FigureLayout();
		layout.setCenter(width / 2, height / 2);
		// layout holds the camera alone. figureLayout holds camera times model for each figure, so
		// both need the same projection.
		layout.setPerspective(128, 32767, 152);
		figureLayout = new FigureLayout();
		figureLayout.setCenter(width / 2, height / 2);
		figureLayout.setPerspective(128, 32767, 152);
		camera = new AffineTrans();
		model = new AffineTrans();
		placed = new AffineTrans();
		// Axes are unit vectors in Micro3D fixed point, where 4096 is 1.0.
		xAxis = new Vector3D(4096, 0, 0);
		yAxis = new Vector3D(0, 4096, 0);
		zero = new Vector3D(0, 0, 0);
		chest = new Vector3D(0, -400, 0);
		above = new Vector3D(0, -900, 0);
		g3d = new Graphics3D();
		effect = new Effect3D();
		attacker = new FigureController(ATTACKER_PATH);
		victim = new FigureController(VICTIM_PATH);
		hitPoint = new FigureController(HIT_PATH);
		// Must stay above zero, since renderFrame divides by it.
		zoomFrames = 40;
		try {
			load(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// every file of the scene, read once
	private void load(GameCanvas canvas) throws Exception {
		skin = new Texture("/D3/piece.bmp", true);
		models = new Figure[MODELS.length];
		for (int i = 0; i < MODELS.length; i++) {
			models[i] = new Figure(MODELS[i]);
			models[i].setTexture(skin);
		}
		trail = new TrailRenderer("/trail.txt");
		crash = new ParticleEmitter("/CrashConScript.txt", canvas, zero);
		jet = new ParticleEmitter("/jetScript.txt", canvas, zero);
		cheerX = new ParticleEmitter("/PositiveX.txt", canvas, zero);
		cheerZ = new ParticleEmitter("/PositiveZ.txt", canvas, zero);
		cheerBack = new ParticleEmitter("/NegativeZ.txt", canvas, zero);
		ready = true;
	}

	// the capture scene
	public final void showBattleInfo(String attackerPiece, String attackerColour, String victimPiece,
			String victimColour) {
		phase = 2;
		begin(attackerPiece, attackerColour, victimPiece, victimColour, CAPTURE_LENGTH);
	}

	// the closing scene after checkmate: the winner's king and the loser's
	public final void start(String winnerColour, String loserColour) {
		phase = 1;
		// String 0 is the king's name, so pieceIndex maps it to model 0.
		String king = TextRenderer.getString(0);
		begin(king, winnerColour, king, loserColour, CLOSING_LENGTH);
	}

	private void begin(String attackerPiece, String attackerColour, String victimPiece, String victimColour,
			int frames) {
		// Ends the emitters of any earlier scene before the new one starts.
		stop();
		if (!ready) {
			return;
		}
		attackerFigure = models[pieceIndex(attackerPiece)];
		victimFigure = models[pieceIndex(victimPiece)];
		attackerText = caption(attackerColour, attackerPiece);
		victimText = caption(victimColour, victimPiece);
		frame = 0;
		length = frames;
		// Puts both figures at their first keys, because renderFrame draws them during the zoom
		// before drawFrame ever runs.
		attacker.update(0);
		victim.update(0);
		running = true;
	}

	private static int pieceIndex(String piece) {
		// Only names 0..4 are compared; any other name, the pawn's included, gets the pawn model.
		// The language strings must be loaded first.
		for (int i = 0; i < 5; i++) {
			if (piece.equals(TextRenderer.getString(i))) {
				return i;
			}
		}
		return 5;
	}

	private static String caption(String colour, String piece) {
		StringBuffer text = new StringBuffer(colour);
		text.append(' ');
		text.append(piece);
		return text.toString();
	}

	public final void stop() {
		running = false;
		if (ready) {
			crash.finished = true;
			jet.finished = true;
			cheerX.finished = true;
			cheerZ.finished = true;
			cheerBack.finished = true;
		}
	}

	// the number of frames the zoom into the scene takes
	public final void setZoomFrames(int frames) {
		zoomFrames = frames;
	}

	// zoom frame `counter` (2 and up): the scene grows from the middle of the screen over
	// what is drawn already; clear blanks the screen first
	public final void renderFrame(Graphics g, boolean clear, int counter) {
		if (!running) {
			return;
		}
		// For example, with zoomFrames 40 and counter 22, step is 20: the window is half the
		// screen and the distance is 48000 - 36000 * 20 / 40 = 30000.
		int step = counter - 2;
		if (step > zoomFrames) {
			step = zoomFrames;
		}
		if (clear) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		int w = width * step / zoomFrames;
		int h = height * step / zoomFrames;
		g.setClip((width - w) / 2, (height - h) / 2, w, h);
		// drawScene fills its background only inside this clip, so the rest of the screen keeps
		// what was there.
		drawScene(g, FAR - (FAR - NEAR) * step / zoomFrames);
		// Reset before the captions so they are not cut by the zoom window.
		g.setClip(0, 0, width, height);
		drawCaptions(g);
	}

	// one frame of the fight; false once the scene is over
	public final boolean drawFrame(Graphics g) {
		// Frames 0..length-1 are drawn; after that, every call returns false.
		if (!running || frame >= length) {
			running = false;
			return false;
		}
		attacker.update(frame);
		victim.update(frame);
		// HIT matches the victim path key at 22, where the victim starts to fly.
		if (frame == HIT) {
			crash.trigger(zero);
			jet.trigger(chest);
		}
		if (phase == 1) {
			if (frame == CHEER) {
				cheerX.trigger(above);
			} else if (frame == CHEER + 6) {
				cheerZ.trigger(above);
			} else if (frame == CHEER + 12) {
				cheerBack.trigger(above);
			}
		}
		drawScene(g, NEAR);
		drawCaptions(g);
		frame++;
		return true;
	}

	private void drawScene(Graphics g, int distance) {
		g.setColor(0x000030);
		g.fillRect(0, 0, width, height);

		camera.setIdentity();
		camera.setRotation(xAxis, TILT);
		// Shifts the scene 500 units along y. m23 pushes it away from the eye by the given
		// distance.
		camera.m13 = 500;
		camera.m23 = distance;
		layout.setAffineTrans(camera);

		g3d.bind(g);
		// 1024 and 3072 are a quarter and three quarters of a turn, so the two figures face each
		// other.
		place(attackerFigure, attacker, 1024);
		place(victimFigure, victim, 3072);
		trail.updateSegment(frame);
		trail.render(g3d, effect);
		crash.render(frame, false, false, camera, g3d, effect, hitPoint);
		jet.render(frame, false, false, camera, g3d, effect, victim);
		cheerX.render(frame, false, false, camera, g3d, effect, attacker);
		cheerZ.render(frame, false, false, camera, g3d, effect, attacker);
		cheerBack.render(frame, false, false, camera, g3d, effect, attacker);
		g3d.flush();
		g3d.release(g);
	}

	// a figure at its controller's position, turned by angle about the upright axis
	private void place(Figure figure, FigureController controller, int angle) {
		model.setIdentity();
		model.setRotation(yAxis, angle);
		model.m03 = controller.getX();
		model.m13 = controller.getY();
		model.m23 = controller.getZ();
		// The figure's own transform is applied first, then the camera's.
		placed.mul(camera, model);
		figureLayout.setAffineTrans(placed);
		g3d.renderFigure(figure, 0, 0, figureLayout, effect);
	}

	private void drawCaptions(Graphics g) {
		// drawText selects font 0, so measureWidth and glyphHeight on the next line refer to font
		// 0.
		TextRenderer.drawText(attackerText, 2, 2, 1, g);
		TextRenderer.drawText(victimText, width - TextRenderer.measureWidth(victimText) - 2,
				4 + TextRenderer.glyphHeight, 1, g);
	}
}
