/*
 * Wraps one private SharedPreferences file for simple string settings.
 */
package com.pellezo.xianchmarkcambook.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用级 SharedPreferences；由 Application.onCreate 调用 init 一次。
 */
object Prefs {
    private const val NAME = "xianchmarkcambook_prefs"
    /**
     * Any read or write before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        // apply writes to disk in the background, while getString sees the new value at once.
        prefs.edit().putString(key, value).apply()
    }
}
