package com.obnoria.module.http

import android.content.Context

/**
 * The values kept for the logged-in user (the token above all); clearAll at logout drops them.
 * The app's own settings are kept apart, in SharePreUtils.
 */
object ShareUtils {
    private const val FILE = "share_data"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun saveContent(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getContent(context: Context, key: String, defValue: String): String =
        prefs(context).getString(key, defValue) ?: defValue

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
