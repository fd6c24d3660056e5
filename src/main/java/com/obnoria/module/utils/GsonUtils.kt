package com.obnoria.module.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object GsonUtils {
    private val gson = Gson()

    fun toJson(any: Any?): String = gson.toJson(any)

    /** The object that json describes; null for empty or invalid json. */
    fun <T> asEntity(json: String?, cls: Class<T>): T? =
        try {
            gson.fromJson(json, cls)
        } catch (e: Exception) {
            null
        }

    /** The items of a JSON array; null for empty or invalid json. */
    fun <T> GsonToList(json: String?, cls: Class<T>): ArrayList<T>? {
        if (json.isNullOrEmpty()) return null
        return try {
            val list = ArrayList<T>()
            JsonParser.parseString(json).asJsonArray.forEach { list.add(gson.fromJson(it, cls)) }
            list
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Whether two JSON trees hold the same values, with arrays compared as sets: the specs a user
     * picked match a product's specs whatever order each lists them in.
     */
    fun compare(a: JsonElement, b: JsonElement): Boolean {
        if (a.isJsonObject && b.isJsonObject) {
            val x = a.asJsonObject
            val y = b.asJsonObject
            return x.keySet() == y.keySet() && x.keySet().all { compare(x.get(it), y.get(it)) }
        }
        if (a.isJsonArray && b.isJsonArray) {
            val rest = b.asJsonArray.toMutableList()
            if (a.asJsonArray.size() != rest.size) return false
            for (item in a.asJsonArray) {
                val match = rest.indexOfFirst { compare(item, it) }
                if (match < 0) return false
                rest.removeAt(match)
            }
            return true
        }
        return a == b
    }
}
