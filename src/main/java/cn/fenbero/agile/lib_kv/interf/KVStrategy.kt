/*
 * Declares a key-value store contract that is both a SharedPreferences reader and its Editor, and
 * adds reads and writes for JSON objects and Parcelables.
 */
package cn.fenbero.agile.lib_kv.interf

import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Parcelable

interface KVStrategy : SharedPreferences, Editor {

    fun <T> getObjectFromJson(key: String?, classType: Class<T>): T?
    fun encode(key: String?, value: Parcelable?): Boolean
    fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?): T?
    fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?, defaultValue: T): T?

    fun <T> putObject2Json(key: String?, value: T?): Editor?
}
