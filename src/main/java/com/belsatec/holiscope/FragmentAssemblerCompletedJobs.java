/*
 * Fetches the signed-in assembler's completed jobs and shows them with a total count in a
 * RecyclerView wrapped in a SwipeRefreshLayout. The view is built in onCreateView, which starts
 * the first fetch and installs a refresh listener that empties the list and fetches again.
 * getAssemblerCompletedOrder sends the stored user name, reads the reply's "Data" array into
 * AssmblerJobs entries in assmblerJobsList, and binds a new AssemblerPendingJobsAdapter over the
 * list, passing false as its third argument. A blocking ProgressDialog is opened before the
 * request and closed on every callback path.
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

public class FragmentAssemblerCompletedJobs extends Fragment {

    TextView textViewTotal;
    TextView textViewHeader;
    TextView textViewTitle;
    RecyclerView recylerViewOrders;
    Context context;
    SharedPreferences mSharedPreference;
    AssmblerJobs assmblerJobs;
    /**
     * This single list is reused by every fetch and by each adapter; clearing happens before a
     * request and filling only in the reply handler.
     */
    List<AssmblerJobs> assmblerJobsList = new ArrayList<>();
    /**
     * Null until a reply with at least one job arrives, then replaced with a fresh adapter on each
     * such reply.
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
        MainActivity ma=(MainActivity)getActivity();
        textViewTitle=(TextView)ma.getTitleView();
        textViewTotal=(TextView)rootView.findViewById(R.id.textViewTotal);
        textViewHeader=(TextView)rootView.findViewById(R.id.textViewTitle);
        textViewHeader.setText("Completed Jobs");
        recylerViewOrders=(RecyclerView)rootView.findViewById(R.id.recylerViewOrders);
        recylerViewOrders.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Since this field survives view recreation, it is emptied so a rebuilt view does not show
        // the rows of an earlier one.
        assmblerJobsList.clear();
        getAssemblerCompletedOrder();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Notifying the adapter that is still bound after the clear removes the old rows
                // at once. An empty reply leaves them removed, because no new adapter is set then.
                assmblerJobsList.clear();
                if (assemblerJobsAdapter != null) {
                    assemblerJobsAdapter.notifyDataSetChanged();
                }
                getAssemblerCompletedOrder();
                // Stops the pull-down indicator at once instead of when the data lands; from here
                // only the ProgressDialog shows that loading continues.
                swipeRefresh.setRefreshing(false);

            }
        });
        return rootView;
    }

    /**
     * Posts {"fecode": stored user_name} to the assembler endpoint asynchronously and returns
     * right away. Retrofit on Android calls back on the main thread, so the UI work in the
     * callback runs where Android requires it.
     */
    public void getAssemblerCompletedOrder() {
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored under "user_name", this is null and the request is sent with a
        // null "fecode".
        String emp_id = mSharedPreference.getString("user_name", null);
        HoliscopeAPI mApiService = ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode", emp_id);
        Call<JsonObject> count = mApiService.getAssemblerCompletedOrder(jsonObject);
        count.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());
                try {
                    // Retrofit leaves the body null for non-2xx responses too, so any server error
                    // falls into the re-login branch.
                    if (response.body() != null) {
                        // The Gson object is serialised and reparsed with org.json, whose getters
                        // throw JSONException when a required key is missing or of the wrong type.
                        JSONObject object = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray jsonArray = object.getJSONArray("Data");
                        // Written before checking for emptiness, so a reply with no jobs still
                        // updates the count to 0.
                        textViewTotal.setText(jsonArray.length() + "");
                        if(jsonArray.length()>0)
                        {
                            for(int i=0;i<jsonArray.length();i++)
                            {
                                JSONObject innerObject=jsonArray.getJSONObject(i);
                                assmblerJobs=new AssmblerJobs();
                                assmblerJobs.setAwb_no(innerObject.getLong("awbno"));
                                assmblerJobs.setOrderId(innerObject.getString("order_id"));
                                assmblerJobs.setCheckpin(innerObject.getJSONObject("jobData").getString("checkpin"));
                                assmblerJobs.setOrderNo(innerObject.getJSONObject("jobData").getString("orderNo"));
                                assmblerJobs.setCustomerName(innerObject.getJSONObject("jobData").getString("name"));
                                // The two strings are concatenated directly: "Block B, Lake View"
                                // and "Indore" give "Block B, Lake ViewIndore".
                                assmblerJobs.setAddress((innerObject.getJSONObject("jobData").getString("address")+innerObject.getJSONObject("jobData").getString("city")));
                                assmblerJobs.setMobileNo(innerObject.getJSONObject("jobData").getString("contactNo"));
                                assmblerJobs.setSku(innerObject.getJSONObject("jobData").getString("sku"));
                                assmblerJobs.setModel(innerObject.getJSONObject("jobData").getString("model"));
                                assmblerJobs.setAssembly_date(innerObject.getString("assembly_date"));
                                assmblerJobs.setSlot(innerObject.getString("slot"));
                                assmblerJobs.setStatus(innerObject.getString("status"));
                                assmblerJobs.setJobType(innerObject.getString("jobType"));
                                // Equipment data is optional; when present, it is kept as the
                                // array's JSON text rather than parsed further.
                                if(innerObject.has("assemblyequipments"))
                                {
                                    assmblerJobs.setEquipments(innerObject.getJSONArray("assemblyequipments").toString());
                                }
                                assmblerJobsList.add(assmblerJobs);
                            }
                            // Binding happens once, after every element has parsed, so the rows
                            // from this reply appear together.
                            assemblerJobsAdapter=new AssemblerPendingJobsAdapter(getActivity(),assmblerJobsList,false);
                            recylerViewOrders.setAdapter(assemblerJobsAdapter);
                            hideProgress();
                        }
                        else
                        {
                            hideProgress();
                            Toast.makeText(context, "No orders for Delivery", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        hideProgress();
                        Toast.makeText(context, "Pls logout and login", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Any element missing a required key, such as "awbno" or "jobData", ends
                    // parsing here. Earlier elements stay in the list, and no adapter is bound for
                    // this reply.
                    hideProgress();
                    e.printStackTrace();
                }

            }

            // Invoked when the request fails to reach the server or its reply cannot be converted.
            // The dialog closes and a retry toast appears, while the list keeps whatever the
            // refresh left.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the dialog made in onCreateView as an indeterminate, non-cancelable wait, so the back
     * key cannot close it before the callback does.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The isShowing check makes repeated calls from the different callback branches harmless.
     */
    public void hideProgress() {
        if (mProgressDialog.isShowing()) {
            // dismiss() releases the window; showProgress can still reuse the dialog.
            mProgressDialog.dismiss();
        }
    }
}
