/*
 * A map object whose behaviour is picked by kind, the number each create method stores: a
 * countdown platform (1), a quest trigger area (12), a signal area (14), a damage zone (17), a map
 * limit region (22), a quest runner (23) and an entry point (55). readState must run first, since
 * it reads the kind-specific record with the points, pointIndex and zone ids that onEnter needs.
 * onEnter turns the points into screen positions and places the object or sizes its TriggerZone.
 * After that, update calls checkTrigger each frame while the object is alive, visible and active,
 * and handleAction answers scripted actions. All instances share one GameController, and they
 * write flags[6] on the zones it hands out.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.tile.Message;

public class MapEvent extends Actor {
   /**
    * Fetched once in the static initializer and shared by every instance.
    */
   private static GameController controller;
   /**
    * Chooses the branch in every switch below; within this class it is set only by the create
    * methods, so an object built with the bare constructor has kind 0 and only the default paths
    * run.
    */
   protected short kind;
   protected byte mode3;
   /**
    * Base frame number used by mapIndex: with offset 5, frame slots 0, 1 and 2 become frames 4, 5
    * and 6.
    */
   public short offset;
   public boolean locked;
   /**
    * Holds the file value minus one and is passed to setHeightTile by kind 1.
    */
   public short boxCell;
   /**
    * Each row has its own length. Every row's [0] and [1] are an x,y pair, rows 0 and 1 are the
    * two corners used for bounds and limits, and row pointIndex is where moveToPoint places the
    * object.
    */
   public short[][] points;
   protected short pointIndex;
   protected boolean hidden;
   /**
    * Starts true; handleMode clears or toggles it, and update skips all work while it is false.
    */
   protected boolean active;
   public short enterQuestId;
   private short zoneTemplateId;
   /**
    * Taken from a zone template for kinds 12 and 14; onEnter overwrites its area with this
    * object's rect.
    */
   private TriggerZone trigger;
   private boolean dirty;
   public byte dirX;
   public byte dirY;
   public short delay;
   private short questId;
   private boolean autoStart;
   /**
    * Reload value for countdown; it is copied in onEnter and is not changed by the countdown.
    */
   private short timer;
   private boolean repeat;
   private short countdown;
   /**
    * Used only by kind 17 and may stay null if findZone finds nothing, so every use checks for
    * null.
    */
   private TriggerZone zone;
   private int zoneId;

   public MapEvent() {
      this.active = true;
      this.moveMode = 6;
   }

   /**
    * The record layout depends on kind, so a create method must have set kind before this call.
    * Kind 55 skips readCommon, which leaves points null; onEnter has no kind-55 branch, so nothing
    * reads them.
    */
   public void readState(DataInputStream in) throws Exception {
      switch(this.kind) {
      case 1:
         this.readCommon(in);
         this.autoStart = in.readBoolean();
         this.timer = in.readShort();
         this.repeat = in.readBoolean();
         break;
      case 12:
         this.readCommon(in);
         this.enterQuestId = in.readShort();
         this.zoneTemplateId = in.readShort();
         break;
      case 14:
         this.readCommon(in);
         this.dirX = in.readByte();
         this.dirY = in.readByte();
         this.delay = in.readShort();
         this.zoneTemplateId = in.readShort();
         break;
      case 17:
         this.readCommon(in);
         this.zoneId = in.readShort();
         break;
      case 23:
         this.readCommon(in);
         this.questId = in.readShort();
         // Values read and dropped here and below keep the stream in step with the fixed record
         // layout, so the next record starts at the right byte.
         in.readBoolean();
         in.readByte();
         in.readShort();
         in.readBoolean();
         in.readByte();
         in.readShort();
         break;
      case 55:
         // An entry point reads its id and quest id directly, without the common prefix.
         this.id = in.readShort();
         this.enterQuestId = in.readShort();
         in.readByte();
         // Java evaluates arguments left to right, so the first short read is the first argument
         // to setPos.
         this.setPos(in.readShort(), in.readShort());
         this.setDirection(in.readByte());
         in.readShort();
         in.readBoolean();
         in.readShort();
         in.readShort();
         in.readShort();
         break;
      default:
         this.readCommon(in);
      }

   }

   /**
    * Reads the prefix shared by every kind except 55. Kinds that use points later need at least
    * rows 0 and 1, each with two entries; a count of 0 leaves an empty array, and onEnter would
    * then throw.
    */
   private void readCommon(DataInputStream in) throws Exception {
      this.id = in.readShort();
      this.height = in.readShort();
      this.offset = in.readShort();
      this.locked = in.readBoolean();
      // The stored value is one less than the file value, so 0 in the file gives -1.
      this.boxCell = (short)(in.readShort() - 1);
      in.readBoolean();
      in.readShort();
      in.readBoolean();
      in.readBoolean();
      this.hidden = in.readBoolean();
      this.visible = in.readBoolean();
      // The point count and each row length are read as signed shorts; a negative value makes the
      // array allocation throw.
      short count = in.readShort();
      this.points = new short[count][];

      for(int i = 0; i < count; ++i) {
         short length = in.readShort();
         this.points[i] = new short[length];

         for(int j = 0; j < length; ++j) {
            this.points[i][j] = in.readShort();
         }
      }

      this.pointIndex = in.readShort();
      in.readBoolean();
   }

   /**
    * applyAlign runs before moveToPoint and setBoundsFromPoints because it rewrites points into
    * screen coordinates plus the anchor shift.
    */
   public void onEnter() {
      switch(this.kind) {
      case 1:
         // Align 36 is bits 4 and 32, so x shifts by 0 and y by one tile height, which anchors the
         // point at its tile's bottom edge.
         this.applyAlign(36);
         this.moveToPoint();
         this.setAction((byte)1);
         this.setHeightTile(this.boxCell);
         // Restarts the countdown that checkTrigger consumes while state is 2.
         this.countdown = this.timer;
         // With repeat set, each entry makes the object active again; otherwise active keeps
         // whatever handleMode last left.
         if(this.repeat) {
            this.activate();
         }
         break;
      case 12:
         // Align 20 is bits 4 and 16, which gives no shift, so this only converts the points to
         // screen coordinates.
         this.applyAlign(20);
         this.setBoundsFromPoints(0, 0);
         // The trigger's area is taken from this event's view rect, so setBoundsFromPoints must run
         // first.
         this.trigger = controller.findZoneTemplate(this.zoneTemplateId);
         this.trigger.area.copyFrom(this.position.getResult());
         break;
      case 14:
         this.applyAlign(20);
         this.moveToPoint();
         this.setBoundsFromPoints(0, 0);
         this.trigger = controller.findZoneTemplate(this.zoneTemplateId);
         this.trigger.area.copyFrom(this.position.getResult());
         break;
      case 17:
         this.applyAlign(36);
         this.moveToPoint();
         this.setAction((byte)1);
         this.resetTile();
         // The zone's area is copied from getBounds after moveToPoint, so the damage rect follows
         // where the object was placed.
         this.zone = controller.findZone(this.zoneId);
         if(this.zone != null) {
            this.zone.setArea(this.getBounds());
         }
         break;
      case 22:
         // Kind 22 only converts its points here; handleAreaLock reads them later in screen
         // coordinates.
         this.applyAlign(20);
      }

   }

   /**
    * Turns an action into a frame through mapIndex: for kind 1, actions 1 to 3 pick frame slots 0
    * to 2, and for kind 17 only action 1 picks slot 0. Other kinds and actions leave the frame as
    * it is.
    */
   public void applyAction(byte action, byte unused) {
      switch(this.kind) {
      case 1:
         switch(action) {
         case 1:
            this.view.setFrame(this.mapIndex(0));
            break;
         case 2:
            this.view.setFrame(this.mapIndex(1));
            break;
         case 3:
            this.view.setFrame(this.mapIndex(2));
         }
         break;
      case 17:
         if(action == 1) {
            this.view.setFrame(this.mapIndex(0));
         }
      }

   }

   /**
    * Dead, hidden or inactive objects skip both checkTrigger and the animation step.
    */
   public void update() {
      if(!this.dead) {
         if(this.visible) {
            if(this.active) {
               this.setRefresh(false);
               this.checkTrigger();
               if(this.view != null) {
                  this.view.nextFrame();
               }

               if(this.dirty) {
                  this.dirty = false;
               }
            }
         }
      }
   }

   /**
    * Kinds 14, 12 and 22 are never drawn; every other kind is drawn through Actor.paint.
    */
   public void paint(Graphics graphics) {
      if(this.kind != 14 && this.kind != 12 && this.kind != 22) {
         super.paint(graphics);
      }

   }

   /**
    * For kind 1, state 2 counts down one step per update and switches to action 3 on the step
    * where countdown drops to 0 or below. With timer 30, that is the 30th update in state 2; if
    * countdown is already 0 or less, it fires on the first one.
    */
   protected void checkTrigger() {
      BattleScene battle = controller.player;
      switch(this.kind) {
      case 1:
         switch(this.state) {
         case 2:
            if(--this.countdown <= 0) {
               this.setAction((byte)3);
            }
            break;
         case 3:
            // In state 3 this advances the frame, and update also calls view.nextFrame afterward,
            // so the frame moves twice per update until the last frame sets dead.
            if(this.view.isLastFrame()) {
               this.dead = true;
            } else {
               this.view.nextFrame();
            }
         }
         break;
      case 12:
         // While the player is not alive, the latch in flags[6] is left as it is.
         if(!battle.isAlive()) {
            return;
         }

         // flags[6] latches while the actor is inside, so the quest fires once per entry and
         // rearms only after hasLeft reports the actor has left.
         if(this.trigger.hits(battle)) {
            this.trigger.flags[6] = true;
            controller.runQuest(this.enterQuestId);
         } else if(this.trigger.hasLeft(battle)) {
            this.trigger.flags[6] = false;
         }
         break;
      case 14:
         if(!battle.isAlive()) {
            return;
         }

         if(this.trigger.hits(battle)) {
            this.trigger.flags[6] = true;
            // Same latch as kind 12, but raises onTrigger with id instead.
            controller.onTrigger(this.id);
         } else if(this.trigger.hasLeft(battle)) {
            this.trigger.flags[6] = false;
         }
         break;
      case 17:
         // Unlike kinds 12 and 14 there is no latch: damage is applied on every update while the
         // object is active.
         if(this.zone != null) {
            this.zone.applyDamage();
         }
      }

   }

   /**
    * With offset 1, slot 0 maps to frame 0; with offset 0, slot 0 gives -1.
    */
   protected int mapIndex(int index) {
      return index + this.offset - 1;
   }

   public void activate() {
      this.active = true;
   }

   // Bits 1/4/8 pick the horizontal anchor, bits 2/16/32/64 the vertical one.
   protected void applyAlign(int align) {
      // On each axis the first matching bit wins: 4, then 1, then 8 for x; 16, then 2 or 64, then
      // 32 for y. With no bit set, the shift is 0. Example with 16×16 tiles: align 1|32 gives a
      // shift of (8, 16).
      int x = 0;
      int y = 0;
      if((align & 4) != 0) {
         x = 0;
      } else if((align & 1) != 0) {
         x = Actor.map.getTileWidth() / 2;
      } else if((align & 8) != 0) {
         x = Actor.map.getTileWidth();
      }

      if((align & 16) != 0) {
         y = 0;
      } else if((align & 2) != 0 || (align & 64) != 0) {
         y = Actor.map.getTileHeight() / 2;
      } else if((align & 32) != 0) {
         y = Actor.map.getTileHeight();
      }

      int[] shift = new int[]{x, y};
      this.shiftPoints(shift[0], shift[1]);
   }

   /**
    * Each span adds one tile so the rect covers the whole tile whose corner is in row 1. Example
    * with 16×16 tiles, corners (32,48) and (64,48), pad 0: offset (32,48), size 48×16. With pad 4:
    * offset (28,44), size 56×24.
    */
   protected void setBoundsFromPoints(int padX, int padY) {
      int mapWidth = Actor.map.getTileWidth();
      int mapHeight = Actor.map.getTileHeight();
      short left = this.points[0][0];
      short top = this.points[0][1];
      int spanX = this.points[1][0] - left + mapWidth;
      int spanY = this.points[1][1] - top + mapHeight;
      int viewX = left - padX;
      int viewY = top - padY;
      int viewWidth = spanX + padX * 2;
      int viewHeight = spanY + padY * 2;
      this.position.setOffset(viewX, viewY);
      this.position.setAreaBounds(0, 0, viewWidth, viewHeight);
   }

   /**
    * Mode 1 activates and mode 2 deactivates, each reporting handled only if the state actually
    * changed; mode 3 toggles and always reports handled; any other mode returns false.
    */
   protected boolean handleMode(int mode) {
      boolean handled = false;
      switch(mode) {
      case 1:
         if(!this.active) {
            this.activate();
            handled = true;
         }
         break;
      case 2:
         if(this.active) {
            this.active = false;
            handled = true;
         }
         break;
      case 3:
         if(this.active) {
            this.active = false;
         } else {
            this.activate();
         }

         handled = true;
      }

      return handled;
   }

   /**
    * The result tells the caller whether the action was used. Kinds 17 and 55, and any kind not
    * listed, always return false.
    */
   public boolean handleAction(int action) {
      boolean handled = false;
      switch(this.kind) {
      case 1:
         handled = this.handleMode(action);
         break;
      case 12:
         handled = this.handleMode(action);
         break;
      case 14:
         if(action == 1) {
            controller.onTrigger(this.id);
            handled = true;
         }
         break;
      case 22:
         handled = this.handleAreaLock(action);
         break;
      case 23:
         // Only action 1 is handled; the boolean returned by runQuest is ignored.
         if(action == 1) {
            GameController.getGameController().runQuest(this.questId);
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Locked objects keep their points exactly as read. The cast to short cuts off screen values
    * outside the short range.
    */
   protected void shiftPoints(int dx, int dy) {
      if(!this.locked) {
         for(int i = 0; i < this.points.length; ++i) {
            this.points[i][0] = (short)(Actor.map.toScreenX(this.points[i][0]) + dx);
            this.points[i][1] = (short)(Actor.map.toScreenY(this.points[i][1]) + dy);
         }

      }
   }

   /**
    * pointIndex must be a valid row index, and that row needs at least two entries.
    */
   protected void moveToPoint() {
      this.setPos(this.points[this.pointIndex][0], this.points[this.pointIndex][1]);
   }

   /**
    * Each create method sets only kind and mode3; the constructor has already set active to true
    * and moveMode to 6.
    */
   public static MapEvent createTriggerArea() {
      MapEvent event = new MapEvent();
      event.kind = 12;
      event.mode3 = 0;
      return event;
   }

   public static MapEvent createAreaLock() {
      MapEvent event = new MapEvent();
      event.kind = 22;
      event.mode3 = 0;
      return event;
   }

   /**
    * Action 1 sets the tile layer to the same span setBoundsFromPoints uses, without padding;
    * action 2 clears it.
    */
   private boolean handleAreaLock(int action) {
      boolean handled = false;
      switch(action) {
      case 1:
         short left = this.points[0][0];
         short top = this.points[0][1];
         // Example with 16×16 tiles and corners (32,48) and (64,96): the limits become 32, 48, 80,
         // 112.
         int right = this.points[1][0] + Actor.map.getTileWidth();
         int bottom = this.points[1][1] + Actor.map.getTileHeight();
         controller.tiles.setLimits(left, top, right, bottom);
         handled = true;
         break;
      case 2:
         controller.tiles.resetLimits();
         handled = true;
      }

      return handled;
   }

   public static MapEvent createDoor() {
      MapEvent event = new MapEvent();
      event.kind = 14;
      event.mode3 = 0;
      return event;
   }

   public static MapEvent createEntry() {
      MapEvent event = new MapEvent();
      event.kind = 55;
      event.mode3 = 0;
      return event;
   }

   public static MapEvent createQuestObject() {
      MapEvent event = new MapEvent();
      event.kind = 23;
      event.mode3 = 0;
      return event;
   }

   public static MapEvent createCrumblingPlatform() {
      MapEvent event = new MapEvent();
      event.kind = 1;
      // The crumbling platform and the hazard are the only kinds built with mode3 1.
      event.mode3 = 1;
      return event;
   }

   public void restart() {
      // Does nothing while already counting down (state 2) or when autoStart is off.
      if(this.autoStart && this.state != 2) {
         this.setAction((byte)2);
      }

   }

   /**
    * True while state is 3, the phase in which checkTrigger plays the last animation; dead is set
    * only once that animation reaches its last frame.
    */
   public boolean isDone() {
      return this.state == 3;
   }

   public static MapEvent createHazard() {
      MapEvent event = new MapEvent();
      event.kind = 17;
      event.mode3 = 1;
      return event;
   }

   /**
    * Only type 301 changes this object, through applyStateMessage; every other type is ignored.
    */
   public void handleMessage(Message message) {
      if(message.type == 301) {
         this.applyStateMessage(message);
      }

   }

   /**
    * Type 301 is accepted only when canAct allows it; every other type is accepted.
    */
   public boolean acceptsMessage(Message message) {
      boolean accepted = false;
      if(message.type == 301) {
         accepted = this.canAct(message);
      } else {
         accepted = true;
      }

      return accepted;
   }

   static {
      // Runs once when the class is loaded, before any instance exists.
      controller = GameController.getGameController();
   }
}
