/*
 * Draws a fixed three-point scale: a thin bar shaded by a horizontal two-colour gradient, with a
 * circle at its start, middle and end. onSizeChanged builds the gradient from the current size and
 * onDraw applies it. Nothing outside the view sets any state.
 */
package com.velmedex.cyp.speed.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velmedex.cyp.speed.utils.DensityUtil;

public class ShadeProgressView extends View {
    private static final String TAG = "ProgressView";
    private Paint paint;

    private int width;
    private int height;

    private LinearGradient gradient;

    public ShadeProgressView(Context context) {
        this(context, null);
    }

    public ShadeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        width = w;
        height = h;
        Log.e(TAG, "onSizeChanged: w=" + w + " h=" + h);

        // The gradient depends on the width, so it is rebuilt here whenever the size changes
        // rather than once in the constructor; start and end bound the 2 dip bar vertically.
        float start = height / 2f - DensityUtil.dip2px(1);
        float end = height / 2f + DensityUtil.dip2px(1);
        // CLAMP extends the end colours beyond the gradient's two end points.
        gradient = new LinearGradient(height / 2f, start, width - height / 2f, end, Color.parseColor("#21DF87"), Color.parseColor("#FE345A"), Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setShader(gradient);
        canvas.drawRect(height / 2f, height / 2f - DensityUtil.dip2px(1), width - height / 2f, height / 2f + DensityUtil.dip2px(1), paint);

        paint.setColor(Color.parseColor("#21DF87"));
        canvas.drawCircle(height / 2f, height / 2f, height / 2f, paint);
        paint.setColor(Color.parseColor("#908970"));
        // With width 300 and height 20 the three centres fall at 10, 150 and 290, each circle of
        // radius 10, so the outer circles touch the view's sides.
        canvas.drawCircle(height / 2f + (width - height) / 2f, height / 2f, height / 2f, paint);
        paint.setColor(Color.parseColor("#FE345A"));
        canvas.drawCircle(height / 2f + (width - height), height / 2f, height / 2f, paint);
    }
}
