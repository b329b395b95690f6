/*
 * Each test drives the shared booted game from the main menu (screen state 5) using Driver's pick
 * and press helpers. It checks where each menu row leads and that the game returns to state 5
 * afterwards. Help pages and the about text are read through private fields and the scroller's
 * text position. Pause state is read through the canvas's private suspended flag.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Screens reached from the main menu, with no save and while the application is hidden. */
public class MenuScreensTest {

	@Test
	public void helpPagesTurnAndScroll() throws Exception {
		pick(3);
		assertEquals(10, state());
		press(LEFT);
		// Six help pages, indexed 0..5. LEFT on page 0 and seven RIGHT presses both stop at the
		// ends rather than wrapping.
		assertEquals("no page before the first", (byte) 0, get(canvas, "helpPage"));
		for (int i = 0; i < 7; i++) {
			press(RIGHT);
		}
		assertEquals("stops at the last page", (byte) 5, get(canvas, "helpPage"));
		press(KEY_F);
		assertEquals((byte) 4, get(canvas, "helpPage"));
		press(SOFT_RIGHT);
		assertEquals(5, state());
	}

	@Test
	public void aboutTextAndBack() throws Exception {
		pick(4);
		assertEquals(11, state());
		int top = GameController.textScroller.getTextY();
		frames(5);
		assertTrue("the about text scrolls up", GameController.textScroller.getTextY() < top);
		press(SOFT_RIGHT);
		assertEquals(5, state());
	}

	@Test
	public void continueWithoutSaveAsksToStartFirst() throws Exception {
		pick(1);
		assertEquals(31, state());
		// With no save, continue opens a dialog of type 2, which fire only closes.
		assertEquals((byte) 2, get(GameScreen.class, "dialogType"));
		press(FIRE);
		assertEquals(5, state());
	}

	@Test
	public void newGameOverSaveAsksAndBacksOut() throws Exception {
		toMainMenu();
		// The save flag is set only after reaching the menu, so that new game meets the question
		// (state 31). It is cleared at the end so that later tests see no save.
		SaveData.setHasSave(true);
		pick(0);
		assertEquals(31, state());
		press(SOFT_RIGHT);
		assertEquals(5, state());
		assertTrue(SaveData.hasSave());
		SaveData.setHasSave(false);
	}

	@Test
	public void hidingShowsPauseUntilSoftRight() throws Exception {
		toMainMenu();
		int row = ((game.tile.IndexRange) get(canvas, "mainMenu")).cursor;
		hide();
		show();
		// DOWN while suspended must leave the menu cursor where it was.
		press(DOWN);
		assertTrue((Boolean) get(canvas, "suspended"));
		assertEquals(row, ((game.tile.IndexRange) get(canvas, "mainMenu")).cursor);
		press(SOFT_RIGHT);
		assertFalse((Boolean) get(canvas, "suspended"));
	}
}
