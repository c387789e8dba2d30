/*
 * Shows a list of Realm order records in a RecyclerView, one orders_row per record, with a status
 * label and per-row buttons to dial the customer, start Maps navigation or open the order's detail
 * fragment. The constructor's results are kept in filteredList, while the OrdersFromServer field
 * holds what is currently displayed; getItemCount and onBindViewHolder both read that field. While
 * no search has replaced it, an optional JSON array of indexes reorders the rows at bind time. The
 * filter swaps the displayed results for a case-insensitive Realm search on the AWB copy or
 * customer name and calls notifyDataSetChanged to redraw.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;

public class OrdersRecylerAdapter extends RecyclerView.Adapter<OrdersRecylerAdapter.CustomViewHolder> implements Filterable {
    /**
     * The results currently displayed. They start as the constructor's results and are replaced by
     * each search, so the row count and binding always follow this field.
     */
    private RealmResults<OrdersFromServer> OrdersFromServer;
    private Activity mContext;
    /**
     * Decides for every row whether the action row is shown.
     */
    boolean showActionButton;
    Realm realm;
    /**
     * Keeps the constructor's results for the adapter's lifetime. Every search queries this list
     * rather than the current display, so one search never narrows the next.
     */
    private RealmResults<OrdersFromServer> filteredList;
    /**
     * Optional array where entry i is the index of the record to show at position i; for [2, 0,
     * 1], position 0 shows record 2 and position 1 shows record 0.
     */
    JSONArray sortlist;
    CustomViewHolder customViewHolder;

    public OrdersRecylerAdapter(Activity context, RealmResults<OrdersFromServer> OrdersFromServer, boolean showActionButton,Realm realm,JSONArray sortlist) {

        this.OrdersFromServer = OrdersFromServer;
        this.mContext = context;
        this.showActionButton=showActionButton;
        this.realm = realm;
        this.filteredList = OrdersFromServer;
        this.sortlist=sortlist;

    }

    /**
     * Inflates orders_row without attaching it, since RecyclerView adds the row view to the parent
     * itself.
     */
    @Override
    public OrdersRecylerAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_row, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrdersRecylerAdapter.CustomViewHolder customViewHolder, int position) {

        // Map the adapter position through the sort order, if one is given. It indexes the
        // constructor's results, so a search's results are shown as found.
        if(sortlist != null && OrdersFromServer == filteredList) {
            try {
                // If the entry is missing or not a number, getInt throws, the exception is printed
                // and the unmapped position is used.
                position = sortlist.getInt(position);
            }catch(JSONException e){ e.printStackTrace();}
        }
        this.customViewHolder=customViewHolder;
        // Reads from the displayed results using the possibly remapped position.
        OrdersFromServer ordersFromServer = OrdersFromServer.get(position);
        // The AWB is numeric, so appending an empty string turns it into text for setText.
        customViewHolder.textViewAwb.setText(ordersFromServer.getAwb_no()+"");
        // Any job type other than "FWD", none included, is shown as "R".
        if("FWD".equals(ordersFromServer.getJob_type())){
            customViewHolder.textViewJobType.setText("F");;
        }else{
            customViewHolder.textViewJobType.setText("R");;
        }
        customViewHolder.textViewCustomerName.setText(ordersFromServer.getCustomer_name());
        // A null mobile number shows here as the text null.
        customViewHolder.textViewContact.setText(""+ordersFromServer.getCustomer_mobile());
        customViewHolder.textViewAddress.setText(ordersFromServer.getCustomer_address());
        // A record with no status yet counts as pending. The null test must come first because the
        // later branches call equals on the status.
        if(ordersFromServer.getStatus()==null){
            customViewHolder.textViewStatus.setText("PENDING");
            customViewHolder.textViewStatus.setBackgroundColor(Color.parseColor("#e9a216"));
            customViewHolder.tableRowAction.setVisibility(View.VISIBLE);
        }else if(ordersFromServer.getStatus().equals("DELIVERED")){
            customViewHolder.textViewStatus.setText(ordersFromServer.getStatus());
            customViewHolder.textViewStatus.setBackgroundColor(Color.parseColor("#46b653"));
        }else{
            customViewHolder.textViewStatus.setText(ordersFromServer.getStatus());
            customViewHolder.textViewStatus.setBackgroundColor(Color.parseColor("#d62424"));
        }
        // This runs after the status branch, so the action row's final visibility depends only on
        // showActionButton.
        if(showActionButton){
            customViewHolder.tableRowAction.setVisibility(View.VISIBLE);
        }else{
            customViewHolder.tableRowAction.setVisibility(View.GONE);
        }
        customViewHolder.textViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext,ordersFromServer.getAwb_no()+"",Toast.LENGTH_LONG).show();
            }
        });
        customViewHolder.textViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // ACTION_DIAL opens the dialer with the number filled in and does not place the call
              // itself.
              Intent intent = new Intent(Intent.ACTION_DIAL);
               intent.setData(Uri.parse("tel:"+ordersFromServer.getCustomer_mobile()));
                mContext.startActivity(intent);
            }
        });
        customViewHolder.textViewNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The address is encoded into the navigation query, and the intent is limited to
                // the Maps app package.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+Uri.encode(ordersFromServer.getCustomer_address()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mContext.startActivity(mapIntent);
            }
        });
        customViewHolder.textViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail fragment receives the AWB under the key awb and replaces whatever is
                // in containerView. mContext must be an AppCompatActivity, or the cast throws.
                Bundle bundle = new Bundle();
                bundle.putLong("awb", ordersFromServer.getAwb_no());
                FragmentOrderDetail fragobj = new FragmentOrderDetail();
                fragobj.setArguments(bundle);
                FragmentTransaction tx = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                tx.replace(R.id.containerView, fragobj);
                tx.commit();
            }
        });

    }

    /**
     * Using the position as the view type gives each position its own type, so RecyclerView only
     * reuses a holder for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Counts the displayed results, so a search changes the row count; a null list gives no
        // rows.
        return (null != OrdersFromServer ? OrdersFromServer.size() : 0);
    }



    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. It keeps no state of its own and writes straight into
        // the adapter's fields.
        return new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This runs on the filter's worker thread, where the list's Realm may not be used,
                // so the search is left to publishResults on the UI thread.
                FilterResults filterResults = new FilterResults();


                return filterResults;
            }


            // Searches the constructor's results, matching AWB or customer name. An empty query
            // restores the constructor's results themselves.
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults values) {
                String charString = charSequence.toString();
                // The typed text is matched as a substring, so a query of 12 matches AWB copies
                // 5123 and 9120 alike.
                RealmResults<OrdersFromServer> sortData = filteredList.where().contains("copyAwb_no", charString, Case.INSENSITIVE)
                        .or().contains("customer_name",charString,Case.INSENSITIVE).findAll();
                FilterResults results=values;
                // For an empty query, values points at filteredList, but count still comes from
                // the search, so the branch taken below depends on what the search found.
                results.values = charString.isEmpty() ? filteredList : sortData;
                results.count = sortData.size();
                Log.d("filter results", sortData.toString());
                // With no matches, the list is emptied and redrawn.
                if(results.count > 0)
                {
                    // When values is filteredList, assigning it back makes the two fields the same
                    // object again, which turns the sortlist mapping back on in binding.
                    OrdersFromServer = (RealmResults<OrdersFromServer>) results.values;
                    notifyDataSetChanged();
                }else{
                    OrdersFromServer = sortData;
                    notifyDataSetChanged();
                    Log.w("filter result ", results.count+"");
                }
            }
        };
    }



    /**
     * Looks up every child view of one orders_row once, so binding can set their text and click
     * listeners without searching again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        protected TextView textViewAwb, textViewJobType, textViewCustomerName, textViewContact, textViewStatus,textViewAddress;
        protected TextView textViewUpdate,textViewCall,textViewNavigate;

        TableRow tableRowAction;

        public CustomViewHolder(View view) {
            super(view);
            this.textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
            this.textViewJobType = (TextView) view.findViewById(R.id.textViewJobType);
            this.textViewCustomerName = (TextView) view.findViewById(R.id.textViewCustomerName);
            this.textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);
            this.textViewContact = (TextView) view.findViewById(R.id.textViewContact);
            this.textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
            tableRowAction=(TableRow)view.findViewById(R.id.tableRowFrwdAction);
            this.textViewCall = (TextView) view.findViewById(R.id.textViewCall);
            this.textViewNavigate = (TextView) view.findViewById(R.id.textViewNavigate);
            this.textViewUpdate = (TextView) view.findViewById(R.id.textViewUpdate);
        }
    }

    private void sortItemsvals(){

    }
}
