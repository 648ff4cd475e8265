/*
 * Draws a horizontal step indicator: a thin bar across the view with count circles spaced evenly
 * along it. The bar and circles up to the current index are drawn in one paint and the rest in the
 * other. The constructor reads count and both colours from XML attributes, and onSizeChanged
 * caches the size that onDraw lays everything out against. setIndex moves the boundary and
 * requests a redraw.
 */
package com.velmedex.cyp.speed.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velmedex.cyp.speed.R;
import com.velmedex.cyp.speed.utils.DensityUtil;

public class ProgressView extends View {
    private static final String TAG = "ProgressView";
    private Paint paint;
    private Paint greenPaint;

    /**
     * count is the number of circles, 3 unless the layout sets it; index is the last filled step
     * and starts at 0.
     */
    private int count;
    private int index;

    private int width;
    private int height;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        count = ta.getInt(R.styleable.ProgressView_progress_count, 3);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ta.getColor(R.styleable.ProgressView_progress_gray_color, Color.parseColor("#DEDEE0")));

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(ta.getColor(R.styleable.ProgressView_progress_green_color, Color.parseColor("#09D592")));
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Reports the measured width minus horizontal padding and the full measured height,
        // whatever the measure mode.
        setMeasuredDimension(w - getPaddingLeft() - getPaddingRight(), h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        Log.e(TAG, "onSizeChanged: w=" + w + " h=" + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first and last circle centres sit half a height in from each edge, so circles of
        // radius height/2 touch the sides; e.g. width 300, height 20 and count 3 give centres at
        // 10, 150 and 290, and index 1 puts x at 150.
        float x = height / 2f + (width - height) / (float) (count - 1) * index;
        // Both bars are 2 dip thick and vertically centred; the filled one runs from the first
        // centre to x, the other from x to the last centre.
        canvas.drawRect(height / 2f, height / 2f - DensityUtil.dip2px(1), x, height / 2f + DensityUtil.dip2px(1), greenPaint);
        canvas.drawRect(x, height / 2f - DensityUtil.dip2px(1), width - height / 2f, height / 2f + DensityUtil.dip2px(1), paint);

        for (int i = 0; i < count; i++) {
            // Circles up to and including index are filled, so index 0 still marks the first step.
            if (i <= index) {
                canvas.drawCircle(height / 2f + (width - height) / (float) (count - 1) * i, height / 2f, height / 2f, greenPaint);
            } else {
                canvas.drawCircle(height / 2f + (width - height) / (float) (count - 1) * i, height / 2f, height / 2f, paint);
            }
        }
    }

    public void setIndex(int index) {
        this.index = index;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }
}
