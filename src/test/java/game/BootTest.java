package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Boot to the main menu on both boot paths, and move over the menu rows. */
public class BootTest {

	@Test
	public void bootsThroughSplashOrLogoToMainMenu() throws Exception {
		boot();
		// Vibration on (no option record): the splash animation.
		assertTrue(SaveData.vibrationOn);
		assertEquals(30, state());
		assertTrue("loading bar", until(4, 400));
		assertTrue("main menu", until(5, 100));

		// Vibration off in the option record: the next start shows the logo sequence instead.
		SaveData.vibrationOn = false;
		SaveData.saveOptions();
		canvas = new GameScreen();
		GameMidlet.getInstance().showScreen(canvas);
		assertEquals(1, state());
		assertTrue("loading bar", until(4, 400));
		assertTrue("main menu", until(5, 100));
	}

	@Test
	public void mainMenuRowsAndCursor() throws Exception {
		boot();
		assertTrue(until(5, 600));
		press(DOWN);
		press(KEY_B);
		assertEquals(2, cursor());
		press(UP);
		assertEquals(1, cursor());
		press(UP);
		press(UP);
		assertEquals("wraps to the last row", 5, cursor());
	}

	private static int cursor() throws Exception {
		return ((game.tile.IndexRange) get(GameScreen.getInstance(), "mainMenu")).cursor;
	}
}
