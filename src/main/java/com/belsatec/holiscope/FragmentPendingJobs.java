/*
 * Reuses the total-jobs screen's layout, realm and list, then swaps in the pending query, its
 * count and a new adapter. It passes the saved route order to the adapter when that order still
 * fits the list.
 */
package com.belsatec.holiscope;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the orders still pending, those with a null or empty status, with each row's call,
 * navigate and update actions. The search works as on the total list, which this screen builds on.
 */
public class FragmentPendingJobs extends FragmentTotalJobs {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.textViewTitle)).setText("Pending Jobs");

        // Replaces the list the parent set up, using the realm the parent opened, so the count and
        // adapter below cover only pending orders.
        ordersFromServer = pendingOrders(realm);
        textViewTotal.setText("" + ordersFromServer.size());

        // FragmentMap saves the route's order as indices into this same list, so it only applies
        // while it covers every pending order.
        JSONArray sortlist = null;
        try {
            String sortjobs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("sortjobs", null);
            sortlist = sortjobs == null ? null : new JSONArray(sortjobs);
            // A route saved for five orders no longer applies once one is delivered and four
            // remain, so the rows keep the store's order. If the text is not a JSON array, the
            // parse throws and sortlist stays null.
            if (sortlist != null && sortlist.length() != ordersFromServer.size()) {
                sortlist = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ordersRecylerAdapter = new OrdersRecylerAdapter(getActivity(), ordersFromServer, true, realm, sortlist);
        recylerViewOrders.setAdapter(ordersRecylerAdapter);
        return view;
    }

    /**
     * The orders with a null or empty status, in the store's order; FragmentMap routes them in the
     * same order.
     */
    static RealmResults<OrdersFromServer> pendingOrders(Realm realm) {
        // The isNull and equalTo conditions are joined by or, so an order matches when either one
        // holds.
        return realm.where(OrdersFromServer.class).isNull("status").or().equalTo("status", "").findAll();
    }
}
