/*
 * Opens the QR scanner screen, which loads a list of AWBs from the server, and sends AWBs typed or
 * scanned into its field. The server's answer either marks a row Scanned or brings a refusal
 * toast. The last test makes both the list and the send endpoints fail.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner's list, typed and scanned AWBs. */
public class ScannerTest extends AppTestBase {

    /**
     * Types the AWB and taps Done to send it; the answer arrives later, so callers wait for its
     * toast or row status.
     */
    private static void send(MainActivity main, String awb) {
        ((EditText) main.findViewById(R.id.editTextQrCode)).setText(awb);
        tap(main.findViewById(R.id.textViewDone));
    }

    /**
     * Reads the status text of the list row at the given position.
     */
    private static String status(MainActivity main, int position) {
        return text(row(main.findViewById(R.id.recylerView), position), R.id.textQrCodeStatus);
    }

    @Test
    public void typedAndScannedAwbsAreSentAndMarkedScanned() throws Exception {
        MainActivity main = login("FE101", "pass101");
        select(main, R.id.qrScanner);
        RecyclerView list = main.findViewById(R.id.recylerView);
        // The list arrives from the server after the screen opens, with three AWBs, each at first
        // "To be Scan".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("8001001", text(row(list, 0), R.id.textQrCode));
        assertEquals("To be Scan", status(main, 0));

        send(main, "8001002");
        waitFor(() -> "Awb scanned successfull".equals(latestToast()));
        assertEquals("Scanned", status(main, 1));

        tap(main.findViewById(R.id.imageViewCamera));
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // A scan result only fills the field; the tap on Done below sends it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "8001001"));
        assertEquals("8001001", text(main, R.id.editTextQrCode));
        tap(main.findViewById(R.id.textViewDone));
        waitFor(() -> status(main, 0).equals("Scanned"));
        // The third row is untouched by both sends.
        assertEquals("To be Scan", status(main, 2));
    }

    @Test
    public void anAwbNotOnTheListOrScannedBeforeIsRefused() throws Exception {
        MainActivity main = login("FE101", "pass101");
        select(main, R.id.qrScanner);
        send(main, "8002001");
        // An AWB not on the list and one scanned before get the same refusal.
        waitFor(() -> "AWB already scanned or not found".equals(latestToast()));
        send(main, "8001003");
        waitFor(() -> "Awb scanned successfull".equals(latestToast()));
        send(main, "8001003");
        waitFor(() -> "AWB already scanned or not found".equals(latestToast()));
        // After a refusal, the field is emptied.
        assertEquals("", text(main, R.id.editTextQrCode));
    }

    @Test
    public void errorStatusesFromTheServerEndAsFailedCalls() throws Exception {
        MainActivity main = login("FE101", "pass101");
        server().fail("list_scandata", 500);
        server().fail("push_scandata", 500);
        select(main, R.id.qrScanner);
        waitFor(() -> "Pls try after some time".equals(latestToast()));
        send(main, "8001002");
        // When the send fails, the typed AWB stays in the field.
        assertEquals("8001002", text(main, R.id.editTextQrCode));
    }
}
