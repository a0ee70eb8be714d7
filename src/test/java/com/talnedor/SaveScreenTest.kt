/*
 * Drives SaveTemplateActivity under Robolectric with a small JPEG written into the app's DCIM
 * folder, passing the picture's path and an orientation type as extras. openSaved runs the
 * activity through setup and then idles the main looper so posted work arrives. The tests read
 * layout params, the texts on screen, the queue of started activities and the save counter in
 * StoreUserData. tap waits out the screen's tap guard before each click, so taps in a row all
 * register. MainActivity is built first wherever a test needs the save counted or needs the tab it
 * returns to.
 */
package com.talnedor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout
import com.talnedor.main.MainActivity
import com.talnedor.main.SaveTemplateActivity
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Job 11: the saved screen SaveTemplateActivity, opened with WorkSpaceActivity's extras "image" and "type". */
@RunWith(RobolectricTestRunner::class)
class SaveScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the stored values the activities write, so the save counter can be checked and preset.
     */
    private val prefs = StoreUserData(app)

    /**
     * JUnit builds a new instance for every test, so each test starts with the storage permission
     * already granted.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Writes a 90 by 160 pixel JPEG at quality 90 under the app folder name with its spaces
     * removed, creating the folder first; each call rewrites the same file name.
     */
    private fun picture(): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), app.getString(R.string.app_folder_name).replace(" ", ""))
        dir.mkdirs()
        val file = File(dir, "Birthday Greetings1.jpg")
        file.outputStream().use { Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun openSaved(file: File, type: Int): SaveTemplateActivity {
        val intent = Intent(app, SaveTemplateActivity::class.java).putExtra("image", file.absolutePath).putExtra("type", type)
        val activity = Robolectric.buildActivity(SaveTemplateActivity::class.java, intent).setup().get()
        TestSupport.idle()
        return activity
    }

    /** Lets the screen's one-second tap guard pass and the snackbar queue move on. */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    /**
     * Collects the text of every TextView depth first; buttons extend TextView, so action labels
     * such as a snackbar's are included, and views that are neither give an empty list.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView in depth-first order whose whole text equals the given one, or
     * null when none does.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Idles first so the previous click's guard has expired, then returns the next intent the
     * activity started, or null when the click started nothing, as with a share target that is not
     * installed.
     */
    private fun tap(activity: SaveTemplateActivity, id: Int): Intent? {
        later()
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun savedScreenShowsSharesAndChecksInSavedTab() {
        val file = picture()
        // MainActivity is created first: with it the save is counted, and at the end its tab
        // layout shows where the Check action leads.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val saved = openSaved(file, Utils.ORIENTATION_SQUARE)
        val root = saved.window.decorView

        val card = saved.findViewById<CardView>(R.id.cardView_capture_save)
        assertTrue(card.layoutParams.width > 0)
        assertEquals(card.layoutParams.width, card.layoutParams.height)
        assertNotNull(saved.findViewById<ImageView>(R.id.imageView_template_save).drawable)
        assertTrue(saved.findViewById<ConstraintLayout>(R.id.layout_ad_banner).childCount > 0)
        assertTrue("Birthday image saved." in texts(root))
        assertEquals(1, prefs.getInt(Utils.STORY_SAVED_COUNT))

        val stream = Uri.fromFile(file)
        // Each share button is tapped twice: with its package missing it starts nothing and shows
        // an install hint, and once the package is registered with the shadow package manager it
        // starts a chooser wrapping a send intent aimed at that package, with the picture's file
        // Uri as stream.
        for ((button, pkg, name) in listOf(
            Triple(R.id.imageViewWhatsApp, "com.whatsapp", "Whatsapp"),
            Triple(R.id.imageViewInstagram, "com.instagram.android", "Instagram"),
            Triple(R.id.imageViewFacebook, "com.facebook.katana", "Facebook"))) {
            assertNull(tap(saved, button))
            assertTrue(name, "You need to first install $name app to share content on $name." in texts(root))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
            val chooser = tap(saved, button)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(pkg, share.`package`)
            assertEquals(stream, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // The general share button wraps a send intent with no package and an image MIME type,
        // leaving the target to the chooser.
        val all = tap(saved, R.id.imageViewShare)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertNull(all.`package`)
        assertEquals("image/*", all.type)
        assertEquals(stream, all.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // The snackbar shows again on a new visit; its Check action goes back to the saved tab.
        val again = openSaved(file, Utils.ORIENTATION_SQUARE)
        // The !! fails the test if the snackbar's Check action is not on screen after the second
        // visit.
        find(again.window.decorView, "Check")!!.performClick()
        val back = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(again.isFinishing)
        // Idling lets the cleared-top MainActivity take the intent before its selected tab is
        // read; position 1 is the saved tab.
        TestSupport.idle()
        assertEquals(1, main.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
    }

    @Test
    fun homeItemGoesBackAndTheCountReachesTheRatePrompt() {
        val file = picture()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The square visit is the first counted save and the portrait visit the second, so the
        // count reaches 2, which the home item below meets with a rate prompt.
        openSaved(file, Utils.ORIENTATION_SQUARE)
        val saved = openSaved(file, Utils.ORIENTATION_PORTRAIT)
        val card = saved.findViewById<CardView>(R.id.cardView_capture_save)
        // Portrait width is the height times PORTRAIT_RATIO, truncated by toInt, so a product of
        // 562.7 would be asserted as 562; it must also come out narrower than the height.
        assertEquals((card.layoutParams.height * Utils.PORTRAIT_RATIO).toInt(), card.layoutParams.width)
        assertTrue(card.layoutParams.width < card.layoutParams.height)
        val images = saved.findViewById<View>(R.id.main_images_layout_save).layoutParams
        assertEquals(card.layoutParams.width to card.layoutParams.height, images.width to images.height)
        assertEquals(2, prefs.getInt(Utils.STORY_SAVED_COUNT))

        saved.onOptionsItemSelected(RoboMenuItem(R.id.action_home))
        assertEquals(MainActivity::class.java.name, shadowOf(saved).nextStartedActivity.component!!.className)
        assertTrue(saved.isFinishing)
        // later gives the rate dialog time to show; the main screen stays on tab 0, unlike after
        // the Check action.
        later()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue("Rate app" in texts(dialog.window!!.decorView))
        assertEquals(0, main.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
    }

    @Test
    fun saveCountNeedsAnOpenedAppAndResetsANegativeCount() {
        val file = picture()
        openSaved(file, Utils.ORIENTATION_SQUARE)
        assertEquals(-1, prefs.getInt(Utils.STORY_SAVED_COUNT)) // never opened: not counted
        // With an app-open count of 1 stored, saves are counted; a stored -3 is not added to, so
        // the next save stores 1 and the one after stores 2.
        prefs.setInt(Utils.APP_OPEN_COUNT, 1)
        prefs.setInt(Utils.STORY_SAVED_COUNT, -3)
        openSaved(file, Utils.ORIENTATION_SQUARE)
        assertEquals(1, prefs.getInt(Utils.STORY_SAVED_COUNT))
        openSaved(file, Utils.ORIENTATION_SQUARE)
        assertEquals(2, prefs.getInt(Utils.STORY_SAVED_COUNT))
    }
}
