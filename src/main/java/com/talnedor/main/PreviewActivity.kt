/*
 * Shows one image full screen, taken from a "path" string extra, and closes on almost any
 * interaction. onCreate hides the title, status and navigation bars before inflating the layout,
 * then wires up the image. A touch on the image finishes the activity, a touch elsewhere goes
 * back, and the navigation bar reappearing also goes back. When finishing, onPause swaps in a fade
 * transition.
 */
package com.talnedor.main

import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView

import com.talnedor.R

class PreviewActivity : BaseActivity() {

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// requestWindowFeature has to be called before setContentView, so the window setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
		window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)
		setContentView(R.layout.activity_preview)

		initViews()

		// Touches outside the window's bounds finish the activity.
		setFinishOnTouchOutside(true)

		onWindowFocusChanged(false)

		window.decorView
			.setOnSystemUiVisibilityChangeListener { visibility -> // Check whether the navigation bar is visible
				if (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0) {
					// Navigation bar is visible, leave the activity
					onBackPressed()
				}
			}
	}

	public override fun onDestroy() {
		super.onDestroy()
	}

	public override fun onStop() {
		super.onStop()
	}

	override fun onPause() {
		super.onPause()

		// The fade is applied only when the activity is leaving for good, so other pauses keep the
		// default animation.
		if (isFinishing) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
		}
	}

	private fun initViews() {
		try {
			// A missing extras bundle throws at !! and is caught below, leaving the image empty.
			findViewById<AppCompatImageView>(R.id.imageView_large).setImageURI(
				Uri.parse(
					intent.extras!!.getString(
						"path"
					)
				)
			)
			findViewById<AppCompatImageView>(R.id.imageView_large).isSelected = true
			findViewById<AppCompatImageView>(R.id.imageView_large).isClickable = true
			findViewById<AppCompatImageView>(R.id.imageView_large)
				.setOnTouchListener { v, event ->
					// Zkontrolujeme jestli uživatel uchopil screen
					if (event.action == MotionEvent.ACTION_DOWN) {
						finish()
					}
					// Returning false leaves the event to the view's own handling.
					false
				}

			// Click the image when it gains focus
			findViewById<AppCompatImageView>(R.id.imageView_large)
				.onFocusChangeListener =
					View.OnFocusChangeListener { v, hasFocus ->
						if (hasFocus) {
							v.performClick()
						}
					}
		} catch (e: Exception) {
		e.printStackTrace()
		}
	}

	override fun onBackPressed() {
		// Back is routed through the dispatcher so that any registered callbacks run first.
		onBackPressedDispatcher.onBackPressed()
	}

	/**
	 * Any touch that reaches the activity, meaning one not consumed by the image, triggers back
	 * before the default handling.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		onBackPressed()

		return super.onTouchEvent(event)
	}
}
