/*
 * Stand-in for MMKV (com.tencent:mmkv). The real library keeps its stores in a native engine,
 * libmmkv.so, built for Android devices: it needs Android's liblog and bionic libc, so it cannot
 * load on the JVM where this library is built and tested under Robolectric. This stand-in has only
 * the members that lib_kv calls. It hands each store on to Android's own SharedPreferences of the
 * context given to initialize, one per store id; each write is committed at once. It has no native
 * library, so the loader is never called, the mode is not used and nothing is encrypted.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import java.util.Base64

/**
 * Reads, getAll and listener registration go straight to SharedPreferences here, so getAll returns
 * a map and listeners hear each commit; MMKV itself throws UnsupportedOperationException from
 * getAll and from registering a listener.
 */
class MMKV private constructor(private val prefs: SharedPreferences) :
    SharedPreferences by prefs, SharedPreferences.Editor {

    fun interface LibLoader {
        fun loadLibrary(libName: String)
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private const val DEFAULT_ID = "mmkv.default"
        private var context: Context? = null
        private var rootDir: String? = null

        /**
         * This returns nothing, while MMKV's initialize returns the root directory.
         */
        fun initialize(context: Context, rootDir: String, loader: LibLoader?) {
            this.context = context
            this.rootDir = rootDir
        }

        fun getRootDir(): String? {
            return rootDir
        }

        fun defaultMMKV(mode: Int, cryptKey: String?): MMKV {
            return mmkvWithID(DEFAULT_ID, mode)
        }

        fun mmkvWithID(mmapID: String?, mode: Int): MMKV {
            val context = checkNotNull(context) { "MMKV.initialize() must be called first" }
            return MMKV(context.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
        }
    }

    private fun write(editor: SharedPreferences.Editor): MMKV {
        editor.commit()
        return this
    }

    override fun putString(key: String?, value: String?) = write(prefs.edit().putString(key, value))

    override fun putStringSet(key: String?, values: MutableSet<String>?) = write(prefs.edit().putStringSet(key, values))

    override fun putInt(key: String?, value: Int) = write(prefs.edit().putInt(key, value))

    override fun putLong(key: String?, value: Long) = write(prefs.edit().putLong(key, value))

    override fun putFloat(key: String?, value: Float) = write(prefs.edit().putFloat(key, value))

    override fun putBoolean(key: String?, value: Boolean) = write(prefs.edit().putBoolean(key, value))

    override fun remove(key: String?) = write(prefs.edit().remove(key))

    override fun clear() = write(prefs.edit().clear())

    // Every write is already kept.
    override fun commit() = true

    override fun apply() {}

    fun encode(key: String?, value: Parcelable?): Boolean {
        if (value == null) return prefs.edit().remove(key).commit()
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return prefs.edit().putString(key, Base64.getEncoder().encodeToString(bytes)).commit()
    }

    fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?): T? {
        return decodeParcelable(key, tClass, null)
    }

    fun <T : Parcelable?> decodeParcelable(key: String?, tClass: Class<T>?, defaultValue: T?): T? {
        val text = prefs.getString(key, null)
        if (text == null || tClass == null) return defaultValue
        val bytes = Base64.getDecoder().decode(text)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        @Suppress("UNCHECKED_CAST")
        val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
        val value = creator.createFromParcel(parcel)
        parcel.recycle()
        return value
    }
}
