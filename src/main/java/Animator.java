import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one MIDI tune of the game. Where the phone cannot play it, it stays silent.
 */
public final class Animator {
	private Player player = null;

	public Animator(String path) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			// Prefetching now lets start() begin without delay.
			player.prefetch();
		} catch (Exception e) {
			// A player that was created but failed to realize or prefetch is closed to free it;
			// leaving it null turns every method into a no-op.
			if (player != null) {
				player.close();
			}
			player = null;
		}
	}

	// -1 plays the tune for ever
	public final void setLoopCount(int count) {
		if (player != null) {
			player.setLoopCount(count);
		}
	}

	public final void play() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
			}
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
	}

	public final boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}
}
