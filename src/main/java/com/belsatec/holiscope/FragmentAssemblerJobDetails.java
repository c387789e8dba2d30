/*
 * Shows one assembler job taken from the fragment arguments and lets the user call the customer or
 * a fixed help-desk number, or open navigation to the job address. Tapping the start view opens a
 * pin dialog. A pin that matches the job's check pin runs startAssemblerOrder, which posts the
 * user code, order id, stored coordinates and the current time. On a "Success" reply it swaps the
 * container to the ongoing-jobs list. order_id and chkpin are set only in onCreateView and read
 * later by the dialog and the request. The progress dialog is also created there, so showProgress
 * and hideProgress need the view to exist first.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAssemblerJobDetails extends Fragment {
    TextView textViewAwb, textViewOrderNo, textViewCustomerName, textViewAddress, textViewContact, textViewSku,
            textViewModel, textViewJobTypeLevel, textViewEquipments, textViewStatus, textViewStart;
    Button buttonCall, buttonNavigate, buttonHelpDesk;
    Context context;
    /**
     * order_id and chkpin stay null when no arguments were given. Then equals(null) in the pin
     * check is always false, and every non-empty pin is reported as incorrect. latlng is written
     * only by getLastLocation.
     */
    String order_id, chkpin, latlng;
    protected Location mLastLocation;
    FusedLocationProviderClient mFusedLocationClient;
    ProgressDialog mProgressDialog;
    SharedPreferences mSharedPreference;
    
    public FragmentAssemblerJobDetails() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_assembler_job_details, container, false);
        // context is captured once here and reused by the dialogs, the preference lookup and the
        // network callback, so it must be set before any of them run.
        context = getContext();
        mProgressDialog = new ProgressDialog(context);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        textViewAwb = (TextView)view.findViewById(R.id.textViewAwb);
        textViewOrderNo = (TextView)view.findViewById(R.id.textViewOrderNo);
        textViewCustomerName = (TextView)view.findViewById(R.id.textViewCustomerName);
        textViewAddress = (TextView)view.findViewById(R.id.textViewAddress);
        textViewContact = (TextView)view.findViewById(R.id.textViewContact);
        textViewSku = (TextView)view.findViewById(R.id.textViewSku);
        textViewModel = (TextView)view.findViewById(R.id.textViewModel);
        textViewJobTypeLevel = (TextView)view.findViewById(R.id.textViewJobTypeLevel);
        textViewEquipments = (TextView)view.findViewById(R.id.textViewEquipments);
        textViewStatus = (TextView)view.findViewById(R.id.textViewStatus);
        textViewStart = (TextView)view.findViewById(R.id.textViewStart);

        buttonCall = (Button) view.findViewById(R.id.buttonCall);
        buttonHelpDesk = (Button) view.findViewById(R.id.buttonHelpDesk);
        buttonNavigate = (Button) view.findViewById(R.id.buttonNavigate);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The "" + prefix turns a missing string key into the visible text "null". A missing
            // awb shows "0", because getLong returns 0 when the key is absent.
            textViewAwb.setText(""+bundle.getLong("awb"));
            textViewOrderNo.setText(""+bundle.getString("orderNo"));
            textViewCustomerName.setText(""+bundle.getString("name"));
            textViewAddress.setText(""+bundle.getString("address"));
            textViewContact.setText(""+bundle.getString("contactNo"));
            textViewSku.setText(""+bundle.getString("sku"));
            textViewModel.setText(""+bundle.getString("model"));
            textViewJobTypeLevel.setText(""+bundle.getString("jobType"));
            textViewEquipments.setText(""+bundle.getString("equipments"));
            textViewStatus.setText(""+bundle.getString("status"));
            order_id = bundle.getString("orderId");
            chkpin = bundle.getString("checkpin");
        }
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the call permission must be granted at run time. Below that the
                // manifest grant is enough, so the call intent is started directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
                    if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                        // Only the permission request happens on this tap. Nothing in this
                        // fragment places the call once permission is granted, so the user has to
                        // tap again.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // set the data fields of the intent
                        intent.setData(Uri.parse("tel:" + textViewContact.getText()));
                        getActivity().startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // set the data fields of the intent
                    intent.setData(Uri.parse("tel:" + textViewContact.getText()));
                    getActivity().startActivity(intent);
                }
            }
        });
        buttonHelpDesk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission flow as the call button, but it always dials the fixed help-desk
                // number instead of the displayed contact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
                    if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);
                    }else{
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // set the data fields of the intent
                        intent.setData(Uri.parse("tel:01100000000"));
                        getActivity().startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // set the data fields of the intent
                    intent.setData(Uri.parse("tel:01100000000"));
                    getActivity().startActivity(intent);
                }
            }
        });
        buttonNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes spaces and commas in the address so the whole address fits in
                // the single q parameter of the navigation URI.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+ Uri.encode(textViewAddress.getText().toString()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // The intent is limited to the maps app package. If that app is not installed, no
                // activity resolves and startActivity throws ActivityNotFoundException.
                mapIntent.setPackage("com.google.android.apps.maps");
                getActivity().startActivity(mapIntent);
            }
        });
        textViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pin dialog. The pin dialog is the only way to reach
                // startAssemblerOrder.
                alertBoxPin("Pls enter pin");
            }
        });
        return view;
    }

    /**
     * Asks the fused provider for its cached last fix. On success it stores the Location and
     * formats latlng as "lat,lng", for example "12.5,77.1". The task returns null when no fix is
     * cached, and that case is only logged as a warning. startAssemblerOrder reads coordinates
     * from preferences, not from latlng.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {

        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener((Executor) context, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            latlng = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
                            Log.v("Location", latlng + "--" + latlng);
                        } else {
                            Log.w("LOCATION NOT FOUND", "getLastLocation:exception", task.getException());
                        }
                    }
                });
    }
    
    /**
     * Builds a pin dialog from the alertboxpin layout. setCancelable(false) means only its own OK
     * or Cancel buttons close it.
     */
    public void alertBoxPin(String message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alertboxpin, null);
        dialogBuilder.setView(dialogView);

        final EditText textViewPin = (EditText) dialogView.findViewById(R.id.editPin);
        Button ok = (Button) dialogView.findViewById(R.id.button_ok);
        Button cancel = (Button)dialogView.findViewById(R.id.button_cancel);

        final AlertDialog alertDialog = dialogBuilder.create();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank or whitespace-only input leaves this dialog open and stacks a message
                // dialog on top. Any other input dismisses it first.
                if (textViewPin.getText().toString().trim().length()> 0){
                    alertDialog.dismiss();
                    // The untrimmed text is compared exactly. With a check pin of 1234, typing "
                    // 1234" passes the blank check above but fails here and shows "Incorrect Pin".
                    if(textViewPin.getText().toString().equals(chkpin)){
                        startAssemblerOrder();
                    } else {
                        alertBox("Incorrect Pin");
                    }
                } else {
                    alertBox("Pls enter Pin");
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    /**
     * Shows a single-button message dialog from the alertbox layout. Because it is not cancelable,
     * back presses and outside touches are ignored and only OK closes it.
     */
    public void alertBox(String message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alertbox, null);
        dialogBuilder.setView(dialogView);

        TextView textViewMessage = (TextView) dialogView.findViewById(R.id.message);
        textViewMessage.setText(message);
        Button ok = (Button) dialogView.findViewById(R.id.button_ok);

        final AlertDialog alertDialog = dialogBuilder.create();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Starts the job on the server. The progress dialog stays up until the enqueued call answers,
     * whether it succeeds or fails.
     */
    public void startAssemblerOrder(){
        showProgress();
        // SimpleDateFormat with no explicit zone formats in the device's default time zone, for
        // example "year-month-day 14:05:09".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        String datetime = dateFormat.format(date);

        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // If no user_name is stored, fecode is null and addProperty puts a JSON null into the
        // request.
        String fecode = mSharedPreference.getString("user_name", null);

        HoliscopeAPI apiService =
                ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode", fecode);
        jsonObject.addProperty("order_id", order_id);
        // lat and lng are read as separate strings and joined with ", ". If neither is stored, the
        // server receives the text "null, null".
        jsonObject.addProperty("start_latlng", mSharedPreference.getString("lat", null) + ", " + mSharedPreference.getString("lng", null));
        jsonObject.addProperty("start_datetime", datetime);

        Call<JsonObject> call = apiService.startAssemblerOrder(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("RESPONSE", "" + response.body());
                // Hiding the progress dialog before branching ensures both the error path and the
                // success path dismiss it.
                hideProgress();
                // A start counts as successful only if the body exists and its successMessage is
                // exactly "Success". A missing successMessage makes fromJson return null, so it
                // falls into the retry toast.
                if (response.body() == null || !"Success".equals(new Gson().fromJson(response.body().get("successMessage"), String.class))) {
                    Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
                    return;
                }
                FragmentAssemblerOngoingJobs fragOnGoingJobs = new FragmentAssemblerOngoingJobs();
                // context must be an AppCompatActivity hosting containerView. The replace is not
                // added to the back stack, so pressing back does not return to this job.
                FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.containerView, fragOnGoingJobs);
                ft.commit();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showProgress(){
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
        // request is in flight. Only hideProgress closes it.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }
    public void hideProgress(){
        // The isShowing check makes extra calls harmless when the dialog is already closed.
        if(mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

}
