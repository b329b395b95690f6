/*
 * Defines a tile-map game object: its position lives in short x and y, mirrored into a TileSolver
 * collision box and a SpriteAnimator view, with a state and a facing that subclasses react to
 * through applyAction. Each frame, stepForward turns speed and acceleration into motion. The
 * horizontal part goes through moveAlong, which sweeps against map tiles. The vertical part goes
 * through moveAlongPath, which in move mode 1 also sweeps against GameController's type1Objects
 * and rail cells; its blocked and stuck results drive tickState and checkFooting. Static fields
 * such as map are shared by all actors, so map must be set before any move, tile conversion or
 * view test. Static helpers update, prune and paint whole lists of actors.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.tile.AnimationData;
import game.tile.Draw;
import game.tile.Message;
import game.tile.Rect;
import game.tile.SpriteAnimator;
import game.tile.TileSolver;
import game.tile.TileLayer;

/**
 * Subclasses supply update, called by updateAll and updateAndRemove, and applyAction, the hook
 * that changeState calls.
 */
public abstract class Actor {
    //States
    public byte facing;
    public static byte gravity;
    /**
     * Shared by all actors; a capped stepForward adds accelY minus margin to speedY.
     */
    public static byte margin;
    public static byte maxFallSpeed;
    public static byte defaultDir;
    /**
     * Shared tile layer that every collision sweep, tile-to-pixel conversion and screen conversion
     * reads, including Indicator's painting.
     */
    public static TileLayer map;
    protected byte state;
    /**
     * Written only by changeState, so it holds the state before the most recent real change.
     */
    protected byte prevState;

    public SpriteAnimator view;
    /**
     * Move modes 1 to 3 make moveX keep the box within the map's min and max x. Mode 1 also adds
     * platform and rail sweeps to vertical moves and platform or rail footing to checkFooting.
     */
    protected byte moveMode;

    protected short id;
    public short height;
    /**
     * Its offsets are kept equal to x and y by setXRaw and setYRaw, so x and y must only change
     * through those setters.
     */
    protected TileSolver position = new TileSolver();
    protected short x;
    protected short y;
    protected short prevX;
    protected short prevY;
    /**
     * Dead actors are skipped by paint and removed from their list by updateAll and
     * updateAndRemove.
     */
    public boolean dead;

    /**
     * Set by setX when x really changes; setY does not touch it.
     */
    public boolean moved;
    /**
     * Set by changeState; while true, flushPending does not advance the animation.
     */
    protected boolean needsRefresh;

    public int speedX;
    public int speedY;
    private int prevSpeedY;
    public int accelX;
    public int accelY;
    /**
     * Upper bound on speedY for an uncapped stepForward, set together with accelY by setGravity.
     */
    private int maxSpeedY;
    /**
     * Results of the last stepForward: blocked when the horizontal move was cut short, stuck when
     * the vertical one was.
     */
    protected boolean blocked;
    protected boolean stuck;

    protected byte prevMode;
    /**
     * Mode 1 also enables the slope probe in moveAlong.
     */
    protected byte mode;

    /**
     * When true, getX and getY return world coordinates and paintAll draws the actor without a
     * view test.
     */
    private boolean useRaw;

    //flags
    protected boolean visible = true;
    /**
     * Each false flag enables one edge check in clampMove: A at min and C at max when moving
     * right, B at min and D at max when moving left. The defaults keep only B and C on, which
     * holds the box inside the map range.
     */
    public boolean limitedA = true;
    public boolean limitedB = false;
    public boolean limitedC = false;
    public boolean limitedD = true;

    /**
     * Set by checkFooting, and cleared by mode 2 and at the start of each checkFooting.
     */
    protected MapEvent platform;


    public abstract void update();

    public abstract void applyAction(byte state, byte facing);

    /**
     * The new animator's offsets are not set here; they only follow x and y on the next setXRaw or
     * setYRaw.
     */
    public void setView(Image image, AnimationData data) {
        this.view = new SpriteAnimator(image, data);
    }

    public void clearView() {
        this.view = null;
    }

    public int getCenterY() {
        return position.getResult().centerY();
    }

    /**
     * Changes only the state and keeps the current facing.
     */
    public void setAction(byte newState) {
        setState(newState, this.facing);
    }

    /**
     * Changes only the facing and keeps the current state.
     */
    public void setDirection(byte newFacing) {
        setState(this.state, newFacing);
    }

    /**
     * When both values already match, nothing happens, so applyAction and the refresh flag only
     * fire on a real change.
     */
    public void setState(byte state, byte facing) {
        if (this.state != state || this.facing != facing) {
            changeState(state, facing);
        }
    }

    /**
     * applyAction runs before the fields change, so a subclass sees the old state and facing in
     * the fields and the new ones as arguments. prevState ends up holding the state from before
     * this call.
     */
    public void changeState(byte state, byte facing) {
        applyAction(state, facing);
        setRefresh(true);
        this.prevState = this.state;
        this.facing = facing;
        this.state = state;
    }

    protected void setRefresh(boolean b) {
        this.needsRefresh = b;
    }

    /**
     * Goes through setSpeedY, so prevSpeedY is updated as well.
     */
    public void setSpeed(int speedX, int speedY) {
        setSpeedX(speedX);
        setSpeedY(speedY);
    }

    public void setSpeedX(int speedX) {
        this.speedX = speedX;
    }

    /**
     * prevSpeedY keeps the value from before the last call, and tickState branches on its sign.
     */
    public void setSpeedY(int speedY) {
        this.prevSpeedY = this.speedY;
        this.speedY = speedY;
    }

    /**
     * Mode 1 zeroes speedX, speedY, accelX and accelY. Mode 2 zeroes accelX and drops the
     * platform. Any other value is only recorded.
     */
    public void setMode(byte mode) {
        switch (mode) {
            case 1:
                setSpeed(0, 0);
                accelX = 0;
                accelY = 0;
                break;
            case 2:
                accelX = 0;
                platform = null;
                break;
        }

        // prevMode is recorded even when the mode is unchanged.
        this.prevMode = this.mode;
        this.mode = mode;
    }

    /**
     * The sign comes from the current facing: facing 3 gives a negative speedX, any other a
     * positive one. speedY is negated.
     */
    public void knockBack(int speedX, int speedY) {
        // setMove enters mode 2 first, so accelX is zeroed and the platform dropped before the new
        // speeds are set.
        setMove(Actor.signed(speedX, this.facing), -speedY);
    }

    /**
     * Moves down one pixel, then enters mode 2 with zero speedX and speedY.
     */
    protected void dropDown() {
        setY(y + 1);
        setMove(0, 0);
    }

    /**
     * The state checks compare against action1 because setAction here changes the state.
     */
    protected void tickState(byte checkDir, byte action1, byte action2) {
        byte state = this.state;
        // The actor was rising before the last speed update. A ceiling hit zeroes speedY, and once
        // speedY is no longer negative a checkDir state switches to action1.
        if (this.prevSpeedY < 0) {
            if (this.stuck)
                setSpeedY(0);
            if (this.speedY >= 0 && state == checkDir) {
                setAction(action1);
            }
        } else {
            // The previous speedY was zero or downward. A horizontal block stops speedX, and a
            // cut-short vertical move stops all motion through mode 1.
            if (this.blocked) {
                setSpeedX(0);
                if (!isPaused() && state != action1) {
                    setAction(action1);
                }
            }
            if (this.stuck) {
                setMode((byte) 1);
                if (!isPaused()) setAction(action2);
                // think may call onNoFooting before onLanded runs.
                think();
                onLanded();
            }
        }
    }

    public void onLanded() {
    }

    /**
     * Subclasses react to losing support through onNoFooting.
     */
    protected void think() {
        if (!checkFooting())
            onNoFooting();
    }

    protected void onNoFooting() {
    }

    protected boolean isPaused() {
        return false;
    }

    protected void setGravity(int gravity, int maxSpeed) {
        this.accelY = gravity;
        this.maxSpeedY = maxSpeed;
    }

    /**
     * The mode is set before the speeds, so the zeroing done by mode 2 cannot undo them.
     */
    protected void setMove(int speedX, int speedY) {
        setMode((byte) 2);
        setSpeed(speedX, speedY);
    }

    /**
     * mid is the old speedY plus half a step. For example, speedY 10 with accelY 6 gives 13.
     * Without a cap the new speedY is clamped to maxSpeedY: 10+6=16 with limit 14 gives 14. A
     * capped step adds accelY minus margin with no limit.
     */
    protected void stepForward() {
        int oldSpeedY = speedY;
        int oldSpeedX = speedX;
        // accelY is halved with an arithmetic shift, which rounds down: accelY -3 gives -2, so
        // speedY 10 gives mid 8.
        int mid = oldSpeedY + (accelY >> 1);

        if (isCapped()) {
            setSpeedY(speedY + (accelY - margin));
        } else {
            int next = oldSpeedY + accelY;
            if (next > maxSpeedY) next = maxSpeedY;
            setSpeedY(next);
        }
        // blocked comes from the horizontal move by the old speedX, and stuck from the vertical
        // move by mid.
        blocked = moveAlong(oldSpeedX, 1);
        stuck = moveAlongPath(mid, 1);
    }

    protected boolean isCapped() {
        return false;
    }

    /**
     * Horizontal move of dist pixels. The step is chosen by Draw from dist and the tile sweep
     * result, and true is returned when that step differs from dist. Only sweep mode 1 sweeps
     * tiles; other modes pass 0 as the second value.
     */
    public boolean moveAlong(int dist, int mode) {
        if (dist == 0) return false;

        // The parameter mode shadows the field; the slope probe needs both the parameter and the
        // actor's own mode to be 1.
        if (mode == 1 && this.mode == 1) {
            switch (probeSlope(dist)) {
                case 1:
                    // A probe result of 1 lifts the actor one tile height before the horizontal
                    // move, and 2 lowers it one tile height.
                    moveBy(0, -map.getTileHeight());
                    break;
                case 2:
                    moveBy(0, map.getTileHeight());
                    break;
            }
        }

        int step = dist > 0
                ? Draw.forwardStep(new int[]{dist, stepValue(mode, dist)})
                : Draw.backwardStep(new int[]{dist, stepValue(mode, dist)});

        moveX(step);
        return step != dist;
    }

    /**
     * Vertical counterpart of moveAlong, whose result becomes stuck in stepForward. In move mode
     * 1, Draw also weighs the closest sweep against platform objects and the sweep against rail
     * cells.
     */
    protected boolean moveAlongPath(int dist, int mode) {
        if (dist == 0) return false;

        int step;
        if (moveMode == 1) {
            int[] args = new int[4];
            args[0] = dist;
            // Mode 3 passes dist itself instead of a tile sweep result.
            if (mode == 3)
                args[1] = dist;
            else
                args[1] = stepValueAlt(mode, dist);
            args[2] = findClosestMove(GameController.getGameController().type1Objects, dist);
            args[3] = clampToRails(dist);
            if (dist > 0) {
                step = Draw.forwardStep(args);
            } else {
                step = Draw.backwardStep(args);
            }
        } else {
            int[] args = new int[2];
            args[0] = dist;
            args[1] = stepValueAlt(mode, dist);
            if (dist > 0) {
                step = Draw.forwardStep(args);
            } else {
                step = Draw.backwardStep(args);
            }
        }
        moveY(step);
        return step != dist;
    }

    /**
     * Starts from the requested distance and keeps the candidate with the smallest magnitude, so
     * with no qualifying object the distance comes back unchanged. Ties keep the earlier one; for
     * example, distance 8 with candidates 5 then 3 gives 3.
     */
    protected int findClosestMove(Vector entities, int targetX) {
        int best = targetX;

        for (int i = 0; i < entities.size(); ++i) {
            MapEvent npc = (MapEvent) entities.elementAt(i);
            if (npc.active) {
                short kind = npc.kind;
                byte status = npc.mode3;
                // An object qualifies if it is active, and either has a nonzero mode3 or is in
                // view. Hidden objects count only for non-negative distances, and kind 1 counts
                // only while not done.
                if ((status != 0 || npc.isInView())
                        && (targetX >= 0 || !npc.hidden)
                        && (kind != 1 || !npc.isDone())) {
                    int candidate = this.clampAgainst(npc, targetX);
                    if (Math.abs(candidate) < Math.abs(best)) {
                        best = candidate;
                    }
                }
            }
        }

        return best;
    }

    /**
     * A zero distance is returned without a sweep.
     */
    protected int clampAgainst(Actor other, int dist) {
        int result = dist;

        if (dist != 0) {
            result = position.sweepAgainst(other.position, dist);
        }

        return result;
    }


    /**
     * Only mode 1 sweeps; every other mode yields 0.
     */
    private int stepValue(int mode, int dist) {
        int result = 0;

        switch (mode) {
            case 1:
                result = clampHorizontal(dist);
                break;
            default:
                break;
        }

        return result;
    }

    private int stepValueAlt(int mode, int dist) {
        int result = 0;

        switch (mode) {
            case 1:
                result = clampVertical(dist);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Mask 128 in both directions is the same mask isOnRail scans for.
     */
    protected int clampToRails(int dist) {
        return clampWithin(dist, 128, 128);
    }

    // 1: step up one tile, 2: step down one tile, 0: level
    protected byte probeSlope(int dist) {
        // The first probe looks one pixel past the leading edge, in the row just below the feet.
        // It returns 1 when the cell one row up has mask bit 4 and the cell two rows up has bit 1.
        Rect r = getBounds();
        int checkX;
        if (dist > 0) {
            checkX = r.left + r.width + 1;
        } else {
            checkX = r.left - 1;
        }

        int checkY = r.top + r.height + 1;
        int cellX = map.toCellX(checkX);
        int cellY = map.toCellY(checkY);

        if (map.cellMask(cellX, cellY - 1, 4) == 4
                && map.cellMask(cellX, cellY - 2, 1) == 1) {
            return 1;
        }

        // The second probe looks just inside the leading edge, one row below the feet. It returns
        // 2 when that cell has bit 1 and its neighbour on the trailing side has bit 4.
        if (dist > 0) {
            checkX = r.left + r.width - 1;
        } else {
            checkX = r.left + 1;
        }

        checkY = r.top + r.height + 1;
        cellX = map.toCellX(checkX);
        cellY = map.toCellY(checkY);

        if (dist > 0
                ? map.cellMask(cellX, cellY, 1) == 1
                && map.cellMask(cellX - 1, cellY, 4) == 4
                : map.cellMask(cellX, cellY, 1) == 1
                && map.cellMask(cellX + 1, cellY, 4) == 4) {
            return 2;
        }

        return 0;
    }

    /**
     * Negative distances use maskLeft, positive ones use maskRight, and zero is returned unchanged.
     */
    protected int clampDelta(int dist, int maskLeft, int maskRight) {
        int result = dist;
        if (dist > 0) {
            result = position.sweepX(map, maskRight, dist);
        } else if (dist < 0) {
            result = position.sweepX(map, maskLeft, dist);
        }

        return result;
    }

    /**
     * Negative distances (upward) sweep with maskUp, positive ones with maskDown, and zero is
     * returned unchanged.
     */
    protected int clampWithin(int dist, int maskUp, int maskDown) {
        int result = dist;

        if (dist > 0)
            result = this.position.sweepY(map, maskDown, dist);
        else if (dist < 0)
            result = this.position.sweepY(map, maskUp, dist);

        return result;
    }

    /**
     * Both directions sweep with the same solid mask.
     */
    protected int clampHorizontal(int dist) {
        int mask = solidMask();
        return clampDelta(dist, mask, mask);
    }

    protected int clampVertical(int dist) {
        // The right limit has bit 32 set. With the default solid mask of 70 it is 70|32 = 102.
        return clampWithin(dist, this.solidMask(), this.solidMask() | 32);
    }

    protected boolean hasGroundBelow() {
        // Uses the same 102 reach as clampVertical when the solid mask is 70.
        return position.scanBelow(map, this.solidMask() | 32) != 0;
    }

    protected boolean isOnRail() {
        return position.scanBelow(map, 128) != 0;
    }

    /**
     * Default solid mask feeding clampHorizontal, clampVertical and hasGroundBelow; subclasses may
     * override it.
     */
    protected int solidMask() {
        return 70;
    }

    /**
     * Facing 3 gives the negated magnitude, any other facing the magnitude. For example,
     * signed(-7, 4) = 7.
     */
    public static int signed(int dist, byte facing) {
        int raw = Math.abs(dist);
        return facing == 3 ? -raw : raw;
    }

    public void setPos(int x, int y) {
        setX(x);
        setY(y);
    }

    /**
     * An unchanged x is skipped, so prevX and moved only update on a real move.
     */
    public void setX(int x) {
        if (this.x != x) {
            setXRaw(x);
            moved = true;
        }
    }

    public void setY(int y) {
        if (this.y != y) {
            setYRaw(y);
        }
    }

    /**
     * x is narrowed to short, but view and box get the full int: 40000 is stored in x as -25536,
     * while the offsets receive 40000.
     */
    protected void setXRaw(int x) {
        this.prevX = this.x;
        this.x = (short) x;
        if (this.view != null) {
            this.view.offsetX = x;
        }

        this.position.setOffsetX(x);
    }

    protected void setYRaw(int y) {
        this.prevY = this.y;
        this.y = (short) y;
        if (this.view != null) {
            this.view.offsetY = y;
        }

        this.position.setOffsetY(y);
    }

    protected void setPosRaw(int x, int y) {
        this.setXRaw(x);
        this.setYRaw(y);
    }

    /**
     * Changes state only on the last animation frame. The view must not be null.
     */
    public void trySetAction(byte state) {
        if (this.view.isLastFrame()) {
            setAction(state);
        }

    }

    /**
     * x becomes the tile's horizontal centre and y its bottom edge, using the map's tile size.
     */
    public void setTile(int x, int y) {
        setPos(tileToX(x), tileToY(y));
    }

    public static int tileToX(int tileX) {
        int tileWidth = map.getTileWidth();
        return tileCenterX(tileX, tileWidth);
    }

    public static int tileToY(int tileY) {
        int tileHeight = map.getTileHeight();
        return tileBottomY(tileY, tileHeight);
    }

    /**
     * Half of tileWidth is added to TileLayer.product of the tile index and width; an odd width
     * rounds the half down.
     */
    public static int tileCenterX(int tileX, int tileWidth) {
        return TileLayer.product(tileX, tileWidth) + tileWidth / 2;
    }

    public static int tileBottomY(int tileY, int tileHeight) {
        return TileLayer.multiply(tileY + 1, tileHeight);
    }

    /**
     * Compares the collision box, not the sprite, with the map target's rectangle.
     */
    public boolean isInView() {
        Rect viewRect = map.target.getRect();
        return this.getBounds().intersects(viewRect);
    }

    /**
     * World x is converted to screen x through the map target unless useRaw is set.
     */
    public int getX() {
        int result = this.x;
        if (!this.useRaw) {
            result = map.target.toScreenX(this.x);
        }

        return result;
    }

    public int getY() {
        int result = this.y;
        if (!this.useRaw) {
            result = map.target.toScreenY(this.y);
        }

        return result;
    }

    public int getTileX() {
        return map.toCellX(this.x);
    }

    public int getTileY() {
        return map.toCellY(this.y);
    }

    public void moveBy(int x, int y) {
        this.moveX(x);
        this.moveY(y);
    }

    /**
     * Move modes 1 to 3 go through clampMove against the map's min and max x; any other mode moves
     * freely.
     */
    public void moveX(int dist) {
        if (dist != 0) {
            switch (moveMode) {
                case 1:
                case 2:
                case 3: {
                    clampMove(dist, map.getMinX(), map.getMaxX());
                    break;
                }
                default:
                    this.setX(this.x + dist);
                    break;
            }
        }
    }

    /**
     * Vertical moves have no map-range clamp.
     */
    public void moveY(int dist) {
        this.setY(this.y + dist);
    }

    /**
     * Pairs 1 with 2 and 3 with 4; any other value gives 0.
     */
    public static byte oppositeDir(byte dir) {
        switch (dir) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 4;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    public Rect getBounds() {
        return this.position.getResult();
    }

    /**
     * Returns the first qualifying object in list order, not the nearest. It requires a nonzero
     * mode3, no in-view test, and that canReach holds.
     */
    public MapEvent findPlatform(Vector list) {
        for (int index = 0; index < list.size(); ++index) {
            MapEvent npc = (MapEvent) list.elementAt(index);
            byte mode3 = npc.mode3;
            if (npc.active
                    && mode3 != 0
                    && (npc.kind != 1 || !npc.isDone())
                    && this.canReach(npc)) {
                return npc;
            }
        }

        return null;
    }

    public boolean canReach(Actor other) {
        return position.standsOn(other.position);
    }

    protected int calcTile(int mask) {
        return position.scanHit(map, mask);
    }

    /**
     * Stances 3 and 5 select orientation 2, any other 0, for both sprite and box; view must not be
     * null.
     */
    public void setStance(byte stance) {
        int index = 0;

        if (stance == 3 || stance == 5) {
            index = 2;
        }
        this.view.setOrientation(index);
        this.position.setOrientation(index);


    }

    /**
     * Draws at screen coordinates from getX and getY, or world coordinates when useRaw is set.
     */
    public void paint(Graphics graphics) {
        if (!this.dead && this.visible && this.view != null) {
            int screenX = this.getX();
            int screenY = this.getY();
            this.view.drawIfVisible(graphics, screenX, screenY);
        }

    }

    public boolean atLocation(Rect rect) {
        return rect.intersects(this.position.getResult());
    }

    /**
     * Cell -1 means the view's current cell. The box takes that cell's rectangle one pixel
     * shorter, and view must not be null.
     */
    public void setHeightTile(int cell) {
        if (cell == -1) {
            cell = this.view.currentCell();
        }

        Rect area = this.view.sheet.getRect(cell, 0);
        area.height--;
        this.position.setArea(area);
    }

    /**
     * Unlike setHeightTile, the box takes the cell's full bounds.
     */
    protected void resetTile() {
        int cell = this.view.currentCell();
        this.position.setArea(this.view.sheet.getBounds(cell));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Walks backward so that removeElementAt does not shift an unvisited actor into the current
     * index.
     */
    public static void updateAll(Vector actors) {
        for (int i = actors.size() - 1; i >= 0; --i) {
            Actor actor = (Actor) actors.elementAt(i);
            actor.update();
            if (actor.dead) {
                actors.removeElementAt(i);
            }
        }

    }

    /**
     * Only actors passing isInView are updated, but dead ones are removed either way.
     */
    public static void updateAndRemove(Vector actors) {
        for (int i = actors.size() - 1; i >= 0; --i) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.isInView()) {
                actor.update();
            }

            if (actor.dead) {
                actors.removeElementAt(i);
            }
        }

    }

    /**
     * Painting in list order means later actors are drawn over earlier ones.
     */
    public static void paintAll(Graphics graphics, Vector actors) {
        int count = actors.size();

        for (int i = 0; i < count; ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            // Raw-coordinate actors are painted without the isInView check.
            if (actor.useRaw || actor.isInView()) {
                actor.paint(graphics);
            }
        }

    }

    public void handleMessage(Message message) {
    }

    public boolean acceptsMessage(Message message) {
        return true;
    }

    /**
     * The frame advances only when no refresh is pending, skip is false and a view exists.
     */
    protected void flushPending(boolean skip) {
        if (this.needsRefresh || skip || this.view == null) {
            return;
        }
        this.view.nextFrame();
    }

    /**
     * Moves by the current speedX, then adds accelX to it for the next call. If x reaches or passes
     * the limit, x snaps to it and true is returned. For example, x 95, limit 90, forward gives x
     * 90 and true.
     */
    public boolean stepToward(int limit, boolean checked, boolean forward) {
        int tgt = this.speedX;
        int spd = this.accelX;

        if (checked) {
            // A checked move sweeps tiles through moveAlong in sweep mode 1; otherwise moveX
            // applies only the map-range clamp.
            this.moveAlong(tgt, 1);
        } else {
            this.moveX(tgt);
        }

        tgt += spd;
        // The limit is tested after the move, so an overshoot is pulled back to the limit.
        int pos = this.x;
        boolean reached = false;
        if (forward) {
            if (pos >= limit) {
                pos = limit;
                reached = true;
            }
        } else if (pos <= limit) {
            pos = limit;
            reached = true;
        }

        this.setX(pos);
        this.setSpeedX(tgt);
        return reached;
    }

    public void resetFlags() {
        this.limitedA = true;
        this.limitedB = false;
        this.limitedC = false;
        this.limitedD = true;
    }

    protected void clampMove(int dist, int min, int max) {
        // Half the box width keeps the edge, not the anchor x, at the boundary. For example, min
        // 0, half 8, x 10 and dist -5 give 5, which crosses 0, so x becomes 8 and onBlocked runs.
        int half = getBounds().width >> 1;
        int newPos = this.x + dist;

        if (dist < 0) {
            if (!this.limitedB && this.x > min && newPos - half < min) {
                newPos = min + half;
                this.onBlocked();
            }

            if (!this.limitedD && this.x > max && newPos - half < max) {
                newPos = max + half;
                this.onBlocked();
            }

            this.setX(newPos);
        } else if (dist > 0) {
            if (!this.limitedA && this.x < min && newPos + half > min) {
                newPos = min - half;
                this.onBlocked();
            }

            if (!this.limitedC && this.x < max && newPos + half > max) {
                newPos = max - half;
                this.onBlocked();
            }

            this.setX(newPos);
        }

    }

    /**
     * Called once for each edge check that fires in clampMove.
     */
    protected void onBlocked() {
    }

    /**
     * Clears platform first. In move mode 1, a reachable unfinished platform is activated and
     * restarted. Failing that, if isOnRail holds, the player hangs on the rail. Otherwise the
     * result is hasGroundBelow.
     */
    protected boolean checkFooting() {
        platform = null;

        if (this.moveMode == 1) {
            platform = findPlatform(GameController.getGameController().type1Objects);
            // A platform that is already done falls through to the rail and ground checks and
            // stays in platform unless the rail branch clears it.
            if (platform != null && !platform.isDone()) {
                platform.activate();
                platform.restart();
                return true;
            }
            if (isOnRail()) {
                GameController.getGameController().player.beginRailHang();
                platform = null;
                return true;
            }
        }
        if (hasGroundBelow()) {
            return true;
        }

        return false;
    }

    /**
     * The player is damaged only when canBeHurt accepts hit and area overlaps the player's bounds;
     * canBeHurt is evaluated first.
     */
    public static void applyZoneDamage(Rect area, int[] hit, boolean flag) {
        BattleScene battle = GameController.getGameController().player;
        if (battle.canBeHurt(hit) && area.intersects(battle.getBounds())) {
            battle.applyDamage(hit);
        }

    }

    public static int[] makeArray(int first, int second, int third) {
        return new int[]{first, second, third};
    }

    /**
     * args[0] is the state, args[1] the reference x and args[2] the distance. At or left of
     * args[1] the facing is 4 and speedX positive, otherwise 3 and negative. For example, x
     * 50, args[1] 80, distance 6 gives facing 4 and speedX 6. accelX is zeroed so stepToward does
     * not grow speedX.
     */
    protected void beginWalkTo(Message message) {
        byte state = (byte) message.args[0];
        short currentPosition = this.x;
        int desiredPosition = message.args[1];
        int knockDistance = message.args[2];
        int speedX;
        byte facing = (byte) (currentPosition <= desiredPosition ? 4 : 3);
        speedX = Actor.signed(knockDistance, facing);
        this.setState(state, facing);
        this.setSpeedX(speedX);
        this.accelX = 0;
    }

    /**
     * args[1] is the x limit. The move is forward only while the facing is 4.
     */
    protected boolean stepWalkTo(Message message) {
        return this.stepToward(message.args[1], true, this.facing == 4);
    }

    /**
     * args[2] is the state and args[3] the facing.
     */
    protected void applyStateMessage(Message message) {
        this.setState((byte) message.args[2], (byte) message.args[3]);
    }


    /**
     * True only on the last animation frame; view must not be null.
     */
    protected boolean canAct(Message message) {
        if (this.view.isLastFrame()) {
            return true;
        }
        return false;
    }

}
