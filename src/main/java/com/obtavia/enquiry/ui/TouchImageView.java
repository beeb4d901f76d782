/*
 * Zooms through a ScaleGestureDetector that sees every touch, and pans by translating the same
 * matrix on one-finger moves. scale is the shared state: the scale listener changes it, and
 * onTouchEvent reads it to decide whether to pan and whether to stop the parent from intercepting.
 * The view switches to MATRIX scaling when a pinch begins and back to FIT_CENTER when a pinch ends
 * at 1x.
 */
package com.obtavia.enquiry.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms with a pinch (1x to 4x) and pans with one finger while zoomed. Zooming
 * back to 1x returns to the fitted image.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image; onScale keeps it between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private float lastX, lastY;
    /**
     * Pointer count of the previous event. A pan step needs one finger both now and before, so
     * lifting one finger of a pinch does not make the image jump.
     */
    private int lastPointerCount;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (scale > 1f) {
            // While zoomed, the pager must not take the drag as a page swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                    && lastPointerCount == 1) {
                // Moves by the finger's change since the previous event, e.g. x going from 100 to
                // 112 shifts the image 12 px right.
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                setImageMatrix(matrix);
            }
        }
        // Recorded for every event, zoomed or not, so the first pan step after a zoom starts from
        // where the finger is now.
        lastX = event.getX();
        lastY = event.getY();
        lastPointerCount = event.getPointerCount();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getScaleType() != ScaleType.MATRIX) {
                // Start from the fitted placement the view is drawing now.
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamps the total zoom, e.g. at scale 3 a factor of 2 gives 4 rather than 6.
            float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
            // Applies only the part that fits, 4 / 3 ≈ 1.33 in that example, so the matrix stays
            // in step with scale.
            float factor = newScale / scale;
            scale = newScale;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(matrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Back at 1x the matrix is dropped in favour of FIT_CENTER, which also discards any
            // pan; the next pinch copies the fitted matrix again in onScaleBegin.
            if (scale <= 1f) {
                scale = 1f;
                setScaleType(ScaleType.FIT_CENTER);
            }
        }
    }
}
