/*
 * Collects up to three camera photos for an order that passed quality check and saves the order as
 * PICKED. onCreateView reads the "awb" argument and wires three image views, each launching the
 * camera with its own request code, plus a Done button. onActivityResult turns the returned bitmap
 * into PNG bytes, Base64-encodes them into the slot matching the request code, and shows a
 * preview. Done then writes status, location from SharedPreferences, date, time and any captured
 * images to the Realm order in one transaction. alertBox then leads back to FragmentDashboard.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentQcDone extends Fragment {

    TextView textViewAwb, textViewDone;
    ImageView imageViewCamera,  imageViewCamera1, imageViewCamera2;
    /**
     * Request codes tell onActivityResult which slot a result belongs to: 1888 is the first image,
     * 1800 is image1 and 1808 is image2. MY_CAMERA_REQUEST_CODE tags the permission request.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE1_ACTIVITY_REQUEST_CODE = 1800;
    private static final int CAPTURE_IMAGE2_ACTIVITY_REQUEST_CODE = 1808;
    /**
     * Base64 text of each captured photo. Each stays null until a capture for that slot returns
     * RESULT_OK, and a later capture for the same slot replaces it.
     */
    String encodedImage = null, encodedImage1 = null, encodedImage2 = null;
    /**
     * Order key from the "awb" argument; it is 0 when no arguments were set.
     */
    long awb_no;
    Realm realm;
    String lat, lng;
    SharedPreferences mSharedPreference;
    Context context;
    Activity activity;

    public FragmentQcDone() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_qc_done, container, false);
        // Kept for alertBox, which runs from a click handler after the view exists.
        context = this.getContext();
        activity = getActivity();
        textViewAwb = (TextView) v.findViewById(R.id.textViewAwb);
        imageViewCamera = (ImageView) v.findViewById(R.id.imageViewCamera);
        imageViewCamera1 = (ImageView) v.findViewById(R.id.imageViewCamera1);
        imageViewCamera2 = (ImageView) v.findViewById(R.id.imageViewCamera2);
        textViewDone = (TextView) v.findViewById(R.id.textViewDone);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            awb_no = bundle.getLong("awb");
            // The label is filled from the argument itself, not from the Realm order, so it shows
            // even if no such order exists.
            textViewAwb.setText("" + awb_no);
        }
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While CAMERA is denied, a tap only asks for the permission. The camera is not
                // launched afterwards, so the user must tap again once permission is granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture is started on the hosting activity, so the result arrives at the
                    // activity's onActivityResult. This fragment's onActivityResult sees it only
                    // when the activity passes it on.
                    getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });
        imageViewCamera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Same flow as the first image; request code 1800 routes the result to
                    // encodedImage1.
                    getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE1_ACTIVITY_REQUEST_CODE);
                }
            }
        });
        imageViewCamera2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                } else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Same flow again; request code 1808 routes the result to encodedImage2.
                    getActivity().startActivityForResult(cameraIntent, CAPTURE_IMAGE2_ACTIVITY_REQUEST_CODE);
                }
            }
        });
        textViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date is formatted day-month-year, and time on a 12-hour clock with an AM/PM
                // marker, both from the current device clock.
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Date date = new Date();
                String currentDate = dateFormat.format(date);
                Date curDate = new Date();
                DateFormat curTime = new SimpleDateFormat("hh:mm a");
                String cTime = curTime.format(curDate);
                // lat and lng are whatever was last saved under those keys. If the keys were never
                // stored, null is written to the order as is.
                mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
                lat = mSharedPreference.getString("lat", null);
                lng = mSharedPreference.getString("lng", null);
                realm = Realm.getDefaultInstance();
                // The lookup runs inside the transaction, so the read and every setter form one
                // write. An unknown awb commits the empty transaction, closes Realm and returns
                // without showing a dialog.
                realm.beginTransaction();
                OrdersFromServer curOrder = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                if (curOrder == null) {
                    realm.commitTransaction();
                    realm.close();
                    return;
                }
                // Marks the order PICKED and sets server to "0", the same value the QC-failed path
                // writes.
                curOrder.setStatus("PICKED");
                curOrder.setLat(lat);
                curOrder.setLng(lng);
                curOrder.setDate(currentDate);
                curOrder.setTime(cTime);
                curOrder.setServer("0");
                // A slot that was never captured stays null and does not touch its image field.
                if(encodedImage != null) {
                    curOrder.setImage(encodedImage);
                }
                if(encodedImage1 != null) {
                    curOrder.setImage1(encodedImage1);
                }
                if(encodedImage2 != null) {
                    curOrder.setImage2(encodedImage2);
                }
                realm.commitTransaction();
                realm.close();
                alertBox("Orders updated successfully");
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("Result Code", "--->" + requestCode);
        // Results are dispatched by request code: 1800 fills image1 and 1808 fills image2. Any
        // other code, including 1888, falls to the last branch and fills the first image.
        if (requestCode == CAPTURE_IMAGE1_ACTIVITY_REQUEST_CODE) {
            // A result code other than RESULT_OK, such as a cancelled capture, leaves that slot's
            // earlier image and preview unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // With no output location on the capture intent, the camera returns a small bitmap
                // under the "data" extra rather than a full-size file.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 20 does not change the bytes.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 20, out);
                byte[] byteArray = out.toByteArray();
                // Base64.DEFAULT breaks the output into lines. This text is exactly what Done
                // stores on the order.
                encodedImage1 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                // The preview is decoded from the same bytes that were encoded, so it shows what
                // will be saved.
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                imageViewCamera1.setImageBitmap(decodedBitmap);
            }
        }else if (requestCode == CAPTURE_IMAGE2_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 20, out);
                byte[] byteArray = out.toByteArray();
                encodedImage2 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                imageViewCamera2.setImageBitmap(decodedBitmap);
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 20, out);
                byte[] byteArray = out.toByteArray();
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                imageViewCamera.setImageBitmap(decodedBitmap);
            }
        }
    }

    /**
     * Shows a confirmation dialog built from the alertbox layout that cannot be cancelled. OK
     * dismisses it and replaces the container with FragmentDashboard using the custom animations.
     * It relies on the context and activity fields set in onCreateView.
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
