package com.talnedor

import backend.BackendServer
import com.talnedor.utils.AndroidDeviceIdentifier
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The install report of the app's own first start. Robolectric creates MyApplication from the
 * manifest (and so posts the report) before rules and @Before run, but after @BeforeClass: the
 * backend stand-in is started there, so the report goes out through the app's own start path.
 */
@RunWith(RobolectricTestRunner::class)
class InstallReportTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = TestSupport.startServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun firstStartReportsInstallOnceAndStoresFlag() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        TestSupport.idle()
        assertEquals(listOf(AndroidDeviceIdentifier.getUniqueDeviceIdentifier(app)), server.installs())
        assertTrue(StoreUserData(app).getBoolean(Utils.KEY_IS_INSTALL_SEND))
        // The next start (its onCreate again, the stored preferences kept) posts no second report.
        app.onCreate()
        TestSupport.idle()
        assertEquals(1, server.installs().size)
    }
}
