/*
 * Shows a payment QR image and asks a payments API whether money has arrived before moving on to
 * the photo step. onCreateView reads the job and payment details from the arguments and starts
 * DownloadImage, which fetches the QR bitmap off the main thread and sets it as the image view's
 * background. Tapping next calls checkTransactionStatus, which sends a Basic authorization header
 * with the stored reference. When amount_paid is positive, it passes awb, name, relation and
 * receipt to FragmentImage in the same container.
 */
package com.belsatec.holiscope;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentBhimPayment extends Fragment {
    /**
     * These defaults apply only when there are no arguments; with arguments, orderId becomes the
     * awb number as text, e.g. awb 123 gives "123".
     */
    String orderId="996590";
    String amount="1.58";
    ImageView webView;
    TextView textViewNext;
    String name,relation,receipt;
    long awb_no;

    SharedPreferences mSharedPreference;
    String merchantName,merchantMobileno;
    /**
     * qrurl is the image address fetched by DownloadImage, and reference is the identifier checked
     * by checkTransactionStatus; both stay null without arguments.
     */
    String qrurl=null,reference=null;

    ProgressDialog mProgressDialog;
    /**
     * Shared by all instances: getClient builds it once and reuses it after that.
     */
    private static Retrofit retrofit = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bhim_payment,container,false);
        mSharedPreference= PreferenceManager.getDefaultSharedPreferences(getContext());
        merchantName=mSharedPreference.getString("user_name",null);
        // merchantMobileno simply copies the user_name value.
        merchantMobileno=merchantName;

         mProgressDialog=new ProgressDialog(getContext());

        webView=view.findViewById(R.id.webview);
        textViewNext=view.findViewById(R.id.textViewNext);


        Bundle bundle=getArguments();
        if (bundle!=null) {

            awb_no=bundle.getLong("awb");
            orderId=String.valueOf(bundle.getLong("awb"));
            amount=bundle.getString("amount");
            name=bundle.getString("name");
            relation=bundle.getString("relation");
            qrurl=bundle.getString("url");
            reference=bundle.getString("reference");
            receipt=bundle.getString("receipt");


            // Started only when arguments exist, so without them the image view keeps its layout
            // background.
            new DownloadImage().execute(qrurl);

        }


        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap queries the server again; no result is kept between checks.
                checkTransactionStatus();
            }
        });




        return view;
    }


    public static Retrofit getClient(String baseUrl) {
        // The first baseUrl wins: later calls with a different address still get the instance
        // built for the first one.
        if (retrofit==null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(ApiUtils.url(baseUrl))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    static String generateBasicAuth() {
        String auth = "YOUR_RAZORPAY_KEY_ID" + ":" + "YOUR_RAZORPAY_KEY_SECRET";
        byte[] data = auth.getBytes();

        // NO_WRAP keeps the encoded credentials on one line, as an Authorization header needs;
        // DEFAULT would add a trailing newline.
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64;
    }


    // check transaction status from server
    public void checkTransactionStatus(){
        showProgress();

        HoliscopeAPI apiService =
                getClient("https://api.razorpay.com/v1/").create(HoliscopeAPI.class);
        String basicAuth = generateBasicAuth();

        // The header value is the word Basic, a space, then the base64 of "id:secret" from
        // generateBasicAuth.
        String aa="Basic "+basicAuth;

        Call<JsonObject> call = apiService.checkTransactionStatus(aa,reference);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed before the isAdded check so the dialog never outlives a fragment that
                // was removed while the call was pending.
                hideProgress();
                // Returning when detached or after state was saved avoids a null context and stops
                // commit from throwing IllegalStateException.
                if (!isAdded() || isStateSaved()) {
                    return;
                }
                if (response.body() == null) {
                    // A null body goes through the same failure handling, with a null throwable
                    // that onFailure never reads.
                    onFailure(call, null);
                    return;
                }
                try {
                    JSONObject responseObject = new JSONObject(String.valueOf(response.body().toString()));
                    // Any positive amount_paid counts as paid, e.g. 1 or 500; a missing key throws
                    // JSONException and ends in the retry toast.
                    if(responseObject.getInt("amount_paid")>0) {
                        Log.v("Response", "" + response.body().toString());
                        Toast.makeText(getContext(), "Payment received.", Toast.LENGTH_SHORT).show();

                        Bundle bundle = new Bundle();
                        bundle.putLong("awb", awb_no);
                        bundle.putString("relation", relation);
                        bundle.putString("name", name);
                        // The next screen gets a fixed payment-mode label rather than the amount
                        // or reference.
                        bundle.putString("bhim_payment", "Qr Payment");
                        bundle.putString("receipt", receipt);


                        Fragment fragment = new FragmentImage();
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = ((AppCompatActivity) getActivity())
                                .getSupportFragmentManager().beginTransaction();
                        // Replaces this fragment without adding to the back stack, so back does
                        // not return to the QR screen.
                        ft.replace(R.id.containerView, fragment);
                        ft.commit();
                    } else{
                        Toast.makeText(getContext(), "Payment not received.", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Pls try after some time", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                // Once detached there is no context for a toast, so only the dialog is closed.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "Pls try after some time", Toast.LENGTH_SHORT).show();

            }
        });

    }

    public void showProgress() {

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

    public class DownloadImage extends AsyncTask<String, Integer, Drawable> {

        @Override
        protected Drawable doInBackground(String... arg0) {
            // Runs on a background thread and uses only the first URL argument.
            return downloadImage(arg0[0]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // Runs on the main thread, so the view can be updated here; a null result clears the
            // background.
            setImage(result);
        }

        private Drawable downloadImage(String _url) {
            // Read the QR image from the URL and decode it to a bitmap
            URL url;
            InputStream in;
            BufferedInputStream buf;
            try {
                // A null or malformed address throws here and, like read errors, is logged and
                // turns into a null drawable.
                url = new URL(_url);
                in = url.openStream();

                buf = new BufferedInputStream(in);
                // decodeStream returns null for data it cannot decode, and that null is passed on
                // to the drawable unchanged.
                Bitmap b = BitmapFactory.decodeStream(buf);
                if (in != null) {
                    in.close();
                }
                if (buf != null) {
                    buf.close();
                }
                Drawable d = new BitmapDrawable(b);

                return d;
            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
            }

            return null;
        }


    }

    private void setImage(Drawable result) {
        // The QR is set as the view's background rather than its image content, so the view's
        // scale type does not apply to it.
        webView.setBackgroundDrawable(result);
    }



}
