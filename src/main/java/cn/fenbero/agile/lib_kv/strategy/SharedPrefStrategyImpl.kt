/*
 * Implements the same contract with fixed results and no storage. Nothing written is kept, and
 * every read ignores both its key and its default. Reads return null, false, -1 or 1f. edit and
 * every put, remove and clear return null, commit returns false, and listener registration and
 * apply do nothing. Code that uses it has to check for null editors instead of chaining calls.
 */
package cn.fenbero.agile.lib_kv.strategy

import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Parcelable

import cn.fenbero.agile.lib_kv.interf.KVStrategy

import java.util.LinkedHashMap

class SharedPrefStrategyImpl : KVStrategy {
    override fun getAll(): MutableMap<String?, Any?> {
        // Builds a new empty map on each call, so changes to the result are seen nowhere else.
        return LinkedHashMap()
    }

    override fun <T> getObjectFromJson(key: String?, classType: Class<T>): T? {
        return null
    }

    override fun getString(key: String?, defValue: String?): String? {
        return null
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun getInt(key: String?, defValue: Int): Int {
        // Returns -1 even when defValue differs; for example, getInt("n", 5) gives -1.
        return -1
    }

    override fun getLong(key: String?, defValue: Long): Long {
        return -1
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        // Returns 1f whatever defValue is, unlike the -1 of the integer reads.
        return 1f
    }

    /**
     * getBoolean("k", true) still gives false.
     */
    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return false
    }

    override fun contains(key: String?): Boolean {
        return false
    }

    /**
     * A caller writing edit()?.putInt(...) stores nothing, because the chain stops at the null.
     */
    override fun edit(): Editor? {
        return null
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {

    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {

    }

    override fun encode(key: String?, value: Parcelable?): Boolean {
        return false
    }

    override fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?): T? {
        return null
    }

    override fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?, defaultValue: T): T? {
        return null
    }

    override fun <T> putObject2Json(key: String?, value: T?): Editor? {
        return null
    }

    override fun putString(key: String?, value: String?): Editor? {
        return null
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?): Editor? {
        return null
    }

    override fun putInt(key: String?, value: Int): Editor? {
        return null
    }

    override fun putLong(key: String?, value: Long): Editor? {
        return null
    }

    override fun putFloat(key: String?, value: Float): Editor? {
        return null
    }

    override fun putBoolean(key: String?, value: Boolean): Editor? {
        return null
    }

    override fun remove(key: String?): Editor? {
        return null
    }

    override fun clear(): Editor? {
        return null
    }

    override fun commit(): Boolean {
        // false reports that nothing was persisted.
        return false
    }

    override fun apply() {

    }
}
