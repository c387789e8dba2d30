/*
 * Shows delivery job counts on a dashboard and sets background work running. Creating the view
 * starts LocationService, logs the Firebase token, and after 500 ms reads the Realm order table to
 * fill the total, success, failed and pending counters. A progress dialog covers that read. Each
 * counter's layout swaps in the matching list fragment. The method also schedules
 * PostAllDataToServerService to start every minute, and the search view shared through
 * MainActivity is hidden while this screen is shown.
 */
package com.belsatec.holiscope;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;
import io.realm.RealmResults;

public class FragmentDashboard extends android.support.v4.app.Fragment {
    /**
     * Counter text views and their tappable layouts, found in the inflated dashboard layout; the
     * delayed runnable and the click listeners reach them through these fields.
     */
    TextView textViewTotalJobs, textViewSuccessJobs, textViewPendingJobs, textViewFailedJobs;
    LinearLayout layoutTotalJobs, layoutSuccessJobs, layoutPendingJobs, layoutFailedJobs;
    SearchView searchView;
    /**
     * Holds whichever list fragment was most recently opened from a counter tap.
     */
    Fragment fragment;
    ProgressDialog mProgressDialog;
    TextView textViewTitle;

    public FragmentDashboard() { }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        Intent intent = new Intent(getContext(), LocationService.class);
        getActivity().startService(intent);
        mProgressDialog = new ProgressDialog(getContext());
        // Get token
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.v("REGID",""+token);
        // The search view and title belong to MainActivity, not to this layout, so the cast
        // assumes the host activity is a MainActivity.
        searchView = (SearchView) ((MainActivity) getActivity()).getSearchView();
        textViewTitle = (TextView) ((MainActivity) getActivity()).getTitleView();
        textViewTotalJobs = (TextView) view.findViewById(R.id.textViewTotalJobs);
        textViewSuccessJobs = (TextView) view.findViewById(R.id.textViewSuccessJobs);
        textViewPendingJobs = (TextView) view.findViewById(R.id.textViewPendingJobs);
        textViewFailedJobs = (TextView) view.findViewById(R.id.textViewFailedJobs);
        layoutTotalJobs = (LinearLayout) view.findViewById(R.id.layoutTotalJobs);
        layoutSuccessJobs = (LinearLayout) view.findViewById(R.id.layoutSuccessJobs);
        layoutPendingJobs = (LinearLayout) view.findViewById(R.id.layoutPendingJobs);
        layoutFailedJobs = (LinearLayout) view.findViewById(R.id.layoutFailedJobs);
        // The Handler is created on the main thread, so the counting runnable also runs there and
        // may update the text views directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress();
                try {
                    // Every count is read from the same default Realm. The Realm is closed once
                    // the sizes have been copied into plain strings.
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<OrdersFromServer> bazeeAllJobs = realm.where(OrdersFromServer.class)
                            .findAll();
                    // Set Total Job Count
                    textViewTotalJobs.setText(""+bazeeAllJobs.size());
                    // Success means status DELIVERED or PICKED; the three failed statuses are
                    // counted separately below.
                    RealmResults<OrdersFromServer> deliveredAndPickedJobs = realm.where(OrdersFromServer.class)
                            .equalTo("status", "DELIVERED")
                            .or()
                            .equalTo("status", "PICKED").findAll();
                    // Set  Delivered and Picked Job Count
                    textViewSuccessJobs.setText(""+deliveredAndPickedJobs.size());
                    Log.v("Total",""+deliveredAndPickedJobs.size());
                    RealmResults<OrdersFromServer> failedJobs = realm.where(OrdersFromServer.class)
                            .equalTo("status", "UNDELIVERED")
                            .or()
                            .equalTo("status", "NOTPICKED")
                            .or()
                            .equalTo("status", "QCFAILED")
                            .findAll();
                    // Set  Notpicked , Undelivered and QC failed Job Count
                    textViewFailedJobs.setText(""+failedJobs.size());
                    // Pending is whatever is neither finished nor failed, so any other status,
                    // including an unset one, counts as pending. For example, 10 orders with 4
                    // delivered or picked and 3 failed leave 10 - 7 = 3 pending.
                    Integer finishedJobsCount = failedJobs.size() + deliveredAndPickedJobs.size();
                    Integer pendingJobsCount = bazeeAllJobs.size() - finishedJobsCount;
                    textViewPendingJobs.setText("" + pendingJobsCount);
                    realm.close();
                    hideProgress();
                }catch (Exception e) {
                    hideProgress();
                    e.printStackTrace();
                }
            }
        }, 500);

        // All four listeners replace the fragment in containerView with no back-stack entry, so
        // going back does not return to the dashboard through the fragment stack.
        layoutTotalJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Total Jobs
                fragment = new FragmentTotalJobs();
                FragmentManager fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave,R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView,fragment);
                fragmentTransaction.commit();
            }
        });

        layoutSuccessJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delivered Jobs
                fragment = new FragmentSuccessJobs();
                FragmentManager fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave,R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView,fragment);
                fragmentTransaction.commit();
            }
        });
        layoutPendingJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending Jobs
                fragment = new FragmentPendingJobs();
                FragmentManager fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave,R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView,fragment);
                fragmentTransaction.commit();
            }
        });
        layoutFailedJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed Jobs
                fragment = new FragmentFailedJobs();
                FragmentManager fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave,R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView,fragment);
                fragmentTransaction.commit();
            }
        });
        //alarm to trigger post orders after every 1 minute
        Intent postAllDataToServerService = new Intent(getContext(), PostAllDataToServerService.class);
        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time
        // the view is created. Setting the alarm again therefore replaces the earlier one instead
        // of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(getContext(),12345,postAllDataToServerService,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot and does not wake the device. The first start is
        // due at once, then every 60000 ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime(),60000,pendingIntent);
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // List fragments make this shared search view visible again; the dashboard hides it
        // because it has nothing to filter.
        this.searchView.setVisibility(View.GONE);
    }
    /**
     * Non-cancelable, so the user cannot dismiss the dialog while the counts are being read.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    public void hideProgress(){
        // Checking isShowing lets callers call this whether or not the dialog was ever shown.
        if(mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so that it does not outlive the fragment.
        if(mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
