/*
 * Loads the signed-in assembler's cancelled jobs and lists them in a pull-to-refresh RecyclerView,
 * with the job count in a header text view. onCreateView sets up the views and starts the first
 * fetch, and a swipe empties the shared list and fetches again. getAssemblerCancelledOrder posts
 * the saved user name, turns each element of the reply's "Data" array into an AssmblerJobs, and
 * appends it to assmblerJobsList. Once every element has parsed, it binds a new
 * AssemblerPendingJobsAdapter over that list with false as its third argument. A non-cancelable
 * ProgressDialog covers each request until the callback dismisses it.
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

public class FragmentAssemblerCancelledJobs extends Fragment {

    TextView textViewTotal;
    TextView textViewHeader;
    TextView textViewTitle;
    RecyclerView recylerViewOrders;
    Context context;
    SharedPreferences mSharedPreference;
    AssmblerJobs assmblerJobs;
    /**
     * One list is shared across all fetches and adapters; it is cleared before a request and
     * filled only when the reply is parsed.
     */
    List<AssmblerJobs> assmblerJobsList = new ArrayList<>();
    /**
     * Holds the adapter from the latest non-empty reply, or null before the first one.
     */
    AssemblerPendingJobsAdapter assemblerJobsAdapter;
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
        textViewHeader.setText("Cancelled Jobs");

        recylerViewOrders = (RecyclerView) rootView.findViewById(R.id.recylerViewOrders);

        recylerViewOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Because the list belongs to the fragment instance and not its view, it is emptied here
        // so a recreated view starts without stale rows.
        assmblerJobsList.clear();
        getAssemblerCancelledOrder();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and then notifying the still-bound adapter empties the screen at once;
                // if the next reply has no jobs, the screen stays empty because no adapter
                // replaces it.
                assmblerJobsList.clear();
                if (assemblerJobsAdapter != null) {
                    assemblerJobsAdapter.notifyDataSetChanged();
                }
                getAssemblerCancelledOrder();
                // Ends the swipe animation immediately, without waiting for the reply; the
                // ProgressDialog signals the wait instead.
                swipeRefresh.setRefreshing(false);

            }
        });

        return rootView;
    }


    /**
     * Builds the body {"fecode": saved user_name}, queues it on the assembler service and returns
     * at once. Retrofit on Android delivers the callback on the main thread, which is where the
     * views are updated.
     */
    public void getAssemblerCancelledOrder() {
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives null when no user name is stored, and that null is sent as "fecode".
        String emp_id = mSharedPreference.getString("user_name", null);
        HoliscopeAPI mApiService = ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode", emp_id);
        Call<JsonObject> count = mApiService.getAssemblerCancelledOrder(jsonObject);
        count.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());
                try {
                    // A non-success HTTP status also yields a null body in Retrofit, so server
                    // errors show the logout-and-login message too.
                    if (response.body() != null) {
                        // Reparsing the Gson result with org.json makes any absent or mistyped
                        // field throw JSONException instead of returning a default.
                        JSONObject object = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray jsonArray = object.getJSONArray("Data");
                        // The header count is set before the emptiness check, so zero jobs display
                        // 0 as well as the toast.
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
                                // Address and city are joined with nothing between them: "Flat 4,
                                // Hill Street" plus "Nagpur" becomes "Flat 4, Hill StreetNagpur".
                                assmblerJobs.setAddress((innerObject.getJSONObject("jobData").getString("address") + innerObject.getJSONObject("jobData").getString("city")));
                                assmblerJobs.setMobileNo(innerObject.getJSONObject("jobData").getString("contactNo"));
                                assmblerJobs.setSku(innerObject.getJSONObject("jobData").getString("sku"));
                                assmblerJobs.setModel(innerObject.getJSONObject("jobData").getString("model"));
                                assmblerJobs.setAssembly_date(innerObject.getString("assembly_date"));
                                assmblerJobs.setSlot(innerObject.getString("slot"));
                                assmblerJobs.setStatus(innerObject.getString("status"));
                                assmblerJobs.setJobType(innerObject.getString("jobType"));
                                // "assemblyequipments" may be absent. When it is present, the
                                // array is stored as its JSON string form.
                                if (innerObject.has("assemblyequipments")) {
                                    assmblerJobs.setEquipments(innerObject.getJSONArray("assemblyequipments").toString());
                                }
                                assmblerJobsList.add(assmblerJobs);
                            }
                            // The list is bound only after the loop finishes, so a parse error
                            // partway through never binds a partial list from this reply.
                            assemblerJobsAdapter = new AssemblerPendingJobsAdapter(getActivity(), assmblerJobsList,false);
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
                    // Reached when any element lacks a required key. Rows added before the failure
                    // remain in the list, but no adapter is created for this reply.
                    hideProgress();
                    e.printStackTrace();
                }

            }

            // Runs on connection errors or when the reply cannot be converted. The dialog is
            // closed and a retry toast shown, and the list stays as the refresh left it.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Configures and shows the one dialog created in onCreateView; making it non-cancelable stops
     * the back key from hiding it mid-request.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Guarded by isShowing, so it can be called from every callback branch even when the dialog is
     * already closed.
     */
    public void hideProgress() {
        if (mProgressDialog.isShowing()) {
            // dismiss() releases the window; the same dialog instance can still be shown again.
            mProgressDialog.dismiss();
        }
    }
}
