package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.tile.Draw;

/** Continue and new game over a save made by the door of level 1-1. Each test ends on the main menu. */
public class NewGameTest {

	@Test
	public void newGameOverSaveAsksWipesAndStartsLevel11() throws Exception {
		saveAtDoor();
		pick(0);
		assertEquals(31, state());
		assertEquals((byte) 1, get(GameScreen.class, "dialogType"));
		press(FIRE);
		assertNull(Draw.loadBytes("playerData"));
		assertNull(Draw.loadBytes("lastLevel"));
		assertNull(Draw.loadBytes("bag"));
		assertArrayEquals(new byte[] {0}, Draw.loadBytes("hasRecord"));
		GameController c = play();
		assertTrue(c.isAtLevel(1, 1));
		assertEquals(328, c.player.x);

		toMainMenuFromPlay();
		pick(0);
		assertEquals("no save: no question", 8, state());
		assertTrue(play().isAtLevel(1, 1));
		toMainMenuFromPlay();
	}

	@Test
	public void continueLoadsTheSavedLevel() throws Exception {
		saveAtDoor();
		pick(1);
		GameController c = play();
		assertTrue(c.isAtLevel(1, 2));
		assertEquals("entry 1 of level 1-2", 168, c.player.x);
		assertEquals(5, c.player.hp);
		toMainMenuFromPlay();
	}

	/** New game, level 1-1 from its entry 3, right into the door to level 1-2, back to the main menu. */
	private static void saveAtDoor() throws Exception {
		pick(0); // not Driver.newGame: GameController keeps state 2 of the last level after the menu
		if (state() == 31) {
			press(FIRE); // the save of an earlier test
		}
		GameController c = play();
		SaveData at = SaveData.load();
		at.entry = 3;
		c.setStartRecord(at);
		c.selectLevel(1, 1);
		play();
		for (int i = 0; i < 40 && c.getState() != 5; i++) {
			hold(RIGHT, 3);
		}
		assertEquals("关卡已记录", 5, c.getState());
		assertTrue(play().isAtLevel(1, 2));
		toMainMenuFromPlay();
		assertTrue(SaveData.hasSave());
	}

	private static void toMainMenuFromPlay() throws Exception {
		press(SOFT_LEFT);
		press(UP);
		press(FIRE);
		press(FIRE);
		assertTrue(toMainMenu());
	}
}
