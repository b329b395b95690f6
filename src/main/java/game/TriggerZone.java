/*
 * Tests whether an actor's position falls in a rectangle, with optional rules about which edge it
 * crossed. MapEvent calls hits and hasLeft and sets and clears flags[6] itself as a once-per-entry
 * latch. A zone is built one of two ways: createDefault, readFrom and copyOf for entry checks, or
 * newEmpty, readTrigger and setArea for damage zones that applyDamage uses.
 */
package game;

import java.io.DataInputStream;

import game.tile.Rect;

public class TriggerZone {
   public short id;
   // 0: entry direction matters, 1-4: edges that count, 5: follow the map cursor, 6: actor is inside
   public boolean[] flags;
   public Rect area;
   private int[] damage;

   private TriggerZone() {
   }

   public static TriggerZone createDefault() {
      TriggerZone zone = new TriggerZone();
      zone.id = 0;
      zone.area = new Rect();
      zone.flags = new boolean[7];
      zone.flags[0] = false;
      zone.flags[1] = true;
      zone.flags[2] = true;
      zone.flags[3] = true;
      zone.flags[4] = true;
      zone.flags[5] = false;
      return zone;
   }

   public static TriggerZone copyOf(TriggerZone source) {
      TriggerZone copy = new TriggerZone();
      copy.id = source.id;
      // The area is copied into a new Rect and only flags 0 to 5 are copied, so the copy starts
      // with the latch clear.
      copy.area = new Rect(source.area);
      copy.flags = new boolean[7];

      for(int i = 0; i < 6; ++i) {
         copy.flags[i] = source.flags[i];
      }

      return copy;
   }

   /**
    * flags must already be allocated, as createDefault does; newEmpty leaves it null, so this
    * throws on such a zone.
    */
   public void readFrom(DataInputStream in) throws Exception {
      this.id = in.readShort();

      for(int i = 0; i < 6; ++i) {
         this.flags[i] = in.readBoolean();
      }

   }

   private Rect buildArea(Actor actor) {
      Rect rect = new Rect(this.area);
      // When flags[5] is set, the map target's rect replaces the stored area for this test only.
      if(this.flags[5]) {
         rect.copyFrom(Actor.map.target.getRect());
      }

      return rect;
   }

   /**
    * When flags[0] is set, the actor must have crossed an enabled edge in this step. Example with
    * left 100 and flags[1] set: prevX 98 and x 102 counts, but prevX 102 means the actor was
    * already inside and does not count.
    */
   public boolean hits(Actor actor) {
      if(!this.flags[6]) {
         Rect rect = this.buildArea(actor);
         if(actor.atLocation(rect)) {
            if(!this.flags[0]) {
               return true;
            }

            short x = actor.x;
            short y = actor.y;
            short prevX = actor.prevX;
            short prevY = actor.prevY;
            int left = rect.left;
            int right = rect.left + rect.width;
            int top = rect.top;
            int bottom = rect.top + rect.height;
            if(this.flags[1] && prevX < left && x >= left) {
               return true;
            }

            if(this.flags[2] && prevX > right && x <= right) {
               return true;
            }

            if(this.flags[3] && prevY < top && y >= top) {
               return true;
            }

            if(this.flags[4] && prevY > bottom && y <= bottom) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Can only be true while the latch is set, which is when MapEvent should clear it.
    */
   public boolean hasLeft(Actor actor) {
      return this.flags[6] && !actor.atLocation(this.buildArea(actor));
   }

   public static TriggerZone newEmpty() {
      return new TriggerZone();
   }

   public void readTrigger(DataInputStream in) throws Exception {
      this.id = in.readShort();
      this.damage = Actor.makeArray(in.readShort(), in.readShort(), in.readByte());
   }

   public void setArea(Rect rect) {
      this.area = new Rect();
      this.area.copyFrom(rect);
   }

   public void applyDamage() {
      Actor.applyZoneDamage(this.area, this.damage, false);
   }
}
