/*
 * Keeps settings in the user preferences (java.util.prefs) under this package's node. Every set is
 * flushed at once, so a value set in one run is read in the next.
 */
package org.dorvavik.core;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class DorvavikPreferences {

    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(DorvavikPreferences.class);

    private DorvavikPreferences() {
    }

    /**
     * Returns the String stored under <CODE>key</CODE>, or
     * <CODE>defaultValue</CODE> if there is none.
     */
    public static String getString(String key, String defaultValue) {
        return PREFERENCES.get(key, defaultValue);
    }

    /**
     * Stores a String under <CODE>key</CODE>.
     */
    public static void setString(String key, String value) {
        PREFERENCES.put(key, value);
        flush();
    }

    /**
     * Returns the boolean stored under <CODE>key</CODE>, or
     * <CODE>defaultValue</CODE> if there is none.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return PREFERENCES.getBoolean(key, defaultValue);
    }

    /**
     * Stores a boolean under <CODE>key</CODE>.
     */
    public static void setBoolean(String key, boolean value) {
        PREFERENCES.putBoolean(key, value);
        flush();
    }

    /**
     * Returns the integer stored under <CODE>key</CODE>, or
     * <CODE>defaultValue</CODE> if there is none.
     */
    public static int getInteger(String key, int defaultValue) {
        return PREFERENCES.getInt(key, defaultValue);
    }

    /**
     * Stores an integer under <CODE>key</CODE>.
     */
    public static void setInteger(String key, int value) {
        PREFERENCES.putInt(key, value);
        flush();
    }

    /**
     * Returns the byte array stored under <CODE>key</CODE>, or
     * <CODE>defaultValue</CODE> if there is none.
     */
    public static byte[] getByteArray(String key, byte[] defaultValue) {
        return PREFERENCES.getByteArray(key, defaultValue);
    }

    /**
     * Stores a byte array under <CODE>key</CODE>.
     */
    public static void setByteArray(String key, byte[] value) {
        PREFERENCES.putByteArray(key, value);
        flush();
    }

    private static void flush() {
        try {
            PREFERENCES.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(DorvavikPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
