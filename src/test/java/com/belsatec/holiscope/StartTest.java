/*
 * Launches SplashActivity as the launcher does and checks where it goes. It opens login when no
 * user is stored. With a stored user, it starts the location service and opens the main screen.
 */
package com.belsatec.holiscope;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's start. */
public class StartTest extends AppTestBase {

    @Test
    public void withoutStoredUserOpensLogin() throws Exception {
        LoginActivity login = launchToLogin();
        assertEquals("LOGIN", text(login, R.id.login_button));
    }

    @Test
    public void withStoredUserStartsLocationAndOpensMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("user_name", "FE101").putString("role_id", "3").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // The splash screen itself starts the location service, before the main screen is
        // followed.
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        MainActivity main = follow(splash);
        assertTrue(splash.isFinishing());
        // The drawer header shows the stored user, so the session came from the preferences alone.
        assertEquals("FE101", text(main.navigationView.getHeaderView(0), R.id.profile_name));
    }
}
