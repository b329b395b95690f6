/*
 * Starts a new game at entry 2 of level 1-1 and checks item handling: picking items up by walking
 * over them, browsing and moving stacks in the bag, using items, and the use-spot whose recipe
 * takes an item and runs a quest. Key presses drive the bag menus, and bag() turns the nine slots
 * into one line of text so a whole bag is compared in one assert. talkAtUseSpot and talk carry the
 * script dialogs; walkTo steps the player one held frame at a time. Stacks stop at five, and the
 * bag refuses an item when no slot or stack of its kind has room.
 */
package game;

import static game.tile.Driver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Items on the map, the bag and the use-spot, in level 1-1 around entry 2
 * (x=968): 绷带 at x=920, the use-spot at 1008..1023, 木棍 at 1064, 防护手套 at 1112, a trigger-zone
 * dialog at 1152, the fire at 1200. Bags below read slot by slot:
 * "itemId x count", "-" for empty.
 */
public class ItemsTest {

	/** A new game from the main menu, then the level reloaded at the given entry. */
	private static GameController startAt(int entry) throws Exception {
		// newGameAt reloads level 1-1 at the entry; 968 is the x of entry 2 that the positions in
		// the class comment are measured from.
		GameController c = newGameAt(entry);
		assertEquals(968, c.player.x);
		return c;
	}

	/** Picks up the stick on the way, then fire at the use-spot runs its step 0 (script 1). */
	private static CharacterScreen talkAtUseSpot(GameController c) {
		// Going out to 1070 first passes the stick at 1064, then the player turns back to the
		// middle of the use-spot.
		walkTo(c, 1070);
		walkTo(c, 1016);
		press(FIRE);
		talk(c);
		// The use-spot is the first spawn point of this level.
		return (CharacterScreen) c.spawnPoints.elementAt(0);
	}

	private static void walkTo(GameController c, int x) {
		// Stops within 3 pixels of x or after 300 steps, so a blocked path ends instead of
		// looping.
		for (int i = 0; i < 300 && Math.abs(c.player.x - x) > 3; i++) {
			hold(c.player.x < x ? RIGHT : LEFT, 1);
		}
	}

	/** Waits for the script's dialog, pages it away with fire, lets the script run on. */
	private static void talk(GameController c) {
		// Waits up to 40 frames for a dialog, pages it with fire every 5 frames, then gives the
		// script 40 frames to run on.
		for (int i = 0; i < 40 && !c.isDialogActive(); i++) {
			frame();
		}
		for (int i = 0; i < 20 && c.isDialogActive(); i++) {
			press(FIRE);
			frames(5);
		}
		frames(40);
	}

	private static String bag() {
		StringBuilder s = new StringBuilder();
		// Slot i is row i / 3, column i % 3: slot 4 is row 1, column 1.
		for (int i = 0; i < 9; i++) {
			TimedEffect t = InventoryScreen.getInstance().slotAt(i / 3, i % 3);
			s.append(i > 0 ? " " : "").append(t.isEmpty() ? "-" : GameController.itemIds[t.getItemIndex()] + "x" + t.getCount());
		}
		return s.toString();
	}

	private static Object mode() throws Exception {
		return get(InventoryScreen.getInstance(), "mode");
	}

	private static String text() throws Exception {
		// Joins the wrapped lines of the shown text into one string for the asserts.
		return String.join("", (String[]) get(GameController.wrappedText, "lines"));
	}

	@Test
	public void walkingOverMapItemsPutsThemInTheBag() throws Exception {
		GameController c = startAt(2);
		assertEquals("a new bag holds the manual", "5x1 - - - - - - - -", bag());
		FloatingNumber bandage = (FloatingNumber) c.mapItems.elementAt(0);
		// The bandage lies left of the entry at 920, so 20 held frames left reach it.
		hold(LEFT, 20);
		assertEquals("5x1 1x1 - - - - - - -", bag());
		assertFalse("the item left the map", c.mapItems.contains(bandage));
		// Walking to 1120 passes the stick and the gloves, which fill slots 2 and 3 in the order
		// they are reached.
		walkTo(c, 1120);
		assertEquals("5x1 1x1 3x1 2x1 - - - - -", bag());
		assertEquals(0, c.mapItems.size());
	}

	@Test
	public void bagBrowseViewMoveKnowledgeAndClose() throws Exception {
		GameController c = startAt(2);
		hold(LEFT, 20);
		press(SOFT_RIGHT);
		assertEquals("the bag is open", 14, c.getState());
		assertEquals((byte) 2, mode());
		TimedEffect slot = InventoryScreen.getInstance().slotAt(0, 1);
		// The pixel 2 right of and 6 above the slot's draw point is white where the count digit is
		// drawn.
		assertEquals("the count is drawn from the digit strip", 0xFFFFFF, pixel(slot.drawX + 2, slot.drawY - 6));
		frames(3);
		assertEquals("the slot keeps the bandage's picture", 0, slot.item.view.getFrameIndex());
		press(RIGHT);
		press(FIRE);
		assertArrayEquals("查看 使用 移动", new byte[] {0, 1, 3}, (byte[]) get(InventoryScreen.getInstance(), "menuEntries"));
		press(FIRE);
		assertEquals((byte) 16, mode());
		assertTrue(text(), text().startsWith("绷带："));
		press(SOFT_RIGHT);
		assertEquals((byte) 2, mode());
		// Fire, down twice to 移动, fire, then down takes the stack from slot 1 to empty slot 4 and
		// fire drops it there.
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("移动 swaps with an empty slot", "5x1 - - - 1x1 - - - -", bag());
		// Up and left back to the manual in slot 0, then fire, down to 使用, fire.
		press(UP);
		press(LEFT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("使用 on the manual opens the knowledge list", 21, c.getState());
		press(SOFT_RIGHT);
		assertEquals(2, c.getState());
		assertEquals("the manual stays", "5x1 - - - 1x1 - - - -", bag());
		press(SOFT_RIGHT);
		assertEquals(14, c.getState());
		press(SOFT_RIGHT);
		assertEquals("soft-right closes the bag", 2, c.getState());
		hold(RIGHT, 5);
		assertTrue("play goes on", c.player.x > 920);
	}

	@Test
	public void useSpotTakesTheRecipeItemAndRunsItsQuest() throws Exception {
		GameController c = startAt(2);
		CharacterScreen spot = talkAtUseSpot(c);
		assertEquals("step 0 ran its quest", 1, spot.state);
		Indicator icon = ((Indicator[]) get(spot, "cells"))[0];
		frames(5);
		assertEquals((byte) 2, get(icon, "visible"));
		assertEquals("the recipe shows the stick's picture", 4, ((game.tile.SpriteAnimator) get(icon, "view")).getFrameIndex());
		press(FIRE);
		assertEquals("the bag opens on the recipe", (byte) 12, mode());
		press(RIGHT);
		press(FIRE);
		assertEquals("是否要使用这个物品？", text());
		press(FIRE);
		assertEquals("the stick is consumed", "5x1 - - - - - - - -", bag());
		// A copy of the map items before the quest, so the loop below can spot the item the quest
		// adds.
		java.util.Vector before = (java.util.Vector) c.mapItems.clone();
		java.lang.reflect.Field dice = game.tile.Draw.class.getDeclaredField("random");
		dice.setAccessible(true);
		dice.set(null, new java.util.Random(1)); // the bandage flies off the player's spot
		talk(c);
		FloatingNumber spawned = null;
		// Each frame, any map item missing from the copy is the spawned one; up to 100 frames.
		for (int i = 0; i < 100 && spawned == null; i++) {
			frame();
			for (int j = 0; j < c.mapItems.size(); j++) {
				if (!before.contains(c.mapItems.elementAt(j))) {
					spawned = (FloatingNumber) c.mapItems.elementAt(j);
				}
			}
		}
		assertEquals("the recipe's quest ran to the end", 3, spot.state);
		assertEquals("it spawned a bandage", 1, GameController.itemIds[spawned.typeIndex]);
		// Twenty more frames let the spawned item fall until it rests at y 192.
		frames(20);
		assertEquals("the bandage came to rest on the ground", 192, spawned.y);
		walkTo(c, spawned.x);
		assertEquals("and is picked up", "5x1 1x1 - - - - - - -", bag());
	}

	@Test
	public void stacksHoldFiveMoveMergesUpToFiveAndAFullBagRefuses() throws Exception {
		GameController c = startAt(2);
		InventoryScreen bag = InventoryScreen.getInstance();
		// tryAdd makes a stack of four bandages, so the one on the map tops it up to five.
		assertTrue(bag.tryAdd(c.createMapItem(1), 4));
		hold(LEFT, 20);
		assertEquals("the picked bandage tops the stack up", "5x1 1x5 - - - - - - -", bag());
		// Three more cannot join the full stack, so they open a new stack in slot 2.
		assertTrue(bag.tryAdd(c.createMapItem(1), 3));
		assertEquals("a full stack takes no more", "5x1 1x5 1x3 - - - - - -", bag());
		press(SOFT_RIGHT);
		// Picks the full stack in slot 1 with 移动 and drops it on the stack of three in slot 2: the
		// eight bandages end as five in the target and three left behind.
		press(RIGHT);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("5 onto 3 makes 5 and leaves 3", "5x1 1x3 1x5 - - - - - -", bag());
		press(SOFT_RIGHT);
		// Thirty of item 2 fill the six empty slots at five each.
		assertTrue(bag.tryAdd(c.createMapItem(2), 30));
		assertEquals("5x1 1x3 1x5 2x5 2x5 2x5 2x5 2x5 2x5", bag());
		// With every slot full and no stack of its kind, the add is refused.
		assertFalse(bag.tryAdd(c.createMapItem(3), 1));
		// The stack of three still has room for two, so this add succeeds and fills it.
		assertTrue("the bandage stack's headroom takes two", bag.tryAdd(c.createMapItem(1), 2));
		// Walking over the stick at 1064 leaves it on the map, since the bag has no room.
		walkTo(c, 1080);
		assertEquals("the full bag refuses the stick", "5x1 1x5 1x5 2x5 2x5 2x5 2x5 2x5 2x5", bag());
	}

	@Test
	public void healIsRefusedAtFullHpProtectionBlocksFireUntilItRunsOut() throws Exception {
		GameController c = startAt(2);
		hold(LEFT, 20);
		press(SOFT_RIGHT);
		press(RIGHT);
		// Using the bandage at full hp brings up a message and keeps the item.
		useSlot();
		assertEquals((byte) 5, mode());
		assertEquals("您不需要使用这个道具！", text());
		press(FIRE);
		assertEquals("5x1 1x1 - - - - - - -", bag());
		press(SOFT_RIGHT);

		// Walking to 1150 picks up the stick and the gloves and enters the trigger zone at 1152,
		// whose dialog talk pages away.
		walkTo(c, 1150);
		talk(c);
		press(SOFT_RIGHT);
		press(DOWN);
		useSlot();
		assertEquals("是否要使用这个物品？", text());
		press(FIRE);
		assertEquals("the gloves are used", "5x1 1x1 3x1 - - - - - -", bag());
		// The protection starts at 200 and runs down to 0 while the player stands in the fire.
		assertEquals(200, get(c.player, "effectTime"));
		press(SOFT_RIGHT);
		walkTo(c, 1205);
		frames(100);
		assertEquals("the fire does not hurt through the gloves", 5, c.player.hp);
		assertNotNull("the effect is drawn over the player", get(c.player, "effectSprite"));
		// Waits up to 150 more frames for the first hit once the effect has run out.
		for (int i = 0; i < 150 && c.player.hp == 5; i++) {
			frame();
		}
		assertEquals("it hurts once the effect ran out", 0, get(c.player, "effectTime"));
		assertEquals(4, c.player.hp);
		walkTo(c, 1192);
		assertEquals(4, c.player.hp);
		press(SOFT_RIGHT);
		press(RIGHT);
		useSlot();
		press(FIRE);
		// Now that hp is below the maximum the bandage is used and its slot emptied.
		assertEquals("heal +2 stops at maxHp", 5, c.player.hp);
		assertEquals("5x1 - 3x1 - - - - - -", bag());
	}

	@Test
	public void useSpotRefusesAWrongItemAndTooFew() throws Exception {
		GameController c = startAt(2);
		CharacterScreen spot = talkAtUseSpot(c);
		press(FIRE);
		press(FIRE);
		assertEquals("the manual is not in the recipe", "物品不符！", text());
		press(FIRE);
		assertEquals((byte) 12, mode());
		// Raising the recipe's count for its first item to 2 makes the single stick too few.
		spot.recipe.counts[0] = 2;
		press(RIGHT);
		press(FIRE);
		assertEquals("物品数量不够！", text());
		assertEquals("5x1 3x1 - - - - - - -", bag());
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals(2, c.getState());
		// The refusals leave the use-spot in state 1.
		assertEquals(1, spot.state);
	}

	/** In the open bag, on the selected slot: fire, down to 使用, fire. */
	private static void useSlot() {
		press(FIRE);
		press(DOWN);
		press(FIRE);
	}
}
