/*
 * Draws a ring gauge as two stroked arcs. A background arc leaves a gap of twice the offset angle
 * around the start angle, and a foreground arc covers the fraction of it given by progress. Both
 * paints share one stroke width converted from dp. The oval is inset by that width, and its right
 * and bottom edges are recomputed on each draw from the view's current size. The setters only
 * store state and never call invalidate, so the caller has to trigger a redraw.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.zendavex.app.LPApplication;

public class KarmaRoundView extends View {
    /**
     * The direction multiplies the sweep angle: 1 sweeps clockwise on the canvas and -1 sweeps
     * counter-clockwise.
     */
    public static final int CLOCKWISE_DIRECTION = 1;
    public static final int COUNTER_CLOCKWISE_DIRECTION = -1;

    private Paint frontPaint;
    private Paint backPaint;
    private RectF ovalRect;

    private int time;
    /**
     * Fraction of the background arc that the foreground arc covers; 1 fills it completely.
     */
    private float progress = 1f;

    // look-prefs:
    private int backColor = Color.GRAY;
    private int mainColor = Color.RED;
    private int rowWidth = 3;
    private int direction = COUNTER_CLOCKWISE_DIRECTION;
    private float offsetAngle = 30f;
    private float startAngle = -270;

    // system:
    private float width;

    public KarmaRoundView(Context context) {
        super(context);
        init();
    }

    public KarmaRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KarmaRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The dp stroke thickness is converted to pixels here and in setRowWidth, for both paints.
        width = LPApplication.getInstance().convertDPtoPX(rowWidth);

        frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setColor(mainColor);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setStrokeWidth(width);
        frontPaint.setDither(true);
        frontPaint.setStrokeJoin(Paint.Join.ROUND);
        frontPaint.setStrokeCap(Paint.Cap.ROUND);
        frontPaint.setPathEffect(new PathEffect());
        
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(width);
        backPaint.setDither(true);
        backPaint.setStrokeJoin(Paint.Join.ROUND);
        backPaint.setStrokeCap(Paint.Cap.ROUND);
        backPaint.setPathEffect(new PathEffect());

        // The view has no size yet during construction, so right and bottom are only placeholders
        // until onDraw sets them.
        ovalRect = new RectF(width, width, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the defaults (start -270, offset 30, direction -1), arcStart is -300 and the sweep
        // is -300, which leaves a 60 degree gap centred on -270.
        float arcStart = startAngle +
                (direction == CLOCKWISE_DIRECTION ? offsetAngle : (offsetAngle * -1));
        ovalRect.right = getWidth() - width;
        ovalRect.bottom = getHeight() - width;
        float arcLength = (360 - (offsetAngle * 2)) * direction;
        canvas.drawArc(ovalRect, arcStart, arcLength, false, backPaint);

        // The int cast truncates the sweep to whole degrees; progress 0.5 with the default sweep
        // gives -150.
        arcLength = (int) (progress * arcLength);
        canvas.drawArc(ovalRect, arcStart, arcLength, false, frontPaint);

    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
        backPaint.setColor(backColor);
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
        frontPaint.setColor(mainColor);
    }

    public void setRowWidth(int rowWidth) {
        this.rowWidth = rowWidth;
        width = LPApplication.getInstance().convertDPtoPX(rowWidth);
        frontPaint.setStrokeWidth(width);
        backPaint.setStrokeWidth(width);
        // Only left and top follow the new width here, because onDraw recomputes right and bottom.
        ovalRect.left = width;
        ovalRect.top = width;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setOffsetAngle(float offsetAngle) {
        this.offsetAngle = offsetAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * The value is stored without clamping and is read on the next draw.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }
}
