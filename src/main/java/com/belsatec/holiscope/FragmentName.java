/*
 * Handles one step of a delivery: it loads the order whose AWB came in the arguments, shows its
 * numbers, payment mode and amount, and hides the QR option unless an amount is due. Both buttons
 * first require a non-blank name. Next passes the AWB, relation, name and receipt on. QR Payment
 * posts a QR account request, shows a blocking progress dialog until Razorpay answers, and adds
 * the amount, short URL and account id to the same arguments. Every move replaces the screen in
 * the activity's container.
 */
package com.belsatec.holiscope;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Delivery step after the relation: shows the order for the "awb" argument and takes the
 * receiver's name, which is required, and a receipt number. Next goes on to the photo. For an
 * amount to collect, QR Payment instead creates a Razorpay QR account for that amount and opens
 * FragmentBhimPayment, which goes on to the photo once the account is paid.
 */
public class FragmentName extends Fragment {

    TextView textViewAwb, textViewOrderId, textViewOrderType, textViewAmount, textViewQrPayment, textViewNext;
    EditText editTextName, editTextReceipt;
    /**
     * Stays 0 when no arguments were given, and the lookup below then searches for AWB 0.
     */
    long awb_no;
    String relation;
    /**
     * Boxed, so it stays null when the order lookup fails, which also hides the QR option.
     */
    Double amount;
    ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_name, container, false);
        mProgressDialog = new ProgressDialog(getContext());
        textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
        textViewOrderId = (TextView) view.findViewById(R.id.textViewOrderId);
        textViewOrderType = (TextView) view.findViewById(R.id.textViewOrderType);
        textViewAmount = (TextView) view.findViewById(R.id.textViewAmount);
        editTextName = (EditText) view.findViewById(R.id.editTextName);
        editTextReceipt = (EditText) view.findViewById(R.id.editTextReceipt);
        textViewQrPayment = (TextView) view.findViewById(R.id.textViewQrPayment);
        textViewNext = (TextView) view.findViewById(R.id.textViewNext);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            awb_no = bundle.getLong("awb");
            relation = bundle.getString("relation");
        }
        try {
            // If no order matches, findFirst gives null and the first getter throws; the catch
            // leaves the views and the amount unset.
            OrdersFromServer ordersFromServer = Realm.getDefaultInstance().where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
            textViewAwb.setText("" + ordersFromServer.getAwb_no());
            textViewOrderId.setText("" + ordersFromServer.getOrder_no());
            textViewOrderType.setText("" + ordersFromServer.getPayment_mode());
            textViewAmount.setText("" + ordersFromServer.getCod_amount());
            amount = ordersFromServer.getCod_amount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only an amount to collect can be paid by QR.
        if (amount == null || amount <= 0) {
            textViewQrPayment.setVisibility(View.GONE);
        }

        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameGiven()) {
                    open(new FragmentImage(), arguments());
                }
            }
        });
        textViewQrPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameGiven()) {
                    createQrCode();
                }
            }
        });
        return view;
    }

    /**
     * Checks the trimmed name, so a name of only spaces is refused with a toast and neither button
     * moves on.
     */
    private boolean nameGiven() {
        if (TextUtils.isEmpty(editTextName.getText().toString().trim())) {
            Toast.makeText(getContext(), "Pls enter Name", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The name is trimmed, but the receipt is passed exactly as typed and may be empty.
     */
    private Bundle arguments() {
        Bundle bundle = new Bundle();
        bundle.putLong("awb", awb_no);
        bundle.putString("relation", relation);
        bundle.putString("name", editTextName.getText().toString().trim());
        bundle.putString("receipt", editTextReceipt.getText().toString());
        return bundle;
    }

    /**
     * The replacement is not added to the back stack, so Back does not return to this screen.
     */
    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.containerView, fragment);
        transaction.commit();
    }

    /**
     * Creates a QR account expecting the order's amount, in paise, and hands its QR image and id
     * to FragmentBhimPayment.
     */
    public void createQrCode() {
        showProgress();
        JsonArray types = new JsonArray();
        types.add("qr_code");
        JsonObject receivers = new JsonObject();
        receivers.add("types", types);
        JsonObject notes = new JsonObject();
        notes.addProperty("awb", awb_no);
        JsonObject body = new JsonObject();
        body.add("receivers", receivers);
        body.addProperty("description", "AWB " + awb_no);
        // The amount is sent in paise and rounded: 499.5 becomes 49950, and 12.345 becomes 1235.
        body.addProperty("amount_expected", Math.round(amount * 100));
        body.add("notes", notes);
        // For AWB 123 with 499.5 due, the body reads
        // {"receivers":{"types":["qr_code"]},"description":"AWB
        // 123","amount_expected":49950,"notes":{"awb":123}}.
        ApiUtils.getRazorpayService().getQrcode("Basic " + FragmentBhimPayment.generateBasicAuth(), body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                try {
                    // A failed request has no body, and that ends here too.
                    JSONObject account = new JSONObject(response.body().toString());
                    Bundle bundle = arguments();
                    // The amount goes on as text, such as "499.5", and the next screen gets the
                    // account's first receiver's short URL under "url" and its id under
                    // "reference".
                    bundle.putString("amount", "" + amount);
                    bundle.putString("url", account.getJSONArray("receivers").getJSONObject(0).getString("short_url"));
                    bundle.putString("reference", account.getString("id"));
                    open(new FragmentBhimPayment(), bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Pls try after some time", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(getContext(), "Pls try after some time", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        // Not cancelable, so the user cannot dismiss it and tap again while the request is in
        // flight; both callbacks hide it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
