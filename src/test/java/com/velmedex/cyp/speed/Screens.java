/*
 * Helpers that imitate the system for the tests. They set Wi-Fi or mobile state on Robolectric's
 * shadow managers, announce it with a connectivity broadcast, and run the paused main looper so
 * posted work and receivers run. A test sets the network, builds or drives a screen, then reads
 * labels with text().
 */
package com.velmedex.cyp.speed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.velmedex.cyp.speed.act.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/** Puts the device on a network, as the system would, and drives the main looper for the tests. */
final class Screens {
    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void wifi(String quotedSsid) {
        // Connection info goes in before network() broadcasts, so a receiver that reads the SSID
        // sees the new one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(quotedSsid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        network(ConnectivityManager.TYPE_WIFI);
    }

    static void mobile(String operator) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(operator);
        network(ConnectivityManager.TYPE_MOBILE);
    }

    /** Sets the active network (-1: none) and sends the sticky connectivity broadcast. */
    static void network(int type) {
        // A null info is how NetUtils sees no network; otherwise the network is connected with the
        // given type, such as TYPE_WIFI.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Being sticky, the broadcast also reaches receivers registered after it is sent.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs only the tasks due by the current looper time and never moves the clock, unlike
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // seconds * 1000L is computed as a long, so large waits do not overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Real time passes here so work on other threads can finish; with 50 ms sleeps, await(20,
        // ...) polls up to about 400 times.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Answers the activity's pending permission request, as the system's prompt would. */
    static void answerPermissions(android.app.Activity activity, int result) {
        // The activity's permission request shows up as its next started intent, so it must be the
        // latest start, and every name in it gets the same answer.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        // Only a grant is recorded on the Application, so later permission checks agree with the
        // answer.
        if (result == android.content.pm.PackageManager.PERMISSION_GRANTED) shadowOf((android.app.Application) app()).grantPermissions(names);
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
