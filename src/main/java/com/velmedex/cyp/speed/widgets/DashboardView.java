/*
 * Draws a speed gauge as a custom view. It has a 270-degree ring starting at 135 degrees, filled
 * with a gradient up to the current angle, plus tick marks and labels at seven nonlinear speeds. A
 * centre reading and a rotating pointer bitmap complete it. setValue maps a speed in KB/s to an
 * angle and animates degree through ObjectAnimator, which calls setDegree to redraw each frame.
 * onSizeChanged derives the radius, rectangles, pointer bitmap and shader from the width, so
 * drawing depends on it having run. setViewTheme rebuilds that bitmap and shader in another
 * palette.
 */
package com.velmedex.cyp.speed.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.velmedex.cyp.speed.App;
import com.velmedex.cyp.speed.R;
import com.velmedex.cyp.speed.utils.DensityUtil;

/**
 * 测速仪表盘
 */

public class DashboardView extends View {
    private static final String TAG = "DashboardView";
    private Paint mArcPaint;
    private Paint mPaint;
    private Paint mTextPaint;//文字画笔
    //外圆半径
    private float outRad;
    /**
     * Bounding box of the outer circle, centred on the origin because onDraw translates the canvas
     * to the view centre.
     */
    private RectF mRectFOut;
    /**
     * The outer box inset by mRingWidth on every side.
     */
    private RectF mRectFIn;
    // 环宽
    private float mRingWidth;
    private Bitmap bitmap;
    //view 全局宽高
    private float mWidth;
    private float mHeight;
    // 刻度矩形
    private RectF mMarkRectF;
    // 弧起始角,和总角度
    private float sweepAngle = 270;
    private float startAngle = 135;
    //刻度宽、高
    private float mMarkHeight;
    private float mMarkWidth;
    //刻度文字
    private String[] markVal = new String[]{"0", "1", "2", "5", "10", "30", "50"};
    private float dis;//文字与刻度线间距
    private float textSize;//刻度文字大小
    //当前值，用于中心文字展示
    private String value = "0";
    private String unit;
    /**
     * Range 0 to 270 for DOWNLOAD and UPLOAD, measured from startAngle.
     */
    private float degree;//指针的位置 指针旋转角
    /**
     * Start angle for the next animation; it holds the angle the pointer last settled on.
     */
    private float lastDegree;//当前变化过程中 上一个指针角。
    private ObjectAnimator animator;
    private Resources resources;
    private Typeface typeface;
    private Bitmap pingBmp;
    private Bitmap downloadBmp;
    private Bitmap uploadBmp;
    //当前类型
    private DashType dashType;

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);

        mArcPaint.setDither(true);
        mPaint.setDither(true);
        mTextPaint.setDither(true);
        textSize = DensityUtil.sp2px(10);//设置一下默认值。
        mRectFOut = new RectF();
        mRectFIn = new RectF();
        mMarkRectF = new RectF();

        resources = getResources();
        // Loads the font through the application instance, so that instance must exist before this
        // view is built.
        typeface = Typeface.createFromAsset(App.Companion.getInstance().getAssets(), "font.ttf");
        Bitmap ping = BitmapFactory.decodeResource(resources, R.mipmap.ping);
        int h = (int) DensityUtil.sp2px(16f);
        // Keeps an 85:27 aspect at height h; for example, h = 44 gives width 85*44/27 = 138 after
        // integer division.
        pingBmp = Bitmap.createScaledBitmap(ping, 85 * h / 27, h, true);
        Bitmap download = BitmapFactory.decodeResource(resources, R.mipmap.main_download_light);
        int iconWidth = (int) DensityUtil.sp2px(12f);
        downloadBmp = Bitmap.createScaledBitmap(download, iconWidth, iconWidth, true);
        Bitmap upload = BitmapFactory.decodeResource(resources, R.mipmap.main_upload_light);
        uploadBmp = Bitmap.createScaledBitmap(upload, iconWidth, iconWidth, true);
        // The originals are recycled once their scaled copies exist.
        ping.recycle();
        download.recycle();
        upload.recycle();

        mRingWidth = DensityUtil.sp2px(8);//内外圆基本间距
        dis = DensityUtil.sp2px(8);//文字与刻度线间距
        mMarkHeight = DensityUtil.sp2px(1);//刻度线的高
        mMarkWidth = DensityUtil.sp2px(8);//刻度线的长
    }

    /**
     * 仅供属性动画调用，平时不要使用
     */
    public void setDegree(float degree) {
        this.degree = degree;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        // 高度为 圆高度 + 刻度最大文字高 /2
        int defaultHeight = (int) ((textSize + 20) * 2 + defaultWidth * 0.28 * 2);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), defaultHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Example: a width of 1080 gives a radius of 302.4 px.
        outRad = (float) (w * 0.28);
        mRectFOut.left = -outRad;
        mRectFOut.top = -outRad;
        mRectFOut.right = outRad;
        mRectFOut.bottom = outRad;
        mRectFIn.left = mRectFOut.left + mRingWidth;
        mRectFIn.top = mRectFOut.top + mRingWidth;
        mRectFIn.right = mRectFOut.right - mRingWidth;
        mRectFIn.bottom = mRectFOut.bottom - mRingWidth;
        Bitmap temp = BitmapFactory.decodeResource(resources, R.mipmap.indicator_green);
        // The pointer is 20 px wide and outRad tall, so drawn from mRectFOut.top it spans from the
        // top of the circle to the centre.
        bitmap = Bitmap.createScaledBitmap(temp, 20, (int) outRad, true);
        temp.recycle();
        //设置主圆渐变色
        LinearGradient ringGradient = new LinearGradient(mRectFOut.left, mRectFOut.top,
                mRectFOut.right, mRectFOut.bottom,
                resources.getColor(R.color.dashboard_ring_color_start),
                resources.getColor(R.color.dashboard_ring_color_end), Shader.TileMode.CLAMP);
        mArcPaint.setShader(ringGradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //原始坐标是左上角 -> canvas.translate(originX,originY)
        canvas.translate(mWidth / 2, mHeight / 2);
        // The order sets layering: the ring first, then labels and marks over it, then the centre
        // text, and the pointer last so it stays on top. Labels are skipped while dashType is null
        // or DELAY.
        drawArc(canvas);
        if (dashType != null)
            if (dashType != DashType.DELAY) drawText(canvas);
        drawMarks(canvas);
        drawCenterText(canvas);
        drawPointer(canvas);
    }

    /**
     * The bitmap points straight up, which is 270 in arc angles. A rotation of degree - 135 puts
     * it at 135 when degree is 0 and at 45 when degree is 270, matching the arc ends.
     */
    private void drawPointer(Canvas canvas) {
        /*
        旋转构造指示针
         */
        canvas.save();
        //以画布中心为原点旋转，需要减去初始角度。
        canvas.rotate(degree - startAngle);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, mRectFOut.top, mPaint);
        canvas.restore();
    }

    private void drawCenterText(Canvas canvas) {
        // k is about 0.707, so h is the baseline at the inner radius times sin 45 below the
        // centre.
        double k = Math.sin(Math.PI / 4);
        float h = (float) (mRectFIn.right * k);
        if (dashType != DashType.DELAY) {
            mTextPaint.setTextSize(DensityUtil.sp2px(30));
            mTextPaint.setTypeface(typeface);
            mTextPaint.setColor(Color.WHITE);
            float valWidth = mTextPaint.measureText(value);
            canvas.drawText(value, -valWidth / 2, h, mTextPaint);
        } else {
            float x = -pingBmp.getWidth() / 2f;
            float y = h - pingBmp.getHeight();
            canvas.drawBitmap(pingBmp, x, y, mPaint);
        }
        mTextPaint.setTextSize(DensityUtil.sp2px(12));
        mTextPaint.setTypeface(null);
        mTextPaint.setColor(Color.parseColor("#a6a7ac"));
        // The caption baseline sits 12 sp below the outer radius times sin 45.
        float txtH = (float) (mRectFOut.right * k + DensityUtil.sp2px(12));

        if (dashType == DashType.DELAY) {
            String desc = "正在测试延时";
            float width = mTextPaint.measureText(desc);
            canvas.drawText(desc, -width / 2, txtH, mTextPaint);
        } else if (dashType != null) {
            // setValue sets unit whenever dashType is DOWNLOAD or UPLOAD.
            float unitWidth = mTextPaint.measureText(unit);
            float x = -(unitWidth + downloadBmp.getWidth()) / 2;
            //仰角 h* sin(45) 得到 图标底高。 - 偏移量，得到为图标顶高。
            float y = (float) (mRectFOut.right * k - (mTextPaint.getFontMetrics().top - mTextPaint.getFontMetrics().ascent));
            // The unit text starts 4 sp to the right of the icon; icon and text together are
            // centred by x.
            float txtL = x + downloadBmp.getWidth() + DensityUtil.sp2px(4);
            if (dashType == DashType.DOWNLOAD) {
                canvas.drawBitmap(downloadBmp, x, y, mTextPaint);
            } else {
                canvas.drawBitmap(uploadBmp, x, y, mTextPaint);
            }
            canvas.drawText(unit, txtL, txtH, mTextPaint);
        }
    }

    private void drawText(Canvas canvas) {
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(null);
        for (String mark : markVal) {
            drawText(canvas, mark);
        }
    }

    /**
     * Each label sits just outside the ring at a multiple of 45 degrees: 0 at 135, 1 at 180, 2 at
     * 225, 5 at 270, 10 at 315, 30 at 0 and 50 at 45. These match the angles setValue gives those
     * speeds. b shifts the diagonal labels outward by dis along both axes.
     */
    private void drawText(Canvas canvas, String val) {
        float width = mTextPaint.measureText(val);
        double k = Math.sin(Math.PI / 4);
        float b = (float) (dis * k);
        switch (val) {
            case "0":
                canvas.drawText(val, (float) (-outRad * k - width / 2), (float) (outRad * k + textSize + b), mTextPaint);
                break;
            case "1":
                canvas.drawText(val, -outRad - width - dis, textSize / 2, mTextPaint);
                break;
            case "2":
                canvas.drawText(val, (float) (-outRad * k - width - b), -(float) (outRad * k + b), mTextPaint);
                break;
            case "5":
                canvas.drawText(val, -width / 2, -outRad - dis, mTextPaint);
                break;
            case "10":
                canvas.drawText(val, (float) (outRad * k + b), -(float) (outRad * k + b), mTextPaint);
                break;
            case "30":
                canvas.drawText(val, +outRad + dis, textSize / 2, mTextPaint);
                break;
            case "50":
                canvas.drawText(val, (float) (outRad * k - width / 2), (float) (outRad * k + textSize + b), mTextPaint);
                break;
            default:
                break;
        }

    }

    private void drawArc(Canvas canvas) {
        mPaint.setColor(resources.getColor(R.color.dashboard_bg_color));
        // useCenter true draws wedges from the centre: the gradient up to degree, then the
        // background colour for the rest.
        canvas.drawArc(mRectFOut, startAngle, degree, true, mArcPaint);
        if (degree < sweepAngle)
            canvas.drawArc(mRectFOut, startAngle + degree, sweepAngle - degree, true, mPaint);//当前目标角度 开始绘制，到完成依赖。
        mPaint.setColor(Color.parseColor("#212430"));
        // With the paint's fill style and useCenter false, this dark fill covers the inner arc
        // region, so only a band mRingWidth wide of the wedges stays visible.
        canvas.drawArc(mRectFIn, startAngle, sweepAngle, false, mPaint);
    }

    /**
     * The mark rectangle starts at the inner left edge, which is 180 degrees, and extends inward
     * mMarkWidth. Rotating by 315 moves it to 135, the arc start. Eighteen 15-degree steps follow,
     * for index 0 to 255, ending at 45. That makes 19 marks in all.
     */
    private void drawMarks(Canvas canvas) {
        mPaint.setColor(resources.getColor(R.color.dashboard_bg_color));
        mMarkRectF.left = mRectFIn.left;
        mMarkRectF.top = (float) (-mMarkHeight / 2.0);
        mMarkRectF.right = mMarkRectF.left + mMarkWidth;
        mMarkRectF.bottom = mMarkRectF.top + mMarkHeight;
        canvas.save();
        canvas.rotate(315f);//手动+刻度线对齐
        canvas.drawRect(mMarkRectF, mPaint);
        //270度 18个图
        for (int index = 0; index < sweepAngle; index += 15) {
            canvas.rotate(15f);//手动+刻度线对齐
            canvas.drawRect(mMarkRectF, mPaint);
        }
        canvas.restore();
    }

    /**
     * Values above 1024 KB/s show as MB/s with two decimals; 1024 itself shows as "1024" KB/s.
     * Example: 3072 gives "3.00" MB/s and 3 MB/s in the 2 to 5 band gives 90 + 1/3*45 = 105
     * degrees. DELAY leaves the text, unit and degree unchanged.
     */
    public void setValue(DashType type, int val) {
        // A running animation stops where it is; its end listener makes that angle lastDegree.
        if (animator != null) animator.cancel();
        dashType = type;
        if (type != DashType.DELAY) {
            if (val > 1024) {
                value = String.format("%.2f", val / 1024f);
                unit = "MB/s";
            } else {
                value = "" + val;
                unit = "KB/s";
            }
            float mbPerSecond = val / 1024f;
            if (mbPerSecond <= 2) {
                // Each band fills an equal share of the arc: 0 to 2 MB/s maps to 0 to 90, 2 to 5
                // to 90 to 135, 5 to 10 to 135 to 180, and 10 to 50 to 180 to 270.
                degree = mbPerSecond / 2 * 90f;
            } else if (mbPerSecond > 2 && mbPerSecond <= 5) {
                degree = 90f +(mbPerSecond - 2) / 3 * 45f;
            } else if (mbPerSecond > 5 && mbPerSecond <= 10) {
                degree = 135f +(mbPerSecond - 5) / 5 * 45f;
            } else if (mbPerSecond > 10 && mbPerSecond <= 50) {
                degree = 180f +(mbPerSecond - 10) / 40 * 90;
            } else {
                // Speeds above 50 MB/s pin the pointer at the end of the arc.
                degree = 270;
            }
        }

        // lastDegree updates when an animation ends or is cancelled, so a new call starts from the
        // angle the pointer shows.
        animator = ObjectAnimator.ofFloat(this, "degree", lastDegree, degree);
        animator.setDuration(460);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // degree is the field setDegree writes each frame, so it holds the angle actually
                // reached.
                lastDegree = degree;
            }
        });
        animator.start();
    }

    /**
     * Swaps between the green and purple pointer and ring gradient. It reads outRad and mRectFOut,
     * so it needs onSizeChanged to have run. It does not invalidate, so the change shows on the
     * next draw.
     */
    public void setViewTheme(boolean sys) {
        if (sys) {
            Bitmap temp = BitmapFactory.decodeResource(resources, R.mipmap.indicator_green);
            bitmap = Bitmap.createScaledBitmap(temp, 20, (int) outRad, true);
            temp.recycle();
            //设置主圆渐变色
            LinearGradient ringGradient = new LinearGradient(mRectFOut.left, mRectFOut.top,
                    mRectFOut.right, mRectFOut.bottom,
                    resources.getColor(R.color.dashboard_ring_color_start),
                    resources.getColor(R.color.dashboard_ring_color_end), Shader.TileMode.CLAMP);
            mArcPaint.setShader(ringGradient);
        } else {
            Bitmap temp = BitmapFactory.decodeResource(resources, R.mipmap.indicator_purple);
            bitmap = Bitmap.createScaledBitmap(temp, 20, (int) outRad, true);
            temp.recycle();
            LinearGradient ringGradient = new LinearGradient(mRectFOut.left, mRectFOut.top,
                    mRectFOut.right, mRectFOut.bottom,
                    resources.getColor(R.color.dashboard_ring_color_purple_start),
                    resources.getColor(R.color.dashboard_ring_color_purple_end), Shader.TileMode.CLAMP);
            mArcPaint.setShader(ringGradient);
        }
    }

    /**
     * DELAY shows the ping image and a latency caption without labels; DOWNLOAD and UPLOAD choose
     * the icon next to the unit.
     */
    public enum DashType {
        DELAY, DOWNLOAD, UPLOAD;
    }
}
