/*
 * Runs the speed test from the main screen against the servers named by the speed.ping.host,
 * speed.download.url and speed.upload.url system properties, and checks the ways a test can start,
 * stop or be refused. Most tests build MainActivity with start(), set the network through Screens,
 * tap the test button and wait with Screens.await. restore() writes back any property a test
 * changes, and tearDown also destroys the activity. The dashboard and wave tests check those two
 * views on their own.
 */
package com.velmedex.cyp.speed;

import static com.velmedex.cyp.speed.Screens.app;
import static com.velmedex.cyp.speed.Screens.await;
import static com.velmedex.cyp.speed.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velmedex.cyp.speed.act.MainActivity;
import com.velmedex.cyp.speed.act.TestResultActivity;
import com.velmedex.cyp.speed.domain.TestResult;
import com.velmedex.cyp.speed.widgets.DashboardView;
import com.velmedex.cyp.speed.widgets.WaveView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private static final String UNSTABLE = "网络不稳定,建议重新测试";
    /**
     * These are read once per test instance; all three properties must be set, since restore()
     * writes them back and System.setProperty rejects null.
     */
    private final String pingHost = System.getProperty("speed.ping.host");
    private final String downloadUrl = System.getProperty("speed.download.url");
    private final String uploadUrl = System.getProperty("speed.upload.url");
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Screens.idle();
    }

    private void restore() {
        System.setProperty("speed.ping.host", pingHost);
        System.setProperty("speed.download.url", downloadUrl);
        System.setProperty("speed.upload.url", uploadUrl);
    }

    @After
    public void tearDown() {
        restore();
        // controller stays null in the wave test, which never calls start().
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Wi-Fi with the location permission granted and a location provider on. */
    private void onWifi() {
        Screens.wifi("\"Home\"");
        // Wi-Fi tests need the location permission and an enabled provider;
        // locationOffOnWifiAsksToOpenIt shows the dialog that appears otherwise.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void tapTest() {
        main.findViewById(R.id.btnTest).performClick();
        Screens.idle();
    }

    private boolean testing() {
        // The button label is the only sign of a running test used here, and assertReset expects
        // the other label.
        return text(main, R.id.btnTest).equals("停止测速");
    }

    private void assertReset() {
        assertEquals("开始测速", text(main, R.id.btnTest));
        assertEquals("--ms", text(main, R.id.tvDelay));
        assertEquals("--/s", text(main, R.id.tvDownload));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabView).getVisibility());
    }

    private boolean downloading() {
        // The idle label --/s does not end in B/s, while any shown speed, such as 512KB/s or
        // 1.00MB/s, does.
        return text(main, R.id.tvDownload).endsWith("B/s");
    }

    @Test
    public void fullTestSavesTheResultAndOpensIt() throws Exception {
        start();
        onWifi();
        tapTest();
        assertTrue(testing());
        // The delay label leaves --ms first, then a download speed shows, then the result screen
        // opens, and the waits follow that order.
        assertTrue(await(20, () -> !text(main, R.id.tvDelay).startsWith("--")));
        assertTrue(await(20, this::downloading));
        Intent[] opened = new Intent[1];
        // The array lets the lambda keep the intent it found, since a lambda cannot assign a local
        // variable.
        assertTrue(await(40, () -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(TestResultActivity.class.getName(), opened[0].getComponent().getClassName());
        long time = opened[0].getLongExtra("args", 0);
        // The args extra is the record's testDateTime, the same key that ResultScreensTest passes.
        TestResult saved = LitePal.where("testDateTime=?", "" + time).findFirst(TestResult.class);
        // Type 1 is Wi-Fi, matching the record_wifi icon that ResultScreensTest expects for it.
        assertEquals(1, saved.getNetType());
        assertEquals("Home", saved.getNetName());
        assertTrue(saved.getDelay() > 0);
        assertTrue(saved.getDownload() > 0);
        assertTrue(saved.getUpload() > 0);
        assertReset();
    }

    @Test
    public void tappingAgainStopsTheTest() throws Exception {
        start();
        onWifi();
        tapTest();
        assertTrue(await(30, this::downloading));
        tapTest();
        assertReset();
        // Two real seconds give a stopped transfer time to post a late update, which must neither
        // change the label nor save a record.
        Thread.sleep(2000);
        Screens.idle();
        assertEquals("--/s", text(main, R.id.tvDownload));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(LitePal.order("testDateTime").find(TestResult.class).isEmpty());
    }

    /** A value set while the needle still moves takes it on from where it is, never back. */
    @Test
    public void dashboardNeedleMovesOnFromWhereItIs() throws Exception {
        start();
        ShadowChoreographer.setPaused(true); // a frame comes each time the clock moves
        DashboardView dashboard = main.findViewById(R.id.dashboardView);
        // degree is private, so reflection reads the angle at which the needle is drawn.
        Field degree = DashboardView.class.getDeclaredField("degree");
        degree.setAccessible(true);
        dashboard.setValue(DashboardView.DashType.DOWNLOAD, 10 * 1024);
        // Fifteen frames of 16 ms (240 ms) leave the needle partway toward 10 * 1024, between 0
        // and 180 degrees.
        for (int frame = 0; frame < 15; frame++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        float shown = degree.getFloat(dashboard);
        assertTrue(shown > 0 && shown < 180);
        dashboard.setValue(DashboardView.DashType.DOWNLOAD, 50 * 1024);
        // Forty more frames (640 ms) must never lower the angle, and the needle must end at 270
        // degrees for 50 * 1024.
        for (int frame = 0; frame < 40; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            float now = degree.getFloat(dashboard);
            assertTrue(now >= shown);
            shown = now;
        }
        assertEquals(270f, shown, 0.01f);
    }

    /** Speeds in the millions of KB/s still draw the wave at 1/1.8 of the height. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveOfLargeSpeedsIsDrawnInTheView() {
        WaveView wave = new WaveView(app());
        wave.layout(0, 0, 800, 400);
        wave.setValues(Arrays.asList(6_000_000, 6_000_000));
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        // 400 / 1.8 is about 222.2, so the sampled row is 400 - 222.2 = 177.8, cut to 177.
        assertEquals(Color.parseColor("#09D592"), bitmap.getPixel(50, (int) (400 - 400 / 1.8f)));
    }

    @Test
    public void networkChangeDuringTestStopsIt() {
        start();
        onWifi();
        tapTest();
        assertTrue(testing());
        // Any connectivity broadcast during a test stops it, even one for the same Wi-Fi network.
        Screens.network(ConnectivityManager.TYPE_WIFI);
        assertEquals("网络状态已改变,建议重新测试", ShadowToast.getTextOfLatestToast());
        assertReset();
    }

    /** With the given server setting, a test ends in the retest toast and a reset screen. */
    private void assertRetestWith(String property, String value) throws Exception {
        System.setProperty(property, value);
        // Clearing toasts keeps an earlier retest toast from satisfying the wait.
        ShadowToast.reset();
        tapTest();
        assertTrue(await(40, () -> UNSTABLE.equals(ShadowToast.getTextOfLatestToast())));
        assertReset();
        // restore() puts the working servers back before the next case in the same test.
        restore();
    }

    @Test
    public void zeroDelayOrTransferErrorAsksForRetest() throws Exception {
        start();
        onWifi();
        assertRetestWith("speed.ping.host", "127.0.0.1");
        assertRetestWith("speed.download.url", "http://127.0.0.1:1/100MB.bin");
        assertRetestWith("speed.upload.url", "http://127.0.0.1:1/");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notConnectedShowsToast() {
        start();
        Screens.network(-1);
        tapTest();
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
        assertFalse(testing());
    }

    private void clickDialog(int button) {
        // The app's confirm dialogs are looked up by their fragment tag; btnCommand goes ahead and
        // btnCancel backs out.
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(dialog instanceof DialogFragment);
        ((DialogFragment) dialog).getDialog().findViewById(button).performClick();
        Screens.idle();
    }

    @Test
    public void mobileDataAsksBeforeTesting() {
        start();
        Screens.mobile("中国移动");
        tapTest();
        // On mobile data each tap asks first; cancelling leaves the test stopped, and confirming
        // starts it.
        clickDialog(R.id.btnCancel);
        assertFalse(testing());

        tapTest();
        clickDialog(R.id.btnCommand);
        assertTrue(testing());
    }

    @Test
    public void locationOffOnWifiAsksToOpenIt() {
        start();
        Screens.wifi("\"Home\"");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS and network providers off, the tap shows a dialog instead of testing, and
        // confirming opens the location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tapTest();
        assertFalse(testing());
        clickDialog(R.id.btnCommand);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void deniedLocationOnWifiGivesToastOrSettings() {
        start();
        Screens.wifi("\"Home\"");
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // The location permission is never granted here, so each tap makes a request that
        // answerPermissions can answer.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        tapTest();
        Screens.answerPermissions(main, PackageManager.PERMISSION_DENIED);
        assertEquals("该系统wifi测速需要定位权限", ShadowToast.getTextOfLatestToast());
        assertFalse(testing());

        // Without a rationale, as after the user chose not to be asked again, a denial leads to a
        // dialog whose confirm button opens this app's settings page.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        tapTest();
        Screens.answerPermissions(main, PackageManager.PERMISSION_DENIED);
        clickDialog(R.id.btnCommand);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
    }
}
