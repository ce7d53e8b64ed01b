/*
 * Stand-in for the circle-progress library's DonutProgress (com.github.lzyzsd.circleprogress),
 * which is not served from Maven Central: a ring that draws its progress out of its maximum.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Only two arcs are drawn with fixed colours; the library also draws percentage text and takes
     * colours and widths from XML attributes.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        RectF ring = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0xFFCFD8DC);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xFF2E8B57);
        canvas.drawArc(ring, -90, 360f * Math.min(progress, max) / Math.max(max, 1), false, paint);
    }
}
