/*
 * Backs the key-value contract with one MMKV instance opened in multi-process mode: the default
 * store, or a store named by mmapID. initialize must run once before any instance is built, so
 * that MMKV knows its root directory under the app's files folder and loads its native library
 * through ReLinker. Every read, write and Parcelable call goes straight to that instance. Object
 * values pass through KVGsonUtil and are stored as JSON strings under their key.
 */
package cn.fenbero.agile.lib_kv.strategy

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Parcelable
import android.text.TextUtils

import cn.fenbero.agile.lib_kv.interf.KVStrategy
import cn.fenbero.agile.lib_kv.util.KVGsonUtil

import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV

class MmkvStrategyImpl(mmapID: String?) : KVStrategy {
    /**
     * Assigned only in init, and every method dereferences it with !!.
     */
    private var kv: MMKV? = null

    init {
        // A null or an empty mmapID both select the default store. Any other ID opens a store of
        // its own, so two instances built with the same ID share the same data.
        kv = if (TextUtils.isEmpty(mmapID)) {
            MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null) //默认kv
        } else {
            MMKV.mmkvWithID(mmapID, MMKV.MULTI_PROCESS_MODE) //自定义kv
        }
    }

    companion object {
        /**
         * 初始化
         */
        fun initialize(context: Context) {
            // For example, a filesDir of /data/x/files gives a root of /data/x/files/mmkv.
            val rootDir = context.filesDir.absolutePath + "/mmkv"
            // The loader lambda passes native library loading to ReLinker instead of the system
            // loader.
            MMKV.initialize(context, rootDir) { libName -> ReLinker.loadLibrary(context, libName) }
        }
    }
    //获取map对象的所有值
    override fun getAll(): MutableMap<String?, *>? {
        return kv!!.all
    }

    //获取key保存的对象
    override fun <T> getObjectFromJson(key: String?, classType: Class<T>): T? {
        // A null or empty key returns null without touching the store.
        if (key.isNullOrEmpty()) return null
        // A missing key reads back as the empty default and also yields null, so a stored empty
        // string and an absent key look the same to the caller.
        val json = kv!!.getString(key, "")
        return if (json.isNullOrEmpty()) null else KVGsonUtil.fromJson(json, classType)
    }

    //获取key保存的值
    override fun getString(key: String?, defValue: String?): String? {
        return kv!!.getString(key, defValue)
    }

    //获取key保存的值
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return kv!!.getStringSet(key, defValues)
    }

    //获取key保存的值
    override fun getInt(key: String?, defValue: Int): Int {
        return kv!!.getInt(key, defValue)
    }

    //获取key保存的值
    override fun getLong(key: String?, defValue: Long): Long {
        return kv!!.getLong(key, defValue)
    }

    //获取key保存的值
    override fun getFloat(key: String?, defValue: Float): Float {
        return kv!!.getFloat(key, defValue)
    }

    //获取key保存的值
    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return kv!!.getBoolean(key, defValue)
    }

    //map对象是否含有key字段
    override fun contains(key: String?): Boolean {
        return kv!!.contains(key)
    }

    //开启编辑器
    override fun edit(): Editor? {
        return kv!!.edit()
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        return kv!!.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        return kv!!.unregisterOnSharedPreferenceChangeListener(listener)
    }

    //                                编辑方法
    ///////////////////////////////////////////////////////////////////////////
    override fun encode(key: String?, value: Parcelable?): Boolean {
        // Stores the value in MMKV's Parcelable encoding, not as JSON. It must be read back with
        // decodeParcelable and the same class, not with getObjectFromJson.
        return kv!!.encode(key, value)
    }

    override fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?): T? {
        return kv!!.decodeParcelable(key, tClass)
    }

    /**
     * defaultValue is what MMKV returns when nothing under the key decodes as tClass.
     */
    override fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?, defaultValue: T): T? {
        return kv!!.decodeParcelable(key, tClass, defaultValue)
    }

    //使用gson序列化对象到key上
    override fun <T> putObject2Json(key: String?, value: T?): Editor? {
        // A null value writes nothing and returns null, so any earlier entry under the key stays.
        // For example, putObject2Json("a", null) after storing an object under "a" keeps the old
        // JSON.
        if (value != null) {
            return kv!!.putString(key, KVGsonUtil.toJson(value))
        }
        return null
    }

    override fun putString(key: String?, value: String?): Editor? {
        return kv!!.putString(key, value)
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?): Editor? {
        return kv!!.putStringSet(key, values)
    }

    override fun putInt(key: String?, value: Int): Editor? {
        return kv!!.putInt(key, value)
    }

    override fun putLong(key: String?, value: Long): Editor? {
        return kv!!.putLong(key, value)
    }

    override fun putFloat(key: String?, value: Float): Editor? {
        return kv!!.putFloat(key, value)
    }

    override fun putBoolean(key: String?, value: Boolean): Editor? {
        return kv!!.putBoolean(key, value)
    }

    override fun remove(key: String?): Editor? {
        return kv!!.remove(key)
    }

    override fun clear(): Editor? {
        return kv!!.clear()
    }

    /**
     * Kept for the Editor contract; MMKV already writes each put into its memory-mapped file.
     */
    override fun commit(): Boolean {
        return kv!!.commit()
    }

    override fun apply() {
        kv!!.apply()
    }
}
