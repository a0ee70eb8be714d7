/*
 * Checks MyApplication's update decisions by parsing JSON answers into its updateItem and calling
 * checkForNormalUpdate, checkForForceUpdate and checkLink. It checks that the install flag is
 * stored only after a status-true answer, by rerunning onCreate against local HTTP servers, and
 * reads StoreUserData's fallbacks. All tests share one application object, so each check sees only
 * the most recently set updateItem.
 */
package com.talnedor

import com.sun.net.httpserver.HttpServer
import com.talnedor.pojos.UpdateItem
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

/** MyApplication's update rules and install flag, and StoreUserData's defaults. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /** The app holding an `update` answer with this data, parsed as MainActivity parses it. */
    private fun answer(data: String): MyApplication {
        // Wraps data in the status/data envelope before parsing; the assignment replaces whatever
        // answer an earlier call left on the app.
        app.updateItem = Utils.getGson().fromJson("""{"status":true,"data":$data}""", UpdateItem::class.java)
        return app
    }

    private fun entry(type: String, curVer: Int, showOn: String) =
        answer("""{"update":{"type":"$type","cur_ver":$curVer,"show_on":"$showOn","url":"https://example.com/u"}}""")

    @Test
    fun normalUpdateNeedsNormalTypeNewerVersionAndThisVersionListed() {
        assertTrue(entry(Utils.UPDATE_NORMAL, 6, "All").checkForNormalUpdate())
        assertTrue(entry(Utils.UPDATE_NORMAL, 6, "3,5,").checkForNormalUpdate())
        assertTrue(entry(Utils.UPDATE_NORMAL, 7, "5,All").checkForNormalUpdate())
        // With this build at version 5, as these rows show, "15" contains the digit 5 yet does not
        // match, so show_on is compared by whole entries; " 5" below fails because entries are not
        // trimmed.
        assertFalse(entry(Utils.UPDATE_NORMAL, 6, "3,4,15").checkForNormalUpdate())
        assertFalse(entry(Utils.UPDATE_NORMAL, 6, " 5").checkForNormalUpdate())
        // A cur_ver equal to this version is not newer, so there is no normal update.
        assertFalse(entry(Utils.UPDATE_NORMAL, 5, "All").checkForNormalUpdate())
        assertFalse(entry(Utils.UPDATE_NORMAL, 4, "5").checkForNormalUpdate())
        assertFalse(entry(Utils.UPDATE_FORCE, 6, "All").checkForNormalUpdate())
    }

    @Test
    fun forcedUpdateNeedsForceTypeOtherVersionAndThisVersionListed() {
        // A forced update only needs cur_ver to differ from 5: an older 4 still forces it.
        assertTrue(entry(Utils.UPDATE_FORCE, 4, "All").checkForForceUpdate())
        assertTrue(entry(Utils.UPDATE_FORCE, 6, "3,5").checkForForceUpdate())
        // "4,6," lists the neighbours but not 5, so nothing is forced.
        assertFalse(entry(Utils.UPDATE_FORCE, 6, "4,6,").checkForForceUpdate())
        assertFalse(entry(Utils.UPDATE_FORCE, 5, "All").checkForForceUpdate())
        assertFalse(entry(Utils.UPDATE_NORMAL, 4, "All").checkForForceUpdate())
    }

    @Test
    fun noDataOrNoEntryMeansNoUpdateAndNoLink() {
        assertEquals("https://example.com/u", entry(Utils.UPDATE_NORMAL, 6, "All").checkLink())
        // A null data, a null update and an empty object all leave no update entry; each must give
        // false, false and an empty link.
        for (data in listOf("null", """{"update":null}""", "{}")) {
            answer(data)
            assertFalse(data, app.checkForNormalUpdate())
            assertFalse(data, app.checkForForceUpdate())
            assertEquals(data, "", app.checkLink())
        }
        // An item built without parsing, with nothing set, gives the same answers.
        app.updateItem = UpdateItem()
        assertFalse(app.checkForNormalUpdate() || app.checkForForceUpdate())
        assertEquals("", app.checkLink())
    }

    @Test
    fun installFlagStoredOnlyOnStatusTrueSoLaterStartsReportAgain() {
        val store = StoreUserData(app)
        TestSupport.idle() // the app's first start found no server
        assertFalse(store.getBoolean(Utils.KEY_IS_INSTALL_SEND))

        var posts = 0
        // Answers every install post with HTTP 200 but status false, and counts the posts. One
        // post and a flag still unset show that the flag follows the status field, not the HTTP
        // code.
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0)
        refusing.createContext("/install") { exchange ->
            posts++
            val body = """{"status":false}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        refusing.start()
        try {
            app.onCreate() // next start
            TestSupport.idle()
        } finally {
            refusing.stop(0)
        }
        assertEquals(1, posts)
        assertFalse(store.getBoolean(Utils.KEY_IS_INSTALL_SEND))

        val server = TestSupport.startServer()
        try {
            app.onCreate()
            TestSupport.idle()
            // Because the flag stayed false, this start posts again, and the status-true answer
            // now stores it.
            assertEquals(1, server.installs().size)
            assertTrue(store.getBoolean(Utils.KEY_IS_INSTALL_SEND))
        } finally {
            server.stop()
        }
    }

    @Test
    fun storeUserDataDefaults() {
        val store = StoreUserData(app)
        assertEquals("com_talnedor", store.APP_KEY)
        // Missing keys fall back to -1 for ints, false, an empty string, 0 for longs and null for
        // doubles.
        assertEquals(-1, store.getInt(Utils.STORY_SAVED_COUNT))
        assertFalse(store.getBoolean(Utils.IS_RATE_SELECTED))
        assertEquals("", store.getString("missing"))
        assertEquals(0L, store.getLong("missing"))
        assertNull(store.getDouble("missing"))
    }
}
