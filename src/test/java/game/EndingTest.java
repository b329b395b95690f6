/*
 * Drives a new game into level 1-2 and checks both ways its ending is reached: walking on through
 * the door, and a script event set off by a zone. Both paths must leave the save records wiped and
 * the screen in state 20. The door path then follows the closing columns and the scrolling picture
 * back to the main menu. toLevel12 leaves the controller in c for the tests to read.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.tile.Draw;

/** The ending of level 1-2, by its door and by its script. */
public class EndingTest {
	/**
	 * Set by toLevel12 from LevelObjectsTest's shared controller.
	 */
	static GameController c;

	/** A new game at entry 3 of level 1-1, then through door 2 into level 1-2. */
	static void toLevel12() throws Exception {
		LevelObjectsTest.startAt(3);
		c = LevelObjectsTest.c;
		LevelObjectsTest.walk(RIGHT, 1500);
		play();
		assertTrue(c.isAtLevel(1, 2));
		// 168 is the x of the entry the door leads to.
		assertEquals(168, c.player.x);
	}

	static void assertWiped() throws Exception {
		assertEquals(20, state());
		assertNull(Draw.loadBytes("playerData"));
		assertNull(Draw.loadBytes("bag"));
		assertNull(Draw.loadBytes("lastLevel"));
		// The record flag stays, holding a single 0, while the other three records are gone.
		assertArrayEquals(new byte[] {0}, Draw.loadBytes("hasRecord"));
	}

	@Test
	public void doorEndsTheGameAndAnyKeyReturnsToMenu() throws Exception {
		toLevel12();
		LevelObjectsTest.walk(RIGHT, 330);
		assertWiped();
		assertEquals("black columns close", (byte) 3, get(canvas, "subState"));
		int n = 0;
		// Counts frames while subState stays 3, capped at 30 so a stuck state fails the next
		// assert instead of hanging.
		for (; n < 30 && get(canvas, "subState").equals((byte) 3); n++) {
			frame();
		}

		assertTrue("until the columns have closed", n >= 16 && n < 30);
		assertEquals("gf.png scrolls up", (short) 240, get(canvas, "scrollY"));
		frame();
		assertEquals((short) 237, get(canvas, "scrollY"));
		hold(DOWN, 2);
		// The expected value counts two frames at 5 px and one at the plain 3 px.
		assertEquals("down speeds it up: 5 px a frame", (short) (237 - 5 - 5 - 3), get(canvas, "scrollY"));
		press(FIRE);
		frames(50);
		assertEquals("stops in the middle", (short) 120, get(canvas, "scrollY"));
		assertEquals(20, state());
		press(FIRE);
		assertTrue("main menu", until(5, 200));
	}

	@Test
	public void scriptEventEndsTheGame() throws Exception {
		toLevel12();
		// Walking left from 168 reaches the zone; walk stops as soon as the phase leaves 1.
		LevelObjectsTest.walk(LEFT, 60);
		assertEquals("zone quest 40 runs script 1", 2, c.getPhase());
		LevelObjectsTest.untilDialog();
		LevelObjectsTest.closeDialog();
		frames(5);
		assertWiped();
	}
}
