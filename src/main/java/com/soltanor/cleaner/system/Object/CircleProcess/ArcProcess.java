/*
 * Draws a gauge arc on every frame from the view's current size: a faint full-span track, then a
 * blue arc whose length follows the last value given to setProgress. Both paints share the same
 * width and round caps, so the blue arc lies exactly over the track.
 */
package com.soltanor.cleaner.system.Object.CircleProcess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc under the speed-meter hand. The gauge spans 253 degrees, from -126.5 to +126.5 degrees
 * around straight up; setProgress(0..100) fills that span from the left end.
 */
public class ArcProcess extends View {

    // Canvas angles run clockwise from 3 o'clock, so -126.5 degrees from straight up is -216.5.
    private static final float START_ANGLE = -216.5F;
    private static final float SWEEP_ANGLE = 253F;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ArcProcess(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        // Alpha 70 of 255 keeps the track a faint grey behind the progress arc.
        trackPaint.setColor(Color.argb(70, 128, 128, 128));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(41, 182, 246));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the largest centred square, with the stroke inset by half its width so it
        // is not clipped. For a 200x300 view the size is 200 and the stroke 12, giving bounds 6,
        // 56, 194, 244.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.06F;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (progress > 0) {
            // The float division keeps small values visible. Progress 1 sweeps 2.53 degrees, and
            // 50 sweeps 126.5 degrees, ending straight up. A value of 0 or below draws only the
            // track.
            canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * progress / 100F, false, progressPaint);
        }
    }
}
