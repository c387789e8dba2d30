/*
 * Captures a customer's signature for an assembly job and reports the job as finished to the
 * server. onCreateView fills the detail views from the fragment arguments and keeps order_id and
 * an optional base64 photo. It also sets up the pad's clear and done actions. Done encodes the
 * pad's bitmap as a PNG data URI in encodedSignature and then calls assemblerOrderDone. That
 * request sends both images with the user code, the stored coordinates and a local timestamp,
 * inside the same blocking dialog used elsewhere.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAssemblerSignature extends Fragment {


    ProgressDialog mProgressDialog;
    Context context;
    Activity activity;
    SharedPreferences mSharedPreference;
    TextView textViewAwb,textViewOrderNo,textViewCustomerName,textViewAddress,textViewContact,textViewSku,textViewModel
            ,textViewClear,textViewDone;

    SignaturePad signaturePad;


    /**
     * Read only by getLastLocation, which fills mLastLocation and latlng; the completion request
     * takes its coordinates from preferences instead.
     */
    FusedLocationProviderClient mFusedLocationClient;
    protected Location mLastLocation;
    String latlng,order_id;
    /**
     * Both hold full data URIs once set; encodedImage stays null when no photo was passed in the
     * arguments.
     */
    String encodedImage=null,encodedSignature=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_assembler_signature,container,false);
        context=getContext();
        activity=getActivity();

        mProgressDialog=new ProgressDialog(context);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);


        textViewAwb=view.findViewById(R.id.textViewAwb);
        textViewOrderNo=view.findViewById(R.id.textViewOrderNo);
        textViewCustomerName=view.findViewById(R.id.textViewCustomerName);
        textViewAddress=view.findViewById(R.id.textViewAddress);
        textViewContact=view.findViewById(R.id.textViewContact);
        textViewSku=view.findViewById(R.id.textViewSku);
        textViewModel=view.findViewById(R.id.textViewModel);
        signaturePad=(SignaturePad)view.findViewById(R.id.signaturePad);
        // Starts from a blank pad each time the view is created.
        signaturePad.clear();
        textViewClear=view.findViewById(R.id.textViewClear);
        textViewDone=view.findViewById(R.id.textViewDone);

        Bundle bundle=getArguments();
        if (bundle!=null) {


            // Prefixing with an empty string turns a missing key into the text "null" for the
            // string fields and 0 for the awb long, instead of failing.
            textViewAwb.setText(""+bundle.getLong("awb"));
            textViewOrderNo.setText(""+bundle.getString("orderNo"));
            textViewCustomerName.setText(""+bundle.getString("name"));
            textViewAddress.setText(""+bundle.getString("address"));
            textViewContact.setText(""+bundle.getString("contactNo"));
            textViewSku.setText(""+bundle.getString("sku"));
            textViewModel.setText(""+bundle.getString("model"));
            // The arguments carry only raw base64; the data-URI prefix is added here so the photo
            // is sent in the same form as the signature.
            if(bundle.getString("encodedImage")!=null)
            {
                encodedImage="data:image/png;base64,"+bundle.getString("encodedImage");
            }
            // Needed by assemblerOrderDone; without arguments it stays null and is sent as a JSON
            // null.
            order_id=bundle.getString("orderId");

        }

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                // Logging only; the bitmap is read again from the pad when Done is tapped, so
                // strokes added after this still count.
                Log.v("SIGNATURE",""+signaturePad.getSignatureBitmap());

            }

            @Override
            public void onClear() {

            }
        });


        textViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signaturePad.clear();
            }
        });

        textViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time so the latest strokes are included.
                Bitmap bitmap=signaturePad.getSignatureBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value 20 and encodes the
                // full image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 20, stream);
                byte[] byteFormat = stream.toByteArray();
                // Base64.DEFAULT inserts line breaks into the output, and these become part of the
                // data URI string that is sent.
                encodedSignature = "data:image/png;base64," + Base64.encodeToString(byteFormat, Base64.DEFAULT);

                // Called only after encodedSignature is set, because the request body reads that
                // field.
                assemblerOrderDone();

            }
        });

        return view;
    }



    public void assemblerOrderDone(){


        showProgress();
        // Formatted in the device's default time zone and locale as year-month-day then
        // hours:minutes:seconds on a 24-hour clock.
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(new Date());
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        final String fecode=mSharedPreference.getString("user_name",null);
        final HoliscopeAPI service= ApiUtils.getSOServiceAssembler();
        JsonObject ordersJson=new JsonObject();
        ordersJson.addProperty("fecode",fecode);
        ordersJson.addProperty("order_id",order_id);
        // Coordinates come from the lat and lng preferences; if either is missing, string
        // concatenation puts "null" in its place, e.g. "null, null".
        ordersJson.addProperty("end_latlng",mSharedPreference.getString("lat",null)+", "+mSharedPreference.getString("lng",null));
        ordersJson.addProperty("end_datetime",date);
        // The remark is always the fixed text Remark.
        ordersJson.addProperty("remark","Remark");
        // The empty-string prefix sends the text "null" if no signature was encoded, while a
        // missing photo goes out as a JSON null.
        ordersJson.addProperty("signature",""+encodedSignature );
        ordersJson.addProperty("image",encodedImage );
        Log.v("JSON",""+ordersJson);



        Call<JsonObject> getenxtCall=service.assemblerOrderDone(ordersJson);
        getenxtCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.v("RESPONSE",""+response.body());

                // Dismissed before the result check so the dialog closes on every response,
                // whether it succeeded or not.
                hideProgress();
                // Success needs a body whose successMessage equals Success exactly. A missing key
                // makes fromJson return null and shows the retry toast. Success itself shows
                // nothing and leaves the screen as it is.
                if (response.body() == null || !"Success".equals(new Gson().fromJson(response.body().get("successMessage"), String.class))) {
                    Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                hideProgress();
                // encodedSignature stays set after a failure, and tapping Done again re-encodes
                // the pad and resends.
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });


    }

    public void showProgress() {

        // Back can't dismiss this dialog, so every path through the callbacks must reach
        // hideProgress.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgress()
    {
        if(mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void getLastLocation() {
        // The fused client returns the cached last fix, which can be null even when the task
        // succeeds; that case and a failed task both fall to the warning branch.
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener((Executor) context, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            // Stored as "latitude,longitude" with no space, unlike the "lat, lng"
                            // form sent in end_latlng.
                            latlng=mLastLocation.getLatitude()+","+mLastLocation.getLongitude();

                            Log.v("Location",latlng+"--"+latlng);


                        } else {
                            Log.w("LOCATION NOT FOUND", "getLastLocation:exception", task.getException());

                        }
                    }
                });
    }

}
