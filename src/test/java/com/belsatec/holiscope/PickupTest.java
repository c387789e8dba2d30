/*
 * Runs the QC of reverse order 7002001, where the tick helper opens the QC list and turns on the
 * chosen switches. With every switch on, Next leads to three photos and the order becomes PICKED.
 * With any switch off, Next marks it QCFAILED at once. Either way the order is left marked "0" for
 * sending.
 */
package com.belsatec.holiscope;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A pickup's QC, passed or failed. */
public class PickupTest extends AppTestBase {

    /** Opens the pickup's QC screen and ticks the parameters at the given positions. */
    private static void tick(MainActivity main, long awb, int... positions) {
        openDetail(main, awb);
        tap(main.findViewById(R.id.textViewQc));
        RecyclerView parameters = main.findViewById(R.id.recyclerViewQc);
        for (int position : positions) {
            ((SwitchCompat) row(parameters, position).findViewById(R.id.switchCompat)).setChecked(true);
            idleFor(100);
        }
    }

    @Test
    public void allParametersTickedGoOnToThePhotosAndPickTheOrder() throws Exception {
        MainActivity main = login("FE101", "pass101");
        tick(main, 7002001, 0, 1, 2);
        tap(main.findViewById(R.id.textViewNext));
        // All three parameters ticked, so Next opens the photo screen instead of finishing.
        assertEquals(FragmentQcDone.class, shown(main).getClass());
        takePhoto(main, R.id.imageViewCamera);
        takePhoto(main, R.id.imageViewCamera1);
        takePhoto(main, R.id.imageViewCamera2);
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Orders updated successfully", alertMessage());
        OrdersFromServer order = order(7002001);
        assertEquals("PICKED", order.getStatus());
        // Each of the three photos is stored on the order as a PNG.
        assertTrue(isPng(order.getImage()));
        assertTrue(isPng(order.getImage1()));
        assertTrue(isPng(order.getImage2()));
        assertEquals("0", order.getServer());
    }

    @Test
    public void anUntickedParameterFailsTheQcWithTheTickedOnes() throws Exception {
        MainActivity main = login("FE101", "pass101");
        tick(main, 7002001, 0, 2);
        tap(main.findViewById(R.id.textViewNext));
        // With parameter 1 off, Next skips the photos and saves the order straight away.
        assertEquals("Orders updated successfully", alertMessage());
        OrdersFromServer order = order(7002001);
        assertEquals("QCFAILED", order.getStatus());
        // Only the ticked parameters, positions 0 and 2, are stored, in list order, each with its
        // value.
        assertEquals("[{\"parameter\":\"Brand\",\"value\":\"Acme\"},{\"parameter\":\"Condition\",\"value\":\"Unused\"}]",
                order.getQc_parameters());
        assertEquals("0", order.getServer());
    }
}
