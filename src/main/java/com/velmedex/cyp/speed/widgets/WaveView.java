/*
 * Plots a list of integers as a line graph over three faint horizontal guide lines at the top,
 * middle and bottom. setValues stores the list and derives the vertical scale upValue from its
 * largest value, and onSizeChanged caches the size. onDraw draws the guides before the line so the
 * line sits on top. setWaveColorGreen chooses between two line colours for the next draw.
 */
package com.velmedex.cyp.speed.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class WaveView extends View {
    private static final String TAG = "WaveView";

    private Paint linePaint;
    private Path wavePath;
    private int waveColor;

    private int width;
    private int height;
    private float upValue;  // 画布是下面坐标的 1.8 倍

    private List<Integer> values;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setDither(true);
        wavePath = new Path();
        waveColor = Color.parseColor("#09D592");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w - getPaddingLeft() - getPaddingRight(), h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
        drawWave(canvas);
    }

    private void drawWave(Canvas canvas) {
        // Moving the origin to the bottom edge makes larger values draw higher, using negative y;
        // this runs after drawLine, so the guides are not shifted.
        canvas.translate(0, height);
        linePaint.setColor(waveColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        wavePath.reset();
        // This return also comes before any division by upValue, which only setValues assigns.
        if (values == null || values.isEmpty()) {
            return;
        }
        // y is value * height / upValue; with upValue = max * 1.8 the largest value peaks height /
        // 1.8 above the bottom, e.g. max 50 and height 180 give upValue 90 and a peak 100 px up.
        wavePath.moveTo(0, -values.get(0) * (float) height / upValue);
        for (int i = 1; i < values.size(); i++) {
            // Points are width/8 apart, so nine values span exactly the full width.
            float x = width * i / 8.0f;
            float y = -values.get(i) * (float) height / upValue;
            wavePath.lineTo(x, y);
        }
        canvas.drawPath(wavePath, linePaint);
    }

    private void drawLine(Canvas canvas) {
        linePaint.setColor(Color.parseColor("#19ffffff")); // 10% 透明度
        canvas.drawRect(0, 0, width, 1, linePaint);
        canvas.drawRect(0, height / 2, width, height / 2 + 1, linePaint);
        canvas.drawRect(0, height - 1, width, height, linePaint);
    }

    public void setValues(List<Integer> values) {
        this.values = values;
        upValue = 1.8f; // 至少对应 1，全为 0 时不除以 0
        if (values == null){
            return;
        }
        // 取最大值
        for (int v : values) {
            // Keeps a running maximum: for [3, 7, 5] upValue becomes 5.4, then 12.6, and 5 leaves
            // it there; zero and negative values never raise it above the 1.8 floor.
            if (v >= upValue / 1.8){
                upValue = v * 1.8f;
            }
        }
        postInvalidate();
    }

    public void setWaveColorGreen(boolean isUp) {
        // Only the field changes here, with no invalidate, so the new colour appears at the next
        // redraw.
        if (isUp) {
            waveColor = Color.parseColor("#09D592");
        } else {
            waveColor = Color.parseColor("#EC41F6");
        }
    }
}
