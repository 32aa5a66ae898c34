/*
 * Keeps the two selections as fractions 0..1 of the bounds and converts them to screen x along a
 * track inset by half a thumb at each end, and to values of T through doubles. Touch picks the
 * nearer thumb on down, moves it on every event until up or cancel, and reports each move to the
 * listener; the setters clamp without notifying. Drawing paints the grey track, the selected span
 * over it, and the two thumbs, using the pressed drawable for the thumb being dragged.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Seek bar with two thumbs that select a range [min, max] inside fixed bounds, for a number
 * type T (Integer, Long, Short, Byte, Float or Double).
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int LINE_COLOR = Color.GRAY;
    private static final int RANGE_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_THUMB_DP = 24;

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    /**
     * absoluteMin is kept as T only so toValue can tell which Number type to return.
     */
    private final T absoluteMin;
    private final double absoluteMinValue;
    private final double absoluteMaxValue;

    private final Drawable thumb;
    private final Drawable thumbPressed;
    private final int thumbWidth;
    private final int thumbHeight;
    private final float lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();

    // selected values as parts of the bounds, 0..1
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;

    private int pressedThumb = THUMB_NONE;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * @param thumbRes        drawable of a thumb
     * @param thumbPressedRes drawable of a thumb being dragged
     */
    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context, int thumbRes, int thumbPressedRes) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMinValue = absoluteMin.doubleValue();
        this.absoluteMaxValue = absoluteMax.doubleValue();

        float density = context.getResources().getDisplayMetrics().density;
        thumb = ContextCompat.getDrawable(context, thumbRes);
        thumbPressed = ContextCompat.getDrawable(context, thumbPressedRes);
        int defaultThumb = (int) (DEFAULT_THUMB_DP * density);
        // A missing drawable, or one without an intrinsic size, falls back to a 24 dp square, e.g.
        // 72 px at density 3.
        thumbWidth = thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : defaultThumb;
        thumbHeight = thumb != null && thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : defaultThumb;
        lineHeight = 3 * density;

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    /**
     * Kept within the bounds and not above the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // For example, with bounds 0..100, the max at 40 and value 70, 0.4 is stored; values below
        // the bounds become 0.
        normalizedMin = Math.max(0d, Math.min(toNormalized(value), normalizedMax));
        invalidate();
    }

    /**
     * Kept within the bounds and not below the selected minimum.
     */
    public void setSelectedMaxValue(T value) {
        // Clamped to [normalizedMin, 1]; no listener is called.
        normalizedMax = Math.min(1d, Math.max(toNormalized(value), normalizedMin));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 px; an AT_MOST width is taken whole.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The wanted height is the thumb plus padding; EXACTLY overrides it and AT_MOST can only
        // shrink it.
        int height = Math.max(thumbHeight, getSuggestedMinimumHeight()) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;

        // the whole track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        lineRect.set(trackStart(), centerY - lineHeight / 2, trackEnd(), centerY + lineHeight / 2);
        canvas.drawRect(lineRect, paint);

        // the selected range
        paint.setColor(RANGE_COLOR);
        // Only left and right change, so the range shares the track's top and bottom.
        lineRect.left = toScreenX(normalizedMin);
        lineRect.right = toScreenX(normalizedMax);
        canvas.drawRect(lineRect, paint);

        drawThumb(canvas, toScreenX(normalizedMin), centerY, pressedThumb == THUMB_MIN);
        drawThumb(canvas, toScreenX(normalizedMax), centerY, pressedThumb == THUMB_MAX);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
        Drawable d = pressed && thumbPressed != null ? thumbPressed : thumb;
        // With no drawable, a filled circle in the range colour is drawn as the thumb.
        if (d == null) {
            paint.setColor(RANGE_COLOR);
            canvas.drawCircle(x, centerY, thumbWidth / 2f, paint);
            return;
        }
        // The drawable is centred on x, so at normalized 0 its left edge meets the left padding.
        int left = (int) (x - thumbWidth / 2f);
        int top = (int) (centerY - thumbHeight / 2f);
        d.setBounds(left, top, left + thumbWidth, top + thumbHeight);
        d.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                // A down away from both thumbs is left to View's default handling.
                if (pressedThumb == THUMB_NONE) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking the drag once a thumb is held.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger at once, so the listener is called already on
                // down.
                moveThumb(event.getX());
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != THUMB_NONE) {
                    // The last position is applied before the thumb is released, so the listener
                    // also gets the final values.
                    moveThumb(event.getX());
                    pressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                }
                return true;
        }
        return true;
    }

    /**
     * Moves the pressed thumb to x, not past the other thumb, and tells the listener.
     */
    private void moveThumb(float x) {
        double value = toNormalized(x);
        if (pressedThumb == THUMB_MIN) {
            // The minimum can't pass the maximum, but the two may meet.
            normalizedMin = Math.min(value, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /**
     * The thumb within reach of x, the nearer one when both are. When the two thumbs stand on
     * one spot, the one that can move away is taken: the minimum at the end, else the maximum.
     */
    private int thumbAt(float x) {
        float minDistance = Math.abs(x - toScreenX(normalizedMin));
        float maxDistance = Math.abs(x - toScreenX(normalizedMax));
        float reach = thumbWidth;
        // A touch is ignored unless it is within one thumb width of a thumb; e.g. thumbs at 100
        // and 300 px with width 48: a touch at 200 is 100 from each and takes nothing, one at 130
        // takes the minimum.
        if (minDistance > reach && maxDistance > reach) {
            return THUMB_NONE;
        }
        // With both thumbs on one point the distances tie; at the right end the minimum is chosen
        // since the maximum can't go further, elsewhere the maximum.
        if (minDistance < maxDistance || (minDistance == maxDistance && normalizedMin >= 1d)) {
            return THUMB_MIN;
        }
        return THUMB_MAX;
    }

    private float trackStart() {
        // Half a thumb is kept at each end so a thumb centred on either end of the track is drawn
        // fully inside the padding.
        return getPaddingLeft() + thumbWidth / 2f;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbWidth / 2f;
    }

    private float toScreenX(double normalized) {
        return (float) (trackStart() + normalized * (trackEnd() - trackStart()));
    }

    private double toNormalized(float screenX) {
        float width = trackEnd() - trackStart();
        // A view narrower than a thumb has no track, and every position then maps to 0.
        if (width <= 0) {
            return 0d;
        }
        // Screen positions outside the track clamp to 0 or 1.
        return Math.min(1d, Math.max(0d, (screenX - trackStart()) / width));
    }

    private double toNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to 0.
        if (absoluteMaxValue == absoluteMinValue) {
            return 0d;
        }
        // Not clamped here; the setters clamp. E.g. bounds 10..30 and value 25 give 0.75.
        return (value.doubleValue() - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * The value at a normalized position, as a T; whole-number types are rounded.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // E.g. bounds 0..10 at 0.37 give 3.7, returned as 4 for Integer and 3.7f for Float.
        double v = absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMin instanceof Short) {
            return (T) Short.valueOf((short) Math.round(v));
        } else if (absoluteMin instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(v));
        } else if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        // Double bounds get the value unrounded.
        return (T) Double.valueOf(v);
    }
}
