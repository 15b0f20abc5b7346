/*
 * Gives one static entry point to key-value storage backed by MMKV through KVStrategy. initialize
 * must run first: it starts MmkvStrategyImpl and builds the shared strategy for the null id. The
 * wrappers from encode to apply all forward to that shared strategy, and until it exists they
 * return their default value, null or false. getKeyValueStrategy hands out stores by id and
 * records every id in a separate "kv_file_name" store. clearKVCache, removeKvFile and
 * removeKvFileExclude merge that saved record into mMMapIdSet before they clear and commit the
 * stores they pick.
 */
package cn.fenbero.agile.lib_kv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import cn.fenbero.agile.lib_kv.interf.KVStrategy
import cn.fenbero.agile.lib_kv.strategy.MmkvStrategyImpl
import com.tencent.mmkv.MMKV

class QuickKvUtil {

    //key-value存储策略
    companion object {

        /**
         * Every mmapID ever passed to getKeyValueStrategy, null included. It is saved under
         * "kv_file_name" in its own store of that id, apart from the default store that clear()
         * wipes, so the clear methods can reach files from earlier runs.
         */
        private val mMMapIdSet = HashSet<String?>()
        // 记录所有用过的mmapID，存于"kv_file_name"
        private var mKvFileNameMap: KVStrategy?=null
        /**
         * Set only when a non-null context arrives, so a call with a null context leaves a later
         * call free to initialize.
         */
        var isInit = false
        fun initialize (context: Context?) {
            if (isInit || context == null) {
                return
            }
            // Set before the setup work, so any further call returns at once.
            isInit = true
            MmkvStrategyImpl.initialize(context)
            // Must follow MmkvStrategyImpl.initialize, because the null-id store is built through
            // MmkvStrategyImpl.
            checkKeyValueStrategy()
        }

        /**
         * The shared store for the null id. It stays null until initialize, and every wrapper
         * below checks for that.
         */
        private var mKeyValueStrategy: KVStrategy?=null

        /**
         * @param mmapID 多进程id
         */
        fun getKeyValueStrategy(mmapID: String?): KVStrategy {
            // The id is added before the record is written, so even the first call saves its own
            // id.
            mMMapIdSet.add(mmapID)

            if (mKvFileNameMap == null) {
                mKvFileNameMap = MmkvStrategyImpl("kv_file_name")
                // Ids recorded by earlier runs are kept, not overwritten by this run's set.
                mKvFileNameMap!!.getStringSet("kv_file_name", null)?.let { mMMapIdSet.addAll(it) }
            }
            // Writes a copy of the whole set on every call, so later changes to the live set are
            // not shared with the stored value.
            mKvFileNameMap!!.putStringSet("kv_file_name", mMMapIdSet.toHashSet())

            // Builds a new MmkvStrategyImpl on each call; nothing here caches it.
            return MmkvStrategyImpl(mmapID)
        }

        /**
         * @param accountId 账户id
         */
        fun getAccountKVStrategy(accountId: String?): KVStrategy {
            // This id is not recorded, so the clear methods reach an account store only if the
            // same id was also passed to getKeyValueStrategy.
            return MmkvStrategyImpl(accountId)
        }


        fun encode(key: String?, value: Parcelable?):Boolean{
            // Returns false both before initialize and when the strategy yields null.
            return mKeyValueStrategy?.encode(key,value) ?:false
        }

        fun <T : Parcelable> decodeParcelable(key: String?, classzz: Class<T>?):T?{
            return mKeyValueStrategy?.decodeParcelable(key,classzz)
        }

        fun <T : Parcelable> decodeParcelable(key: String?, tClass: Class<T>?, defaultValue: T):T?{
            // Falls back to defaultValue when there is no store or the strategy returns null.
            return mKeyValueStrategy?.decodeParcelable(key,tClass,defaultValue) ?:defaultValue
        }

        fun getAll(): Map<String, *>? {
            return mKeyValueStrategy?.getAll()
        }

        fun <T> getObjectFromJson(key: String?, classType: Class<T>):T?{
            return mKeyValueStrategy?.getObjectFromJson(key,classType)
        }

        fun getString(key: String?, defValue: String?):String?{
            // For example, getString("k", "x") called before initialize returns "x".
            return mKeyValueStrategy?.getString(key,defValue) ?:defValue
        }

        fun getStringSet(key: String?, defValues: Set<String?>?): Set<String?>? {
            return mKeyValueStrategy?.getStringSet(key,defValues) ?:defValues
        }

        fun getInt(key: String?, defValue: Int):Int{
            return mKeyValueStrategy?.getInt(key,defValue) ?:defValue
        }

        fun getLong(key: String?, defValue: Long):Long{
            return mKeyValueStrategy?.getLong(key,defValue) ?:defValue
        }

        fun getFloat(key: String?, defValue: Float):Float{
            return mKeyValueStrategy?.getFloat(key,defValue) ?:defValue
        }

        fun getBoolean(key: String?, defValue: Boolean):Boolean{
            return mKeyValueStrategy?.getBoolean(key,defValue) ?:defValue
        }

        operator fun contains(key: String?): Boolean {
            return mKeyValueStrategy?.contains(key) ?:false
        }

        fun edit(): SharedPreferences.Editor? {
            return mKeyValueStrategy?.edit()
        }

        fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?){
            mKeyValueStrategy?.registerOnSharedPreferenceChangeListener(listener)
        }

        fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?){
            mKeyValueStrategy?.unregisterOnSharedPreferenceChangeListener(listener)
        }

        fun <T> putObject2Json(key: String?, value: T): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putObject2Json(key,value)
        }

        fun putString(key: String?, value: String?): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putString(key,value)
        }

        fun putStringSet(key: String?, values: Set<String?>?): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putStringSet(key,values)
        }

        fun putInt(key: String?, value: Int): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putInt(key,value)
        }

        fun putLong(key: String?, value: Long): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putLong(key,value)
        }

        fun putFloat(key: String?, value: Float): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putFloat(key,value)
        }

        fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor?{
            return mKeyValueStrategy?.putBoolean(key,value)
        }

        fun remove(key: String?): SharedPreferences.Editor?{
            return mKeyValueStrategy?.remove(key)
        }

        fun clear(): SharedPreferences.Editor?{
            return mKeyValueStrategy?.clear()
        }

        /**
         * Returns false when there is no store, so a false result does not by itself mean the
         * write failed.
         */
        fun commit(): Boolean{
            return mKeyValueStrategy?.commit() ?:false
        }

        fun apply(){
            mKeyValueStrategy?.apply()
        }

        private fun checkKeyValueStrategy(){
            if (mKeyValueStrategy == null){
                // The second null check inside the lock means that two threads which both saw null
                // still create only one strategy.
                synchronized(QuickKvUtil::class.java){
                    if (mKeyValueStrategy == null){
                        // Going through getKeyValueStrategy records the null id, so the clear
                        // methods reach this store as well.
                        mKeyValueStrategy = getKeyValueStrategy(null)
                    }
                }
            }
        }

        fun getRootDir(): String?{
            return MMKV.getRootDir()
        }

        /**
         * 清除所有缓存数据文件
         */
        fun clearKVCache() {
            if (mKvFileNameMap == null) {
                mKvFileNameMap = MmkvStrategyImpl("kv_file_name")
            }
            // The default is a copy of the live set. With nothing saved, the loop only re-adds
            // known ids; ids saved in earlier runs join the set here.
            val mmapName = mKvFileNameMap!!.getStringSet("kv_file_name", mMMapIdSet.toHashSet())
            if (mmapName != null) {
                for (name in mmapName) {
                    mMMapIdSet.add(name)
                }
            }
            // Each store is cleared in its own try, so one failure does not stop the rest.
            // getKeyValueStrategy rewrites the record on each pass.
            for (mmapId in mMMapIdSet) {
                try {
                    getKeyValueStrategy(mmapId).clear()?.commit()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }
            }
            try {
                // Clears the shared instance itself, in addition to the separate null-id object
                // built inside the loop.
                mKeyValueStrategy?.clear()?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        fun removeKvFile(kvFileName:String){
            if (mKvFileNameMap == null) {
                mKvFileNameMap = MmkvStrategyImpl("kv_file_name")
            }
            val mmapName = mKvFileNameMap!!.getStringSet("kv_file_name", mMMapIdSet.toHashSet())
            if (mmapName != null) {
                for (name in mmapName) {
                    mMMapIdSet.add(name)
                }
            }
            for (mmapId in mMMapIdSet) {
                try {
                    // Example: with ids {null, "a", "b"}, removeKvFile("a") clears only "a". A
                    // name that was never recorded clears nothing, and the non-null argument never
                    // matches the null id.
                    if (kvFileName == mmapId){
                        getKeyValueStrategy(mmapId).clear()?.commit()
                    }
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }
            }
        }

        /**
         * 除了@param kvFileName，清除其他数据文件
         */
        fun removeKvFileExclude(kvFileName:String){
            if (mKvFileNameMap == null) {
                mKvFileNameMap = MmkvStrategyImpl("kv_file_name")
            }
            val mmapName = mKvFileNameMap!!.getStringSet("kv_file_name", mMMapIdSet.toHashSet())
            if (mmapName != null) {
                for (name in mmapName) {
                    mMMapIdSet.add(name)
                }
            }
            for (mmapId in mMMapIdSet) {
                try {
                    // Example: with ids {null, "a", "b"}, removeKvFileExclude("a") clears null and
                    // "b" and leaves "a" untouched.
                    if (kvFileName == mmapId){
                        continue
                    }
                    getKeyValueStrategy(mmapId).clear()?.commit()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }
            }
            try {
                // Always runs, because a String argument can never equal the null id that the
                // shared store was built for.
                mKeyValueStrategy?.clear()?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
