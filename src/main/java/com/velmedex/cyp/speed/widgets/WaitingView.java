/*
 * Animates a row of three dots, one drawn brighter than the others, with the bright one stepping
 * along every 200 ms. A Timer thread advances index and requests a redraw, and onDraw reads index
 * to choose the paint for each dot. The timer runs only while the view is visible: setVisibility
 * starts and stops it, and detaching from the window stops it.
 */
package com.velmedex.cyp.speed.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class WaitingView extends View {
    private Paint mPaint;
    private Paint mLightPaint;
    /**
     * Both the delay before the first step and the period between steps, in milliseconds.
     */
    private long duration = 200;
    private Timer timer;
    private int height;
    private int index;
    public WaitingView(Context context) {
        this(context,null);
    }

    public WaitingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor("#4CFFFFFF"));
        mLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLightPaint.setColor(Color.parseColor("#99FFFFFF"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Width is five heights: three dots one height wide with one-height gaps between them.
        setMeasuredDimension(h * 5, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < 3; i++) {
            if (i == index){
                // Centres are 2*height apart; for height 10 they fall at 5, 25 and 45, and the
                // last dot ends at the 50 px width.
                canvas.drawCircle(height / 2f + height * 2 * i, height / 2f, height / 2f, mLightPaint);
            }else{
                canvas.drawCircle(height / 2f + height * 2 * i, height / 2f, height / 2f, mPaint);
            }
        }
    }

    private void startAnim() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                index ++;
                if (index > 2){
                    index = 0;
                }
                postInvalidate();
            }
        },duration,duration);
    }

    private void stopAnim() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            // A cancelled Timer cannot take new tasks, so clearing the field lets the next
            // startAnim create a fresh one.
            timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check keeps repeated VISIBLE calls from starting a second timer.
        if (visibility == VISIBLE && timer == null && isAttachedToWindow()) {
            startAnim();
        } else if (visibility != VISIBLE) {
            stopAnim();
        }
    }
}
