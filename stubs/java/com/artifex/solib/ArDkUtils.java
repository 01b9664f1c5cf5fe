/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.app.Activity;

public class ArDkUtils {
    public static final String GENERAL_STORE = "general";
    public static final String TRACK_CHANGES_KEY = "TrackChanges";

    /** The activity's track-changes setting, kept in the library's preferences. */
    public static boolean isTrackChangesEnabled(Activity activity) {
        Object store = SOPreferences.getPersistentStorageObject(activity, GENERAL_STORE);
        return Boolean.parseBoolean(SOPreferences.getStringPreference(store, TRACK_CHANGES_KEY, "false"));
    }
}
