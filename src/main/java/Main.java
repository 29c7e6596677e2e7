import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it makes the game canvas and runs the game loop on its own thread.
 */
public final class Main extends MIDlet {
	public static Display display;
	private GameCanvas canvas = null;

	protected void startApp() {
		display = Display.getDisplay(this);

		// startApp comes again after a pause: the game goes on where it was
		if (canvas == null) {
			canvas = new GameCanvas(this);
			canvas.input = new InputHandler(canvas);
			new Thread(canvas).start();
		}
	}

	// the canvas stops its sounds and shows the pause menu itself when it is hidden
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// ends the game loop
		GameCanvas.flags &= ~4;
	}
}
