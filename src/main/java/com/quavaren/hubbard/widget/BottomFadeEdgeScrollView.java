/*
 * A ScrollView that never draws a top fading edge, and draws the bottom one only while a flag, on
 * by default, is set.
 */
package com.quavaren.hubbard.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.RequiresApi;

public class BottomFadeEdgeScrollView extends ScrollView {
    private boolean _showBottomFadingEdge = true;
    public BottomFadeEdgeScrollView(Context context) {
        super(context);
    }

    public BottomFadeEdgeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomFadeEdgeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BottomFadeEdgeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        // Returning zero hides the edge; otherwise the usual ScrollView strength is used.
        return _showBottomFadingEdge ? super.getBottomFadingEdgeStrength() : 0;
    }

    public boolean isShowBottomFadingEdge() {
        return _showBottomFadingEdge;
    }

    public void setShowBottomFadingEdge(boolean showBottomFadingEdge) {
        // The flag is read only when the edges are next drawn, and nothing here requests a redraw,
        // so the change appears on the next draw.
        _showBottomFadingEdge = showBottomFadingEdge;
    }
}
