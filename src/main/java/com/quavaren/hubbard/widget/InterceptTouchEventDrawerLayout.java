/*
 * A DrawerLayout that declines to intercept touches landing on up to two child views, named by
 * resource id in XML attributes or through the setters. Before deferring to the drawer's normal
 * interception, it tests the touch point against each child's hit rectangle. On a hit it returns
 * false, so the child keeps the gesture and the drawer does not react to it.
 */
package com.quavaren.hubbard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavaren.hubbard.R;

public class InterceptTouchEventDrawerLayout extends DrawerLayout {
    /**
     * Reused for every hit test, so no rectangle is allocated per touch event.
     */
    private Rect _tempRect = new Rect();
    private int _interceptTouchEventChildId;
    private int _interceptTouchEventChildId2;

    public InterceptTouchEventDrawerLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterceptTouchEventDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InterceptTouchEventDrawerLayout, defStyleAttr, 0);

        // A missing attribute yields 0, which onInterceptTouchEvent treats as no view to check.
        setInterceptTouchEventChildId(a.getResourceId(R.styleable.InterceptTouchEventDrawerLayout_itedl_view, 0));
        setInterceptTouchEventChildId2(a.getResourceId(R.styleable.InterceptTouchEventDrawerLayout_itedl_view2, 0));

        a.recycle();
    }

    public void setInterceptTouchEventChildId(int interceptTouchEventChildId) {
        _interceptTouchEventChildId = interceptTouchEventChildId;
    }

    public void setInterceptTouchEventChildId2(int interceptTouchEventChildId) {
        _interceptTouchEventChildId2 = interceptTouchEventChildId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_interceptTouchEventChildId > 0) {
            View v = findViewById(_interceptTouchEventChildId);

            if (v != null) {
                Rect rect = _tempRect;
                // The hit rectangle is in the view's parent's coordinates, so the test lines up
                // with the event only for direct children of this layout.
                v.getHitRect(rect);

                if (rect.contains((int) ev.getX(), (int) ev.getY()))
                    return false; // Handle our own event — we don't want the DrawerLayout to get it.
            }
        }

        if (_interceptTouchEventChildId2 > 0) {
            View v = findViewById(_interceptTouchEventChildId2);

            if (v != null) {
                Rect rect = _tempRect;
                v.getHitRect(rect);

                if (rect.contains((int) ev.getX(), (int) ev.getY()))
                    return false; // Handle our own event — we don't want the DrawerLayout to get it.
            }
        }

        // A NullPointerException thrown by the drawer's own interception is swallowed and treated
        // as not intercepting.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (NullPointerException ex) {
            return false;
        }
    }
}
