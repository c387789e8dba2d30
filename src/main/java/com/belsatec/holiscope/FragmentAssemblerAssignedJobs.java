/*
 * Loads the jobs assigned to the signed-in assembler from the server and shows them in a
 * pull-to-refresh RecyclerView, with a count above the list. onCreateView builds the views and
 * starts the first load, and each swipe clears the shared job list and calls
 * getAssemblerAssignedOrder again. That method posts the stored user name and parses the "Data"
 * array of the asynchronous reply into AssmblerJobs objects added to assmblerJobsList. It then
 * attaches a new AssemblerJobsAdapter over that same list. A modal ProgressDialog is shown before
 * each request, and every branch of the callback hides it.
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

public class FragmentAssemblerAssignedJobs extends Fragment {

    TextView textViewTotal;
    TextView textViewHeader;
    TextView textViewTitle;
    RecyclerView recylerViewOrders;
    Context context;
    SharedPreferences mSharedPreference;
    AssmblerJobs assmblerJobs;
    /**
     * This list backs every load and every adapter; it is cleared before each request and filled
     * only inside the network callback.
     */
    List<AssmblerJobs> assmblerJobsList = new ArrayList<>();
    /**
     * Stays null until the first non-empty reply and is replaced by a new instance on each later
     * non-empty reply.
     */
    AssemblerJobsAdapter assemblerJobsAdapter;
    ProgressDialog mProgressDialog;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_assembler_jobs, container, false);
        context = getContext();
        mProgressDialog = new ProgressDialog(context);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        MainActivity ma = (MainActivity) getActivity();
        textViewTitle = (TextView) ma.getTitleView();
        textViewTotal = (TextView) rootView.findViewById(R.id.textViewTotal);
        textViewHeader = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewHeader.setText("Assigned Jobs");
        recylerViewOrders = (RecyclerView) rootView.findViewById(R.id.recylerViewOrders);
        recylerViewOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list field lives as long as the fragment instance, not its view, so clearing it here
        // stops rows from an earlier view being listed again.
        assmblerJobsList.clear();
        getAssemblerAssignedOrder();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old adapter still points at this list, so notifying after the clear blanks
                // the visible rows before the reply arrives. On an empty reply no new adapter is
                // set, and the list stays blank.
                assmblerJobsList.clear();
                if (assemblerJobsAdapter != null) {
                    assemblerJobsAdapter.notifyDataSetChanged();
                }
                getAssemblerAssignedOrder();
                // The swipe spinner stops at once rather than when the reply comes, which leaves
                // the ProgressDialog as the only busy indicator.
                swipeRefresh.setRefreshing(false);

            }
        });

        return rootView;
    }

    /**
     * Sends {"fecode": stored user_name} to the assembler service and returns before the reply
     * arrives. Retrofit on Android runs the callback on the main thread, so the view updates
     * inside it are allowed.
     */
    public void getAssemblerAssignedOrder() {
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // If no user name has been saved, this is null and the request carries a null "fecode".
        String emp_id = mSharedPreference.getString("user_name", null);
        HoliscopeAPI mApiService = ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode", emp_id);
        Call<JsonObject> count = mApiService.getAssemblerAssignedOrder(jsonObject);
        count.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());
                try {
                    // Retrofit gives a null body for non-success HTTP codes as well as for an
                    // empty body, and both cases lead to the re-login message.
                    if (response.body() != null) {
                        // The Gson tree is turned back into text and reparsed with org.json, so
                        // each getter below throws JSONException on a missing or mistyped key.
                        JSONObject object = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray jsonArray = object.getJSONArray("Data");
                        // The count is written even when it is zero, so an empty reply shows 0
                        // alongside the toast.
                        textViewTotal.setText(jsonArray.length() + "");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject innerObject = jsonArray.getJSONObject(i);
                                assmblerJobs = new AssmblerJobs();
                                assmblerJobs.setAwb_no(innerObject.getLong("awbno"));
                                assmblerJobs.setOrderId(innerObject.getString("order_id"));
                                assmblerJobs.setCheckpin(innerObject.getJSONObject("jobData").getString("checkpin"));
                                assmblerJobs.setOrderNo(innerObject.getJSONObject("jobData").getString("orderNo"));
                                assmblerJobs.setCustomerName(innerObject.getJSONObject("jobData").getString("name"));
                                // City is appended straight after the street with no separator:
                                // "12 Park Road" and "Pune" give "12 Park RoadPune".
                                assmblerJobs.setAddress((innerObject.getJSONObject("jobData").getString("address") + innerObject.getJSONObject("jobData").getString("city")));
                                assmblerJobs.setMobileNo(innerObject.getJSONObject("jobData").getString("contactNo"));
                                assmblerJobs.setSku(innerObject.getJSONObject("jobData").getString("sku"));
                                assmblerJobs.setModel(innerObject.getJSONObject("jobData").getString("model"));
                                assmblerJobs.setAssembly_date(innerObject.getString("assembly_date"));
                                assmblerJobs.setSlot(innerObject.getString("slot"));
                                assmblerJobs.setStatus(innerObject.getString("status"));
                                assmblerJobs.setJobType(innerObject.getString("jobType"));
                                // Equipment is optional. When present, the array is kept as its
                                // JSON text, so ["drill"] is stored as the string ["drill"].
                                if (innerObject.has("assemblyequipments")) {
                                    assmblerJobs.setEquipments(innerObject.getJSONArray("assemblyequipments").toString());
                                }
                                assmblerJobsList.add(assmblerJobs);
                            }
                            // The adapter is attached only after every element has parsed, so all
                            // rows appear together.
                            assemblerJobsAdapter = new AssemblerJobsAdapter(getActivity(), assmblerJobsList);
                            recylerViewOrders.setAdapter(assemblerJobsAdapter);
                            hideProgress();
                        } else {
                            hideProgress();
                            Toast.makeText(context, "No orders for Delivery", Toast.LENGTH_SHORT).show();
                        }


                    } else {
                        hideProgress();
                        Toast.makeText(context, "Pls logout and login", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing key such as "jobData" in any element ends up here. Elements parsed
                    // before it stay in the list, and no new adapter is set for this reply.
                    hideProgress();
                    e.printStackTrace();
                }

            }

            // Retrofit calls this on a network error or when the reply cannot be turned into a
            // JsonObject. Only the dialog and a retry toast are handled, and the list is left as
            // the refresh cleared it.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the single dialog created in onCreateView. It is not cancelable, so the back key
     * cannot close it while a request is pending.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The isShowing check lets every callback branch call this without tracking whether the dialog
     * is up.
     */
    public void hideProgress() {
        if (mProgressDialog.isShowing()) {
            // dismiss() releases the window; showProgress can still reuse the dialog on the next refresh.
            mProgressDialog.dismiss();
        }
    }
}
