/*
 * Builds one color state list through HubbardUtils when constructed and applies it to any number
 * of switches.
 */
package com.quavaren.hubbard.util;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.hubbard.HubbardUtils;

/**
 * Tints switches with the station's color when on and the theme's text color when off.
 */
public class SwitchThemeHelper {
    private final ColorStateList _colors;

    public SwitchThemeHelper(Context context, int checkedColor) {
        // Computed once here and shared by every switch that this helper colors.
        _colors = HubbardUtils.getCheckedColorStateList(context, checkedColor);
    }

    public void setSwitchColors(SwitchCompat switchCompat) {
        switchCompat.setThumbTintList(_colors);
        // The thumb and the track get the same list, so both follow the checked state.
        switchCompat.setTrackTintList(_colors);
    }
}
