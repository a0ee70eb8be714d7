/*
 * Drives the editor under Robolectric the way a user would: a tap in the template grid, a tap on a
 * photo slot answered with a picked photo, the text editor round trip, the orientation tabs,
 * saving and leaving. The helpers share one order: build an activity, then settle the main looper
 * so layout and posted work finish, and only then read FrameUtils.frameWidth and frameHeight,
 * which the editor sets from its card. Each start intent is taken from the shadow of the activity
 * that sent it and used to build the next activity. FrameUtils is one object for the whole JVM, so
 * each test starts by clearing it.
 */
package com.talnedor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.AdView
import com.talnedor.main.MainActivity
import com.talnedor.main.SaveTemplateActivity
import com.talnedor.main.TextWorkSpaceActivity
import com.talnedor.main.WorkSpaceActivity
import com.talnedor.pojos.FrameItem
import com.talnedor.utils.FrameUtils
import com.talnedor.utils.Utils
import com.talnedor.views.BGImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.time.Duration

/** The editor (WorkSpaceActivity), opened the way the user opens it: a tap in the template grid. */
@RunWith(RobolectricTestRunner::class)
class WorkSpaceTest {
    /**
     * A getter, so each use asks Robolectric for the application of the running test instead of
     * keeping one from when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Resets FRAME_NAME, MASK_COUNT, IMAGE_URI_LIST and SELECTED_INDEX only; frameWidth and
     * frameHeight keep the last values until an editor lays out again.
     */
    @Before
    fun forgetFrame() = FrameUtils.clearData() // app-wide state, kept between tests of one JVM

    /**
     * idleFor moves the main looper's clock forward and runs what falls due, so four rounds run
     * work posted with delays of up to about four seconds.
     */
    private fun settle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** Taps the thumbnail at that grid position and builds the editor it starts (frames "1", "2", "3"). */
    private fun openTemplate(position: Int): WorkSpaceActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // getChildAt counts laid-out children, which matches adapter positions here because the
        // grid has just been set up and shows its first item at index 0.
        main.findViewById<RecyclerView>(R.id.recyclerViewTemplates).getChildAt(position).performClick()
        // nextStartedActivity removes the intent the click recorded, so the editor gets the same
        // "item" extra the grid put in.
        val editor = Robolectric.buildActivity(WorkSpaceActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        settle()
        return editor
    }

    /** Finger taps (down, up) on the window at the middle of the view; two make a double tap. */
    private fun tap(view: View, taps: Int = 1) {
        // Coordinates are in the window and the events go to the root view, so they pass through
        // every parent as a real touch would.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val start = SystemClock.uptimeMillis()
        for (i in 0 until taps) for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Tap i goes down 100 ms after tap i-1; action is 0 for down and 1 for up, so up comes
            // 20 ms after down: the second tap goes down at start+100 and up at start+120.
            val down = start + i * 100
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + action * 20, action,
                at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // Runs delayed work such as a single-tap confirmation before the caller asserts.
        settle()
    }

    /** A 40x20 JPEG whose EXIF asks for a quarter turn, as cameras write them. */
    private fun photo(): Uri {
        val file = File(app.cacheDir, "photo.jpg")
        // The file holds 40x20 pixels; only the EXIF tag written next says it should be shown
        // turned.
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            // saveAttributes rewrites the JPEG in place with the new tag.
            saveAttributes()
        }
        // The same cache file is overwritten on each call, so every call returns an equal uri.
        return Uri.fromFile(file)
    }

    /** Storage granted: taps the slot and answers the picker it opens with the photo. */
    private fun addPhoto(editor: WorkSpaceActivity, slot: Int) {
        // Granted before the tap, so the tap opens the picker at once instead of asking for
        // storage with request 99.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(editor.maskList[slot])
        // Removes the pending picker request; receiveResult finds it by its intent and calls the
        // editor's onActivityResult with RESULT_OK and the photo uri.
        val picker = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo()))
    }

    /**
     * Depth-first over the view tree; Buttons and EditTexts are TextViews, so their text is
     * included, and a shown snackbar message is found this way.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Direct children only, in index order, not their descendants.
     */
    private fun children(editor: WorkSpaceActivity, layout: Int): List<View> =
        editor.findViewById<ViewGroup>(layout).let { group -> (0 until group.childCount).map { group.getChildAt(it) } }

    /** Asserts the view's box in the frame from the JSON fractions (left, top, width, height). */
    private fun assertBox(view: View, x: Double, y: Double, w: Double, h: Double, grow: Int = 0) {
        // With frameWidth 1000, x 0.1, w 0.8 and grow 64, the expected left is 100-32 = 68 and
        // width 800+64 = 864: grow is split evenly over both sides. left and top are relative to
        // the parent, which must start at the frame's corner.
        val fw = FrameUtils.frameWidth
        val fh = FrameUtils.frameHeight
        assertEquals(
            listOf((fw * x).toInt() - grow / 2, (fh * y).toInt() - grow / 2, (fw * w).toInt() + grow, (fh * h).toInt() + grow),
            listOf(view.left, view.top, view.width, view.height)
        )
    }

    @Test
    fun tapOnTemplateOpensEditorWithFrameSlotsTextsAndBanner() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerViewTemplates)
        // Three templates in a two-column grid; position 2 is frame "3".
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        grid.getChildAt(2).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WorkSpaceActivity::class.java.name, started.component!!.className)
        assertEquals("3", (started.getSerializableExtra("item") as FrameItem).frameId)
        // The grid click sets FrameUtils before the editor exists; frame "3" has two slots.
        assertEquals("3" to 2, FrameUtils.FRAME_NAME to FrameUtils.MASK_COUNT)

        val editor = Robolectric.buildActivity(WorkSpaceActivity::class.java, started).setup().get()
        settle()
        // single() fails unless frame_view holds exactly one graphic.
        val frame = children(editor, R.id.frame_view).single() as BGImageView
        assertEquals(64, frame.drawable.intrinsicWidth) // frame_3_corner.png, turned by "flp"
        assertEquals(180f, frame.rotation)
        assertTrue(frame.isClickable)
        assertEquals(2, editor.maskList.size)
        // Both slots are still empty, so both add-photo icons show.
        assertEquals(2, children(editor, R.id.emptylayout).count { it is ImageView && it.visibility == View.VISIBLE })
        val box = editor.textArtViewList.single()
        assertEquals("Happy Birthday", box.textViewArt.text.toString())
        assertTrue(box.textViewArt.typeface != Typeface.DEFAULT)
        assertEquals(0xff004d40.toInt(), box.textViewArt.currentTextColor)
        assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, box.textViewArt.gravity)
        assertEquals(10f, box.rotation)
        // The banner box ends with the ad view even with a network present.
        assertTrue(children(editor, R.id.layout_ad_banner).last() is AdView)
    }

    @Test
    fun offlineTheEmptyBannerBoxLeavesRoomForGridAndCard() {
        // No active network, so the banner stays empty; the grid and the editor card must still
        // get a size.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerViewTemplates)
        assertTrue(grid.height > 0 && grid.childCount > 0)
        grid.getChildAt(0).performClick()
        val editor = Robolectric.buildActivity(WorkSpaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val card = editor.findViewById<View>(R.id.cardView_capture)
        assertTrue(card.width > 0 && card.height > 0)
    }

    @Test
    fun tapOnSlotAsksPermissionThenPutsTurnedPhotoInSlotAndBackground() {
        val editor = openTemplate(0) // frame "1": slots with masks, "bkim"
        tap(editor.maskList[1])
        // The slot tap asks only for storage write access, with request code 99.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(editor).lastRequestedPermission.requestedPermissions.single())
        assertEquals(99, shadowOf(editor).lastRequestedPermission.requestCode)
        assertTrue(shadowOf(editor).peekNextStartedActivityForResult().intent.action != Intent.ACTION_PICK)

        // -1 is PERMISSION_DENIED; the editor then shows a dialog whose positive button (button1)
        // opens the app's details settings.
        editor.onRequestPermissionsResult(99, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        settle()
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        settle()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(editor).nextStartedActivity.action)

        // The grant is recorded in the shadow application as well as in the result passed below,
        // so both places the editor can learn it from agree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.onRequestPermissionsResult(99, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        val picker = shadowOf(editor).nextStartedActivityForResult
        // The picker is started with request code 1 and action ACTION_PICK.
        assertEquals(1, picker.requestCode)
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        val uri = photo()
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        // 40x20 turned upright is 20x40; its long side is resized to 1.5 x the frame width.
        val shown = (editor.maskList[1].drawable as BitmapDrawable).bitmap
        // With frameWidth 600 the long side is 900 and the short one (int)(900 x 0.5) = 450, from
        // the 1:2 shape of the turned photo.
        val longSide = (FrameUtils.frameWidth * 1.5f).toInt()
        assertEquals((longSide * 0.5f).toInt() to longSide, shown.width to shown.height)
        // Bitmap does not override equals, so this checks the background shows the very same
        // bitmap as the slot.
        assertEquals(shown, (editor.findViewById<ImageView>(R.id.bgImageView).drawable as BitmapDrawable).bitmap)
        // Slot 0 still shows its add icon; slot 1's icon is gone and the uri is kept at index 1,
        // with "" for the empty slot 0.
        assertEquals(listOf(View.VISIBLE, View.GONE), editor.emptyImageList.map { it.visibility })
        assertEquals(listOf("", uri.toString()), FrameUtils.IMAGE_URI_LIST)
    }

    @Test
    fun editOrDoubleTapOpensTextEditorAndDoneShowsTrimmedText() {
        val editor = openTemplate(0)
        val box = editor.textArtViewList.single()
        // One tap selects the box, which shows its edit control.
        tap(box)
        val edit = box.findViewById<View>(R.id.image_edit)
        assertEquals(View.VISIBLE, edit.visibility)
        edit.performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        // The text editor is started with request code 1001.
        assertEquals(1001, started.requestCode)
        assertEquals(TextWorkSpaceActivity::class.java.name, started.intent.component!!.className)

        val textEditor = Robolectric.buildActivity(TextWorkSpaceActivity::class.java, started.intent).setup().get()
        val field = textEditor.findViewById<EditText>(R.id.editText_content)
        assertEquals("Happy Birthday!", field.text.toString())
        // Leading spaces and the trailing space and newline must be cut off by the time the box
        // shows the text.
        field.setText("  Best wishes \n")
        textEditor.findViewById<View>(R.id.fabDone).performClick()
        assertTrue(textEditor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(textEditor).resultCode)
        // Hands the text editor's own result intent back to the editor, as the system would when
        // it finishes.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(textEditor).resultIntent)
        assertEquals("Best wishes", box.text)

        // A double tap on the box reopens the text editor, passing its current text as "content".
        tap(box, taps = 2)
        assertEquals("Best wishes", shadowOf(editor).nextStartedActivityForResult.intent.getStringExtra("content"))
    }

    @Test
    fun orientationTabsResizeCardAndMoveObjectsToTheirGeometry() {
        val editor = openTemplate(0)
        val card = editor.findViewById<View>(R.id.cardView_capture)
        // The square tab is the start: the card is side by side pixels.
        val side = card.width
        assertEquals(side, card.height)
        val frame = children(editor, R.id.frame_view).single() as BGImageView

        editor.findViewById<View>(R.id.imageView_portrait).performClick()
        settle()
        // 0.5625 is 9/16, so a side of 1000 gives a card 562 wide and 1000 high.
        assertEquals((side * 0.5625f).toInt() to side, card.width to card.height)
        // The frame size follows the card, so the portrait fractions below are of the new size.
        assertEquals(card.width to card.height, FrameUtils.frameWidth to FrameUtils.frameHeight)
        assertBox(editor.maskList[0], 0.15, 0.08, 0.7, 0.39375)
        assertBox(editor.maskList[1], 0.3, 0.5, 0.4, 0.225)
        assertBox(frame, 0.0, 0.0, 1.0, 1.0)
        assertEquals(160, frame.drawable.intrinsicHeight) // frame_1_portrait.png
        // Text boxes are laid out 32 dp larger than their JSON box, 16 dp on each side.
        assertBox(editor.textArtViewList[0], 0.1, 0.77, 0.8, 0.12, grow = Utils.convertDpToPixel(32, editor))

        // Back to square: the card and every object return to the square geometry.
        editor.findViewById<View>(R.id.textView_square).performClick()
        settle()
        assertEquals(side to side, card.width to card.height)
        assertBox(editor.maskList[1], 0.52, 0.1, 0.4, 0.4)
        assertEquals(64, frame.drawable.intrinsicHeight) // frame_1_square.png
        assertBox(editor.textArtViewList[0], 0.1, 0.65, 0.8, 0.2, grow = Utils.convertDpToPixel(32, editor))
    }

    @Test
    fun orientationMovesEachOfSeveralFrameGraphics() {
        // A frame graphic whose type does not start with "c", so it is not counted as a photo
        // slot; only y and h vary between calls.
        fun graphic(t: String, y: Double, h: Double) = """{"t":"$t","frm":"1","fn":"0","bg":"ffc107","clk":"0","x":0,"y":$y,"w":1,"h":$h}"""
        val item = FrameItem().apply {
            frameId = "4"
            // "s" holds the square geometry, "p" the portrait one, with the same two graphics in
            // each.
            frameJson = """{"s":[${graphic("f1", 0.0, 0.1)},${graphic("f2", 0.9, 0.1)}],"p":[${graphic("f1", 0.0, 0.05)},${graphic("f2", 0.95, 0.05)}]}"""
        }
        // Started straight from an intent, not the grid, so FRAME_NAME and MASK_COUNT are not set
        // by a click.
        val editor = Robolectric.buildActivity(WorkSpaceActivity::class.java,
            Intent(app, WorkSpaceActivity::class.java).putExtra("item", item)).setup().get()
        settle()
        // The list is taken once; the portrait checks prove the same views are moved rather than
        // replaced.
        val frames = children(editor, R.id.frame_view)
        assertBox(frames[1], 0.0, 0.9, 1.0, 0.1)
        editor.findViewById<View>(R.id.imageView_portrait).performClick()
        settle()
        assertBox(frames[0], 0.0, 0.0, 1.0, 0.05)
        assertBox(frames[1], 0.0, 0.95, 1.0, 0.05)
    }

    @Test
    fun saveWantsContentThenStoresCardAsJpegAndOpensSavedScreen() {
        val editor = openTemplate(0)
        editor.findViewById<View>(R.id.imageViewSave).performClick()
        // idle runs only work already due and does not move the clock, so the snackbar is still
        // shown.
        shadowOf(Looper.getMainLooper()).idle() // the snackbar, before it times out
        assertTrue("Add Photo or Text to save Birthday Greeting" in texts(editor.window.decorView))

        addPhoto(editor, 0)
        settle()
        // A file where the folder belongs: storing fails, the progress closes and says so.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BirthdayGreetings")
        folder.delete() // the empty folder the editor made
        // A plain file where the DCIM folder should be makes writing the card fail.
        folder.writeText("")
        editor.findViewById<View>(R.id.imageViewSave).performClick()
        val failing = ShadowDialog.getLatestDialog()
        // Lets the save's background work post its failure back to the main thread.
        TestSupport.idle()
        assertFalse(failing.isShowing)
        assertTrue("Failed to save post." in texts(editor.window.decorView))
        // Removes the blocking file so the next save can make the folder.
        folder.delete()
        settle()

        // Without storage permission, saving asks for it and goes on once granted.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.imageViewSave).performClick()
        assertEquals(99, shadowOf(editor).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.onRequestPermissionsResult(99, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        // Saving after the grant opens a new progress dialog, not the one from the failed try.
        assertTrue(failing !== ShadowDialog.getLatestDialog())
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        TestSupport.idle()
        assertFalse(progress.isShowing)
        val saved = folder.listFiles()!!.single()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2))
        val card = editor.findViewById<View>(R.id.layout_capture)
        val stored = BitmapFactory.decodeFile(saved.path)
        // The stored picture has the card's pixel size, so the whole card is drawn into it.
        assertEquals(card.width to card.height, stored.width to stored.height)
        assertTrue(saved.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Utils.ACTION_UPDATE_SAVED })
        val next = shadowOf(editor).nextStartedActivity
        assertEquals(SaveTemplateActivity::class.java.name, next.component!!.className)
        assertEquals(saved.absolutePath, next.getStringExtra("image"))
        // The card stayed square, so ORIENTATION_SQUARE is passed on with the file path.
        assertEquals(Utils.ORIENTATION_SQUARE, next.getIntExtra("type", -1))
    }

    @Test
    fun leavingWithWorkAsksCancelStaysDiscardClears() {
        val editor = openTemplate(0)
        addPhoto(editor, 0)
        editor.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Cancel only closes the prompt; the editor stays open.
        dialog.findViewById<View>(R.id.button_cancel).performClick()
        assertFalse(dialog.isShowing || editor.isFinishing)

        // The close menu item asks the same question with a fresh dialog.
        shadowOf(editor).clickMenuItem(R.id.action_close)
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again !== dialog && again.isShowing)
        // Discard finishes the editor and clears FrameUtils, so the next editor starts empty.
        again.findViewById<View>(R.id.button_discard).performClick()
        assertTrue(editor.isFinishing)
        assertEquals("" to 0, FrameUtils.FRAME_NAME to FrameUtils.MASK_COUNT)
        assertTrue(FrameUtils.IMAGE_URI_LIST.isEmpty())
    }

    @Test
    fun textEditAloneLeavesStoryEmpty() {
        // With photo slots, a story counts only once a slot has a photo: no save, no unsaved prompt.
        val editor = openTemplate(0)
        editor.onBackPressed() // first closes the "Tap to add a photo" tooltip
        assertEquals(View.GONE, editor.findViewById<View>(R.id.frame_swap_toolTips).visibility)
        assertFalse(editor.isFinishing)
        val box = editor.textArtViewList.single()
        tap(box)
        box.findViewById<View>(R.id.image_edit).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        // The result carries only "content", which is all the editor reads from it here.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("content", "Hi"))
        assertEquals("Hi", box.text)

        editor.findViewById<View>(R.id.imageViewSave).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the snackbar, before it times out
        assertTrue("Add Photo or Text to save Birthday Greeting" in texts(editor.window.decorView))
        // With no photo in any slot, back leaves at once without a prompt and still clears
        // FRAME_NAME.
        editor.onBackPressed()
        assertTrue(editor.isFinishing)
        assertEquals("", FrameUtils.FRAME_NAME)
    }

    @Test
    fun jsonFractionsBecomeFramePixels() {
        val editor = openTemplate(1) // frame "2": colour frame, a slot without mask, two text boxes
        val images = editor.findViewById<View>(R.id.main_images_layout)
        // The frame size equals the size of the layout that holds slots and graphics.
        assertEquals(images.width to images.height, FrameUtils.frameWidth to FrameUtils.frameHeight)
        assertBox(editor.maskList[0], 0.0, 0.0, 1.0, 0.75) // "c1" has no "in"
        val icon = editor.emptyImageList[0]
        val iconSide = Utils.convertDpToPixel(24, editor)
        // The 24 dp icon is centred in its slot: with a 1000x1000 frame and a 48 px icon, left is
        // 476 and top is 750/2 - 24 = 351.
        assertEquals(listOf(FrameUtils.frameWidth / 2 - iconSide / 2, (FrameUtils.frameHeight * 0.75).toInt() / 2 - iconSide / 2, iconSide),
            listOf(icon.left, icon.top, icon.width))
        val frame = children(editor, R.id.frame_view).single()
        assertBox(frame, 0.0, 0.75, 1.0, 0.25)
        // The colour graphic gets the JSON colour with full alpha.
        assertEquals(0xffffc107.toInt(), (frame.background as ColorDrawable).color)
        val grow = Utils.convertDpToPixel(32, editor)
        assertBox(editor.textArtViewList[0], 0.05, 0.77, 0.6, 0.18, grow)
        assertBox(editor.textArtViewList[1], 0.65, 0.8, 0.3, 0.12, grow)

        // A picked photo smaller than its slot is scaled up just enough to cover it.
        addPhoto(editor, 0)
        val slot = editor.maskList[0]
        // The larger of the two ratios, so the photo covers both the slot's width and its height.
        val cover = maxOf(slot.width.toFloat() / slot.drawable.intrinsicWidth, slot.height.toFloat() / slot.drawable.intrinsicHeight)
        assertTrue(cover > 1)
        assertEquals(cover, slot.getMScale(), 0.001f)

        // Picked photos: the long side becomes maxSize, small ones are enlarged.
        val wide = editor.getResizedBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 150)
        // 400x300 with maxSize 150: width 150, height 300 x 150/400 = 112.5, cut to 112.
        assertEquals(150 to 112, wide.width to wide.height)
        val tall = editor.getResizedBitmap(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888), 300)
        // 10x20 with maxSize 300: the taller side becomes 300 and the width 150, a thirtyfold
        // enlargement.
        assertEquals(150 to 300, tall.width to tall.height)
    }
}
