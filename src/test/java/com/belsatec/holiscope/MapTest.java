/*
 * Stores the device's position and marks some orders finished, then opens the map screen. That
 * screen routes through the pending orders, draws the route and saves the visiting order under
 * "sortjobs", and the pending list then follows that saved order. Too few pending orders, or an
 * address with no route, leave no order saved.
 */
package com.belsatec.holiscope;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;

/** The map of the pending orders' route, and the order it gives the pending list. */
public class MapTest extends AppTestBase {

    /**
     * The position is stored as text under "lat" and "lng" after login, and the route is checked
     * to start from it.
     */
    private static MainActivity loginAt(double latitude, double longitude) throws Exception {
        MainActivity main = login("FE101", "pass101");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("lat", "" + latitude).putString("lng", "" + longitude).commit();
        return main;
    }

    @Test
    public void theRouteIsDrawnAndThePendingListFollowsIt() throws Exception {
        MainActivity main = loginAt(28.6315, 77.2167);
        // Three of the seven orders are finished, leaving four with a null status as the route's
        // stops.
        change(7001001, order -> order.setStatus("DELIVERED"));
        change(7001002, order -> order.setStatus("UNDELIVERED"));
        change(7001003, order -> order.setStatus("DELIVERED"));
        select(main, R.id.map);
        waitFor(() -> preference("sortjobs") != null);
        FragmentMap map = shown(main);
        List<PolylineOptions> routes = map.googleMap.getPolylines();
        assertEquals(1, routes.size());
        // From the fix through the four pending addresses and back: five legs of two points each.
        assertEquals(10, routes.get(0).getPoints().size());
        assertEquals(28.6315, routes.get(0).getPoints().get(0).latitude, 1e-5);

        // "sortjobs" holds positions in the list of pending orders, so entry n names the pending
        // order that the nth row shows.
        JSONArray order = new JSONArray(preference("sortjobs"));
        List<OrdersFromServer> pending = realm().where(OrdersFromServer.class).isNull("status").findAll();
        assertEquals(4, order.length());
        select(main, R.id.pendingJobs);
        RecyclerView list = main.findViewById(R.id.recylerViewOrders);
        for (int n = 0; n < 4; n++) {
            assertEquals("" + pending.get(order.getInt(n)).getAwb_no(), text(row(list, n), R.id.textViewAwb));
        }
        // An unchanged order would make the row check above prove nothing.
        assertNotEquals("the route reorders the list", "[0,1,2,3]", order.toString());

        // A search of the sorted list shows what it finds.
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("Meera", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("7001005", text(row(list, 0), R.id.textViewAwb));
    }

    @Test
    public void threePendingOrdersOpenNoMap() throws Exception {
        MainActivity main = loginAt(28.6315, 77.2167);
        // Four finished orders leave three pending, which the map refuses, so the dashboard stays
        // on screen.
        for (long awb : new long[]{7001001, 7001002, 7001003, 7001004}) {
            change(awb, order -> order.setStatus("DELIVERED"));
        }
        select(main, R.id.map);
        assertEquals(FragmentDashboard.class, shown(main).getClass());
    }

    @Test
    public void anAddressWithoutARouteLeavesTheOrderAsItWas() throws Exception {
        MainActivity main = loginAt(28.6315, 77.2167);
        change(7001004, order -> order.setCustomer_address("Nowhere Street"));
        select(main, R.id.map);
        waitFor(() -> "Route not found".equals(latestToast()));
        // When one address has no route, nothing is saved under "sortjobs".
        assertNull(preference("sortjobs"));
    }
}
