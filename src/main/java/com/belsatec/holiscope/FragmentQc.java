/*
 * Shows the quality-check parameters stored as JSON on one order and records the result of the
 * check. onCreateView looks up the order named by the "awb" argument in Realm, parses its qc
 * string into Qc rows for the list, and wires the Next button. On Next, control passes to
 * FragmentQcDone with the same awb in two cases: every row is flagged "true", or there are no
 * rows. Otherwise the order is written back as QCFAILED with the flagged rows, and alertBox
 * returns the user to FragmentDashboard. onCreateView must set context and activity before
 * alertBox runs.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentQc extends Fragment {

    TextView textViewAwb, textViewNext, textViewNoQc;
    LinearLayout layoutQC;
    /**
     * Scratch holder used by the parse loop. Each pass replaces it with a new Qc, so it ends up
     * pointing at the last row parsed, or stays null when there are none.
     */
    Qc qc = null;
    QcAdapter qcAdapter;
    RecyclerView recyclerViewQc;
    /**
     * Order key taken from the "awb" argument. It stays 0 when no arguments were set, and both
     * Realm lookups then search for awb_no 0.
     */
    long awb_no;
    Realm realm;
    /**
     * Rows shown by the adapter. They are filled from the order's JSON and later scanned by the
     * Next handler to build the flagged array.
     */
    List<Qc> qcList = new ArrayList<>();
    /**
     * Read from the default SharedPreferences at save time; each is null if that key was never
     * written.
     */
    String lat, lng;
    SharedPreferences mSharedPreference;
    Context context;
    Activity activity;

    public FragmentQc() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_qc, container, false);
        // Captured here for alertBox, which runs later from a click handler.
        context = this.getContext();
        activity = getActivity();
        textViewAwb = (TextView) v.findViewById(R.id.textViewAwb);
        layoutQC = (LinearLayout) v.findViewById(R.id.layoutQC);
        textViewNext = (TextView) v.findViewById(R.id.textViewNext);
        recyclerViewQc = (RecyclerView) v.findViewById(R.id.recyclerViewQc);
        textViewNoQc = (TextView) v.findViewById(R.id.textViewNoQc);
        qcAdapter = new QcAdapter(getActivity(), qcList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewQc.setLayoutManager(layoutManager);
        recyclerViewQc.setAdapter(qcAdapter);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            awb_no = bundle.getLong("awb");
        }
        try {
            realm = Realm.getDefaultInstance();
            // findFirst returns null when no order has this awb. The next line then throws, and
            // the catch below swallows it, leaving the list empty and neither visibility switch
            // applied.
            OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no",awb_no).findFirst();
            textViewAwb.setText(""+ordersFromServer.getAwb_no());
            // getQc must hold a JSON array of objects, each with string "parameter" and "value".
            // For example, [{"parameter":"Seal","value":"intact"}] gives one row. A missing key
            // throws JSONException part way through, keeping the rows added before it.
            JSONArray qcArray = new JSONArray(ordersFromServer.getQc());
            if(qcArray.length()>0){
                for(int i=0;i<qcArray.length();i++){
                    JSONObject qcObj = qcArray.getJSONObject(i);
                    qc = new Qc();
                    qc.setParameter(qcObj.getString("parameter"));
                    qc.setValue(qcObj.getString("value"));
                    // Every row starts as "false". The Next handler later counts as flagged only
                    // the rows whose default value compares with == to the literal "true".
                    qc.setDefaultValue("false");
                    qcList.add(qc);
                    recyclerViewQc.setAdapter(qcAdapter);
                }

            }else{
                // An empty array swaps the list for the no-QC message. Next then sees an empty
                // qcList and goes straight to FragmentQcDone.
                recyclerViewQc.setVisibility(View.GONE);
                textViewNoQc.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The read instance is closed here; the save in the Next handler opens its own instance.
        realm.close();
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the parameter and value of each flagged row, in list order.
                JSONArray failedArray = new JSONArray();
                if(qcList.size()>0){
                    for(int j=0;j<qcList.size();j++){
                        if(qcList.get(j).getDefaultValue()=="true"){
                            try {
                                JSONObject failedObj = new JSONObject();
                                failedObj.put("parameter",qcList.get(j).getParameter());
                                failedObj.put("value",qcList.get(j).getValue());
                                failedArray.put(failedObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Opens the photo step only when every row was flagged. For example, 3 rows
                    // with 3 flagged give 3 == 3 and open FragmentQcDone, while 2 flagged give 2
                    // != 3 and mark the order failed.
                    if(failedArray.length() == qcList.size()){
                        Bundle bundle = new Bundle();
                        bundle.putLong("awb", awb_no);
                        FragmentQcDone fragmentQcDone = new FragmentQcDone();
                        fragmentQcDone.setArguments(bundle);
                        FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.containerView, fragmentQcDone);
                        transaction.commit();
                    }else{
                        // Date is formatted day-month-year, and time on a 12-hour clock with an
                        // AM/PM marker, so 14:30 becomes "02:30 PM". Both use the device clock and
                        // default locale.
                        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        Date date = new Date();
                        String currentDate = dateFormat.format(date);
                        Date curDate = new Date();
                        DateFormat curTime = new SimpleDateFormat("hh:mm a");
                        String cTime = curTime.format(curDate);
                        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                        lat = mSharedPreference.getString("lat", null);
                        lng = mSharedPreference.getString("lng", null);
                        realm = Realm.getDefaultInstance();
                        // The lookup runs inside the transaction, so the read and all setters form
                        // one write. When no order matches, the empty transaction is committed and
                        // Realm closed so nothing is left open, and no dialog is shown.
                        realm.beginTransaction();
                        OrdersFromServer curOrder = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                        if (curOrder == null) {
                            realm.commitTransaction();
                            realm.close();
                            return;
                        }
                        // The order becomes QCFAILED with server set to "0". The flagged rows are
                        // stored in qc_parameters as a JSON string in the same parameter/value
                        // shape they were read in.
                        curOrder.setStatus("QCFAILED");
                        curOrder.setLat(lat);
                        curOrder.setLng(lng);
                        curOrder.setDate(currentDate);
                        curOrder.setTime(cTime);
                        curOrder.setServer("0");
                        curOrder.setQc_parameters(failedArray.toString());
                        realm.commitTransaction();
                        realm.close();
                        alertBox("Orders updated successfully");
                    }
                }else{
                    // With no QC rows at all, the check counts as passed and the photo step opens
                    // directly.
                    Bundle bundle = new Bundle();
                    bundle.putLong("awb", awb_no);
                    FragmentQcDone fragmentQcDone = new FragmentQcDone();
                    fragmentQcDone.setArguments(bundle);
                    FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.containerView, fragmentQcDone);
                    transaction.commit();
                }
            }
        });
        return v;
    }

    /**
     * Shows a dialog built from the alertbox layout that cannot be cancelled. Its OK button is the
     * only way out, and it replaces the container with FragmentDashboard, so the user leaves this
     * screen after every save.
     */
    public void alertBox(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View mView = activity.getLayoutInflater().inflate(R.layout.alertbox, null);
        builder.setView(mView);
        TextView dialogMessage = (TextView) mView.findViewById(R.id.message);
        dialogMessage.setText(msg);
        Button ok_btn = (Button) mView.findViewById(R.id.button_ok);
        final AlertDialog alertDialog = builder.create();
        ok_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Fragment dashboard = new FragmentDashboard();
                        FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                        transaction.replace(R.id.containerView, dashboard);
                        transaction.commit();
                    }
                }
        );
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
