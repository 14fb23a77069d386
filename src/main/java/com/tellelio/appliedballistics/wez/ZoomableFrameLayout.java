package com.tellelio.appliedballistics.wez;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Pans and zooms all children together by transforming the canvas in dispatchDraw.
 */
public class ZoomableFrameLayout extends FrameLayout {
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private float scaleFactor = 1.0f;
    private float translateX = 0.0f;
    private float translateY = 0.0f;

    public ZoomableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Translate the content based on the drag distance
                translateX -= distanceX;
                translateY -= distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Reset pan and zoom on double tap
                resetZoom();
                return true;
            }
        });

        // Enable drawing for this layout
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void resetZoom() {
        // Animate zoom back to default while shrinking the translation
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(scaleFactor, 1f);
        final float startTranslateX = translateX;
        final float startTranslateY = translateY;
        scaleAnimator.setDuration(200);
        scaleAnimator.addUpdateListener(animation -> {
            scaleFactor = (float) animation.getAnimatedValue();
            // Translation shrinks with the animated fraction, so pan reaches zero at the end.
            translateX = startTranslateX * (1f - animation.getAnimatedFraction());
            translateY = startTranslateY * (1f - animation.getAnimatedFraction());
            invalidate();
        });
        scaleAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pass touch events to both detectors
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Apply translation and scaling to all children at once
        canvas.save();
        // Translation is applied before scaling, so the pan is in unscaled screen pixels. Scaling
        // is about the view center.
        canvas.translate(translateX, translateY);
        canvas.scale(scaleFactor, scaleFactor, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept touch events for the gestures to work correctly
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Restrict the scale range
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 4.0f));
            invalidate();
            return true;
        }
    }
}
