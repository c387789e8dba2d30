/*
 * Lists the signed-in assembler's ongoing jobs. When the view is created, and on every
 * swipe-to-refresh, it posts the stored user code and parses the reply's "Data" array into
 * AssmblerJobs objects. Those objects are shown through AssemblerOngoingJobsAdapter, with the
 * count in textViewTotal. assmblerJobsList is a field shared by every fetch and handed to the
 * adapter, so each fetch clears it first to avoid duplicates.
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

public class FragmentAssemblerOngoingJobs extends Fragment {
    RecyclerView recylerViewOrders;
    AssmblerJobs assmblerJobs;
    /**
     * This is the same list instance the adapter receives, so clearing it changes what an attached
     * adapter displays.
     */
    List<AssmblerJobs> assmblerJobsList = new ArrayList<>();
    SwipeRefreshLayout swipeRefresh;
    AssemblerOngoingJobsAdapter assemblerJobsAdapter;
    Context context;
    TextView textViewTitle, textViewTotal, textViewHeader;
    ProgressDialog mProgressDialog;
    SharedPreferences mSharedPreference;

    public FragmentAssemblerOngoingJobs() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_assembler_jobs, container, false);
        context = getContext();
        mProgressDialog = new ProgressDialog(context);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);

        // The host activity must be MainActivity, or this cast throws ClassCastException.
        textViewTitle = (TextView) ((MainActivity) getActivity()).getTitleView();
        textViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
        textViewHeader = (TextView) view.findViewById(R.id.textViewTitle);
        textViewHeader.setText("Ongoing Jobs");


        recylerViewOrders = (RecyclerView) view.findViewById(R.id.recylerViewOrders);
        recylerViewOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is a field and outlives the view, so a recreated view would append a second
        // copy of each job without this clear.
        assmblerJobsList.clear();
        getAssemblerOngoingOrder();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying empties the visible list before the new fetch.
                // setRefreshing(false) then stops the swipe spinner straight away, and the
                // progress dialog covers the wait instead.
                assmblerJobsList.clear();
                if (assemblerJobsAdapter != null)
                    assemblerJobsAdapter.notifyDataSetChanged();
                getAssemblerOngoingOrder();
                swipeRefresh.setRefreshing(false);
            }
        });

        return view;
    }

    public void getAssemblerOngoingOrder() {
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        String fecode = mSharedPreference.getString("user_name", null);
        HoliscopeAPI apiService =
                ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode", fecode);
        Call<JsonObject> call = apiService.getAssemblerOngoingOrder(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());

                try {
                    if (response.body() != null) {
                        // Converts the Gson body to text and reparses it with org.json. A missing
                        // "Data" array throws JSONException.
                        JSONObject object = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray jsonArray = object.getJSONArray("Data");
                        // The total is set before the empty check, so zero jobs shows "0" along
                        // with the toast.
                        textViewTotal.setText("" + jsonArray.length());
                        if (jsonArray.length() > 0) {

                            JSONObject jsonObject = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                assmblerJobs = new AssmblerJobs();
                                assmblerJobs.setAwb_no(jsonObject.getLong("awbno"));
                                assmblerJobs.setOrderId(jsonObject.getString("order_id"));
                                // The pin, order number, customer and product fields sit inside
                                // the nested jobData object. If any required key is missing,
                                // getString throws and the catch runs. Jobs already added stay in
                                // the list, but no adapter is attached for this fetch.
                                assmblerJobs.setCheckpin(jsonObject.getJSONObject("jobData").getString("checkpin"));
                                assmblerJobs.setOrderNo(jsonObject.getJSONObject("jobData").getString("orderNo"));
                                assmblerJobs.setCustomerName(jsonObject.getJSONObject("jobData").getString("name"));
                                // Address and city are joined with no separator, so "Road 5" and
                                // "Town" become "Road 5Town".
                                assmblerJobs.setAddress(jsonObject.getJSONObject("jobData").getString("address")+jsonObject.getJSONObject("jobData").getString("city"));
                                assmblerJobs.setMobileNo(jsonObject.getJSONObject("jobData").getString("contactNo"));
                                assmblerJobs.setSku(jsonObject.getJSONObject("jobData").getString("sku"));
                                assmblerJobs.setModel(jsonObject.getJSONObject("jobData").getString("model"));
                                assmblerJobs.setAssembly_date(jsonObject.getString("assembly_date"));
                                assmblerJobs.setSlot(jsonObject.getString("slot"));
                                assmblerJobs.setStatus(jsonObject.getString("status"));
                                assmblerJobs.setJobType(jsonObject.getString("jobType"));

                                // Equipment is optional. When present, it is stored as the array's
                                // JSON text, for example ["drill","ladder"]. When absent, the
                                // setter is not called.
                                if(jsonObject.has("assemblyequipments")){
                                    assmblerJobs.setEquipments(jsonObject.getJSONArray("assemblyequipments").toString());
                                }
                                assmblerJobsList.add(assmblerJobs);
                            }

                            // A fresh adapter is attached on every successful non-empty fetch,
                            // replacing any earlier one.
                            assemblerJobsAdapter = new AssemblerOngoingJobsAdapter(getActivity(), assmblerJobsList, true);
                            recylerViewOrders.setAdapter(assemblerJobsAdapter);
                            hideProgress();
                        } else {
                            hideProgress();
                            Toast.makeText(context, "No orders for Delivery", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A response with no body is treated as a session problem and prompts the
                        // user to log in again.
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
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showProgress() {
        // Indeterminate and not cancelable, so only hideProgress can close the dialog between
        // request and response.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }

    public void hideProgress() {
        // The isShowing check lets every response path call this without error, even after the
        // dialog is already closed.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
