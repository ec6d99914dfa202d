/*
 * Wraps Canvas.drawArc so callers give a centre and a radius instead of a bounding oval.
 */
package com.quavaren.hubbard.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Drawing of circle arcs given by their centre and radius.
 */
public class ArcUtils {
    private ArcUtils() {}

    /**
     * Angles are in degrees, clockwise from three o'clock, as Canvas.drawArc takes them.
     */
    public static void drawArc(Canvas canvas, PointF center, float radius, float startAngle, float sweepAngle, Paint paint) {
        // The oval is the square around the circle: centre (50, 50) with radius 10 gives left 40,
        // top 40, right 60, bottom 60.
        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        // useCenter is false, so only the curve is drawn, with no lines back to the centre.
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }
}
