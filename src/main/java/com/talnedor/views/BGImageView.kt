package com.talnedor.views

import android.content.Context
import android.os.Build
import androidx.appcompat.widget.AppCompatImageView

/**
 * A frame graphic: an image or a plain colour, with a touch ripple when it is clickable.
 */
class BGImageView(context: Context) : AppCompatImageView(context) {

    /**
     * Puts the theme's selectableItemBackground ripple over the view, or removes it. Views have a
     * foreground from API 23 on; below that nothing changes.
     */
    fun setRippleEnabled(enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        if (enabled) {
            val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            foreground = attributes.getDrawable(0)
            attributes.recycle()
        } else {
            foreground = null
        }
    }

    fun setBgColor(color: Int) {
        setBackgroundColor(color)
    }
}
