/*
 * Acts as a map event that shows a recipe's required items as icons above itself and lets the
 * player hand them in. readState loads the starting state, facing, recipe id and quest id. onEnter
 * then builds three Indicator cells at the view's first frame point, looks up the recipe and
 * applies the starting state. setState and refreshSlots show or hide the cells as the state
 * changes, and tryUse sends state 1 to the inventory's recipe mode. checkTrigger moves the event
 * on from states 2 and 4.
 */
package game;

import java.io.DataInputStream;

public class CharacterScreen extends MapEvent {
    /**
     * Looked up from recipeId in onEnter; refreshSlots and tryUse both handle it being null.
     */
    protected EventTable recipe;
    /**
     * Three Indicators built in onEnter, so setCell, setState and checkTrigger must not run before
     * it.
     */
    private Indicator[] cells;
    /**
     * Compared with the facing in applyAction: a match gives orientation 0, anything else gives 2.
     */
    private byte phase;
    private byte startState;
    private byte startFacing;
    private short recipeId;
    private short useQuestId;

    public CharacterScreen() {
        this.kind = 24;
        this.mode3 = 0;
    }

    public void readState(DataInputStream stream) throws Exception {
        super.readState(stream);
        // One byte is read and dropped so that the following fields line up with the stream
        // layout; the read order must stay as it is.
        stream.readByte();
        this.phase = stream.readByte();
        this.startState = stream.readByte();
        this.startFacing = stream.readByte();
        this.recipeId = stream.readShort();
        this.useQuestId = stream.readShort();
    }

    public void onEnter() {
        applyAlign(36);
        moveToPoint();
        // All three cells start at frame point 0 of this event's view.
        int[] spawn = this.view.getFramePoint(0);
        this.cells = new Indicator[3];

        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i] = new Indicator();
            this.cells[i].createView();
            this.cells[i].setPosition(spawn[0], spawn[1]);
            GameController.getGameController().addDrawable(this.cells[i]);
        }

        this.recipe = GameController.getGameController().findRecipe(this.recipeId);
        // Initial look: cell 1 shown with frame 10, cells 0 and 2 hidden. The setState call below
        // overwrites this when startState is 1 or 2.
        this.setCell(0, (byte) 0, 0);
        this.setCell(1, (byte) 2, 10);
        this.setCell(2, (byte) 0, 0);
        setState(this.startState, this.startFacing);
        setHeightTile(this.boxCell);
        this.setMode((byte) 1);
    }

    public void setState(byte state, byte facing) {
        super.setState(state, facing);
        switch (state) {
            case 1:
                this.refreshSlots();
                break;
            case 2:
                this.setCell(0, (byte) 0, 0);
                this.setCell(1, (byte) 0, 0);
                this.setCell(2, (byte) 0, 0);
        }

    }

    /**
     * Only cells 0 and 1 follow recipe entries, and only entries with a positive count are shown.
     * For example, one key with counts[0] = 3 shows cell 0 at that item's first frame and hides
     * cell 1. Cell 2 is left as it is unless the recipe is null.
     */
    public void refreshSlots() {
        if (this.recipe == null) {
            this.setCell(0, (byte) 0, 0);
            this.setCell(1, (byte) 0, 0);
            this.setCell(2, (byte) 0, 0);
        } else {
            int count = this.recipe.keys.length;
            int[] itemIndices = new int[count];

            for (int i = 0; i < count; ++i) {
                itemIndices[i] = GameController.getItemIndex(this.recipe.keys[i]);
            }

            if (count >= 1 && this.recipe.counts[0] > 0) {
                this.setCell(0, (byte) 2, GameController.itemFrameStart[itemIndices[0]]);
            } else {
                this.setCell(0, (byte) 0, 0);
            }

            if (count >= 2 && this.recipe.counts[1] > 0) {
                this.setCell(1, (byte) 2, GameController.itemFrameStart[itemIndices[1]]);
            } else {
                this.setCell(1, (byte) 0, 0);
            }

        }
    }

    /**
     * Each index has a fixed style: 3 for cell 0, 1 for cell 1 and 4 for cell 2. Callers in this
     * file pass 2 to show a cell and 0 to hide it.
     */
    private void setCell(int index, byte visible, int frame) {
        int cellStyle = 3;
        if (index == 1) {
            cellStyle = 1;
        } else if (index == 2) {
            cellStyle = 4;
        }

        this.cells[index].setStyle(visible, (byte) cellStyle);
        this.cells[index].setFrame(frame);
    }

    public void applyAction(byte state, byte facing) {
        // The animation sequence comes from mapping the state; facing only selects the
        // orientation.
        int anim = this.mapIndex(state);
        this.view.setSequence(anim);
        if (facing != this.phase) {
            this.view.setOrientation(2);
        } else {
            this.view.setOrientation(0);
        }

    }

    /**
     * State 0 defers to the quest check for useQuestId. State 1 is ready only once every recipe
     * entry is used; until then each call opens the inventory on the recipe again, which resets
     * its cursors, and returns false.
     */
    public boolean tryUse() {
        if (!this.active) {
            return false;
        } else if (this.state == 0) {
            return GameController.getGameController().runQuest(this.useQuestId);
        } else if (this.state == 1) {
            if (this.recipe == null) {
                return false;
            } else if (this.recipe.allUsed()) {
                return true;
            } else {
                InventoryScreen.getInstance().open(this.recipe);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs every call: state 2 asks for action 3, and the cells are hidden whatever the state.
     */
    protected void checkTrigger() {
        switch (this.state) {
            case 2:
                this.trySetAction((byte) 3);
                break;
            // The screen finishes only after the player's move completes.
            case 4:
                if (this.view.isLastFrame()) {
                    this.setAction((byte) 5);
                    this.active = false;
                }
        }

        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i].hide();
        }

    }
}
