/*
 * Parses JSON into the given class with one shared Gson instance; null input returns null without
 * reaching Gson.
 */
package com.dalrerio.core.utils

import com.google.gson.Gson

object JsonParser {
    private val gson = Gson()

    @JvmStatic
    fun <T> deserializeByJson(json: String?, clazz: Class<T>): T? {
        if (json == null) {
            return null
        }
        return gson.fromJson(json, clazz)
    }
}
