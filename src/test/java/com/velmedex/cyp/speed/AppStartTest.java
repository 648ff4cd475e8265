/*
 * Checks both ways the permission prompt on the launcher's splash screen can go. A grant leads,
 * after a delay, to the main screen showing the Wi-Fi name. A denial shows a toast, opens this
 * app's system settings page and finishes the splash. Both start from launch(), which AppStart
 * reuses.
 */
package com.velmedex.cyp.speed;

import static com.velmedex.cyp.speed.Screens.answerPermissions;
import static com.velmedex.cyp.speed.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.velmedex.cyp.speed.act.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher activity, as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        // The launcher activity is read from the manifest, so renaming the splash needs no change
        // here.
        Intent launcher = Screens.app().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> splash = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(splash, launcher).setup().get();
    }

    @Test
    public void splashWithPermissionsGrantedOpensMainScreen() throws Exception {
        // NetUtils.getWifiSSID reads App.instance with !!, so the Application must have set it
        // before any screen asks for the SSID.
        assertNotNull(App.Companion.getInstance());
        Screens.wifi("\"Home\"");
        Activity splash = launch();
        // True means the splash consumes Back itself, and the steps that follow show it still goes
        // on to the main screen.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        // At 1.9 s nothing has started and at 2.1 s the main screen has, which pins the splash
        // delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Screens.idle();
        // The SSID was set as \"Home\" with quotes, and the label shows it without them.
        assertEquals("Home", text(main, R.id.tvNetName));
    }

    @Test
    public void splashWithPermissionDeniedOpensAppSettings() throws Exception {
        Activity splash = launch();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        assertEquals("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // This is the same shape of intent that PermissionSettingPage.start builds.
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
        assertTrue(splash.isFinishing());
    }
}
