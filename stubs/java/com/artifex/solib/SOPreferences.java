/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.content.Context;

/** The library's preferences, read and written through the app's persistent storage. */
public class SOPreferences {
    private static SOPersistentStorage mStorage;

    public static void setPersistentStorage(SOPersistentStorage storage) {
        mStorage = storage;
    }

    public static Object getPersistentStorageObject(Context context, String storeName) {
        return mStorage == null ? null : mStorage.getStorageObject(context, storeName);
    }

    public static void setStringPreference(Object storageObject, String key, String value) {
        if (mStorage != null)
            mStorage.setStringPreference(storageObject, key, value);
    }

    public static String getStringPreference(Object storageObject, String key, String defaultValue) {
        return mStorage == null ? defaultValue : mStorage.getStringPreference(storageObject, key, defaultValue);
    }
}
