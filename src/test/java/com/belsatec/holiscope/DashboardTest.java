/*
 * Checks the field executive's dashboard and what login starts. It changes stored orders through
 * change, then selects the dashboard again so the tile counts are read from the changed records,
 * and checks that each tile opens its list. A second test checks that login starts LocationService
 * and schedules a repeating alarm for PostAllDataToServerService.
 */
package com.belsatec.holiscope;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's counts, tiles, location service and sync alarm. */
public class DashboardTest extends AppTestBase {

    @Test
    public void countsTheStoredOrdersByStatusAndEachTileOpensItsList() throws Exception {
        MainActivity main = login("FE101", "pass101");
        change(7001001, order -> order.setStatus("DELIVERED"));
        change(7002001, order -> order.setStatus("PICKED"));
        change(7001002, order -> order.setStatus("UNDELIVERED"));
        change(7002002, order -> order.setStatus("NOTPICKED"));
        change(7001003, order -> order.setStatus("QCFAILED"));
        // The dashboard shown at login was built before these changes, so it is selected again to
        // recount.
        select(main, R.id.dashboard);
        assertEquals("7", text(main, R.id.textViewTotalJobs));
        // Of the seven stored orders, DELIVERED and PICKED count as success (2), UNDELIVERED,
        // NOTPICKED and QCFAILED as failed (3), and the other 2 as pending.
        assertEquals("2", text(main, R.id.textViewSuccessJobs));
        assertEquals("3", text(main, R.id.textViewFailedJobs));
        assertEquals("2", text(main, R.id.textViewPendingJobs));

        int[] tiles = {R.id.layoutTotalJobs, R.id.layoutSuccessJobs, R.id.layoutPendingJobs, R.id.layoutFailedJobs};
        Class<?>[] lists = {FragmentTotalJobs.class, FragmentSuccessJobs.class, FragmentPendingJobs.class, FragmentFailedJobs.class};
        for (int i = 0; i < tiles.length; i++) {
            // Each tile replaces the dashboard, so it is selected again before the next tap.
            select(main, R.id.dashboard);
            tap(main.findViewById(tiles[i]));
            assertEquals(lists[i], shown(main).getClass());
        }
    }

    @Test
    public void startsLocationAndSchedulesTheSyncEveryMinute() throws Exception {
        login("FE101", "pass101");
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A 60000 ms interval makes the sync run once a minute.
        assertEquals(60000, alarm.interval);
        assertEquals(PostAllDataToServerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
