/*
 * Drives the feedback screen end to end. It opens the screen through MainActivity's menu, fills
 * screenshot slots by answering its pick requests with content Uris served by a registered
 * provider, then submits messages and unwraps the chooser to inspect the mail intent. Each helper
 * idles the main looper before returning, so assertions see the finished result. A refused message
 * is recognised by no activity being started.
 */
package com.talnedor

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.talnedor.main.FeedbackActivity
import com.talnedor.main.MainActivity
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
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** Job 14: the feedback screen, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The media store as the picker's content Uris reach it: each picture's DATA is a real JPEG. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply {
                val file = File(context!!.cacheDir, "shot${uri.lastPathSegment}.jpg")
                file.outputStream().use { Bitmap.createBitmap(40, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                addRow(arrayOf(file.absolutePath))
            }
        override fun getType(uri: Uri) = "image/jpeg"
        // Writes do nothing; only query is exercised.
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun open(): FeedbackActivity {
        // The permission is granted and the provider registered before any activity starts, so
        // both are in place when the screen first runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Media::class.java, "media")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The feedback screen is built from the very intent MainActivity started, after checking
        // that it targets FeedbackActivity, so any extras MainActivity adds are kept.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_feedback))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
    }

    /**
     * Clicks a slot card, requires an ACTION_PICK on the external images collection, then hands
     * back RESULT_OK with the given Uri as if the user had chosen it.
     */
    private fun pick(screen: FeedbackActivity, slot: Int, shot: Uri) {
        screen.findViewById<View>(slot).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        assertEquals("content://media/external/images/media", picker.intent.dataString)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(shot))
        TestSupport.idle()
    }

    /**
     * Returns the next started activity, or null when the screen started none, which is how a
     * refused message shows up.
     */
    private fun submit(screen: FeedbackActivity, message: String): Intent? {
        screen.findViewById<AppCompatEditText>(R.id.edtMessage).setText(message)
        screen.findViewById<View>(R.id.cardSubmit).performClick()
        TestSupport.idle()
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * Collects the text of every TextView in the tree, depth first, so a notice shown anywhere in
     * the window can be found.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The number n becomes the Uri's last segment, which Media uses to name the file.
     */
    private fun shot(n: Int) = Uri.parse("content://media/external/images/media/$n")

    /**
     * The screen sends a chooser; the mail itself is the chooser's EXTRA_INTENT.
     */
    private fun mail(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun feedbackSendsMessageChoiceAndScreenshotByMail() {
        val screen = open()
        pick(screen, R.id.cardImg1, shot(7))
        assertTrue(screen.findViewById<ImageView>(R.id.imgSS1).drawable is BitmapDrawable)
        screen.findViewById<View>(R.id.rbSuggestion).performClick()

        // The surrounding spaces are trimmed, and the message is followed by a blank line before
        // any further text.
        val mail = mail(submit(screen, "  The frame is cut off  ")!!)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals("Birthday Greetings(Issue)", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("The frame is cut off\n\n"))
        // The attachment is the picked content Uri itself, not the file path the provider
        // reported.
        assertEquals(listOf(shot(7)), mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))

        // Without Gmail, the phone's own mail app takes the message.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo().apply {
            // With this app registered for text/plain ACTION_SEND, the mail intent is addressed to
            // its package.
            activityInfo = ActivityInfo().apply { packageName = "com.android.email"; name = "com.android.email.Compose" }
        })
        assertEquals("com.android.email", mail(submit(screen, "Hi")!!).`package`)
    }

    @Test
    fun emptyMessageIsRefusedAndAttachmentsKeepSlotOrder() {
        val screen = open()
        // Both an empty message and one of only spaces and a newline start nothing and show the
        // notice.
        for (blank in listOf("", "   \n ")) {
            assertNull(submit(screen, blank))
            assertTrue("Edit box is empty." in texts(screen.window.decorView))
        }
        val noShots = mail(submit(screen, "Nice")!!)
        assertEquals("Birthday Greetings(Feedback)", noShots.getStringExtra(Intent.EXTRA_SUBJECT))
        // With no slot filled there is no EXTRA_STREAM at all, not an empty list.
        assertFalse(noShots.hasExtra(Intent.EXTRA_STREAM))

        pick(screen, R.id.cardImg3, shot(3))
        pick(screen, R.id.cardImg1, shot(1))
        pick(screen, R.id.cardImg1, shot(11)) // picking again replaces that slot's picture
        val two = mail(submit(screen, "Nice")!!)
        // Attachments follow slot order, not pick order: slot 1 (shot 11) comes before slot 3
        // (shot 3) although 3 was picked first.
        assertEquals(listOf(shot(11), shot(3)), two.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        pick(screen, R.id.cardImg2, shot(2))
        val three = mail(submit(screen, "Nice")!!)
        // Filling slot 2 places its shot between the other two.
        assertEquals(listOf(shot(11), shot(2), shot(3)), three.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(listOf(R.id.imgSS1, R.id.imgSS2, R.id.imgSS3).all { screen.findViewById<ImageView>(it).drawable is BitmapDrawable })
    }
}
