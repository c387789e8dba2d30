/*
 * Logs in and works the main screen. It checks the drawer's items for the stored role, the cash
 * total filled in when the drawer opens and the app info page. It also checks that a push message
 * becomes a notification and that an update prompt appears only when the store's version differs
 * from the installed one.
 */
package com.belsatec.holiscope;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer, cash collected, app info, pushes, updates. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void deliveryUserGetsTheDeliveryDrawerAndTheDashboard() throws Exception {
        MainActivity main = login("FE101", "pass101");
        Menu menu = main.navigationView.getMenu();
        // Every delivery item must be visible, and the two assembler items checked below must be
        // hidden for this role.
        for (int id : new int[]{R.id.dashboard, R.id.totalJobs, R.id.successJobs, R.id.pendingJobs, R.id.failedJobs,
                R.id.map, R.id.syncJobs, R.id.cashCollected, R.id.qrScanner, R.id.appinfo}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.assemblerdashboard).isVisible());
        assertFalse(menu.findItem(R.id.assemblerpendingorder).isVisible());
        assertEquals("FE101", text(main.navigationView.getHeaderView(0), R.id.profile_name));
        assertTrue(shown(main) instanceof FragmentDashboard);
    }

    @Test
    public void openingTheDrawerShowsTheCashCollectedOnDeliveredOrders() throws Exception {
        MainActivity main = login("FE101", "pass101");
        // Only DELIVERED orders count: 1250.5 + 899.0 = 2149.5 is shown as "Rs. 2149", and the
        // 300.0 on the UNDELIVERED order is left out.
        change(7001001, order -> { order.setStatus("DELIVERED"); order.setCod_amount_collected(1250.5); });
        change(7001003, order -> { order.setStatus("DELIVERED"); order.setCod_amount_collected(899.0); });
        change(7001004, order -> { order.setStatus("UNDELIVERED"); order.setCod_amount_collected(300.0); });
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // The total is read from the cashCollected item's action view, which opening the drawer
        // fills.
        assertEquals("Rs. 2149", ((TextView) main.navigationView.getMenu().findItem(R.id.cashCollected).getActionView()).getText().toString());
    }

    @Test
    public void appInfoShowsTheInstalledVersion() throws Exception {
        MainActivity main = login("FE101", "pass101");
        select(main, R.id.appinfo);
        assertEquals("Holiscope", text(main, R.id.textViewAppName));
        assertEquals("1.0", text(main, R.id.textViewVersion));
    }

    @Test
    public void aPushMessagePostsANotification() {
        HoliscopeMessagingService service = Robolectric.buildService(HoliscopeMessagingService.class).create().get();
        // An empty message is enough for the service to post one notification.
        service.onMessageReceived(new RemoteMessage());
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // Android refuses a notification without a small icon.
        assertNotNull(posted.get(0).getSmallIcon());
    }

    @Test
    public void aNewerStoreVersionOffersTheUpdateAndTheSameOneDoesNot() throws Exception {
        login("FE101", "pass101");
        // Right after login, the server's store version matches the installed one, so no update
        // dialog is up.
        assertFalse(updateOffered());
        server().setStoreVersion("1.1");
        // A new main screen asks again, now getting "1.1" against the installed "1.0". The dialog
        // may come later, so the test waits for it.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(MainScreenTest::updateOffered);
    }

    /**
     * Scans every dialog shown in this test for one still showing whose AppCompat title reads "A
     * New Update is Available"; a dialog without that title view is passed over.
     */
    private static boolean updateOffered() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && title != null && title.getText().toString().equals("A New Update is Available")) {
                return true;
            }
        }
        return false;
    }
}
