/*
 * Each frame draws a base circle, then a pie slice from 12 o'clock covering progress/max of it.
 * While animating, a half-transparent 30-degree slice is drawn on top and moved 6 degrees on, and
 * onDraw schedules its own next frame. The view is square, with the side from setDrawableSize, and
 * each setter triggers a redraw or relayout.
 */
package com.garlalix.defaultapp.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.garlalix.android.lib.R;

/**
 * Small round progress view: a circle filled clockwise up to progress/max, with a strip turning
 * round it while animating.
 */
public class ProgressButton extends View {

    private static final int STRIP_DEGREES = 30;
    private static final int STRIP_STEP_DEGREES = 6;
    /**
     * About 60 frames a second, so with 6-degree steps the strip makes a full turn in 60 frames,
     * close to one second.
     */
    private static final long FRAME_MILLIS = 16;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mMax = 100;
    private int mProgress;
    private int mDrawableSize;
    private boolean mAnimating;
    private int mStripAngle;

    public ProgressButton(Context context) {
        super(context);
        mCirclePaint.setColor(getResources().getColor(R.color.progress_default_circle_color));
        mProgressPaint.setColor(getResources().getColor(R.color.progress_default_progress_color));
        mStripPaint.setColor(getResources().getColor(R.color.progress_default_progress_color));
        // 128 of 255 is about half opaque, so the progress fill shows through the strip.
        mStripPaint.setAlpha(128);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Nothing in this class sets mAnimating back to false, so once started the strip keeps turning
     * for as long as the view is drawn.
     */
    public void startAnimating() {
        mAnimating = true;
        invalidate();
    }

    /**
     * @param size the view's width and height in pixels
     */
    public void setDrawableSize(int size) {
        mDrawableSize = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; until setDrawableSize is called the view
        // measures 0 by 0 and is not seen.
        setMeasuredDimension(mDrawableSize, mDrawableSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        canvas.drawOval(mBounds, mCirclePaint);
        // -90 starts the sweep at 12 o'clock; e.g. progress 25 of max 100 gives 360 * 25 / 100 =
        // 90 degrees, a clockwise quarter, filled as a pie slice because useCenter is true.
        canvas.drawArc(mBounds, -90, 360f * mProgress / mMax, true, mProgressPaint);
        if (mAnimating) {
            canvas.drawArc(mBounds, mStripAngle - 90, STRIP_DEGREES, true, mStripPaint);
            // 6 divides 360, so the modulo keeps the angle in 0..354 and brings it back to 0 after
            // exactly 60 frames.
            mStripAngle = (mStripAngle + STRIP_STEP_DEGREES) % 360;
            // Requesting the next frame from within onDraw is what keeps the animation loop
            // running.
            postInvalidateDelayed(FRAME_MILLIS);
        }
    }
}
