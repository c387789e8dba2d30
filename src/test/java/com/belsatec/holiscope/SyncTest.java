/*
 * Sets orders and call logs as finished in Realm, runs sync from the drawer or through
 * PostAllDataToServerService, and reads what the local server received. A server flag of "0" or
 * "2" is sent on sync, and "1" marks a record the server accepted, which is not sent again. The
 * tests also check how a new run sheet from the server replaces the stored orders. CallLogsService
 * turns the phone's call log into records for customers' numbers, which the post service then
 * sends.
 */
package com.belsatec.holiscope;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync from the drawer and from its service, and the call logs it sends. */
public class SyncTest extends AppTestBase {

    /**
     * Sets an order's status and its server flag in one change.
     */
    private static void finish(long awb, String status, String server) {
        change(awb, order -> { order.setStatus(status); order.setServer(server); });
    }

    private static CallLogs callLog(long awb) {
        return realm().where(CallLogs.class).equalTo("awb_no", awb).findFirst();
    }

    /**
     * Creates a call log keyed by the order's AWB, with a fixed number and the given server flag.
     */
    private static void storeCallLog(long awb, String server) {
        realm().beginTransaction();
        CallLogs call = realm().createObject(CallLogs.class, awb);
        call.setMobile_number("9810000099");
        call.setServer(server);
        realm().commitTransaction();
    }

    /**
     * Collects the awb_no of every request body received at the endpoint under the given key; a
     * set, so send order and repeats do not matter.
     */
    private static Set<Long> sent(String endpoint, String body) {
        Set<Long> awbs = new HashSet<>();
        for (JsonObject request : server.received(endpoint)) {
            awbs.add(request.getAsJsonObject(body).get("awb_no").getAsLong());
        }
        return awbs;
    }

    @Test
    public void drawerSyncSendsFinishedOrdersAndCallLogsAndFetchesAgain() throws Exception {
        MainActivity main = login("FE101", "pass101");
        // 7001001 is new ("0"), 7002001 was refused before ("2") and 7001003 was already accepted
        // ("1"), so only the first two of these should be sent.
        finish(7001001, "DELIVERED", "0");
        finish(7002001, "QCFAILED", "2");
        finish(7001003, "DELIVERED", "1");
        // An order and a call that the server does not know for this user
        realm().beginTransaction();
        // 7003001 is on FE102's run sheet, so the server refuses it for this user and its flag
        // stays "2".
        OrdersFromServer stranger = realm().createObject(OrdersFromServer.class, 7003001L);
        stranger.setStatus("DELIVERED");
        stranger.setServer("0");
        stranger.setJob_type("FWD");
        realm().commitTransaction();
        storeCallLog(7001004, "0");
        storeCallLog(7003001, "2");
        // Removing a stored order checks that the fetch after the pushes brings it back.
        remove(7001005);

        select(main, R.id.syncJobs);
        // The sync is done once the refused order and the refused call log have both been answered
        // with "2".
        waitFor(() -> "2".equals(order(7003001).getServer()) && "2".equals(callLog(7003001).getServer()));
        assertEquals(new HashSet<>(Arrays.asList(7001001L, 7002001L, 7003001L)), sent("order_status", "orderdetails"));
        assertEquals("1", order(7001001).getServer());
        assertEquals("1", order(7002001).getServer());
        assertEquals(new HashSet<>(Arrays.asList(7001004L, 7003001L)), sent("call_log", "data"));
        assertEquals("1", callLog(7001004).getServer());
        assertNotNull(order(7001005));
        assertTrue(shown(main) instanceof FragmentDashboard);
    }

    @Test
    public void aNewRunSheetFromSyncReplacesTheOrdersAndDropsTheRouteOrder() throws Exception {
        MainActivity main = login("FE101", "pass101");
        for (OrdersFromServer order : realm().where(OrdersFromServer.class).findAll()) {
            // Changing every stored run sheet number makes the server's RS1001 look new on the
            // next sync.
            change(order.getAwb_no(), stored -> stored.setRunsheet_no("RS0999"));
        }
        storeCallLog(7001004, "1");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sortjobs", "[1,0]").commit();
        select(main, R.id.syncJobs);
        // The saved route order is dropped when the new run sheet is taken; the remaining work is
        // then let finish.
        waitFor(() -> preference("sortjobs") == null);
        settle();
        assertEquals(7, realm().where(OrdersFromServer.class).equalTo("runsheet_no", "RS1001").findAll().size());
        assertEquals(7, realm().where(OrdersFromServer.class).findAll().size());
        // The call log was already accepted ("1") and goes with the old run sheet.
        assertEquals(0, realm().where(CallLogs.class).findAll().size());
    }

    @Test
    public void aNewRunSheetKeepsTheWorkTheServerHasNotAccepted() throws Exception {
        MainActivity main = login("FE101", "pass101");
        for (OrdersFromServer order : realm().where(OrdersFromServer.class).findAll()) {
            change(order.getAwb_no(), stored -> stored.setRunsheet_no("RS0999"));
        }
        finish(7001001, "DELIVERED", "0");
        storeCallLog(7001004, "0");
        // With both pushes failing, the unsent order and call log must survive the new run sheet.
        server().fail("order_status", 500);
        server().fail("call_log", 500);
        select(main, R.id.syncJobs);
        assertEquals("DELIVERED", order(7001001).getStatus());
        assertEquals("0", order(7001001).getServer());
        assertEquals("0", callLog(7001004).getServer());
    }

    @Test
    public void aDeviceWithoutMobileDataSyncsOverWifi() throws Exception {
        MainActivity main = login("FE101", "pass101");
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // There is no mobile network but a connected Wi-Fi one, and both the drawer's sync and the
        // service must still send.
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        finish(7001001, "DELIVERED", "0");
        select(main, R.id.syncJobs);
        waitFor(() -> "1".equals(order(7001001).getServer()));
        finish(7001002, "UNDELIVERED", "0");
        Robolectric.buildService(PostAllDataToServerService.class).create().startCommand(0, 1);
        waitFor(() -> "1".equals(order(7001002).getServer()));
    }

    @Test
    public void theServiceRecordsCallsToCustomersAndSendsThem() throws Exception {
        login("FE101", "pass101");
        // Two calls to the number order 7001001 dials, an hour and fifty minutes ago, and one to a
        // number that matches no order.
        long earlier = System.currentTimeMillis() - 3600000, later = earlier + 600000;
        phoneCalls(new Object[][]{{"9810000001", earlier, 30L}, {"9810000001", later, 75L}, {"9999999999", later, 12L}});
        finish(7001002, "UNDELIVERED", "0");
        startedServices();

        Robolectric.buildService(PostAllDataToServerService.class).create().startCommand(0, 1);
        // The post service starts CallLogsService, which is then run by hand here.
        assertTrue(startedServices().contains(CallLogsService.class.getName()));
        Robolectric.buildService(CallLogsService.class).create().startCommand(0, 1);
        waitFor(() -> callLog(7001001) != null && "1".equals(order(7001002).getServer()));
        CallLogs call = callLog(7001001);
        assertEquals("9810000001", call.getMobile_number());
        // Only one record per order is kept, and it is the later call of 75 seconds, not the
        // earlier one of 30.
        assertEquals(75, call.getDuration());
        assertEquals(new SimpleDateFormat("dd-MM-yyyy hh:mm a").format(new Date(later)), call.getDateTime());
        assertEquals("0", call.getServer());
        // The call to 9999999999 matches no order and is not recorded.
        assertEquals(1, realm().where(CallLogs.class).findAll().size());

        Robolectric.buildService(PostAllDataToServerService.class).create().startCommand(0, 2);
        waitFor(() -> "1".equals(callLog(7001001).getServer()));
        // Only the one new call log was sent.
        assertEquals(new HashSet<>(Arrays.asList(7001001L)), sent("call_log", "data"));

        // The same call found again is not sent again.
        phoneCalls(new Object[][]{{"9810000001", later, 75L}});
        Robolectric.buildService(CallLogsService.class).create().startCommand(0, 2);
        settle();
        // Finding the same call again does not reset the record to "0", so it is not sent a second
        // time.
        assertEquals("1", callLog(7001001).getServer());
    }

    /** The phone's call log, as rows of number, date and duration. */
    private static void phoneCalls(Object[][] rows) {
        RoboCursor calls = new RoboCursor();
        calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        calls.setResults(rows);
        // Queries on the call log's content URI now get this cursor in place of the phone's calls.
        shadowOf(app().getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
    }
}
