/*
 * Shows one order's details during a delivery and optionally takes a photo before moving on to the
 * signature step. The order number, relation, payment fields, receipt and recipient name arrive as
 * arguments. The order number is used to look the order up in Realm for display. Tapping the
 * camera image checks the camera permission and starts a capture; the result is stored as a Base64
 * PNG. Tapping next packs the received values, plus the photo if one was taken, into the arguments
 * of a new FragmentSignature that replaces this fragment.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;

public class FragmentImage extends Fragment{

    TextView textViewAwb,textViewOrderId,textViewOrderType,textViewCollectedAmount,textViewNext,textViewDeliveredTo,textViewRelation;
    ImageView imageViewCamera;
    Realm realm;
    /**
     * Stays 0 when no arguments were supplied, and the Realm lookup then uses 0.
     */
    long awb_no;
    String receipt,bhim_payment,relation;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Null until a capture succeeds; next checks this to decide whether to pass an image.
     */
    String encodedImage = null;

    public FragmentImage() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
        textViewOrderId = (TextView) view.findViewById(R.id.textViewOrderId);
        textViewOrderType = (TextView) view.findViewById(R.id.textViewOrderType);
        textViewRelation = (TextView) view.findViewById(R.id.textViewRelation);
        textViewDeliveredTo = (TextView) view.findViewById(R.id.textViewDeliveredTo);
        textViewCollectedAmount = (TextView) view.findViewById(R.id.textViewCollectedAmount);
        imageViewCamera = (ImageView) view.findViewById(R.id.imageViewCamera);
        textViewNext = (TextView) view.findViewById(R.id.textViewNext);
        // Getting argument values to pass on to FragmentSignature
        Bundle bundle = this.getArguments();
        if(bundle!=null) {
            awb_no = bundle.getLong("awb");
            relation = bundle.getString("relation");
            bhim_payment = bundle.getString("bhim_payment");
            textViewRelation.setText(""+relation);
            textViewDeliveredTo.setText(bundle.getString("name"));
            receipt = bundle.getString("receipt");
        }
        try{
            realm = Realm.getDefaultInstance();
            // Get Details based on awb no
            OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no",awb_no).findFirst();
            textViewAwb.setText(""+ordersFromServer.getAwb_no());
            textViewOrderId.setText(""+ordersFromServer.getOrder_no());
            textViewOrderType.setText(""+ordersFromServer.getPayment_mode());
            textViewCollectedAmount.setText(""+ordersFromServer.getCod_amount());
        }catch(Exception e){
            e.printStackTrace();
        }
        // The order values have already been copied into text views, so the Realm is not needed
        // after this.
        realm.close();
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                }
                else {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Started from the activity, which hands the result with its request code
                    // unchanged to this fragment's onActivityResult.
                    getActivity().startActivityForResult(cameraIntent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("awb",awb_no);
                bundle.putString("relation",relation);
                bundle.putString("bhim_payment",bhim_payment);
                bundle.putString("receipt",receipt);
                // Passes on the name as currently displayed, which is the "name" argument if one
                // was received.
                bundle.putString("name",textViewDeliveredTo.getText().toString());
                if(encodedImage!=null) {
                    bundle.putString("encodedImage",encodedImage);
                }
                FragmentSignature fragmentSignature = new FragmentSignature();
                fragmentSignature.setArguments(bundle);
                FragmentManager fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.containerView, fragmentSignature);
                fragmentTransaction.commit();
            }
        });
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes and cancelled captures leave encodedImage and the preview unchanged.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // Without an output file in the capture intent, the camera app returns only a small
            // thumbnail bitmap under the "data" extra.
            Bitmap bitmap = (Bitmap) extras.get("data");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value of 20 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 20, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the encoded text. This string is what
            // FragmentSignature receives as "encodedImage".
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            // The preview is decoded from the same PNG bytes that were encoded.
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageViewCamera.setImageBitmap(bmp);
        }
    }
}
