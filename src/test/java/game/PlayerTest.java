/*
 * Plays level 1-1 frame by frame through Driver. It asserts the player's BattleScene position,
 * state and hp, and counts pixels of the last painted frame in one colour. The @Before hook brings
 * the shared game back to the main menu from wherever the previous test stopped. The positions
 * follow MakeData's level 1-1. Entry 1 is at column 20, which puts the feet at x 328 (20*16+8) and
 * y 192, the top of ground row 12 (12*16). Columns are 16 px wide.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import game.tile.GameLoopCanvas;

/** Level 1-1 loads, the player moves through it, hazards hurt and kill, continue. */
public class PlayerTest {

	/** Every test starts at the main menu: a level in play is left through the in-game menu. */
	@Before
	public void toMenu() throws Exception {
		boot();
		// Controller state 6 is the continue question after a death; soft-right leaves it for the
		// menu. On the game screen (state 8), the in-game menu path SOFT_LEFT, UP, FIRE, FIRE
		// quits.
		if (GameController.getGameController().getState() == 6) {
			press(SOFT_RIGHT);
		} else if (state() == 8) {
			press(SOFT_LEFT);
			press(UP);
			press(FIRE);
			press(FIRE);
		}
		assertTrue(toMainMenu());
	}

	@Test
	public void loadingBarThenAnyKeyRevealsTheLevel() throws Exception {
		pick(0);
		GameController c = GameController.getGameController();
		int bar = 0;
		// At most 40 frames. bar keeps the last count of the 80 px row at y 210, so each frame is
		// compared with the one before.
		for (int i = 0; i < 40 && c.loadProgress < 100; i++) {
			assertEquals(1, c.getState());
			frame();
			assertTrue("the bar grows", count(0xE4D4B0, 120, 210, 80, 1) >= bar);
			bar = count(0xE4D4B0, 120, 210, 80, 1);
		}
		assertEquals(100, c.loadProgress);
		assertEquals("the full bar", 80, bar);
		frames(3);
		int hidden = 0;
		for (int i = 0; i < 20; i++) {
			frame();
			// A frame counts as hidden when the whole 320x40 band at y 120 is the background
			// colour. Exactly 2 of 20 frames is the blink.
			if (count(0x170A0A, 0, 120, 320, 40) == 320 * 40) hidden++;
		}
		assertEquals("waits for a key", 1, c.getState());
		assertEquals("the prompt blinks", 2, hidden);
		assertEquals(0, count(0xE4D4B0, 120, 210, 80, 1));
		press(KEY_B);
		assertEquals(16, c.getState());
		// Counts black pixels on row 120 before the reveal. Fewer of them three frames later means
		// the columns are opening.
		int black = count(0, 0, 120, 320, 1);
		frames(3);
		assertTrue("the columns open", count(0, 0, 120, 320, 1) < black);
		frames(20);
		assertEquals(2, c.getState());
		assertEquals(328, c.player.x);
		assertEquals(192, c.player.y);
	}

	@Test
	public void playerWalksJumpsClimbsHangsDropsCrawlsAndRidesTheRail() throws Exception {
		BattleScene p = newGame().player;
		assertEquals(5, p.hp);
		assertEquals(5, p.maxHp);
		assertEquals("full hp bar", 40, hpBar());
		hold(KEY_Y, 1);
		frames(12);
		// One tap of KEY_Y moves the player 49 px right; one tap of KEY_R moves them 52 px left.
		assertEquals(377, p.x);
		hold(KEY_R, 1);
		frames(12);
		assertEquals(325, p.x);
		assertEquals(192, p.y);
		hold(KEY_T, 1);
		assertEquals("jumps up 36 px", 156, minY(p, 6));
		frames(8);
		assertEquals(192, p.y);
		hold(KEY_H, 30);
		assertEquals(413, p.x);
		// 120 is the left camera margin written in the level file, and 200 = 320 - 120.
		assertEquals("camera margin walking right", 120, p.x - camX());
		hold(KEY_F, 28);
		assertEquals(331, p.x);
		assertEquals("camera margin walking left", 200, p.x - camX());
		hold(RIGHT, 40);
		assertEquals("the ledge stops a walk", 441, p.x);
		hold(UP, 1);
		frames(4);
		// The ledge is columns 28..29, rows 10..11. Standing on it puts the feet at 10*16 = 160.
		assertPos(p, 1, 456, 160);
		hold(RIGHT, 40);
		// State 100 is hanging at the edge of pit A (columns 33..38). DOWN then lands on its floor
		// at 16*16 = 256.
		assertPos(p, 100, 520, 192);
		hold(DOWN, 1);
		frames(12);
		assertPos(p, 1, 541, 256);
		hold(RIGHT, 40);
		hold(UP, 1);
		frames(12);
		assertPos(p, 100, 632, 192);
		hold(UP, 1);
		frames(4);
		assertPos(p, 1, 632, 192);
		hold(RIGHT, 15);
		assertEquals("the roof stops a standing walk", 665, p.x);
		hold(KEY_B, 1);
		assertEquals(111, p.state);
		hold(RIGHT, 10);
		// In crouch state 111, 10 frames move the player from 665 to 685.
		assertEquals("crawls 2 px a tick", 685, p.x);
		hold(UP, 1);
		assertEquals("no standing under the roof", 111, p.state);
		hold(RIGHT, 30);
		hold(UP, 1);
		assertPos(p, 1, 745, 192);
		hold(RIGHT, 20);
		hold(UP, 1);
		frames(4);
		hold(RIGHT, 6);
		frames(8);
		// States 94 and 95 are hanging and moving on the rail over columns 51..54.
		assertPos(p, 94, 823, 192);
		hold(RIGHT, 20);
		assertPos(p, 95, 873, 192);
		hold(UP, 1);
		frames(8);
		assertPos(p, 1, 888, 160);
		assertEquals("no fall hurt on the way", 5, p.hp);
	}

	@Test
	public void onlyAFallOverSixtyPixelsHurts() throws Exception {
		BattleScene p = newGame().player;
		hold(RIGHT, 40);
		hold(UP, 1);
		frames(4);
		hold(RIGHT, 40);
		assertPos(p, 100, 520, 192);
		assertEquals("32 px off the ledge", 5, p.hp);
		hold(UP, 1);
		frames(4);
		hold(LEFT, 3);
		hold(KEY_Y, 1);
		frames(18);
		assertEquals(256, p.y);
		// A 64 px fall (192 to 256) costs 1 hp and starts hurt state 24. The 32 px drop off the
		// ledge cost nothing.
		assertEquals("64 px into the pit", 4, p.hp);
		assertEquals(24, p.state);
		assertEquals(33, hpBar());
	}

	@Test
	public void damageTileHurtsDeadlyTileKillsAndFireContinuesWithSavedHp() throws Exception {
		// A save record with 3 of 5 hp is written before new game. The finally deletes it so that
		// later tests start with full hp.
		SaveData s = SaveData.create();
		s.health = 3;
		s.maxHealth = 5;
		SaveData.save(s);
		try {
			GameController c = newGame();
			BattleScene p = c.player;
			assertEquals("starts with the saved hp", 3, p.hp);
			assertEquals(25, hpBar());
			final int[] buzz = {0};
			final Device real = DeviceFactory.getDevice();
			// The proxy records the duration passed to vibrate and forwards every call to the real
			// device. The finally restores the device and the flag.
			DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
					new InvocationHandler() {
						public Object invoke(Object o, Method m, Object[] a) throws Throwable {
							if (m.getName().equals("vibrate")) buzz[0] = (Integer) a[0];
							return m.invoke(real, a);
						}
					}));
			GameLoopCanvas.vibrationSupported = true;
			try {
				// 17 frames left reach the damage tile at column 16; 30 more reach the deadly tile
				// at column 12.
				hold(LEFT, 17);
			} finally {
				GameLoopCanvas.vibrationSupported = false;
				DeviceFactory.setDevice(real);
			}
			assertEquals(277, p.x);
			assertEquals("damage tile: 1 hp", 2, p.hp);
			assertEquals(24, p.state);
			assertEquals("vibrates", 500, buzz[0]);
			boolean seen = p.view.visible;
			frame();
			assertTrue("blinks", seen != p.view.visible);
			hold(LEFT, 30);
			assertEquals("deadly tile", 0, p.hp);
			assertEquals(27, p.state);
			for (int i = 0; i < 30 && c.getState() != 6; i++) {
				frame();
			}
			assertEquals("是否继续游戏？", 6, c.getState());
			// Fire answers the continue question, and play restarts at entry 1 with the saved hp.
			press(FIRE);
			for (int i = 0; i < 60 && c.getState() != 2; i++) {
				frame();
			}
			assertEquals(2, c.getState());
			assertPos(c.player, 1, 328, 192);
			assertEquals("replays with the saved hp", 3, c.player.hp);
		} finally {
			javax.microedition.rms.RecordStore.deleteRecordStore("playerData");
		}
	}

	@Test
	public void fallingBelowTheMapKillsAndSoftRightLeavesToTheMenu() throws Exception {
		GameController c = newGame();
		BattleScene p = c.player;
		// Two taps of KEY_R jump over both hazard tiles, so the player reaches the edge of the
		// bottomless pit (columns 2..5) unhurt.
		hold(LEFT, 12);
		hold(KEY_R, 1);
		frames(12);
		hold(LEFT, 5);
		hold(KEY_R, 1);
		frames(12);
		assertEquals("jumped both tiles", 5, p.hp);
		hold(LEFT, 30);
		assertPos(p, 100, 104, 192);
		hold(DOWN, 1);
		for (int i = 0; i < 40 && c.getState() != 6; i++) {
			frame();
		}
		assertEquals(6, c.getState());
		// The map is 18 rows, 288 px, so the player has fallen below its bottom.
		assertTrue(p.y >= 288 + 24);
		press(SOFT_RIGHT);
		assertTrue(until(5, 150));
	}

	private static void assertPos(BattleScene p, int state, int x, int y) {
		assertEquals("state", state, p.state);
		assertEquals("x", x, p.x);
		assertEquals("y", y, p.y);
	}

	private static int minY(BattleScene p, int n) {
		int top = p.y;
		for (int i = 0; i < n; i++) {
			frame();
			// y grows downward, so the smallest y over n frames is the top of a jump.
			top = Math.min(top, p.y);
		}
		return top;
	}

	private static int camX() throws Exception {
		return ((game.tile.TileLayer) get(GameController.getGameController(), "screenLayer")).x;
	}

	/** Pixels of the top hp bar row (x 7..46) in the bar colour. */
	private static int hpBar() {
		return count(GameController.hpBarColors[0], 7, 7, 40, 1);
	}

	private static int count(int rgb, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		screen.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			// The mask drops alpha, so ARGB pixels compare with a plain RGB value.
			if ((px[i] & 0xFFFFFF) == rgb) n++;
		}
		return n;
	}
}
