/*
 * Drives the assembler's side of MainActivity against the local test server. It logs in as an
 * assembler, reads the dashboard counts and moves the seeded jobs from pending through assigned
 * and ongoing to completed, checking both the screens and the server's status for each job. Every
 * test logs in afresh and reads whichever job list is shown through list and waitForRows. The
 * private helpers change things from outside the UI: pull fires the swipe-refresh listener, locate
 * stores a location fix, and post acts as another device would, so refreshes and refused actions
 * can be tested. The two tests that check start or end coordinates call locate before the action
 * that sends them.
 */
package com.belsatec.holiscope;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The assembler's dashboard and jobs, pending to completed. */
public class AssemblerTest extends AppTestBase {

    /** The drawer's job lists: pending, assigned, ongoing, completed and cancelled. */
    private static final int[] LISTS = {R.id.assemblerpendingorder, R.id.assemblerassignedorder, R.id.assemblerongoingorder,
            R.id.assemblercompletedorder, R.id.assemblercancelledorder};

    /**
     * All five job lists and the dashboard's refresh target share this RecyclerView id, so one
     * lookup serves every list; findViewById gives null when the shown screen has no such view.
     */
    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recylerViewOrders);
    }

    /**
     * The adapter null check keeps the condition from throwing before an adapter is attached, and
     * the exact count means a list still holding more or fewer rows keeps the wait going.
     */
    private static void waitForRows(MainActivity main, int rows) {
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == rows);
    }

    @Test
    public void dashboardCountsTheJobsRefreshesOnPullAndItsTilesOpenTheLists() throws Exception {
        MainActivity main = login("AS201", "pass201");
        Menu menu = main.navigationView.getMenu();
        // An assembler login shows the assembler drawer entries and hides the plain dashboard
        // entry.
        assertTrue(menu.findItem(R.id.assemblerdashboard).isVisible());
        assertTrue(menu.findItem(R.id.assemblercancelledorder).isVisible());
        assertFalse(menu.findItem(R.id.dashboard).isVisible());
        assertEquals(FragmentAssemblerDashboard.class, shown(main).getClass());
        assertEquals("1", text(main, R.id.textViewAssignedJobs));
        assertEquals("1", text(main, R.id.textViewOngoingJobs));
        assertEquals("1", text(main, R.id.textViewCompleteJobs));
        assertEquals("1", text(main, R.id.textViewFailedJobs));
        assertEquals("2", text(main, R.id.textViewPendingJobs));

        // Another device of this assembler accepts a job; pulling the dashboard shows it.
        post("/api/v2/assign_assembly_order", "{\"fecode\":\"AS201\",\"order_id\":\"ASM3001\"}");
        pull(main);
        // Accepting ASM3001 on another device moves it from the pending pool to this assembler, so
        // the refresh should show assigned going from 1 to 2 and pending from 2 to 1.
        waitFor(() -> text(main, R.id.textViewAssignedJobs).equals("2") && text(main, R.id.textViewPendingJobs).equals("1"));

        int[] tiles = {R.id.layoutTotalJobs, R.id.layoutPendingJobs, R.id.layoutOngoingJobs, R.id.layoutCompletedJobs, R.id.layoutCancelledJobs};
        // Tiles and screens are paired by index, so the total jobs tile is expected to open the
        // assigned jobs list.
        Class<?>[] lists = {FragmentAssemblerAssignedJobs.class, FragmentAssemblerPendingJobs.class, FragmentAssemblerOngoingJobs.class,
                FragmentAssemblerCompletedJobs.class, FragmentAssemblerCancelledJobs.class};
        for (int i = 0; i < tiles.length; i++) {
            // A tile tap replaces the dashboard, so the dashboard is selected again before each
            // tile.
            select(main, R.id.assemblerdashboard);
            tap(main.findViewById(tiles[i]));
            assertEquals(lists[i], shown(main).getClass());
        }
    }

    @Test
    public void acceptingAPendingJobAssignsItToTheAssembler() throws Exception {
        MainActivity main = login("AS201", "pass201");
        select(main, R.id.assemblerpendingorder);
        waitForRows(main, 2);
        // Row 0 is AWB 9001001, which belongs to order ASM3001, as the server status check below
        // shows.
        assertEquals("9001001", text(row(list(main), 0), R.id.textViewAwb));
        tap(row(list(main), 0).findViewById(R.id.textViewAccept));
        waitFor(() -> shown(main) instanceof FragmentAssemblerAssignedJobs);
        waitForRows(main, 2);
        assertEquals("ASSIGNED", server.jobStatus("ASM3001"));
        // After the accept the assigned list has two rows, and the job just accepted comes before
        // the one already assigned.
        assertEquals("9001001 9001003", text(row(list(main), 0), R.id.textViewAwb) + " " + text(row(list(main), 1), R.id.textViewAwb));
    }

    @Test
    public void anAssignedJobStartsOnlyWithTheCustomersPin() throws Exception {
        MainActivity main = login("AS201", "pass201");
        locate();
        select(main, R.id.assemblerassignedorder);
        waitForRows(main, 1);
        // The address has a '#', which navigation must keep.
        tap(row(list(main), 0).findViewById(R.id.textViewNavigate));
        // The expected query runs the address line and the city together with no space, so any
        // change to how the navigation intent joins them must change both checks.
        assertEquals("q=Flat #4, 2 Vasant KunjNew Delhi", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
        tap(row(list(main), 0).findViewById(R.id.textViewUpdate));
        assertEquals(FragmentAssemblerJobDetails.class, shown(main).getClass());
        assertEquals("9001003", text(main, R.id.textViewAwb));
        tap(main.findViewById(R.id.buttonNavigate));
        assertEquals("q=Flat #4, 2 Vasant KunjNew Delhi", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());

        tap(main.findViewById(R.id.textViewStart));
        Dialog pin = ShadowDialog.getLatestDialog();
        tap(pin.findViewById(R.id.button_ok));
        // An empty pin raises an alert that has to be dismissed before a pin can be typed.
        assertEquals("Pls enter Pin", alertMessage());
        tapAlertOk();
        ((EditText) pin.findViewById(R.id.editPin)).setText("0000");
        tap(pin.findViewById(R.id.button_ok));
        assertEquals("Incorrect Pin", alertMessage());
        // A wrong pin leaves the job ASSIGNED on the server.
        assertEquals("ASSIGNED", server.jobStatus("ASM3003"));

        tap(main.findViewById(R.id.textViewStart));
        // The dialog is fetched again so the pin goes into the one this second Start opened.
        pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.editPin)).setText("1964");
        tap(pin.findViewById(R.id.button_ok));
        waitFor(() -> shown(main) instanceof FragmentAssemblerOngoingJobs);
        // The ongoing list now holds two rows: the seeded ongoing job and the one just started.
        waitForRows(main, 2);
        assertEquals("ONGOING", server.jobStatus("ASM3003"));
        // The start fix is sent as the stored latitude and longitude joined by a comma and a
        // space.
        assertEquals("28.6139, 77.209", server.received("assembly_order_start").get(0).get("start_latlng").getAsString());
    }

    @Test
    public void anAcceptStartOrEndThatTheServerRefusesIsToldToTheUser() throws Exception {
        MainActivity main = login("AS201", "pass201");
        select(main, R.id.assemblerpendingorder);
        waitForRows(main, 2);
        // Another assembler takes the job first.
        post("/api/v2/assign_assembly_order", "{\"fecode\":\"AS202\",\"order_id\":\"ASM3001\"}");
        // The row on screen still offers ASM3001, which the server has already given to AS202, so
        // this accept is refused.
        tap(row(list(main), 0).findViewById(R.id.textViewAccept));
        assertEquals("Pls try after some time", latestToast());
        assertEquals(FragmentAssemblerPendingJobs.class, shown(main).getClass());

        // From here the start endpoint answers 500, so a correct pin still fails and the job
        // details screen stays.
        server.fail("assembly_order_start", 500);
        select(main, R.id.assemblerassignedorder);
        waitForRows(main, 1);
        tap(row(list(main), 0).findViewById(R.id.textViewUpdate));
        tap(main.findViewById(R.id.textViewStart));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPin)).setText("1964");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
        assertEquals("Pls try after some time", latestToast());
        assertEquals(FragmentAssemblerJobDetails.class, shown(main).getClass());

        server.fail("assembly_order_end", 500);
        // Clears the earlier toasts, so the last check can only pass on a toast raised by the
        // failed end request.
        ShadowToast.reset();
        select(main, R.id.assemblerongoingorder);
        waitForRows(main, 1);
        tap(row(list(main), 0).findViewById(R.id.textViewAccept));
        // No photo is taken, yet the flow still goes on to the signature screen, where Done sends
        // the end request.
        tap(main.findViewById(R.id.textViewNext));
        tap(main.findViewById(R.id.textViewDone));
        assertEquals("Pls try after some time", latestToast());
    }

    @Test
    public void anOngoingJobEndsWithAPhotoAndTheSignature() throws Exception {
        MainActivity main = login("AS201", "pass201");
        locate();
        select(main, R.id.assemblerongoingorder);
        waitForRows(main, 1);
        tap(row(list(main), 0).findViewById(R.id.textViewAccept));
        assertEquals(FragmentAssemblerImage.class, shown(main).getClass());
        takePhoto(main, R.id.imageViewCamera);
        tap(main.findViewById(R.id.textViewNext));
        assertEquals(FragmentAssemblerSignature.class, shown(main).getClass());
        assertEquals("9001004", text(main, R.id.textViewAwb));
        tap(main.findViewById(R.id.textViewDone));
        // The end request finishes asynchronously, so the test polls the server's status before it
        // reads what was received.
        waitFor(() -> "COMPLETED".equals(server.jobStatus("ASM3004")));
        JsonObject end = server.received("assembly_order_end").get(0);
        assertEquals("ASM3004", end.get("order_id").getAsString());
        assertEquals("28.6139, 77.209", end.get("end_latlng").getAsString());
        // Image and signature arrive as PNG data URIs, and the prefix is stripped so that only the
        // base64 body is checked.
        assertTrue(isPng(end.get("image").getAsString().replace("data:image/png;base64,", "")));
        assertTrue(isPng(end.get("signature").getAsString().replace("data:image/png;base64,", "")));
    }

    @Test
    public void completedAndCancelledListsShowTheAssemblersJobs() throws Exception {
        MainActivity main = login("AS201", "pass201");
        select(main, R.id.assemblercompletedorder);
        waitForRows(main, 1);
        assertEquals("Completed Jobs", text(main, R.id.textViewTitle));
        assertEquals("COMPLETED", text(row(list(main), 0), R.id.textViewStatus));
        select(main, R.id.assemblercancelledorder);
        waitForRows(main, 1);
        assertEquals("9001006", text(row(list(main), 0), R.id.textViewAwb));
        assertEquals("CANCELLED", text(row(list(main), 0), R.id.textViewStatus));
    }

    @Test
    public void pullingAListShowsTheJobsTheServerHasNow() throws Exception {
        MainActivity main = login("AS201", "pass201");
        // Another device takes both pending jobs, starts the assigned one and ends the ongoing ones.
        String[][] moves = {{"assign_assembly_order", "AS202", "ASM3001", "ASM3002"},
                {"assembly_order_start", "AS201", "ASM3003"}, {"assembly_order_end", "AS201", "ASM3003", "ASM3004"}};
        // Row counts expected before each list's refresh: pending 2, assigned 1, ongoing 2 (the
        // seeded job plus ASM3003, started during the assigned step), completed 3 (the seeded job
        // plus the two ended during the ongoing step), cancelled 1.
        int[] rows = {2, 1, 2, 3, 1};
        for (int i = 0; i < LISTS.length; i++) {
            select(main, LISTS[i]);
            waitForRows(main, rows[i]);
            // Each move is endpoint, fecode and then order ids, so order ids start at index 2; the
            // i check keeps the last two lists from indexing past moves.
            for (int j = 2; i < moves.length && j < moves[i].length; j++) {
                post("/api/v2/" + moves[i][0], "{\"fecode\":\"" + moves[i][1] + "\",\"order_id\":\"" + moves[i][j] + "\"}");
            }
            if (i >= moves.length) {
                // The finished lists cannot empty, but a refresh that the server fails takes their rows too.
                server.fail(i == 3 ? "completed_assembly_order" : "cancelled_assembly_order", 500);
            }
            pull(main);
            settle();
            // The small scroll and the idle let the list lay out after the refresh before its
            // child views are counted.
            list(main).scrollBy(0, 100);
            idleFor(100);
            assertEquals(0, list(main).getChildCount());
        }
    }

    @Test
    public void aListShownAgainFromTheBackStackShowsEachJobOnce() throws Exception {
        MainActivity main = login("AS201", "pass201");
        int[] rows = {2, 1, 1, 1, 1};
        for (int i = 0; i < LISTS.length; i++) {
            select(main, LISTS[i]);
            waitForRows(main, rows[i]);
            // Replacing the list with a dashboard on the back stack, then popping it, rebuilds the
            // list's view from the same fragment.
            main.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerView, new FragmentAssemblerDashboard()).addToBackStack(null).commit();
            settle();
            main.getSupportFragmentManager().popBackStack();
            settle();
            // A list that added its rows again on each rebuild would show 4 pending rows here
            // instead of 2.
            assertEquals(rows[i], list(main).getAdapter().getItemCount());
        }
    }

    /** Pulls a screen down to refresh it, as a user's swipe does. */
    private static void pull(MainActivity main) throws Exception {
        // Reads the private listener field of the support SwipeRefreshLayout by reflection and
        // calls onRefresh directly, with no swipe gesture. getDeclaredField throws
        // NoSuchFieldException if that field is renamed, and the call throws if the screen has no
        // refresh view or set no listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefresh))).onRefresh();
    }

    /** Saves a location fix as the location service's receiver does. */
    private static void locate() {
        // Stores the fix as strings under lat and lng, the same keys LocationTest reads after a
        // real fix.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("lat", "28.6139").putString("lng", "77.209").commit();
    }

    /** A request of the test's own to the local server. */
    private static void post(String path, String body) throws Exception {
        // setDoOutput turns the request into a POST. Asserting 200 makes a refused setup step fail
        // here instead of in some later check.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
