/*
 * Records a failed pickup for one stored order, found by the key passed in the fragment arguments
 * under "awb". The reason spinner lists every stored ReverseReason, and choosing one sets
 * reasonCode and checkVisibility. checkVisibility is true when the reason's id appears in the JSON
 * array saved in preferences under "reasonCheck", and it decides whether an expected date is
 * required and shown. The done button copies the status, the location from preferences, the
 * current date and time, the reason, any photo from onActivityResult and, when required, the
 * expected date into the order in one Realm transaction. It then confirms with a dialog that leads
 * to the dashboard.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentNotPicked extends Fragment {

    TextView textViewDone,textViewAwb;
    EditText editTextExpectedDate;
    Spinner spinnerReason;
    ImageView imageViewCamera;
    Realm realm;
    RealmQuery<ReverseReason> queryReason;
    RealmResults<ReverseReason> totalReason;
    long awb_no;
    /**
     * After the permission prompt the camera does not open by itself; the click listener only
     * checks the permission again on the next tap.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Matched in onActivityResult, together with RESULT_OK, to recognise the camera's reply.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    /**
     * lat and lng are read from preferences only when saving; reasonCode holds the id, as text, of
     * the reason picked in the spinner.
     */
    String lat, lng,reasonCode;
    /**
     * Ids of the reasons that need an expected date; stays null when the preference is missing or
     * cannot be parsed.
     */
    JSONArray jArray;
    SharedPreferences mSharedPreference;
    Context context;
    Activity activity;
    ReverseReasonAdapter reasonAdapter;
    /**
     * Base64 text of the last photo taken here; while null, saving leaves the order's stored image
     * unchanged.
     */
    String encodedImage = null;
    /**
     * mYear, mMonth and mDay are read once, when the fragment is created, so the picker always
     * opens on that day rather than on the last date chosen.
     */
    Calendar myCalendar = Calendar.getInstance();
    int mYear = myCalendar.get(Calendar.YEAR);
    int mMonth = myCalendar.get(Calendar.MONTH);
    int mDay = myCalendar.get(Calendar.DAY_OF_MONTH);

    LinearLayout layoutDeliveryDate;

    /**
     * Writes the chosen day into myCalendar, then updateLabel shows it in the expected-date field.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.YEAR, year);
            updateLabel();
        }
    };

    /**
     * Set by the spinner listener on every selection and read by the done button; false until a
     * listed reason is picked.
     */
    boolean checkVisibility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_notpicked, container, false);

        context = getContext();
        activity = getActivity();

        textViewAwb = (TextView)view.findViewById(R.id.textViewAwb);
        spinnerReason = (Spinner)view.findViewById(R.id.spinnerReason);
        imageViewCamera = (ImageView) view.findViewById(R.id.imageViewCamera);
        layoutDeliveryDate = (LinearLayout)view.findViewById(R.id.layoutDeliveryDate);
        editTextExpectedDate = (EditText)view.findViewById(R.id.editTextExpectedDate);
        textViewDone = (TextView) view.findViewById(R.id.textViewDone);

        //Reason values
        try {
            // The adapter is built on these same results, so spinner positions and totalReason
            // indexes match.
            realm = Realm.getDefaultInstance();
            queryReason = realm.where(ReverseReason.class);
            totalReason = queryReason.findAll();
            reasonAdapter = new ReverseReasonAdapter(getContext(), totalReason);
            spinnerReason.setAdapter(reasonAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }
        //Getting values from the fragment arguments
        Bundle bundle1 = this.getArguments();
        // Without arguments awb_no keeps its default of 0, and the lookups below search for that
        // key.
        if (bundle1 != null) {
            awb_no = bundle1.getLong("awb");
        }

        //AWB
        try {
            realm = Realm.getDefaultInstance();
            // If no order matches, reading the key throws, the exception is caught, and the label
            // keeps its layout text.
            OrdersFromServer checkOrdersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
            textViewAwb.setText(""+checkOrdersFromServer.getAwb_no());
        }catch (Exception e){
            e.printStackTrace();
        }
        realm.close();

        //Done button
        textViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two branches write the same fields, except that only this one stores the
                // expected date.
                if (checkVisibility){
                    // A blank or whitespace-only date stops the save with a message and no
                    // database write.
                    if(editTextExpectedDate.getText().toString().trim().length()<=0){
                        alertBoxDate("Please select Expected Date");
                    }else {
                        //Current Date
                        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        // Day-month-year with dashes for the date, and a 12-hour clock with an
                        // AM/PM marker for the time.
                        String stringDate = dateFormat.format(new Date());
                        //Currect Time
                        @SuppressLint("SimpleDateFormat") DateFormat mTimeformat = new SimpleDateFormat("hh:mm a");
                        Date timeDate = new Date();
                        String stringTime = mTimeformat.format(timeDate);
                        //Getting values from Preference
                        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                        lat = mSharedPreference.getString("lat", null);
                        lng = mSharedPreference.getString("lng", null);
                        // The transaction is opened before the lookup so that every setter below
                        // runs inside it.
                        realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        OrdersFromServer upadateOrders = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                        if (upadateOrders == null) {
                            // Committing the empty transaction before closing keeps the instance
                            // from being closed mid-transaction when the order is missing.
                            realm.commitTransaction();
                            realm.close();
                            return;
                        }
                        upadateOrders.setStatus("NOTPICKED");
                        upadateOrders.setLat(lat);
                        upadateOrders.setLng(lng);
                        upadateOrders.setDate(stringDate);
                        upadateOrders.setTime(stringTime);
                        upadateOrders.setReason_code(reasonCode);
                        // Stored exactly as displayed, in the year/month/day pattern from
                        // updateLabel, unlike the day-month-year pattern used for setDate.
                        upadateOrders.setDelivery_date(editTextExpectedDate.getText().toString());
                        upadateOrders.setServer("0");
                        // Only a photo taken while this fragment was open replaces the stored
                        // image.
                        if (encodedImage != null){
                            upadateOrders.setImage(encodedImage);
                        }
                        realm.commitTransaction();
                        realm.close();
                        // Pressing OK in this dialog moves to the dashboard.
                        alertBox("Orders updated successfully");
                    }
                }else {
                    //Current Date
                    @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    // With no date required, any date still typed in the hidden field is ignored.
                    String stringDate = dateFormat.format(new Date());
                    //Currect Time
                    @SuppressLint("SimpleDateFormat") DateFormat mTimeformat = new SimpleDateFormat("hh:mm a");
                    Date timeDate = new Date();
                    String stringTime = mTimeformat.format(timeDate);
                    //Getting values from Preference
                    mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                    lat = mSharedPreference.getString("lat", null);
                    lng = mSharedPreference.getString("lng", null);
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    OrdersFromServer upadateOrders = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                    if (upadateOrders == null) {
                        realm.commitTransaction();
                        realm.close();
                        return;
                    }
                    upadateOrders.setStatus("NOTPICKED");
                    upadateOrders.setLat(lat);
                    upadateOrders.setLng(lng);
                    upadateOrders.setDate(stringDate);
                    upadateOrders.setTime(stringTime);
                    upadateOrders.setReason_code(reasonCode);
                    upadateOrders.setServer("0");
                    if (encodedImage != null){
                        upadateOrders.setImage(encodedImage);
                    }
                    realm.commitTransaction();
                    realm.close();
                    alertBox("Orders updated successfully");
                }
            }
        });

        //Image OnClick
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On denial this tap only asks for the permission, and a later tap opens the
                // camera.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Started from the activity, which hands the result with its request code
                    // unchanged to this fragment's onActivityResult.
                    getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        //Getting ReasonCheck values from Preferencies
        try {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            // The default of an empty string is not valid JSON, so a missing preference throws
            // here and jArray stays null.
            String reasonJson = mSharedPreference.getString("reasonCheck", "");
            jArray = new JSONArray(reasonJson);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.v("Reason Check",""+jArray);

        //OnItemSelected of reason Spinner
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes totalReason directly, which works because the adapter shows
                // those results in the same order.
                reasonCode = totalReason.get(position).getId().toString();
                checkVisibility = false;

                // jArray stays null when the stored reason list could not be parsed
                for (int i=0;jArray != null && i<jArray.length();i++){
                    try {
                        Log.d("Checking", reasonCode + "--" + jArray.get(i).toString());
                        // Both sides are compared as text, so the array may hold ids as numbers or
                        // strings: with reasonCode "3" and the array [2,3], item 1 becomes "3" and
                        // matches.
                        if (reasonCode.equals(jArray.get(i).toString())){
                            checkVisibility = true;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                // Hiding the date row leaves its text in place, but the save ignores it because
                // checkVisibility is false.
                if (checkVisibility){
                    //Visibility
                    layoutDeliveryDate.setVisibility(View.VISIBLE);
                }else {
                    //Visibility
                    layoutDeliveryDate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Edit Text onclick
        editTextExpectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog picker = new DatePickerDialog(context, date, mYear, mMonth,
                        mDay);
                // A minimum of one second before now keeps today selectable while blocking earlier
                // days.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                picker.show();
            }
        });

        return view;
    }

    //Update EditText Text
    public void updateLabel() {
        // Formats myCalendar as year/month/day; the US locale keeps the digits ASCII whatever the
        // device language.
        String myFormat = "yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editTextExpectedDate.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data1) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode ==   Activity.RESULT_OK) {
            // Without an output file, the camera app returns only a small thumbnail under the
            // "data" extra.
            final Bitmap bitmap = (Bitmap) data1.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value of 20.
            bitmap.compress(Bitmap.CompressFormat.PNG, 20, stream);

            byte[] byteArray = stream.toByteArray();

            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            // The preview is decoded from the same bytes that were encoded, so it shows exactly
            // what will be saved.
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageViewCamera.setImageBitmap(bmp);
        }
    }

    /**
     * A dialog that cannot be cancelled; its OK button replaces the main container with a new
     * dashboard fragment without adding to the back stack.
     */
    public void alertBox(String message){
        //Creating Alert Box
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = activity.getLayoutInflater().inflate(R.layout.alertbox, null);
        // this is set the view from XML inside AlertDialog
        alertDialogBuilder.setView(view);
        TextView textViewMessage = (TextView)view.findViewById(R.id.message);
        textViewMessage.setText(message);
        Button ok = (Button) view.findViewById(R.id.button_ok);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                FragmentDashboard fragementZero = new FragmentDashboard();
                FragmentTransaction fragmentTransaction = ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView, fragementZero);
                fragmentTransaction.commit();
            }
        });
        // disallow cancel of AlertDialog on click of back button and outside touch
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Same dialog layout, but OK only dismisses it, leaving the user on this form to pick a date.
     */
    public void alertBoxDate(String message){
        //Creating Alert Box
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        View view = activity.getLayoutInflater().inflate(R.layout.alertbox, null);
        // this is set the view from XML inside AlertDialog
        alertDialogBuilder.setView(view);
        TextView textViewMessage = (TextView)view.findViewById(R.id.message);
        textViewMessage.setText(message);
        Button ok = (Button) view.findViewById(R.id.button_ok);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // disallow cancel of AlertDialog on click of back button and outside touch
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
