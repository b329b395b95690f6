/*
 * Stores and loads game data as byte records through Draw.loadBytes and Draw.saveBytes, each coded
 * with the Data streams. Each instance carries health, max health, experience and money. Static
 * state holds the options, a grid of boolean flags, a grid of SaveData slots and the has-save
 * flag. Every static load, save or delete method catches and prints its own exceptions instead of
 * passing them on. When a load finds no record (null), it falls back to defaults. loadSection and
 * saveSection pick a format by section number: 6 for the saved level, 7 for flags, 8 for slots and
 * 9 for the has-save flag.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import game.tile.Draw;

public class SaveData {
   public int health;
   public int maxHealth;
   public int money;
   public int exp;
   public short entry;
   public short posY;
   public byte mode;
   public byte stage;
   public static byte textSpeed;
   public static boolean vibrationOn;
   /**
    * Never allocated in this class; it must already have its shape before section 7 is loaded,
    * reset or saved, since the loops follow that shape.
    */
   private static boolean[][] flags;
   /**
    * Also never allocated here; every element must be non-null before section 8 is used.
    */
   private static SaveData[][] slots;
   private static boolean hasSave;

   private SaveData() {
   }

   public static SaveData create() {
      return new SaveData();
   }

   /**
    * The record is two ints, health then maxHealth, 8 bytes in all; the other instance fields are
    * not written.
    */
   public void writeTo(DataOutputStream out) throws Exception {
      out.writeInt(this.health);
      out.writeInt(this.maxHealth);
   }

   /**
    * A maxHealth of 0 or less is replaced by health, so a stored (50, 0) loads as 50 of 50.
    */
   public void readFrom(DataInputStream in) throws Exception {
      this.health = in.readInt();
      this.maxHealth = in.readInt();
      if(this.maxHealth <= 0) {
         this.maxHealth = this.health;
      }

   }

   public void writeStats(DataOutputStream out) throws Exception {
      out.writeInt(this.exp);
      out.writeInt(this.money);
   }

   /**
    * Must read in the order writeStats writes, exp then money.
    */
   public void readStats(DataInputStream in) throws Exception {
      this.exp = in.readInt();
      this.money = in.readInt();
   }

   public static void loadOptions() {
      try {
         byte[] data = Draw.loadBytes("option");
         // No record means defaults: text speed 60, vibration on. On an exception, fields read before
         // the failure keep their new values.
         if(data == null) {
            textSpeed = 60;
            vibrationOn = true;
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // readByte is signed, so only values from -128 to 127 survive a save and load; the
            // default 60 does.
            textSpeed = in.readByte();
            vibrationOn = in.readBoolean();
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes a 2-byte record: text speed, then the vibration flag.
    */
   public static void saveOptions() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(textSpeed);
         out.writeBoolean(vibrationOn);
         // A DataOutputStream over a ByteArrayOutputStream does not buffer, so the bytes are
         // complete before close.
         Draw.saveBytes("option", bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void resetFlags() {
      for(int i = 0; i < flags.length; ++i) {
         for(int j = 0; j < flags[i].length; ++j) {
            flags[i][j] = false;
         }
      }

   }

   /**
    * Reads one boolean per cell, row by row. If the record is shorter than the grid, the EOF
    * exception is printed by loadSection, and cells read before it keep their new values.
    */
   private static void readFlags(DataInputStream in) throws Exception {
      for(int i = 0; i < flags.length; ++i) {
         for(int j = 0; j < flags[i].length; ++j) {
            flags[i][j] = in.readBoolean();
         }
      }

   }

   private static void writeFlags(DataOutputStream out) throws Exception {
      for(int i = 0; i < flags.length; ++i) {
         for(int j = 0; j < flags[i].length; ++j) {
            out.writeBoolean(flags[i][j]);
         }
      }

   }

   private static void readSlots(DataInputStream in) throws Exception {
      for(int i = 0; i < slots.length; ++i) {
         for(int j = 0; j < slots[i].length; ++j) {
            slots[i][j].readStats(in);
         }
      }

   }

   private static void writeSlots(DataOutputStream out) throws Exception {
      for(int i = 0; i < slots.length; ++i) {
         for(int j = 0; j < slots[i].length; ++j) {
            slots[i][j].writeStats(out);
         }
      }

   }

   /**
    * On failure the result can be partial. If the read fails before the object exists, null is
    * returned. A record holding only health fails at the maxHealth read, after the object exists,
    * and returns it with maxHealth 0, because the fallback in readFrom never runs.
    */
   public static SaveData load() {
      SaveData data = null;

      try {
         byte[] raw = Draw.loadBytes("playerData");
         if(raw == null) {
            data = BattleScene.createResetState();
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(raw);
            DataInputStream in = new DataInputStream(bytes);
            data = new SaveData();
            data.readFrom(in);
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }

   /**
    * A null argument throws inside the try; the exception is printed and nothing is saved.
    */
   public static void save(SaveData data) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         data.writeTo(out);
         Draw.saveBytes("playerData", bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void setHasSave(boolean value) {
      hasSave = value;
   }

   public static boolean hasSave() {
      return hasSave;
   }

   /**
    * The stores are deleted in order, and the first failure, such as a store that does not exist,
    * skips the ones after it: with no playerData store, lastLevel and bag remain.
    */
   public static void deleteAll() {
      try {
         RecordStore.deleteRecordStore("playerData");
         RecordStore.deleteRecordStore("lastLevel");
         RecordStore.deleteRecordStore("bag");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * With no record, the inventory gets its starting contents instead.
    */
   public static void loadBag() {
      try {
         byte[] data = Draw.loadBytes("bag");
         if(data == null) {
            InventoryScreen.getInstance().initStartingBag();
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            InventoryScreen.getInstance().readSlots(in);
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void saveBag() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         InventoryScreen.getInstance().writeSlots(out);
         Draw.saveBytes("bag", bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadKnowledge() {
      try {
         byte[] data = Draw.loadBytes("knowledge");
         if(data == null) {
            GameController.getGameController().initKnowledge();
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            GameController.getGameController().readKnowledgeLearned(in);
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void saveKnowledge() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         GameController.getGameController().writeKnowledgeLearned(out);
         Draw.saveBytes("knowledge", bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * name chooses the record and section chooses its format. A missing section 8 record has no
    * reset case, so the slots keep their current values. A section outside 6 to 9 does nothing.
    */
   public static void loadSection(String name, byte section) {
      try {
         byte[] data = Draw.loadBytes(name);
         if(data == null) {
            resetSection(section);
         } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            readSection(section, in);
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A section outside 6 to 9 writes nothing to the stream, so an empty record is saved under
    * name.
    */
   public static void saveSection(String name, byte section) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         writeSection(section, out);
         Draw.saveBytes(name, bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void resetSection(byte section) {
      switch(section) {
      case 6:
         GameController.getGameController().resetSavedLevel();
         break;
      case 7:
         resetFlags();
         break;
      case 9:
         // A missing section 9 record counts as no save.
         hasSave = false;
      }

   }

   private static void readSection(byte section, DataInputStream in) throws Exception {
      switch(section) {
      case 6:
         GameController.getGameController().readSavedLevel(in);
         break;
      case 7:
         readFlags(in);
         break;
      case 8:
         readSlots(in);
         break;
      case 9:
         hasSave = in.readBoolean();
      }

   }

   private static void writeSection(byte section, DataOutputStream out) throws Exception {
      switch(section) {
      case 6:
         GameController.getGameController().writeSavedLevel(out);
         break;
      case 7:
         writeFlags(out);
         break;
      case 8:
         writeSlots(out);
         break;
      case 9:
         out.writeBoolean(hasSave);
      }

   }
}
