/*
 * Result screen for one stored speed test. It loads the TestResult whose timestamp arrives in the
 * intent, fills in the network info, then runs separate setup steps for delay, download and
 * upload. Each step converts raw values, picks a tier by fixed thresholds, and colours the
 * matching ring, label or icon. The download step also slides a background image by animating its
 * left margin.
 */
package com.velmedex.cyp.speed.act

import android.animation.ValueAnimator
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmedex.cyp.speed.R
import com.velmedex.cyp.speed.base.BaseActivity
import com.velmedex.cyp.speed.domain.TestResult
import com.velmedex.cyp.speed.utils.getScreenW
import com.velmedex.cyp.speed.utils.sizeFormat
import com.velmedex.cyp.speed.utils.timeFormat
import com.velmedex.cyp.speed.widgets.ProgressView
import org.litepal.LitePal

class TestResultActivity : BaseActivity(), View.OnClickListener {


    override fun init() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener(this);
        // The "args" timestamp extra (0 if absent) is turned into a string for the testDateTime
        // match, and the first matching row is shown.
        val result: TestResult = LitePal.where("testDateTime=?", "" + intent.getLongExtra("args", 0)).findFirst(TestResult::class.java)
        showData(result);

    }

    private fun showData(result: TestResult) {
        // A netType of 1 selects the Wi-Fi icon; any other value shows the mobile icon.
        findViewById<ImageView>(R.id.imgNetType).setImageResource(if (result.netType == 1) R.mipmap.record_wifi else R.mipmap.main_mobile);
        findViewById<TextView>(R.id.tvNetName).text = result.netName;
        findViewById<TextView>(R.id.tvTestTime).text = timeFormat(result.testDateTime);
        findViewById<TextView>(R.id.tvIp).text = "IP:" + result.ip;
        setupDelay(result);
        setupDownload(result);
        setupUpload(result);
    }
    /**
     * Animates the left margin from 0 to a target over one second and skips speeds under 100.
     * Below 1024 the target is a quarter of the screen width times speed/1024, so 512 on a 1080px
     * screen gives 135. Below 4096 it is 0.65 of the width times speed/4096, so 2048 gives 351.
     * From 4096 up, the image's right edge lands on the screen edge.
     */
    private fun startAnim(download: Long,param:ConstraintLayout.LayoutParams){
        if (download < 100)
            return;
        val animator = ValueAnimator.ofInt(0,
                if (download < 1024) (0.25 * getScreenW(this) * download / 1024f).toInt()
                else if (download < 4096) (0.65 * getScreenW(this) * download / 4096f).toInt()
                else (getScreenW(this) - param.width));
        animator.duration = 1000;
        animator.addUpdateListener { valueAnimator ->
            param.leftMargin = valueAnimator.animatedValue as Int;
            findViewById<ImageView>(R.id.imgDownloadBg).layoutParams = param
        }
        animator.start();
    }

    /**
     * Delay tiers: up to 100 ms is green, up to 200 ms is orange, and anything above is red. Each
     * tier also sets its hint and colours its own label.
     */
    private fun setupDelay(result: TestResult) {
        findViewById<TextView>(R.id.tvDelay).text = "网络延时" + result.delay + "ms";
        if (result.delay <= 100) {
            findViewById<TextView>(R.id.imgDelay).setBackgroundResource(R.drawable.shape_ring_green);
            findViewById<TextView>(R.id.tvDelayHInt).text = "正常延时，玩游戏十分流畅";
            findViewById<TextView>(R.id.tvDelayNormal).setTextColor(Color.parseColor("#21DF87"));
        } else if (result.delay <= 200) {
            findViewById<TextView>(R.id.imgDelay).setBackgroundResource(R.drawable.shape_ring_orange);
            findViewById<TextView>(R.id.tvDelayHInt).text = "略有延迟，玩游戏稍有卡顿";
            findViewById<TextView>(R.id.tvDelayCommon).setTextColor(Color.parseColor("#908970"));
        } else {
            findViewById<TextView>(R.id.imgDelay).setBackgroundResource(R.drawable.shape_ring_red);
            findViewById<TextView>(R.id.tvDelayHInt).text = "延迟严重，玩游戏建议切换网络";
            findViewById<TextView>(R.id.tvDelayHard).setTextColor(Color.parseColor("#FE345A"));
        }
    }

    private fun setupDownload(result: TestResult) {
        // Integer division gives whole kilobytes, and every later threshold and format call uses
        // that value.
        val downloadSpeed = result.download / 1024;//KB
        findViewById<TextView>(R.id.tvTopDownload).text = sizeFormat(downloadSpeed);
        val params = findViewById<ImageView>(R.id.imgDownloadBg).layoutParams as ConstraintLayout.LayoutParams
        startAnim(downloadSpeed,params);
        findViewById<TextView>(R.id.tvDownload).text = "下载速度" + sizeFormat(downloadSpeed);
        // 128 KB per second equals 1 Mbit per second, so rounding speed/128 gives megabits: 640
        // becomes 5. The text shows at least 1, but the tiers below use the unclamped value.
        val bandwidth = Math.round(downloadSpeed / 128f);
        findViewById<TextView>(R.id.tvBandwidth).text = "测速完成，相当于" + (if (bandwidth < 1) 1 else bandwidth) + "M带宽";

        val level: Int
        // Four tiers map to levels 0–3: up to 4, up to 8, up to 40, and above 40. For example, 5
        // gives level 1 and the orange ring.
        if (bandwidth <= 4) {
            findViewById<TextView>(R.id.tvDownloadHint).text = "网速欠佳，建议观看标清视频"
            level = 0;
            findViewById<TextView>(R.id.imgDownload).setBackgroundResource(R.drawable.shape_ring_red);
            findViewById<TextView>(R.id.tvDownloadLD).setTextColor(Color.parseColor("#09D592"));
        } else if (bandwidth <= 8) {
            findViewById<TextView>(R.id.tvDownloadHint).text = "网速一般，建议观看高清视频"
            level = 1;
            findViewById<TextView>(R.id.imgDownload).setBackgroundResource(R.drawable.shape_ring_orange);
            findViewById<TextView>(R.id.tvDownloadHD).setTextColor(Color.parseColor("#09D592"));
        } else if (bandwidth <= 40) {
            findViewById<TextView>(R.id.tvDownloadHint).text = "网速飞快，可以观看超清视频"
            level = 2;
            findViewById<TextView>(R.id.imgDownload).setBackgroundResource(R.drawable.shape_ring_green);
            findViewById<TextView>(R.id.tvDownloadSD).setTextColor(Color.parseColor("#09D592"));
        } else {
            findViewById<TextView>(R.id.tvDownloadHint).text = "网速极快，可以观看蓝光视频"
            level = 3;
            findViewById<TextView>(R.id.imgDownload).setBackgroundResource(R.drawable.shape_ring_green);
            findViewById<TextView>(R.id.tvDownloadBD).setTextColor(Color.parseColor("#09D592"));
        }
        findViewById<ProgressView>(R.id.progDownload).setIndex(level);
    }

    private fun setupUpload(result: TestResult) {
        val uploadSpeed = result.upload / 1024;
        findViewById<TextView>(R.id.tvUpload).text = "上传速度" + sizeFormat(uploadSpeed);
        var level = 0;
        // Unlike download, this truncates instead of rounding: 383 KB gives 2 and level 0, while
        // 384 gives 3 and level 1. The tiers are up to 2, up to 10, and above 10.
        val bandwidth = uploadSpeed / 128;
        if (bandwidth <= 2) {
            findViewById<TextView>(R.id.imgUpload).setBackgroundResource(R.drawable.shape_ring_red);
            level=0;
            findViewById<ImageView>(R.id.imgUploadLow).setImageResource(R.mipmap.res_bike_light);
        } else if (bandwidth <= 10) {
            level=1;
            findViewById<TextView>(R.id.imgUpload).setBackgroundResource(R.drawable.shape_ring_orange);
            findViewById<ImageView>(R.id.imgUploadMid).setImageResource(R.mipmap.res_car_light);
        } else {
            level=2;
            findViewById<TextView>(R.id.imgUpload).setBackgroundResource(R.drawable.shape_ring_green);
            findViewById<ImageView>(R.id.imgUploadHigh).setImageResource(R.mipmap.res_train_light);
        }
        findViewById<ProgressView>(R.id.progUpload).setIndex(level)
        // A zero speed gets a fixed hint, which avoids dividing by zero. Otherwise 2048 KB divided
        // by the speed gives seconds, so 512 shows 4.0.
        if (uploadSpeed == 0L)
            findViewById<TextView>(R.id.tvUploadHint).text = "上传速度太慢了，建议切换网络";
        else
            findViewById<TextView>(R.id.tvUploadHint).text = "发送一张高清图片需要" + String.format("%.1f", 2048f / uploadSpeed) + "s";
    }

    /**
     * Only btnBack registers this listener, so any click closes the screen.
     */
    override fun onClick(v: View?)=finish()

    override fun getLayoutRes(): Int = R.layout.activity_test_result;
}
