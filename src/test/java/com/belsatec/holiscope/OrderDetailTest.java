/*
 * Opens one order's detail from the logged-in main screen. It checks the fields shown, the rows
 * hidden by job type, and the intents started by the call, navigate and help desk buttons.
 */
package com.belsatec.holiscope;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** One order's detail, its intents and its outcome screens. */
public class OrderDetailTest extends AppTestBase {

    @Test
    public void forwardOrderShowsItsFieldsAndStartsCallAndNavigate() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7001001);
        assertEquals("7001001", text(main, R.id.textViewAwb));
        assertEquals("ORD5001", text(main, R.id.textViewOrderId));
        assertEquals("F", text(main, R.id.textViewJobType));
        assertEquals("Anita Sharma", text(main, R.id.textViewCustomerName));
        assertEquals("110016", text(main, R.id.textViewPinCode));
        assertEquals("COD", text(main, R.id.textViewOrderType));
        assertEquals("1250.5", text(main, R.id.textViewAmount));
        // An order with no status yet is shown as PENDING.
        assertEquals("PENDING", text(main, R.id.textViewStatus));
        // A forward order hides the reverse action row.
        assertEquals(View.GONE, main.findViewById(R.id.tableRowRvrAction).getVisibility());

        tap(main.findViewById(R.id.buttonCall));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9810000001", call.getDataString());
        tap(main.findViewById(R.id.buttonNavigate));
        Intent navigate = shadowOf(main).getNextStartedActivity();
        // The address goes into a Google Maps navigation URI with its spaces encoded as %20, and
        // the intent is addressed to the Maps package only.
        assertEquals("google.navigation:q=B-14%20Hauz%20KhasNew%20Delhi", navigate.getData().toString());
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        tap(main.findViewById(R.id.buttonHelpDesk));
        // The help desk button dials a fixed number, not the customer's.
        assertEquals("tel:01100000000", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void reverseOrderShowsOnlyThePickupOutcomes() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7002001);
        assertEquals("R", text(main, R.id.textViewJobType));
        assertEquals("Bluetooth Speaker", text(main, R.id.textViewContents));
        // A reverse order hides the forward actions and the pin code and shows only the pickup
        // outcomes.
        assertEquals(View.GONE, main.findViewById(R.id.tableRowFrwdAction).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutPinCode).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tableRowRvrAction).getVisibility());
    }
}
