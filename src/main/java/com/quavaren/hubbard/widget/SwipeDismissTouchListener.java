/*
 * One instance serves one view and keeps the state of the current gesture in its fields: where the
 * finger went down, whether the move has passed the touch slop, and a velocity tracker.
 * ACTION_DOWN starts a gesture only if canDismiss allows it. ACTION_MOVE moves and fades the view
 * once the slop is passed. ACTION_UP or ACTION_CANCEL chooses between sliding out and sliding
 * back, and onDismiss runs only after the exit animation ends.
 */
package com.quavaren.hubbard.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped away sideways. The view follows the finger and fades; released past half
 * its width, or flung, it slides out and the callbacks hear of it, otherwise it slides back. A tap
 * that does not move is left to the view, so its click listener still fires.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * Milliseconds for both the exit animation and the slide back.
     */
    private static final long ANIMATION_TIME = 200;

    private final View _view;
    /**
     * Handed back unchanged to both callbacks so they can tell which item was swiped.
     */
    private final Object _token;
    private final DismissCallbacks _callbacks;
    private final int _slop;
    private final int _minFlingVelocity;

    private float _downX;
    private boolean _swiping;
    private VelocityTracker _velocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        _slop = configuration.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a quick fling dismisses the view before it has
        // passed half its width.
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        _view = view;
        _token = token;
        _callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Shifts the event by the view's current translation, so the x that the velocity tracker
        // reads is measured as if the view had not moved.
        event.offsetLocation(_view.getTranslationX(), 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getRawX();
                _swiping = false;
                // When dismissal is refused, no tracker is made, and the null tracker makes every
                // later event of this gesture be ignored.
                if (_callbacks.canDismiss(_token)) {
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
                // Returning false leaves the down event to the view, so it can show as pressed and
                // later click.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (_velocityTracker == null) {
                    return false;
                }
                _velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - _downX;
                // Movement within the slop still counts as a tap: with a slop of 8 px, a 5 px
                // drift keeps the click.
                if (!_swiping && Math.abs(deltaX) > _slop) {
                    _swiping = true;
                    // The view stops treating this as a press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    _view.onTouchEvent(cancel);
                    // The copy came from obtain, so it is recycled here once the view has handled
                    // it.
                    cancel.recycle();
                }
                if (_swiping) {
                    _view.setTranslationX(deltaX);
                    // Fades to nothing at half the width: on a 400 px view, 100 px gives alpha
                    // 0.5, and 200 px or more gives 0.
                    _view.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / _view.getWidth()));
                    // Consumed while swiping, so the view does not also handle the moves.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No tracker means this gesture never started, so the view keeps the event.
                if (_velocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = _swiping;
                float movedX = event.getRawX() - _downX;
                _velocityTracker.addMovement(event);
                // Velocity in pixels per second, the same units as the fling threshold.
                _velocityTracker.computeCurrentVelocity(1000);
                float velocityX = _velocityTracker.getXVelocity();
                _velocityTracker.recycle();
                // Cleared before any return, so the next gesture starts fresh.
                _velocityTracker = null;
                _swiping = false;
                if (!wasSwiping) {
                    // A tap or a short drift never dismisses and returns false, so the view's
                    // click still runs.
                    return false;
                }
                // Only a real ACTION_UP can dismiss, and a cancel always slides the view back. On
                // a 400 px view, 250 px to the right dismisses. So does a short move to the right
                // flung right fast enough, but not a fling opposite to the move.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(movedX) > _view.getWidth() / 2f
                        || (Math.abs(velocityX) >= _minFlingVelocity && Math.signum(velocityX) == Math.signum(movedX)));
                if (dismiss) {
                    _view.animate()
                            .translationX(Math.signum(movedX) * _view.getWidth())
                            .alpha(0)
                            .setDuration(ANIMATION_TIME)
                            .withEndAction(() -> {
                                // The callback runs first, then the view is put back in place and
                                // made opaque, ready if it is reused or shown again.
                                _callbacks.onDismiss(_view, _token);
                                _view.setTranslationX(0);
                                _view.setAlpha(1f);
                            });
                } else {
                    // Also used when a swipe is cancelled, as when a parent takes over the
                    // touches.
                    _view.animate().translationX(0).alpha(1f).setDuration(ANIMATION_TIME);
                }
                return true;

            default:
                return false;
        }
    }
}
