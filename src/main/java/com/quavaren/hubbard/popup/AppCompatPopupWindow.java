/*
 * Extends PopupWindow so that, when its background is a layer drawable with an arrow layer, the
 * arrow's left inset is recomputed after each showAsDropDown and anchored update call to sit under
 * the anchor's horizontal center, kept inside the background's padding. setBackgroundDrawable
 * records the layer drawable, arrow width and left/right padding, and updateArrowPosition reads
 * them later. Below API 21, overlap with the anchor is stored locally and applied by lifting the y
 * offset by the anchor's height. From API 21 on, it is delegated to PopupWindowCompat. Below API
 * 14, the constructor swaps the framework's scroll listener through reflection.
 */
package com.quavaren.hubbard.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.widget.PopupWindowCompat;

import com.quavaren.hubbard.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Extended PopupWindow that knows about the anchor view and dynamically updates
 * arrow position if the popup has an arrow integrated into its background.
 *
 * Also allows a more natural default overlap behavior.
 */
public class AppCompatPopupWindow extends PopupWindow {

    private static final String TAG = "AppCompatPopupWindow";
    /**
     * True below API 21, where the overlap flag is kept in mOverlapAnchor and applied by shifting
     * y offsets.
     */
    private static final boolean COMPAT_OVERLAP_ANCHOR = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * Still null while the superclass constructor runs, so a setBackgroundDrawable call made from
     * there skips the arrow handling.
     */
    private Context _context;
    private LayerDrawable _backgroundLayerDrawable;
    private int _paddingLeft = 0;
    private int _paddingRight = 0;
    /**
     * Intrinsic width of the arrow layer; stays 0 when no arrow layer was found.
     */
    private int _arrowWidth = 0;

    private boolean mOverlapAnchor;

    public AppCompatPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;

        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                R.styleable.PopupWindow, defStyleAttr, 0);
        if (a.hasValue(R.styleable.PopupWindow_overlapAnchor)) {
            setSupportOverlapAnchor(a.getBoolean(R.styleable.PopupWindow_overlapAnchor, false));
        }
        // Applied here, after _context is assigned, so the themed background goes through the
        // arrow detection in the override.
        setBackgroundDrawable(a.getDrawable(R.styleable.PopupWindow_android_popupBackground));
        a.recycle();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The reflective listener swap is only installed on API levels below 14.
            wrapOnScrollChangedListener(this);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Only layer drawables are searched for an arrow layer; any other drawable is passed
        // through unchanged.
        if (_context != null && background instanceof LayerDrawable) {
            _backgroundLayerDrawable = (LayerDrawable)background;
            Drawable arrowDrawable = _backgroundLayerDrawable.findDrawableByLayerId(R.id.popup_arrow_layer);
            if (arrowDrawable != null) {
                _arrowWidth = arrowDrawable.getIntrinsicWidth();
                Resources resources = _context.getResources();
                // The wrapper raises the reported padding to at least the dimension values, and
                // that left/right padding limits how far the arrow can travel.
                background = new PaddingDrawable(_backgroundLayerDrawable,
                        resources.getDimensionPixelSize(R.dimen.popup_horizontal_padding),
                        resources.getDimensionPixelSize(R.dimen.popup_vertical_padding));
                Rect padding = new Rect();
                if (background.getPadding(padding)) {
                    _paddingLeft = padding.left;
                    _paddingRight = padding.right;
                }
            }
            else {
                // With no arrow layer recorded, updateArrowPosition does nothing.
                _backgroundLayerDrawable = null;
            }
        }
        super.setBackgroundDrawable(background);
    }

    private void updateArrowPosition(View anchor) {
        View popupView = getContentView();
        // Needs a showing popup, because the popup's window layout params only exist once it is
        // attached.
        if (isShowing() && popupView != null && _backgroundLayerDrawable != null) {
            // Get current anchor location
            int[] popupLocation = new int[2];
            anchor.getLocationInWindow(popupLocation);

            int anchorX = popupLocation[0];
            int anchorWidth = anchor.getWidth();
            int anchorCenterX = anchorX + anchorWidth / 2;

            // Get window location the same way popup windows do
            WindowManager.LayoutParams p = null;
            // Walks up from the content view to the first ancestor view whose layout params are
            // WindowManager.LayoutParams, which gives the popup window's x and width.
            ViewParent parent = popupView.getParent();
            while (p == null && parent != null) {
                if (parent instanceof View
                        && ((View)parent).getLayoutParams() instanceof WindowManager.LayoutParams) {
                    p = (WindowManager.LayoutParams)((View)parent).getLayoutParams();
                }
                else {
                    parent = parent.getParent();
                }
            }
            if (p != null) {
                // Get to window coordinates and adjust for arrow size
                int arrowLeft = anchorCenterX - p.x - (_arrowWidth/2);
                // Make sure arrow is within bounds
                if (p.x + arrowLeft < p.x + _paddingLeft) {
                    arrowLeft = _paddingLeft;
                }
                // Caps the arrow so its right edge stays inside the right padding: width 200,
                // right padding 16 and arrow 20 give a maximum of 164.
                if (p.x + arrowLeft > p.x + p.width - _paddingRight - _arrowWidth) {
                    arrowLeft = p.width - _paddingRight - _arrowWidth;
                }
                // Update background drawable
                int count = _backgroundLayerDrawable.getNumberOfLayers();
                // setLayerInset takes a layer index, so the arrow layer's id is matched to find
                // it; only the first match is moved.
                for (int i = 0 ; i < count; ++i) {
                    if (_backgroundLayerDrawable.getId(i) == R.id.popup_arrow_layer) {
                        _backgroundLayerDrawable.setLayerInset(i, arrowLeft, 0, 0, 0);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Lifting the y offset by the anchor's height places the popup over the anchor when
        // overlap is emulated.
        super.showAsDropDown(anchor,
                xoff,
                (COMPAT_OVERLAP_ANCHOR && mOverlapAnchor) ? yoff - anchor.getHeight() : yoff);
        // Runs after the superclass call, because the popup must be showing and laid out in its
        // window.
        updateArrowPosition(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor,
                xoff,
                (COMPAT_OVERLAP_ANCHOR && mOverlapAnchor) ? yoff - anchor.getHeight() : yoff,
                gravity);
        updateArrowPosition(anchor);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        // Uses the same overlap offset as showAsDropDown, so repositioning keeps the popup where
        // it was first shown.
        super.update(anchor, xoff,
                (COMPAT_OVERLAP_ANCHOR && mOverlapAnchor) ? yoff - anchor.getHeight() : yoff,
                width, height);
        updateArrowPosition(anchor);
    }

    /**
     * Wraps the internal mOnScrollChangedListener of popup to guard against NPE.
     * Fixed in API 14.
     * @param pw Popup window to fix
     */
    private static void wrapOnScrollChangedListener(final PopupWindow pw) {
        ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

        try {
            final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
            anchorField.setAccessible(true);

            final Field listenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
            listenerField.setAccessible(true);

            // The existing listener is read before replacement, and the wrapper delegates to it.
            onScrollChangedListener = (ViewTreeObserver.OnScrollChangedListener) listenerField.get(pw);
            listenerField.set(pw, new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    try {
                        // The anchor field is read again on each scroll, since it changes whenever
                        // the popup is shown or dismissed.
                        final WeakReference<View> mAnchor =  (WeakReference<View>) anchorField.get(pw);
                        if (mAnchor != null && mAnchor.get() != null) {
                            // Forwards only while the anchor weak reference still holds a view.
                            onScrollChangedListener.onScrollChanged();
                        }
                    }
                    catch (IllegalAccessException e) {
                        //Ignore
                    }
                }
            });
        }
        catch (Exception e) {
            // If reflection fails before the set call, the original listener stays in place.
            Log.d(TAG, "Exception while installing workaround OnScrollChangedListener", e);
        }
    }

    /**
     * Sets whether the popup may overlap its anchor view.
     *
     * @see #getSupportOverlapAnchor()
     */
    public void setSupportOverlapAnchor(boolean overlapAnchor) {
        if (COMPAT_OVERLAP_ANCHOR) {
            mOverlapAnchor = overlapAnchor;
        } else {
            // On newer platforms the flag lives in the framework popup, so mOverlapAnchor is left
            // untouched.
            PopupWindowCompat.setOverlapAnchor(this, overlapAnchor);
        }
    }

    /**
     * Indicates whether the popup may overlap its anchor view.
     *
     * @see #setSupportOverlapAnchor(boolean)
     */
    @SuppressWarnings("unused")
    public boolean getSupportOverlapAnchor() {
        if (COMPAT_OVERLAP_ANCHOR) {
            return mOverlapAnchor;
        } else {
            return PopupWindowCompat.getOverlapAnchor(this);
        }
    }
}
