package com.dorletec.videomaker.utils

import android.content.Context

class UserData(context: Context) {
    private val prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE)

    fun getDate(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun saveDate(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
