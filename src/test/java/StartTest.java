import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void reachesTheMainMenuThroughANewProfile() throws Exception {
		toMainMenu();
		assertEquals("AAAAA", GameCanvas.catalog.getSlotName(0));
	}
}
