/*
 * Static view helpers: tinting drawables and a TextView's compound drawables with a single color
 * or a ColorStateList, building state lists whose fallback colors come from theme attributes, an
 * outlined rounded button background, trimming trailing whitespace, a luminance-based darkness
 * test and hiding the soft keyboard. The private helpers resolve theme colors for the public
 * state-list builders.
 */
package com.quavaren.hubbard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class HubbardUtils {
    /**
     * Throws instead of staying empty, so even reflective instantiation fails.
     */
    private HubbardUtils() { throw new RuntimeException("No"); }

    public static void tintDrawable(Drawable drawable, @ColorInt int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color);
    }

    public static void setButtonColor(TextView view, @ColorInt int color, boolean setText) {
        if (setText) {
            view.setTextColor(color);
        }
        // The array is ordered left, top, right, bottom; null slots stay null through
        // drawableWithColor.
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(
                drawableWithColor(drawables[0], color),
                drawableWithColor(drawables[1], color),
                drawableWithColor(drawables[2], color),
                drawableWithColor(drawables[3], color)
        );
    }

    public static Drawable drawableWithColor(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        // SRC_IN keeps the drawable's alpha but replaces its colors with the tint.
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN);
        return wrapped;
    }

    public static void setButtonColor(TextView view, @NonNull ColorStateList color, boolean setText) {
        if (setText) {
            view.setTextColor(color);
        }
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(
                drawableWithColor(drawables[0],color),
                drawableWithColor(drawables[1], color),
                drawableWithColor(drawables[2], color),
                drawableWithColor(drawables[3], color)
        );
    }

    /**
     * Icons take the given color when selected and the theme hint color otherwise; the text color
     * is left unchanged.
     */
    public static void setTextButtonDrawableColor(TextView view, @ColorInt int color) {
        setButtonColor(view, getTextButtonDrawableColorStateList(view.getContext(), color), false);
    }

    /**
     * Without a background nothing is tinted; when disabled the tint is the theme hint color,
     * otherwise the given color.
     */
    public static void setButtonBackgroundColor(View view, @ColorInt int color) {
        Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        ColorStateList stateList = getButtonBackgroundColorStateList(view.getContext(), color);
        DrawableCompat.setTintList(DrawableCompat.wrap(background), stateList);
    }

    public static Drawable drawableWithColor(Drawable drawable, @NonNull ColorStateList color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, color);
        return wrapped;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static Drawable buttonBackgroundWithOutline(Resources res, @ColorInt int outlineColor, ColorStateList background) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(res.getDimension(R.dimen.button_radius));
        // GradientDrawable.setColor(ColorStateList) exists only from API 21, so older systems get
        // just the stroke with no fill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setColor(background);
        }
        drawable.setStroke(res.getDimensionPixelSize(R.dimen.button_stroke), outlineColor);
        return drawable;
    }

    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return null;
        }

        // Pre-decrement scan: for "ab  " (length 4), i goes 3, 2, then stops at 1 on 'b', giving
        // subSequence(0, 2) = "ab"; all-whitespace or empty input ends at -1 and yields "".
        int i = source.length();

        // loop back to the last non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i+1);
    }

    public static boolean isColorDark(@ColorInt int color) {
        // BT.601 luma weights, normalized to 0..1 and inverted: black gives 1, white 0, and
        // mid-gray (128,128,128) gives 1 - 128/255 ≈ 0.498, which counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
        return darkness > 0.48;
    }

    /**
     * States are matched in order, so the empty array acts as the fallback for the unchecked
     * state.
     */
    public static ColorStateList getCheckedColorStateList(Context context, @ColorInt int checkedColor) {
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_checked },
                        new int[0]
                },
                new int[] {
                        checkedColor, getThemeAttrColor(context, android.R.attr.textColorPrimary)
                }
        );
    }

    public static ColorStateList getSelectedColorStateList(Context context, @ColorInt int selectedColor) {
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_selected },
                        new int[0]
                },
                new int[] {
                        selectedColor, getThemeAttrColor(context, android.R.attr.textColorPrimary)
                }
        );
    }

    private static ColorStateList getButtonBackgroundColorStateList(Context context, @ColorInt int color) {
        return new ColorStateList(
                new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[0]
                },
                new int[] {
                        getThemeAttrColor(context, android.R.attr.textColorHint), color
                }
        );
    }

    private static ColorStateList getTextButtonDrawableColorStateList(Context context, @ColorInt int color) {
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_selected },
                        new int[0]
                },
                new int[] {
                        color, getThemeAttrColor(context, android.R.attr.textColorHint)
                }
        );
    }

    /**
     * Resolves references fully; a direct color yields its int, a color resource reference
     * (reported as a string type) is loaded by id, and anything else, including an unresolved
     * attribute, gives transparent.
     */
    private static int getThemeAttrColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme.resolveAttribute(attr, typedValue, true)) {
            if (typedValue.type >= TypedValue.TYPE_FIRST_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_INT) {
                return typedValue.data;
            } else if (typedValue.type == TypedValue.TYPE_STRING) {
                return ContextCompat.getColor(context, typedValue.resourceId);
            }
        }
        return Color.TRANSPARENT;
    }

    /**
     * Hides the soft keyboard attached to the view's window.
     */
    static void hideKeyboard(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
