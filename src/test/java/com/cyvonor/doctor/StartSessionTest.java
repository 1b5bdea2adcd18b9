package com.cyvonor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cyvonor.doctor.activity.FirstUseActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartSessionTest {

    /** J01: a first start shows the privacy terms; agreeing opens the first-use guide. */
    @Test
    public void firstStartAsksConsentThenShowsGuide() throws Exception {
        AppHost.startBackend();
        Activity splash = AppHost.launch();
        assertNotNull(AppHost.dialog());
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Activity guide = AppHost.next(splash);
        assertEquals(FirstUseActivity.class, guide.getClass());
        SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        assertEquals("N", data.getString("show_privacy_agreement_", ""));
    }

    /** J02: login with mobile and SMS code, first sync, main screen. */
    @Test
    public void loginWithCodeReachesMainScreen() throws Exception {
        Activity index = AppHost.signIn();
        assertEquals(IndexActivity.class, index.getClass());
        SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        assertEquals("10000002", data.getString("loginname", ""));
    }
}
