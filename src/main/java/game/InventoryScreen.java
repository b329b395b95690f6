/*
 * Runs a single shared 3x3 inventory of nine TimedEffect slots as a small state machine. update()
 * handles input for the current mode once per frame, and drawContent paints the grid and then that
 * mode's overlay. Browsing (mode 2) leads to an action menu (15), a use prompt or refusal (3, 5),
 * item info (16) and moving or merging stacks (17). open(recipe) starts a separate flow (12 to 14)
 * that checks the selected slot against a recipe and consumes it. Adding items caps each slot at
 * 5, and the capacity check in lacksRoomFor uses the same cap. initGrids must run first, because
 * it creates the cursor ranges, the slots and the layout.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.tile.Draw;
import game.tile.GameLoopCanvas;
import game.tile.IndexRange;
import game.tile.Rect;
import game.tile.SpriteAnimator;

public class InventoryScreen {
    /**
     * Chooses the branch in update and drawContent. Set it only through setMode, which also builds
     * the menu or records the cursor.
     */
    private byte mode;
    /**
     * Row and column of the stack picked for moving, copied when mode 17 starts.
     */
    private int[] cursorPos;
    /**
     * Codes that index menuLabels. buildMenu, the only place that fills this, uses only 0, 1 and
     * 3.
     */
    private byte[] menuEntries;
    private IndexRange selection;
    private static final String[] menuLabels = new String[]{"查看", "使用", "合成", "移动", "丢弃"};
    private boolean enabled;
    private static int[] colX;
    private static int[] rowY;
    private static InventoryScreen instance = null;
    private int selectedSlot;
    private String message;
    private static final Rect menuRect;
    /**
     * Recipe given to open(). Modes 12 and 13 read its entries and counts and consume from it.
     */
    private EventTable source;
    /**
     * Quest id returned by consume, which closeAndRunQuest then runs.
     */
    private int pendingQuest;
    /**
     * Row cursor. Together with colRange it addresses slots through toIndex, and initGrids creates
     * both with size 3.
     */
    private IndexRange rowRange;
    private IndexRange colRange;
    /**
     * Nine slots in row-major order, where slot index = row * 3 + col.
     */
    private TimedEffect[] slots;

    public static InventoryScreen getInstance() {
        if (instance == null) {
            instance = new InventoryScreen();
        }

        return instance;
    }

    private InventoryScreen() {
        this.enabled = true;
    }

    public void setMode(byte mode) {
        this.mode = mode;
        switch (mode) {
            case 15:
                this.buildMenu();
                break;
            case 17:
                // getSelectionIndex returns a new array, so later cursor moves don't change the
                // slot marked for moving.
                this.cursorPos = this.getSelectionIndex();
        }

    }

    private void buildMenu() {
        // Only usable items get entry 1. Info (0) and move (3) are always offered.
        if (GameController.isItemUsable(this.currentSlot().getItemIndex())) {
            this.menuEntries = new byte[]{0, 1, 3};
        } else {
            this.menuEntries = new byte[]{0, 3};
        }

        this.selection = IndexRange.create(this.menuEntries.length, this.menuEntries.length);
    }

    private void openMenuAction() {
        // 0 shows the item's info, 1 tries to use it, and 3 switches to move mode, where the next
        // fire merges or swaps.
        switch (this.currentMenuEntry()) {
            case 0:
                this.showItemInfo(this.currentSlot().getItemIndex());
                break;
            case 1:
                this.tryUseSelected();
                break;
            case 3:
                this.setMode((byte) 17);
        }

    }

    private void combineSlots() {
        // cursorPos was captured on entering mode 17, so moving is the stack being moved, target is
        // the one under the cursor. Same type merges up to getStackLimit(typeId), the rest staying
        // behind. Example: 4 onto 3 with a cap of 5 leaves 5 and 2.
        TimedEffect moving = this.slotAt(this.cursorPos[0], this.cursorPos[1]);
        TimedEffect target = this.currentSlot();
        // moving a stack onto itself changes nothing
        if (moving == target) {
            return;
        }
        int typeId = target.getItemIndex();
        if (moving.getItemIndex() != target.getItemIndex()) {
            // Different items trade places: the slot objects themselves are swapped in the array.
            this.swapSlots(this.cursorPos, this.getSelectionIndex());
        } else {
            int combined = moving.getCount() + target.getCount();
            if (combined > GameController.getStackLimit(typeId)) {
                target.setCount(GameController.getStackLimit(typeId));
                moving.setCount(combined - GameController.getStackLimit(typeId));
            } else {
                // The whole moving stack fits, so its slot drops to count 0.
                moving.setCount(0);
                target.setCount(combined);
            }
        }

    }

    public int currentMenuEntry() {
        int idx = this.selection.cursor;
        return this.menuEntries[idx];
    }

    private void drawUseMenu(Graphics g) {
        // Entries from start to end inclusive are stacked downward from 25 pixels above screen
        // centre, one font height plus 3 pixels apart.
        int start = this.selection.start;
        int cursor = this.selection.cursor;
        int end = this.selection.end;
        int cx = GameLoopCanvas.centerX;
        int y = GameLoopCanvas.centerY - 25;
        int lineH = Draw.fontHeight;

        for (int i = start; i <= end; ++i) {
            byte type = this.menuEntries[i];
            g.setColor(7492952);
            // Background bar centred on cx, as wide as two font widths plus 8 pixels.
            g.fillRect(cx - Draw.fontWidth - 4, y - 1, (Draw.fontWidth + 4) * 2, Draw.fontHeight + 2);
            if (i == cursor) {
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }

            // Anchor 17 is HCENTER | TOP in MIDP Graphics, so each label is centred on cx.
            g.drawString(menuLabels[type], cx, y, 17);
            y += lineH + 3;
        }

    }

    private void tryUseSelected() {
        TimedEffect selected = this.currentSlot();
        // Stackable items with a count go through a prompt. If canUseSelected refuses, mode 5 shows
        // its message. Everything else is used at once.
        if (GameController.isItemStackable(selected.getItemIndex()) && selected.getCount() > 0) {
            if (this.canUseSelected()) {
                GameController.getGameController().setTextLine("是否要使用这个物品？");
                this.setMode((byte) 3);
            } else {
                this.setMode((byte) 5);
            }
        } else {
            // Items that don't stack, or that have no count, are used at once at a cost of 1 with
            // no prompt.
            this.applyUse(1);
        }

    }

    private boolean canUseSelected() {
        boolean canUse = true;
        int type = this.currentSlot().getItemIndex();
        // Items of kind 3 are refused while the player's hp is at or above maxHp. The refusal text
        // set here is what mode 5 shows.
        if (GameController.itemKinds[type] == 3 && GameController.getGameController().player.hp >= GameController.getGameController().player.maxHp) {
            canUse = false;
            GameController.getGameController().setTextLine("您不需要使用这个道具！");
        }

        return canUse;
    }

    /**
     * The item's applyUseEffect always runs. Only stackable items lose cost from their count. This
     * always returns true.
     */
    private boolean applyUse(int cost) {
        TimedEffect selected = this.currentSlot();
        int type = selected.getItemIndex();
        selected.item.applyUseEffect();
        if (GameController.isItemStackable(type)) {
            selected.removeCount(cost);
        }

        return true;
    }

    /**
     * Runs when the prompt is confirmed: the item is used at a cost of 1, then the screen goes
     * back to browsing.
     */
    private void confirmUse() {
        this.applyUse(1);
        this.setMode((byte) 2);
    }

    /**
     * Returns to browse mode only. closeWindow is what leaves the inventory.
     */
    public void close() {
        this.setMode((byte) 2);
    }

    private void drawCursor(Graphics g) {
        TimedEffect slot = this.currentSlot();
        // Reads the drawX and drawY that drawSlot stored this frame. The 22x22 box sits one pixel
        // outside the 20x20 slot box drawn at drawX - 10, drawY - 20.
        int x = slot.drawX - 10 - 1;
        int y = slot.drawY - 20 - 1;
        g.setColor(16738679);
        g.drawRect(x, y, 22, 22);
    }

    private void layoutSlots() {
        // 66 is three 22-pixel cells. On a 176-pixel-wide screen the columns start at 55, 77 and
        // 99, and the rows start 20 pixels above the vertical centre.
        int x = (GameLoopCanvas.screenWidth - 66) / 2;
        int y = (GameLoopCanvas.screenHeight - 66) / 2 - 20;
        colX = new int[3];
        rowY = new int[3];

        for (int i = 0; i < 3; ++i) {
            colX[i] = x;
            x += 22;
        }

        for (int i = 0; i < 3; ++i) {
            rowY[i] = y;
            y += 22;
        }

    }

    private void drawSlotGrid(Graphics g) {
        int x = 10;

        for (int r = this.rowRange.start; r <= this.rowRange.end; ++r) {
            // The + 20 here and the + 10 for x below are undone by drawSlot's - 20 and - 10, so
            // each box lands exactly on rowY and colX.
            int y = rowY[r - this.rowRange.start] + 20;

            for (int c = this.colRange.start; c <= this.colRange.end; ++c) {
                int sx = colX[c - this.colRange.start] + x;
                // Range values index the slots, and their offset from start picks the screen
                // column or row.
                TimedEffect slot = this.slotAt(r, c);
                this.drawSlot(g, slot, sx, y);
            }
        }

    }

    private void drawSlot(Graphics g, TimedEffect slot, int cx, int cy) {
        // Stored so that drawCursor and the mode-17 highlight can find this slot on screen.
        slot.drawX = cx;
        slot.drawY = cy;
        int px = cx - 10;
        int py = cy - 20;
        g.setColor(0);
        g.fillRect(px, py, 20, 20);
        g.setColor(16777215);
        g.drawRect(px, py, 20, 20);
        if (!slot.isEmpty()) {
            slot.draw(g);
            // The count digits are drawn only when the shared tile set is loaded and the count is
            // positive.
            if (GameController.sharedTileSet != null && slot.getCount() > 0) {
                GameController.sharedTileSet.drawCellRow(g, Draw.digitCells(slot.getCount()), cx, cy - 4, 1, 36);
            }

        }
    }

    private void showItemInfo(int itemIndex) {
        this.message = null;
        this.message = GameController.getItemName(itemIndex);
        // Mode 16 starts only when the item has a name; otherwise the mode stays as it was.
        if (this.message != null) {
            GameController.setScrollText(this.message, menuRect);
            this.setMode((byte) 16);
        }
    }

    private void scrollInfo() {
        GameController.getGameController().handleScrollKeys();
        // Soft right leaves the info view for browsing, not for the game.
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
            this.close();
        }

    }

    private void drawInfo(Graphics g) {
        int left = menuRect.centerX();
        int top = menuRect.top;
        Draw.drawBackground(g, 0);
        TimedEffect selected = this.currentSlot();
        SpriteAnimator picture = selected.item.view;
        // The item's picture is drawn at menuRect's horizontal centre and top, over a cleared
        // background, before the scroll text.
        picture.drawIfVisible(g, left, top);
        GameController.getGameController().drawScrollText(g);
    }

    public void open(EventTable recipe) {
        // The cursors are reset before entering mode 12, so each call starts the selection at the
        // grid's reset position.
        this.resetState();
        GameController.getGameController().changeState((byte) 14);
        this.source = recipe;
        this.setMode((byte) 12);
    }

    private void useItemAction() {
        this.moveSelection();
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
            this.closeWindow();
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
            // The current slot must match a recipe entry and hold at least that entry's count. For
            // example, with a required count of 3 and 2 held, the not-enough message shows in mode
            // 14, and fire there returns to mode 12.
            int userIdx = this.source.findIndex(this.currentSlot());
            if (userIdx >= 0) {
                if (this.currentSlot().getCount() >= this.source.counts[userIdx]) {
                    GameController.getGameController().setTextLine("是否要使用这个物品？");
                    this.setMode((byte) 13);
                } else {
                    GameController.getGameController().setTextLine("物品数量不够！");
                    this.setMode((byte) 14);
                }
            } else {
                GameController.getGameController().setTextLine("物品不符！");
                this.setMode((byte) 14);
            }

        }
    }

    private void afterUse() {
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
            // The quest id returned by consume is kept for closeAndRunQuest, which runs it.
            this.pendingQuest = this.source.consume(this.currentSlot());
            this.closeAndRunQuest();
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
            // Soft right cancels the confirmation and goes back to choosing a slot.
            this.setMode((byte) 12);
        }

    }

    public void closeAndRunQuest() {
        // Play resumes before the quest runs.
        GameController.getGameController().resumePlay();
        GameController.getGameController().runQuest(this.pendingQuest);
    }

    public boolean tryAdd(FloatingNumber item, int count) {
        // Checking capacity first means addStack is only reached when every unit fits.
        if (this.wouldOverflow(item, count)) {
            return false;
        } else {
            this.addItemWithFlag(item, count, false);
            return true;
        }
    }

    public void initGrids() {
        // Ranges, then slots, then cursor reset, then layout. The ranges must exist before
        // resetGrids runs.
        this.colRange = IndexRange.create(3, 3);
        this.rowRange = IndexRange.create(3, 3);
        this.resetSlots();
        this.resetGrids();
        this.layoutSlots();
    }

    public void initStartingBag() {
        this.resetSlots();
        // Starts from nine empty slots holding one stack of 1 made by createMapItem(5).
        TimedEffect dummy = new TimedEffect();
        dummy.setCount(1);
        dummy.setItem(GameController.getGameController().createMapItem(5));
        this.addStack(dummy);
    }

    public void update() {
        switch (this.mode) {
            case 2:
                // Browse mode: arrows move the cursor, soft right leaves, and fire opens the
                // action menu.
                this.moveSelection();
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    this.closeWindow();
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo) && !this.isSelectedEmpty()) {
                    this.setMode((byte) 15);
                }
                break;
            case 3:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    this.confirmUse();
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    this.close();
                }
                break;
            case 5:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    this.close();
                }
                break;
            case 12:
                this.useItemAction();
                break;
            case 13:
                this.afterUse();
                break;
            case 14:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    this.setMode((byte) 12);
                }
                break;
            case 15:
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
                    this.selection.moveUp(1);
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
                    this.selection.moveDown(1);
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    this.openMenuAction();
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    this.close();
                }
                break;
            case 16:
                this.scrollInfo();
                break;
            case 17:
                this.moveSelection();
                if (GameLoopCanvas.wasPressed(GameLoopCanvas.fireCombo)) {
                    // Merge or swap happens first, then the screen returns to browsing whatever
                    // the outcome.
                    this.combineSlots();
                    this.close();
                } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.softRightKeys)) {
                    this.close();
                }
                break;
            case 18:
                // Runs every frame while in mode 18, using selectedSlot as an item index.
                this.showItemInfo(this.selectedSlot);
        }

    }

    public void closeWindow() {
        // Hands control back to play and leaves mode as it is; openInventory and open set the mode
        // again on the next entry.
        GameController.getGameController().resumePlay();
    }

    public void openInventory() {
        this.resetState();
        GameController.getGameController().changeState((byte) 14);
        this.setMode((byte) 2);
    }

    public void paint(Graphics g) {
        // The world is drawn first, so the inventory appears as an overlay.
        GameController.getGameController().renderWorld(g);
        this.drawContent(g);
    }

    public void drawContent(Graphics g) {
        // The grid is drawn before any overlay because it records the drawX and drawY that the
        // cursor boxes read.
        this.drawSlotGrid(g);
        switch (this.mode) {
            case 2:
                this.drawCursor(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            case 3:
            case 13:
                GameController.getGameController().drawTextBox(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            case 5:
            case 14:
                GameController.getGameController().drawTextBox(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                break;
            case 12:
                this.drawCursor(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            case 15:
                this.drawUseMenu(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            case 16:
                this.drawInfo(g);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            case 17: {
                this.drawCursor(g);
                // highlight the slot being moved
                TimedEffect moving = this.slotAt(this.cursorPos[0], this.cursorPos[1]);
                // Same box shape as drawCursor, so the moving stack and the target are marked the
                // same way.
                int x = moving.drawX - 10 - 1;
                int y = moving.drawY - 20 - 1;
                g.setColor(16776960);
                g.drawRect(x, y, 22, 22);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
                GameScreen.getInstance().drawSoftKeys(g, (byte) 2, (byte) 4);
                break;
            }
        }

    }

    public void resetState() {
        this.message = null;
        this.resetGrids();
    }

    public void resetGrids() {
        this.colRange.reset();
        this.rowRange.reset();
    }

    public int[] getSelectionIndex() {
        // A new array each call, ordered row then column as toIndex expects.
        return new int[]{this.rowRange.cursor, this.colRange.cursor};
    }

    public TimedEffect slotAt(int row, int col) {
        int idx = this.toIndex(row, col);
        return this.slots[idx];
    }

    private int toIndex(int row, int col) {
        // Row-major: row 2, column 1 gives slot 7.
        return row * 3 + col;
    }

    public TimedEffect currentSlot() {
        return this.slotAt(this.rowRange.cursor, this.colRange.cursor);
    }

    public Vector slotsOfType(int typeId) {
        Vector result = new Vector();

        for (int i = 0; i < this.slots.length; ++i) {
            // Only non-empty slots of the given item count, so an emptied slot can't add room
            // twice in lacksRoomFor.
            if (this.slots[i].getItemIndex() == typeId && !this.slots[i].isEmpty()) {
                result.addElement(this.slots[i]);
            }
        }

        return result;
    }

    private int findEmptySlot() {
        // Returns the lowest empty index, or -1 when all nine are occupied.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].isEmpty()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts the empty slots. lacksRoomFor uses this as the free-slot
     * count.
     */
    private int countEmptySlots() {
        int count = 0;

        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].isEmpty()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Fills stacks of the same item first, scanning from the last slot down, then puts the rest
     * into free slots. For example, adding 6 when slot 8 holds 4 and slot 3 holds 2: slot 8
     * becomes 5 with 5 left, slot 3 becomes 5 with 2 left, and a free slot gets 2. Returns the
     * index of the last slot written. src's count is overwritten.
     */
    public int addStack(TimedEffect src) {
        int result = -1;
        int maxSize = 5;
        int remaining = src.getCount();
        int i = this.slots.length;

        // top up existing stacks of the same item first, then use free slots
        while (--i >= 0) {
            TimedEffect slot = this.slots[i];
            if (slot.getItemIndex() == src.getItemIndex()) {
                int t = slot.getCount();
                if (t < maxSize) {
                    result = i;
                    int total = t + remaining;
                    if (total <= maxSize) {
                        slot.setCount(total);
                        remaining = 0;
                        break;
                    }

                    slot.setCount(maxSize);
                    remaining = total - maxSize;
                }
            }
        }

        // Whatever is left is split into chunks of at most 5, and each chunk goes into its own
        // free slot. src carries each chunk's count.
        while (remaining > 0) {
            if (remaining > maxSize) {
                src.setCount(maxSize);
                remaining -= maxSize;
            } else {
                src.setCount(remaining);
                remaining = 0;
            }

            // With no free slot nothing is stored and result becomes -1. tryAdd checks
            // wouldOverflow first to avoid this.
            result = this.addToFreeSlot(src);
        }

        return result;
    }

    public int addToFreeSlot(TimedEffect data) {
        int idx = this.findEmptySlot();
        if (idx >= 0) {
            // The item reference and count are copied into the existing slot object, so the slot
            // keeps its place and screen position.
            this.slots[idx].setItem(data.item);
            this.slots[idx].setCount(data.getCount());
        }

        return idx;
    }

    public void resetSlots() {
        // Any earlier contents are discarded and nine empty slots are created.
        this.slots = new TimedEffect[9];

        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new TimedEffect();
        }

    }

    public boolean wouldOverflow(FloatingNumber item, int count) {
        int typeId = item.typeIndex;
        return this.lacksRoomFor(typeId, count);
    }

    private boolean lacksRoomFor(int typeId, int count) {
        int emptyCount = this.countEmptySlots();
        Vector same = this.slotsOfType(typeId);
        int maxSize = 5;
        // Room is 5 per empty slot plus the headroom left in stacks of this item. For example, 2
        // empty slots and one stack of 3 give 10 + 2 = 12, so adding 13 is refused.
        int available = emptyCount * maxSize;

        for (int i = 0; i < same.size(); ++i) {
            TimedEffect s = (TimedEffect) same.elementAt(i);
            available += maxSize - s.getCount();
        }

        return available < count;
    }

    public boolean isSelectedEmpty() {
        return this.currentSlot().isEmpty();
    }

    public int addItemWithFlag(FloatingNumber item, int count, boolean greedy) {
        // The item and count are wrapped in a temporary slot, because addStack works on
        // TimedEffect.
        TimedEffect data = new TimedEffect();
        data.setItem(item);
        data.setCount(count);
        return this.addStack(data);
    }

    public void swapSlots(int[] a, int[] b) {
        int i1 = this.toIndex(a[0], a[1]);
        int i2 = this.toIndex(b[0], b[1]);
        // Whole slot objects are exchanged, so drawX and drawY travel with them until the grid is
        // drawn again.
        TimedEffect tmp = this.slots[i1];
        this.slots[i1] = this.slots[i2];
        this.slots[i2] = tmp;
    }

    public void readSlots(DataInputStream in) throws Exception {
        // Same layout as writeSlots: a short slot count, then an int item id and a byte count for
        // each slot. The array length comes from the stream.
        short count = in.readShort();
        TimedEffect[] temp = new TimedEffect[count];

        for (int i = 0; i < count; ++i) {
            temp[i] = new TimedEffect();
            int typeId = in.readInt();
            byte itemCount = in.readByte();
            // Entries with a zero count or an id that is not positive stay as empty slots.
            if (itemCount != 0 && typeId > 0) {
                temp[i].setItem(GameController.getGameController().createMapItem(typeId));
                temp[i].setCount(itemCount);
            }
        }

        this.slots = temp;
    }

    public void writeSlots(DataOutputStream out) throws Exception {
        int count = this.slots.length;
        out.writeShort(count);

        for (int i = 0; i < count; ++i) {
            TimedEffect slot = this.slots[i];
            int typeId = -1;
            int targetIdx = slot.getItemIndex();
            // Empty slots are written with id -1. Filled ones map their item index to its id
            // through itemIds, and readSlots maps ids back with createMapItem.
            if (targetIdx >= 0) {
                typeId = GameController.itemIds[targetIdx];
            }

            out.writeInt(typeId);
            // Only the low byte of the count is written, and counts stay within the stack cap of
            // 5.
            out.writeByte(slot.getCount());
        }

    }

    /**
     * Up and down move rowRange, the first slotAt index. Left and right move colRange. Only one
     * direction is taken per frame.
     */
    public void moveSelection() {
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
            this.rowRange.moveUp(1);
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
            this.rowRange.moveDown(1);
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.leftCombo)) {
            this.colRange.moveUp(1);
        } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.rightCombo)) {
            this.colRange.moveDown(1);
        }

    }

    static {
        // 10-pixel side margins, 25 pixels at the top and 20 at the bottom, since the height is
        // screenHeight - 45.
        menuRect = new Rect(10, 25, GameLoopCanvas.screenWidth - 20, GameLoopCanvas.screenHeight - 45);
    }
}
