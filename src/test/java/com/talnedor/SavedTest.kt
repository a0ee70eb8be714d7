/*
 * Exercises the saved tab of MainActivity and PreviewActivity on real JPEGs written into the app's
 * DCIM folder with fixed modification times, so the newest-first order is known in advance. Tab
 * wraps one MainActivity and its single SavedFragment. It finds list rows after a short idle, taps
 * or long-presses them, reads the action mode title, runs the mode's menu items and reads the path
 * a tap opens. Each test grants storage itself through grant, since one test checks the denial
 * path. FdImageDecoder is installed only for the preview test.
 */
package com.talnedor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talnedor.fragments.SavedFragment
import com.talnedor.main.MainActivity
import com.talnedor.main.PreviewActivity
import com.talnedor.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.time.Duration

/** Jobs 12 and 13: the saved tab of MainActivity and the full-screen picture. */
@RunWith(RobolectricTestRunner::class)
class SavedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same folder SaveScreenTest writes its picture into, named after the app folder string
     * without spaces.
     */
    private val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), app.getString(R.string.app_folder_name).replace(" ", ""))

    /** Real JPEGs, named against their age: returned newest first. */
    private fun pictures(vararg names: String): List<File> {
        dir.mkdirs()
        return names.mapIndexed { i, name ->
            File(dir, name).apply {
                // A width of 60 plus the index keeps each file's bytes distinct.
                outputStream().use { Bitmap.createBitmap(60 + i, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // Each later name is one minute older, so for "b.jpg", "c.jpg", "a.jpg" the list
                // shows b, c, a, the order of the returned list.
                setLastModified(1_600_000_000_000L - i * 60_000L)
            }
        }
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private class Tab(val main: MainActivity) {
        // single() fails the test unless the activity holds exactly one SavedFragment.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<SavedFragment>().single()
        // Looked up on every read from the fragment's current view rather than kept.
        val list: RecyclerView get() = fragment.requireView().findViewById(R.id.recyclerView_saved)
        fun view(id: Int): View = fragment.requireView().findViewById(id)
        fun item(pos: Int): View {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the list lay out
            // The !! fails the test if the row at that position has not been laid out.
            return list.findViewHolderForAdapterPosition(pos)!!.itemView
        }
        // Returns the intent the click started, or null when it started none, as while the
        // selection mode is on.
        fun tap(pos: Int): Intent? {
            item(pos).performClick()
            return shadowOf(main).nextStartedActivity
        }
        fun press(pos: Int) = item(pos).performLongClick()
        // Null while no action mode is active, otherwise the selection count the mode shows.
        val title get() = fragment.actionMode?.title?.toString()
        fun action(id: Int) = fragment.actionMode!!.menu.performIdentifierAction(id, 0)
        // Fails the test if the tap opened nothing or the intent lacks a path extra.
        fun opened(pos: Int): String = tap(pos)!!.getStringExtra("path")!!
    }

    /**
     * Each call builds a new MainActivity and selects the tab at index 1, which holds the saved
     * list.
     */
    private fun savedTab(): Tab {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        TestSupport.idle()
        return Tab(main)
    }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Paths are compared as file Uri strings, the form PreviewActivity receives in its path extra.
     */
    private fun uri(f: File) = Uri.fromFile(f).toString()

    @Test
    fun savedTabListsNewestFirstShowsTooltipOnceAndRefreshes() {
        grant()
        val files = pictures("b.jpg", "c.jpg", "a.jpg")
        val tab = savedTab()
        assertEquals(View.GONE, tab.view(R.id.layout_empty).visibility)
        // After 600 milliseconds the tooltip shows on a first visit; the tap below hides it, and
        // the second savedTab at the end checks it stays hidden, so it shows only once.
        pass(600)
        assertEquals(View.VISIBLE, tab.view(R.id.frame_text_toolTips).visibility)

        val preview = tab.tap(0)!!
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(files.map { uri(it) }, listOf(preview.getStringExtra("path"), tab.opened(1), tab.opened(2)))
        assertEquals(View.GONE, tab.view(R.id.frame_text_toolTips).visibility)

        // z.jpg gets the current time as its modification time, later than the fixed ones, so
        // after the update broadcast it heads the list of four.
        val newest = File(dir, "z.jpg").apply { writeBytes(files[0].readBytes()) }
        app.sendBroadcast(Intent(Utils.ACTION_UPDATE_SAVED))
        TestSupport.idle()
        assertEquals(4, tab.list.adapter!!.itemCount)
        assertEquals(uri(newest), tab.opened(0))

        val again = savedTab()
        pass(600)
        assertEquals(View.GONE, again.view(R.id.frame_text_toolTips).visibility)
    }

    @Test
    fun savedTabAsksForStorageExplainsADenialAndFillsOnceGranted() {
        pictures("a.jpg", "b.jpg")
        val denied = savedTab()
        assertEquals(View.VISIBLE, denied.view(R.id.layout_empty).visibility)
        // Only the low 16 bits of the request code are compared with 99, leaving out any bits the
        // hosting activity adds above them.
        val ask = shadowOf(denied.main).lastRequestedPermission
        assertEquals(99, ask.requestCode and 0xffff)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in ask.requestedPermissions)
        denied.main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Clears the queue of started activities so the next one read is what the dialog's
        // positive button starts, the app's details page in system settings.
        shadowOf(app).clearNextStartedActivities()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(denied.main).nextStartedActivity.action)

        // A second MainActivity asks again; once the permission is granted and the request is
        // answered as granted, the empty view hides and both pictures are listed.
        val tab = savedTab()
        val request = shadowOf(tab.main).lastRequestedPermission
        assertEquals(View.VISIBLE, tab.view(R.id.layout_empty).visibility)
        grant()
        tab.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestSupport.idle()
        assertEquals(View.GONE, tab.view(R.id.layout_empty).visibility)
        assertEquals(2, tab.list.adapter!!.itemCount)
    }

    @Test
    fun longPressSelectsSelectAllAndDeleteRemoveTheFiles() {
        grant()
        val files = pictures("a.jpg", "b.jpg", "c.jpg")
        val tab = savedTab()
        // A long press starts the action mode with one row selected; select all raises the title
        // to 3, and delete asks in a dialog whose discard button removes every file, ends the mode
        // and leaves the empty view.
        tab.press(1)
        assertEquals("1", tab.title)
        tab.action(R.id.action_select_all)
        assertEquals("3", tab.title)
        tab.action(R.id.action_delete)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.button_discard).performClick()
        TestSupport.idle()
        assertFalse(dialog.isShowing)
        assertTrue(files.none { it.exists() })
        assertNull(tab.fragment.actionMode)
        assertEquals(View.VISIBLE, tab.view(R.id.layout_empty).visibility)
    }

    @Test
    fun selectionTogglesAndDeletesSeveralKeepingTheRest() {
        grant()
        val files = pictures("a.jpg", "b.jpg", "c.jpg", "d.jpg")
        val tab = savedTab()
        tab.press(0)
        assertNull(tab.tap(2)) // while selecting, a tap toggles instead of opening
        assertEquals("2", tab.title)
        tab.tap(0)
        assertEquals("1", tab.title)
        tab.tap(2)
        assertNull(tab.fragment.actionMode) // last one off ends the mode
        // With the mode ended, a tap opens the row again.
        assertEquals(uri(files[2]), tab.opened(2))

        tab.press(0)
        tab.action(R.id.action_select_all)
        assertEquals("4", tab.title)
        tab.action(R.id.action_select_all) // all selected: select-all clears
        assertNull(tab.fragment.actionMode)

        // A cancelled delete keeps the two selected rows, a and c; the discard that follows
        // deletes only those, so b and d remain, newest first.
        tab.press(0)
        tab.tap(2)
        tab.action(R.id.action_delete)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_cancel).performClick()
        assertEquals("2", tab.title)
        tab.action(R.id.action_delete)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button_discard).performClick()
        TestSupport.idle()
        assertEquals(listOf(false, true, false, true), files.map { it.exists() })
        assertEquals(2, tab.list.adapter!!.itemCount)
        assertEquals(uri(files[1]), tab.opened(0))
        assertEquals(uri(files[3]), tab.opened(1))
    }

    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun previewShowsThePictureAndATouchClosesIt() {
        val file = pictures("a.jpg").single()
        // The path extra is the file Uri string; the shadow decoder lets the ImageView load it,
        // and a single ACTION_DOWN finishes the activity.
        val intent = Intent(app, PreviewActivity::class.java).putExtra("path", uri(file))
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        val image = preview.findViewById<ImageView>(R.id.imageView_large)
        assertNotNull(image.drawable)
        assertFalse(preview.isFinishing)
        val now = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(preview.isFinishing)
    }
}

/**
 * Robolectric 4.18.1 leaves SDK 35's file-descriptor entry of ImageDecoder (ImageView.setImageURI
 * goes through it) unshadowed, so it returns no decoder; this reads the bytes and decodes them
 * through the byte-array entry its legacy shadow has.
 */
@Implements(ImageDecoder::class)
class FdImageDecoder : ShadowImageDecoder() {
    /**
     * Robolectric calls this JvmStatic function in place of ImageDecoder's static native nCreate
     * that takes a file descriptor.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder {
            val bytes = FileInputStream(fd).readBytes()
            // Finds ImageDecoder's private byte-array nCreate by reflection, taking bytes, offset
            // and length, and calls it statically with a null receiver on the whole array, passing
            // preferAnimation and source through.
            val create = ImageDecoder::class.java.getDeclaredMethod("nCreate", ByteArray::class.java,
                Int::class.java, Int::class.java, Boolean::class.java, ImageDecoder.Source::class.java)
            create.isAccessible = true
            return create.invoke(null, bytes, 0, bytes.size, preferAnimation, source) as ImageDecoder
        }
    }
}
