/*
 * Wraps a drawable and reports padding of at least the given horizontal amount on the left and
 * right and the vertical amount on the top and bottom, keeping any larger padding from the wrapped
 * drawable.
 */
package com.quavaren.hubbard.popup;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class PaddingDrawable extends DrawableWrapper {

    private int _horizontalPadding;
    private int _verticalPadding;

    public PaddingDrawable(Drawable drawable, int horizontalPadding, int verticalPadding) {
        super(drawable);
        _horizontalPadding = horizontalPadding;
        _verticalPadding = verticalPadding;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Starts from the wrapped result and becomes true whenever a side is raised. For example,
        // wrapped padding (4,0,4,0) with amounts 12 and 8 yields (12,8,12,8) and true.
        boolean rtn = super.getPadding(padding);
        if (padding.left < _horizontalPadding) {
            padding.left = _horizontalPadding;
            rtn = true;
        }
        if (padding.right < _horizontalPadding) {
            padding.right = _horizontalPadding;
            rtn = true;
        }
        if (padding.top < _verticalPadding) {
            padding.top = _verticalPadding;
            rtn = true;
        }
        if (padding.bottom < _verticalPadding) {
            padding.bottom = _verticalPadding;
            rtn = true;
        }
        return rtn;
    }
}
