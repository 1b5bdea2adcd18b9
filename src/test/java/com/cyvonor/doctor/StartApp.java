/*
 * Drives a first start from beginning to end under Robolectric with native graphics. It starts the
 * backend and launches the app, then captures the splash and the privacy dialog and confirms the
 * dialog. From there it walks screen by screen, capturing each screen and the last page of any
 * guide pager. At each screen it clicks the go-to-use button, and it stops when a screen lacks
 * that button.
 */
package com.cyvonor.doctor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvonor.doctor.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a new user on a first start, agrees to the privacy
 * terms, goes through the first-use guide to the login screen, and saves a screenshot of each
 * screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        Activity splash = AppHost.launch();
        AppHost.screenshot(splash.getWindow().getDecorView(), "1-splash");
        Dialog privacy = AppHost.dialog();
        AppHost.screenshot(privacy.getWindow().getDecorView(), "2-privacy");
        privacy.findViewById(R.id.rl_confirm).performClick();
        Activity screen = AppHost.next(splash);
        // Numbering starts at 3 because shots 1 and 2 are the splash and the privacy dialog. The
        // bound of 8 caps the walk at five screens, so a guide that keeps offering the button
        // cannot loop forever.
        for (int i = 3; screen != null && i < 8; i++) {
            AppHost.screenshot(screen.getWindow().getDecorView(), i + "-" + screen.getClass().getSimpleName());
            System.out.println("screen: " + screen.getClass().getName());
            View pager = screen.findViewById(R.id.viewpager);
            if (pager instanceof ViewPager) {
                ViewPager guide = (ViewPager) pager;
                // Jumps to the adapter's last index without animation, so a count of 4 selects
                // item 3. Idling lets that page settle before the capture.
                guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
                AppHost.idle();
                AppHost.screenshot(guide, i + "-" + screen.getClass().getSimpleName() + "-last");
            }
            View go = screen.findViewById(R.id.gotouse);
            if (go == null) {
                break;
            }
            go.performClick();
            screen = AppHost.next(screen);
        }
    }
}
