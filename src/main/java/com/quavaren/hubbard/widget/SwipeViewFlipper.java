/*
 * Flips between its first two children in one of two ways. A horizontal drag rotates the outgoing
 * view about the Y axis and shrinks it until it is edge-on, then grows the incoming view. The
 * other way plays two inflated animators, chained, for each direction. Touch events pass through a
 * GestureDetectorCompat whose listener sums the drag distance; past a density-scaled threshold the
 * container intercepts the stream, handleScroll renders each step, and onScrollFinished picks the
 * final side on release and settles both views. mIsSecondViewActive is the logical side that every
 * path reads, and the listener hears only of changes to it.
 */
package com.quavaren.hubbard.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.core.view.GestureDetectorCompat;

import com.quavaren.hubbard.R;

public class SwipeViewFlipper extends ViewFlipper {

    /**
     * Receives the new active side whenever a gesture, an animated flip or an immediate show call
     * changes it.
     */
    public interface SwipeListener {
        void onViewFlipped(boolean secondViewActive);
    }


    /**
     * Drag distance in dp that must be covered toward the other view before a swipe starts; init
     * converts it to pixels in mMinimumScroll.
     */
    private static final float MINIMUM_SCROLL_DP = 10f;

    private GestureDetectorCompat mGestureDetector;
    private Animator mFlipLeftIn;
    private Animator mFlipLeftOut;
    private Animator mFlipRightIn;
    private Animator mFlipRightOut;

    private SwipeListener mListener;

    /**
     * Last width in pixels; scroll ratios are drag distance divided by it, and while it is 0 the
     * ratio is forced to 0, so no flip can happen.
     */
    private int mWidth;
    /**
     * Children at index 0 and 1, refreshed on every add or remove; both are null unless there are
     * at least two children, and any later children are ignored.
     */
    private View mFirstView;
    private View mSecondView;
    private float mMinimumScroll;

    /**
     * Logical side, which can differ from the displayed child during a drag; animated flips change
     * it only when the second animator of the pair ends.
     */
    private boolean mIsSecondViewActive;
    private boolean mSwipeEnabled = true;
    private boolean mIsScrolling;
    /**
     * Sum of onScroll distanceX since the last down; GestureDetector reports previous minus
     * current position, so the sum grows positive as the finger moves left and negative as it
     * moves right.
     */
    private float mCurrentScrollX;

    public SwipeViewFlipper(Context context) {
        super(context);
        init(context);
    }

    public SwipeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateViews();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        updateViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        if (mFirstView == null || mSecondView == null) {
            return super.onInterceptTouchEvent(ev);
        }

        // The detector reports a down as handled, and here that returns false because onDown has
        // just cleared mIsScrolling, so children still get the down; scroll steps begin
        // intercepting once the threshold is crossed.
        if (mGestureDetector.onTouchEvent(ev)) {
            return mIsScrolling;
        }

        // Reached when the detector did not handle the event; a release ends any drag and settles
        // the views.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            onScrollFinished();
        }

        if (mIsScrolling) {
            // Take over the touch stream from the children while a swipe is in progress
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception the remaining events arrive here; the same guards keep a container
        // with fewer than two children acting as a plain ViewFlipper.
        if (!mSwipeEnabled || mFirstView == null || mSecondView == null) {
            return super.onTouchEvent(event);
        }

        if (mGestureDetector.onTouchEvent(event)) {
            // Consume gesture event
            return true;
        }

        // The release must be settled here as well, because once the stream is intercepted the up
        // event no longer passes through onInterceptTouchEvent.
        if (mIsScrolling && event.getAction() == MotionEvent.ACTION_UP) {
            onScrollFinished();
            // Consume scroll gesture results
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    public void setListener(SwipeListener listener) {
        mListener = listener;
    }

    public void showFirstView(boolean animate) {
        if (!mIsSecondViewActive) {
            // Already visible, do nothing
            return;
        }
        if (mFirstView == null) {
            // No view to show
            return;
        }
        // mFlipRightOut animates the second view out; its end listener shows child 0 and starts
        // mFlipRightIn on the first view, whose end listener clears the flag and notifies, so
        // isSecondViewActive stays true until both have finished.
        if (animate) {
            mFlipRightOut.start();
        } else {
            setDisplayedChild(0);
            mIsSecondViewActive = false;
            if (mListener != null) {
                mListener.onViewFlipped(false);
            }
        }
    }

    public void showSecondView(boolean animate) {
        if (mIsSecondViewActive) {
            // Already visible, do nothing
            return;
        }
        // mFirstView is null exactly when fewer than two children exist, because updateViews sets
        // both views together.
        if (mFirstView == null) {
            // No view to show
            return;
        }
        // Mirror of showFirstView: mFlipLeftOut on the first view, then child 1 and mFlipLeftIn on
        // the second view, with the flag set at the end.
        if (animate) {
            mFlipLeftOut.start();
        } else {
            setDisplayedChild(1);
            mIsSecondViewActive = true;
            if (mListener != null) {
                mListener.onViewFlipped(true);
            }
        }
    }

    public boolean isSecondViewActive() {
        return mIsSecondViewActive;
    }

    private void init(Context context) {
        Resources res = context.getResources();
        float densityMultiplier = res.getDisplayMetrics().density;
        // For example, at density 2.0 the threshold is 20 pixels.
        mMinimumScroll = MINIMUM_SCROLL_DP * densityMultiplier;

        // mGestureListener has a field initializer, which runs before any constructor body, so it
        // is already set when init passes it here.
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);

        mFlipLeftOut = AnimatorInflater.loadAnimator(context, R.animator.flip_left_out);
        mFlipLeftIn = AnimatorInflater.loadAnimator(context, R.animator.flip_left_in);
        mFlipLeftOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps the displayed child only after the outgoing view has finished, then plays
                // the incoming half.
                setDisplayedChild(1);
                mFlipLeftIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mFlipLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsSecondViewActive = true;
                if (mListener != null) {
                    mListener.onViewFlipped(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        mFlipRightOut = AnimatorInflater.loadAnimator(context, R.animator.flip_right_out);
        mFlipRightIn = AnimatorInflater.loadAnimator(context, R.animator.flip_right_in);
        mFlipRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                setDisplayedChild(0);
                mFlipRightIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mFlipRightIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsSecondViewActive = false;
                if (mListener != null) {
                    mListener.onViewFlipped(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Pairs each animator with a view: left-out and right-in act on child 0, left-in and right-out
     * on child 1, matching the order in which the show methods chain them.
     */
    private void updateViews() {
        if (getChildCount() > 1) {
            mFirstView = getChildAt(0);
            mSecondView = getChildAt(1);

            mFlipLeftOut.setTarget(mFirstView);
            mFlipRightIn.setTarget(mFirstView);
            mFlipLeftIn.setTarget(mSecondView);
            mFlipRightOut.setTarget(mSecondView);
        } else {
            mFirstView = null;
            mSecondView = null;
        }
    }

    /**
     * Renders one drag step from the ratio of drag distance to width. With the first view active,
     * 0.3 turns it to -54 degrees at 0.7 scale, and 0.7 shows the second view at 54 degrees and
     * 0.7 scale. At 0.5 both formulas give 90 degrees and half scale, so the displayed child swaps
     * while the views are edge-on.
     */
    private void handleScroll(float scrollRatio) {
        // With the second view active only negative ratios count: -0.3 turns it to 54 degrees at
        // 0.7 scale, and -0.7 shows the first view at -54 degrees and 0.7 scale; drags away from
        // the other view change nothing.
        if (mIsSecondViewActive && scrollRatio <= 0) {
            if (scrollRatio < -0.5f) {
                mFirstView.setRotationY(-180 - 180 * scrollRatio);
                mFirstView.setScaleX(-scrollRatio);
                mFirstView.setScaleY(-scrollRatio);
                setDisplayedChild(0);
            } else {
                mSecondView.setRotationY(-180 * scrollRatio);
                mSecondView.setScaleX(1 + scrollRatio);
                mSecondView.setScaleY(1 + scrollRatio);
                setDisplayedChild(1);
            }
        } else if (!mIsSecondViewActive && scrollRatio >= 0) {
            if (scrollRatio < 0.5f) {
                mFirstView.setRotationY(-180 * scrollRatio);
                mFirstView.setScaleX(1 - scrollRatio);
                mFirstView.setScaleY(1 - scrollRatio);
                setDisplayedChild(0);
            } else {
                mSecondView.setRotationY(180 - scrollRatio * 180);
                mSecondView.setScaleX(scrollRatio);
                mSecondView.setScaleY(scrollRatio);
                setDisplayedChild(1);
            }
        }
    }

    private void onScrollFinished() {
        // The halfway point decides the side: with the first view active on a 1000-pixel width, a
        // 600-pixel drag gives 0.6 and flips to the second view, while 400 gives 0.4 and snaps
        // back.
        float curScrollRatio = mWidth > 0 ? mCurrentScrollX / mWidth : 0f;

        mIsScrolling = false;

        boolean oldSecondViewActive = mIsSecondViewActive;
        if (mIsSecondViewActive && curScrollRatio < -0.5f) {
            mIsSecondViewActive = false;
            setDisplayedChild(0);
        } else if (!mIsSecondViewActive && curScrollRatio > 0.5f) {
            mIsSecondViewActive = true;
            setDisplayedChild(1);
        }

        // The active view animates back to zero rotation and full scale over 250 ms, and the
        // hidden view is reset at once, so the next drag starts from rest.
        if (mIsSecondViewActive) {
            ObjectAnimator a1 = ObjectAnimator.ofFloat(mSecondView, "rotationY", 0);
            ObjectAnimator a2 = ObjectAnimator.ofFloat(mSecondView, "scaleX", 1);
            ObjectAnimator a3 = ObjectAnimator.ofFloat(mSecondView, "scaleY", 1);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(a1).with(a2).with(a3);
            animatorSet.setDuration(250);
            animatorSet.start();

            mFirstView.setRotationY(0);
            mFirstView.setScaleX(1);
            mFirstView.setScaleY(1);
        } else {
            ObjectAnimator a1 = ObjectAnimator.ofFloat(mFirstView, "rotationY", 0);
            ObjectAnimator a2 = ObjectAnimator.ofFloat(mFirstView, "scaleX", 1);
            ObjectAnimator a3 = ObjectAnimator.ofFloat(mFirstView, "scaleY", 1);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(a1).with(a2).with(a3);
            animatorSet.setDuration(250);
            animatorSet.start();

            mSecondView.setRotationY(0);
            mSecondView.setScaleX(1);
            mSecondView.setScaleY(1);
        }

        // Only a release that changed the side notifies; a snap-back stays silent.
        if (mListener != null) {
            boolean newSecondViewActive = mIsSecondViewActive;
            if (oldSecondViewActive != newSecondViewActive) {
                mListener.onViewFlipped(newSecondViewActive);
            }
        }
    }

    /**
     * Keeps the drag state shared with the touch handlers: onDown resets it for each new gesture
     * and onScroll advances it.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    // Each new gesture starts from zero distance and not scrolling.
                    mCurrentScrollX = 0;
                    mIsScrolling = false;
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Accumulated across calls because distanceX covers only the movement since
                    // the previous scroll event.
                    mCurrentScrollX += distanceX;

                    // Start scrolling once the movement has passed the minimum distance
                    mIsScrolling = mIsScrolling
                            || (!mIsSecondViewActive && mCurrentScrollX - mMinimumScroll > 0)
                            || (mIsSecondViewActive && mCurrentScrollX + mMinimumScroll < 0);

                    // The start test is one-sided: with the first view active the sum must pass
                    // the minimum leftward, with the second active rightward; once set, the flag
                    // holds until the next down. At a 20-pixel minimum, a first-view drag summing
                    // 25 starts scrolling.
                    if (mIsScrolling) {
                        // Same zero-width guard as in onScrollFinished; a ratio of 0 keeps the
                        // active view at rest.
                        float curScrollRatio = mWidth > 0 ? mCurrentScrollX / mWidth : 0f;
                        handleScroll(curScrollRatio);
                    }

                    return true;
                }
            };
}
