/*
 * Pins the tier edges used by the result and history screens, the point where sizeFormat switches
 * from KB to MB, and how PingNet reads a real ping. EDGES holds six cases, each on one side of a
 * threshold. The other tables give the expected hint, upload icon or colours for the same index.
 * record() turns each case into bytes per second before either screen sees it.
 */
package com.velmedex.cyp.speed;

import static com.velmedex.cyp.speed.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.velmedex.cyp.speed.adapter.RecordAdapter;
import com.velmedex.cyp.speed.domain.PingNetEntity;
import com.velmedex.cyp.speed.domain.TestResult;
import com.velmedex.cyp.speed.utils.FormatUtilsKt;
import com.velmedex.cyp.speed.utils.PingNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int GREEN = Color.parseColor("#09D592");
    private static final int ORANGE = Color.parseColor("#FF8610");
    private static final int RED = Color.parseColor("#FE345A");

    /** Delay in ms, download and upload in units of 128 KB/s (one Mbit/s), at each side of a tier's edge. */
    private static final int[][] EDGES = {{100, 4, 2}, {101, 5, 3}, {200, 8, 10}, {201, 9, 11}, {201, 40, 11}, {201, 41, 11}};
    /**
     * Delay hints change after 100 ms and after 200 ms, so 100 is normal, 101 and 200 are slight,
     * and 201 is severe.
     */
    private static final String[] DELAY_HINTS = {"正常延时，玩游戏十分流畅", "略有延迟，玩游戏稍有卡顿", "略有延迟，玩游戏稍有卡顿",
            "延迟严重，玩游戏建议切换网络", "延迟严重，玩游戏建议切换网络", "延迟严重，玩游戏建议切换网络"};
    /**
     * Download tiers change between 4 and 5 units, 8 and 9, and 40 and 41. At 128 KB/s per unit, 4
     * is 512 KB/s (the poor tier) and 41 is 5248 KB/s (the top tier).
     */
    private static final String[] DOWNLOAD_HINTS = {"网速欠佳，建议观看标清视频", "网速一般，建议观看高清视频", "网速一般，建议观看高清视频",
            "网速飞快，可以观看超清视频", "网速飞快，可以观看超清视频", "网速极快，可以观看蓝光视频"};
    /**
     * Upload icons change between 2 and 3 units and between 10 and 11, that is from 256 to 384
     * KB/s and from 1280 to 1408 KB/s.
     */
    private static final int[] UPLOAD_ICONS = {R.id.imgUploadLow, R.id.imgUploadMid, R.id.imgUploadMid, R.id.imgUploadHigh,
            R.id.imgUploadHigh, R.id.imgUploadHigh};
    /**
     * History uses the same delay edges, but the two fastest download tiers share green, and 4
     * units of download or 2 of upload already count as red.
     */
    private static final int[][] RECORD_COLOURS = {{GREEN, RED, RED}, {ORANGE, ORANGE, ORANGE}, {ORANGE, ORANGE, ORANGE},
            {RED, GREEN, GREEN}, {RED, GREEN, GREEN}, {RED, GREEN, GREEN}};

    private static TestResult record(int[] edge, long time) {
        return new TestResult("10.0.0.1", 1, "Home", time, edge[0], edge[1] * 128 * 1024L, edge[2] * 128 * 1024L);
    }

    @Test
    public void resultScreenTiersChangeAtTheirEdges() {
        for (int i = 0; i < EDGES.length; i++) {
            // i + 1 gives each saved record its own testDateTime, the key the result screen loads
            // by.
            Activity result = ResultScreensTest.result(record(EDGES[i], i + 1));
            assertEquals(DELAY_HINTS[i], text(result, R.id.tvDelayHInt));
            assertEquals(DOWNLOAD_HINTS[i], text(result, R.id.tvDownloadHint));
            assertTrue(((ImageView) result.findViewById(UPLOAD_ICONS[i])).getDrawable() != null);
        }
    }

    @Test
    public void historyColoursChangeAtTheirEdges() {
        RecordAdapter adapter = new RecordAdapter();
        RecyclerView parent = new RecyclerView(Screens.app());
        parent.setLayoutManager(new LinearLayoutManager(Screens.app()));
        for (int i = 0; i < EDGES.length; i++) {
            adapter.setNewData(Collections.singletonList(record(EDGES[i], i)));
            // Creating and binding one holder by hand checks the adapter without an activity or a
            // layout pass.
            BaseViewHolder row = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(row, 0);
            int[] ids = {R.id.tvDelay, R.id.tvDownload, R.id.tvUpload};
            for (int k = 0; k < ids.length; k++) {
                assertEquals("edge " + i + " field " + k, RECORD_COLOURS[i][k],
                        ((TextView) row.itemView.findViewById(ids[k])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void speedsAboveOneThousandTwentyFourKbShowInMb() {
        assertEquals("1024KB/s", FormatUtilsKt.sizeFormat(1024));
        // 1025 / 1024 is about 1.001, which prints as 1.00 with two decimals.
        assertEquals("1.00MB/s", FormatUtilsKt.sizeFormat(1025));
    }

    @Test
    public void pingTakesTheAverageOfItsSummaryOrNothing() {
        // Sends three real echoes with a five-second deadline to the host in speed.ping.host, so
        // this needs network access and a ping binary.
        PingNetEntity answered = PingNet.INSTANCE.ping(new PingNetEntity(System.getProperty("speed.ping.host"), 3, 5, new StringBuffer()));
        assertTrue(answered.getResultBuffer().toString().contains("min/avg/max"));
        float average = Float.parseFloat(answered.getPingTime());
        assertTrue("average " + average, average > 20 && average < 500);

        assertNull(PingNet.INSTANCE.ping(new PingNetEntity("speed.invalid", 1, 1, new StringBuffer())).getPingTime());
    }
}
