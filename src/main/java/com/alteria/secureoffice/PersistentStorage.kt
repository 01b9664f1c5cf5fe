/*
 * Keeps the editor's string preferences in private shared preferences. getStorageObject opens the
 * store named by storeName, and both accessors must be handed that returned object, which they
 * cast to SharedPreferences.
 */
package com.alteria.secureoffice

import android.content.Context
import android.content.SharedPreferences
import com.artifex.solib.SOPersistentStorage

/**
 * The editor's preferences, each store kept in the app's shared preferences of that name.
 */
class PersistentStorage : SOPersistentStorage {
    override fun getStorageObject(context: Context, storeName: String): Any =
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE)

    /**
     * apply() writes in the background and reports no result.
     */
    override fun setStringPreference(storageObject: Any, key: String, value: String?) {
        (storageObject as SharedPreferences).edit().putString(key, value).apply()
    }

    override fun getStringPreference(storageObject: Any, key: String, defaultValue: String?): String? =
        (storageObject as SharedPreferences).getString(key, defaultValue)
}
