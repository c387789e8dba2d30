/*
 * Shows an assembler's job counts and opens the matching job list when a count tile is tapped.
 * onCreateView binds the views, starts getDashboardDetails and wires five tile listeners plus
 * pull-to-refresh. getDashboardDetails sends the stored user name to the assembler service and
 * fills the counters in the asynchronous callback. A blocking progress dialog is shared across
 * calls: showProgress opens it before each request, and every response, parse-error and failure
 * path closes it through hideProgress.
 */
package com.belsatec.holiscope;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAssemblerDashboard extends Fragment {

    /**
     * Tappable tiles; each one replaces the current screen with the job list for its status.
     */
    LinearLayout layoutTotalJobs, layoutOngoingJobs,layoutPendingJobs,layoutCancelledJobs,layoutCompletedJobs;

    /**
     * textViewFailedJobs is filled from the response's CANCELLED count.
     */
    TextView textViewAssignedJobs, textViewPendingJobs, textViewOngoingJobs, textViewCompleteJobs, textViewFailedJobs;

    /**
     * Reused by every tile listener; it holds whichever job list fragment was created last.
     */
    Fragment fragment;

    Context context;

    ProgressDialog mProgressDialog;
    SharedPreferences mSharedPreference;

    SwipeRefreshLayout swipeRefresh;

    public FragmentAssemblerDashboard() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_assembler_dashboard, container, false);
        // Kept so the progress dialog, the preferences lookup and the callback's toasts can use it
        // after onCreateView returns.
        context =  getContext();

        // One dialog per created view, reused by every showProgress and hideProgress call.
        mProgressDialog = new ProgressDialog(context);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);

        layoutTotalJobs = (LinearLayout) v.findViewById(R.id.layoutTotalJobs);
        layoutOngoingJobs = (LinearLayout) v.findViewById(R.id.layoutOngoingJobs);
        layoutPendingJobs = (LinearLayout) v.findViewById(R.id.layoutPendingJobs);
        layoutCancelledJobs = (LinearLayout) v.findViewById(R.id.layoutCancelledJobs);
        layoutCompletedJobs = (LinearLayout) v.findViewById(R.id.layoutCompletedJobs);

        textViewAssignedJobs = (TextView) v.findViewById(R.id.textViewAssignedJobs);
        textViewPendingJobs = (TextView) v.findViewById(R.id.textViewPendingJobs);
        textViewOngoingJobs = (TextView) v.findViewById(R.id.textViewOngoingJobs);
        textViewCompleteJobs = (TextView) v.findViewById(R.id.textViewCompleteJobs);
        textViewFailedJobs = (TextView) v.findViewById(R.id.textViewFailedJobs);

        // The request is asynchronous, so the listeners below are in place before any result is
        // shown.
        getDashboardDetails();

        // No addToBackStack call is made, so pressing back does not reverse this replacement.
        layoutTotalJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new FragmentAssemblerAssignedJobs();
                FragmentTransaction transaction2 = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction2.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                transaction2.replace(R.id.containerView, fragment);
                transaction2.commit();
            }
        });

        layoutOngoingJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new FragmentAssemblerOngoingJobs();
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

        layoutPendingJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new FragmentAssemblerPendingJobs();
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

        layoutCompletedJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new FragmentAssemblerCompletedJobs();
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

        layoutCancelledJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new FragmentAssemblerCancelledJobs();
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

        // Stops the swipe spinner right after enqueueing, because the call returns at once; the
        // modal progress dialog covers the wait instead.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDashboardDetails();
                swipeRefresh.setRefreshing(false);
            }
        });

        return v;
    }

    /**
     * Posts {"fecode": stored user name} to the assembler service and writes the returned counts
     * into the text views on the main thread, where Retrofit's Android callbacks run.
     */
    public void getDashboardDetails() {

        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no user name has been saved yet.
        String userName = mSharedPreference.getString("user_name", null);

        HoliscopeAPI mService = ApiUtils.getSOServiceAssembler();
        JsonObject mJsonObject = new JsonObject();
        mJsonObject.addProperty("fecode", userName);

        mService.getDashboardDetails(mJsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());

                try {
                    if ((response.body()) != null) {

                        // Round-trips the Gson body through its string form so it can be read with
                        // org.json.
                        JSONObject mJsonObject = new JSONObject(String.valueOf(response.body().toString()));

                        JSONArray mJsonArray = mJsonObject.getJSONArray("Data");

                        if (mJsonArray.length() > 0) {
                            // Every element overwrites the same four views, so with two elements
                            // only the second one's counts stay on screen.
                            for (int i = 0; i < mJsonArray.length(); i++) {

                                JSONObject mOrders = mJsonArray.getJSONObject(i);

                                textViewAssignedJobs.setText(mOrders.getString("ASSIGNED"));
                                textViewOngoingJobs.setText(mOrders.getString("ONGOING"));
                                textViewCompleteJobs.setText(mOrders.getString("COMPLETED"));
                                textViewFailedJobs.setText(mOrders.getString("CANCELLED"));
                            }
                            hideProgress();
                        } else {
                            // An empty Data array leaves the previous counts on screen and only
                            // shows a toast.
                            hideProgress();
                            Toast.makeText(context, "No orders for Delivery", Toast.LENGTH_SHORT).show();
                        }

                        // PENDING is read from the top-level object, not from a Data element, and
                        // runs whether or not Data was empty.
                        textViewPendingJobs.setText(mJsonObject.getString("PENDING"));
                    } else {
                        hideProgress();
                        // Retrofit gives a null body for non-2xx responses, so server errors end
                        // up here as well.
                        Toast.makeText(context, "Pls logout and login", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing Data, ASSIGNED, ONGOING, COMPLETED, CANCELLED or PENDING key lands
                    // here; calling hideProgress a second time does nothing, because it checks
                    // isShowing.
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Covers network errors and bodies that cannot be converted to JSON.
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it blocks input until hideProgress runs.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog.isShowing())
        {
            // dismiss() releases the window; the same dialog instance is shown again on each
            // refresh.
            mProgressDialog.dismiss();
        }
    }

}
