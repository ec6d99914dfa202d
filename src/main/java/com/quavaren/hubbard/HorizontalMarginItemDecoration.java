/*
 * Adds a fixed left gap before each RecyclerView item except the one at adapter position 0,
 * spacing a horizontal list without a leading gap.
 */
package com.quavaren.hubbard;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalMarginItemDecoration extends RecyclerView.ItemDecoration {

    private final int _margin;

    public HorizontalMarginItemDecoration(int margin) {
        _margin = margin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Items without an adapter position return NO_POSITION (-1), so they also get the margin.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.left = _margin;
        }
    }
}
