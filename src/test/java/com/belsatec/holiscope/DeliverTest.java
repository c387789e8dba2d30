/*
 * Walks a forward order through delivery: detail, Delivered, relation, name and receipt, then
 * photo and signature, and checks what is stored on the order afterwards. The QR branch leaves the
 * name screen for FragmentBhimPayment, which moves on only once the test server marks the
 * payment's reference as paid. toNameScreen and toPaymentScreen hold the shared steps, and other
 * tests make the QR request or the payment check fail, or remove the order before Done.
 */
package com.belsatec.holiscope;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Delivering a forward order, with and without a QR payment. */
public class DeliverTest extends AppTestBase {

    /** From the order's detail, through Delivered and the relation, to the name screen. */
    private static void toNameScreen(MainActivity main, long awb) {
        openDetail(main, awb);
        tap(main.findViewById(R.id.textViewDelivered));
        ((Spinner) main.findViewById(R.id.spinnerRelation)).setSelection(1);
        idleFor(100);
        tap(main.findViewById(R.id.textViewNext));
        assertEquals(FragmentName.class, shown(main).getClass());
    }

    /** From the name screen of the order paid by QR, through the QR payment, to its screen. */
    private static FragmentBhimPayment toPaymentScreen(MainActivity main) {
        toNameScreen(main, 7001003);
        ((EditText) main.findViewById(R.id.editTextName)).setText("Priya Nair");
        tap(main.findViewById(R.id.textViewQrPayment));
        waitFor(() -> shown(main) instanceof FragmentBhimPayment);
        // shown is returned as the payment screen so the test can read its amount and reference.
        return shown(main);
    }

    @Test
    public void aForwardOrderIsDeliveredEndToEnd() throws Exception {
        MainActivity main = login("FE101", "pass101");
        toNameScreen(main, 7001001);
        // The shown amount is the one later stored as the COD amount collected.
        assertEquals("1250.5", text(main, R.id.textViewAmount));
        ((EditText) main.findViewById(R.id.editTextName)).setText("Ramesh Sharma");
        ((EditText) main.findViewById(R.id.editTextReceipt)).setText("RC-77");
        tap(main.findViewById(R.id.textViewNext));
        assertEquals(FragmentImage.class, shown(main).getClass());
        takePhoto(main, R.id.imageViewCamera);
        tap(main.findViewById(R.id.textViewNext));
        assertEquals(FragmentSignature.class, shown(main).getClass());
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Orders updated successfully", alertMessage());
        tapAlertOk();
        assertEquals(FragmentDashboard.class, shown(main).getClass());

        OrdersFromServer order = order(7001001);
        assertEquals("DELIVERED", order.getStatus());
        assertEquals("Father", order.getOrder_received_by());
        assertEquals("Ramesh Sharma", order.getOrder_received_by_name());
        assertEquals(1250.5, order.getCod_amount_collected(), 0);
        // The receipt number typed on the name screen is stored in the track_km field.
        assertEquals("RC-77", order.getTrack_km());
        assertTrue(isPng(order.getImage()));
        assertTrue(isPng(order.getSignature()));
        // A locally saved delivery is left with server set to "0".
        assertEquals("0", order.getServer());
    }

    @Test
    public void theReceiversNameIsRequired() throws Exception {
        MainActivity main = login("FE101", "pass101");
        toNameScreen(main, 7001001);
        tap(main.findViewById(R.id.textViewNext));
        assertEquals("Pls enter Name", latestToast());
        tap(main.findViewById(R.id.textViewQrPayment));
        assertEquals("Pls enter Name", latestToast());
        assertEquals(FragmentName.class, shown(main).getClass());
    }

    @Test
    public void aQrPaymentGoesOnToThePhotoOnlyOnceTheAccountIsPaid() throws Exception {
        MainActivity main = login("FE101", "pass101");
        FragmentBhimPayment payment = toPaymentScreen(main);
        assertEquals("899.0", payment.amount);

        tap(main.findViewById(R.id.textViewNext));
        waitFor(() -> "Payment not received.".equals(latestToast()));
        // Before the server records the payment, Next only toasts and stays on the payment screen.
        assertEquals(FragmentBhimPayment.class, shown(main).getClass());

        server().pay(payment.reference);
        tap(main.findViewById(R.id.textViewNext));
        waitFor(() -> shown(main) instanceof FragmentImage);
        assertEquals("Payment received.", latestToast());
        // The receiver's name typed before the QR step is carried through to the photo screen.
        assertEquals("Priya Nair", text(main, R.id.textViewDeliveredTo));
    }

    @Test
    public void aFailedQrRequestAsksToTryLater() throws Exception {
        MainActivity main = login("FE101", "pass101");
        toNameScreen(main, 7001003);
        ((EditText) main.findViewById(R.id.editTextName)).setText("Priya Nair");
        String running = System.getProperty("holiscope.server");
        // Points the app's server property at a loopback port the test server is not on, so the QR
        // request fails to connect. The finally restores it for later tests, and
        // System.setProperty throws if the saved value was null.
        System.setProperty("holiscope.server", "http://127.0.0.1:9");
        try {
            tap(main.findViewById(R.id.textViewQrPayment));
            waitFor(() -> "Pls try after some time".equals(latestToast()));
        } finally {
            System.setProperty("holiscope.server", running);
        }
        assertEquals(FragmentName.class, shown(main).getClass());
    }

    @Test
    public void anErrorStatusForThePaymentAsksToTryLater() throws Exception {
        MainActivity main = login("FE101", "pass101");
        toPaymentScreen(main);
        // A 401 from the payment check ends in the same toast as a failed connection.
        server().fail("virtual_accounts", 401);
        tap(main.findViewById(R.id.textViewNext));
        waitFor(() -> "Pls try after some time".equals(latestToast()));
        assertEquals(FragmentBhimPayment.class, shown(main).getClass());
    }

    @Test
    public void doneForAnOrderNoLongerStoredLeavesNoTransactionOpen() throws Exception {
        MainActivity main = login("FE101", "pass101");
        toNameScreen(main, 7001001);
        ((EditText) main.findViewById(R.id.editTextName)).setText("Ramesh Sharma");
        tap(main.findViewById(R.id.textViewNext));
        // Two Nexts go from the name screen through the photo screen without taking a photo, and
        // the signature screen is reached anyway.
        tap(main.findViewById(R.id.textViewNext));
        assertEquals(FragmentSignature.class, shown(main).getClass());
        remove(7001001);
        tap(main.findViewById(R.id.textViewDone));
        // With the order removed, Done must leave no Realm transaction open and stay on the
        // signature screen.
        assertFalse(realm().isInTransaction());
        assertEquals(FragmentSignature.class, shown(main).getClass());
    }
}
