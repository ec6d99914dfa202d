/*
 * A FrameLayout that tracks a horizontal swipe through a gesture detector and reports it to a
 * listener both as a distance and as a fraction of the layout's width. Every event passed to
 * onInterceptTouchEvent reaches the detector. onDown resets the running distance, each onScroll
 * adds to it and reports progress, and a finger lift after scrolling reports the final values and
 * ends the scroll.
 */
package com.quavaren.hubbard.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;
import androidx.core.view.GestureDetectorCompat;

public class SwipeFrameLayout extends FrameLayout {
    private static final String TAG = SwipeFrameLayout.class.getSimpleName();
    private GestureDetectorCompat mGestureDetector;
    private SwipeFrameLayoutListener mListener;

    /**
     * Sum of the detector's distanceX values since the last down; distanceX is the previous
     * position minus the current one, so a leftward drag gives a positive total.
     */
    private float mCurrentScrollX;
    private boolean mIsScrolling;

    /**
     * Set on each size change; while it is still zero, percent is reported as 0 rather than
     * dividing by zero.
     */
    private int mWidth;

    public SwipeFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged w = " + w);
        mWidth = w;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An up is consumed only when a scroll has started and the detector did not report
        // handling it; intercepting then means the child receives a cancel instead of the up.
        if (!mGestureDetector.onTouchEvent(ev) && mIsScrolling && ev.getAction() == MotionEvent.ACTION_UP) {
            Log.d(TAG, "onInterceptTouchEvent ACTION_UP");
            onScrollFinished();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setListener(SwipeFrameLayoutListener listener) {
        mListener = listener;
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
    }

    private void onScrollFinished() {
        float percent = 0;
        if (mWidth > 0) {
            // For example, 270 pixels of scroll on a 1080-pixel-wide layout gives 0.25.
            percent =  mCurrentScrollX / mWidth;
        }

        Log.d(TAG, "onScrollFinished: " + mCurrentScrollX + ", percent = " + percent);

        // The flag is cleared before the listener runs, so a listener that triggers new touches
        // starts from a finished state.
        mIsScrolling = false;

        if (mListener != null) {
            mListener.onScrollFinished(percent, mCurrentScrollX);
        }
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown");
            // Each new gesture starts its distance from zero; mIsScrolling is not reset here, only
            // in onScrollFinished.
            mCurrentScrollX = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mCurrentScrollX += distanceX;
            // Once set, the flag stays true even if the total returns to zero, until an up ends
            // the scroll.
            mIsScrolling = mIsScrolling || mCurrentScrollX != 0;

            float percent = 0;
            if (mWidth > 0) {
                percent = mCurrentScrollX / mWidth;
            }

            Log.d(TAG, "onScroll dx = " + distanceX + ", current scroll = " + mCurrentScrollX + ", percent = " + percent);

            if (mListener != null) {
                mListener.onScrolled(percent, mCurrentScrollX);
            }

            return true;
        }
    };

    public interface SwipeFrameLayoutListener {
        void onScrolled(float percent, float current);
        void onScrollFinished(float percent, float current);
    }
}
