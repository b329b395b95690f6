/*
 * Reads a list of (type id, param, action) entries from a stream and, when applied, sends each
 * action to its target. Type 51 goes to a script group found by param in GameController.scriptIds;
 * any other type goes to the map event found by type and param. remaining limits how often apply
 * has any effect: -1 is unlimited, zero does nothing, and a positive count is decremented only
 * after a hit. read must run before apply.
 */
package game;

import java.io.DataInputStream;

public class EventScript {
    public short id;
    public short remaining;
    public short size;
    public short[] typeIds;
    public short[] params;
    public byte[] actions;

    public EventScript() {
    }

    /**
     * Layout: id, remaining and count as shorts, then per entry a short type id, a short param
     * and a byte action. A negative count fails at array creation.
     */
    public void read(DataInputStream stream) throws Exception {
        this.id = stream.readShort();
        this.remaining = stream.readShort();
        this.size = stream.readShort();
        this.typeIds = new short[this.size];
        this.params = new short[this.size];
        this.actions = new byte[this.size];

        for (int i = 0; i < this.size; ++i) {
            this.typeIds[i] = stream.readShort();
            this.params[i] = stream.readShort();
            this.actions[i] = stream.readByte();
        }

    }

    public boolean apply() {
        boolean hit = false;
        if (this.remaining == -1 || this.remaining > 0) {
            // hit is OR-ed, so every entry runs even after an earlier one hit.
            for (int i = 0; i < this.size; i++) {
                MapEvent npc;
                int groupIndex;
                if (typeIds[i] == 51) {
                    // A param that is not in scriptIds gives -1, and that entry is skipped.
                    if ((groupIndex = GameController.indexOf((int) this.params[i], GameController.getGameController().scriptIds)) != -1) {
                        hit |= GameController.getGameController().setScriptEvents(groupIndex, this.actions[i]);
                    }
                } else if ((npc = GameController.getGameController().findByType(this.typeIds[i], this.params[i])) != null) {
                    hit |= npc.handleAction(this.actions[i]);
                }
            }

            if (hit && this.remaining > 0) {
                --this.remaining;
            }
        }

        return hit;
    }
}
