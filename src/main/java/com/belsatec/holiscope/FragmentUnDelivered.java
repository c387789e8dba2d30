/*
 * Lets the user mark one order as undelivered, choosing the order by the "awb" long argument. It
 * fills a spinner with every ForwardReason from Realm and shows the order's AWB and order numbers.
 * On Done it writes status, reason, location from the default shared preferences, the current date
 * and time and an optional camera image into the matching OrdersFromServer row. A JSON array under
 * the "reasonCheck" preference lists the reason ids that need an expected delivery date; picking
 * one shows the date row and makes Done refuse to save until a date is chosen. After a save, the
 * confirmation dialog's OK button swaps in FragmentDashboard.
 */
package com.belsatec.holiscope;

import android.Manifest;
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
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentUnDelivered extends Fragment{
    ImageView imageViewCamera;
    EditText editTextExpectedDate;
    TextView textViewAwb, textViewDone, textViewOrderId;
    Context context;
    Activity activity;
    Spinner spinnerReason;
    /**
     * Holds the expected date picked in the dialog, which updateLabel formats. Field initializers
     * run in order, so mYear, mMonth and mDay copy its fields once when the fragment is built, and
     * the picker always opens on that day rather than on the last choice.
     */
    Calendar myCalendar = Calendar.getInstance();
    int mYear = myCalendar.get(Calendar.YEAR);
    int mMonth = myCalendar.get(Calendar.MONTH);
    int mDay = myCalendar.get(Calendar.DAY_OF_MONTH);
    LinearLayout layoutDeliveryDate;
    JSONArray jArray;
    /**
     * True while the selected reason's id appears in jArray; Done reads it to decide whether an
     * expected date is required and stored.
     */
    boolean checkVisibility;

    // initial values
    long awb_no;
    /**
     * Base64 text of the last captured photo, or null until one is taken; Done writes it only when
     * non-null, so otherwise the order's earlier image value is left as it was.
     */
    String encodedImage = null;
    // realm
    Realm realm;
    RealmQuery<ForwardReason> queryTotal;
    /**
     * Live results that the adapter and onItemSelected index by spinner position, so the Realm
     * that produced them has to stay open while the spinner is in use.
     */
    RealmResults<ForwardReason> totalReason;
    // reason adapter
    ReasonAdapter reasonAdapter;
    // for sharedpreference
    SharedPreferences mSharedPreference;
    /**
     * reasonCode is the id, as a string, of the reason last chosen in the spinner; lat and lng are
     * reread from preferences on each Done and are null when those keys are absent.
     */
    String lat, lng, reasonCode;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;

    public FragmentUnDelivered() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_undelivered, container, false);
        context=getContext();
        activity = getActivity();

        textViewAwb=(TextView)rootView.findViewById(R.id.textViewAwb);
        textViewOrderId=(TextView)rootView.findViewById(R.id.textViewOrderId);
        spinnerReason=(Spinner)rootView.findViewById(R.id.spinnerReason);
        layoutDeliveryDate=(LinearLayout)rootView.findViewById(R.id.layoutDeliveryDate);
        editTextExpectedDate=(EditText) rootView.findViewById(R.id.editTextExpectedDate);
        imageViewCamera=(ImageView)rootView.findViewById(R.id.imageViewCamera);
        textViewDone=(TextView)rootView.findViewById(R.id.textViewDone);

        // Opens a Realm and binds every ForwardReason row to the spinner; any exception is only
        // printed, which can leave the spinner without an adapter.
        try {
            realm = Realm.getDefaultInstance();
            queryTotal = realm.where(ForwardReason.class);
            totalReason = queryTotal.findAll();
            reasonAdapter = new ReasonAdapter(getContext(), totalReason);
            spinnerReason.setAdapter(reasonAdapter);
        }

        catch (Exception e){
            e.printStackTrace();
        }


        //get the values from bundle
        Bundle bundle = this.getArguments();
        // Without arguments awb_no keeps the long default 0, so the lookups below search for an
        // order whose awb_no is 0.
        if (bundle != null) {
            awb_no = bundle.getLong("awb");
        }

         //realm values
        try {
            realm = Realm.getDefaultInstance();
            // When no order matches, res is null, the first setText throws, the catch prints it
            // and both labels stay unset.
            OrdersFromServer res = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();

            textViewAwb.setText(res.getAwb_no() + "");
            textViewOrderId.setText(res.getOrder_no() + "");

        }

        catch (Exception e){
            e.printStackTrace();
        }
        realm.close();


        textViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a date-requiring reason, saving goes ahead only when the expected date text
                // is non-blank; otherwise a dialog asks for a date and nothing is written.
                if (checkVisibility){
                    if ((editTextExpectedDate.getText().toString()).trim().length()>0) {

                        final String currentDate, currentTime;
                        String dateFormat = "dd-MM-yyyy";
                        // The date is two-digit day, month and four-digit year joined by dashes,
                        // and the time uses a 12-hour clock with an AM/PM marker, both in the
                        // device's default locale.
                        SimpleDateFormat dateFormat1 = new SimpleDateFormat(dateFormat);
                        currentDate = dateFormat1.format(new Date());

                        //getting current time
                        Date date1 = new Date();
                        String dateFormat2 = "hh:mm a";
                        SimpleDateFormat dateFormat3 = new SimpleDateFormat(dateFormat2);
                        currentTime = dateFormat3.format(date1);

                        // location from sharedpreference
                        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                        lat = mSharedPreference.getString("lat", null);
                        lng = mSharedPreference.getString("lng", null);

                        // realm updates
                        realm = Realm.getDefaultInstance();
                        // The transaction opens before the lookup, so the null branch still
                        // commits before closing and no transaction is left open on the Realm.
                        realm.beginTransaction();
                        OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                        if (ordersFromServer == null) {
                            realm.commitTransaction();
                            realm.close();
                            return;
                        }
                        ordersFromServer.setStatus("UNDELIVERED");
                        ordersFromServer.setLat(lat);
                        ordersFromServer.setLng(lng);
                        ordersFromServer.setDate(currentDate);
                        ordersFromServer.setTime(currentTime);
                        ordersFromServer.setReason_code(reasonCode);
                        // Stores the field text in updateLabel's year/month/day form, which
                        // differs from the dd-MM-yyyy form used for the date field.
                        ordersFromServer.setDelivery_date(editTextExpectedDate.getText().toString());
                        if (encodedImage != null) {
                            ordersFromServer.setImage(encodedImage);
                        }
                        ordersFromServer.setServer("0");

                        // commit
                        realm.commitTransaction();
                        realm.close();

                        //alertBox
                        alertBox("Orders updated successfully");
                    }

                    else {
                        alertBoxDate("Please select Expected Date");
                    }
                }


                else {
                    // Same save as the branch above, but delivery_date is neither required nor
                    // written, so any value already on the order stays.
                    final String currentDate, currentTime;
                    String dateFormat = "dd-MM-yyyy";
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat(dateFormat);
                    currentDate = dateFormat1.format(new Date());

                    //getting current time
                    Date date1 = new Date();
                    String dateFormat2 = "hh:mm a";
                    SimpleDateFormat dateFormat3 = new SimpleDateFormat(dateFormat2);
                    currentTime = dateFormat3.format(date1);

                    // location from sharedpreference
                    mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                    lat = mSharedPreference.getString("lat", null);
                    lng = mSharedPreference.getString("lng", null);

                    // realm updates
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                    if (ordersFromServer == null) {
                        realm.commitTransaction();
                        realm.close();
                        return;
                    }
                    ordersFromServer.setStatus("UNDELIVERED");
                    ordersFromServer.setLat(lat);
                    ordersFromServer.setLng(lng);
                    ordersFromServer.setDate(currentDate);
                    ordersFromServer.setTime(currentTime);
                    ordersFromServer.setReason_code(reasonCode);
                    if (encodedImage != null) {
                        ordersFromServer.setImage(encodedImage);
                    }
                    ordersFromServer.setServer("0");

                    // commit
                    realm.commitTransaction();
                    realm.close();

                    //alertBox
                    alertBox("Orders updated successfully");
                }


            }
        });

        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When it is denied, only the permission is requested, and the user must tap again
                // after granting it to open the camera.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With no output file given, the camera app returns only a small thumbnail in
                    // the "data" extra, which onActivityResult reads.
                    getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        try {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            // Read as a JSON array of reason ids that need an expected date. A missing or
            // non-array value throws JSONException, and jArray keeps its previous value, null
            // when none was read, so no reason requires a date.
            String reasonCheck= mSharedPreference.getString("reasonCheck","");
            jArray=new JSONArray(reasonCheck);
        }

        catch (JSONException je){
            je.printStackTrace();
        }

        Log.v("Reason Check",""+jArray);

        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions match positions in totalReason, because the adapter was built
                // from that same result set.
                reasonCode = totalReason.get(i).getId().toString();
                checkVisibility = false;
                // The flag is reset first so a match from an earlier choice does not linger. For
                // example, with jArray ["3", 7] and a reason whose id is 7, the second entry's
                // toString is "7", so checkVisibility becomes true and the date row is shown.
                for(int j=0;jArray != null && j<jArray.length();j++){
                    try {
                        if(reasonCode.equals(jArray.get(j).toString())){
                            checkVisibility=true;
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                if(checkVisibility){
                    layoutDeliveryDate.setVisibility(View.VISIBLE);

                }
                else {
                    layoutDeliveryDate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        editTextExpectedDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked day is delivered to the date listener field below, not to this click
                // handler.
                DatePickerDialog picker = new DatePickerDialog(context,date,mYear,mMonth,mDay);
                // The minimum is one second before now, so today stays selectable while past days
                // are blocked.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                picker.show();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened for the reason list, which the spinner reads while shown.
        realm.close();
    }

    /**
     * Copies the picked day into myCalendar and refreshes the field. monthOfYear is zero-based, as
     * Calendar.MONTH is, so it is stored unchanged.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.YEAR, year);

            updateLabel();
        }

    };

    public  void  updateLabel() {
        // For example, year Y with monthOfYear 0 and dayOfMonth 5 yields "Y/01/05"; Locale.US
        // keeps the digits ASCII whatever the device locale is.
        String myFormat = "yyyy/MM/dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        editTextExpectedDate.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.v("image", "--->");

                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 20 is ignored. The Base64 text is kept for
                // saving, and the same bytes are decoded back to show the preview.
                photo.compress(Bitmap.CompressFormat.PNG, 20, b);
                byte[] byteArray = b.toByteArray();
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                imageViewCamera.setImageBitmap(decodedByte);
            }
        }
    }

    /**
     * Shows a non-cancelable message dialog from R.layout.alertbox. Its OK button dismisses it and
     * replaces the content of containerView with a new FragmentDashboard; both callers reach it
     * only after a committed save.
     */
    public void alertBox(String message) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alertbox, null);
        builder.setView(view);
        TextView textView = (TextView) view.findViewById(R.id.message);
        Button button = (Button) view.findViewById(R.id.button_ok);
        textView.setText(message);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new FragmentDashboard();
                // The cast requires the host activity to be an AppCompatActivity.
                android.support.v4.app.FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView, fragment);
                fragmentTransaction.commit();
            }

        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the same layout as alertBox, but OK only dismisses the dialog and leaves the user on
     * this form to pick a date.
     */
    public void alertBoxDate(String message) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alertbox, null);
        builder.setView(view);
        TextView textView = (TextView) view.findViewById(R.id.message);
        Button button = (Button) view.findViewById(R.id.button_ok);
        textView.setText(message);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }

        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
