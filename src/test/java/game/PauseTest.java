package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** In a game, hiding the application shows 暂停, and behind it the in-game menu opens. */
public class PauseTest {

	@Test
	public void hidingInPlayPausesAndOpensInGameMenu() throws Exception {
		GameController c = newGame();
		assertEquals(2, c.getState());
		hide();
		show();
		frames(3);
		GameScreen screen = (GameScreen) canvas;
		assertTrue((Boolean) get(screen, "suspended"));
		assertTrue("in-game menu", screen.paused);
		press(SOFT_RIGHT);
		assertFalse((Boolean) get(screen, "suspended"));
		assertTrue(screen.paused);
		press(SOFT_RIGHT);
		assertFalse("soft-right closes the menu", screen.paused);
		assertEquals(2, c.getState());
	}
}
