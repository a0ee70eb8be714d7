/*
 * Builds a photo-and-text frame editor from a template's JSON, lets the user fill each slot from
 * the gallery, edit its texts and switch between square and portrait layouts, then saves a
 * screenshot of the result. onCreate calls initViews, and updateLayout waits for the first layout
 * before updateDimens sizes the card. After two more layout passes, addWorkSpaceUI reads the "p"
 * or "s" array and creates frame views, mask slots, "+" placeholders and text views. Later passes
 * run with isUpdateOrientation true and only move and resize the views they made. Slot state lives
 * in FrameUtils statics: frameWidth/frameHeight, MASK_COUNT, IMAGE_URI_LIST and SELECTED_INDEX,
 * which the touch handlers and onActivityResult share. Saving runs through saveImage,
 * checkPermissions and takeScreenshot, and ends in SaveTemplateActivity with the stored file's
 * path.
 */
package com.talnedor.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.DragEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.talnedor.MyApplication
import com.talnedor.R
import com.talnedor.adnetworks.FacebookAdUtils
import com.talnedor.pojos.FrameItem
import com.talnedor.pojos.TextItem
import com.talnedor.screenshot.ScreenshotUtils
import com.talnedor.textart.TextArtView
import com.talnedor.utils.BitmapUtils
import com.talnedor.utils.FrameUtils
import com.talnedor.utils.Utils
import com.talnedor.views.BGImageView
import com.talnedor.views.ScaleImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class WorkSpaceActivity : BaseActivity() {
    /**
     * Progress dialog, assigned only by prepareProgressDialog. takeScreenshot's onPreExecute runs
     * that first, so the isShowing checks that follow see an initialized value.
     */
    lateinit var alertDialog: AlertDialog
    /**
     * Template from the "item" extra. Its frameJson holds the layouts, and textItemsList keeps one
     * TextItem per text slot, indexed by the number in that slot's "t".
     */
    lateinit var frameItem: FrameItem
    /**
     * Becomes true in the ad listener's onAdShown and false again in onAdClosed.
     */
    var isAdVisible = false
    /**
     * Set from whether the first object of the active layout array has "bkim". When true, each
     * picked photo is also drawn into bgImageView, which is then disabled.
     */
    var isBackgroundImage = false
    /**
     * Becomes true on any RESULT_OK return, either a photo pick or a text edit. isStoryEmpty
     * reports empty while this is false.
     */
    var isEdited = false
    /**
     * Becomes true after the first text edit comes back. Reposition passes then stop shaking the
     * clickable text views.
     */
    var isTextEdited = false
    /**
     * Is false only during the first build. The inner layout listener of updateDimens and the
     * orientation taps set it to true, and from then on the builders reuse existing views instead
     * of creating new ones.
     */
    var isUpdateOrientation = false
    /**
     * setMaskView passes this to setImageBitmap to clear a slot's picture. It is given to
     * setMaskBitmap only when it is non-null.
     */
    internal var nullBitmap: Bitmap? = null
    /**
     * Together with prevFrameHeight, holds the FrameUtils frame size from before the latest
     * calculateFrameSize call in updateDimens.
     */
    var prevFrameHeight = 0
    var prevFrameWidth = 0
    /**
     * Measured from the card only while still 0 or less, so every later orientation switch starts
     * from the first measured card size rather than from the already resized card.
     */
    var workspaceHeight = 0
    var workspaceWidth = 0
    var currentOrientation: Int = Utils.ORIENTATION_SQUARE
    /**
     * Holds which action onRequestPermissionsResult resumes once storage access is granted:
     * IMAGE_SELECT reopens the picker, and any other value retries saving.
     */
    var mSelectOrSave: Int = Utils.IMAGE_SELECT
    /**
     * One "+" placeholder per mask slot, in creation order. onActivityResult hides entry
     * SELECTED_INDEX once that slot has a photo.
     */
    var emptyImageList: ArrayList<ImageView> = ArrayList()
    var backgroundViewList: ArrayList<ImageView> = ArrayList()
    var foregroundViewList: ArrayList<ImageView> = ArrayList()
    /**
     * The photo slots. Entry i carries tag i, which onTouch copies into FrameUtils.SELECTED_INDEX.
     */
    var maskList: ArrayList<ScaleImageView> = ArrayList()
    /**
     * Text views in creation order. setTextView and the 1001 result both index this list by the
     * slot number parsed from "t" or from mSelectedTag.
     */
    val textArtViewList: ArrayList<TextArtView> = ArrayList()
    /**
     * Frame overlay views in creation order. Reposition passes walk them again with
     * frameViewIndex.
     */
    val frameViewList: ArrayList<BGImageView> = ArrayList()
    /**
     * Cursor into frameViewList during a reposition pass. addWorkSpaceUI resets it to 0 at the
     * start of each pass.
     */
    private var frameViewIndex = 0
    val frameImagePath = ""
    var IMAGE_SAVE_PATH = ""
    /**
     * Set in onCreate from app_folder_name with its spaces removed. It is used as the folder name
     * under DCIM.
     */
    var APPLICATION_NAME = ""
    var fromGalleryPick = true
    /**
     * Tag of the text view whose edit screen is open, as a decimal index string. It is "" when no
     * text is being edited.
     */
    var mSelectedTag = ""

    private fun accessImages() {
        // Stops here when storage permission is missing. checkPermissions then shows the system
        // request, and onRequestPermissionsResult calls this method again because mSelectOrSave is
        // IMAGE_SELECT.
        if (checkPermissions()) {
            IMAGE_SAVE_PATH = (Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM
            ).toString() + "/" + APPLICATION_NAME)
            val directory = File(IMAGE_SAVE_PATH)
            if (!directory.exists()) {
                directory.mkdirs()
                directory.mkdir()
            }
            fromGalleryPick = true
            // First tries a pick on the external images collection. If starting it throws, for
            // example because no activity can handle it, it retries with the internal collection,
            // and only then shows a snackbar. Both use request code 1, which onActivityResult
            // treats as a photo pick.
            try {
                val intent = Intent()
                intent.setDataAndType(
                    Uri.parse("content://media/external/images/media"),
                    "image/*"
                )
                intent.action = Intent.ACTION_PICK
                startActivityForResult(intent, 1)
            } catch (e: Exception) {
                try {
                    startActivityForResult(
                        Intent(
                            Intent.ACTION_PICK,
                            Uri.parse("content://media/internal/images/media")
                        )
                            .setType("image/*"), 1
                    )
                } catch (e1: Exception) {
                    Utils.showSnackBar(
                        activity,
                        findViewById<LinearLayout>(R.id.layout_workspace),
                        "Your phone does not have any gallery APP"
                    )
                }
            }
        }
    }

    /**
     * Creates or repositions one overlay view of the frame. The JSON x, y, w and h are fractions
     * of the FrameUtils frame size.
     */
    private fun addFrameView(jsonObject: JSONObject) {
        try {
            // Example: frameWidth 1000 with w 0.25 gives a width of 250 px, and x 0.1 gives a left
            // margin of 100 px. The margins place the view within the frame_view RelativeLayout.
            val width = (FrameUtils.frameWidth * jsonObject.getDouble("w")).toInt()
            val height = (FrameUtils.frameHeight * jsonObject.getDouble("h")).toInt()
            val x = (FrameUtils.frameWidth * jsonObject.getDouble("x")).toInt()
            val y = (FrameUtils.frameHeight * jsonObject.getDouble("y")).toInt()
            val frameImageView: BGImageView
            if (isUpdateOrientation) {
                // A reposition pass reuses the frame views in the order the first pass made them.
                frameImageView = frameViewList[frameViewIndex++]
                val layoutParams = frameImageView.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = width
                layoutParams.height = height
                layoutParams.setMargins(x, y, 0, 0)
                frameImageView.layoutParams = layoutParams
            } else {
                // The MATCH_PARENT values are replaced at once by the computed pixel size. Only
                // the margin-based origin comes from the LayoutParams defaults.
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                params.width = width
                params.height = height
                params.setMargins(x, y, 0, 0)
                frameImageView = BGImageView(activity)
                frameImageView.layoutParams = params
                frameViewList.add(frameImageView)
                findViewById<RelativeLayout>(R.id.frame_view)
                    .addView(frameImageView)
            }
            // Only a "clk" of "1" makes the overlay clickable with a ripple, and its click only
            // dismisses tooltips. Any other value turns both off, which also resets a reused view.
            if (jsonObject.getString("clk") == "1") {
                frameImageView.setRippleEnabled(true)
                frameImageView.setClickable(true)
                frameImageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        hideToolTip()
                    }
                })
            } else {
                frameImageView.setRippleEnabled(false)
                frameImageView.setClickable(false)
            }
            if (jsonObject.has("flp")) {
                // "flp" is parsed as a whole number and applied only when it is positive. A value
                // that does not parse throws, and the catch below skips the rest of this object's
                // setup.
                val rotation = jsonObject.getString("flp").toInt()
                if (rotation > 0) {
                    frameImageView.setRotation(rotation.toFloat())
                }
            }
            // An "fn" of "0" means a plain color. "#" is prefixed to "bg", so "FF8800" becomes
            // "#FF8800". Any other "fn" names a drawable that FrameUtils.getDrawable resolves.
            if (jsonObject.getString("fn") == "0") {
                frameImageView.setBgColor(Color.parseColor("#" + jsonObject.getString("bg")))
            } else {
                frameImageView.setImageResource(
                    FrameUtils.getDrawable(
                        activity,
                        jsonObject.getString("fn")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds, or on a reposition pass resizes, every object of the current orientation. The first
     * pass pads IMAGE_URI_LIST with one "" per mask, so entry i holds slot i's picked URI and ""
     * means empty. It also creates the mask views.
     */
    private fun addWorkSpaceUI() {
        try {
            // Starts the reuse cursor at the first frame view, because addFrameView hands out
            // frameViewList entries in order.
            frameViewIndex = 0
            // Only on the first pass: doing this again would append a second set of "" entries and
            // duplicate the mask views.
            if (!isUpdateOrientation) {
                var i = 0
                while (i < FrameUtils.MASK_COUNT) {
                    FrameUtils.IMAGE_URI_LIST.add("")
                    i++
                }
                setMaskImages()
            }
            val jsonArray: JSONArray
            val frameObject = JSONObject(frameItem.frameJson)
            // Any orientation other than portrait takes the "s" array.
            jsonArray = if (currentOrientation == Utils.ORIENTATION_PORTRAIT) {
                frameObject.getJSONArray("p")
            } else {
                frameObject.getJSONArray("s")
            }
            // Only the first object is checked. Its "bkim" key turns background mirroring on for
            // the whole layout.
            isBackgroundImage = jsonArray.getJSONObject(0).has("bkim")
            var index = 0
            val length = jsonArray.length()
            while (index < length) {
                val jsonTypedObject = jsonArray.getJSONObject(index)
                val objType = jsonTypedObject.getString("t")
                // Types containing "c" or "tx" go to setDataFrame, which splits text from photo
                // slots. Other objects are added only when "frm" is "1". A missing key throws, and
                // because the try wraps the whole loop, every later object in the array is then
                // skipped.
                if (objType.contains("c") || objType.contains("tx")) {
                    setDataFrame(jsonTypedObject)
                } else if (jsonTypedObject.getString("frm") == "1") {
                    addFrameView(jsonTypedObject)
                }
                index++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The top of the window's visible display frame is the height taken by the status bar. It is
     * stored in FrameUtils.STATUSBAR_HEIGHT for other code to read.
     */
    private fun calculateTopStatusBarHeight() {
        try {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            FrameUtils.STATUSBAR_HEIGHT = rect.top
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only records the orientation and restyles the two tabs. The actual resize comes later, when
     * setAlphaAnimation calls updateDimens. Portrait styles the portrait tab as selected and
     * returns early; every other value is styled as square.
     */
    private fun changeOrientation(type: Int) {
        try {
            currentOrientation = type
            if (type == Utils.ORIENTATION_PORTRAIT) {
                findViewById<AppCompatImageView>(
                    R.id.imageView_square
                ).setImageResource(R.drawable.drawable_square_default)
                findViewById<AppCompatImageView>(
                    R.id.imageView_portrait
                ).setImageResource(R.drawable.drawable_portrait_selected)
                findViewById<AppCompatTextView>(
                    R.id.textView_square
                ).setTextColor(ContextCompat.getColor(activity, R.color.tab_default_color))
                findViewById<AppCompatTextView>(
                    R.id.textView_portrait
                ).setTextColor(ContextCompat.getColor(activity, R.color.tab_selected_color))
                return
            }
            findViewById<AppCompatImageView>(R.id.imageView_square)
                .setImageResource(R.drawable.drawable_square_selected)
            findViewById<AppCompatImageView>(
                R.id.imageView_portrait
            ).setImageResource(R.drawable.drawable_portrait_default)
            findViewById<AppCompatTextView>(
                R.id.textView_square
            ).setTextColor(ContextCompat.getColor(activity, R.color.tab_selected_color))
            findViewById<AppCompatTextView>(
                R.id.textView_portrait
            ).setTextColor(ContextCompat.getColor(activity, R.color.tab_default_color))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While the request dialog is pending this returns false, and request code 99 brings the
     * answer to onRequestPermissionsResult.
     */
    private fun checkPermissions(): Boolean {
        val checkSelfPermission =
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        val permissions = ArrayList<String>()
        // WRITE_EXTERNAL_STORAGE is the only permission checked, so the list holds at most one
        // entry.
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissions.toTypedArray(),
                99
            )
            return false
        }
        return true
    }

    /**
     * Clears the text selection tag and turns off the edit controls of every text view. The click
     * listeners on the workspace, the image area, the save button and the photo slots all call it
     * first.
     */
    private fun disableTextArt() {
        hideToolTip()
        mSelectedTag = ""
        for (i in textArtViewList.indices) {
            textArtViewList[i].disableAll()
        }
    }

    /**
     * Captures layout_capture through ScreenshotUtils on each read. It passes the navigation bar
     * height when hasNavBar is true, and 0 otherwise.
     */
    private val bitmap: Bitmap?
        get() {
            return ScreenshotUtils.loadBitmapFromView(
                findViewById<LinearLayout>(R.id.layout_capture),
                if (hasNavBar(activity)) bottomNavigationBarHeight else 0
            )
        }

    /**
     * Tooltips run in a fixed order. The image-pick tooltip is shown once by setEmptyView; hiding
     * it shows the orientation tooltip once, guarded by the TOOLTIP_ORIENTATION flag. The
     * orientation tooltip is hidden first so that one shown by this call stays visible.
     */
    private fun hideToolTip() {
        hideOrientationToolTip()
        if (findViewById<FrameLayout>(R.id.frame_swap_toolTips).visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.frame_swap_toolTips).visibility = View.GONE
            if (!storeUserData.getBoolean(Utils.TOOLTIP_ORIENTATION)) {
                storeUserData.setBoolean(Utils.TOOLTIP_ORIENTATION, true)
                findViewById<FrameLayout>(R.id.frame_orientation_toolTips).visibility =
                    View.VISIBLE
            }
        }
    }

    private fun hideOrientationToolTip() {
        if (findViewById<FrameLayout>(R.id.frame_orientation_toolTips).visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.frame_orientation_toolTips).visibility = View.GONE
        }
    }

    private fun initViews() {
        // The "item" extra is required. Without it the !! throws before any view is set up.
        frameItem = intent.extras!!.getSerializable("item") as FrameItem
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarWorkSpace))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""
        supportActionBar!!.subtitle = ""
        findViewById<Toolbar>(R.id.toolBarWorkSpace).title = ""
        findViewById<Toolbar>(R.id.toolBarWorkSpace).setSubtitle("")
        findViewById<ConstraintLayout>(R.id.layoutWorkSpace)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    disableTextArt()
                }
            })
        findViewById<RelativeLayout>(R.id.main_images_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    disableTextArt()
                }
            })
        findViewById<AppCompatImageView>(R.id.imageViewSave)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Taps on save within 1000 ms of the last recorded click are ignored.
                    // mLastClickTime is shared with the slot and orientation listeners, so a
                    // recent tap on any of them also blocks this one.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    // Deselects the text views before saving, so their edit controls are not part
                    // of the capture.
                    disableTextArt()
                    saveImage(false)
                }
            })
        // Styles the tabs for the starting orientation, then defers sizing until the first layout
        // pass, because card sizes are still 0 during onCreate.
        changeOrientation(currentOrientation)
        updateLayout()
        orientationListener()
    }

    private val isStoryEmpty: Boolean
        get() {
            var isEmpty = true
            if (!isEdited) {
                return true
            }
            if (FrameUtils.MASK_COUNT == 0) {
                isEmpty = false
            } else {
                for (i in FrameUtils.IMAGE_URI_LIST.indices) {
                    if (FrameUtils.IMAGE_URI_LIST[i] != "") {
                        isEmpty = false
                    }
                }
            }
            return isEmpty
        }

    /**
     * Wires four listeners, an icon and a label for each of the two orientations, with the same
     * behavior. Each dismisses tooltips, ignores taps within 400 ms of the last click, and acts
     * only when the orientation really changes.
     */
    private fun orientationListener() {
        try {
            findViewById<AppCompatImageView>(R.id.imageView_square)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        hideToolTip()
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 400) {
                            return
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        if (currentOrientation != Utils.ORIENTATION_SQUARE) {
                            // Marks the next build as a reposition, so addWorkSpaceUI moves the
                            // existing views instead of creating new ones.
                            isUpdateOrientation = true
                            changeOrientation(Utils.ORIENTATION_SQUARE)
                            setAlphaAnimation(findViewById(R.id.cardView_capture))
                        }
                    }
                })
            findViewById<AppCompatTextView>(R.id.textView_square)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        hideToolTip()
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 400) {
                            return
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        if (currentOrientation != Utils.ORIENTATION_SQUARE) {
                            isUpdateOrientation = true
                            changeOrientation(Utils.ORIENTATION_SQUARE)
                            setAlphaAnimation(findViewById(R.id.cardView_capture))
                        }
                    }
                })
            findViewById<AppCompatImageView>(R.id.imageView_portrait)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        hideToolTip()
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 400) {
                            return
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        if (currentOrientation != Utils.ORIENTATION_PORTRAIT) {
                            isUpdateOrientation = true
                            changeOrientation(Utils.ORIENTATION_PORTRAIT)
                            setAlphaAnimation(findViewById(R.id.cardView_capture))
                        }
                    }
                })
            findViewById<AppCompatTextView>(R.id.textView_portrait)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        hideToolTip()
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 400) {
                            return
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        if (currentOrientation != Utils.ORIENTATION_PORTRAIT) {
                            isUpdateOrientation = true
                            changeOrientation(Utils.ORIENTATION_PORTRAIT)
                            setAlphaAnimation(
                                findViewById<View>(
                                    R.id.cardView_capture
                                )
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a non-cancelable progress dialog sized to 78% of the screen width. For example, 1080
     * px gives 842 px. The width is written to the window attributes after show(), once the window
     * exists.
     */
    private fun prepareProgressDialog() {
        try {
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_show_progress, null)
            val builder = AlertDialog.Builder(activity)
            builder.setView(view)
            alertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val widthPixels = displayMetrics.widthPixels
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(alertDialog.window!!.attributes)
            layoutParams.width = (widthPixels.toFloat() * 0.78f).toInt()
            alertDialog.window!!.attributes = layoutParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isPreview is passed through to takeScreenshot, which uses it only to pick the failure
     * message. mSelectOrSave is set before the permission check so that a granted request resumes
     * saving.
     */
    private fun saveImage(isPreview: Boolean) {
        if (!isStoryEmpty) {
            mSelectOrSave = Utils.IMAGE_SAVE
            if (checkPermissions()) {
                takeScreenshot(isPreview)
            }
        } else {
            val bannerLayout = findViewById<ConstraintLayout>(R.id.layout_ad_banner)
            Utils.showSnackBar(
                activity,
                bannerLayout,
                "Add Photo or Text to save Birthday Greeting"
            )
        }
    }

    /**
     * Fades the card out over 150 ms, calls updateDimens while it is invisible, then fades it in
     * over 120 ms. updateDimens finishes its rebuild in layout listeners, so the reposition can
     * still be landing while the fade-in runs.
     */
    private fun setAlphaAnimation(view: View) {
        val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f)
        fadeOut.duration = 150
        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f)
        fadeIn.duration = 120
        fadeOut.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                updateDimens()
                fadeIn.start()
            }
        })
        fadeOut.start()
    }

    /**
     * Places the 24 dp "+" icon at the center of a photo slot. Example: frameWidth 1000 with w 0.5
     * and x 0.1 gives centerX 350; if the icon is 48 px, the left margin is 350 - 24 = 326.
     */
    private fun setEmptyView(jsonObject: JSONObject) {
        try {
            if (isUpdateOrientation) {
                // One digit after the type letter picks the slot, so "c3" gives index 2. A
                // reposition looks up emptyImageList by this number, so the first pass must have
                // appended the placeholders in the same numeric order.
                val index = jsonObject.getString("t").substring(1, 2).toInt() - 1
                val width = (FrameUtils.frameWidth * jsonObject.getDouble("w")).toInt()
                val height = (FrameUtils.frameHeight * jsonObject.getDouble("h")).toInt()
                val x = (FrameUtils.frameWidth * jsonObject.getDouble("x")).toInt()
                val y = (FrameUtils.frameHeight * jsonObject.getDouble("y")).toInt()
                val centerX = (width / 2) + x
                val centerY = (height / 2) + y
                val layoutParams = emptyImageList[index].layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = Utils.convertDpToPixel(24, activity)
                layoutParams.height = Utils.convertDpToPixel(24, activity)
                layoutParams.setMargins(
                    centerX - (layoutParams.width / 2),
                    centerY - (layoutParams.height / 2),
                    0,
                    0
                )
                emptyImageList[index].layoutParams = layoutParams
                return
            }
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            val width = (FrameUtils.frameWidth * jsonObject.getDouble("w")).toInt()
            val height = (FrameUtils.frameHeight * jsonObject.getDouble("h")).toInt()
            val x = (FrameUtils.frameWidth * jsonObject.getDouble("x")).toInt()
            val y = (FrameUtils.frameHeight * jsonObject.getDouble("y")).toInt()
            val centerX = (width / 2) + x
            val centerY = (height / 2) + y
            params.width = Utils.convertDpToPixel(24, activity)
            params.height = Utils.convertDpToPixel(24, activity)
            params.setMargins(
                centerX - (params.width / 2),
                centerY - (params.height / 2),
                0,
                0
            )
            val emptyImage = ImageView(activity)
            // The tag is the creation position, which matches the parsed slot index when the JSON
            // lists slots in ascending order.
            emptyImage.tag = emptyImageList.size
            emptyImage.layoutParams = params
            emptyImage.setImageResource(R.drawable.ic_add_thumb)
            emptyImage.visibility = View.VISIBLE
            emptyImageList.add(emptyImage)
            findViewById<RelativeLayout>(R.id.emptylayout).addView(emptyImage)

            // Shown only once per install, guarded by TOOLTIP_IMAGE_PICK, and placed at the slot's
            // left edge, a quarter of the slot height below its top.
            if (findViewById<FrameLayout>(R.id.frame_swap_toolTips).visibility == View.GONE) {
                if (!storeUserData.getBoolean(Utils.TOOLTIP_IMAGE_PICK)) {
                    storeUserData.setBoolean(Utils.TOOLTIP_IMAGE_PICK, true)
                    findViewById<FrameLayout>(R.id.frame_swap_toolTips).visibility = View.VISIBLE
                    val toolTipParams = findViewById<FrameLayout>(R.id.frame_swap_toolTips).layoutParams as RelativeLayout.LayoutParams
                    toolTipParams.topMargin = y + (height / 4)
                    toolTipParams.leftMargin = x
                    findViewById<FrameLayout>(R.id.frame_swap_toolTips).layoutParams = toolTipParams
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds three views per slot to blurlayout, in the order background, ScaleImageView,
     * foreground, so the mask view is drawn between the other two. SELECTED_INDEX is reset to -1
     * so that no slot counts as chosen until one is touched.
     */
    private fun setMaskImages() {
        FrameUtils.SELECTED_INDEX = -1
        for (i in 0 until FrameUtils.MASK_COUNT) {
            val backgroundView = ImageView(this)
            backgroundViewList.add(backgroundView)
            findViewById<RelativeLayout>(R.id.blurlayout).addView(backgroundView)
            val scaleImageView = ScaleImageView(this)
            maskList.add(scaleImageView)
            findViewById<RelativeLayout>(R.id.blurlayout).addView(scaleImageView)
            scaleImageView.tag = i
            scaleImageView.setImageTouchListener(object : ScaleImageView.ImageTouchListener {
                // Tapping a slot deselects the text, debounces at 400 ms, and opens the picker.
                // Which slot receives the photo comes from SELECTED_INDEX, which onTouch records.
                override fun onClick(motionEvent: MotionEvent) {
                    disableTextArt()
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 400) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    mSelectOrSave = Utils.IMAGE_SELECT
                    accessImages()
                }

                // Double tap, drag, fling, long press and scroll have no effect on a slot here.
                override fun onDoubleTapped(motionEvent: MotionEvent) {}

                override fun onDragged(view: View, dragEvent: DragEvent) {}

                override fun onFling(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ) {
                }

                override fun onLongPressed(view: View, motionEvent: MotionEvent) {}

                override fun onScrolled(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ) {
                }

                override fun onTouch(
                    view: View,
                    motionEvent: MotionEvent
                ): Boolean {
                    // Returns false, so ScaleImageView keeps processing the touch after the slot's
                    // tag has been recorded.
                    FrameUtils.SELECTED_INDEX = view.tag as Int
                    return false
                }
            })
            val foregroundView = ImageView(this)
            foregroundViewList.add(foregroundView)
            findViewById<RelativeLayout>(R.id.blurlayout).addView(foregroundView)
        }
    }

    /**
     * Sets up the ScaleImageView for one slot. A reposition pass only resizes it from the JSON
     * fractions. The first pass also installs the "fn" drawable as its mask when "in" is present;
     * a slot without "in" keeps no mask.
     */
    private fun setMaskView(jsonObject: JSONObject) {
        try {
            // The digit after the type letter gives the slot, so "c1" maps to maskList[0]. A slot
            // number larger than MASK_COUNT throws, and the catch below skips this object.
            val maskIndex =
                (jsonObject.getString("t").substring(1, 2)).toInt() - 1
            val scaleImageView = maskList[maskIndex]
            if (FrameUtils.IMAGE_URI_LIST[maskIndex].isNotEmpty()) {
                if (FrameUtils.IMAGE_URI_LIST[maskIndex].isEmpty()) {
                    scaleImageView.setImageBitmap(nullBitmap)
                }
            } else {
                scaleImageView.setImageBitmap(nullBitmap)
            }
            if (isUpdateOrientation) {
                FrameUtils.maskSize(
                    scaleImageView, jsonObject.getDouble("x"), jsonObject.getDouble(
                        "y"
                    ), jsonObject.getDouble("w"), jsonObject.getDouble(
                        "h"
                    )
                )
                return
            }
            if (jsonObject.has("in")) {
                // The "fn" drawable is decoded and becomes the slot's mask shape. "flp" is read as
                // a decimal here, and only a positive value rotates it.
                var maskBitmap = BitmapFactory.decodeResource(
                    activity.resources,
                    FrameUtils.getDrawable(activity, jsonObject.getString("fn"))
                )
                val rotation = jsonObject.getDouble("flp").toFloat()
                if (rotation > 0.0f) {
                    val matrix = Matrix()
                    matrix.setRotate(rotation)
                    // createBitmap with the rotation matrix returns a rotated copy. For angles
                    // that are not multiples of 90, that copy's bounds grow to fit the rotated
                    // corners.
                    maskBitmap = Bitmap.createBitmap(
                        maskBitmap,
                        0,
                        0,
                        maskBitmap.width,
                        maskBitmap.height,
                        matrix,
                        true
                    )
                }
                scaleImageView.setMaskBitmap(maskBitmap)
                FrameUtils.maskSize(
                    scaleImageView, jsonObject.getDouble("x"), jsonObject.getDouble(
                        "y"
                    ), jsonObject.getDouble("w"), jsonObject.getDouble(
                        "h"
                    )
                )
                return
            }
            nullBitmap?.let { scaleImageView.setMaskBitmap(it) }
            FrameUtils.maskSize(
                scaleImageView, jsonObject.getDouble("x"), jsonObject.getDouble(
                    "y"
                ), jsonObject.getDouble("w"), jsonObject.getDouble(
                    "h"
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets up one text slot. The box is widened by 32 dp in each dimension and shifted by half of
     * that, so the text stays centered on the JSON rectangle. Example: frameWidth 1000, w 0.4, x
     * 0.1 and 64 px of padding give a width of 464 and a left margin of 68.
     */
    private fun setTextView(jsonObject: JSONObject) {
        try {
            val padding = Utils.convertDpToPixel(32, activity)
            val width = (FrameUtils.frameWidth * jsonObject.getDouble("w")).toInt() + padding
            val height = (FrameUtils.frameHeight * jsonObject.getDouble("h")).toInt() + padding
            val x = (FrameUtils.frameWidth * jsonObject.getDouble("x")).toInt() - padding / 2
            val y = (FrameUtils.frameHeight * jsonObject.getDouble("y")).toInt() - padding / 2
            // The third character gives the text slot, so "tx2" maps to index 1. It indexes both
            // textItemsList and textArtViewList.
            val index =
                (jsonObject.getString("t").substring(2, 3)).toInt() - 1
            val textItem = TextItem()
            textItem.fontName = jsonObject.getString("font")
            textItem.text = jsonObject.getString("txt")
            textItem.textColor = Color.parseColor("#" + jsonObject.getString("tc"))
            textItem.angle = jsonObject.getString("agl").toFloat()
            // An "aln" other than C, L or R leaves textAlign at the TextItem default.
            when (jsonObject.getString("aln")) {
                "C" -> {
                    textItem.textAlign = 1
                }
                "L" -> {
                    textItem.textAlign = 0
                }
                "R" -> {
                    textItem.textAlign = 2
                }
            }
            if (isUpdateOrientation) {
                // A reposition replaces the stored TextItem with the new layout's values. This
                // includes the template's original text, while the view keeps any text the user
                // has set.
                frameItem.textItemsList.set(index, textItem)
                // On a reposition, a clickable slot shakes every text view after 600 ms until the
                // user has edited any text. One Handler post is made per view.
                if (jsonObject.getString("clk") == "1" && !isTextEdited) {
                    for (i in textArtViewList.indices) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                val loadAnimation = AnimationUtils.loadAnimation(
                                    activity,
                                    R.anim.shake
                                )
                                textArtViewList[i].startAnimation(loadAnimation)
                            }
                        }, 600)
                    }
                }
            } else {
                textItem.width = width
                textItem.height = height
                // The initial text size is four times the pixel width; TextArtView receives it as
                // its starting size.
                textItem.textSize = (width * 4).toFloat()
                // Appends only when this slot is not stored yet, so entries already in
                // textItemsList are kept.
                if (frameItem.textItemsList.size <= index) {
                    frameItem.textItemsList.add(textItem)
                }
                val isClickable = jsonObject.getString("clk") == "1"
                val textArtView = TextArtView(
                    this,
                    findViewById<RelativeLayout>(R.id.text_view),
                    textArtViewList.size,
                    textItem.width,
                    textItem.height,
                    textItem.textSize,
                    0,
                    isClickable
                )
                // The tag is the slot index as a string. The edit listener returns it as mTag, and
                // the 1001 result parses it back into a textArtViewList index.
                textArtView.tag = "" + index
                textArtView.setText(textItem.text)
                textArtView.setTextColor(textItem.textColor)
                textArtView.setTextGravityIndex(textItem.textAlign)
                textArtView.fontName = textItem.fontName
                textArtView.textSize = textItem.textSize
                textArtView.rotation = textItem.angle
                // The font comes from assets/fonts/<font>.ttf. A missing file throws before the
                // view is added, so this slot gets no view.
                textArtView.setFont(
                    Typeface.createFromAsset(assets, "fonts/" + textItem.fontName + ".ttf"))
                textArtView.isSoundEffectsEnabled = false
                textArtView.setOnClickListener { }
                textArtView.setEditListener(object : TextArtView.EditListener {
                    override fun onClick(view: View, mTag: String) {
                        hideToolTip()
                        FrameUtils.SELECTED_INDEX = -1
                        mSelectedTag = mTag
                        // Request 1001 opens the text editor with the current text;
                        // onActivityResult writes the returned "content" back into the view at
                        // mSelectedTag.
                        startActivityForResult(
                            Intent(
                                activity,
                                TextWorkSpaceActivity::class.java
                            ).putExtra("content", textArtView.text),
                            1001
                        )
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                    }
                })
                textArtView.setViewChangeListener(SetTextViewChangeListener())
                textArtView.disableAll()
                textArtViewList.add(textArtView)
                findViewById<RelativeLayout>(R.id.text_view).addView(textArtView)
                if (isClickable) {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val loadAnimation = AnimationUtils.loadAnimation(
                                activity,
                                R.anim.shake
                            )
                            textArtView.startAnimation(loadAnimation)
                        }
                    }, 600)
                }
            }
            // Runs on both passes and looks up the view by the slot number in "t". That number
            // must therefore match the view's creation position.
            val params = textArtViewList[index].layoutParams as RelativeLayout.LayoutParams
            params.width = width
            params.height = height
            params.setMargins(x, y, -500, -50)
            textArtViewList[index].layoutParams = params
            textArtViewList[index].textViewArt.reAdjust()
            // With more than one text view, all of them are deselected and lose focus, so none
            // starts in editing state.
            if (textArtViewList.size > 1) {
                for (i in textArtViewList.indices) {
                    textArtViewList[i].disableAll()
                    textArtViewList[i].changeTextFocus(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A modal message with a single Ok button. It cannot be dismissed any other way, so the
     * listener always runs.
     */
    private fun showCustomDialog(
        message: String,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("Ok", listener).setCancelable(false).create().show()
    }

    /**
     * Asks before leaving an edited story. The dialog is 85% of the screen width and 206 dp tall.
     * Discard clears the FrameUtils statics and finishes without saving.
     */
    private fun showExitDialog() {
        try {
            val view =
                LayoutInflater.from(activity).inflate(R.layout.dialog_story_unsaved, null)
            val builder = AlertDialog.Builder(activity)
            builder.setView(view)
            val dialog = builder.create()
            dialog.show()
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val widthPixels = displayMetrics.widthPixels
            val layoutParams = WindowManager.LayoutParams()
            val window = dialog.window!!
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = (widthPixels.toFloat() * 0.85f).toInt()
            layoutParams.height = Utils.convertDpToPixel(206, activity)
            window.attributes = layoutParams
            view.findViewById<AppCompatButton>(R.id.button_cancel)
                .setOnClickListener { dialog.dismiss() }
            view.findViewById<AppCompatButton>(R.id.button_discard)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                        mSelectedTag = ""
                        FrameUtils.clearData()
                        activity.finish()
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every path ends in SaveTemplateActivity with the image path and orientation, except
     * onAdLoaded. That path shows the ad and waits for onAdClosed to navigate. The listener is set
     * before any load so that it sees the result.
     */
    private fun showFullAd(imagePath: String) {
        try {
            MyApplication.instance.facebookAdUtils.setAdListener(object :
                FacebookAdUtils.CAdListener {
                override fun onAdClosed() {
                    isAdVisible = false
                    // Clears this listener and preloads the next ad, so a later save finds one
                    // ready.
                    MyApplication.instance.facebookAdUtils.setAdListener(null)
                    MyApplication.instance.facebookAdUtils.loadFullAd()
                    this@WorkSpaceActivity.startActivity(
                        Intent(
                            activity,
                            SaveTemplateActivity::class.java
                        ).putExtra("image", imagePath)
                            .putExtra("type", currentOrientation)
                    )
                }

                override fun onAdFailed() {
                    MyApplication.instance.facebookAdUtils.setAdListener(null)
                    MyApplication.instance.facebookAdUtils.loadFullAd()
                    if (alertDialog.isShowing) {
                        alertDialog.dismiss()
                    }
                    this@WorkSpaceActivity.startActivity(
                        Intent(
                            activity,
                            SaveTemplateActivity::class.java
                        ).putExtra("image", imagePath)
                            .putExtra("type", currentOrientation)
                    )
                }

                override fun onAdLoaded() {
                    MyApplication.instance.facebookAdUtils.showFullAd()
                    if (alertDialog.isShowing) {
                        alertDialog.dismiss()
                    }
                }

                override fun onAdShown() {
                    isAdVisible = true
                }
            })
            // When an ad is already loaded, it is shown at once. Otherwise a load starts, and
            // navigation waits for onAdLoaded followed by onAdClosed, or for onAdFailed.
            if (!MyApplication.instance.facebookAdUtils.isFullAdLoaded) {
                MyApplication.instance.facebookAdUtils.loadFullAd()
            } else {
                MyApplication.instance.facebookAdUtils.showFullAd()
                if (alertDialog.isShowing) {
                    alertDialog.dismiss()
                }
            }
        } catch (e: Exception) {
            // Any exception falls back to opening SaveTemplateActivity directly, so the user still
            // reaches the saved image.
            e.printStackTrace()
            MyApplication.instance.facebookAdUtils.setAdListener(null)
            if (alertDialog.isShowing) {
                alertDialog.dismiss()
            }
            this.startActivity(
                Intent(
                    activity,
                    SaveTemplateActivity::class.java
                ).putExtra("image", imagePath).putExtra(
                    "type",
                    currentOrientation
                )
            )
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun takeScreenshot(isPreview: Boolean) {
        // The background step only waits 500 ms and returns null. The capture itself happens in
        // onPostExecute on the main thread, where views may be read, at least 500 ms after the
        // progress dialog is shown.
        object : AsyncTask<Void, Void, Bitmap?>() {
            override fun doInBackground(vararg voids: Void): Bitmap? {
                try {
                    Thread.sleep(500)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                prepareProgressDialog()
            }

            override fun onPostExecute(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)
                try {
                    // Captures the layout here. The bitmap parameter is always null and is not
                    // used.
                    val screenshot = this@WorkSpaceActivity.bitmap
                    if (screenshot != null) {
                        APPLICATION_NAME =
                            getString(R.string.app_folder_name).replace(" ", "").trim { it <= ' ' }
                        IMAGE_SAVE_PATH = (Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM
                        ).toString() + "/" + APPLICATION_NAME)
                        val directory = File(IMAGE_SAVE_PATH)
                        if (!directory.exists()) {
                            directory.mkdirs()
                            directory.mkdir()
                        }
                        val mainDirectoryName = ScreenshotUtils.getMainDirectoryName(activity)
                        // The current time in milliseconds keeps file names distinct for saves
                        // made in different milliseconds.
                        val fileName = getString(R.string.app_folder_name) + System.currentTimeMillis() + ".jpg"
                        val savedFile = ScreenshotUtils.store(
                            activity,
                            screenshot,
                            fileName,
                            mainDirectoryName
                        )
                        // Scans the saved file into the media store so that gallery apps list it.
                        // The Utils.ACTION_UPDATE_SAVED broadcast then notifies this app's own
                        // receivers.
                        MediaScannerConnection.scanFile(
                            activity,
                            arrayOf(savedFile.absolutePath), null
                        ) { _, _ -> }
                        val intent = Intent()
                        intent.action = Utils.ACTION_UPDATE_SAVED
                        sendBroadcast(intent)
                        mSelectedTag = ""
                        if (alertDialog.isShowing) {
                            alertDialog.dismiss()
                        }
                        this@WorkSpaceActivity.startActivity(
                            Intent(
                                activity,
                                SaveTemplateActivity::class.java
                            ).putExtra("image", savedFile.absolutePath)
                                .putExtra("type", currentOrientation)
                        )
                        return
                    }
                    if (alertDialog.isShowing) {
                        alertDialog.dismiss()
                    }
                    // A null capture gets a message that depends on isPreview, and otherwise on
                    // the orientation: portrait is a "story", square is a "post".
                    if (isPreview) {
                        Utils.showSnackBar(
                            activity,
                            findViewById<LinearLayout>(
                                R.id.layout_workspace
                            ),
                            "Failed to create preview."
                        )
                    } else if (currentOrientation == Utils.ORIENTATION_PORTRAIT) {
                        Utils.showSnackBar(
                            activity,
                            findViewById<LinearLayout>(
                                R.id.layout_workspace
                            ),
                            "Failed to save story."
                        )
                    } else {
                        Utils.showSnackBar(
                            activity,
                            findViewById<LinearLayout>(
                                R.id.layout_workspace
                            ),
                            "Failed to save post."
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (alertDialog.isShowing) {
                        alertDialog.dismiss()
                    }
                    Utils.showSnackBar(
                        activity,
                        findViewById<LinearLayout>(R.id.layout_workspace),
                        if (currentOrientation == Utils.ORIENTATION_PORTRAIT) "Failed to save story." else "Failed to save post."
                    )
                }
            }
        }.execute()
    }

    /**
     * Loads a photo URI into slot index through Glide. submit().get() blocks, so doInBackground
     * waits for the load. AT_MOST downsampling never makes the decoded bitmap larger than its
     * target size.
     */
    private inner class LoadBitmapTask(val index: Int) : AsyncTask<String, Void?, Bitmap?>() {
        override fun doInBackground(vararg params: String): Bitmap {
            return Glide.with(activity).asBitmap().load(Uri.parse(params[0])).apply(
                RequestOptions()
                    .downsample(DownsampleStrategy.AT_MOST)
            ).submit().get()
        }

        /**
         * Does the same as a successful pick in onActivityResult: it fills the slot, mirrors the
         * photo into the background when isBackgroundImage is true, and hides the "+".
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)
            if (bitmap != null) {
                try {
                    maskList[index].setImageBitmap(bitmap)
                    if (isBackgroundImage) {
                        findViewById<AppCompatImageView>(
                            R.id.bgImageView
                        ).setImageBitmap(bitmap)
                        findViewById<AppCompatImageView>(
                            R.id.bgImageView
                        ).isEnabled = false
                    }
                    emptyImageList[index].visibility = View.GONE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Resizes the capture card for the current orientation from the first measured workspace size.
     * Square keeps the width and sets height = width × SQUARE_RATIO; portrait keeps the height and
     * sets width = height × PORTRAIT_RATIO.
     */
    private fun updateDimens() {
        try {
            if (workspaceWidth <= 0) {
                workspaceWidth = findViewById<CardView>(R.id.cardView_capture).width
            }
            if (workspaceHeight <= 0) {
                workspaceHeight = findViewById<CardView>(R.id.cardView_capture).height
            }
            val baseWidth = workspaceWidth
            var height = workspaceHeight
            calculateTopStatusBarHeight()
            val cardView: CardView = findViewById(R.id.cardView_capture)
            val layoutParams = cardView.layoutParams as FrameLayout.LayoutParams
            val width: Int
            if (currentOrientation == Utils.ORIENTATION_SQUARE) {
                width = baseWidth
                height = (baseWidth.toFloat() * Utils.SQUARE_RATIO).toInt()
            } else {
                width = (height.toFloat() * Utils.PORTRAIT_RATIO).toInt()
            }
            layoutParams.width = width
            layoutParams.height = height
            findViewById<CardView>(R.id.cardView_capture).layoutParams = layoutParams
            findViewById<CardView>(R.id.cardView_capture).invalidate()
            // Each one-shot listener removes itself first, so it runs once per updateDimens call.
            // The frame size can only be read after the card has been laid out at its new size.
            findViewById<CardView>(R.id.cardView_capture).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<CardView>(R.id.cardView_capture).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    prevFrameWidth = FrameUtils.frameWidth
                    prevFrameHeight = FrameUtils.frameHeight
                    // Recomputes FrameUtils.frameWidth and frameHeight from the new card size. All
                    // JSON fractions are multiplied by these values.
                    FrameUtils.calculateFrameSize(
                        findViewById<CardView>(R.id.cardView_capture).width, findViewById<CardView>(R.id.cardView_capture).height,
                        "1", "1"
                    )
                    val imagesParams = findViewById<RelativeLayout>(R.id.main_images_layout).layoutParams as LinearLayout.LayoutParams
                    imagesParams.width = FrameUtils.frameWidth
                    imagesParams.height = FrameUtils.frameHeight
                    findViewById<RelativeLayout>(R.id.main_images_layout).layoutParams = imagesParams
                    findViewById<RelativeLayout>(R.id.main_images_layout).invalidate()
                    // The views are built only after main_images_layout has taken the new frame
                    // size.
                    findViewById<RelativeLayout>(R.id.main_images_layout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            findViewById<RelativeLayout>(R.id.main_images_layout).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                            try {
                                addWorkSpaceUI()
                                // Set after the first build so that every later call repositions
                                // instead of recreating views.
                                isUpdateOrientation = true
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Defers updateDimens until the root layout has been measured. Before that, the card reports a
     * width and height of 0, which updateDimens would store as the workspace size.
     */
    private fun updateLayout() {
        try {
            findViewById<ConstraintLayout>(R.id.layoutWorkSpace).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<ConstraintLayout>(R.id.layoutWorkSpace).viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                    updateDimens()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the platform's navigation_bar_height dimension. It returns 0 when the resource does
     * not exist.
     */
    val bottomNavigationBarHeight: Int
        get() {
            val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
        }

    /**
     * Scales the image so its longer side equals maxSize and keeps the aspect ratio. This enlarges
     * images smaller than maxSize. Example: 4000×3000 at 1500 gives 1500×1125, and 3000×4000 gives
     * 1125×1500. A computed side of 0, or a scaling error, returns the input unchanged.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        val width = image.width
        val height = image.height
        val ratio = width.toFloat() / height.toFloat()
        val newHeight: Int
        val newWidth: Int
        if (ratio > 1.0f) {
            newWidth = maxSize
            newHeight = (maxSize.toFloat() / ratio).toInt()
        } else {
            newHeight = maxSize
            newWidth = (maxSize.toFloat() * ratio).toInt()
        }
        if (newWidth > 0 && newHeight > 0) {
            return try {
                Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
            } catch (e: IllegalArgumentException) {
                image
            }
        }
        return image
    }

    /**
     * Uses the platform's config_showNavigationBar when it exists. Otherwise it assumes a software
     * bar when the device has neither a permanent menu key nor a hardware back key.
     */
    fun hasNavBar(context: Context): Boolean {
        val resources = context.resources
        val identifier = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return if (identifier > 0) {
            resources.getBoolean(identifier)
        } else !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(
            KeyEvent.KEYCODE_BACK
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing. Any accepted result marks the story as edited.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            isEdited = true
            if (requestCode == 1) {
                try {
                    // The URI is stored before decoding, so the slot counts as filled for
                    // isStoryEmpty even if decoding later fails. When SELECTED_INDEX is still -1
                    // this throws, and the catch ignores the result.
                    FrameUtils.IMAGE_URI_LIST[FrameUtils.SELECTED_INDEX] =
                        data!!.data!!.toString()
                    val imageUri = data.data ?: return
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val selectedImage: Bitmap = activity.contentResolver.openInputStream(imageUri)!!
                            .use { BitmapFactory.decodeStream(it) }
                        // Rotates the decoded image using the orientation read from the file
                        // behind the URI. If BitmapUtils cannot resolve a path, the !! throws and
                        // the catch drops the photo.
                        val rotatedBitmap = BitmapUtils.modifyOrientation(
                            selectedImage,
                            BitmapUtils.getImagePathFromInputStreamUri(activity, imageUri)!!
                        )
                        // Limits the longer side to 1.5 times the frame width. For example,
                        // frameWidth 720 gives at most 1080 px.
                        val resizedBitmap: Bitmap = getResizedBitmap(
                            rotatedBitmap,
                            (FrameUtils.frameWidth * 1.5f).toInt()
                        )
                        maskList[FrameUtils.SELECTED_INDEX].setImageBitmap(resizedBitmap)
                        if (isBackgroundImage) {
                            findViewById<AppCompatImageView>(R.id.bgImageView).setImageBitmap(resizedBitmap)
                            findViewById<AppCompatImageView>(R.id.bgImageView).isEnabled = false
                        }
                        emptyImageList[FrameUtils.SELECTED_INDEX].visibility = View.GONE
                        return
                    }
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
            if (requestCode == 1001) {
                isTextEdited = true
                val content = data!!.extras!!.getString("content")
                textArtViewList[mSelectedTag.toInt()].setText(content)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (findViewById<FrameLayout>(R.id.frame_swap_toolTips).visibility == View.VISIBLE) {
            hideToolTip()
            return
        }
        if (!isStoryEmpty) {
            showExitDialog()
        } else {
            mSelectedTag = ""
            FrameUtils.clearData()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_space)
        // Set before initViews, because accessImages builds its save folder path from this value.
        APPLICATION_NAME = getString(R.string.app_folder_name).replace(" ", "").trim { it <= ' ' }
        initViews()
        try {
            // The banner ad loads only when a network connection is available.
            if (Utils.isNetworkAvailable(activity)) {
                MyApplication.instance.facebookAdUtils
                    .loadBannerAd(findViewById<ConstraintLayout>(R.id.layout_ad_banner))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Releases the banner before the activity's own teardown.
        MyApplication.instance.facebookAdUtils.onDestroyBannerAd(findViewById(R.id.layout_ad_banner))
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_workspace, menu)
        return true
    }

    /**
     * The toolbar's Up arrow and the close action both go through onBackPressed, so both get the
     * unsaved-story check.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId != android.R.id.home) {
            return if (itemId != R.id.action_close) {
                super.onOptionsItemSelected(item)
            } else {
                onBackPressed()
                true
            }
        }
        onBackPressed()
        return true
    }

    /**
     * Only request 99 is handled here.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != 99) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An interrupted request delivers empty arrays, so isDenied stays false and the pending
        // action runs again, which requests the permission again.
        val length = permissions.size
        var isDenied = false
        for (i in 0 until length) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permissions", "Permission Granted: " + permissions[i])
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Log.d("Permissions", "Permission Denied: " + permissions[i])
                isDenied = true
            }
        }
        // Any denial opens an Ok-only dialog that leads to this app's system settings page.
        // Nothing is retried until the user starts the action again.
        if (isDenied) {
            showCustomDialog(
                "You need to allow access to some permissions.",
                object : DialogInterface.OnClickListener {
                    override fun onClick(
                        dialogInterface: DialogInterface,
                        which: Int
                    ) {
                        this@WorkSpaceActivity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            )
                        )
                    }
                })
        } else if (mSelectOrSave == Utils.IMAGE_SELECT) {
            accessImages()
        } else {
            saveImage(false)
        }
    }

    /**
     * A "t" starting with "tx" in any case is a text slot. Any other type that reaches here is a
     * photo slot: its "+" placeholder is placed first, then its mask view.
     */
    internal fun setDataFrame(jsonObject: JSONObject) {
        if ((jsonObject.getString("t")).substring(0, 2).equals("tx", ignoreCase = true)) {
            setTextView(jsonObject)
            return
        }
        setEmptyView(jsonObject)
        setMaskView(jsonObject)
    }
}
