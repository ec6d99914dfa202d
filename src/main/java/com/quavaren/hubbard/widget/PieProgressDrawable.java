/*
 * A drawable that paints progress as a pie slice over a filled circle, with an optional ring
 * around it. Progress comes either from setPercent, 0 to 100, or from the drawable level, 0 to
 * 10000, and both paths convert it to a sweep angle. onBoundsChange must run before draw, because
 * it builds the outer and inner ovals that draw uses.
 */
package com.quavaren.hubbard.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PieProgressDrawable extends Drawable  {
    private Paint _backgroundPaint;
    private Paint _progressPaint;

    private static final float START_ANGLE = 0;
    /**
     * Sweep angle in degrees, measured from START_ANGLE; for example, 25 percent gives 90.
     */
    private float _drawTo;

    private RectF _boundsF;
    private RectF _innerBoundsF;

    public PieProgressDrawable() {
        super();

        _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _backgroundPaint.setStyle(Paint.Style.FILL);
        _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _progressPaint.setStrokeWidth(0);
    }

    /**
     * The inner oval's inset is computed only in onBoundsChange, so a new width changes the pie's
     * size only after the next bounds change.
     */
    public void setBorderWidth(float width) {
        if (_progressPaint.getStrokeWidth() != width) {
            _progressPaint.setStrokeWidth(width);
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        if (_progressPaint.getColor() != color) {
            _progressPaint.setColor(color);
            invalidateSelf();
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        if (_backgroundPaint.getColor() != backgroundColor) {
            _backgroundPaint.setColor(backgroundColor);
            invalidateSelf();
        }
    }

    public void setPercent(float percent) {
        float drawTo = START_ANGLE + percentToAngle(percent);
        if (drawTo != _drawTo) {
            invalidateSelf();
        }
        _drawTo = drawTo;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Rotating by -90 about the centre moves angle 0 from pointing right to pointing up, so
        // the slice grows clockwise from the top.
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
        canvas.drawOval(_innerBoundsF, _backgroundPaint);
        // The ring is stroked on the full bounds, then the style is reset to fill for the slice,
        // which sits on the inner oval inside the ring.
        if (_progressPaint.getStrokeWidth() > 0) {
            _progressPaint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(_boundsF, _progressPaint);
        }
        _progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(_innerBoundsF, START_ANGLE, _drawTo, true, _progressPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        _boundsF = new RectF(bounds);
        _innerBoundsF = new RectF(bounds);
        // Half the stroke width, rounded to the nearest whole pixel: a width of 5 gives 2.5 + 0.5
        // = 3, which keeps the filled circle inside the stroke centred on the outer bounds.
        int inset = (int) ((float) _progressPaint.getStrokeWidth() / 2 + 0.5f); // +0.5 forces round up and v/v
        _innerBoundsF.inset(inset, inset);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The level runs from 0 to 10000, so 5000 is half of it.
        float drawTo = START_ANGLE + percentToAngle(level / 100f);
        boolean needsInvalidation = drawTo != _drawTo;
        _drawTo = drawTo;
        // Returning true makes Drawable invalidate itself, so no explicit invalidateSelf call is
        // needed here.
        return needsInvalidation;
    }

    @Override
    public void setAlpha(int alpha) {
        _backgroundPaint.setAlpha(alpha);
        _progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the progress paint gets the filter, so the background colour is drawn unfiltered.
        _progressPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private float percentToAngle(float percent) {
        return 360 * percent / 100;
    }
}
