/*
 * Checks the screens that show saved results: the history list, the result screen for one record,
 * and the about screen. Records are written with LitePal before a screen opens. The result screen
 * finds its record by the timestamp passed in the args extra. Speeds are stored in bytes per
 * second, as the multiples of MB show.
 */
package com.velmedex.cyp.speed;

import static com.velmedex.cyp.speed.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.velmedex.cyp.speed.act.AboutActivity;
import com.velmedex.cyp.speed.act.RecordActivity;
import com.velmedex.cyp.speed.act.TestResultActivity;
import com.velmedex.cyp.speed.domain.TestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    /**
     * 1,048,576 bytes; because records hold bytes per second, 5 * MB reads as 5.00MB/s.
     */
    private static final long MB = 1024 * 1024;

    private static int resId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void historyListsSavedResultsNewestFirst() {
        // Arguments are IP, network type (1 Wi-Fi, 2 mobile, going by the icons below), name, test
        // time, delay in ms, download and upload.
        new TestResult("10.0.0.2", 2, "中国移动", 1_000_000L, 250, 768 * 1024, 100 * 1024).save();
        new TestResult("10.0.0.3", 1, "Home", 2_000_000L, 30, 5 * MB, MB).save();
        // The activity lists both rows newest first, so the one timed 2,000,000 comes first.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Screens.idle();
        RecyclerView list = records.findViewById(R.id.rvRecord);
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("Home", field(newest, R.id.tvNetName));
        assertEquals(R.mipmap.record_wifi, resId(((ImageView) newest.findViewById(R.id.imgNetType)).getDrawable()));
        assertEquals("30ms", field(newest, R.id.tvDelay));
        assertEquals("5.00MB/s", field(newest, R.id.tvDownload));
        // 1 MB is 1024 KB, and sizeFormat keeps values up to 1024 in KB (see RulesTest), hence
        // 1024KB/s rather than 1.00MB/s.
        assertEquals("1024KB/s", field(newest, R.id.tvUpload));
        // A 30 ms delay and 5 MB/s download fall in the green tiers, while a 1 MB/s upload is 8
        // units of 128 KB/s and only orange; RulesTest pins the edges.
        assertEquals(Color.parseColor("#09D592"), color(newest, R.id.tvDelay));
        assertEquals(Color.parseColor("#09D592"), color(newest, R.id.tvDownload));
        assertEquals(Color.parseColor("#FF8610"), color(newest, R.id.tvUpload));
        View older = list.getChildAt(1);
        assertEquals("中国移动", field(older, R.id.tvNetName));
        assertEquals(R.mipmap.main_mobile, resId(((ImageView) older.findViewById(R.id.imgNetType)).getDrawable()));
        // A 250 ms delay and 100 KB/s upload are red, and a 768 KB/s download (6 units) is orange.
        assertEquals(Color.parseColor("#FE345A"), color(older, R.id.tvDelay));
        assertEquals(Color.parseColor("#FF8610"), color(older, R.id.tvDownload));
        assertEquals(Color.parseColor("#FE345A"), color(older, R.id.tvUpload));

        records.findViewById(R.id.btnBack).performClick();
        assertTrue(records.isFinishing());
    }

    /** Saves the record and opens the result screen on it, as the main screen does after a test. */
    static Activity result(TestResult saved) {
        saved.save();
        // testDateTime doubles as the lookup key, so each call needs a distinct time; RulesTest
        // passes i + 1 for that.
        Intent intent = new Intent(Screens.app(), TestResultActivity.class).putExtra("args", saved.getTestDateTime());
        return Robolectric.buildActivity(TestResultActivity.class, intent).setup().get();
    }

    @Test
    public void resultScreenShowsTheTiersOfTheSavedRecord() {
        Activity fast = result(new TestResult("192.168.1.5", 1, "Home", 1_700_000_000_000L, 50, 10 * MB, 2 * MB));
        assertEquals("Home", text(fast, R.id.tvNetName));
        assertEquals("IP:192.168.1.5", text(fast, R.id.tvIp));
        // The expected text comes from the app's own formatter, so the check follows whatever zone
        // and pattern that formatter uses.
        assertEquals(com.velmedex.cyp.speed.utils.FormatUtilsKt.timeFormat(1_700_000_000_000L), text(fast, R.id.tvTestTime));
        assertEquals("网络延时50ms", text(fast, R.id.tvDelay));
        assertEquals("正常延时，玩游戏十分流畅", text(fast, R.id.tvDelayHInt));
        assertEquals(R.drawable.shape_ring_green, resId(fast.findViewById(R.id.imgDelay).getBackground()));
        assertEquals("10.00MB/s", text(fast, R.id.tvTopDownload));
        // 10 MB/s times eight bits is 80 Mbit/s, the figure in the bandwidth text.
        assertEquals("测速完成，相当于80M带宽", text(fast, R.id.tvBandwidth));
        assertEquals("网速极快，可以观看蓝光视频", text(fast, R.id.tvDownloadHint));
        assertEquals(Color.parseColor("#09D592"), ((TextView) fast.findViewById(R.id.tvDownloadBD)).getCurrentTextColor());
        assertEquals("上传速度2.00MB/s", text(fast, R.id.tvUpload));
        assertEquals("发送一张高清图片需要1.0s", text(fast, R.id.tvUploadHint));
        assertEquals(R.mipmap.res_train_light, resId(((ImageView) fast.findViewById(R.id.imgUploadHigh)).getDrawable()));

        // With a 50 KB/s download and zero upload, the bandwidth text still reads 1M, and the bike
        // icon marks the slowest upload tier.
        Activity slow = result(new TestResult("10.0.0.9", 2, "中国移动", 1_700_000_100_000L, 300, 50 * 1024, 0));
        assertEquals("延迟严重，玩游戏建议切换网络", text(slow, R.id.tvDelayHInt));
        assertEquals(R.drawable.shape_ring_red, resId(slow.findViewById(R.id.imgDelay).getBackground()));
        assertEquals("测速完成，相当于1M带宽", text(slow, R.id.tvBandwidth));
        assertEquals("网速欠佳，建议观看标清视频", text(slow, R.id.tvDownloadHint));
        assertEquals(R.drawable.shape_ring_red, resId(slow.findViewById(R.id.imgDownload).getBackground()));
        assertEquals("上传速度太慢了，建议切换网络", text(slow, R.id.tvUploadHint));
        assertEquals(R.mipmap.res_bike_light, resId(((ImageView) slow.findViewById(R.id.imgUploadLow)).getDrawable()));

        slow.findViewById(R.id.btnBack).performClick();
        assertTrue(slow.isFinishing());
    }

    /**
     * With lazy loading, the App is created only when first used, so the Bugly setting below is in
     * place before the app starts.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aboutShowsVersionAndChecksForUpdate() {
        // Bugly's Beta starts only in the process it is told of; under Robolectric Bugly reads the name "0".
        Beta.initProcessName = "0";
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.3", text(about, R.id.tvVersion));
        assertEquals(about.getString(R.string.app_name), text(about, R.id.tvAppName));
        int before = ShadowToast.shownToastCount();
        about.findViewById(R.id.btnUpdate).performClick();
        Screens.idle();
        assertTrue(ShadowToast.shownToastCount() > before);
        // The update check's reply depends on the network, so any of Bugly's three messages
        // passes.
        assertTrue(java.util.Arrays.asList(Beta.strToastCheckingUpgrade, Beta.strToastYourAreTheLatestVersion,
                Beta.strToastCheckUpgradeError).contains(ShadowToast.getTextOfLatestToast()));
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }
}
