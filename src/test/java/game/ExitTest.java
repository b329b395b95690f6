package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import game.tile.Draw;

/** Jobs 7 and 8: the exit prompt and the more-games screen end the application. */
public class ExitTest {

	static final Vector requests = new Vector();

	static void listen() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
	}

	@Test
	public void exitPromptNoThenYesThenPortal() throws Exception {
		listen();
		pick(5);
		assertEquals(33, state());
		press(SOFT_LEFT);
		assertEquals("否 returns to the menu", 5, state());
		pick(5);
		press(SOFT_RIGHT);
		assertEquals("是 opens more games", (byte) 7, get(((GameScreen) canvas).sceneManager, "state"));
		SaveData.soundOn = false;
		press(FIRE);
		Thread.sleep(500);
		assertTrue(requests.toString(), requests.toString().indexOf("http://portal.example/go") >= 0);
		assertArrayEquals("options saved on the way out", new byte[] {60, 0}, Draw.loadBytes("option"));
		assertNotSame("the application ended", GameMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
