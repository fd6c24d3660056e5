package com.obnoria.module.utils

import android.content.Context

/**
 * The app's own settings (first start, font size, saved address, edit modes), kept apart from
 * the user's values in ShareUtils so that logging out keeps them.
 */
object SharePreUtils {
    private const val FILE = "share_pre"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun saveStr(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getStr(context: Context, key: String, defValue: String): String =
        prefs(context).getString(key, defValue) ?: defValue

    fun saveBool(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getBool(context: Context, key: String, defValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defValue)

    fun clear(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}
