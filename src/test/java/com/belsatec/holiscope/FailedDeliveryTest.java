/*
 * Covers the undelivered and not-picked flows: the user picks a reason from a spinner and, for
 * some reasons, must give an expected date through a DatePickerDialog before Done saves. The
 * stored status, reason code, date and photo are then checked. The date field only appears while
 * the reasonCheck preference is present, and the last test removes the pickup before Done to check
 * that no transaction stays open.
 */
package com.belsatec.holiscope;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An order not delivered, and a pickup not picked, with their reasons and dates. */
public class FailedDeliveryTest extends AppTestBase {

    /** The year of the expected date chosen, ahead of today since the picker refuses past days. */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    /**
     * The idle lets the spinner's selection callback show or hide the date field before the test
     * looks at it.
     */
    private static void chooseReason(MainActivity main, int position) {
        ((Spinner) main.findViewById(R.id.spinnerReason)).setSelection(position);
        idleFor(100);
    }

    private static void chooseExpectedDate(MainActivity main) {
        tap(main.findViewById(R.id.editTextExpectedDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December, and the date is stored as
        // YEAR/12/24.
        picker.updateDate(YEAR, 11, 24);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aReasonThatNeedsADateIsRefusedWithoutOneAndSavedWithIt() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7001002);
        tap(main.findViewById(R.id.textViewUnDelivered));
        // Reason position 3 is stored as reason code "4" on a forward order, while position 0
        // becomes "1".
        chooseReason(main, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutDeliveryDate).getVisibility());
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Please select Expected Date", alertMessage());
        tapAlertOk();
        // The refused Done saves nothing, so the status stays null.
        assertNull(order(7001002).getStatus());

        chooseExpectedDate(main);
        takePhoto(main, R.id.imageViewCamera);
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Orders updated successfully", alertMessage());
        OrdersFromServer order = order(7001002);
        assertEquals("UNDELIVERED", order.getStatus());
        assertEquals("4", order.getReason_code());
        assertEquals(YEAR + "/12/24", order.getDelivery_date());
        assertTrue(isPng(order.getImage()));
        assertEquals("0", order.getServer());
    }

    @Test
    public void aReasonThatNeedsNoDateIsSavedAtOnce() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7001004);
        tap(main.findViewById(R.id.textViewUnDelivered));
        chooseReason(main, 0);
        assertEquals(View.GONE, main.findViewById(R.id.layoutDeliveryDate).getVisibility());
        tap(main.findViewById(R.id.textViewDone));
        tapAlertOk();
        assertEquals(FragmentDashboard.class, shown(main).getClass());
        assertEquals("UNDELIVERED", order(7001004).getStatus());
        assertEquals("1", order(7001004).getReason_code());
        // With no date asked for, none is stored.
        assertNull(order(7001004).getDelivery_date());
    }

    @Test
    public void aPickupNotPickedKeepsItsReasonDateAndPhoto() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7002002);
        tap(main.findViewById(R.id.textViewNotPicked));
        chooseReason(main, 3);
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Please select Expected Date", alertMessage());
        tapAlertOk();
        chooseExpectedDate(main);
        takePhoto(main, R.id.imageViewCamera);
        tap(main.findViewById(R.id.textViewDone));
        OrdersFromServer order = order(7002002);
        assertEquals("NOTPICKED", order.getStatus());
        // The same position 3 on a pickup is stored as reason code "14".
        assertEquals("14", order.getReason_code());
        assertEquals(YEAR + "/12/24", order.getDelivery_date());
        assertTrue(isPng(order.getImage()));
        assertEquals("0", order.getServer());
    }

    @Test
    public void withoutTheReasonCheckListNoReasonAsksForADate() throws Exception {
        MainActivity main = login("FE101", "pass101");
        // With reasonCheck removed, position 3 no longer shows the date field and saves straight
        // away.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("reasonCheck").commit();
        openDetail(main, 7001002);
        tap(main.findViewById(R.id.textViewUnDelivered));
        chooseReason(main, 3);
        assertEquals(View.GONE, main.findViewById(R.id.layoutDeliveryDate).getVisibility());
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Orders updated successfully", alertMessage());
        assertEquals("UNDELIVERED", order(7001002).getStatus());
    }

    @Test
    public void doneForAPickupNoLongerStoredLeavesNoTransactionOpen() throws Exception {
        MainActivity main = login("FE101", "pass101");
        openDetail(main, 7002002);
        tap(main.findViewById(R.id.textViewNotPicked));
        chooseReason(main, 3);
        chooseExpectedDate(main);
        remove(7002002);
        tap(main.findViewById(R.id.textViewDone));
        assertFalse(realm().isInTransaction());
        // Done stays on the not-picked screen once the order is gone.
        assertEquals(FragmentNotPicked.class, shown(main).getClass());
    }
}
