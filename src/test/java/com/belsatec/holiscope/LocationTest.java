/*
 * Checks that LocationService saves each GPS fix into preferences and posts it to the server's
 * user_navigate track, and that it stops once destroyed. fix sends a fix through the shadow
 * LocationManager to whatever listeners are registered. The test then checks both the stored lat
 * and lng and the body the server received.
 */
package com.belsatec.holiscope;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A GPS fix reaches the preferences and the server's track of the user. */
public class LocationTest extends AppTestBase {

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void eachFixIsSavedAndPostedWithTheRunSheetUntilTheServiceStops() throws Exception {
        login("FE101", "pass101");
        // Only create is run here; that alone is enough for the fix below to be saved and posted.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        fix(28.6139, 77.209);
        waitFor(() -> server.received("user_navigate").size() == 1);
        assertEquals("28.6139", preference("lat"));
        assertEquals("77.209", preference("lng"));
        JsonObject track = server.received("user_navigate").get(0);
        assertEquals("FE101", track.get("fecode").getAsString());
        // The run sheet sent with each fix is RS1001, for the FE101 login.
        assertEquals("RS1001", track.get("drs").getAsString());
        assertEquals("28.6139", track.get("latitude").getAsString());
        assertEquals("77.209", track.get("longitude").getAsString());

        service.destroy();
        fix(28.7, 77.3);
        // settle gives any late callback time to run before the test checks that the second fix
        // changed nothing.
        settle();
        assertEquals("28.6139", preference("lat"));
        assertEquals(1, server.received("user_navigate").size());
    }
}
