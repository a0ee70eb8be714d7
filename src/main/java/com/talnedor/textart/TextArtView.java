/*
 * A text sticker that the user can drag, resize and rotate inside a container. It is a
 * RelativeLayout that inflates its own text view and handle buttons, and it places itself with
 * RelativeLayout margins. Separate inner touch listeners serve the overlay (drag, snapping to the
 * centre, taps), the zoom handle (resize), the rotate handle (rotation) and the close button
 * (removal). These listeners share the outer fields centerX/centerY and the start size, margin and
 * rotation fields. Each gesture's DOWN event records its baseline, and the MOVE events that follow
 * read it. The listeners call the ViewChangeListener and EditListener and read
 * getTag().toString(), so both listeners and a tag must be set before the first touch.
 */
package com.talnedor.textart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnedor.R;

/**
 * The constructor assigns artLayout to this view itself. Margin, size and rotation changes made
 * through artLayout therefore move the whole sticker, handles included.
 */
public class TextArtView extends RelativeLayout {
    /**
     * Bounds that TextViewScaleListener clamps mScaleFactor to after each scale step.
     */
    public static final float MAX_SCALE_FACTOR = 100.0f;
    public static final float MIN_SCALE_FACTOR = 0.1f;
    public int startHeight;
    public int startWidth;
    public Activity activity;
    public int bottomHeight = 0;
    /**
     * Per-gesture anchor whose meaning depends on the listener. For the zoom handle it is the raw
     * down point. For the rotate handle it is the down vector from the pivot. For a drag it is the
     * offset between the finger and the left/top margin.
     */
    public int centerX;
    public int centerY;
    public boolean frozen = false;
    public String fontName = "";
    /**
     * A pair of ints that is stored and returned unchanged by the font selection accessors.
     */
    public int[] fontSelectionIndex = new int[2];
    public FrameLayout frameBaseline;
    public ImageButton closeButton;
    public EditListener editListener;
    public ImageButton editButton;
    public GestureDetector mTapDetector;
    public LayoutInflater mInflater;
    public int mIndex = 0;
    public float mOriginalFontSize;
    /**
     * Starts at the minimum (0.1) and changes only in TextViewScaleListener.onScale.
     */
    public float mScaleFactor = MIN_SCALE_FACTOR;
    public boolean mFullZoom = false;
    public ScaleGestureDetector mScaleDetector;
    /**
     * The view centre in parent coordinates, recomputed from the margins on each rotate-handle
     * DOWN.
     */
    public int pivotX;
    public int pivotY;
    /**
     * Margins and rotation captured when a gesture starts, so MOVE events compute from a fixed
     * baseline instead of adding up small steps.
     */
    public float startLeftMargin;
    public float startTopMargin;
    public float startRotation;
    public ViewChangeListener viewChangeListener;
    public RelativeLayout artLayout;
    public RelativeLayout parentLayout;
    public ImageButton rotateButton;
    public AutoResizeTextView textViewArt;
    public int textColor = 0;
    /**
     * 0 is start, 1 is centre and 2 is end, as mapped in setTextGravityIndex. setTextGravity does
     * not update it.
     */
    public int textGravityIndex = 1;
    public RelativeLayout viewContainer;

    public ImageView outRing;

    public ImageButton zoomButton;
    /**
     * Raw slider progress values that the getters return. The values actually applied are derived
     * in setLetterSpacing and setLineSpacing.
     */
    public int letterSpacing = 0;
    public int lineSpacing = 0;
    public boolean isTouchEnabled = false;
    public Typeface typeface = null;
    public ImageView overlayView;

    /**
     * Resize handle listener. It grows or shrinks the view's width and height symmetrically about
     * its centre by moving the margins by the same offset.
     */
    class ScaleListener implements View.OnTouchListener {
        public ScaleListener() {
        }

        @SuppressLint({"NewApi"})
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the handle itself moves as the view resizes,
            // so view-local coordinates would shift under the finger.
            int X = (int) event.getRawX();
            int Y = (int) event.getRawY();
            // The parent is looked up again on every event and is expected to be a RelativeLayout.
            TextArtView.this.parentLayout = (RelativeLayout) TextArtView.this.getParent();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) TextArtView.this.artLayout.getLayoutParams();
            switch (event.getAction()) {
                // The down point, the size and the margins become the baseline. Every later MOVE
                // recomputes from them.
                case MotionEvent.ACTION_DOWN:
                    TextArtView.this.centerX = X;
                    TextArtView.this.centerY = Y;
                    TextArtView.this.startWidth = TextArtView.this.artLayout.getWidth();
                    TextArtView.this.startHeight = TextArtView.this.artLayout.getHeight();
                    TextArtView.this.startLeftMargin = params.leftMargin;
                    TextArtView.this.startTopMargin = params.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Angle of the finger's displacement from the down point, normalised to
                    // 0..360. For example, atan2(-10, -10) gives -135, which becomes 225.
                    float nowAngle = (float) Math.toDegrees(Math.atan2(Y - TextArtView.this.centerY, X - TextArtView.this.centerX));
                    float positiveAngle = nowAngle < 0.0f ? nowAngle + 360.0f : nowAngle;
                    Log.d("rot", "BA: " + TextArtView.this.artLayout.getRotation() + " CA:" + positiveAngle);
                    double distance = Math.sqrt(((X - TextArtView.this.centerX) * (X - TextArtView.this.centerX)) + ((Y - TextArtView.this.centerY) * (Y - TextArtView.this.centerY)));
                    // Subtracting the view's rotation projects the drag onto the view's own x
                    // axis. For example, at rotation 90 a 50 px drag straight down has a relative
                    // angle of 0, so xOff is 50 and the width grows.
                    int xOff = (int) (Math.cos(Math.toRadians(positiveAngle - TextArtView.this.artLayout.getRotation())) * distance);
                    // yOff uses the same relative angle, but scales it by the length of the vector
                    // formed by xOff and the vertical finger delta.
                    int yOff = (int) (Math.sin(Math.toRadians(positiveAngle - TextArtView.this.artLayout.getRotation())) * Math.sqrt((xOff * xOff) + ((Y - TextArtView.this.centerY) * (Y - TextArtView.this.centerY))));
                    // The offset is doubled because the left or top margin also moves back by the
                    // offset. With startWidth 300 and xOff 20, the width becomes 340 and
                    // leftMargin becomes start minus 20, so the centre stays put.
                    int width = (xOff * 2) + TextArtView.this.startWidth;
                    int height = (yOff * 2) + TextArtView.this.startHeight;
                    // A new width is accepted only between 100 px and 1.5 times the parent width
                    // (1620 for a 1080 px parent), and only while the text size is at least 10 px.
                    // Otherwise the width and left margin keep their previous values. The two axes
                    // are checked independently.
                    if (width <= TextArtView.this.parentLayout.getWidth() + (TextArtView.this.parentLayout.getWidth() / 2) && TextArtView.this.textViewArt.getTextSize() >= 10.0d && width > 100) {
                        params.width = width;
                        params.leftMargin = (int) (TextArtView.this.startLeftMargin - xOff);
                    }
                    // The same rule applies vertically, with a 90 px minimum height.
                    if (height <= TextArtView.this.parentLayout.getHeight() + (TextArtView.this.parentLayout.getHeight() / 2) && TextArtView.this.textViewArt.getTextSize() >= 10.0d && height > 90) {
                        params.height = height;
                        params.topMargin = (int) (TextArtView.this.startTopMargin - yOff);
                    }
                    TextArtView.this.artLayout.setLayoutParams(params);
                    break;
            }
            TextArtView.this.artLayout.invalidate();
            return false;
        }
    }

    /**
     * Rotate handle listener. It turns the view about its centre by the angle the finger sweeps
     * around that centre since DOWN.
     */
    class RotationListener implements View.OnTouchListener {
        public int x = 0;
        public int y = 0;
        public int[] location = new int[2];

        public RotationListener() {
        }

        @SuppressLint({"NewApi"})
        public boolean onTouch(View v, MotionEvent event) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) TextArtView.this.artLayout.getLayoutParams();
            TextArtView.this.parentLayout = (RelativeLayout) TextArtView.this.getParent();
            // The raw touch point is converted into parent coordinates so it can be compared with
            // the margin-based pivot.
            TextArtView.this.parentLayout.getLocationOnScreen(this.location);
            this.x = ((int) event.getRawX()) - this.location[0];
            this.y = ((int) event.getRawY()) - this.location[1];
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    TextArtView.this.startRotation = TextArtView.this.artLayout.getRotation();
                    TextArtView.this.pivotX = (params.leftMargin + (TextArtView.this.getWidth() / 2));
                    TextArtView.this.pivotY = (params.topMargin + (TextArtView.this.getHeight() / 2));
                    // Y is flipped (pivot minus touch), so the stored down vector uses
                    // upward-positive math axes.
                    TextArtView.this.centerX = this.x - TextArtView.this.pivotX;
                    TextArtView.this.centerY = TextArtView.this.pivotY - this.y;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger always hides the baseline guide.
                    TextArtView.this.frameBaseline.setVisibility(GONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Because both vectors use flipped y, the down angle minus the current angle
                    // is positive for clockwise motion, as View.setRotation expects. For example,
                    // a down vector pointing right (0°) and a finger directly below the pivot
                    // (-90°) give 90.
                    double radians = Math.atan2(TextArtView.this.pivotY - this.y, this.x - TextArtView.this.pivotX);
                    double atan2 = Math.atan2(TextArtView.this.centerY, TextArtView.this.centerX);
                    int angle = (int) (Math.toDegrees(atan2) - Math.toDegrees(radians));
                    // A negative angle is moved into 0..359 before it is added to the start
                    // rotation. The sum is then wrapped, so a start of 300 plus 90 gives 30.
                    if (angle < 0) {
                        angle += 360;
                    }
                    TextArtView.this.artLayout.setRotation((TextArtView.this.startRotation + angle) % 360.0f);
                    // The baseline guide is only shown at right angles
                    if (TextArtView.this.artLayout.getRotation() == 0.0f || TextArtView.this.artLayout.getRotation() == 90.0f || TextArtView.this.artLayout.getRotation() == 180.0f || TextArtView.this.artLayout.getRotation() == 270.0f || TextArtView.this.artLayout.getRotation() == 360.0f) {
                        TextArtView.this.frameBaseline.setVisibility(VISIBLE);
                        break;
                    } else {
                        TextArtView.this.frameBaseline.setVisibility(GONE);
                        break;
                    }
            }
            TextArtView.this.artLayout.invalidate();
            TextArtView.this.artLayout.setEnabled(true);
            // Returning true keeps this listener receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Overlay listener. It drags the view by its margins, snaps it to the container centre,
     * records two-finger start data, and forwards every event to a GestureDetector for taps.
     */
    class OverlayTouchListener implements View.OnTouchListener {
        public static final int DRAG = 1;
        public static final int NONE = 0;
        public static final int ZOOM = 2;
        public PointF start = new PointF();
        public PointF mid = new PointF();
        public float oldDist = 1.0f, newDist = 1.0f, deltaX;
        public int mode = 0;
        /**
         * Snap state per axis. lastSnapX/lastSnapY hold the raw coordinate where the snap last
         * held, and 0 means no snap is recorded.
         */
        public boolean snappedX = false, snappedY = false;
        public float newRot = 0.0F;

        public float[] lastEvent = null;
        public int pivotX = 0;
        public int pivotY = 0;
        public float baseX1, baseY1, baseX2, baseY2;
        public Matrix matrix = new Matrix();
        public Matrix savedMatrix = new Matrix();
        public final GestureDetector gestureDetector;
        public int lastX;
        public int lastY;

        public int lastSnapX = 0;
        public int lastSnapY = 0;

        public OverlayTouchListener() {
            // This uses the outer activity field, which the constructor sets before creating this
            // listener.
            gestureDetector = new GestureDetector(TextArtView.this.activity, new ClickGesture());
        }

        /**
         * Distance between pointers 0 and 1. The event must carry at least two pointers.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt((x * x) + (y * y));
        }

        /**
         * Overwrites whatever point held with the midpoint of pointers 0 and 1, in the view's
         * local coordinates.
         */
        private void midPoint(PointF point, MotionEvent event) {
            point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
        }

        /**
         * Angle in degrees of the line from pointer 1 to pointer 0.
         */
        private float rotation(MotionEvent event) {
            return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
        }

        public boolean onTouch(View v, MotionEvent event) {
            TextArtView.this.parentLayout = (RelativeLayout) TextArtView.this.getParent();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) TextArtView.this.artLayout.getLayoutParams();
            // Masking with MotionEvent.ACTION_MASK strips the pointer index, so the second
            // finger's ACTION_POINTER_DOWN and ACTION_POINTER_UP reach their own cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // The grab offset is stored as raw position minus margin, so MOVE can set margin =
                // raw - offset and keep the finger on the same spot. With raw x 400 and leftMargin
                // 250 the offset is 150, and a move to 460 gives a margin of 310.
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    snappedX = false;
                    snappedY = false;
                    lastSnapX = 0;
                    lastSnapY = 0;
                    TextArtView.this.parentLayout = (RelativeLayout) TextArtView.this.getParent();
                    TextArtView.this.artLayout.performClick();
                    // Reports the press as a non-tap change, with raw screen coordinates, before
                    // the handles are shown.
                    TextArtView.this.viewChangeListener.onViewChanged(TextArtView.this, TextArtView.this.getTag().toString(), lastX, lastY, false);
                    TextArtView.this.visibleAll();
                    // Raises the sticker above its sibling views in the parent.
                    TextArtView.this.artLayout.bringToFront();
                    TextArtView.this.centerX = lastX - params.leftMargin;
                    TextArtView.this.centerY = lastY - params.topMargin;
                    break;
                case MotionEvent.ACTION_UP:
                    snappedX = false;
                    snappedY = false;
                    lastSnapY = 0;
                    lastSnapX = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // The new left margin must be above -(2·width)/6 and below the parent width
                    // minus width/6. For width 300 (integer division) that is above -100 and below
                    // the parent width minus 50. The view can thus hang partly off either edge.
                    if (lastX - TextArtView.this.centerX > (-(TextArtView.this.artLayout.getWidth() * 2)) / 6 && lastX - TextArtView.this.centerX < TextArtView.this.parentLayout.getWidth() - TextArtView.this.artLayout.getWidth() / 6) {
                        // While snapped, moves of 3 px or less from the snap point leave the
                        // margin alone.
                        if (snappedX) {
                            if (Math.abs(lastSnapX - lastX) > 3) {
                                snappedX = false;
                                lastSnapX = 0;
                                // An extra limit keeps the left margin more than 150 px inside the
                                // container's right edge.
                                if (lastX - TextArtView.this.centerX < TextArtView.this.viewContainer.getWidth() - 150) {
                                    params.leftMargin = lastX - TextArtView.this.centerX;
                                }
                            } else {
                                // Re-anchoring the offset while the view is held keeps it from
                                // jumping when the finger finally leaves the snap zone.
                                TextArtView.this.centerX = lastX - params.leftMargin;
                            }
                        } else if (lastX - TextArtView.this.centerX < TextArtView.this.viewContainer.getWidth() - 150) {
                            params.leftMargin = lastX - TextArtView.this.centerX;
                        }
                    }
                    // The vertical bounds and snap hold mirror the horizontal ones, with a 70 px
                    // limit from the container bottom.
                    if (lastY - TextArtView.this.centerY > (-(TextArtView.this.artLayout.getHeight() * 2)) / 6 && lastY - TextArtView.this.centerY < TextArtView.this.parentLayout.getHeight() - TextArtView.this.artLayout.getHeight() / 6) {
                        if (snappedY) {
                            if (Math.abs(lastSnapY - lastY) > 3) {
                                snappedY = false;
                                lastSnapY = 0;
                                if (lastY - TextArtView.this.centerY < TextArtView.this.viewContainer.getHeight() - 70) {
                                    params.topMargin = lastY - TextArtView.this.centerY;
                                }
                            } else {
                                TextArtView.this.centerY = lastY - params.topMargin;
                            }
                        } else if (lastY - TextArtView.this.centerY < TextArtView.this.viewContainer.getHeight() - 70) {
                            params.topMargin = lastY - TextArtView.this.centerY;
                        }
                    }
                    // Negative right and bottom margins keep RelativeLayout from shrinking the
                    // fixed size when the view is pushed toward the parent's right or bottom edge.
                    params.rightMargin = -500;
                    params.bottomMargin = -50;
                    // Snap to the container's horizontal centre
                    int containerCenterX = TextArtView.this.viewContainer.getWidth() / 2;
                    // getX() still reflects the last laid-out position, because the new params
                    // apply at the next layout. The centre check allows ±3 px: with a 1080 px
                    // container, the snap holds when getX() + 4 + width/2 is between 537 and 543.
                    if (TextArtView.this.getX() + 4.0f + (TextArtView.this.getWidth() / 2) < containerCenterX - 3 || TextArtView.this.getX() + 4.0f + (TextArtView.this.getWidth() / 2) > containerCenterX + 3) {
                        snappedX = false;
                    } else {
                        snappedX = true;
                        // Only on entering the snap (no recorded snap point) is the offset
                        // re-anchored and the calling thread paused for 50 ms, which gives a brief
                        // hold at the centre.
                        if (lastSnapX <= 0) {
                            TextArtView.this.centerX = lastX - params.leftMargin;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        lastSnapX = lastX;
                    }
                    // Snap to the container's vertical centre
                    int containerCenterY = TextArtView.this.viewContainer.getHeight() / 2;
                    if (TextArtView.this.getY() + 4.0f + (TextArtView.this.getHeight() / 2) < containerCenterY - 3 || TextArtView.this.getY() + 4.0f + (TextArtView.this.getHeight() / 2) > containerCenterY + 3) {
                        snappedY = false;
                    } else {
                        snappedY = true;
                        if (lastSnapY <= 0) {
                            TextArtView.this.centerY = lastY - params.topMargin;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        lastSnapY = lastY;
                    }
                    // Horizontal and vertical results are applied together in one layout pass.
                    TextArtView.this.artLayout.setLayoutParams(params);
                    break;
                // When a second finger lands, its midpoint, the view size, the margins and both
                // pointer positions are recorded. ZOOM mode starts only if the fingers are more
                // than 50 px apart.
                case MotionEvent.ACTION_POINTER_DOWN:
                    PointF point = new PointF(lastX, lastY);
                    midPoint(point, event);
                    TextArtView.this.centerX = (int) point.x;
                    TextArtView.this.centerY = (int) point.y;
                    TextArtView.this.startWidth = TextArtView.this.artLayout.getWidth();
                    TextArtView.this.startHeight = TextArtView.this.artLayout.getHeight();
                    TextArtView.this.startLeftMargin = params.leftMargin;
                    TextArtView.this.startTopMargin = params.topMargin;
                    baseX1 = event.getX(0);
                    baseY1 = event.getY(0);
                    baseX2 = event.getX(1);
                    baseY2 = event.getY(1);
                    oldDist = spacing(event);
                    if (oldDist > 50f) {
                        mode = ZOOM;
                    }
                    break;
                // Clears the two-finger state. The drag offset is rebased from
                // event.getRawX/getRawY (pointer index 0), so the remaining finger continues
                // dragging from the current margins.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    newDist = 1;
                    oldDist = 1;
                    lastEvent = null;
                    TextArtView.this.centerX = (int) (event.getRawX() - params.leftMargin);
                    TextArtView.this.centerY = (int) (event.getRawY() - params.topMargin);
                    break;
            }
            TextArtView.this.artLayout.invalidate();
            // The tap callbacks in ClickGesture come from this same event stream. The detector's
            // result becomes this listener's return value.
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Scales the whole sticker about the given pivot, in view-local pixels. The Float
         * arguments are unboxed.
         */
        public void zoom(Float scaleX, Float scaleY, PointF pivot) {
            TextArtView.this.artLayout.setPivotX(pivot.x);
            TextArtView.this.artLayout.setPivotY(pivot.y);
            TextArtView.this.artLayout.setScaleX(scaleX.floatValue());
            TextArtView.this.artLayout.setScaleY(scaleY.floatValue());
        }

        class ClickGesture extends GestureDetector.SimpleOnGestureListener {
            public ClickGesture() {
            }

            /**
             * Fires only after the double-tap timeout passes without a second tap. It reports the
             * tap with fromSingleTap set to true and shows the handles.
             */
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TextArtView.this.viewChangeListener.onViewChanged(TextArtView.this, TextArtView.this.getTag().toString(), e.getRawX(), e.getRawY(), true);
                TextArtView.this.visibleAll();
                return true;
            }

            /**
             * Double tap does the same as the edit button: it selects the text and calls the edit
             * listener.
             */
            public boolean onDoubleTap(MotionEvent e) {
                TextArtView.this.changeTextFocus(true);
                TextArtView.this.editListener.onClick(TextArtView.this, TextArtView.this.getTag().toString());
                return false;
            }
        }
    }

    private class TextViewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public TextViewScaleListener() {
        }

        /**
         * The running factor is multiplied by the detector's step factor and then clamped to [0.1,
         * 100]. For example, 80 × 1.5 = 120 becomes 100, and 0.2 × 0.25 = 0.05 becomes 0.1.
         */
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            TextArtView.setScaleFactor(TextArtView.this, TextArtView.getScaleFactor(TextArtView.this) * scaleDetector.getScaleFactor());
            TextArtView.setScaleFactor(TextArtView.this, Math.max(TextArtView.MIN_SCALE_FACTOR, Math.min(TextArtView.getScaleFactor(TextArtView.this), TextArtView.MAX_SCALE_FACTOR)));
            TextArtView.this.textViewArt.invalidate();
            return true;
        }
    }

    /**
     * Static accessors for mScaleFactor. The setter returns the value it wrote.
     */
    public static float setScaleFactor(TextArtView p, float f) {
        p.mScaleFactor = f;
        return f;
    }

    public static float getScaleFactor(TextArtView p) {
        return p.mScaleFactor;
    }

    /**
     * drawView must be a RelativeLayout and should already be laid out, because its size centres
     * the sticker. A 1080×1500 container with width 600 and height 200 gives margins of 240 and
     * 650.
     */
    public TextArtView(final Activity activity, final View drawView, int index, int width, int height, float fontSize,
                       int bottomHeight, boolean isTouchEnabled) {
        super(activity);
        this.activity = activity;
        this.viewContainer = (RelativeLayout) drawView;
        this.mIndex = index;
        this.bottomHeight = bottomHeight;
        this.isTouchEnabled = isTouchEnabled;
        getScreenSizeInPixels();
        this.artLayout = this;
        this.centerX = drawView.getWidth() / 2;
        this.centerY = drawView.getHeight() / 2;
        this.pivotX = drawView.getWidth() / 2;
        this.pivotY = drawView.getHeight() / 2;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot set to true puts the layout's children directly inside this
        // view, so the findViewById calls below can locate them.
        this.mInflater.inflate(R.layout.textart, this, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = (drawView.getWidth() / 2) - (params.width / 2);
        params.topMargin = (drawView.getHeight() / 2) - (params.height / 2);
        this.artLayout.setLayoutParams(params);
        // Until a parent adds this view, getParent() returns null. The listeners therefore fetch
        // the parent again on each event.
        this.parentLayout = (RelativeLayout) getParent();
        this.textViewArt = findViewById(R.id.textviewart);
        this.textViewArt.setText(R.string.app_name);
        this.textViewArt.setGravity(Gravity.CENTER);
        this.textGravityIndex = 1;
        this.textViewArt.enableSizeCache(false);
        this.textViewArt.setCursorVisible(false);
        this.mOriginalFontSize = fontSize;
        this.textViewArt.setTextSize(this.mOriginalFontSize);
        this.textViewArt.setTextColor(Color.BLACK);
        this.textColor = Color.BLACK;
        this.textViewArt.setMinTextSize(12.0f);
        this.closeButton = findViewById(R.id.close);
        this.rotateButton = findViewById(R.id.rotate);
        this.zoomButton = findViewById(R.id.zoom);
        this.outRing = findViewById(R.id.outring);
        this.frameBaseline = findViewById(R.id.frame_baseline);
        this.frameBaseline.setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.overlayView = findViewById(R.id.clipart_overlay);
        this.overlayView.setVisibility(VISIBLE);

        this.editButton = findViewById(R.id.image_edit);

        // Handles are wired only if touch is enabled at construction. A later setTouchEnabled call
        // changes the flag only.
        if (this.isTouchEnabled) {
            this.zoomButton.setOnTouchListener(new ScaleListener());
            this.rotateButton.setOnTouchListener(new RotationListener());
            this.closeButton.setOnClickListener(new DeleteListener());
            this.overlayView.setOnTouchListener(new OverlayTouchListener());
            this.mScaleDetector = new ScaleGestureDetector(getContext(), new TextViewScaleListener());
            this.editButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    TextArtView.this.changeTextFocus(true);
                    TextArtView.this.editListener.onClick(TextArtView.this, TextArtView.this.getTag().toString());
                }
            });
        }
    }

    /**
     * Returns the default display's width and height in pixels. It needs the activity field, which
     * the constructor sets first.
     */
    public int[] getScreenSizeInPixels() {
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public void setText(String inputText) {
        this.textViewArt.setText(inputText);
    }

    public void setTextSize(float size) {
        this.mOriginalFontSize = size;
        this.textViewArt.setTextSize(size);
    }

    /**
     * The colour is stored so that getTextColor returns the last colour set, even while a gradient
     * shader is on the paint.
     */
    public void setTextColor(int colorCode) {
        this.textColor = colorCode;
        this.textViewArt.setTextColor(colorCode);
        this.textViewArt.reAdjust();
    }

    /**
     * Vertical gradient from the top of the text view down to its current height. The shader
     * coordinates are fixed when it is created and do not follow later resizes.
     */
    public void setGradient(int startColor, int endColor) {
        this.textViewArt.getPaint().setShader(new LinearGradient(
                0.0f,
                0.0f,
                0.0f,
                this.textViewArt.getHeight(),
                new int[]{startColor, endColor},
                new float[]{0.0f, 1.0f},
                Shader.TileMode.CLAMP));
    }

    public void setStrokeColor(int color) {

    }

    public void setShadowColor(int color) {

    }

    /**
     * The gravity is passed through as is, and textGravityIndex is left unchanged.
     */
    public void setTextGravity(int gravity) {
        this.textViewArt.setGravity(gravity);
    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public void setViewChangeListener(ViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;
    }

    public String getText() {
        return this.textViewArt.getText().toString();
    }

    public float getTextSize() {
        return this.textViewArt.getTextSize();
    }

    public int getTextColor() {
        return this.textColor;
    }

    /**
     * Any index outside 0..2 is stored but leaves the current gravity as it is.
     */
    public void setTextGravityIndex(int gravityIndex) {
        this.textGravityIndex = gravityIndex;
        switch (this.textGravityIndex) {
            case 0:
                this.textViewArt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                return;
            case 1:
                this.textViewArt.setGravity(Gravity.CENTER);
                return;
            case 2:
                this.textViewArt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                return;
            default:
                return;
        }
    }

    public int getTextGravityIndex() {
        return this.textGravityIndex;
    }

    public void setFreeze(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public Typeface getTypeFace() {
        return this.typeface;
    }

    /**
     * Both selected and clickable follow the flag, so false makes the text view non-clickable.
     */
    public void changeTextFocus(boolean focus) {
        this.textViewArt.setSelected(focus);
        this.textViewArt.setClickable(focus);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.isTouchEnabled = touchEnabled;
    }

    public boolean isTouchEnabled() {
        return this.isTouchEnabled;
    }

    public void setFont(Typeface typeface) {
        this.typeface = typeface;
        // The text view is reset to the default typeface with NORMAL style before the new one is
        // applied.
        this.textViewArt.setTypeface(null, Typeface.NORMAL);
        this.textViewArt.setTypeface(typeface);
        this.textViewArt.reAdjust();
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontSelectionIndex(int[] fontSelectionIndex) {
        this.fontSelectionIndex = fontSelectionIndex;
    }

    public int[] getFontSelectionIndex() {
        return this.fontSelectionIndex;
    }

    /**
     * Progress is divided by 20: in ems on API 21 and later (4 gives 0.2), and otherwise as the
     * horizontal text scale.
     */
    public void setLetterSpacing(int progress) {
        this.letterSpacing = progress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.textViewArt.setLetterSpacing(this.letterSpacing / 20.0f);
        } else {
            this.textViewArt.setTextScaleX(this.letterSpacing / 20.0f);
        }
    }

    public int getLetterSpacing() {
        return this.letterSpacing;
    }

    public TextPaint getPaint() {
        return this.textViewArt.getPaint();
    }

    /**
     * Extra spacing is always 0 and only the multiplier varies. Positive steps add 0.1 each (5
     * gives 1.5, 10 gives 2.0). Negative values run from 0.1 at -10 up to 0.8 at -3, and -2 and -1
     * both give 0.9. Any value outside -10..10 falls back to 1.0.
     */
    public void setLineSpacing(int progress) {
        this.lineSpacing = progress;
        switch (String.valueOf(progress)) {
            case "-10":
                this.textViewArt.setLineSpacing(0.0f, 0.1f);
                return;
            case "-9":
                this.textViewArt.setLineSpacing(0.0f, 0.2f);
                return;
            case "-8":
                this.textViewArt.setLineSpacing(0.0f, 0.3f);
                return;
            case "-7":
                this.textViewArt.setLineSpacing(0.0f, 0.4f);
                return;
            case "-6":
                this.textViewArt.setLineSpacing(0.0f, 0.5f);
                return;
            case "-5":
                this.textViewArt.setLineSpacing(0.0f, 0.6f);
                return;
            case "-4":
                this.textViewArt.setLineSpacing(0.0f, 0.7f);
                return;
            case "-3":
                this.textViewArt.setLineSpacing(0.0f, 0.8f);
                return;
            case "-2":
            case "-1":
                this.textViewArt.setLineSpacing(0.0f, 0.9f);
                return;
            case "0":
                this.textViewArt.setLineSpacing(0.0f, 1.0f);
                return;
            case "1":
                this.textViewArt.setLineSpacing(0.0f, 1.1f);
                return;
            case "2":
                this.textViewArt.setLineSpacing(0.0f, 1.2f);
                return;
            case "3":
                this.textViewArt.setLineSpacing(0.0f, 1.3f);
                return;
            case "4":
                this.textViewArt.setLineSpacing(0.0f, 1.4f);
                return;
            case "5":
                this.textViewArt.setLineSpacing(0.0f, 1.5f);
                return;
            case "6":
                this.textViewArt.setLineSpacing(0.0f, 1.6f);
                return;
            case "7":
                this.textViewArt.setLineSpacing(0.0f, 1.7f);
                return;
            case "8":
                this.textViewArt.setLineSpacing(0.0f, 1.8f);
                return;
            case "9":
                this.textViewArt.setLineSpacing(0.0f, 1.9f);
                return;
            case "10":
                this.textViewArt.setLineSpacing(0.0f, 2.0f);
                return;
            default:
                this.textViewArt.setLineSpacing(0.0f, 1.0f);
                return;
        }
    }

    public int getLineSpacing() {
        return this.lineSpacing;
    }

    /**
     * Replaces the size and margins. The sticker is centred horizontally, and vertically at half
     * the container height times containerScale: height 1600 at scale 0.5 with height 200 gives a
     * top margin of 300. Rotation is not a layout param and is kept.
     */
    public void updateLayoutParams(View containerView, float containerScale, int width, int height) {
        this.centerX = containerView.getWidth() / 2;
        this.centerY = (int) ((containerView.getHeight() / 2) * containerScale);
        this.pivotX = containerView.getWidth() / 2;
        this.pivotY = (int) ((containerView.getHeight() / 2) * containerScale);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = (containerView.getWidth() / 2) - (params.width / 2);
        params.topMargin = ((int) ((containerView.getHeight() / 2) * containerScale)) - (params.height / 2);
        this.artLayout.setLayoutParams(params);
        this.parentLayout = (RelativeLayout) getParent();
    }


    /**
     * Shows the rotate, zoom, ring and edit handles. The close button stays hidden.
     */
    public void visibleAll() {
        this.closeButton.setVisibility(GONE);
        this.rotateButton.setVisibility(VISIBLE);
        this.zoomButton.setVisibility(VISIBLE);
        this.outRing.setVisibility(VISIBLE);
        this.editButton.setVisibility(VISIBLE);
    }

    /**
     * Hides all five handle views.
     */
    public void disableAll() {
        this.closeButton.setVisibility(GONE);
        this.rotateButton.setVisibility(GONE);
        this.zoomButton.setVisibility(GONE);
        this.outRing.setVisibility(GONE);
        this.editButton.setVisibility(GONE);
    }

    class DeleteListener implements OnClickListener {
        public DeleteListener() {
        }

        /**
         * The listener is notified before removeView, so it still sees the view attached.
         * Afterwards getParent() returns null.
         */
        public void onClick(View v) {
            TextArtView.this.parentLayout = (RelativeLayout) TextArtView.this.getParent();
            TextArtView.this.parentLayout.performClick();
            TextArtView.this.viewChangeListener.onViewDeleted(TextArtView.this, TextArtView.this.getTag().toString());
            TextArtView.this.parentLayout.removeView(TextArtView.this.artLayout);
        }
    }

    /**
     * x and y are raw screen coordinates. fromSingleTap is true only from onSingleTapConfirmed.
     */
    public interface ViewChangeListener {
        void onViewChanged(View view, String tag, float x, float y, boolean fromSingleTap);

        void onViewDeleted(View view, String tag);
    }

    /**
     * Called by the edit button and by a double tap, each time after changeTextFocus(true).
     */
    public interface EditListener {
        void onClick(View view, String tag);
    }
}
