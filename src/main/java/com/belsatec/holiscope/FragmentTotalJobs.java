/*
 * Lists every stored order with no status filter, shows their total count and filters the list
 * from the host activity's search view. onCreateView opens a Realm instance that lives until
 * onDestroyView, queries all orders and passes results and instance to OrdersRecylerAdapter;
 * onViewCreated then attaches the search listeners.
 */
package com.belsatec.holiscope;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

public class FragmentTotalJobs extends Fragment {

    TextView textViewTotal, textViewTitle;
    RecyclerView recylerViewOrders;
    OrdersRecylerAdapter ordersRecylerAdapter;
    RealmResults<OrdersFromServer> ordersFromServer;
    Realm realm;

    SearchView searchView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_totaljobs, container, false);

        textViewTotal = (TextView) view.findViewById(R.id.textViewTotal);

        recylerViewOrders = (RecyclerView) view.findViewById(R.id.recylerViewOrders);

        // The search and title views belong to MainActivity, so the casts throw under any other
        // host activity.
        searchView = (SearchView) ((MainActivity) getActivity()).getSearchView();
        textViewTitle = (TextView) ((MainActivity) getActivity()).getTitleView();


        try {

            realm = Realm.getDefaultInstance();

            // No condition is applied, so every stored order is counted and listed whatever its
            // status.
            ordersFromServer = realm.where(OrdersFromServer.class).findAll();

            // Set once here; filtering the list later does not update this count.
            textViewTotal.setText("" + ordersFromServer.size());

            // The Realm instance is kept in a field and handed to the adapter, and is closed with
            // the view.
            ordersRecylerAdapter = new OrdersRecylerAdapter(getActivity(), ordersFromServer, false, realm, null);
            recylerViewOrders.setLayoutManager(new LinearLayoutManager(getContext()));
            recylerViewOrders.setAdapter(ordersRecylerAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView.setVisibility(view.VISIBLE);

        if (searchView != null) {

            // The listeners use the adapter built in onCreateView, which Android calls before
            // onViewCreated.
            performSearch(searchView);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing here ends the live results held by the adapter, so it must not be used after the
        // view is destroyed.
        realm.close();
    }


    /**
     * Each text change filters the adapter and returns true to mark the event handled; submit
     * returns false so the view's default handling runs. Opening the search hides the activity
     * title, and closing restores it, with false from onClose letting the view collapse as usual.
     */
    public void performSearch(SearchView mSearchView) {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                ordersRecylerAdapter.getFilter().filter(newText);

                return true;
            }
        });


        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewTitle.setVisibility(view.GONE);

            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                textViewTitle.setVisibility(View.VISIBLE);
                return false;
            }
        });


    }
}
