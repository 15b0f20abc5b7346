/*
 * Exercises QuickKvUtil under Robolectric against the test Application's files directory.
 * QuickKvUtil keeps its state in a companion that outlives a single test, so newProcess resets
 * that state by reflection and setUp then initializes again before every test. Each test then
 * writes through the static API or through named and account stores and reads the values back.
 * Tests that need the uninitialized state, or a restart, call newProcess again themselves.
 */
package cn.fenbero.agile.lib_kv

import android.app.Application
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuickKvUtilTest {

    /**
     * Being a data class gives Item value equality, so a JSON round trip can be compared with
     * assertEquals. Its two fields give the JSON keys checked in objectsAsJson.
     */
    data class Item(val name: String, val count: Int)

    /**
     * Its filesDir fixes the root directory that startUp expects, filesDir plus "/mmkv".
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Robolectric keeps QuickKvUtil's companion between tests: empty it, as a new process would. */
    private fun newProcess() {
        /**
         * While isInit stays true, initialize ignores a new context, as startUp shows with its
         * second context.
         */
        QuickKvUtil.isInit = false
        for (name in listOf("mKeyValueStrategy", "mKvFileNameMap")) {
            // The null receiver makes set reach the static field behind the companion.
            QuickKvUtil::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        /**
         * The id set is emptied in place rather than set to null, so the same set object stays in
         * the field.
         */
        val ids = QuickKvUtil::class.java.getDeclaredField("mMMapIdSet").apply { isAccessible = true }
        (ids.get(null) as MutableSet<*>).clear()
    }

    @Before
    fun setUp() {
        newProcess()
        QuickKvUtil.initialize(app)
    }

    @Test
    fun startUp() {
        // This undoes setUp's initialize. Before any initialize, getters return the default they
        // were given, while put, edit and getAll return null and commit and contains return false.
        newProcess()
        assertEquals("d", QuickKvUtil.getString("k", "d"))
        assertEquals(7, QuickKvUtil.getInt("k", 7))
        assertFalse(QuickKvUtil.contains("k"))
        assertNull(QuickKvUtil.getAll())
        assertNull(QuickKvUtil.getObjectFromJson("k", Item::class.java))
        assertNull(QuickKvUtil.putString("k", "v"))
        assertNull(QuickKvUtil.edit())
        assertFalse(QuickKvUtil.commit())

        // A null context leaves the util uninitialized, so writes still return null.
        QuickKvUtil.initialize(null)
        assertFalse(QuickKvUtil.isInit)
        assertNull(QuickKvUtil.putString("k", "v"))

        QuickKvUtil.initialize(app)
        assertEquals(app.filesDir.absolutePath + "/mmkv", QuickKvUtil.getRootDir())
        QuickKvUtil.putString("k", "v")
        assertEquals("v", QuickKvUtil.getString("k", "d"))

        // The wrapper reports a different files directory. Because the util is already
        // initialized, the root directory and the stored value stay those of the first context.
        val other = object : ContextWrapper(app) {
            override fun getFilesDir() = File("/other")
        }
        QuickKvUtil.initialize(other)
        assertEquals(app.filesDir.absolutePath + "/mmkv", QuickKvUtil.getRootDir())
        assertEquals("v", QuickKvUtil.getString("k", "d"))
    }

    @Test
    fun valuesInTheDefaultStore() {
        QuickKvUtil.putString("s", "text")
        QuickKvUtil.putInt("i", 42)
        // 1L shl 40 is 1099511627776, outside Int range, so a long cut down to an int would fail
        // this check.
        QuickKvUtil.putLong("l", 1L shl 40)
        QuickKvUtil.putFloat("f", 1.5f)
        QuickKvUtil.putBoolean("b", true)
        QuickKvUtil.putStringSet("set", setOf("x", "y"))
        assertEquals("text", QuickKvUtil.getString("s", null))
        assertEquals(42, QuickKvUtil.getInt("i", 0))
        assertEquals(1L shl 40, QuickKvUtil.getLong("l", 0))
        // A delta of 0f demands an exact match; 1.5f is exact in binary.
        assertEquals(1.5f, QuickKvUtil.getFloat("f", 0f), 0f)
        assertTrue(QuickKvUtil.getBoolean("b", false))
        assertEquals(setOf("x", "y"), QuickKvUtil.getStringSet("set", null))
        assertEquals(-1, QuickKvUtil.getInt("missing", -1))
        assertEquals("d", QuickKvUtil.getString("missing", "d"))
        assertTrue(QuickKvUtil.getAll()!!.keys.containsAll(listOf("s", "i", "l", "f", "b", "set")))

        // edit hands back an Editor of the default store, and its commit makes the value readable
        // through getString.
        QuickKvUtil.edit()!!.putString("e", "edited").commit()
        assertEquals("edited", QuickKvUtil.getString("e", null))

        // The `in` operator here calls QuickKvUtil's contains.
        assertTrue("s" in QuickKvUtil)
        QuickKvUtil.remove("s")
        assertFalse("s" in QuickKvUtil)
        QuickKvUtil.putInt("i", 43)
        QuickKvUtil.apply()
        assertTrue(QuickKvUtil.commit())
        assertEquals(43, QuickKvUtil.getInt("i", 0))

        // Once initialized, getAll gives an empty map after clear, not null.
        QuickKvUtil.clear()
        assertFalse("i" in QuickKvUtil)
        assertTrue(QuickKvUtil.getAll()!!.isEmpty())
    }

    @Test
    fun objectsAsJson() {
        val item = Item("pen", 3)
        // The object is kept as its Gson JSON string under the same key, so getString reads the
        // raw text.
        QuickKvUtil.putObject2Json("item", item)
        assertEquals(item, QuickKvUtil.getObjectFromJson("item", Item::class.java))
        assertEquals("{\"name\":\"pen\",\"count\":3}", QuickKvUtil.getString("item", null))

        // A null object writes nothing and returns null, so the earlier item survives.
        assertNull(QuickKvUtil.putObject2Json("item", null as Item?))
        assertEquals(item, QuickKvUtil.getObjectFromJson("item", Item::class.java))
        // A null, empty or absent key gives null instead of throwing.
        assertNull(QuickKvUtil.getObjectFromJson(null, Item::class.java))
        assertNull(QuickKvUtil.getObjectFromJson("", Item::class.java))
        assertNull(QuickKvUtil.getObjectFromJson("missing", Item::class.java))
    }

    @Test
    fun parcelables() {
        assertTrue(QuickKvUtil.encode("p", Point(3, 4)))
        assertEquals(Point(3, 4), QuickKvUtil.decodeParcelable("p", Point::class.java))
        assertNull(QuickKvUtil.decodeParcelable("missing", Point::class.java))
        // The third argument is returned only when the key holds nothing.
        assertEquals(Point(9, 9), QuickKvUtil.decodeParcelable("missing", Point::class.java, Point(9, 9)))
    }

    @Test
    fun changeListeners() {
        val heard = mutableListOf<String?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> heard.add(key) }
        QuickKvUtil.registerOnSharedPreferenceChangeListener(listener)
        QuickKvUtil.putString("a", "1")
        QuickKvUtil.putInt("b", 2)
        // Each put notifies the listener once, with its key, in write order.
        assertEquals(listOf("a", "b"), heard)

        QuickKvUtil.unregisterOnSharedPreferenceChangeListener(listener)
        QuickKvUtil.putString("c", "3")
        assertEquals(listOf("a", "b"), heard)
    }

    @Test
    fun namedAndAccountStores() {
        // Named stores are apart from each other and from the default store, which still lacks
        // "k".
        QuickKvUtil.getKeyValueStrategy("a").putString("k", "in a")
        QuickKvUtil.getKeyValueStrategy("b").putString("k", "in b")
        assertEquals("in a", QuickKvUtil.getKeyValueStrategy("a").getString("k", null))
        assertEquals("in b", QuickKvUtil.getKeyValueStrategy("b").getString("k", null))
        assertNull(QuickKvUtil.getString("k", null))
        // The account store named "kv_file_name" keeps, under that same key, the set of ids opened
        // through getKeyValueStrategy.
        val ids = QuickKvUtil.getAccountKVStrategy("kv_file_name")
        assertTrue(ids.getStringSet("kv_file_name", null)!!.containsAll(listOf("a", "b")))

        QuickKvUtil.getAccountKVStrategy("user1").putString("k", "in user1")
        assertEquals("in user1", QuickKvUtil.getAccountKVStrategy("user1").getString("k", null))
        // Account stores are not added to that id set.
        assertFalse("user1" in ids.getStringSet("kv_file_name", null)!!)
    }

    @Test
    fun clearing() {
        val a = QuickKvUtil.getKeyValueStrategy("a")
        val b = QuickKvUtil.getKeyValueStrategy("b")
        a.putString("k", "1")
        b.putString("k", "2")
        QuickKvUtil.putString("k", "0")

        // Only the named store is emptied; b and the default store keep "k".
        QuickKvUtil.removeKvFile("a")
        assertFalse("k" in a)
        assertTrue("k" in b)
        assertTrue("k" in QuickKvUtil)

        a.putString("k", "1")
        // Everything but the named store is emptied, the default store included.
        QuickKvUtil.removeKvFileExclude("a")
        assertTrue("k" in a)
        assertFalse("k" in b)
        assertFalse("k" in QuickKvUtil)

        b.putString("k", "2")
        QuickKvUtil.putString("k", "0")
        // Every store is emptied, the named ones and the default one.
        QuickKvUtil.clearKVCache()
        assertFalse("k" in a)
        assertFalse("k" in b)
        assertFalse("k" in QuickKvUtil)
    }

    @Test
    fun clearKVCacheReachesStoresOfAnEarlierRun() {
        QuickKvUtil.getKeyValueStrategy("old").putString("k", "1")
        // newProcess empties the in-memory id set, so clearing "old" below rests only on what the
        // earlier run wrote to storage.
        newProcess()
        QuickKvUtil.initialize(app)

        QuickKvUtil.clearKVCache()
        // The read goes through getAccountKVStrategy, which does not record ids, so the check does
        // not itself add "old" back to the id set.
        assertFalse("k" in QuickKvUtil.getAccountKVStrategy("old"))
    }
}
