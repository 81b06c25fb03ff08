/*
 * Keeps the zoom in scale and the offset in panX and panY, and rebuilds the image matrix from them
 * on every change, drawable swap and resize. Both gesture detectors see every touch: pinches and
 * double taps go through zoomTo, drags go through panTo, and zoomTo calls panTo again so the pan
 * always fits the current zoom.
 */
package com.brimevik.camera.didipaike.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view the user zooms with two fingers or a double tap and pans with one finger while zoomed. The image is
 * fitted into the view, then scaled about the view's centre and moved no further than its edges. Unzoomed, it leaves
 * horizontal swipes to the pager around it.
 */
public class PinchImageView extends ImageView {

    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Scale is relative to the fitted image; panX and panY are in view pixels and are applied
     * after scaling.
     */
    public float scale = 1f;
    public float panX;
    public float panY;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        super(context);
        // Only the MATRIX scale type makes ImageView draw with the matrix that updateMatrix sets.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor multiplies the current scale, so 2 times 1.1 gives 2.2, which
                // zoomTo then clamps.
                zoomTo(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 returns to the fitted image; an unzoomed image goes to 2.
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the new one, so
                // subtracting them makes the image follow the finger; at scale 1 the clamp keeps
                // the pan at 0.
                panTo(panX - distanceX, panY - distanceY);
                return true;
            }
        });
    }

    /**
     * Between 1 (the whole image fits) and MAX_SCALE.
     */
    public void zoomTo(float newScale) {
        scale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        // Re-clamps the current pan to the new bounds: in a view 1000 wide, a pan of 400 at scale
        // 2 becomes 250 at scale 1.5.
        panTo(panX, panY);
    }

    public void panTo(float x, float y) {
        // Scaling about the centre pushes the scaled view box (scale - 1) * width / 2 past each
        // side, and that distance is the largest pan allowed.
        float maxX = (scale - 1f) * getWidth() / 2f;
        float maxY = (scale - 1f) * getHeight() / 2f;
        panX = Math.max(-maxX, Math.min(maxX, x));
        panY = Math.max(-maxY, Math.min(maxY, y));
        updateMatrix();
    }

    public final void updateMatrix() {
        Drawable drawable = getDrawable();
        // Does nothing until the view has a size and the drawable has one; onSizeChanged and
        // setImageDrawable call this again later.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // The order is fit, then zoom about the centre, then shift, so the pan is in screen pixels
        // and is never multiplied by the scale.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // The parent may take the gesture only when the image is unzoomed and a single finger
            // is down, which lets a pager swipe.
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        // Always consumes the event, so the view keeps receiving the rest of every gesture.
        return true;
    }
}
