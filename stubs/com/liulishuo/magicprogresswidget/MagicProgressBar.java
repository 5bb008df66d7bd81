/*
 * Stand-in for MagicProgressWidget's MagicProgressBar (not served): a plain bar that fills the
 * share set by setSmoothPercent (0..1) of its width in one colour over a lighter track, redrawn
 * at once.
 */
package com.liulishuo.magicprogresswidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MagicProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(0xBB, 0xDE, 0xFB));
        fillPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
    }

    public void setSmoothPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        canvas.drawRect(0, 0, getWidth() * percent, getHeight(), fillPaint);
    }
}
