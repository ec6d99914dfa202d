/*
 * Makes smooth scrolling to an adapter position end with the target item aligned to the start
 * edge. smoothScrollToPosition builds a LinearSmoothScroller subclass on each call, aims it at the
 * position and passes it to startSmoothScroll. The scroller asks this layout manager for the
 * scroll direction.
 */
package com.quavaren.hubbard.widget;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom LinearLayoutManager that implements scroll to position behavior to scroll to the top
 */

public class TopScrollingLinearLayoutManager extends LinearLayoutManager {

    /**
     * Vertical list, not reversed.
     */
    public TopScrollingLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    public TopScrollingLinearLayoutManager(Context context, int orientation,
                                           boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(
            RecyclerView recyclerView,
            RecyclerView.State state,
            int position) {

        RecyclerView.SmoothScroller mTopSnappedSmoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        mTopSnappedSmoothScroller.setTargetPosition(position);
        startSmoothScroll(mTopSnappedSmoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer layout manager, which accounts for orientation and reverse
            // layout, so the scroller can head toward a target that is not yet laid out.
            return TopScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Only vertical snapping is overridden, so a horizontal orientation keeps the default
            // preference.
            return SNAP_TO_START;
        }
    }
}
