/*
 * Checks the main screen without running a speed test. Its network label and icon follow
 * connectivity broadcasts. The more menu opens the about screen or a market, the record button
 * opens history with an animation, and pressing Back twice ends the process. Network state comes
 * from Screens, whose broadcasts reach the already resumed activity.
 */
package com.velmedex.cyp.speed;

import static com.velmedex.cyp.speed.Screens.main;
import static com.velmedex.cyp.speed.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velmedex.cyp.speed.act.AboutActivity;
import com.velmedex.cyp.speed.act.MainActivity;
import com.velmedex.cyp.speed.act.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static int icon(MainActivity main) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons compare as
        // resource ids.
        return shadowOf(((ImageView) main.findViewById(R.id.imgNet)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void networkLabelFollowsConnectivityBroadcasts() {
        Screens.wifi("\"Home\"");
        MainActivity main = main();
        assertEquals("Home", text(main, R.id.tvNetName));
        assertEquals(R.mipmap.main_wifi, icon(main));

        // On mobile data the label shows the operator name set on TelephonyManager instead of an
        // SSID.
        Screens.mobile("中国移动");
        assertEquals("中国移动", text(main, R.id.tvNetName));
        assertEquals(R.mipmap.main_mobile_gray, icon(main));

        // -1 clears the active network, so NetUtils.isNetConnected turns false.
        Screens.network(-1);
        assertEquals("网络未连接", text(main, R.id.tvNetName));
    }

    @Test
    public void moreMenuOpensAboutAndRatesInMarket() {
        MainActivity main = main();
        main.findViewById(R.id.btnMore).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btnAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With checking on, Robolectric throws ActivityNotFoundException for an intent nothing
        // resolves, which is how a device without a market app is shown here.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.btnMore).performClick();
        popup.getContentView().findViewById(R.id.btnEvaluate).performClick();
        assertEquals("尚未安装应用市场，无法评分", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordButtonOpensHistoryWithSlide() {
        MainActivity main = main();
        main.findViewById(R.id.btnRecord).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.act_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only warns with a toast and leaves the activity running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // System.exit(0) would stop the test JVM, so a SecurityManager turns it into an exception
        // carrying the status. On Java 18 or later, setSecurityManager throws unless the JVM
        // allows it.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps other checks, including the restore in finally, from
            // being refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("System.exit was not called");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // finish runs before exit, since the activity is already finishing once the exit is
        // caught.
        assertTrue(main.isFinishing());
        // The controller drives the rest of the lifecycle, since finishing alone does not call
        // onDestroy here.
        controller.pause().stop().destroy();
        assertTrue(main.isDestroyed());
    }
}
