/*
 * Draws the loaded image clipped to a circle, with an optional stroked ring and a progress arc
 * laid along that ring. Each image setter captures a Bitmap and calls setup, which builds a
 * BitmapShader, configures the three paints, derives the ring and image radii from the view size
 * and computes a center-crop matrix. onDraw only paints circles from that cached state. setup
 * calls that come before init has run are deferred through _setupPending and replayed by init.
 * onSizeChanged also reruns setup.
 */
package com.quavaren.hubbard.volley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.R;
import com.quavaren.hubbard.util.ArcUtils;

import java.util.Locale;

/**
 * A ImageView derived from the Volley NetworkImageView tailored to ensure the image is always rendered in
 * a circle pattern.<br/>
 * <br/>
 * Supports:
 * <ul>
 * <li>scaleType - only CENTER_CROP is supported</li>
 * <li>adjustViewBounds - must be off</li>
 * <li>circle border color (cniv_border_color)</li>
 * <li>circle border width (cniv_border_width)</li>
 * <li>border to be overlay, or not (cniv_border_overlay)</li>
 * <li>circle progress percent (cniv_percent)</li>
 * <li>circle progress color (cniv_percent_color)</li>
 * </ul>
 * Integer values (color, width etc) can be supplied in color (0xAARRGGBB ie alpha, red, green, blue) flavour.<br/>
 * <br/>
 * Set cniv_border_overlay=false so the border does not overlap the image<br/>
 * <br/>
 */
public class CircleNetworkImageView extends NetworkImageView {
    /**
     * The only scale type accepted; updateShaderMatrix performs the center-crop itself.
     */
    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Side, in pixels, of the bitmap a ColorDrawable is rendered into; the center-crop matrix
     * scales it up to the circle.
     */
    private static final int COLORDRAWABLE_DIMENSION = 2;

    /**
     * Default values
     */
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;
    private static final boolean DEFAULT_BORDER_OVERLAY = false;
    private static final int DEFAULT_PERCENT_COLOR = Color.WHITE;
    /**
     * Zero means no progress arc is drawn.
     */
    private static final float DEFAULT_PERCENT = 0;

    /**
     * Area the image is mapped into: the whole view, or the view inset by the border width when
     * the border does not overlay.
     */
    private final RectF _drawableRect = new RectF();
    /**
     * Full view bounds, used only to derive the ring radius and to seed _drawableRect.
     */
    private final RectF _borderRect = new RectF();

    private final Matrix _shaderMatrix = new Matrix();
    private final Paint _bitmapPaint = new Paint();
    private final Paint _borderPaint = new Paint();
    private final Paint _percentPaint = new Paint();

    private int _borderColor = DEFAULT_BORDER_COLOR;
    private int _borderWidth = DEFAULT_BORDER_WIDTH;
    private int _percentColor = DEFAULT_PERCENT_COLOR;
    /**
     * Progress in percent, not clamped; onDraw scales it so that 100 maps to a 360-degree sweep.
     */
    private float _percent = DEFAULT_PERCENT;

    /**
     * Bitmap behind the current drawable; null when there is none or conversion failed, and then
     * setup leaves the previous shader and metrics as they were.
     */
    private Bitmap _bitmap;
    private BitmapShader _bitmapShader;
    private int _bitmapWidth;
    private int _bitmapHeight;

    private float _drawableRadius;
    private float _borderRadius;
    private PointF _center =  new PointF();

    private ColorFilter _colorFilter;

    /**
     * False until init has run; setup calls before then only set _setupPending.
     */
    private boolean _ready;
    private boolean _setupPending;
    private boolean _borderOverlay;

    /**
     * Standard Android View constructor, parameters supplied by ... Android
     *
     * @param context  Android supplied context
     */
    public CircleNetworkImageView(final Context context) {
        // Without attributes, every border and percent setting keeps its field default.
        super(context);

        init();
    }

    public CircleNetworkImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Standard Android View constructor, parameters supplied by ... Android
     *
     * @param context  Android supplied context
     * @param attrs    Android supplied attributes (pickup circle customisation ones))
     * @param defStyle Android supplied style
     */
    public CircleNetworkImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Attributes that are not set fall back to the defaults; the width is read as a dimension
        // and converted to whole pixels.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleNetworkImageView, defStyle, 0);

        _borderWidth = a.getDimensionPixelSize(R.styleable.CircleNetworkImageView_cniv_border_width, DEFAULT_BORDER_WIDTH);
        _borderColor = a.getColor(R.styleable.CircleNetworkImageView_cniv_border_color, DEFAULT_BORDER_COLOR);
        _borderOverlay = a.getBoolean(R.styleable.CircleNetworkImageView_cniv_border_overlay, DEFAULT_BORDER_OVERLAY);
        _percentColor = a.getColor(R.styleable.CircleNetworkImageView_cniv_percent_color, DEFAULT_PERCENT_COLOR);
        _percent = a.getFloat(R.styleable.CircleNetworkImageView_cniv_percent, DEFAULT_PERCENT);

        a.recycle();

        init();
    }

    private void init() {
        // Calls the superclass setter directly, because this class's override only validates and
        // never forwards.
        super.setScaleType(SCALE_TYPE);
        _ready = true;

        // Replays a setup that was requested before init ran, now that the view is ready.
        if (_setupPending) {
            setup();
            _setupPending = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Any other type throws; passing CENTER_CROP is accepted but changes nothing, since the
        // value is fixed.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format(Locale.US, "ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(final boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a drawable nothing is drawn, not even the border.
        if (getDrawable() == null) {
            return;
        }

        // Integer division: a 101-pixel-wide view gives a center x of 50, not 50.5.
        _center.x = getWidth() / 2;
        _center.y= getHeight() / 2;

        // A cleared image, e.g. setImageBitmap(null), leaves no bitmap: its old shader is not drawn.
        if (_bitmap != null) {
            canvas.drawCircle(_center.x, _center.y,  _drawableRadius, _bitmapPaint);
        }
        // A zero border width also hides the progress arc, which shares the ring's radius and
        // stroke width.
        if (_borderWidth != 0) {
            canvas.drawCircle(_center.x, _center.y, _borderRadius, _borderPaint);
            if (_percent > 0) {
                // The sweep is the percent converted to degrees, e.g. 25 gives 90; the start angle
                // of 270 is passed as given.
                ArcUtils.drawArc(canvas, _center, _borderRadius, 270f, (_percent * 360) / 100f, _percentPaint);
            }
        }
    }

    /**
     * Handle change in size - fix the shaders/clipping etc so the image fills the view
     *
     * @param width  new width
     * @param height new height
     * @param old_width  old width
     * @param old_height old height
     */
    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height) {
        super.onSizeChanged(width, height, old_width, old_height);
        // The radii and the shader matrix depend on the view size, so they are rebuilt on every
        // size change.
        setup();
    }


    public int getBorderColor() {
        return _borderColor;
    }

    public void setBorderColor(final int borderColor) {
        if (borderColor == _borderColor) {
            return;
        }

        _borderColor = borderColor;
        // Only the paint colour changes, so a redraw is enough and no full setup is needed.
        _borderPaint.setColor(_borderColor);
        invalidate();
    }

    public void setBorderColorResource(final int borderColorRes) {
        // Resolves the colour resource and goes through setBorderColor, so an unchanged colour
        // still causes no redraw.
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public int getBorderWidth() {
        return _borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == _borderWidth) {
            return;
        }

        _borderWidth = borderWidth;
        // Width changes both the stroke and the radii, so a full setup is needed; if no bitmap is
        // loaded yet, setup returns early and the width takes effect once one arrives.
        setup();
    }

    public boolean isBorderOverlay() {
        return _borderOverlay;
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == _borderOverlay) {
            return;
        }

        _borderOverlay = borderOverlay;
        // Overlay decides whether the image rect is inset, so the radii and matrix must be
        // recomputed.
        setup();
    }

    public int getPercentColor() {
        return _percentColor;
    }

    public void setPercentColor(final int percentColor) {
        if (percentColor == _percentColor) {
            return;
        }

        _percentColor = percentColor;
        _percentPaint.setColor(_percentColor);
        invalidate();
    }

    public void setPercentColorResource(final int percentColorRes) {
        setPercentColor(getContext().getResources().getColor(percentColorRes));
    }

    public float getPercent() {
        return _percent;
    }

    public void setPercent(float percent) {
        if (percent == _percent) {
            return;
        }

        _percent = percent;
        // Percent is only read in onDraw, so invalidating is enough.
        invalidate();
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept for setup, because the shader needs the Bitmap itself rather than the drawable.
        _bitmap = bm;
        setup();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        _bitmap = getBitmapFromDrawable(drawable);
        setup();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        // Reads back the drawable the superclass built from the resource, then converts it.
        _bitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        // Same as for resources: the drawable the superclass loaded from the URI is converted to a
        // bitmap.
        _bitmap = getBitmapFromDrawable(getDrawable());
        setup();
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // Compared by reference, so a different but equal filter is still applied.
        if (cf == _colorFilter) {
            return;
        }

        _colorFilter = cf;
        // The filter goes only on the image paint; the border and the arc keep their plain
        // colours.
        _bitmapPaint.setColorFilter(_colorFilter);
        invalidate();
    }

    private Bitmap getBitmapFromDrawable(final Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // A BitmapDrawable's bitmap is used as is rather than redrawn.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            final Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas so the drawable fills the whole new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;

        } catch (OutOfMemoryError e) {
            // Out of memory yields no bitmap, so setup keeps the previous rendering state.
            return null;
        }
    }

    /**
     * Set up the drawing details/calculation - recalculate the bounds, shaders, masks etc.
     *
     * Call whenever a bitmap is loaded, or when the view is resized.
     */
    private void setup() {
        if (!_ready) {
            _setupPending = true;
            return;
        }

        // With no bitmap nothing is recomputed, and onDraw skips the image circle.
        if (_bitmap == null) {
            return;
        }

        /* create shader and set up paints */
        _bitmapShader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // The shader created above clamps edge pixels, so any area the matrix leaves uncovered
        // repeats the border pixels.
        _bitmapPaint.setAntiAlias(true);
        _bitmapPaint.setShader(_bitmapShader);

        // The stroke is centered on the ring radius, so half the border width falls on each side
        // of it.
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setAntiAlias(true);
        _borderPaint.setColor(_borderColor);
        _borderPaint.setStrokeWidth(_borderWidth);

        _percentPaint.setStyle(Paint.Style.STROKE);
        _percentPaint.setAntiAlias(true);
        _percentPaint.setColor(_percentColor);
        // The arc uses the border's width so it sits exactly on the ring; round caps finish its
        // two ends.
        _percentPaint.setStrokeWidth(_borderWidth);
        _percentPaint.setStrokeCap(Paint.Cap.ROUND);

        _bitmapHeight = _bitmap.getHeight();
        _bitmapWidth = _bitmap.getWidth();

        /* setup the view bounds within which the bitmap will be drawn */
        _borderRect.set(0, 0, getWidth(), getHeight());
        // Subtracting the full width keeps the centered stroke inside the view: a 100x80 view with
        // width 4 gives min(38, 48) = 38, and its outer edge reaches 40.
        _borderRadius = Math.min((_borderRect.height() - _borderWidth) / 2, (_borderRect.width() - _borderWidth) / 2);

        _drawableRect.set(_borderRect);
        if (!_borderOverlay) {
            // Continuing the example, inset shrinks every side by 4, giving 92x72 starting at
            // (4,4).
            _drawableRect.inset(_borderWidth, _borderWidth);
        }
        // Here min(36, 46) = 36, which equals the ring's inner edge 38 - 2, so the image and the
        // border meet without a gap.
        _drawableRadius = Math.min(_drawableRect.height() / 2, _drawableRect.width() / 2);

        // Must come after the rects and the bitmap size are set, since the matrix reads them.
        updateShaderMatrix();
        invalidate();
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        _shaderMatrix.set(null);

        // Cross-multiplied aspect test: a 200x100 bitmap in a 92x72 rect gives 14400 > 9200, so
        // the height is matched at scale 0.72 and the width of 144 overflows.
        if (_bitmapWidth * _drawableRect.height() > _drawableRect.width() * _bitmapHeight) {
            scale = _drawableRect.height() / (float) _bitmapHeight;
            // Centers the overflow horizontally: (92 - 144) / 2 = -26.
            dx = (_drawableRect.width() - _bitmapWidth * scale) * 0.5f;

        } else {
            scale = _drawableRect.width() / (float) _bitmapWidth;
            // The bitmap is relatively taller, so the width is matched and the vertical overflow
            // is split evenly above and below.
            dy = (_drawableRect.height() - _bitmapHeight * scale) * 0.5f;
        }

        _shaderMatrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and casting, which truncates toward zero, so -26
        // becomes -25. They are then shifted by the rect's left and top so the image lines up
        // inside an inset rect.
        _shaderMatrix.postTranslate((int) (dx + 0.5f) + _drawableRect.left, (int) (dy + 0.5f) + _drawableRect.top);

        // The matrix goes on the shader, so the paint draws the scaled bitmap under the circle
        // without a scaled copy.
        _bitmapShader.setLocalMatrix(_shaderMatrix);
    }
}
