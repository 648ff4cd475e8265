/*
 * Rescales display density so a layout designed at designWidth dp spans the full screen width.
 * setCustomDensity overwrites density, densityDpi and scaledDensity on both the application and
 * the activity DisplayMetrics. It keeps the user's font-scale ratio, which is recorded in two
 * static fields. dip2px and sp2px read the system Resources metrics instead.
 */
package com.velmedex.cyp.speed.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

/**
 * 按设计宽度自定义屏幕密度适配
 */
public class DensityUtil {

    /**
     * 之前屏幕密度
     */
    private static float sNoncompatDensity;

    /**
     * 之前文字密度
     */
    private static float sNoncompatScaledDensity;

    /**
     * Example: widthPixels 1080 and designWidth 360 give density 3.0 and densityDpi 480. With
     * original density 2.75 and scaledDensity 3.025 (font ratio 1.1), scaledDensity becomes 3.3.
     */
    public static void setCustomDensity(@NonNull Activity activity, @NonNull final Application application, @NonNull int designWidth) {
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        // A zero value means this is the first call. The original values are captured before
        // anything overwrites them, and the callback is registered only once.
        if (sNoncompatDensity == 0) {
            sNoncompatDensity = appDisplayMetrics.density;
            sNoncompatScaledDensity = appDisplayMetrics.scaledDensity;
            //监听字体大小切换
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // Records the new font scale for later setCustomDensity calls; metrics
                        // already applied are not changed here.
                        sNoncompatScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }
        final float targetDensity = (float) appDisplayMetrics.widthPixels / designWidth;
        final float targetScaledDensity = targetDensity * (sNoncompatScaledDensity / sNoncompatDensity);
        // 160 dpi is the baseline where density is 1.0, so density 3.0 gives 480.
        final int targetDensityDpi = (int) (160 * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;
        appDisplayMetrics.scaledDensity = targetScaledDensity;

        // The activity has its own Resources, so its metrics are set separately.
        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;

    }

    /**
     * @return 根据手机分辨率从 dp 的单位 转成 为 px
     */
    public static float dip2px(float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // The 0.5 is a rounding bias for a later int cast; for example, 10 dp at density 2.75
        // gives 28.0.
        return dp * scale + 0.5f;
    }

    /**
     * @return 根据手机的分辨率从 sp 的单位 转成 为 px
     */
    public static float sp2px(float sp) {
        final float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity + 0.5f;
    }
}
