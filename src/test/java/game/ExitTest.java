/*
 * Checks the settings screen, the exit prompt and the more-games screen by pressing keys from the
 * main menu. A listener added to the emulator's Message class appends each message text it
 * receives to requests, which is how the test sees the request made on the way out. Vibration
 * support is switched on and the menus rebuilt before any row is picked, so the settings row is
 * offered. The option record must stay absent after settings and be written only when the
 * application ends.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import game.tile.Draw;
import game.tile.GameLoopCanvas;

/**
 * The settings keep the vibration choice, the exit prompt and the more-games
 * screen end the application and write the option record on the way out.
 */
public class ExitTest {

	/**
	 * Shared by the test: each message text the listener receives is appended here.
	 */
	static final Vector requests = new Vector();

	static void listen() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
	}

	@Test
	public void settingsThenExitPromptNoThenYesThenPortal() throws Exception {
		listen();
		toMainMenu();
		GameLoopCanvas.vibrationSupported = true; // the settings row is offered
		((GameScreen) canvas).initMenus();
		pick(3);
		assertEquals(9, state());
		press(RIGHT);
		assertFalse((Boolean) get(canvas, "vibrationOn"));
		press(LEFT);
		press(LEFT);
		assertFalse((Boolean) get(canvas, "vibrationOn"));
		press(SOFT_RIGHT);
		assertEquals(5, state());
		assertFalse("the choice is kept", SaveData.vibrationOn);
		assertNull("and written only on exit", Draw.loadBytes("option"));

		pick(6);
		assertEquals(33, state());
		int right = 0;
		// Scans columns 160 to 319 of the top 200 rows and counts pixels with high red and green
		// and low blue.
		for (int i = 0; i < 160 * 200; i++) {
			int p = pixel(160 + i % 160, i / 160);
			right += p >> 16 > 0xC0 && (p >> 8 & 0xFF) > 0xC0 && (p & 0xFF) < 0x80 ? 1 : 0; // the text's yellow
		}
		assertTrue("the prompt line is centred, not half off the left edge", right > 0);
		press(SOFT_LEFT);
		assertEquals("否 returns to the menu", 5, state());
		pick(6);
		press(SOFT_RIGHT);
		assertEquals("是 opens more games", (byte) 7, get(((GameScreen) canvas).promoScreen, "state"));
		press(FIRE);
		// Gives the exit time to reach the message hook before requests is read.
		Thread.sleep(500);
		assertTrue(requests.toString(), requests.toString().indexOf("http://portal.example/go") >= 0);
		assertArrayEquals("options saved on the way out", new byte[] {60, 0}, Draw.loadBytes("option"));
		assertNotSame("the application ended", GameMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
