/*
 * An image view that draws its drawable through a matrix, scaled to cover its bounds, with
 * one-finger panning and two-finger pinch zoom, and optional clipping of the image to a mask
 * shape. Layout in setFrame computes the cover scale and keeps it as the zoom floor. Touch events
 * then post translations and scales onto mMatrix, and each pan or pinch step ends in cutting,
 * which clamps the translation so the image keeps covering the view. A GestureDetector gets the
 * first look at each touch and forwards its callbacks to an optional ImageTouchListener. onDraw
 * composites the drawable through the tinted mask when one is set.
 */
package com.talnedor.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.talnedor.utils.FrameUtils

class ScaleImageView : AppCompatImageView, View.OnTouchListener, View.OnDragListener {

    /**
     * Tinted copy made by setMaskBitmap; its alpha decides where onDraw lets the image show.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Read from the drawable in initialize, and only when a drawable exists; setFrame divides by
     * these.
     */
    private var mIntrinsicWidth: Int = 0
    private var mIntrinsicHeight: Int = 0
    /**
     * Working matrix that every zoom and pan acts on before it is assigned to imageMatrix;
     * initialize replaces it with an identity matrix.
     */
    lateinit private var mMatrix: Matrix
    private var isTouching = false
    /**
     * Last single-pointer position, truncated to whole pixels, used for pan deltas.
     */
    private var mPrevMoveX: Int = 0
    private var mPrevMoveY: Int = 0
    /**
     * Zoom floor, set in setFrame to the cover scale.
     */
    private var mMinScale: Float = 0f
    private var mScale: Float = 0f
    /**
     * Upper bound on the matrix scale, enforced only when a zoom factor is at least 1.
     */
    private val MAX_SCALE = 6.0f
    /**
     * View size captured in setFrame; zero until setFrame has run for this view.
     */
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    /**
     * Set on a two-pointer down event and cleared only on an up event whose pointer count is 1.
     */
    private var isScaling: Boolean = false
    private var mPrevDistance: Float = 0f
    /**
     * Scratch buffer reused by every getMatrixValue call.
     */
    private val mMatrixValues = FloatArray(9)
    lateinit var mContext: Context
    private var imageTouchListener: ImageTouchListener? = null
    private var mDetector: GestureDetector? = null

    constructor(context: Context) : super(context, null, 0) {
        this.mContext = context
        initialize()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr, 0) {
        this.mContext = context
        initialize()
    }

    /**
     * Used to normalise pinch distance changes. For a 1080x1920 view, 1166400 + 3686400 = 4852800,
     * whose square root is about 2202.9.
     */
    private fun viewDiagonal(): Float {
        val scale = mWidth * mWidth + mHeight * mHeight
        return Math.sqrt(scale.toDouble()).toFloat()
    }

    /**
     * Called from both constructors and again from setImageBitmap and setImageResource, so each
     * new image starts from a fresh identity matrix. Touch and drag listeners are registered only
     * when a drawable is present.
     */
    private fun initialize() {
        scaleType = ImageView.ScaleType.MATRIX
        mMatrix = Matrix()
        if (drawable != null) {
            mIntrinsicWidth = drawable.intrinsicWidth
            mIntrinsicHeight = drawable.intrinsicHeight
            setOnTouchListener(this)
            setOnDragListener(this)
        }
        // onDown's return value is what the detector reports for a down event. If the listener
        // answers true there, onTouchEvent returns before it records the pan start point.
        mDetector = GestureDetector(mContext, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                imageTouchListener?.onClick(e)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                super.onLongPress(e)
                imageTouchListener?.onLongPressed(this@ScaleImageView, e)
            }

            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                imageTouchListener?.onFling(e1, e2, velocityX, velocityY)
                return super.onFling(e1, e2, velocityX, velocityY)
            }

            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                imageTouchListener?.onScrolled(e1, e2, distanceX, distanceY)
                return super.onScroll(e1, e2, distanceX, distanceY)
            }

            override fun onDown(e: MotionEvent): Boolean {
                return imageTouchListener?.onTouch(this@ScaleImageView, e) ?: false
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                imageTouchListener?.onDoubleTapped(e)
                return super.onDoubleTap(e)
            }
        })
    }

    /**
     * Euclidean distance between (x0, y0) and (x1, y1); both x values come first, then both y
     * values.
     */
    private fun pointerDistance(x0: Float, x1: Float, y0: Float, y1: Float): Float {
        val x = x0 - x1
        val y = y0 - y1
        val scale = x * x + y * y
        return Math.sqrt(scale.toDouble()).toFloat()
    }

    fun getMatrixValue(matrix: Matrix?, valueIndex: Int): Float {
        matrix!!.getValues(mMatrixValues)
        return mMatrixValues[valueIndex]
    }

    // Keeps the scaled image covering the view and centers it along an axis where it is smaller than the view.
    fun cutting() {
        // Displayed size uses the X scale for both axes, truncated to whole pixels.
        val width = (mIntrinsicWidth * getMScale()).toInt()
        val height = (mIntrinsicHeight * getMScale()).toInt()
        // Allowed tx range is [-(width - mWidth), 0]. With width 1500 and mWidth 1080, a tx of
        // -500 is shifted by 80 to -420.
        if (getMTranslateX() < -(width - mWidth)) {
            mMatrix.postTranslate(-(getMTranslateX() + width - mWidth), 0.0f)
        }
        if (getMTranslateX() > 0) {
            mMatrix.postTranslate(-getMTranslateX(), 0.0f)
        }
        if (getMTranslateY() < -(height - mHeight)) {
            mMatrix.postTranslate(0.0f, -(getMTranslateY() + height - mHeight))
        }
        if (getMTranslateY() > 0) {
            mMatrix.postTranslate(0.0f, -getMTranslateY())
        }
        // For an image narrower than the view, the two clamps above push tx to 0. For example,
        // width 900 in a 1080 view gives tx 180, then 0, then this adds 90, centering it.
        if (width < mWidth) {
            mMatrix.postTranslate(((mWidth - width) / 2).toFloat(), 0.0f)
        }
        if (height < mHeight) {
            mMatrix.postTranslate(0.0f, ((mHeight - height) / 2).toFloat())
        }
        imageMatrix = mMatrix
    }

    /**
     * Mirrors the bitmap into a new one and passes it to super.setImageBitmap. That call bypasses
     * this class's override, so initialize and setFrame do not rerun and the current matrix is
     * kept. A drawable that is not a BitmapDrawable makes the cast throw; the exception is caught
     * and printed.
     */
    public fun flipHorizontal() {
        try {
            val bitmap = (drawable as BitmapDrawable).bitmap
            val flipMatrix = Matrix()
            flipMatrix.preScale(-1f, 1f)
            super.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, flipMatrix, true))
            cutting()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Same as flipHorizontal, mirrored top to bottom.
     */
    public fun flipVertical() {
        try {
            val bitmap = (drawable as BitmapDrawable).bitmap
            val flipMatrix = Matrix()
            flipMatrix.preScale(1f, -1f)
            super.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, flipMatrix, true))
            cutting()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Every scale posted in this class uses equal x and y factors, so the X entry stands for both
     * axes.
     */
    public fun getMScale(): Float {
        return getMatrixValue(mMatrix, Matrix.MSCALE_X)
    }

    public fun getMTranslateX(): Float {
        return getMatrixValue(mMatrix, Matrix.MTRANS_X)
    }

    public fun getMTranslateY(): Float {
        return getMatrixValue(mMatrix, Matrix.MTRANS_Y)
    }

    /**
     * Requires setImageTouchListener to have been called before any drag arrives.
     */
    override fun onDrag(view: View, dragEvent: DragEvent): Boolean {
        imageTouchListener!!.onDragged(view, dragEvent)
        return true
    }

    /**
     * With both a mask and a drawable, the mask is drawn stretched over the view into an offscreen
     * layer. The image is then drawn in SRC_IN mode, so it appears only where the mask has alpha.
     */
    override fun onDraw(canvas: Canvas) {

        val width = (width).toFloat()
        val height = (height).toFloat()
        val rectF = RectF(0.0f, 0.0f, width, height)

        val drawable = drawable
        val maskBitmap = this.maskBitmap

        if (maskBitmap != null && drawable != null) {
            val paint = (drawable as BitmapDrawable).paint
            // The separate layer makes SRC_IN combine with the mask alone, not with whatever lies
            // beneath the view.
            val saveCount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG)
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = Color.WHITE
            canvas.drawBitmap(maskBitmap, Rect(0, 0, maskBitmap.width, maskBitmap.height),
                    rectF, paint)
            // This paint belongs to the drawable and is used for its later draws, so the previous
            // transfer mode is put back after drawing.
            val prevMode = paint.xfermode
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            super.onDraw(canvas)
            paint.xfermode = prevMode
            canvas.restoreToCount(saveCount)
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * Runs the base View touch handling. If that reports the event handled, View dispatch skips
     * the onTouchEvent override below.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return super.onTouchEvent(motionEvent)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mDetector?.onTouchEvent(event) == true) {
            return true
        }
        val pointerCount = event.pointerCount
        // The second pointer's down/up also arrive with pointer index 1 encoded in the action.
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // Example: with a 2202.9 diagonal and fingers spreading by 110 px, scale ≈ 0.05,
                // so the view zooms by about 1.1025 around its center.
                if (pointerCount >= 2 && isScaling) {
                    val distance = pointerDistance(event.getX(0), event.getX(1), event.getY(0), event.getY(1))
                    val scale = (distance - mPrevDistance) / viewDiagonal()
                    mPrevDistance = distance
                    zoomTo((1 + scale) * (1 + scale), mWidth / 2, mHeight / 2)
                    cutting()
                } else if (!isScaling) {
                    // dx is previous minus current, so translating by -dx moves the image with the
                    // finger.
                    var dx = (mPrevMoveX - event.x.toInt()).toFloat()
                    var dy = (mPrevMoveY - event.y.toInt()).toFloat()
                    mPrevMoveX = event.x.toInt()
                    mPrevMoveY = event.y.toInt()
                    mMatrix.postTranslate(-dx, -dy)
                    cutting()
                }
            }
            // Matches pointer-up for pointer index 0 or 1. The count still includes the lifting
            // finger, so isScaling stays true until the final ACTION_UP. While one finger remains
            // after a pinch, moves neither pan nor zoom.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) -> {
                if (event.pointerCount <= 1) {
                    isScaling = false
                }
            }
            // Records the baseline for a pinch or a pan. The block that follows then sees a zero
            // delta, so zoomTo(1) and the pan step change nothing, and only cutting is reapplied.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) -> {
                if (pointerCount >= 2) {
                    mPrevDistance = pointerDistance(event.getX(0), event.getX(1), event.getY(0), event.getY(1))
                    isScaling = true
                } else {
                    mPrevMoveX = event.x.toInt()
                    mPrevMoveY = event.y.toInt()
                }
                if (pointerCount >= 2 && isScaling) {
                    val distance = pointerDistance(event.getX(0), event.getX(1), event.getY(0), event.getY(1))
                    val scale = (distance - mPrevDistance) / viewDiagonal()
                    mPrevDistance = distance
                    zoomTo((1 + scale) * (1 + scale), mWidth / 2, mHeight / 2)
                    cutting()
                } else if (!isScaling) {
                    val dx = (mPrevMoveX - event.x.toInt()).toFloat()
                    val dy = (mPrevMoveY - event.y.toInt()).toFloat()
                    mPrevMoveX = event.x.toInt()
                    mPrevMoveY = event.y.toInt()
                    mMatrix.postTranslate(-dx, -dy)
                    cutting()
                }
            }
        }
        return true
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // The view's tag must be integer text, because toInt throws otherwise. Only the view whose
        // tag equals FrameUtils.SELECTED_INDEX gets its matrix refit.
        if (FrameUtils.SELECTED_INDEX != this.tag.toString().toInt())
            return super.setFrame(l, t, r, b)
        mWidth = r - l
        mHeight = b - t
        var x: Int = 0
        var y: Int
        mMatrix.reset()
        // Cover fit. With a 1080x1920 view and a 1000x1000 image, 1.08 gives height 1080 < 1920,
        // so the scale becomes 1.92 and x = (1080 - 1920) / 2 = -420.
        mScale = mWidth.toFloat() / mIntrinsicWidth.toFloat()
        if (mIntrinsicHeight * mScale < mHeight) {
            mScale = mHeight.toFloat() / mIntrinsicHeight.toFloat()
            mMatrix.postScale(mScale, mScale)
            x = ((mWidth - mIntrinsicWidth * mScale) / 2).toInt()
            y = 0
        } else {
            mMatrix.postScale(mScale, mScale)
            y = ((mHeight - mIntrinsicHeight * mScale) / 2).toInt()
        }
        mMatrix.postTranslate(x.toFloat(), y.toFloat())
        imageMatrix = mMatrix
        // The cover scale becomes the zoom floor, so pinching never shrinks the image below the
        // view. zoomTo takes a factor relative to the current scale, which already is mMinScale.
        mMinScale = mScale
        zoomTo(mMinScale / getMScale(), mWidth / 2, mHeight / 2)
        cutting()
        return super.setFrame(l, t, r, b)
    }

    /**
     * Order matters: super installs the drawable, initialize reads its size and resets the matrix,
     * and setFrame refits it to the current bounds. setFrame overwrites mScale when the tag
     * matches.
     */
    public override fun setImageBitmap(bm: Bitmap?) {
        scaleType = ImageView.ScaleType.MATRIX
        super.setImageBitmap(bm)
        mScale = 1.0f
        initialize()
        setFrame(left, top, right, bottom)
    }

    /**
     * Only reinitializes; unlike setImageBitmap, it does not call setFrame here.
     */
    public override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        initialize()
    }

    public fun setImageTouchListener(imageTouchListener: ImageTouchListener) {
        this.imageTouchListener = imageTouchListener
    }

    public fun setMaskBitmap(bitmap: Bitmap) {
        this.maskBitmap = tintImage(bitmap, Color.parseColor("#e5e5e5"))
        invalidate()
    }

    /**
     * SRC_IN keeps each source pixel's alpha and replaces its color, so the result is the mask's
     * shape in one flat color, as a new ARGB_8888 bitmap of the same size.
     */
    fun tintImage(bitmap: Bitmap, color: Int): Bitmap {
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        val bitmapResult = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapResult)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return bitmapResult
    }

    /**
     * Clamps the factor so the resulting scale stays at or above mMinScale and, when growing, at
     * or below MAX_SCALE. For example, at scale 5 a factor of 1.5 becomes 1.2, giving 6. The first
     * translation keeps the view center fixed; for W = 1080 and k = 2 it shifts by -540, so point
     * 540 maps to 1080 - 540 = 540.
     */
    fun zoomTo(scale: Float, x: Int, y: Int) {
        var zoomScale = scale
        if (getMScale() * scale < mMinScale) {
            zoomScale = mMinScale / getMScale()
        }
        if (scale >= 1) {
            if (getMScale() * scale > MAX_SCALE) {
                zoomScale = MAX_SCALE / getMScale()
            }
        }
        mMatrix.postScale(zoomScale, zoomScale)
        mMatrix.postTranslate(-(mWidth * zoomScale - mWidth) / 2, -(mHeight * zoomScale - mHeight) / 2)
        mMatrix.postTranslate(-(x - mWidth / 2) * zoomScale, 0f)
        mMatrix.postTranslate(0f, -(y - mHeight / 2) * zoomScale)
        imageMatrix = mMatrix
    }

    /**
     * Callbacks forwarded from the gesture detector and the drag listener; onTouch's result
     * becomes the detector's onDown result.
     */
    interface ImageTouchListener {
        fun onClick(motionEvent: MotionEvent)
        fun onDoubleTapped(motionEvent: MotionEvent)
        fun onLongPressed(view: View, motionEvent: MotionEvent)
        fun onScrolled(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float)
        fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float)
        fun onDragged(view: View, dragEvent: DragEvent)
        fun onTouch(view: View, motionEvent: MotionEvent): Boolean
    }

    /**
     * Same clamps as zoomTo, but scaling is about the view's top-left corner, with only the (x -
     * W/2) offset added. It does not call cutting, so the image may stop covering the view.
     */
    public fun zoomFromOrigin(scale: Float, x: Int, y: Int) {
        var scale = scale
        if (getMScale() * scale < mMinScale) {
            scale = mMinScale / getMScale()
        }
        if (scale >= 1) {
            if (getMScale() * scale > MAX_SCALE) {
                scale = MAX_SCALE / getMScale()
            }
        }
        mMatrix.postScale(scale, scale)
        mMatrix.postTranslate(-(x - mWidth / 2) * scale, 0f)
        mMatrix.postTranslate(0f, -(y - mHeight / 2) * scale)
        imageMatrix = mMatrix
    }
}
