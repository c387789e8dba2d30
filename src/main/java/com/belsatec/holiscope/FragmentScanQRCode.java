/*
 * Shows a scan screen that loads the saved user's pending codes from a remote API into a list,
 * lets the user fill a text field by camera scan or by typing, and posts that value back. On view
 * creation it reads "user_name" from default preferences and, if online, calls getQrCodeToApi,
 * which appends "To be Scan" entries to qrCodesList and builds the adapter. The camera icon checks
 * the camera permission and starts a ZXing scan; a result handed to onActivityResult lands in the
 * text field. Done calls sendQrCodeToApi, and on a "Success" status checkAwbExist marks the
 * matching list entry "Scanned", which relies on the adapter built by the load.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentScanQRCode extends Fragment {

    ImageView imageViewCamera;
    EditText editTextQrCode;
    RecyclerView recylerView;
    TextView textViewDone;

    /**
     * Shared by every instance and built once by getClient; later calls reuse it whatever base URL
     * they pass.
     */
    private static Retrofit retrofit;
    /**
     * Compared against the request code in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_PERMISSION = 20;
    /**
     * Request code passed with every camera permission request made here.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Created by getQrCodeToApi only when the server returns entries; checkAwbExist calls
     * notifyDataSetChanged on it.
     */
    QrRecylerAdapter qrRecylerAdapter;
    /**
     * Used only for its isInternetConnected check before each API call.
     */
    NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    ProgressDialog mProgressDialog;
    String username;

    /**
     * Backing list shared with the adapter; getQrCodeToApi appends to it without clearing, and
     * checkAwbExist changes entries in place.
     */
    List<QrCode> qrCodesList = new ArrayList<>();
    /**
     * Scratch reference reassigned for each entry built in the load loop.
     */
    QrCode qrCodes;

    SharedPreferences mSharedPreference;
    Context context;
    /**
     * Holds the Data array from the last load whose Status was "Success".
     */
    JSONArray jsonArrayCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_qrcode, container, false);

        // Captured once here and reused by the progress dialog and by the toasts in the response
        // callbacks.
        context = getContext();

        mProgressDialog = new ProgressDialog(context);

        mSharedPreference = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Null if no user name has been saved; it is sent as fecode in both requests.
        username = mSharedPreference.getString("user_name", null);

        imageViewCamera = (ImageView) view.findViewById(R.id.imageViewCamera);
        editTextQrCode = (EditText) view.findViewById(R.id.editTextQrCode);
        textViewDone = (TextView) view.findViewById(R.id.textViewDone);
        recylerView = (RecyclerView) view.findViewById(R.id.recylerView);


        recylerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list is loaded once per view creation and only with a connection; offline, no
        // request is made and no adapter is set.
        if (networkStateReceiver.isInternetConnected(context)) {
            getQrCodeToApi();
        } else {
            Toast.makeText(getContext(), "Pls connect to the Internet", Toast.LENGTH_SHORT).show();

        }
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the camera permission granted the scan starts at once; otherwise the
                // permission is requested through the host activity.
                if (checkPermission()) {
                    takePicture();
                } else {
                    Toast.makeText(getContext(), "Permission Failed", Toast.LENGTH_SHORT).show();
                    requestPermission();
                }
            }
        });

        textViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Posting needs a connection; offline the typed value stays in the field.
                if (networkStateReceiver.isInternetConnected(context)) {
                    sendQrCodeToApi();
                } else {
                    Toast.makeText(getContext(), "Pls connect to the Internet", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the scanner, so those
        // fall through untouched; null contents means nothing was scanned.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Log.v("Value of element--> ", data + "");

        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(getContext(), "No QR-Code Scanned", Toast.LENGTH_LONG).show();
            } else {
                // The scanned text only fills the field; nothing is sent until Done is tapped.
                editTextQrCode.setText(scanResult.getContents() + "");

            }
        }
    }


    private boolean checkPermission() {
        int res = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // Both branches issue the same request, so the rationale check does not change what
        // happens.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant starts the scan; a denial asks for the camera permission again with
        // PERMISSION_REQUEST_CODE.
        if (requestCode == REQUEST_WRITE_PERMISSION) {

            // An empty grantResults array, as from an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                takePicture();

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);

            }
        }
    }

    private void takePicture() {
        // The scan is launched against the host activity with orientation unlocked and a beep on a
        // successful read.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setPrompt("SCAN QR-CODE");
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Lazily builds the shared Retrofit client with a Gson converter, passing the base URL through
     * ApiUtils.url first. Only the first call's argument takes effect, since the cached client is
     * returned afterwards.
     */
    public static Retrofit getClient(String BASE_URL) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(ApiUtils.url(BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Posts fecode (the saved user name) and awbno (the edit text). The field is cleared on either
     * outcome, but a failed call or an error status leaves it as typed.
     */
    public void sendQrCodeToApi() {

        // The dialog is not cancelable, so the screen stays blocked until a callback calls
        // hideProgress.
        showProgress();

        Retrofit retrofit = FragmentScanQRCode
                .getClient("https://delivery-app.example/api/v2/");

        HoliscopeAPI service = retrofit
                .create(HoliscopeAPI.class);

        Log.v("url", "" + retrofit);

        // Body is {"fecode": user name, "awbno": current field text}; a null user name is added by
        // Gson as a JSON null.
        JsonObject object = new JsonObject();
        object.addProperty("fecode", username);
        object.addProperty("awbno", "" + editTextQrCode.getText().toString());


        Log.v("---", "" + object);

        Call<JsonObject> sendQrCodeToApi = service.sendQrCodeToApi(object);

        sendQrCodeToApi.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();

                // Retrofit gives a null body for error HTTP statuses; those go to onFailure, which
                // only hides the dialog, so the field keeps its text.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }

                String msg = null;

                try {

                    // The Gson body is re-serialized and parsed with org.json to read Status; a
                    // missing key leaves msg null, handled like any non-success status.
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    msg = jsonObject.getString("Status");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the exact string counts: {"Status":"Success"} marks the list entry, while
                // {"Status":"Failed"} or no Status goes to the else branch.
                if ("Success".equals(msg)) {

                    Toast.makeText(getContext(), "Awb scanned successfull", Toast.LENGTH_LONG).show();

                    // Must run before the field is cleared, because the value it matches is read
                    // from the field.
                    checkAwbExist(editTextQrCode.getText().toString());

                    editTextQrCode.setText("");

                } else {

                    // Any other status also clears the field, so a retry needs a new scan or
                    // retyping.
                    editTextQrCode.setText("");
                    Toast.makeText(getContext(), "AWB already scanned or not found", Toast.LENGTH_LONG).show();


                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Network errors and null bodies end here: the dialog is hidden, no message is
                // shown and the field keeps its text.
                hideProgress();
            }
        });
    }

    /**
     * Requests the codes for the saved user with body {"fecode": user name}, turns each Data entry
     * into a QrCode with status "To be Scan" appended to qrCodesList, then installs a new adapter
     * over the whole list.
     */
    public void getQrCodeToApi() {

        showProgress();

        Retrofit retrofit = FragmentScanQRCode
                .getClient("https://delivery-app.example/api/v2/");

        HoliscopeAPI service = retrofit
                .create(HoliscopeAPI.class);

        Log.v("url", "" + retrofit);

        JsonObject object = new JsonObject();
        object.addProperty("fecode", username);

        Log.v("---", "" + object);

        Call<JsonObject> getQrCodeToApi = service.getQrCodeToApi(object);

        getQrCodeToApi.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                hideProgress();

                // A null body is forwarded to onFailure, which shows the retry toast.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }

                Log.v("checking Response", response.body().toString() + "");

                String msg = null;

                // Declared outside the try so the Success branch can read Data; msg can only equal
                // "Success" if this parse succeeded, so it is non-null there.
                JSONObject jsonObject = null;

                try {

                    jsonObject = new JSONObject(response.body().toString());
                    msg = jsonObject.getString("Status");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if ("Success".equals(msg)) {

                    try {
                        // Data must be an array of objects each with an awbno string; a malformed
                        // entry throws, stops the loop and leaves earlier entries in the list with
                        // no adapter set.
                        jsonArrayCode = jsonObject.getJSONArray("Data");

                        if (jsonArrayCode.length() > 0) {

                            for (int i = 0; i < jsonArrayCode.length(); i++) {

                                JSONObject jsonObjectChild = jsonArrayCode.getJSONObject(i);

                                qrCodes = new QrCode();

                                qrCodes.setAwbNo(jsonObjectChild.getString("awbno"));
                                // Each loaded entry starts as "To be Scan"; checkAwbExist later
                                // changes matching ones to "Scanned".
                                qrCodes.setStatus("To be Scan");

                                qrCodesList.add(qrCodes);
                            }

                            // A new adapter is created on each successful load instead of
                            // refreshing the previous one.
                            qrRecylerAdapter = new QrRecylerAdapter(getActivity(), qrCodesList);
                            recylerView.setAdapter(qrRecylerAdapter);


                        } else {
                            // hideProgress already ran at the top of onResponse, so this call
                            // finds the dialog hidden and does nothing.
                            hideProgress();
                            Toast.makeText(context, "No Awb", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getContext(), "No Awb found", Toast.LENGTH_LONG).show();


                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                // Shown for network errors and for null bodies forwarded from onResponse.
                Toast.makeText(context, "Pls try after some time", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Linear scan comparing awbno with equals, so case and spaces must match; every match,
     * duplicates included, becomes "Scanned" and the adapter is notified once per match. Example:
     * entries A, B, A with Awb "A" change the first and third and notify twice.
     */
    public void checkAwbExist(String Awb) {

        for (int i = 0; i < qrCodesList.size(); i++) {

            QrCode qrCodeReturned = qrCodesList.get(i);

            if (qrCodeReturned.getAwbNo().equals(Awb)) {

                qrCodeReturned.setStatus("Scanned");

                qrRecylerAdapter.notifyDataSetChanged();

            }

        }
    }

    /**
     * Called at the start of both requests; the same dialog instance is reused, so overlapping
     * requests share one dialog that the first finishing callback hides.
     */
    public void showProgress() {

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }

    /**
     * The isShowing check lets this be called more than once per request without effect.
     */
    public void hideProgress() {

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


}
