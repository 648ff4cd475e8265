/*
 * Shows a splash ad and then opens MainActivity. On API 23 and later, onCreate first asks for any
 * of four runtime permissions that are missing. The ad is fetched only when none is missing or all
 * requested ones are granted; on any denial the app details settings screen opens and the activity
 * finishes. The ad callbacks, onPause and onResume share canJump, so next opens MainActivity only
 * while the activity is in the foreground. When no ad loads, a delayed post on handler keeps the
 * splash up at least minSplashTimeWhenNoAD ms after the fetch.
 */
package com.velmedex.cyp.speed.act;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velmedex.cyp.speed.R;
import com.jaeger.library.StatusBarUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements SplashADListener {

    /**
     * Receives the ad view; it must be found before fetchSplashAd passes it to SplashAD.
     */
    private ViewGroup container;
    /**
     * False after onPause and true after onResume; next reads it to decide whether to navigate now
     * or wait for the next onResume.
     */
    public boolean canJump = false;
    /**
     * Carries the delayed navigation posted by onNoAD; onDestroy clears it.
     */
    private MyHandler handler;
    /**
     * 记录拉取广告的时间
     */
    private long fetchSplashADTime;
    /**
     * 拉取广告失败后的倒计时毫秒数
     */
    private int minSplashTimeWhenNoAD = 2000;


    @Override
    public void onADDismissed() {
        // Dismissal goes through next, so navigation is deferred if the activity is paused.
        next();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.e("AD_DEMO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(),
                error.getErrorMsg()));
        /** 如果加载广告失败，则倒计时结束后关闭Activity并进入主页面 */
        long adLoadTime = System.currentTimeMillis() - fetchSplashADTime;
        // Example: a failure 500 ms after the fetch gives a delay of 2000 - 500 = 1500 ms; a
        // failure after 2500 ms gives 0.
        long delay = adLoadTime > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - adLoadTime;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This path starts MainActivity without checking canJump.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        },delay);
    }
    @Override
    public void onADPresent() {
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADTick(long l) {
    }

    @Override
    public void onADExposure() {
    }
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        container = findViewById(R.id.container);
        StatusBarUtil.setColor(this, Color.WHITE);
        handler = new MyHandler();

        // Runtime permission requests exist only from API 23, so older devices fetch the ad
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            fetchSplashAd();
        }
    }

    private void fetchSplashAd() {
        //创建开屏广告
        new SplashAD(this, container, getResources().getString(R.string.ad_appid),
                getResources().getString(R.string.ad_posid), this, 3000);
        // Taken right after the SplashAD constructor; onNoAD subtracts it to get the load time.
        fetchSplashADTime = System.currentTimeMillis();
    }

    /**
     * The first call only sets canJump and the second navigates. After onResume canJump is true,
     * so a dismissal navigates at once. A dismissal while paused sets canJump to true, and the
     * next onResume completes the navigation.
     */
    private void next() {
        if (canJump) {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        } else {
            canJump = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes a dismissal that arrives in the background set it instead of
        // starting MainActivity.
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate sees false and skips; a true here means a dismissal
        // came while paused.
        if (canJump) {
            this.next();
        }
        canJump = true;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Collects only the permissions not yet granted; an empty list means the ad can be fetched
        // at once.
        List<String> list = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (list.size() == 0) {
            fetchSplashAd();
        } else {
            String[] permissions = new String[list.size()];
            list.toArray(permissions);
            // Request code 1024 is matched in onRequestPermissionsResult.
            requestPermissions(permissions, 1024);
        }
    }

    /**
     * Returns true for an empty array, since no entry is PERMISSION_DENIED.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any single denial, sends the user to the settings screen and
        // ends the splash.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            fetchSplashAd();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeMessages(100);
        super.onDestroy();
        // Drops the runnable posted by onNoAD, so MainActivity is not started after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A plain Handler created in onCreate, so it posts to the main thread's looper.
     */
    static class MyHandler extends Handler{}

    /**
     * Returning true consumes the key event, so back does nothing on the splash.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //禁用返回键和Home键
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
