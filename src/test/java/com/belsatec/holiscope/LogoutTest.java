/*
 * Taps the drawer's logout and checks both possible answers. With a known user, finished orders
 * are pushed, the logout is sent, the session preferences are cleared, both services stop and the
 * login screen opens. With a user the server refuses, the session stays.
 */
package com.belsatec.holiscope;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logout pushes what is finished, then ends the session. */
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutPushesThenClearsTheSessionStopsTheServicesAndShowsLogin() throws Exception {
        MainActivity main = login("FE101", "pass101");
        // A delivered order marked "0" is what logout must push before it ends the session.
        change(7001001, order -> { order.setStatus("DELIVERED"); order.setServer("0"); });
        tap(main.navigationView.getHeaderView(0).findViewById(R.id.logout));
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(preference("user_name"));
        assertNull(preference("role_id"));
        // The two services are stopped in this order, location first.
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(PostAllDataToServerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(7001001, server.received("order_status").get(0).getAsJsonObject("orderdetails").get("awb_no").getAsLong());
        assertEquals("FE101", server.received("user_logout").get(0).get("fecode").getAsString());
    }

    @Test
    public void aRefusedLogoutKeepsTheSession() throws Exception {
        // The user is stored directly, so the main screen opens without a login, with a code the
        // server refuses at logout.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("user_name", "FE999").putString("role_id", "3").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.navigationView.getHeaderView(0).findViewById(R.id.logout));
        waitFor(() -> "Pls try after some time".equals(latestToast()));
        assertFalse(main.isFinishing());
        assertEquals("FE999", preference("user_name"));
    }
}
