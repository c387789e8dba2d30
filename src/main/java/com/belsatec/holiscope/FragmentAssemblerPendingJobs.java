/*
 * Loads the logged-in assembler's pending jobs from the server and shows them in a
 * swipe-to-refresh list. onCreateView sets up the views, clears the shared list and calls
 * getAssemblerPendingOrder. That method posts the stored user name as fecode, turns each entry of
 * the Data array into an AssmblerJobs added to assmblerJobsList, then builds a fresh adapter over
 * that list. A swipe clears the list before reloading, so repeated loads don't stack up
 * duplicates. showProgress and hideProgress wrap every request in a blocking dialog.
 */
package com.belsatec.holiscope;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAssemblerPendingJobs extends Fragment {

    /**
     * textViewTitle is the activity's shared title view taken from MainActivity, while
     * textViewHeader and textViewTotal belong to this fragment's own layout.
     */
    TextView textViewTitle,textViewHeader,textViewTotal;

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recylerViewOrders;
    AssemblerPendingJobsAdapter assemblerJobsAdapter;
    ProgressDialog mProgressDialog;
    Context context;
    /**
     * Owned by this fragment and handed to the adapter by reference; it must be cleared before
     * each load because getAssemblerPendingOrder only appends to it.
     */
    List<AssmblerJobs> assmblerJobsList=new ArrayList<>();
    /**
     * Scratch reference reassigned for every parsed entry, so each list element is a distinct
     * instance.
     */
    AssmblerJobs assmblerJobs;
    SharedPreferences mSharedPreference;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_assembler_jobs,container,false);
        context=getContext();

        mProgressDialog=new ProgressDialog(context);
        swipeRefresh=(SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);
        // Requires the hosting activity to be MainActivity; any other host throws
        // ClassCastException here.
        textViewTitle=(TextView) ((MainActivity) getActivity()).getTitleView();
        textViewTotal=view.findViewById(R.id.textViewTotal);
        textViewHeader=view.findViewById(R.id.textViewTitle);
        textViewHeader.setText("Pending Jobs");

        recylerViewOrders=view.findViewById(R.id.recylerViewOrders);
        recylerViewOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The field outlives a single view while the fragment instance is reused, so jobs from an
        // earlier view are dropped before reloading.
        assmblerJobsList.clear();
        getAssemblerPendingOrder();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the reload removes the old rows right away instead
                // of showing them alongside the new results.
                assmblerJobsList.clear();
                if (assemblerJobsAdapter != null)
                    assemblerJobsAdapter.notifyDataSetChanged();
                getAssemblerPendingOrder();
                // Runs as soon as the call is queued, not when it finishes; the dialog from
                // showProgress covers the wait instead of the swipe spinner.
                swipeRefresh.setRefreshing(false);

            }
        });



        return view;
    }


    public void getAssemblerPendingOrder(){

        showProgress();
        // fecode comes from the user_name preference; if it was never stored, addProperty sends it
        // as a JSON null.
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        final String fecode=mSharedPreference.getString("user_name",null);
        final HoliscopeAPI service= ApiUtils.getSOServiceAssembler();
        JsonObject ordersJson=new JsonObject();
        ordersJson.addProperty("fecode",fecode);



        Call<JsonObject> getenxtCall=service.getAssemblerPendingOrder(ordersJson);
        // enqueue runs the request off the main thread and delivers both callbacks back on it, so
        // the views can be touched directly.
        getenxtCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.v("RESPONSE",""+String.valueOf(response.body()));
                try {
                    // A null body means no usable success response, so the user is asked to log in
                    // again rather than shown an empty list.
                    if(response.body()!=null){
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body().toString()));
                    JSONArray jsonsArray = jsonObject.getJSONArray("Data");
                    JSONObject singleObject;
                    // The total is the raw entry count taken before parsing, e.g. a Data array of
                    // 3 entries shows 3 even if a later entry fails to parse.
                    textViewTotal.setText(""+jsonsArray.length());

                    if (jsonsArray.length()>0) {

                        for (int i = 0; i < jsonsArray.length(); i++) {
                            singleObject = jsonsArray.getJSONObject(i);
                            assmblerJobs=new AssmblerJobs();


                            assmblerJobs.setAwb_no(singleObject.getLong("awbno"));
                            assmblerJobs.setOrderId(singleObject.getString("order_id"));
                            // Most display fields sit in the nested jobData object; a missing key
                            // in any entry throws JSONException, which ends the loop before the
                            // adapter is set, so no rows appear.
                            assmblerJobs.setCheckpin(singleObject.getJSONObject("jobData").getString("checkpin"));
                            assmblerJobs.setOrderNo(singleObject.getJSONObject("jobData").getString("orderNo"));
                            assmblerJobs.setCustomerName(singleObject.getJSONObject("jobData").getString("name"));
                            // Address and city are joined with no separator, so address "Flat 4"
                            // and city "Town" give "Flat 4Town".
                            assmblerJobs.setAddress(singleObject.getJSONObject("jobData").getString("address")+singleObject.getJSONObject("jobData").getString("city"));
                            assmblerJobs.setMobileNo(singleObject.getJSONObject("jobData").getString("contactNo"));
                            assmblerJobs.setSku(singleObject.getJSONObject("jobData").getString("sku"));
                            assmblerJobs.setModel(singleObject.getJSONObject("jobData").getString("model"));
                            assmblerJobs.setAssembly_date(singleObject.getString("assembly_date"));
                            assmblerJobs.setSlot(singleObject.getString("slot"));
                            assmblerJobs.setStatus(singleObject.getString("status"));
                            assmblerJobs.setJobType(singleObject.getString("jobType"));
                            // Equipment is optional and kept as the raw JSON array text; entries
                            // without it leave that field unset.
                            if (singleObject.has("assemblyequipments")) {
                                assmblerJobs.setEquipments(singleObject.getJSONArray("assemblyequipments").toString());
                            }

                            assmblerJobsList.add(assmblerJobs);





                        }

                        // A new adapter is built on every load rather than reused, so the refresh
                        // listener's notify only acts on the previous one.
                        assemblerJobsAdapter = new AssemblerPendingJobsAdapter(getActivity(), assmblerJobsList,true);
                        recylerViewOrders.setAdapter(assemblerJobsAdapter);
                        hideProgress();
                    }
                    else{
                        // An empty Data array hides the dialog and leaves the list empty, with
                        // only a short toast as feedback.
                        hideProgress();

                        Toast.makeText(context, "No orders for Delivery", Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                        hideProgress();
                        Toast.makeText(context, "Pls logout and login", Toast.LENGTH_SHORT).show();
                }
                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Network or conversion failures leave the list as it was cleared before the call.
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });


    }
    public void showProgress() {

        // Non-cancelable, so back can't dismiss it while a request is in flight; only hideProgress
        // closes it.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgress()
    {
        // The guard lets every callback path call this even when the dialog is already gone.
        if(mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }



}
