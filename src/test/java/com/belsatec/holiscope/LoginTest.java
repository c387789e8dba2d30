/*
 * Drives the login screen against the local server and checks what a login leaves behind: the
 * preferences holding the user, role and reasons, and the orders and reasons written to Realm.
 * Other tests make the server fail one endpoint, take away the network or GPS, or log in a second
 * user. Each of those refusals must show its own message and store no user. Every test starts from
 * a fresh app, so each one logs in on its own.
 */
package com.belsatec.holiscope;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Login, its refusals, and what it stores. */
public class LoginTest extends AppTestBase {

    @Test
    public void rightCodeAndPasswordStoreTheUserTheOrdersAndTheReasons() throws Exception {
        MainActivity main = login("fe101", "pass101");
        // The code was typed in lower case but is stored upper-cased.
        assertEquals("FE101", preference("user_name"));
        assertEquals("3", preference("role_id"));
        assertEquals("[4,14]", preference("reasonCheck"));
        assertEquals(7, realm().where(OrdersFromServer.class).findAll().size());
        assertEquals("RS1001", order(7002001).getRunsheet_no());
        // The address parts are joined with no separator, so "B-14 Hauz Khas" and "New Delhi"
        // become one string.
        assertEquals("B-14 Hauz KhasNew Delhi", order(7001001).getCustomer_address());
        assertEquals(1250.5, order(7001001).getCod_amount(), 0);
        assertEquals(4, realm().where(ForwardReason.class).findAll().size());
        assertEquals("Customer not available", realm().where(ForwardReason.class).equalTo("id", 1).findFirst().getReason());
        assertEquals(4, realm().where(ReverseReason.class).findAll().size());
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedDataSurvivesANewApplicationStart() throws Exception {
        login("FE101", "pass101");
        // A call log marked "0" is written after login, so the restart below must keep data
        // written outside the login as well as the login's own.
        realm().beginTransaction();
        realm().createObject(CallLogs.class, 7001001L).setServer("0");
        realm().commitTransaction();
        // Initializing Realm again and calling onCreate stand for a fresh start of the application
        // over the same stored data.
        Realm.init(app());
        app().onCreate();
        assertEquals(7, realm().where(OrdersFromServer.class).findAll().size());
        assertEquals("Anita Sharma", order(7001001).getCustomer_name());
        assertEquals(4, realm().where(ReverseReason.class).findAll().size());
        assertEquals("0", realm().where(CallLogs.class).equalTo("awb_no", 7001001L).findFirst().getServer());
    }

    @Test
    public void aNewRunSheetReplacesTheStoredOrdersAndCallLogs() throws Exception {
        login("FE101", "pass101");
        realm().beginTransaction();
        realm().createObject(CallLogs.class, 7001001L);
        realm().commitTransaction();
        // Clearing the preferences forgets the stored user, so the second login goes through the
        // login screen again instead of straight to the main screen.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        login("FE102", "pass102");
        // FE102's run sheet has one order, and FE101's seven orders and the call log are gone
        // rather than merged with it.
        assertEquals(1, realm().where(OrdersFromServer.class).findAll().size());
        assertEquals("RS2001", order(7003001).getRunsheet_no());
        assertEquals(0, realm().where(CallLogs.class).findAll().size());
    }

    @Test
    public void anOrderMissingAFieldIsLeftOutByLoginAndBySync() throws Exception {
        MainActivity main = login("FE103", "pass103");
        assertEquals("Kavita Rao", order(7004001).getCustomer_name());
        // Order 7004002 lacks a field in the server's answer and is never stored, even after the
        // drawer's sync fetches again.
        assertNull(order(7004002));
        select(main, R.id.syncJobs);
        assertNull(order(7004002));
        // Skipping the incomplete order must not leave a Realm transaction open.
        assertFalse(realm().isInTransaction());
    }

    @Test
    public void emptyCodeEmptyPasswordAndWrongPasswordEachGetTheirMessage() throws Exception {
        LoginActivity login = launchToLogin();
        // An empty field is caught before any request is made, so its toast is there without
        // settling.
        typeLogin(login, "", "pass101");
        assertEquals("Pls enter Code", latestToast());
        typeLogin(login, "FE101", "");
        assertEquals("Pls enter Password", latestToast());
        typeLogin(login, "FE101", "wrong");
        // The wrong password needs a reply from the server, so queued work is run before the alert
        // is read.
        settle();
        assertEquals("Wrong code or password", alertMessage());
        assertFalse(login.isFinishing());
        assertEquals(null, preference("user_name"));
    }

    @Test
    public void anErrorAnswerToTheLoginIsAFailedLogin() throws Exception {
        // A 500 from the authentication endpoint ends the same way as a wrong password.
        server().fail("user_authentication", 500);
        LoginActivity login = launchToLogin();
        typeLogin(login, "FE101", "pass101");
        settle();
        assertEquals("Wrong code or password", alertMessage());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anErrorAnswerToTheForwardOrdersStillOpensTheMainScreen() throws Exception {
        server().fail("fetch_order_details", 500);
        login("FE101", "pass101");
        // With the forward-order fetch failing, login still completes and keeps two orders instead
        // of seven.
        assertEquals(2, realm().where(OrdersFromServer.class).findAll().size());
    }

    @Test
    public void noNetworkIsRefused() throws Exception {
        // With no active network, login is refused before any request, and the error view is shown
        // as well as the toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = launchToLogin();
        typeLogin(login, "FE101", "pass101");
        assertEquals("Please Connect to the Internet", latestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.error).getVisibility());
        assertEquals(null, preference("user_name"));
    }

    @Test
    public void gpsOffIsRefused() throws Exception {
        // With GPS disabled, the same message appears both as a toast and in the error view.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LoginActivity login = launchToLogin();
        typeLogin(login, "FE101", "pass101");
        assertEquals("Pls connect to GPS !", latestToast());
        assertEquals("Pls connect to GPS !", text(login, R.id.error));
    }
}
