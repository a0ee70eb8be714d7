/*
 * Shows a saved template image, wires share buttons, offers a snackbar back to the main screen and
 * counts saves. The image path and orientation arrive as intent extras in initViews. Sizing waits
 * for the first global layout, because updateDimens needs the card's measured size. It then fits
 * the card to the template's aspect ratio, asks FrameUtils for the frame size, and loads the image
 * with Glide. Shared state lives in FrameUtils' static fields, and the share buttons share the
 * inherited mLastClickTime debounce.
 */
package com.talnedor.main

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.talnedor.MyApplication
import com.talnedor.R
import com.talnedor.utils.FrameUtils
import com.talnedor.utils.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_save_template.*

class SaveTemplateActivity : BaseActivity() {

    // Cached from the card's first measured size; zero means not yet measured, so updateDimens
    // reads the view only while the value is still 0 or less.
    private var workspaceWidth: Int = 0
    private var workspaceHeight: Int = 0
    private var imagePath = ""
    // Only ORIENTATION_SQUARE is tested later; every other value is sized as portrait.
    private var currentOrientation = Utils.ORIENTATION_PORTRAIT

    // The top of the visible display frame lies below the status bar, so its y offset is stored as
    // the shared status bar height; on failure the old value is kept.
    private fun calculateTopStatusBarHeight() {
        try {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val statusBarHeight = rect.top
            FrameUtils.STATUSBAR_HEIGHT = statusBarHeight
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews() {
        // extras!! throws if the activity starts without extras; a missing "image" gives an empty
        // path, and getInt gives 0 for a missing "type".
        imagePath = intent.extras!!.getString("image", "")
        currentOrientation = intent.extras!!.getInt("type")
        setSupportActionBar(toolBarSaveTemplate)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""
        supportActionBar!!.subtitle = ""
        toolBarSaveTemplate.title = ""
        toolBarSaveTemplate.subtitle = ""
        // Only registers a layout listener; the actual sizing runs after the first layout pass.
        updateLayout()
        shareListener()
        imageViewDownload.setOnClickListener(View.OnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        })
    }

    private fun shareListener() {
        // All four buttons share one timestamp, so a tap within 1000 ms of the last accepted tap
        // on any of them is dropped: a tap at 5000 ms blocks one at 5600 ms, but one at 6100 ms
        // goes through.
        imageViewWhatsApp.setOnClickListener(View.OnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            shareToWhatsApp(imageViewWhatsApp, imagePath)
        })
        imageViewInstagram.setOnClickListener(View.OnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            shareToInstagram(imageViewInstagram, imagePath)
        })
        imageViewFacebook.setOnClickListener(View.OnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            shareToFacebook(imageViewFacebook, "Facebook Share", imagePath)
        })
        imageViewShare.setOnClickListener(View.OnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            shareToAll(imageViewShare, imagePath)
        })
    }

    // Saves are counted only once the app-open count is positive; a negative stored count is reset
    // first, so -3 is stored as 1.
    private fun shareRateCount() {
        try {
            val appOpenCount = storeUserData.getInt(Utils.APP_OPEN_COUNT)
            if (appOpenCount > 0) {
                var saveImageCount = storeUserData.getInt(Utils.STORY_SAVED_COUNT)
                if (saveImageCount < 0) saveImageCount = 0
                storeUserData.setInt(Utils.STORY_SAVED_COUNT, ++saveImageCount)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSnackBar() {
        try {
            val snackbar = Snackbar.make(cardView_capture_save, "Birthday image saved.", Snackbar.LENGTH_LONG)
            snackbar.setActionTextColor(Color.YELLOW)
            snackbar.setAction("Check", object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The Check action broadcasts ACTION_SAVED, then ACTION_CHECK_COUNT, clears
                    // FrameUtils data, and returns to MainActivity with CLEAR_TOP before
                    // finishing.
                    val intent = Intent()
                    intent.action = Utils.ACTION_SAVED
                    sendBroadcast(intent)
                    val checkCountIntent = Intent()
                    checkCountIntent.action = Utils.ACTION_CHECK_COUNT
                    sendBroadcast(checkCountIntent)
                    snackbar.dismiss()
                    FrameUtils.clearData()
                    startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
            })
            snackbar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Must run after layout, otherwise the card reports a width and height of 0 and every size
    // below collapses.
    private fun updateDimens() {
        try {
            if (workspaceWidth <= 0) {
                workspaceWidth = cardView_capture_save.width
            }
            if (workspaceHeight <= 0) {
                workspaceHeight = cardView_capture_save.height
            }
            var width = workspaceWidth
            var height = workspaceHeight

            calculateTopStatusBarHeight()
            val cardParams = cardView_capture_save.layoutParams as FrameLayout.LayoutParams
            // Fit the card to the template's aspect ratio
            if (currentOrientation == Utils.ORIENTATION_SQUARE) {
                // Square keeps the measured width and derives the height; portrait keeps the
                // height and derives the width. toInt truncates, so a product of 562.5 becomes
                // 562.
                height = (width * Utils.SQUARE_RATIO).toInt()
            } else {
                width = (height * Utils.PORTRAIT_RATIO).toInt()
            }
            cardParams.width = width
            cardParams.height = height
            cardView_capture_save.layoutParams = cardParams
            cardView_capture_save.invalidate()
            // The frame takes the fitted size; the new params take effect on the next pass.
            FrameUtils.calculateFrameSize(width, height, "1", "1")
            // The cast to LinearLayout.LayoutParams throws if the parent is not a LinearLayout;
            // the outer catch would then skip the image load as well.
            val rl_main_images = findViewById<RelativeLayout>(R.id.main_images_layout_save)
            val rl_params = rl_main_images.layoutParams as LinearLayout.LayoutParams
            rl_params.width = FrameUtils.frameWidth
            rl_params.height = FrameUtils.frameHeight
            rl_main_images.layoutParams = rl_params
            try {
                val options = RequestOptions()
                // Disables Glide's disk cache, so the file at imagePath is decoded again and not
                // served from a stored copy.
                options.diskCacheStrategy(DiskCacheStrategy.NONE)
                Glide.with(activity)
                        .load(imagePath)
                        .apply(options)
                        .into(imageView_template_save)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun updateLayout() {

        try {
            layout_save.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so updateDimens runs only once, even though setting new layout
                    // params triggers another layout pass.
                    layout_save.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateDimens()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onDestroy() {
        // Releases the banner ad before the base class tears down.
        MyApplication.instance.facebookAdUtils.onDestroyBannerAd(layout_ad_banner)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_template)
        initViews()
        try {
            // The banner is requested only when a network is available; any error is only logged.
            if (Utils.isNetworkAvailable(activity)) {
                MyApplication.instance.facebookAdUtils.loadBannerAd(layout_ad_banner)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs on every onCreate, so each creation of this activity shows the snackbar and adds
        // one to the save count.
        showSnackBar()
        shareRateCount()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_save_template, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Same exit path as the snackbar's Check action, without the ACTION_SAVED broadcast.
            R.id.action_home -> {
                val intent = Intent()
                intent.action = Utils.ACTION_CHECK_COUNT
                sendBroadcast(intent)
                FrameUtils.clearData()
                startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


}
