/*
 * Plays a new game and works the pause menu of the left soft key: resuming, restarting from the
 * save, help and the return to the main menu, plus cursor wrapping and the confirm prompt. It
 * reads GameScreen's paused and confirmReturnToMenu flags, the controller state (2 while playing)
 * and the screen state (8 in play, 10 on help). Each test ends back on the main menu so the next
 * one starts from there.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.tile.IndexRange;

/** The in-game menu of the left soft key. Each test ends on the main menu. */
public class InGameMenuTest {

	@Test
	public void menuResumesRestartsHelpsAndReturnsToMainMenu() throws Exception {
		GameController c = newGame();
		GameScreen s = (GameScreen) canvas;
		assertEquals("soft-key mark of ui49.png in play", 0x40C0FF, pixel(5, 230));
		press(SOFT_LEFT);
		assertTrue(s.paused);
		press(FIRE);
		assertFalse("继续游戏", s.paused);
		assertEquals(2, c.getState());

		hold(LEFT, 20);
		assertEquals("hurt by the damage tile", 4, c.player.hp);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		// Waits up to 100 frames for the reload to reach play state 2.
		for (int i = 0; i < 100 && c.getState() != 2; i++) {
			frame();
		}
		assertFalse(s.paused);
		assertTrue(c.isAtLevel(1, 1));
		// Restart puts the player back at x 328 and restores the saved hp of 5 after the damage
		// tile took one.
		assertEquals("重新开始: back at the entry", 328, c.player.x);
		assertEquals("with the hp of the save", 5, c.player.hp);

		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("帮助", 10, state());
		press(SOFT_RIGHT);
		assertEquals("back to the game, its menu open", 8, state());
		assertTrue(s.paused);

		press(DOWN);
		press(FIRE);
		assertTrue("返回菜单 asks first", s.confirmReturnToMenu);
		press(SOFT_RIGHT);
		assertFalse(s.confirmReturnToMenu);
		assertTrue(s.paused);
		// The first fire opens the prompt again from the same row, the second accepts it.
		press(FIRE);
		press(FIRE);
		assertTrue(toMainMenu());
		assertTrue("the level is dropped", c.isAtLevel(0, 0));
		assertFalse(s.paused);
	}

	@Test
	public void arrowWrapsConfirmHoldsItSoftRightCloses() throws Exception {
		GameController c = newGame();
		GameScreen s = (GameScreen) canvas;
		press(SOFT_LEFT);
		press(UP);
		// Up from the first row wraps to row 3 and down from it back to 0, so the menu has four
		// rows.
		assertEquals(3, cursor());
		press(DOWN);
		assertEquals(0, cursor());
		press(UP);
		press(FIRE);
		assertTrue(s.confirmReturnToMenu);
		press(DOWN);
		assertEquals("up/down do nothing while asking", 3, cursor());
		press(SOFT_RIGHT);
		// The first soft-right cancels the prompt, the second closes the menu.
		press(SOFT_RIGHT);
		assertFalse("soft-right closes the menu", s.paused);
		assertEquals(2, c.getState());
		int x = c.player.x;
		hold(RIGHT, 5);
		assertTrue("play goes on", c.player.x > x);

		press(SOFT_LEFT);
		press(UP);
		press(FIRE);
		press(FIRE);
		assertTrue(toMainMenu());
	}

	private static int cursor() throws Exception {
		return ((IndexRange) get(canvas, "pauseMenu")).cursor;
	}
}
