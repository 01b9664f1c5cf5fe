/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.content.Context;

public interface SOPersistentStorage {
    Object getStorageObject(Context context, String storeName);

    void setStringPreference(Object storageObject, String key, String value);

    String getStringPreference(Object storageObject, String key, String defaultValue);
}
