/*
 * Player-controlled actor that turns key presses into a per-tick state machine of standing,
 * walking, crouching, crawling, jumping, ledge and rail hanging, hurt and death. Each tick, update
 * advances any timed effect and hands the current state to a handler that reads GameLoopCanvas
 * keys and calls setState or setAction. It then runs movement for the current mode (think when
 * grounded in mode 1, updateAirborne in mode 2), followed by stun and hazard checks. The static
 * tuning values come from readStats and loadKeyMasks and are shared by every instance; hp, stun
 * and effect values belong to each instance. Scripted walks arrive as type-100 messages and bypass
 * the keys.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.tile.GameLoopCanvas;
import game.tile.Message;
import game.tile.Rect;
import game.tile.SpriteAnimator;
import game.tile.TileSolver;

public class BattleScene extends Actor {
  public static long jumpLeftMask;
  public static long jumpRightMask;
  public static long jumpUpMask;
  /**
   * Height tile for most actions and the frame checked by canStandUp; readStats stores it one
   * lower than the stream value.
   */
  public static short startTile;
  /**
   * Pixels moved per tick in the walk state 2.
   */
  public static short walkStep;
  /**
   * Height tile used by the rail-hang actions 94 and 95.
   */
  public static short backTile;
  /**
   * Pixels moved per tick while crawling.
   */
  public static short crawlStep;
  public static short defaultMode;
  /**
   * Sideways jump speeds handed to knockBack by tryJump.
   */
  public static short jumpSpeedX;
  public static short jumpSpeedY;
  public static short extraB;
  /**
   * Vertical speed for the straight-up jump from standing.
   */
  public static short jumpUpSpeed;
  /**
   * Starting health for a new game, used by createResetState.
   */
  public static short newGameHp;
  public static short forwardTile;
  public static short defaultLimit = 10;
  /**
   * Pixels moved per tick in rail-move state 95.
   */
  public static short railStep = 5;
  /**
   * Stun length applied when action 24 (hurt) starts.
   */
  public static short hurtStunTicks;
  /**
   * Entry index used when placeAtEntry is given -1.
   */
  private int defaultEntry = 0;
  /**
   * Chooses which pair of airborne states updateAirborne ticks through.
   */
  private boolean jumpingUp;
  /**
   * Shared return array for both ledge finders; each call overwrites it, so callers read both
   * values before searching again.
   */
  private int[] pathBuffer = new int[2];
  private static byte jumpCount = 0;
  /**
   * Pixel x that a scripted walk heads for, set by beginWalkTo.
   */
  private int targetX;
  public int hp;
  public int maxHp;
  protected boolean stunned;
  protected byte stunTicks;
  /**
   * While an effect runs, canBeHurt refuses hits whose hit[2] equals this type.
   */
  private byte effectType;
  /**
   * Ticks left on the current effect; 0 means no effect is drawn.
   */
  private int effectTime;
  private SpriteAnimator effectSprite;
  /**
   * The y recorded on entering mode 2, compared against in onLanded.
   */
  private int fallStartY;
  public short mode2;
  public boolean allowMove, allowJump, allowCrouch, allowUse;

  /**
   * Copies the three jump key masks. Must run before tryJump or knockBack reads them, since
   * both test or clear these masks.
   */
  public static void loadKeyMasks() {
    jumpUpMask = GameLoopCanvas.upCombo;
    jumpLeftMask = GameLoopCanvas.keyR;
    jumpRightMask = GameLoopCanvas.keyY;
  }

  /**
   * The pose byte is present only when the preceding flag is true. Otherwise defaultEntry keeps its
   * previous value, initially 0.
   */
  public void readDefaultEntry(DataInputStream stream) throws Exception {
    if (stream.readBoolean()) {
      defaultEntry = stream.readByte();
    }
  }

  public BattleScene() {
    moveMode = 1;
  }

  /**
   * The order matters: placeAtEntry sets tile, state and mode first, and the calls after it then
   * clear target, flags and stun on top of that position.
   */
  public void loadState(SaveData save) {
    mode2 = defaultMode;
    mode2 = 4;
    maxHp = save.maxHealth;
    hp = save.health;
    placeAtEntry(save.entry);
    platform = null;
    setMode((byte)1);
    resetFlags();
    clearStun();
    // update returns at once while dead is set, so it must be cleared for the reloaded actor to
    // act again.
    dead = false;
  }

  /**
   * Maps an action id to a view animation sequence, then picks the height tile. Actions 94 and 95
   * use backTile; the crawl, crouch and ledge actions 90, 100 to 103, 110 and 111 use forwardTile;
   * all others use startTile. An id without a case keeps the current sequence but still sets
   * height and stance. Action 24 also starts the hurt stun and 25 clears it.
   */
  public void applyAction(byte actionId, byte stance) {
    switch (actionId) {
      case 1:
        view.setSequence(0);
        break;
      case 2:
        view.setSequence(1);
        break;
      case 11:
        view.setSequence(11);
        break;
      case 12:
        view.setSequence(12);
        break;
      case 24:
        view.setSequence(3);
        stun(hurtStunTicks);
        break;
      case 25:
        view.setSequence(4);
        // Clearing the stun also forces the sprite visible, so the death animation does not blink.
        clearStun();
        break;
      case 27:
        view.setSequence(5);
        break;
      case 31:
        view.setSequence(8);
        break;
      case 32:
        view.setSequence(7);
        break;
      case 90:
        view.setSequence(24);
        break;
      case 91:
        view.setSequence(12);
        break;
      case 93:
        view.setSequence(30);
        break;
      case 94:
        view.setSequence(28);
        break;
      case 95:
        view.setSequence(29);
        break;
      case 96:
        view.setSequence(22);
        break;
      case 97:
        view.setSequence(27);
        break;
      case 100:
        view.setSequence(22);
        break;
      case 101:
        view.setSequence(25);
        break;
      case 102:
        view.setSequence(26);
        break;
      case 103:
        view.setSequence(23);
        break;
      case 110:
        view.setSequence(16);
        break;
      case 111:
        view.setSequence(15);
        break;
    }

    short height = startTile;
    if (actionId == 94 || actionId == 95) {
      height = backTile;
    } else if (actionId == 111 || actionId == 110 || actionId == 101 || actionId == 100 || actionId == 103 || actionId == 102 || actionId == 90) {
      height = forwardTile;
    }

    setHeightTile(height);
    setStance(stance);
  }

  public void update() {
    if (dead)
      return;
    tickEffect();
    // Clearing the refresh flag lets the frame advance at the end of the tick unless something in
    // this tick sets it again.
    setRefresh(false);
    switch (state) {
      case 1:
        handleStandState();
        break;
      case 2:
        handleWalkState();
        break;
      case 24:
        // On the last hurt frame the actor stands again if hp is left, otherwise it starts dying
        // (25).
        chooseNext((byte)1, (byte)25);
        break;
      // The dying states return early and skip movement, stun and hazard checks.
      case 25:
        trySetAction((byte)27);
        view.nextFrame();
        return;
      case 27:
        if (view.isLastFrame()) {
          // After this, update returns at once, so the actor freezes.
          dead = true;
        }
        view.nextFrame();
        return;
      case 90:
        trySetAction((byte)100);
        break;
      case 93:
        handleRailClimb();
        break;
      case 94:
        handleRailHang();
        break;
      case 95:
        handleRailMove();
        break;
      case 96:
        trySetAction((byte)103);
        break;
      case 97:
        handleRailGrab();
        break;
      // Hanging from a ledge: up climbs (103) and down lets go. Letting go shifts 21 px away from
      // the facing side and 46 px down. For example, facing 4 at x 100 the drop starts at x 79.
      // The drop uses state 91, which canGrabLedge refuses, so the actor does not catch the same
      // ledge again.
      case 100:
        if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
          setAction((byte)103);
        }
        else if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
          int offset2 = 0;
          if (facing == 4) {
            offset2 -= 21;
          } else {
            offset2 -= -21;
          }
          setPosRaw(x + offset2, y + 46);
          setAction((byte)91);
          setMode((byte)2);
          break;
        }
        break;
      case 101:
        trySetAction((byte)102);
        break;
      case 102:
        trySetAction((byte)1);
        break;
      case 103:
        trySetAction((byte)1);
        break;
      case 110:
        handleCrawl();
        break;
      case 111:
        handleCrouch();
        break;
    }

    // Skipped when the state handler has just set dead.
    if (!dead) {
      switch (mode) {
        case 1:
          // jumpCount is static, so every instance shares it. It is zeroed here and raised by
          // each knockBack.
          jumpCount = 0;
          think();
          break;
        case 2:
          updateAirborne();
          break;
      }

      // Stun and hazards only tick while hp is above 0.
      if (isAlive()) {
        tickStun(true);
        checkHazards();
      }
    }

    if (!needsRefresh) {
      view.nextFrame();
    }
  }

  /**
   * Checks run in a fixed order: up onto a ledge, then jump keys, crouch, walk and finally
   * interact. loadKeyMasks sets jumpUpMask to upCombo, so an up press with no ledge above falls
   * through to tryJump and becomes a straight-up jump. A found ledge snaps the actor to its pixel
   * point and starts the climb state 101.
   */
  private void handleStandState() {
    if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
      int[] pos = findClimbLedge();
      if (pos != null) {
        setSpeedY(0);
        accelY = 0;
        setMode((byte)1);
        setXRaw(pos[0]);
        setYRaw(pos[1]);
        changeState((byte)101, facing);
        return;
      }
    }

    if (tryJump())
      return;

    if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
      setAction((byte)111);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      setState((byte)2, (byte)3);
      // setState runs first so tryHangOverEdge reads the new facing.
      if (tryHangOverEdge())
        return;
      // The first walking step uses a fixed 3 px; later steps in state 2 use walkStep.
      moveAlong(-3, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      setState((byte)2, (byte)4);
      if (tryHangOverEdge())
        return;
      moveAlong(3, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.fireCombo)) {
      tryInteractNearby();
    }

    // The idle animation restarts by setting action 1 again on its last frame.
    if (view.isLastFrame()) {
      setAction((byte)1);
    }
  }

  /**
   * Direction changes re-enter state 2 only when the facing actually differs. Movement uses
   * walkStep instead of the fixed 3.
   */
  private void handleWalkState() {
    if (tryJump())
      return;

    if (GameLoopCanvas.wasPressed(GameLoopCanvas.downCombo)) {
      setAction((byte)111);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      if (facing != 3) {
        setState((byte)2, (byte)3);
      }
      if (tryHangOverEdge())
        return;
      moveAlong(-walkStep, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      if (facing != 4) {
        setState((byte)2, (byte)4);
      }
      if (tryHangOverEdge())
        return;
      moveAlong(walkStep, 1);
    } else {
      // Releasing both directions returns to standing.
      setAction((byte)1);
    }
  }

  /**
   * Returns true when one of the three masks was held. Jump-left faces 3 and jump-right faces 4.
   * The jump-up key jumps straight up only from state 1; in any other state it acts like jump-left
   * but keeps the current facing.
   */
  private boolean tryJump() {
    boolean acted = true;
    if (GameLoopCanvas.wasPressed(jumpLeftMask)) {
      setState((byte)11, (byte)3);
      knockBack(jumpSpeedX, jumpSpeedY);
      jumpingUp = false;
    } else if (GameLoopCanvas.wasPressed(jumpRightMask)) {
      setState((byte)11, (byte)4);
      knockBack(jumpSpeedX, jumpSpeedY);
      jumpingUp = false;
    } else if (GameLoopCanvas.wasPressed(jumpUpMask)) {
      if (state == 1) {
        setState((byte)32, facing);
        knockBack(0, jumpUpSpeed);
        jumpingUp = true;
      } else {
        setState((byte)11, facing);
        knockBack(jumpSpeedX, jumpSpeedY);
        jumpingUp = false;
      }
    } else {
      acted = false;
    }
    return acted;
  }

  /**
   * Refuses hits while dead or stunned, and any hit whose type (hit[2]) matches the running
   * effect. A null hit only checks alive and stun. effectType is 0 when no effect runs, so a hit
   * of type 0 is always refused.
   */
  public boolean canBeHurt(int[] hit) {
    if (isAlive() && !stunned) {
      if (hit != null && hit[2] == effectType) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * When the ground under the actor disappears, it starts falling and shows fall action 12 unless
   * paused.
   */
  protected void onNoFooting() {
    dropDown();
    if (!isPaused()) {
      setAction((byte)12);
    }
  }

  /**
   * Consumes all three jump keys after the push so the same press is not handled again on the
   * next tick.
   */
  public void knockBack(int dx, int dy) {
    // Counts pushes since the last grounded tick, where update zeroes it.
    jumpCount += 1;
    super.knockBack(dx, dy);
    GameLoopCanvas.consumeKey(
      jumpLeftMask | jumpRightMask | jumpUpMask);
  }

  /**
   * If a ledge is found, the actor jumps into state 100. Otherwise the jump ticks through 32, 31
   * when jumping up or 11, 12 otherwise.
   */
  private void updateAirborne() {
    // Gravity is applied again each airborne tick before the move.
    setGravity(gravity, maxFallSpeed);
    stepForward();
    if (canGrabLedge()) {
      int[] pos = findLedgeGrab();
      if (pos != null) {
        setSpeedY(0);
        accelY = 0;
        setMode((byte)1);
        setXRaw(pos[0]);
        setYRaw(pos[1]);
        changeState((byte)100, facing);
        return;
      }
    }

    if (jumpingUp) {
      tickState((byte)32, (byte)31, (byte)1);
    } else {
      tickState((byte)11, (byte)12, (byte)1);
    }
  }

  /**
   * Type 100 starts a scripted walk and type 101 goes to applyStateMessage; other types are
   * ignored.
   */
  public void handleMessage(Message msg) {
    if (msg.type == 100)
      beginWalkTo(msg);
    else if (msg.type == 101)
      applyStateMessage(msg);
  }

  /**
   * Returns stepWalkTo's arrival result for type 100, canAct's for type 101, and true for any
   * other type. For the two known types, flushPending also receives that result and the refresh
   * flag is cleared.
   */
  public boolean acceptsMessage(Message msg) {
    boolean result = false;
    if (msg.type == 100) {
      result = stepWalkTo(msg);
      flushPending(result);
      setRefresh(false);
      return result;
    } else if (msg.type == 101) {
      result = canAct(msg);
      flushPending(result);
      setRefresh(false);
      return result;
    }
    return true;
  }

  /**
   * Builds a type-100 walk message from the first four values, so values needs at least four
   * entries. beginWalkTo reads args[0] as a tile column and stepWalkTo reads args[2] as the speed.
   */
  public Message createEvent(int[] values) {
    Message msg = new Message(100);
    msg.args = new int[4];
    msg.args[0] = values[0];
    msg.args[1] = values[1];
    msg.args[2] = values[2];
    msg.args[3] = values[3];
    return msg;
  }

  /**
   * Turns the tile column into pixel x and starts walking only when grounded, facing 4 when the
   * target is at or right of x. For example, x 40 and target 80 face 4.
   */
  protected void beginWalkTo(Message msg) {
    targetX = tileToX(msg.args[0]);
    if (mode == 1) {
      changeState((byte)2, x <= targetX ? (byte)4 : (byte)3);
    }
  }

  /**
   * When grounded, the actor moves at args[2] speed and on arrival stands and snaps exactly to
   * targetX. When airborne, it keeps falling and restarts the walk once it lands in mode 1. The
   * stun and hazard tail matches update.
   */
  protected boolean stepWalkTo(Message msg) {
    boolean moved = false;
    switch (mode) {
      case 1:
        setSpeedX(msg.args[2]);
        moved = stepToward(targetX, true, true);
        if (moved) {
          setAction((byte)1);
          setX(targetX);
        }
        think();
        break;
      case 2:
        updateAirborne();
        if (mode == 1) {
          beginWalkTo(msg);
        }
        break;
    }

    if (isAlive()) {
      tickStun(true);
      checkHazards();
    }
    return moved;
  }

  /**
   * Field order must match the stream. The first short and byte are skipped, and the three tile
   * values are stored one lower, so a stored 3 becomes 2.
   */
  public void readStats(DataInputStream stream) throws Exception {
    stream.readShort();
    stream.readByte();
    startTile = (short)(stream.readShort() - 1);
    forwardTile = (short)(stream.readShort() - 1);
    backTile = (short)(stream.readShort() - 1);
    crawlStep = stream.readShort();
    walkStep = stream.readShort();
    jumpSpeedX = stream.readShort();
    jumpSpeedY = stream.readShort();
    extraB = stream.readShort();
    jumpUpSpeed = stream.readShort();
    newGameHp = stream.readShort();
    defaultMode = stream.readShort();
    hurtStunTicks = stream.readShort();
  }

  /**
   * The damage amount is not used; every hurt gives the same 20-tick stun, a vibrate(500) and a
   * screen-flash reset.
   */
  public void playHurtEffect(int damage) {
    stun(20);
    GameController.vibrate(500);
    GameController.getGameController().resetFlashing();
  }

  /**
   * -1 selects defaultEntry as read by readDefaultEntry.
   */
  public void placeAtEntry(int entry) {
    if (entry == -1) {
      entry = defaultEntry;
    }
    // The entry is a type-55 map event that supplies the tile, the facing and the quest run on
    // entering.
    MapEvent event = GameController.getGameController().findByType(55, entry);
    setTile(event.x, event.y);
    setState((byte)1, event.facing);
    setMode((byte)1);
    GameController.getGameController().runQuest(event.enterQuestId);
  }

  /**
   * Fresh save with both health values at newGameHp.
   */
  public static SaveData createResetState() {
    SaveData save = SaveData.create();
    save.maxHealth = newGameHp;
    save.health = newGameHp;
    return save;
  }

  /**
   * Only the two health values are saved; position comes back later through placeAtEntry.
   */
  public SaveData saveState() {
    SaveData save = SaveData.create();
    save.maxHealth = maxHp;
    save.health = hp;
    return save;
  }

  /**
   * Returns the pixel point of a ledge to catch while airborne, or null. The actor's cell and the
   * cell below must both be empty (0). The column ahead, two rows up, must be tile 1 with 0 above
   * it, and the loop only tries that distance. The result is x = column*16+8 and y = row*16. For
   * example, at tile (5,10) facing 4, a solid (6,8) and empty (6,7) give {104, 128}.
   */
  public int[] findLedgeGrab() {
    if (!isReady())
      return null;
    int tileX = getTileX();
    int tileY = getTileY();
    int dir = 1;
    if (facing == 3) {
      dir = -1;
    }

    int tile1 = map.getTileType(tileX, tileY);
    int tile2 = map.getTileType(tileX, tileY + 1);
    if (tile1 != 0 || tile2 != 0)
      return null;

    // a ledge ahead with free space above it
    for (int dist = 2; dist < 3; dist += 1) {
      int ground = map.getTileType(tileX + dir, tileY - dist);
      if (ground != 1 || map.getTileType(tileX + dir, tileY - dist - 1) != 0)
        continue;
      pathBuffer[1] = ((tileY - dist) << 4);
      pathBuffer[0] = (((tileX + dir) << 4) + 8);
      return pathBuffer;
    }
    return null;
  }

  /**
   * Same result rules as findLedgeGrab. The ledge may be tile 1 or 5, and the cells under the
   * actor are not checked.
   */
  public int[] findClimbLedge() {
    if (!isReady())
      return null;
    int tileX = getTileX();
    int tileY = getTileY();
    int dir = 1;
    if (facing == 3) {
      dir = -1;
    }

    int ground = map.getTileType(tileX + dir, tileY - 2);
    if ((ground != 1 && ground != 5) || map.getTileType(tileX + dir, tileY - 2 - 1) != 0)
      return null;

    pathBuffer[1] = ((tileY - 2) << 4);
    pathBuffer[0] = (((tileX + dir) << 4) + 8);
    return pathBuffer;
  }

  /**
   * State 91 is a deliberate drop from a ledge, so grabbing is refused there.
   */
  private boolean canGrabLedge() {
    if (state == 91)
      return false;
    else
      return true;
  }

  /**
   * Returns true and starts the hang-over-edge state 90 when the column ahead is empty for four
   * rows down from the actor's row. If the actor's own cell is also empty, the anchor moves back
   * one column onto ground. The actor snaps to that column's centre and turns to face the ledge.
   * For example, at (5,10) facing 4 with (5,10) solid it lands at x 88, y 160. When false, the
   * caller walks normally.
   */
  private boolean tryHangOverEdge() {
    int tileX = getTileX();
    int tileY = getTileY();
    int dir = 1;
    if (facing == 3) {
      dir = -1;
    }
    for (int i = 0; i <= 3; i++) {
      if (map.getTileType(tileX + dir, tileY + i) != 0) {
        return false;
      }
    }

    if (map.getTileType(tileX, tileY) == 0) {
      tileX -= dir;
    }

    setPosRaw((tileX << 4) + 8, tileY << 4);
    setState((byte)90, oppositeDir(facing));
    return true;
  }

  /**
   * Both ledge finders check this first; here it never blocks them.
   */
  public boolean isReady() {
    return true;
  }

  /**
   * Mode 3 with grab action 97; handleRailGrab moves to hang 94 once the grab animation ends.
   */
  public void beginRailHang() {
    setMode((byte)3);
    setAction((byte)97);
  }

  private void handleRailGrab() {
    if (view.isLastFrame()) {
      setAction((byte)94);
    }
  }

  /**
   * Only on the last climb frame does the actor snap onto the ledge and enter 96, which goes on to
   * 103 and then standing. With no ledge found it stays put.
   */
  private void handleRailClimb() {
    if (view.isLastFrame()) {
      int[] pos = findClimbLedge();
      if (pos != null) {
        setSpeedY(0);
        accelY = 0;
        setMode((byte)1);
        setXRaw(pos[0]);
        setYRaw(pos[1]);
        changeState((byte)96, facing);
        return;
      }
    }
  }

  /**
   * Jump-up climbs only if findClimbLedge finds a ledge. A fresh left or right press turns and
   * nudges 15 px. Holding a direction enters rail-move state 95. Press checks come before hold
   * checks, so the first tick of a press nudges instead of moving.
   */
  private void handleRailHang() {
    if (GameLoopCanvas.wasPressed(jumpUpMask)) {
      if (findClimbLedge() != null) {
        setSpeedY(0);
        accelY = 0;
        setAction((byte)93);
        return;
      }
    } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.leftCombo)) {
      setDirection((byte)3);
      moveAlong(-15, 1);
    } else if (GameLoopCanvas.wasPressed(GameLoopCanvas.rightCombo)) {
      setDirection((byte)4);
      moveAlong(15, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      setState((byte)95, (byte)3);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      setState((byte)95, (byte)4);
    }
  }

  /**
   * The facing is read before any turn so the comparisons use the facing at the start of the tick.
   * Releasing both directions returns to hang 94.
   */
  private void handleRailMove() {
    byte action = this.facing;

    if (GameLoopCanvas.wasPressed(jumpUpMask)) {
      if (findClimbLedge() != null) {
        setSpeedY(0);
        accelY = 0;
        setAction((byte)93);
        return;
      }
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      if (action != 3) {
        setDirection((byte)3);
      }
      moveAlong(-railStep, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      if (action != 4) {
        setDirection((byte)4);
      }
      moveAlong(railStep, 1);
    } else {
      trySetAction((byte)94);
    }
  }

  /**
   * Up stands only if canStandUp finds room. A side key the actor is not facing only turns it this
   * tick; the facing key starts crawl 110 and moves crawlStep.
   */
  private void handleCrouch() {
    if (GameLoopCanvas.wasPressed(GameLoopCanvas.upCombo)) {
      if (canStandUp()) {
        setAction((byte)1);
      }
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      if (facing == 3) {
        setAction((byte)110);
        moveAlong(-crawlStep, 1);
      } else {
        setDirection((byte)3);
      }
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      if (facing == 4) {
        setAction((byte)110);
        moveAlong(crawlStep, 1);
      } else {
        setDirection((byte)4);
      }
    }
  }

  /**
   * Scans the standing frame's rectangle for solid tiles. Moving the top up 1 px and cutting the
   * height by 1 leaves the bottom 2 px above the original, so only space above the feet is tested.
   */
  public boolean canStandUp() {
    Rect region = view.getFrameRect(startTile, 0);
    region.top -= 1;
    region.height -= 1;
    return TileSolver.scanRegion(region, map, solidMask()) == 0;
  }

  /**
   * Up is tested as held here, unlike crouch. Turning and moving happen in the same tick, and a
   * crawl can tip over an edge into the hang. With no key held the actor returns to crouch 111.
   */
  private void handleCrawl() {
    if (GameLoopCanvas.isActive(GameLoopCanvas.upCombo)) {
      if (canStandUp()) {
        setAction((byte)1);
      }
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.leftCombo)) {
      if (facing == 4) {
        setDirection((byte)3);
      }
      if (tryHangOverEdge())
        return;
      moveAlong(-crawlStep, 1);
    } else if (GameLoopCanvas.isActive(GameLoopCanvas.rightCombo)) {
      if (facing == 3) {
        setDirection((byte)4);
      }
      if (tryHangOverEdge())
        return;
      moveAlong(crawlStep, 1);
    } else {
      setAction((byte)111);
    }
  }

  /**
   * Zero or negative damage does nothing. hp is clamped at 0 before dying starts; for example, hp
   * 3 taking 5 becomes 0 with action 25.
   */
  private void takeDamage(int damage) {
    if (damage > 0) {
      hp -= damage;
      if (hp > 0) {
        setAction((byte)24);
      } else {
        hp = 0;
        setAction((byte)25);
      }
      playHurtEffect(damage);
    }
  }

  /**
   * The next action is only chosen while grounded. On the last frame the animation steps back one
   * frame, so the nextFrame at the end of update brings it back to the last frame and holds the
   * pose until mode is 1.
   */
  protected void chooseNext(byte aliveAction, byte deadAction) {
    if (mode == 1 && view.isLastFrame()) {
      if (hp > 0) {
        setAction(aliveAction);
      } else {
        setAction(deadAction);
      }
    }

    if (view.isLastFrame()) {
      view.prevFrame();
    }
  }

  /**
   * Health is capped at maxHp; the amount is not checked for sign.
   */
  public void heal(int amount) {
    hp += amount;
    if (hp > maxHp) {
      hp = maxHp;
    }
  }

  public boolean isAlive() {
    return hp > 0;
  }

  /**
   * Falling to 24 px below the map height kills the actor. Terrain 8 and 16 hurt only while
   * canBeHurt(null) holds, that is while alive and not stunned.
   */
  protected void checkHazards() {
    if (getBounds().top >= (map.getMapPixelHeight() + 24)) {
      takeDamage(maxHp);
    } else if (canBeHurt(null)) {
      switch (calcTile(24)) {
        case 8:
          takeDamage(1);
          break;
        case 16:
          takeDamage(maxHp);
          break;
      }
    }
  }

  public void applyDamage(int[] damage) {
    takeDamage(damage[0]);
  }

  /**
   * The tick count is cut to a byte, so values 128 to 255 become negative and tickStun clears the
   * stun on its first call.
   */
  public void stun(int ticks) {
    stunned = true;
    stunTicks = (byte)(ticks & 255);
  }

  public void clearStun() {
    stunned = false;
    stunTicks = 0;
    view.visible = true;
  }

  /**
   * Visibility follows the parity of the remaining ticks. The stun ends once the count falls below
   * 0, so stun(20) lasts 21 calls.
   */
  protected void tickStun(boolean blink) {
    if (stunned) {
      if (blink) {
        boolean visible = stunTicks % 2 == 0;
        view.visible = visible;
      }

      stunTicks -= 1;
      if (stunTicks < 0) {
        clearStun();
      }
    }
  }

  /**
   * Copies the image and sheet of the given effect's view into a new animator, using the sequence
   * returned by applyOffset(0).
   */
  public void startEffect(byte type, int duration, FloatingNumber effect) {
    effectType = type;
    effectTime = duration;
    effectSprite = new SpriteAnimator(effect.view.image, effect.view.sheet);
    effectSprite.setSequence(effect.applyOffset(0));
  }

  /**
   * effectType returns to 0 when the time reaches zero. That makes canBeHurt stop matching hits of
   * the old type.
   */
  private void tickEffect() {
    // Runs only while effectTime is positive, so an idle effect costs nothing.
    if (effectTime > 0) {
      effectTime -= 1;
      if (effectTime <= 0) {
        effectType = 0;
      }

      // blink while the effect is running out
      if (effectTime < 66) {
        // Below 66 remaining ticks the sprite toggles each tick.
        effectSprite.visible = !effectSprite.visible;
      }
    }
  }

  /**
   * Drawn 5 px above the top of the bounds. In the ledge states 100 and 101 it is lowered by the
   * bounds height to sit 5 px above getY.
   */
  public void drawEffect(Graphics g) {
    if (effectTime > 0 && effectSprite != null) {
      int drawY = getY() - getBounds().height - 5;
      if (state == 100 || state == 101) {
        drawY += getBounds().height;
      }
      effectSprite.drawIfVisible(g, getX(), drawY);
    }
  }

  /**
   * Entering mode 2 records the current y as the fall start that onLanded compares against.
   */
  public void setMode(byte mode) {
    super.setMode(mode);
    if (mode == 2) {
      fallStartY = y;
    }
  }

  /**
   * Only a landing with ground below costs 1 hp after a drop of more than 60 px. For example, a
   * start at 100 and a landing at 170 is a 70 px drop and hurts.
   */
  public void onLanded() {
    if (hasGroundBelow() && (y - fallStartY) > 60) {
      takeDamage(1);
    }
  }

  /**
   * Walks spawnPoints from last to first and uses the first whose bounds match atLocation, casting
   * it to CharacterScreen and returning its tryUse result. It returns false when none match.
   */
  private boolean tryInteractNearby() {
    Vector list = GameController.getGameController().spawnPoints;
    int count = list.size();
    while (--count >= 0) {
      MapEvent entity = (MapEvent)list.elementAt(count);
      if (atLocation(entity.getBounds())) {
        return ((CharacterScreen) entity).tryUse();
      }
    }
    return false;
  }
}
