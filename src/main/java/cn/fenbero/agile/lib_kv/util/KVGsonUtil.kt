/*
 * Wraps one shared Gson instance to turn values into JSON text and parse JSON back into a given
 * class.
 */
package cn.fenbero.agile.lib_kv.util

import com.google.gson.Gson

/**
 * Gson 序列化工具
 */
object KVGsonUtil {
    private val gson = Gson()

    fun toJson(value: Any?): String {
        return gson.toJson(value)
    }

    fun <T> fromJson(json: String?, classType: Class<T>): T? {
        return gson.fromJson(json, classType)
    }
}
