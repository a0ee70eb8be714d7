/*
 * Exercises MainActivity against a local backend whose update answer each test chooses. The tests
 * cover the tab pager and its icons, back-button handling, menu actions, the ad banner's retry
 * timer, and the rate and share prompts driven by the saved-story count. start() replaces any
 * earlier server and builds a fresh activity. Delayed work is checked by advancing the main
 * looper's clock with later(), so timings such as the 30-second banner retry run without real
 * waiting.
 */
package com.talnedor

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.talnedor.main.MainActivity
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import com.talnedor.views.CustomViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen: start, update check, tabs and back, menu share / rate, banner, rate and share prompts. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private var server: BackendServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Starts the launcher activity with the backend stand-in answering `update` from [update]. */
    private fun start(update: String? = null): MainActivity {
        // Only one server runs at a time; the previous one is stopped before a new one is started
        // with this update answer.
        server?.stop()
        server = TestSupport.startServer(update)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        return activity
    }

    /**
     * Moves the main looper's clock forward by ms, running every delayed post that falls due on
     * the way.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Null until a dialog has been shown; afterwards it stays the last one shown, even once
     * dismissed.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Taps a dialog button; the dialog runs its listener and dismisses itself through the main looper. */
    private fun tap(dialog: AlertDialog?, which: Int) {
        dialog!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the resource id the tab's icon drawable was created from, so selected and unselected
     * icons can be told apart.
     */
    private fun tabIcon(activity: MainActivity, pos: Int): Int {
        val tab = activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(pos)!!
        return shadowOf(tab.customView!!.findViewById<ImageView>(R.id.imageView_tab).drawable).createdFromResId
    }

    @Test
    fun startShowsToolbarMenuTabsTemplateGridAndBanner() {
        val activity = start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolBar)
        assertTrue(toolbar.menu.findItem(R.id.action_privacy) != null)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(R.drawable.ic_list_tab_selected, tabIcon(activity, 0))
        assertEquals(R.drawable.ic_saved_tab, tabIcon(activity, 1))
        val pager = activity.findViewById<CustomViewPager>(R.id.viewPagerMain)
        val grid = pager.findViewById<RecyclerView>(R.id.recyclerViewTemplates)
        // The template grid has two columns.
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertTrue(grid.adapter!!.itemCount > 0)
        // A child count above zero shows the items were actually laid out, not just counted by the
        // adapter.
        assertTrue(grid.childCount > 0)
        // Banner through the ad stand-in.
        val banner = activity.findViewById<ConstraintLayout>(R.id.layout_ad_banner)
        // The AdView is the banner layout's last child, added after its own children.
        assertTrue(banner.getChildAt(banner.childCount - 1) is AdView)
    }

    @Test
    fun failedBannerIsReplacedEvery30sUntilTheScreenIsDestroyed() {
        server = TestSupport.startServer()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.idle()
        val banner = screen.get().findViewById<ConstraintLayout>(R.id.layout_ad_banner)
        // Every AdView currently in the banner; single() in the callers also checks that a
        // replaced ad was removed.
        fun ads() = (0 until banner.childCount).map { banner.getChildAt(it) }.filterIsInstance<AdView>()
        /** The ad network answers the shown banner with an error (no fill). */
        fun fail() = ads().single().let { ad ->
            val listener = AdView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(ad)
            (listener as AdListener).onError(ad, AdError(1001, "No fill"))
            ad
        }
        val failed = fail()
        // Thirty seconds after the error, a different AdView has taken the failed one's place.
        later(30_000)
        assertTrue(ads().single() !== failed)
        val again = fail()
        // After destroy, two full retry periods pass with the failed ad left in place.
        screen.destroy()
        later(60_000)
        assertTrue(ads().single() === again)
    }

    @Test
    fun normalUpdateDialogOpensLinkOrStoreAndLaterCloses() {
        fun dialogFor(url: String): Pair<MainActivity, AlertDialog> {
            // A cur_ver of 6 is newer than this version (5), and show_on "All" includes it, so the
            // dialog appears.
            val activity = start("""{"type":"UPDATE_NORMAL","cur_ver":6,"show_on":"All","url":"$url"}""")
            val dialog = latestAlert()!!
            assertTrue(dialog.isShowing)
            assertEquals(activity.getString(R.string.update_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            return activity to dialog
        }
        var (activity, dialog) = dialogFor("https://example.com/new")
        // The positive button dismisses the dialog, opens the given link with ACTION_VIEW and also
        // stores IS_RATE_SELECTED.
        tap(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/new", browser.dataString)
        assertTrue(StoreUserData(activity).getBoolean(Utils.IS_RATE_SELECTED))

        // With an empty url, the positive button opens the app's store page instead.
        dialogFor("").let { (a, d) -> activity = a; dialog = d }
        tap(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.talnedor", shadowOf(activity).nextStartedActivity.dataString)

        dialogFor("https://example.com/new").let { (a, d) -> activity = a; dialog = d }
        tap(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        // Drains every started intent until none is left, and requires that none of them views a
        // link.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })

        // An update the server shows on other versions only (this is 5) brings no dialog.
        start("""{"type":"UPDATE_NORMAL","cur_ver":6,"show_on":"3,4,","url":"https://example.com/new"}""")
        // latestAlert() is still the dialog dismissed earlier; this start showed no new one.
        assertFalse(latestAlert()!!.isShowing)
    }

    @Test
    fun forcedUpdateDialogUpdatesOrExits() {
        // A cur_ver of 4 differs from 5, which is what a forced update needs.
        val update = """{"type":"UPDATE_FORCE","cur_ver":4,"show_on":"All","url":"https://example.com/force"}"""
        var activity = start(update)
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<TextView>(R.id.button_force_update).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("https://example.com/force", shadowOf(activity).nextStartedActivity.dataString)

        activity = start(update)
        dialog = ShadowDialog.getLatestDialog()
        // The exit choice finishes the activity instead of updating.
        dialog.findViewById<TextView>(R.id.textView_force_update_exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabsSwapPagesBackReturnsToTemplatesThenDoubleBackExits() {
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val pager = activity.findViewById<CustomViewPager>(R.id.viewPagerMain)
        // Clicking the second tab moves the pager and swaps both tab icons.
        tabs.getTabAt(1)!!.view.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.ic_list_tab, tabIcon(activity, 0))
        assertEquals(R.drawable.ic_saved_tab_selected, tabIcon(activity, 1))

        // Back from the saved tab returns to the templates page instead of leaving.
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertEquals(R.drawable.ic_list_tab_selected, tabIcon(activity, 0))
        assertEquals(R.drawable.ic_saved_tab, tabIcon(activity, 1))
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // Waits 300 ms before reading the snackbar text.
        later(300)
        val snack = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Press again to exit", snack.text.toString())
        assertFalse(activity.isFinishing)
        later(2000) // too late for the second press: it asks again
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // After the renewed prompt, a press 1000 ms later is within the window, so the activity
        // finishes.
        later(1000)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuSharesAppAndRatesWithWebFallback() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is contentString, then BITLY_LINK, then a space and two newlines.
        assertEquals(Utils.contentString + Utils.BITLY_LINK + " \n\n", share.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("market://details?id=com.talnedor", shadowOf(activity).nextStartedActivity.dataString)
        // No store app: the store's web page opens in a browser.
        val app = RuntimeEnvironment.getApplication()
        // With activity checking on, an intent that nothing resolves is not started. The market
        // Uri therefore has no handler, and the browser, registered only for http, receives the
        // web fallback.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("web.browser", "web.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("http://play.google.com/store/apps/details?id=com.talnedor", shadowOf(activity).nextStartedActivity.dataString)

    }

    @Test
    fun savedCountsPromptRateAt2And6And10AndShareAt5And15And20UntilChosen() {
        val activity = start()
        val store = StoreUserData(activity)
        /** The prompt a save count brings after ACTION_CHECK_COUNT: "title/negative button", or null. */
        fun promptAt(count: Int): String? {
            store.setInt(Utils.STORY_SAVED_COUNT, count)
            val before = latestAlert()
            activity.sendBroadcast(Intent(Utils.ACTION_CHECK_COUNT))
            later(500)
            // A dialog counts as new only if it is not the same object as the one present before
            // the broadcast, since latestAlert() keeps returning old dialogs.
            val dialog = latestAlert()?.takeIf { it !== before } ?: return null
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
            return "$title/" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text
        }
        assertNull(promptAt(1))
        // Rate prompts come at counts 2, 6 and 10, share prompts at 5, 15 and 20; counts 1 and 3
        // bring none.
        assertEquals("Rate app/Later", promptAt(2))
        // Choosing Later leaves IS_RATE_SELECTED false, so later counts still prompt.
        tap(latestAlert(), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(store.getBoolean(Utils.IS_RATE_SELECTED))
        assertNull(promptAt(3))
        assertEquals("Share app/Later", promptAt(5))
        assertEquals("Rate app/Later", promptAt(6))
        // The last prompt of each series offers Never instead of Later.
        assertEquals("Rate app/Never", promptAt(10))
        assertEquals("Share app/Later", promptAt(15))
        assertEquals("Share app/Never", promptAt(20))

        assertEquals("Rate app/Later", promptAt(2))
        // Rating stores the flag and opens the store page; afterwards count 6 brings no rate
        // prompt.
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(store.getBoolean(Utils.IS_RATE_SELECTED))
        assertEquals("market://details?id=com.talnedor", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(promptAt(6))

        assertEquals("Share app/Later", promptAt(5))
        // Sharing stores IS_SHARE_SELECTED and opens a chooser; afterwards count 15 brings no
        // share prompt.
        tap(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(store.getBoolean(Utils.IS_SHARE_SELECTED))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertNull(promptAt(15))
    }
}
