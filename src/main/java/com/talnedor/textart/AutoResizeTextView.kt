package com.talnedor.textart

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows its text at the size last set through setTextSize, shrunk as far as needed (never below
 * the minimum) for the text to fit the box inside the padding without breaking a word. The fit
 * is made at the next layout after the text, the size, the box or reAdjust asks for it.
 */
class AutoResizeTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var maxTextSize = textSize
    private var minTextSize = 0f
    private var needsResize = true
    private var isSizeCacheEnabled = true

    /**
     * Fitted sizes by text, box, size limits, typeface and line spacing.
     */
    private val sizeCache = HashMap<String, Float>()

    fun enableSizeCache(enable: Boolean) {
        isSizeCacheEnabled = enable
        sizeCache.clear()
    }

    /**
     * In scaled pixels, like setTextSize(Float).
     */
    fun setMinTextSize(minTextSize: Float) {
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize, resources.displayMetrics)
        reAdjust()
    }

    fun reAdjust() {
        needsResize = true
        requestLayout()
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        maxTextSize = textSize
        reAdjust()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        reAdjust()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left - compoundPaddingLeft - compoundPaddingRight
        val height = bottom - top - compoundPaddingTop - compoundPaddingBottom
        // Before the box has a size there is nothing to fit into.
        if ((changed || needsResize) && width > 0 && height > 0) {
            needsResize = false
            val text = text
            val key = "$text|$width|$height|$maxTextSize|$minTextSize|${paint.typeface}|$lineSpacingMultiplier|$lineSpacingExtra"
            val size = if (isSizeCacheEnabled) {
                sizeCache.getOrPut(key) { fittingSize(text, width, height) }
            } else {
                fittingSize(text, width, height)
            }
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * The largest size up to maxTextSize that fits, found by halving to within half a pixel; the
     * minimum when even that does not fit.
     */
    private fun fittingSize(text: CharSequence, width: Int, height: Int): Float {
        if (fits(text, maxTextSize, width, height)) {
            return maxTextSize
        }
        var low = minTextSize
        var high = maxTextSize
        while (high - low > 0.5f) {
            val middle = (low + high) / 2
            if (fits(text, middle, width, height)) {
                low = middle
            } else {
                high = middle
            }
        }
        return low
    }

    private fun fits(text: CharSequence, size: Float, width: Int, height: Int): Boolean {
        val textPaint = TextPaint(paint)
        textPaint.textSize = size
        @Suppress("DEPRECATION")
        val layout = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        return layout.height <= height && text.split(' ', '\n').all { textPaint.measureText(it) <= width }
    }
}
