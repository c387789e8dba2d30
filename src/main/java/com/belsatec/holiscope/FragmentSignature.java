/*
 * Final step of a delivery: shows an order's details from the local Realm store, captures a
 * signature on a pad and, on Done, writes the delivery outcome into the stored order record.
 * Arguments supply the order key "awb", the receiver's relation and name, an optional encoded
 * image and two extra strings; onCreateView looks the order up by that key to fill the summary.
 * Done encodes the signature as Base64 PNG, stamps date, time and saved lat/lng, updates the
 * record in one write transaction, then shows a dialog whose OK button replaces this screen with
 * FragmentDashboard.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentSignature extends Fragment {

    Context context;
    Activity activity;
    Realm realm;
    SharedPreferences mSharedPreference;

    /**
     * Order key; stays 0 when no arguments were passed, so both lookups then search for awb_no 0.
     */
    long awb_no;

    String relation, lat, lng, bhim_payment, receipt;
    /**
     * Null unless the caller passed one; only a non-null value overwrites the record's image.
     */
    String encodedImage = null;

    /**
     * Rebuilt from the current pad bitmap on each Done tap.
     */
    String encodedSignature = null;

    TextView textViewAwb, textViewOrderId, textViewOrderType, textViewCollectedAmount, textViewRelation,
            textViewDeliveredTo;

    SignaturePad signaturePad;
    TextView textViewClear, textViewDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature, container, false);

        context = getContext();
        activity = getActivity();

        textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
        textViewOrderId = (TextView) view.findViewById(R.id.textViewOrderId);
        textViewOrderType = (TextView) view.findViewById(R.id.textViewOrderType);
        textViewRelation = (TextView) view.findViewById(R.id.textViewRelation);
        textViewDeliveredTo = (TextView) view.findViewById(R.id.textViewDeliveredTo);

        textViewCollectedAmount = (TextView) view.findViewById(R.id.textViewCollectedAmount);

        signaturePad = (SignaturePad) view.findViewById(R.id.signaturePad);

        textViewClear = (TextView) view.findViewById(R.id.textViewClear);
        textViewDone = (TextView) view.findViewById(R.id.textViewDone);

        Bundle bundle = this.getArguments();

        // Without arguments, relation, bhim_payment and receipt stay null and the relation and
        // name views keep their layout text.
        if (bundle != null) {
            awb_no = bundle.getLong("awb");
            relation = bundle.getString("relation");

            textViewRelation.setText("" + relation);
            textViewDeliveredTo.setText(bundle.getString("name"));

            encodedImage = bundle.getString("encodedImage");

            bhim_payment = bundle.getString("bhim_payment");


            receipt = bundle.getString("receipt");

        }
        // Any failure while reading is printed and leaves the summary views unfilled; with no
        // order for the key, findFirst returns null and the first getter use throws.
        try {

            realm = Realm.getDefaultInstance();

            OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();

            Log.v("Reasons", ordersFromServer.getOrder_no());

            textViewAwb.setText(ordersFromServer.getAwb_no() + "");

            textViewOrderId.setText(ordersFromServer.getOrder_no() + "");

            textViewOrderType.setText(ordersFromServer.getPayment_mode() + "");

            textViewCollectedAmount.setText(ordersFromServer.getCod_amount() + "");


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Safe to close right after reading because the text views hold string copies, not live
        // Realm objects.
        realm.close();

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {

                Log.v("SIGNATURE", "" + signaturePad.getSignatureBitmap());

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


                Bitmap signature = signaturePad.getSignatureBitmap();

                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 20 does not change the output.
                signature.compress(Bitmap.CompressFormat.PNG, 20, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                // Base64.DEFAULT inserts line breaks, so the stored string contains newlines.
                encodedSignature = Base64.encodeToString(byteArray, Base64.DEFAULT);

                Log.v("SIGNATURE", encodedSignature);
                // Date is day-month-year with dashes and time is 12-hour hours:minutes with an
                // AM/PM marker, both in the device's default locale and time zone.
                String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

                Date currentTime = new Date();

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                String time = sdf.format(currentTime);


                mSharedPreference = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // Both are null when no location was saved, and are then stored as null.
                lat = mSharedPreference.getString("lat", null);
                lng = mSharedPreference.getString("lng", null);

                realm = Realm.getDefaultInstance();

                // The lookup happens inside the transaction so the returned object can be modified
                // directly.
                realm.beginTransaction();

                OrdersFromServer ordersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
                // No matching order: the empty transaction is committed and the instance closed so
                // no write stays open; no dialog is shown.
                if (ordersFromServer == null) {
                    realm.commitTransaction();
                    realm.close();
                    return;
                }
                ordersFromServer.setStatus("DELIVERED");
                ordersFromServer.setOrder_received_by(relation);
                ordersFromServer.setOrder_received_by_name(textViewDeliveredTo.getText().toString());
                // The collected amount is parsed back from the text view, which holds the stored
                // cod_amount as text.
                ordersFromServer.setCod_amount_collected(Double.valueOf(textViewCollectedAmount.getText().toString()));
                ordersFromServer.setLat(lat);
                ordersFromServer.setLng(lng);
                ordersFromServer.setDate(date);
                ordersFromServer.setTime(time);
                // Server, battery and both extra images are reset on each save.
                ordersFromServer.setServer("0");

                // bhim_payment and receipt are stored as given, null included, in the track_halt
                // and track_km fields.
                ordersFromServer.setTrack_halt(bhim_payment);
                ordersFromServer.setTrack_km(receipt);

                ordersFromServer.setBattery(null);
                ordersFromServer.setImage1(null);
                ordersFromServer.setImage2(null);

                // Without a new image the record keeps the image it already had.
                if (encodedImage != null) {
                    ordersFromServer.setImage(encodedImage);
                }

                ordersFromServer.setSignature(encodedSignature);

                realm.commitTransaction();
                realm.close();

                // Reached only after a successful commit; the dialog's OK button is the only way
                // forward.
                alertBox("Orders updated successfully");


            }
        });


        return view;
    }

    /**
     * Shows a non-cancelable dialog from the alertbox layout with the given message; OK dismisses
     * it and replaces containerView's contents with a new FragmentDashboard, without adding to the
     * back stack.
     */
    public void alertBox(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View mView = activity.getLayoutInflater().inflate(R.layout.alertbox, null);
        builder.setView(mView);
        TextView textViewMessage = (TextView) mView.findViewById(R.id.message);
        textViewMessage.setText(message);

        Button buttonOk = (Button) mView.findViewById(R.id.button_ok);

        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();

                FragmentDashboard fragmentDashboard = new FragmentDashboard();

                // setCustomAnimations must come before replace for the animations to apply to it.
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                fragmentTransaction.replace(R.id.containerView, fragmentDashboard);
                fragmentTransaction.commit();

            }
        });

        alertDialog.setCancelable(false);

        alertDialog.show();
    }
}
