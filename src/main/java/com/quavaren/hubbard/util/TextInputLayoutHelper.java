/*
 * Walks up a field's parent chain to find the material TextInputLayout that wraps it, for callers
 * that need the layout rather than the field.
 */
package com.quavaren.hubbard.util;

import android.view.ViewParent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Finds the TextInputLayout around a field.
 */
public class TextInputLayoutHelper {
    private TextInputLayoutHelper() {}

    /**
     * The nearest enclosing TextInputLayout, or null when the field has none.
     */
    public static TextInputLayout getTextInputLayout(EditText editText) {
        // Stops at the first match: for an EditText in a FrameLayout inside a TextInputLayout, the
        // second step returns. Reaching the root's null parent ends the loop.
        for (ViewParent parent = editText.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
        }
        return null;
    }
}
