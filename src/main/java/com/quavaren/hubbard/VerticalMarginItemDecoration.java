/*
 * Item decoration that puts a fixed top margin on every RecyclerView item except the first,
 * spacing items apart vertically.
 */
package com.quavaren.hubbard;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalMarginItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Margin in pixels, because outRect offsets are pixels.
     */
    private final int _margin;

    public VerticalMarginItemDecoration(int margin) {
        _margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Items being removed report NO_POSITION (-1) here, so they also get the margin.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = _margin;
        }
    }
}
