/*
 * Drives a full cold start under Robolectric and records what the main screen shows. Wi-Fi is set
 * before launch so the main screen finds it. The permission prompt is answered with a grant, and
 * two seconds of looper time let the splash start its next screen. That screen is built from the
 * intent the splash sent, its visible texts are printed, and its decor view is drawn into a PNG.
 */
package com.velmedex.cyp.speed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host would (README's start command): the launcher activity, the user's "allow" on the
 * permission prompt, the splash with no ad, then the main screen, whose texts are printed and whose picture is
 * saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Screens.wifi("\"speedhost\"");
        Activity splash = AppStartTest.launch();
        Screens.answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        // AppStartTest finds the splash's next screen started between 1.9 and 2.1 seconds after
        // the permission answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        Screens.idle();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target must already exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    private static void print(View view) {
        // Returning here skips the whole subtree of an invisible or gone view, not just the view
        // itself.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
