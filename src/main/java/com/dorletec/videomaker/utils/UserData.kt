/*
 * Stores and reads string settings in a private shared-preferences file named userdata; reads fall
 * back to the given default and writes are applied asynchronously.
 */
package com.dorletec.videomaker.utils

import android.content.Context

class UserData(context: Context) {
    private val prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE)

    fun getData(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun saveData(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
