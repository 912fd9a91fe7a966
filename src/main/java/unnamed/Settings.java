/*
 * Keeps user settings as small text records in one record store, each tagged by a one-byte key in
 * its first byte. Every numeric and boolean getter and setter goes straight through readRecord and
 * writeRecord, which open the store, find the record for the key and close it again on each call,
 * so those values are never cached. The account strings live in static fields, and the store and
 * load methods sync those fields with their records. Store failures are printed and swallowed, so
 * the getters return defaults or null instead of throwing.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Settings {
   /**
    * Cached copies: set* changes only the cache, store* changes the cache and the record, and
    * load* replaces the cache with the stored value, or null if none is stored. sessionId is
    * never stored.
    */
   private static String email = null;
   private static String password = null;
   private static String sessionId = null;
   private static String userId = null;

   /**
    * Returns Integer.MAX_VALUE when nothing usable is stored. A missing record gives null,
    * parseInt(null) throws, and the catch keeps the default; text such as "12a" falls back the
    * same way. Every int setting below repeats this, so callers must treat MAX_VALUE as unset.
    */
   public static int getScreenHeight() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)8);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Stored as decimal text under key 8, so 320 is written as the bytes of "320" after the key
    * byte, and getScreenHeight parses it back.
    */
   public static void setScreenHeight(int value) {
      writeRecord((byte)8, Integer.toString(value));
   }

   public static int getScreenWidth() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)9);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setScreenWidth(int value) {
      writeRecord((byte)9, Integer.toString(value));
   }

   /**
    * Key-code settings use record keys 10 to 18, with fire at 14 and star before hash (17, 18), so
    * the numbers do not follow the method order. A new setting must not reuse any key already
    * taken in this class, or it will overwrite that record.
    */
   public static int getKeyUp() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)10);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyUp(int value) {
      writeRecord((byte)10, Integer.toString(value));
   }

   public static int getKeyDown() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)11);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyDown(int value) {
      writeRecord((byte)11, Integer.toString(value));
   }

   public static int getKeyLeft() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)12);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyLeft(int value) {
      writeRecord((byte)12, Integer.toString(value));
   }

   public static int getKeyRight() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)13);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyRight(int value) {
      writeRecord((byte)13, Integer.toString(value));
   }

   public static int getKeyLeftSoft() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)15);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyLeftSoft(int value) {
      writeRecord((byte)15, Integer.toString(value));
   }

   public static int getKeyRightSoft() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)16);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyRightSoft(int value) {
      writeRecord((byte)16, Integer.toString(value));
   }

   public static int getKeyHash() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)18);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyHash(int value) {
      writeRecord((byte)18, Integer.toString(value));
   }

   public static int getKeyStar() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)17);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyStar(int value) {
      writeRecord((byte)17, Integer.toString(value));
   }

   public static int getKeyFire() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)14);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setKeyFire(int value) {
      writeRecord((byte)14, Integer.toString(value));
   }

   public static int getFontSize() {
      int value = Integer.MAX_VALUE;
      String text = readRecord((byte)19);
      
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
      }

      return value;
   }

   public static void setFontSize(int value) {
      writeRecord((byte)19, Integer.toString(value));
   }

   public static String getEmail() {
      return email;
   }

   public static void setEmail(String value) {
      email = value;
   }

   /**
    * The cache is set before key 1 is written. If value is null, getBytes throws inside
    * writeRecord and is only printed, so the cache becomes null while the stored email stays as it
    * was.
    */
   public static void storeEmail(String value) {
      email = value;
      writeRecord((byte)1, value);
   }

   /**
    * The cache is overwritten even when nothing is stored, so a missing or unreadable record
    * clears an email set earlier.
    */
   public static String loadEmail() {
      email = readRecord((byte)1);
      return email;
   }

   public static String getPassword() {
      return password;
   }

   public static void setPassword(String value) {
      password = value;
   }

   public static void storePassword(String value) {
      password = value;
      writeRecord((byte)2, value);
   }

   public static String loadPassword() {
      password = readRecord((byte)2);
      return password;
   }

   public static String getSessionId() {
      return sessionId;
   }

   /**
    * Kept only in this static field, so it is lost when the application ends.
    */
   public static void setSessionId(String value) {
      sessionId = value;
   }

   public static String getUserId() {
      return userId;
   }

   public static void setUserId(String value) {
      userId = value;
   }

   public static void storeUserId(String value) {
      userId = value;
      writeRecord((byte)3, value);
   }

   public static String loadUserId() {
      userId = readRecord((byte)3);
      return userId;
   }

   /**
    * Only the exact text "sound_on" means on. A missing record, a failed read or any other text
    * reads as off.
    */
   public static boolean isSoundOn() {
      String value = readRecord((byte)6);
      return value != null && value.equals("sound_on");
   }

   public static void setSoundOn(boolean enabled) {
      if(enabled) {
         writeRecord((byte)6, "sound_on");
      } else {
         writeRecord((byte)6, "sound_off");
      }

   }

   /**
    * Defaults to on: a missing record counts as enabled, and only the exact text "no" turns
    * avatars off.
    */
   public static boolean isLoadAvatars() {
      String value = readRecord((byte)20);
      return value == null || !value.equals("no");
   }

   public static void setLoadAvatars(boolean enabled) {
      if(enabled) {
         writeRecord((byte)20, "yes");
      } else {
         writeRecord((byte)20, "no");
      }

   }

   public static boolean isSaveLogin() {
      String value = readRecord((byte)21);
      // Unlike the avatar setting, this defaults to off; only "yes" turns it on.
      return value != null && value.equals("yes");
   }

   public static void setSaveLogin(boolean enabled) {
      if(enabled) {
         writeRecord((byte)21, "yes");
      } else {
         writeRecord((byte)21, "no");
      }

   }

   /**
    * Returns the raw stored text, or null if unset; no parsing or default is applied here.
    */
   public static String getAutoInterval() {
      return readRecord((byte)7);
   }

   public static void setAutoInterval(String value) {
      writeRecord((byte)7, value);
   }

   /**
    * Opens the store without creating it, so before the first write the open throws, the catch
    * prints it, and null is returned. The enumeration has no comparator, so if several records
    * matched a key, which one is read is not defined. writeRecord adds a record only when none
    * matches, which keeps one record per key.
    */
   private static String readRecord(byte key) {
      String result = null;

      try {
         RecordStore store = RecordStore.openRecordStore("dbSettings", false);
         RecordEnumeration enumeration = store.enumerateRecords(new PrefixFilter(key), null, false);
         if(enumeration.numRecords() > 0) {
            byte[] data = enumeration.nextRecord();
            // the first byte holds the key, the rest is the value
            result = new String(data, 1, data.length - 1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
    	  e.printStackTrace();
      }

      return result;
   }

   /**
    * Creates the store if needed, then overwrites the first matching record or adds a new one. A
    * null value makes getBytes throw before anything is written.
    */
   private static void writeRecord(byte key, String value) {
      try {
         RecordStore store = RecordStore.openRecordStore("dbSettings", true);
         RecordEnumeration enumeration = store.enumerateRecords(new PrefixFilter(key), null, false);
         byte[] valueBytes = value.getBytes();
         // The record is the key byte followed by the value's bytes in the default charset. For
         // example, key 6 with "sound_on" gives 9 bytes: 6 followed by the 8 letters.
         byte[] data = new byte[valueBytes.length + 1];
         data[0] = key;
         System.arraycopy(valueBytes, 0, data, 1, valueBytes.length);
         if(enumeration.numRecords() > 0) {
            store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
    	  e.printStackTrace();
      }

   }
}
