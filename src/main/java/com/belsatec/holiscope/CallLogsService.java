/*
 * Matches the device call log against the orders stored in Realm, recording each order's latest
 * call to its customer as a CallLogs row. The call log is read into a map first and the cursor
 * closed. All Realm writes then happen inside one transaction.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CallLogsService extends IntentService {

    Realm realm;

    public CallLogsService(){
        super(CallLogsService.class.getName());
    }

    /**
     * Stores the phone's latest call to each stored order's customer_mobile as that AWB's CallLogs
     * with server "0", so the next push sends it. A call already stored is left as it is.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Without READ_CALL_LOG, the query below would throw a SecurityException, so the service
        // does nothing instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // number -> {date in milliseconds, duration in seconds} of its latest call
        Map<String, long[]> latestCalls = new HashMap<>();
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION}, null, null, null);
        // The content resolver can return null, for example when the provider is unavailable. In
        // that case nothing is stored.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Columns 0, 1 and 2 follow the projection order: number, date, duration.
            long[] latest = latestCalls.get(cursor.getString(0));
            // This keeps only the newest call per number. With calls to one number at dates 100
            // and 200, the entry at 200 wins whatever order the rows arrive in.
            if (latest == null || latest[0] < cursor.getLong(1)) {
                latestCalls.put(cursor.getString(0), new long[]{cursor.getLong(1), cursor.getLong(2)});
            }
        }
        cursor.close();

        realm = Realm.getDefaultInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        realm.beginTransaction();
        for (OrdersFromServer order : realm.where(OrdersFromServer.class).findAll()) {
            // Numbers match only on exact string equality, so a stored number written with a
            // different prefix or spacing finds no call.
            long[] call = latestCalls.get(order.getCustomer_mobile());
            if (call == null) {
                continue;
            }
            String dateTime = format.format(new Date(call[0]));
            CallLogs callLogs = realm.where(CallLogs.class).equalTo("awb_no", order.getAwb_no()).findFirst();
            if (callLogs == null) {
                // Created with awb_no as its primary key, inside the open transaction.
                callLogs = realm.createObject(CallLogs.class, order.getAwb_no());
            }
            // dateTime has minute precision, so a newer call in the same minute with the same
            // duration counts as already stored.
            if (!dateTime.equals(callLogs.getDateTime()) || callLogs.getDuration() != call[1]) {
                callLogs.setMobile_number(order.getCustomer_mobile());
                callLogs.setDateTime(dateTime);
                callLogs.setDuration(call[1]);
                callLogs.setServer("0");
            }
        }
        // Commits all order updates together. An exception before this leaves the transaction open
        // and nothing is written.
        realm.commitTransaction();
    }
}
