/*
 * Checks the objects of levels 1-1 and 1-2 (trigger zones, quest objects, hazard tiles, a
 * crumbling platform, use-spots, doors and the knowledge list) by walking the player and reading
 * the controller. startAt sets the static c, which EndingTest also reads after reusing startAt,
 * walk, untilDialog and closeDialog. Phase 1 is free play and phase 2 a running script; walk stops
 * as soon as the phase or state changes, so a test can assert what the step set off. healPatient
 * plays use-spot 1 up to the dialog of its second script, where two tests go on from.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import game.tile.Draw;

/** The objects of levels 1-1 and 1-2, hazard objects included. */
public class LevelObjectsTest {
	static GameController c;

	static BattleScene p() {
		return c.player;
	}

	/** A new game, then level 1-1 restarted at one of its entries (as doors and restarts do). */
	static void startAt(int entry) throws Exception {
		c = newGameAt(entry);
	}

	/** Walks until x is reached, the player stops moving, a script takes over or play ends. */
	static void walk(int key, int x) {
		// Gives up after four steps in a row without movement, so a wall or an area lock ends the
		// walk; the key picks which way x is compared.
		for (int still = 0; still < 4 && c.getPhase() == 1 && c.getState() == 2 && state() == 8
				&& (key == RIGHT ? p().x < x : p().x > x);) {
			int old = p().x;
			hold(key, 1);
			still = p().x == old ? still + 1 : 0;
		}
	}

	static void untilPhase(int phase) {
		// Waits at most 300 frames, then asserts, so a script that never ends fails here.
		for (int i = 0; i < 300 && c.getPhase() != phase; i++) {
			frame();
		}
		assertEquals(phase, c.getPhase());
	}

	/** Until a dialog has slid in and shows its first page. */
	static void untilDialog() throws Exception {
		// Dialog state 2 is reached once the box has slid in; up to 100 frames.
		for (int i = 0; i < 100 && !dialogState().equals((byte) 2); i++) {
			frame();
		}
		assertEquals("a dialog opens", (byte) 2, dialogState());
	}

	static void closeDialog() {
		// Presses fire up to 20 times, one page each, until the dialog is gone.
		for (int i = 0; i < 20 && c.isDialogActive(); i++) {
			press(FIRE);
		}
	}

	static Object dialogState() throws Exception {
		return get(c, "dialogState");
	}

	/** Use-spot 1: talk (script 1), fetch the stick, hand it over through the bag (script 2). */
	static void healPatient() throws Exception {
		startAt(2);
		// Walking stops at the use-spot, where fire starts script 1 through its quest.
		walk(RIGHT, 1012);
		press(FIRE);
		assertEquals("quest 10 starts script 1", 2, c.getPhase());
		untilDialog();
		assertEquals("bars in before the dialog", (byte) 16, get(c, "letterboxHeight"));
		closeDialog();
		untilPhase(1);
		assertEquals("bars out", (byte) 0, get(c, "letterboxHeight"));
		walk(LEFT, 900);
		// While the script's task is open, walking left stops at 934 and the map's minimum x is
		// 928.
		assertEquals("area lock: the player is held inside", 934, p().x);
		assertEquals(928, c.tiles.getMinX());
		// Out to 1070 for the stick and back to the spot; fire there opens the bag on the recipe.
		walk(RIGHT, 1070);
		walk(LEFT, 1015);
		press(FIRE);
		assertEquals("the bag opens on the recipe", 14, c.getState());
		// Right to the stick's slot, fire picks it and fire again hands it over, which starts the
		// second script.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(2, c.getPhase());
		untilDialog();
	}

	/** Bandages (item index 0) on the map and in the bag (the spawned one may land under the player). */
	static int bandages() {
		// Counts bag slots holding item 0 plus loose ones on the map, so a spawned bandage is
		// found wherever it lands.
		int n = InventoryScreen.getInstance().slotsOfType(0).size();
		for (int i = 0; i < c.mapItems.size(); i++) {
			n += ((FloatingNumber) c.mapItems.elementAt(i)).typeIndex == 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void zoneQuestObjectHazardAndCrumblingPlatform() throws Exception {
		startAt(2);
		// 1190 lies past the zone, so walk stops when the zone's script takes over.
		walk(RIGHT, 1190);
		assertEquals("the trigger zone ran quest 20 -> quest object -> script 3", 2, c.getPhase());
		untilDialog();
		closeDialog();
		untilPhase(1);
		walk(RIGHT, 1200);
		assertEquals("the fire hurts", 4, p().hp);
		// The first type 1 object is the platform, in state 1 until it is stepped on.
		MapEvent platform = (MapEvent) c.type1Objects.elementAt(0);
		assertEquals(1, platform.state);
		walk(RIGHT, 1290);
		// 192 is the player's y on the platform; once it breaks the player drops to 224.
		assertEquals(192, p().y);
		assertEquals("the platform counts down", 2, platform.state);
		frames(30);
		assertFalse("it broke and is gone", c.type1Objects.contains(platform));
		assertEquals("the player fell into the pit", 224, p().y);
	}

	@Test
	public void triggerZoneRunsOncePerEntryAndBackClosesDialog() throws Exception {
		startAt(2);
		assertEquals("the zone templates of this load only", 1, c.zoneTemplates.size());
		walk(RIGHT, 1190);
		assertEquals(2, c.getPhase());
		untilDialog();
		frames(20);
		// Soft-right after 20 frames goes straight to state 4 without paging.
		press(SOFT_RIGHT);
		assertEquals("back closes at once", (byte) 4, dialogState());
		untilPhase(1);
		frames(30);
		// Moving about inside the zone and back out of it does not start it again.
		walk(RIGHT, 1170);
		walk(LEFT, 1135);
		assertEquals("no second run while inside, none on leaving", 1, c.getPhase());
		// Walking in once more runs the zone again.
		walk(RIGHT, 1190);
		assertEquals("re-armed: runs again on the next entry", 2, c.getPhase());
	}

	@Test
	public void useSpotScriptsRunInOrder() throws Exception {
		healPatient();
		int x = p().x;
		int bandages = bandages();
		assertFalse("waits on the dialog", c.knowledgeLearned[1]);
		press(FIRE);
		press(FIRE);
		assertEquals("fire turns to the second message", 1, get(c, "messageIndex"));
		closeDialog();
		untilPhase(1);
		assertTrue(x < 1030);
		assertEquals("walked to tile 65", 1048, p().x);
		assertEquals("stands again", 1, p().state);
		assertTrue("use-spot done", ((MapEvent) c.spawnPoints.elementAt(0)).state >= 2);
		assertTrue("knowledge 1 and 2 unlocked", c.knowledgeLearned[1] && c.knowledgeLearned[2]);
		assertFalse(c.knowledgeLearned[3]);
		assertEquals("the stick (index 2) was used", 0, InventoryScreen.getInstance().slotsOfType(2).size());
		assertEquals("a bandage spawned", bandages + 1, bandages());
		assertEquals((byte) 0, get(c, "letterboxHeight"));
		walk(LEFT, 900);
		// With the script done the lock is gone and the player gets past 928.
		assertTrue("the area lock is freed", p().x < 928);
	}

	@Test
	public void dialogSlidesInRevealsAndSlidesOut() throws Exception {
		startAt(2);
		walk(RIGHT, 1012);
		press(FIRE);
		for (int i = 0; i < 20 && !c.isDialogActive(); i++) {
			frame();
		}
		// The box's x is taken once the dialog is active and compared after it reaches state 2.
		int x0 = c.boxSlider.x;
		for (int i = 0; i < 50 && !dialogState().equals((byte) 2); i++) {
			frame();
		}
		assertTrue("the box slid in", c.boxSlider.x != x0);
		assertFalse("the page is still being revealed", GameController.textRenderer.isFinished());
		// The first fire finishes revealing the page instead of turning it.
		press(FIRE);
		assertTrue("fire completes the page", GameController.textRenderer.isFinished());
		assertEquals((byte) 2, dialogState());
		press(FIRE);
		assertEquals("fire on the last page closes", (byte) 4, dialogState());
		x0 = c.boxSlider.x;
		for (int i = 0; i < 50 && c.isDialogActive(); i++) {
			frame();
		}
		assertFalse(c.isDialogActive());
		assertTrue("the box slid out", c.boxSlider.x != x0);
	}

	@Test
	public void doorInsideTheLevelMovesToItsEntry() throws Exception {
		startAt(3);
		walk(RIGHT, 1416);
		// A delta of 3 because walk stops within a step of the target; the door acts only on up.
		assertEquals("walking under the door does nothing", 1416, p().x, 3);
		press(UP);
		frames(10);
		assertEquals("moved to entry 1", 328, p().x);
	}

	@Test
	public void doorToLevel12SavesProgressAndLoadsIt() throws Exception {
		startAt(2);
		walk(RIGHT, 1190);
		untilDialog();
		closeDialog();
		untilPhase(1);
		walk(RIGHT, 1500);
		press(UP);
		walk(RIGHT, 1500);
		// State 5 is the record box shown when the door leads to level 1-2.
		assertEquals("record box", 5, c.getState());
		assertTrue(SaveData.hasSave());
		assertArrayEquals(new byte[] {1}, Draw.loadBytes("hasRecord"));
		int hp = p().hp;
		assertTrue("hurt by the fire", hp < 5);
		assertEquals("hp saved", hp, SaveData.load().health);
		assertNotNull(Draw.loadBytes("bag"));
		assertNotNull(Draw.loadBytes("knowledge"));
		// Waits up to 200 frames for state 17, then up to 200 more for state 1.
		for (int i = 0; i < 200 && c.getState() != 17; i++) {
			frame();
		}
		assertEquals("the columns close", 17, c.getState());
		for (int i = 0; i < 200 && c.getState() != 1; i++) {
			frame();
		}
		assertTrue("closed and loading", c.isAtLevel(1, 2));
		// The saved level is cleared and read back from the lastLevel record, so the asserts show
		// what the record holds.
		c.setSavedLevel(0, 0);
		SaveData.loadSection("lastLevel", (byte) 6);
		assertEquals("lastLevel", 1, get(c, "savedLevelX"));
		assertEquals(2, get(c, "savedLevelY"));
		play();
		assertEquals("at the door's entry", 168, p().x);
		assertEquals(hp, p().hp);
	}

	@Test
	public void knowledgeListLockedAndUnlockedEntries() throws Exception {
		healPatient();
		closeDialog();
		untilPhase(1);
		press(SOFT_RIGHT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("急救手册", 21, c.getState());
		// Labels are numbered, and a locked entry shows question marks in place of its name.
		String[] labels = (String[]) get(c, "knowledgeLabels");
		assertEquals("3.？？？？", labels[2]);
		assertEquals("2.骨折固定", labels[1]);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// listMode 1 is the list and 2 an opened entry.
		assertEquals("a locked entry does not open", (byte) 1, get(c, "listMode"));
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals((byte) 2, get(c, "listMode"));
		assertEquals("止血", get(c, "selectedName"));
		frames(10);
		// The text's y is read after ten frames; holding down makes it larger.
		int y = GameController.textScroller.getTextY();
		hold(DOWN, 5);
		assertTrue("down scrolls it back", GameController.textScroller.getTextY() > y);
		press(SOFT_RIGHT);
		assertEquals((byte) 1, get(c, "listMode"));
		press(SOFT_RIGHT);
		assertEquals("back to play", 2, c.getState());
		assertEquals(8, state());
	}
}
