/*
 * Tests WebViewActivity, which fetches the privacy page from the server started by
 * TestSupport.startServer and shows it through loadDataWithBaseURL, or else shows an empty view
 * with a Retry button. Results are read from view visibilities, the empty view's text and the data
 * last handed to the WebView's shadow. open builds the activity with no extras and idles so the
 * network answer arrives. Any server a test starts is stopped after it, and a test without one
 * checks a failed request.
 */
package com.talnedor

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import backend.BackendServer
import com.talnedor.main.MainActivity
import com.talnedor.main.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The privacy policy screen: the served page, offline with Retry, and failed answers. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Set only by tests that start a server; JUnit builds a new instance per test, so it is null
     * wherever a test runs without one.
     */
    private var server: BackendServer? = null
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun open(): WebViewActivity {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * Null when the WebView was never given data through loadDataWithBaseURL.
     */
    private fun shownPage(activity: WebViewActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webViewPrivacy)).lastLoadDataWithBaseURL?.data

    private fun visibility(activity: WebViewActivity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun privacyMenuShowsTheServedPage() {
        // The screen is reached from MainActivity's privacy menu item, and the intent that item
        // started is used to build it.
        server = TestSupport.startServer(privacyPage = "<h1>Our privacy policy</h1>")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_privacy)
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        TestSupport.idle()
        assertEquals("Privacy policy", activity.findViewById<TextView>(R.id.textView_webView_title).text)
        assertEquals("<h1>Our privacy policy</h1>", shownPage(activity))
        assertEquals(View.GONE, visibility(activity, R.id.progressBarPrivacy))
        assertEquals(View.GONE, visibility(activity, R.id.layout_empty_webView))
    }

    @Test
    fun offlineShowsEmptyViewAndRetryLoadsOnceOnline() {
        // The active network is saved so it can be restored; with none, the screen shows the empty
        // view, Retry and the internet snackbar, and loads no page.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = open()
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_empty_webView))
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_retry_webView))
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_snack_check_internet_web))
        assertEquals(View.GONE, visibility(activity, R.id.progressBarPrivacy))
        assertEquals(null, shownPage(activity))

        // Once the network is back and a server answers, Retry loads the page and hides the empty
        // view.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        server = TestSupport.startServer(privacyPage = "<p>Back online</p>")
        activity.findViewById<View>(R.id.button_retry_webView).performClick()
        TestSupport.idle()
        assertEquals("<p>Back online</p>", shownPage(activity))
        assertEquals(View.GONE, visibility(activity, R.id.layout_empty_webView))
    }

    @Test
    fun failedAnswersShowErrorViewWithRetry() {
        // No server: the request fails.
        var activity = open()
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_empty_webView))
        assertEquals(View.VISIBLE, visibility(activity, R.id.button_retry_webView))
        assertEquals(View.GONE, visibility(activity, R.id.progressBarPrivacy))
        assertEquals(activity.getString(R.string.no_internet),
            activity.findViewById<TextView>(R.id.textView_content_webView).text.toString())

        // A server without the page answers status false.
        server = TestSupport.startServer()
        // A new screen opened against the running server shows the something-wrong text in its
        // empty view and loads no page.
        activity = open()
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_empty_webView))
        assertEquals(activity.getString(R.string.something_wrong),
            activity.findViewById<TextView>(R.id.textView_content_webView).text.toString())
        assertEquals(null, shownPage(activity))
    }
}
