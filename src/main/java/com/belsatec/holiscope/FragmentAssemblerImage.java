/*
 * Shows one order's details, lets the assembler take a photo, and passes the order and photo on to
 * the signature screen. onCreateView fills the fields from the fragment arguments and wires the
 * camera and Next taps. onActivityResult turns a captured thumbnail into a Base64 PNG string,
 * keeps it in encodedImage and previews it. Next copies the arguments, adds encodedImage when a
 * photo exists, and replaces the screen with FragmentAssemblerSignature.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class FragmentAssemblerImage extends Fragment {

    /**
     * textViewNext acts as the button that moves on to the signature screen.
     */
    TextView textViewAwb, textViewOrderNo, textViewCustomerName, textViewAddress, textViewContact, textViewSku, textViewModel, textViewNext;

    Bundle bundle;

    ImageView imageViewCamera;

    /**
     * Matched in onActivityResult to pick out camera results.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;

    private static final int MY_CAMERA_REQUEST_CODE = 100;

    /**
     * encodedImage stays null until a photo is captured.
     */
    String relation, encodedImage = null;

    public FragmentAssemblerImage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_assembler_image, container, false);

        textViewAwb = (TextView) v.findViewById(R.id.textViewAwb);
        textViewOrderNo = (TextView) v.findViewById(R.id.textViewOrderNo);
        textViewCustomerName = (TextView) v.findViewById(R.id.textViewCustomerName);
        textViewAddress = (TextView) v.findViewById(R.id.textViewAddress);
        textViewContact = (TextView) v.findViewById(R.id.textViewContact);
        textViewSku = (TextView) v.findViewById(R.id.textViewSku);
        textViewModel = (TextView) v.findViewById(R.id.textViewModel);
        imageViewCamera = (ImageView) v.findViewById(R.id.imageViewCamera);
        textViewNext = (TextView) v.findViewById(R.id.textViewNext);

        bundle = getArguments();

        if (bundle != null){

            // A missing awb shows as "0", and a missing string shows as the text "null" because of
            // the concatenation.
            textViewAwb.setText(""+bundle.getLong("awb"));
            textViewOrderNo.setText("" + bundle.getString("orderNo"));
            textViewCustomerName.setText(""+bundle.getString("name"));
            textViewAddress.setText(""+bundle.getString("address"));
            textViewContact.setText(""+bundle.getString("contactNo"));
            textViewSku.setText(""+bundle.getString("sku"));
            textViewModel.setText(""+bundle.getString("model"));
        }

        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is denied, this tap only asks for it; the camera opens on a
                // later tap once permission is granted.
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_DENIED){
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CAMERA},MY_CAMERA_REQUEST_CODE);
                }else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Launched from the activity with request code 1888; its result is handled by
                    // onActivityResult below.
                    getActivity().startActivityForResult(cameraIntent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });

        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the received order fields, including orderId, which this screen does not
                // display.
                Bundle mBundle = new Bundle();
                mBundle.putLong("awb", bundle.getLong("awb"));
                mBundle.putString("orderNo", bundle.getString("orderNo"));
                mBundle.putString("orderId", bundle.getString("orderId"));
                mBundle.putString("name", bundle.getString("name"));
                mBundle.putString("address", bundle.getString("address"));
                mBundle.putString("contactNo", bundle.getString("contactNo"));
                mBundle.putString("sku", bundle.getString("sku"));
                mBundle.putString("model", bundle.getString("model"));

                // Without a photo the signature screen gets no encodedImage key at all.
                if (encodedImage!= null) {
                    mBundle.putString("encodedImage", encodedImage);
                }

                Fragment fragment = new FragmentAssemblerSignature();
                fragment.setArguments(mBundle);
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                // Not added to the back stack, so back does not return to this screen.
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored, so encodedImage and the preview
        // stay as they were.
        if (requestCode==CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode== Activity.RESULT_OK){
            // With no output URI set, ACTION_IMAGE_CAPTURE returns only a small thumbnail bitmap
            // under the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 20 has no effect.
            photo.compress(Bitmap.CompressFormat.PNG,20, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT wraps the output in line breaks, and the receiving screen gets the
            // string with them.
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            // The preview is decoded from the same bytes that were encoded, so it shows exactly
            // the image that will be sent.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageViewCamera.setImageBitmap(bitmap);
        }
    }
}
