/*
 * Checks the field executive's order lists after stored statuses are changed, and the search box
 * on a list. Each list is opened from the drawer and checked by its title, total and row fields.
 * Search queries are set without submitting, and the test waits for the adapter count because
 * filtering ends after setQuery returns.
 */
package com.belsatec.holiscope;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The order lists, and searching them by AWB or customer name. */
public class ListsTest extends AppTestBase {

    /**
     * Every order list uses this RecyclerView id.
     */
    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recylerViewOrders);
    }

    @Test
    public void eachListHoldsItsOrders() throws Exception {
        MainActivity main = login("FE101", "pass101");
        change(7001001, order -> order.setStatus("DELIVERED"));
        change(7002001, order -> order.setStatus("PICKED"));
        change(7001002, order -> order.setStatus("UNDELIVERED"));

        select(main, R.id.totalJobs);
        // All seven stored orders are counted here, whatever their status.
        assertEquals("7", text(main, R.id.textViewTotal));
        select(main, R.id.successJobs);
        assertEquals("Success Jobs", text(main, R.id.textViewTitle));
        assertEquals("2", text(main, R.id.textViewTotal));
        // The rows are compared as a set because the test does not rely on their order.
        assertEquals(new HashSet<>(Arrays.asList("DELIVERED", "PICKED")), new HashSet<>(Arrays.asList(
                text(row(list(main), 0), R.id.textViewStatus), text(row(list(main), 1), R.id.textViewStatus))));
        select(main, R.id.failedJobs);
        assertEquals("1", text(main, R.id.textViewTotal));
        assertEquals("7001002", text(row(list(main), 0), R.id.textViewAwb));
        // An undelivered order's row shows its action row.
        assertEquals(View.VISIBLE, row(list(main), 0).findViewById(R.id.tableRowFrwdAction).getVisibility());
    }

    @Test
    public void pendingJobsListsTheOrdersWithoutStatusAndOpensTheirDetail() throws Exception {
        MainActivity main = login("FE101", "pass101");
        change(7001001, order -> order.setStatus("DELIVERED"));
        // An empty status counts as pending, the same as no status, so pending is 7 - 1 = 6 and
        // still includes 7001002.
        change(7001002, order -> order.setStatus(""));
        select(main, R.id.pendingJobs);
        assertEquals("Pending Jobs", text(main, R.id.textViewTitle));
        assertEquals("6", text(main, R.id.textViewTotal));
        Set<String> awbs = new HashSet<>();
        View emptyStatus = null;
        for (int position = 0; position < 6; position++) {
            View row = row(list(main), position);
            awbs.add(text(row, R.id.textViewAwb));
            if (text(row, R.id.textViewAwb).equals("7001002")) {
                // Keeps the row whose AWB is 7001002, so that its Update link can be tapped.
                emptyStatus = row;
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("7001002", "7001003", "7001004", "7001005", "7002001", "7002002")), awbs);
        assertEquals(View.VISIBLE, emptyStatus.findViewById(R.id.tableRowFrwdAction).getVisibility());
        tap(emptyStatus.findViewById(R.id.textViewUpdate));
        assertEquals(FragmentOrderDetail.class, shown(main).getClass());
        assertEquals("7001002", text(main, R.id.textViewAwb));
    }

    @Test
    public void searchFindsOrdersByAwbAndByCustomerName() throws Exception {
        MainActivity main = login("FE101", "pass101");
        select(main, R.id.totalJobs);
        SearchView search = main.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Passing false filters as the text changes without submitting the query.
        search.setQuery("7001003", false);
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("7001003", text(row(list(main), 0), R.id.textViewAwb));

        // A name fragment finds 7001005, so the search matches customer names as well as AWBs.
        search.setQuery("meera", false);
        waitFor(() -> list(main).getAdapter().getItemCount() == 1 && text(row(list(main), 0), R.id.textViewAwb).equals("7001005"));

        search.setQuery("", false);
        // Clearing the query brings back all 7 orders.
        waitFor(() -> list(main).getAdapter().getItemCount() == 7);
    }

    @Test
    public void searchKeepsToItsListAndAnEmptyQueryRestoresIt() throws Exception {
        MainActivity main = login("FE101", "pass101");
        change(7001001, order -> order.setStatus("DELIVERED"));
        select(main, R.id.successJobs);
        SearchView search = main.findViewById(R.id.searchView);

        search.setQuery("meera", false);
        // The success list holds only 7001001, so a name matching another order finds nothing:
        // search stays within the list shown.
        waitFor(() -> list(main).getAdapter().getItemCount() == 0);
        search.setQuery("", false);
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("7001001", text(row(list(main), 0), R.id.textViewAwb));
    }
}
