/*
 * Lists the orders whose status is UNDELIVERED, NOTPICKED or QCFAILED. It reuses the total-jobs
 * layout with its header changed to "Failed Jobs", shows the count and binds the results to an
 * OrdersRecylerAdapter. Text typed into the shared search view from MainActivity filters that
 * adapter, and the activity title is hidden while the search is expanded. The Realm that produced
 * the results stays open from onCreateView until onDestroyView.
 */
package com.belsatec.holiscope;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

public class FragmentFailedJobs extends Fragment {
    TextView textViewTotal;
    RecyclerView recylerViewOrders;
    SearchView searchView;
    OrdersRecylerAdapter ordersRecylerAdapter;
    /**
     * Realm results for the three failed statuses; they are read through the Realm held in the
     * field below.
     */
    RealmResults<OrdersFromServer> ordersFromServer;
    Realm realm;
    TextView textViewHeader,textViewTitle;

    public FragmentFailedJobs() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares fragment_totaljobs with the total-jobs list; only the header text set below
        // differs.
        View view = inflater.inflate(R.layout.fragment_totaljobs, container, false);
        this.searchView = (SearchView) ((MainActivity) getActivity()).getSearchView();
        textViewTitle = (TextView) ((MainActivity) getActivity()).getTitleView();
        textViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
        textViewHeader = (TextView) view.findViewById(R.id.textViewTitle);
        textViewHeader.setText("Failed Jobs");
        recylerViewOrders = (RecyclerView) view.findViewById(R.id.recylerViewOrders);
        try {
            realm = Realm.getDefaultInstance();
            ordersFromServer = realm.where(OrdersFromServer.class)
                            .equalTo("status", "UNDELIVERED").or()
                            .equalTo("status", "NOTPICKED")
                            .or()
                            .equalTo("status", "QCFAILED")
                            .findAll();
            // The count shown is the size of the unfiltered query; searching filters the adapter
            // but does not change this text.
            textViewTotal.setText(""+ordersFromServer.size());
            // Sets Data for Recycler View
            Log.v("Checking",ordersFromServer.toString());
            // The adapter is given the same Realm instance that produced the results; it is closed
            // with the view.
            ordersRecylerAdapter = new OrdersRecylerAdapter(getActivity(), ordersFromServer, true, realm, null);
            recylerViewOrders.setLayoutManager(new LinearLayoutManager(getContext()));
            recylerViewOrders.setAdapter(ordersRecylerAdapter);
        }catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Undoes the dashboard hiding the search view, so the list can be filtered here.
        searchView.setVisibility(View.VISIBLE);
        if(searchView!=null){
            performSearch(searchView);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }
    /**
     * Registers listeners on the shared SearchView, replacing any listeners another fragment set
     * on it earlier.
     */
    public void performSearch(SearchView searchView){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the adapter with the full current text. An empty string
                // is passed on like any other query.
                FragmentFailedJobs.this.ordersRecylerAdapter.getFilter().filter(newText);
                return true;
            }
        });
        // Set Visibilty of Title when search is clicked
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewTitle.setVisibility(View.GONE);
            }
        });

        // Set Visibilty of Title when search is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView carry out its default close behaviour after
                // the title is shown again.
                textViewTitle.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }
}
