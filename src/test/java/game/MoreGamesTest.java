package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games asks the platform for the portal, then the application ends. */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensPortalAndEnds() throws Exception {
		ExitTest.listen();
		toMainMenu();
		assertSame(GameMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
		pick(2);
		Thread.sleep(500);
		assertTrue(ExitTest.requests.toString().indexOf("http://portal.example/go") >= 0);
		assertNotSame(GameMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
