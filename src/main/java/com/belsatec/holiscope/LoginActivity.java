/*
 * Runs the sign-in screen for a field user and loads that user's work data into local storage.
 * Permission, internet and GPS checks gate the login button. The last known location is fetched
 * asynchronously into lat and lng, and userLogin sends those values with the upper-cased code, the
 * password and the device ID. On a "Success" reply the code and role go into default shared
 * preferences, and five requests are queued: forward orders, reverse-pickup orders, a reason-check
 * list, forward reasons and reverse reasons. The order and reason replies are written to Realm.
 * The reverse-reason reply opens MainActivity and finishes this screen, and all the requests share
 * one progress dialog.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the permission-result callback so that the reply to the PERMISSION_ALL request comes
 * back to onRequestPermissionsResult.
 */
public class LoginActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    Button login;
    TextView error;
    EditText login_username,login_password;
    /**
     * Cached connectivity snapshots, refreshed in onCreate and on every focus change. The login
     * click reads these cached values rather than querying again.
     */
    boolean isInternetConnected,isGpsOn;
    /**
     * Used here only through its isInternetConnected and isGpsConnected queries.
     */
    NetworkStateReceiver networkStateReceiver =  new NetworkStateReceiver();
    /**
     * One dialog shared by every request; each request shows it and the first one to call
     * hideProgress removes it for all.
     */
    ProgressDialog mProgressDialog;
    /**
     * Reassigned to the default preferences by each fetch method before it reads user_name.
     */
    SharedPreferences mSharedPreference;
    /**
     * ANDROID_ID of the device, sent as device_id in the login body.
     */
    String deviceId;
    /**
     * Both context and activity hold this activity, for use inside anonymous listeners where this
     * means the listener.
     */
    Context context;
    Activity activity;
    /**
     * All six must be granted for checkPermission to pass. The order matters:
     * onRequestPermissionsResult reads index 1, which is ACCESS_FINE_LOCATION.
     */
    String[] permissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CALL_LOG
    };
    private static final int PERMISSION_ALL = 1;
    protected Location mLastLocation;
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * lat and lng are decimal strings from the last location and stay null until a lookup
     * succeeds. For example, a latitude of 12.5 becomes "12.5". versionCode ends up holding the
     * versionName of the last matching package.
     */
    String lat,lng,versionCode;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws. The bar is
        // then hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard closed when the screen opens, even though the username field
        // could take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mProgressDialog = new ProgressDialog(this);
        context = this;
        deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // Installs a VM policy built with no detections enabled, replacing whatever VM policy was
        // set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        login_username = (EditText)findViewById(R.id.username);
        login_password = (EditText)findViewById(R.id.password);
        error = (TextView) findViewById(R.id.error);
        login = (Button)findViewById(R.id.login_button);
        activity = this;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Snapshots taken once here; onWindowFocusChanged refreshes them later, including after
        // the user returns from a settings screen.
        isInternetConnected = networkStateReceiver.isInternetConnected(this);//update internet status
        isGpsOn = networkStateReceiver.isGpsConnected(this);//update gps status
        // If any one of the six is missing, all six are requested and the reply arrives in
        // onRequestPermissionsResult. Otherwise the location lookup can start now.
        if( !checkPermission(this, permissions) )
        {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);
        }
        else {
            getLastLocation();
        }
        // The checks run in a fixed order: permissions, then internet, then GPS, then both fields
        // non-empty. Only when all pass does userLogin run, and the first failing check shows its
        // message and stops there.
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(checkPermission(context,permissions))
                {
                    // Starts a fresh lookup on each tap. Its result arrives asynchronously, so the
                    // userLogin below may send the coordinates from an earlier lookup, or null if
                    // none has succeeded yet.
                    getLastLocation();
                    if(isInternetConnected)
                    {
                        if(isGpsOn)
                        {
                            error.setVisibility(View.GONE);//Hide the network error/showing error fields
                            // TextUtils.isEmpty only tests for length zero, so a code of spaces
                            // alone passes this check and is sent.
                            if(TextUtils.isEmpty(login_username.getText().toString())){
                                custom_toast_red("Pls enter Code");
                            }else if(TextUtils.isEmpty(login_password.getText().toString())){
                                custom_toast_red("Pls enter Password");
                            }else{
                                userLogin();
                            }

                        }
                        else
                        {
                            custom_toast_red("Pls connect to GPS !");
                            error.setText("Pls connect to GPS !");
                            error.setVisibility(View.VISIBLE);
                            showGpsAlert();
                        }
                    }
                    else
                    {
                        error.setText("Please Connect to the Internet");
                        error.setVisibility(View.VISIBLE);
                        custom_toast_red("Please Connect to the Internet");
                        showInternetAlert();
                    }
                }else
                {
                    // Asks again for the full set; the dialog's reply again goes to
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity,permissions,PERMISSION_ALL);
                }
            }
        });
        // Scans every installed package and logs the label and version of each whose package name
        // contains this app's package as a substring. A package such as the same name with a
        // ".debug" suffix also matches. If several match, versionCode keeps the last one seen.
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        String name;
        String label;
        String packageName;
        String version;
        for (int i = 0; i < list.size(); i++) {
            PackageInfo packageInfo = list.get(i);
            if((packageInfo.packageName).contains("com.belsatec.holiscope"))
            {
                name = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                packageName = packageInfo.packageName;
                version = packageInfo.versionName;
                versionCode = packageInfo.versionName;
                Log.i("VERSION",name+": "+label+": "+packageName+": "+version+": "+versionCode);
            }
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also when context
     * or permissions is null. Otherwise it stops at the first permission not granted. For example,
     * if only CAMERA is denied, it checks INTERNET, ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE
     * and WRITE_EXTERNAL_STORAGE, then returns false at CAMERA.
     */
    private boolean checkPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the PERMISSION_ALL request code is handled; any other code falls through with no
        // action.
        switch (requestCode)
        {
            case PERMISSION_ALL:
                // If request is cancelled, the result arrays are empty. Entry 1 is the location
                // permission, which the lookup needs.
                if (grantResults.length > 1 && grantResults[1]== PackageManager.PERMISSION_GRANTED)
                {
                    getLastLocation();
                }
                break;
        }
    }


    /**
     * Runs on both gaining and losing focus. The cached statuses update in either case, but the
     * error field and the alerts change only when focus is gained. Closing one of the alerts gives
     * focus back here, so the alert shows again while the condition remains.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        isInternetConnected = networkStateReceiver.isInternetConnected(this);//update internet status
        isGpsOn = networkStateReceiver.isGpsConnected(this);//update gps status
        if(hasFocus){
            error.setVisibility(View.GONE);//Hide the network error/showing error fields
            if(isInternetConnected){
                if(isGpsOn)
                {
                    error.setVisibility(View.GONE);
                }
                else
                {
                    error.setText("Pls connect to GPS !");
                    error.setVisibility(View.VISIBLE);
                    showGpsAlert();
                }
            }
            else
            {
                error.setText("Please Connect to the Internet");
                error.setVisibility(View.VISIBLE);
                showInternetAlert();
            }
        }
    }

    /**
     * Builds a toast from the green layout. The background is changed only when the text equals
     * "Loggedin Successfull" exactly, which is the string userLogin passes on success; any other
     * text keeps the layout's own background.
     */
    public void custom_toast_green(String error_message){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.mycustom_toast_green, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.error_from_server);
        if(error_message.equals("Loggedin Successfull")){
            text.setBackgroundColor(Color.parseColor("#42a961"));
        }
        text.setText(error_message);
        Toast toast = new Toast(this);
        // Places the toast at the bottom centre, raised 20 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }


    /**
     * Same steps as custom_toast_green, using the red layout and with no background change.
     */
    public void custom_toast_red(String error_message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.mycustom_toast_red, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.error_from_server);
        text.setText(error_message);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * The code is upper-cased before sending and saving, so "ab12" is sent and stored as "AB12".
     * The password is sent as typed. Retrofit on Android runs this callback on the main thread,
     * which the Realm and UI work in the later callbacks rely on.
     */
    public void userLogin(){

        showProgress();
        final String fecode = login_username.getText().toString().toUpperCase();
        String password = login_password.getText().toString();
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        JsonObject object = new JsonObject();
        object.addProperty("fecode", fecode);
        object.addProperty("password", password);
        // lat and lng may still be null here if no location lookup has succeeded.
        object.addProperty("lat", lat);
        object.addProperty("lng", lng);
        object.addProperty("device_id", deviceId);
        soService.getUserDetails(object).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.v("checkAuthentication", ""+response.body());
                JSONObject jsonObject;
                String responseReceived = null;
                try {
                    // On an error status the body is null, and String.valueOf turns it into the
                    // text "null". JSONObject rejects that text, so the catch below runs.
                    jsonObject = new JSONObject(String.valueOf(response.body()));
                    responseReceived = jsonObject.getString("Authentication");
                } catch (JSONException e) {
                    responseReceived = null;
                    jsonObject = null;
                    e.printStackTrace();
                }
                // The constant comes first because responseReceived is null when the body did not
                // parse, as when an error status leaves no body. Any value other than "Success",
                // including a missing key, counts as a failed login.
                if("Success".equals(responseReceived)){
                    hideProgress();
                    custom_toast_green("Loggedin Successfull");
                    SharedPreferences loginCred = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = loginCred.edit();
                    // Saved before the fetches below, because each of them reads user_name back
                    // from these same preferences to build its request.
                    editor.putString("user_name", fecode);
                    try {
                        // If role_id is missing, only that key is skipped; user_name is still
                        // saved by the commit below.
                        editor.putString("role_id", jsonObject.getString("role_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // commit writes synchronously, so the values are in place before the next five
                    // requests are queued.
                    editor.commit();
                    // These five requests run at the same time and their replies can arrive in any
                    // order. Each one calls showProgress, and the reverse-reason reply is the one
                    // that leaves this screen.
                    getFrwdOrdersFromApi();
                    getRvpOrdersFromApi();
                    getReasonCheck();
                    getForwardReason();//getting forward reasons
                    getReverseReason();//getting reverse reasons
                }else{
                    hideProgress();
                    // A wrong code or password, an unparsable body and a reply without the
                    // Authentication key all lead to this same alert.
                    alertBox("Wrong code or password");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                hideProgress();
                // Reached on a transport failure such as no connection or a timeout, not on an
                // HTTP error status; an error status goes to onResponse instead.
                Toast.makeText(getApplicationContext(),"Please Try After Some Time",Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showProgress(){
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        // Not cancelable, so the back key cannot dismiss it; only hideProgress or onDestroy
        // removes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * dismiss() takes the dialog's window away, and showProgress can show it again. All requests
     * share this one dialog, so the first to finish hides it for all.
     */
    public void hideProgress(){
        if(mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the dialog only if a request left it showing when the activity is destroyed.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.cancel();
        }
    }

    /**
     * Sends the stored user_name as fecode; it is null if nothing was saved. The reply is expected
     * to have a "Data" array of orders and a "runsheet" string.
     */
    public void getFrwdOrdersFromApi(){
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String code = mSharedPreference.getString("user_name",null);
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        JsonObject object = new JsonObject();
        object.addProperty("fecode", code);
        Call<JsonObject> call = soService.getFrwdOrdersFromApi(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    // An empty Data array leaves Realm unchanged and only shows a toast.
                    if(jsonArray.length() > 0)
                    {
                        // Opened on the main thread and closed after both branches below. The
                        // exception path does not reach that close.
                        Realm realm = Realm.getDefaultInstance();

                        OrdersFromServer orders_from_live_and_belsatec_returned_to_live;
                        // Looks for any stored order whose runsheet_no equals the reply's
                        // runsheet. A missing runsheet key throws and lands in the catch.
                        orders_from_live_and_belsatec_returned_to_live = realm.where(OrdersFromServer.class)
                                .equalTo("runsheet_no",jsonObject.getString("runsheet"))
                                        .findFirst();

                        // A new runsheet replaces all stored orders and call logs
                        if(orders_from_live_and_belsatec_returned_to_live == null)
                        {
                            // The orders and the call logs are deleted in two separate
                            // transactions.
                            RealmResults<OrdersFromServer> results_from_server_and_belsatec = realm.where(OrdersFromServer.class).findAll();
                            realm.beginTransaction();
                            results_from_server_and_belsatec.deleteAllFromRealm();
                            realm.commitTransaction();
                            RealmResults<CallLogs> results_from_callLogs = realm.where(CallLogs.class).findAll();
                            realm.beginTransaction();
                            results_from_callLogs.deleteAllFromRealm();
                            realm.commitTransaction();
                            // Orders are written one by one, and each one commits its own
                            // transaction.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonArrayData = jsonArray.getJSONObject(i);
                                OrdersFromServer orders;
                                // createObject with a primary-key value throws if that awb already
                                // exists, so each awb is looked up first. A duplicate within the
                                // same reply is then skipped, not rewritten.
                                orders = realm.where(OrdersFromServer.class)
                                        .equalTo("awb_no",jsonArrayData.getLong("awbno"))
                                        .findFirst();
                                if(orders == null)
                                {
                                    // Opens a transaction only if none is open, so each new order
                                    // gets its own begin and commit.
                                    if (!realm.isInTransaction()) {realm.beginTransaction();}
                                    Log.v("1",""+jsonArrayData);
                                    OrdersFromServer ord = realm.createObject(OrdersFromServer.class,jsonArrayData.getLong("awbno"));
                                    ord.setCopyAwb_no(""+jsonArrayData.getLong("awbno"));
                                    ord.setOrder_no(jsonArrayData.getJSONObject("jobData").getString("orderNo"));
                                    ord.setRunsheet_no(jsonArrayData.getString("runSheetNo"));
                                    ord.setCustomer_name(jsonArrayData.getJSONObject("jobData").getString("name"));
                                    // Address and city are joined with nothing between them, so
                                    // "Lane 4" and "Town" are stored as "Lane 4Town".
                                    ord.setCustomer_address(jsonArrayData.getJSONObject("jobData").getString("address") + jsonArrayData.getJSONObject("jobData").getString("city"));
                                    // get returns the raw value. An empty string leaves the
                                    // pincode unset. Otherwise getInt accepts a number or a
                                    // numeric string, and any other text throws into the catch.
                                    if(!jsonArrayData.getJSONObject("jobData").get("pincode").equals("")){
                                        ord.setPincode(jsonArrayData.getJSONObject("jobData").getInt("pincode"));
                                    }
                                    ord.setCustomer_mobile(jsonArrayData.getJSONObject("jobData").getString("contactNo"));
                                    ord.setContents( jsonArrayData.getJSONObject("jobData").getString("contents") );
                                    ord.setWeight( jsonArrayData.getJSONObject("jobData").getString("weight") );
                                    ord.setPayment_mode(jsonArrayData.getJSONObject("jobData").getString("paymentChoice"));
                                    // getDouble accepts a number or a numeric string; any other
                                    // text throws into the catch, dropping this order and stopping
                                    // the loop.
                                    ord.setCod_amount(jsonArrayData.getJSONObject("jobData").getDouble("collectableAmt"));
                                    ord.setJob_type( jsonArrayData.getString("jobType") );
                                    realm.commitTransaction();
                                    // Hides the shared dialog as soon as the first new order is
                                    // stored.
                                    hideProgress();
                                }
                            }
                        }else{
                            // Same runsheet as stored: only awbs not yet stored are added. Orders
                            // already in Realm keep their fields unchanged.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonArrayData = jsonArray.getJSONObject(i);
                                OrdersFromServer orders;
                                orders = realm.where(OrdersFromServer.class)
                                        .equalTo("awb_no",jsonArrayData.getLong("awbno"))
                                        .findFirst();
                                if(orders == null)
                                {
                                    if (!realm.isInTransaction()) {realm.beginTransaction();}
                                    Log.v("2",""+jsonArrayData);
                                    OrdersFromServer ord = realm.createObject(OrdersFromServer.class,jsonArrayData.getLong("awbno"));
                                    ord.setCopyAwb_no(""+jsonArrayData.getLong("awbno"));
                                    ord.setOrder_no(jsonArrayData.getJSONObject("jobData").getString("orderNo"));
                                    ord.setRunsheet_no(jsonArrayData.getString("runSheetNo"));
                                    ord.setCustomer_name(jsonArrayData.getJSONObject("jobData").getString("name"));
                                    ord.setCustomer_address(jsonArrayData.getJSONObject("jobData").getString("address") + jsonArrayData.getJSONObject("jobData").getString("city"));
                                    if(!jsonArrayData.getJSONObject("jobData").get("pincode").equals("")){
                                        ord.setPincode(jsonArrayData.getJSONObject("jobData").getInt("pincode"));
                                    }
                                    ord.setCustomer_mobile(jsonArrayData.getJSONObject("jobData").getString("contactNo"));
                                    ord.setContents( jsonArrayData.getJSONObject("jobData").getString("contents") );
                                    ord.setWeight( jsonArrayData.getJSONObject("jobData").getString("weight") );
                                    ord.setPayment_mode(jsonArrayData.getJSONObject("jobData").getString("paymentChoice"));
                                    ord.setCod_amount(jsonArrayData.getJSONObject("jobData").getDouble("collectableAmt"));
                                    ord.setJob_type( jsonArrayData.getString("jobType") );
                                    realm.commitTransaction();
                                    hideProgress();
                                }
                            }
                        }
                        realm.close();
                    }else{
                        hideProgress();
                        Toast.makeText(getApplicationContext(),"No orders for Delivery",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An order missing a field leaves its write transaction open: drop that order.
                    Realm realm = Realm.getDefaultInstance();
                    // On the same thread, getDefaultInstance returns the cached instance, so this
                    // check sees the transaction the try block left open. A JSONException thrown
                    // before any write, for example a missing Data key, finds no transaction open.
                    if (realm.isInTransaction()) {realm.cancelTransaction();}
                    realm.close();
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Follows the same steps as getFrwdOrdersFromApi, using the reverse-pickup endpoint and stored
     * fields. Both methods wipe every stored order when the runsheet is new. If both replies carry
     * the same new runsheet, the first to arrive clears and stores its orders, and the second then
     * finds the runsheet present and only adds its own.
     */
    public void getRvpOrdersFromApi(){
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String code = mSharedPreference.getString("user_name",null);
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        JsonObject object = new JsonObject();
        object.addProperty("fecode", code);
        Call<JsonObject> call = soService.getRvpOrdersFromApi(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    OrdersFromServer orders;
                    OrdersFromServer ord;
                    if(jsonArray.length() > 0)
                    {
                        Realm realm = Realm.getDefaultInstance();
                        OrdersFromServer orders_from_live_and_belsatec_returned_to_live;
                        orders_from_live_and_belsatec_returned_to_live = realm.where(OrdersFromServer.class)
                                .equalTo("runsheet_no",jsonObject.getString("runsheet"))
                                .findFirst();
                        // A new runsheet replaces all stored orders and call logs
                        if(orders_from_live_and_belsatec_returned_to_live == null)
                        {
                            RealmResults<OrdersFromServer> results_from_server = realm.where(OrdersFromServer.class).findAll();
                            realm.beginTransaction();
                            results_from_server.deleteAllFromRealm();
                            realm.commitTransaction();

                            RealmResults<CallLogs> results_from_callLogs = realm.where(CallLogs.class).findAll();
                            realm.beginTransaction();
                            results_from_callLogs.deleteAllFromRealm();
                            realm.commitTransaction();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonArrayData = jsonArray.getJSONObject(i);

                                orders = realm.where(OrdersFromServer.class)
                                        .equalTo("awb_no",jsonArrayData.getLong("awbno"))
                                        .findFirst();
                                if(orders == null)
                                {
                                    Log.v("3",""+jsonArrayData);
                                    if (!realm.isInTransaction()){realm.beginTransaction();}
                                    ord = realm.createObject(OrdersFromServer.class,jsonArrayData.getLong("awbno"));
                                    ord.setCopyAwb_no(""+jsonArrayData.getLong("awbno"));
                                    // Unlike the forward path, this one sets no order number,
                                    // pincode, weight, payment mode or collectable amount. The
                                    // address is stored without the city.
                                    ord.setRunsheet_no(jsonArrayData.getString("runSheetNo"));
                                    ord.setCustomer_name(jsonArrayData.getJSONObject("jobData").getString("name"));
                                    ord.setCustomer_address(jsonArrayData.getJSONObject("jobData").getString("address"));
                                    ord.setCustomer_mobile(jsonArrayData.getJSONObject("jobData").getString("contactNo"));
                                    ord.setContents( jsonArrayData.getJSONObject("jobData").getString("itemDescription") );
                                    ord.setJob_type( jsonArrayData.getString("jobType") );
                                    // qcData is stored as its text form through getString, even
                                    // when it is an object or an array.
                                    ord.setQc( jsonArrayData.getJSONObject("jobData").getString("qcData") );
                                    realm.commitTransaction();
                                    hideProgress();
                                }
                            }
                        }else{
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonArrayData = jsonArray.getJSONObject(i);
                                orders = realm.where(OrdersFromServer.class)
                                        .equalTo("awb_no",jsonArrayData.getLong("awbno"))
                                        .findFirst();
                                if(orders == null)
                                {
                                    Log.v("4",""+jsonArrayData);
                                    if (!realm.isInTransaction()){
                                        realm.beginTransaction();
                                    }
                                    ord = realm.createObject(OrdersFromServer.class,jsonArrayData.getLong("awbno"));
                                    ord.setCopyAwb_no(""+jsonArrayData.getLong("awbno"));
                                    ord.setRunsheet_no(jsonArrayData.getString("runSheetNo"));
                                    ord.setCustomer_name(jsonArrayData.getJSONObject("jobData").getString("name"));
                                    ord.setCustomer_address(jsonArrayData.getJSONObject("jobData").getString("address"));
                                    ord.setCustomer_mobile(jsonArrayData.getJSONObject("jobData").getString("contactNo"));
                                    ord.setContents( jsonArrayData.getJSONObject("jobData").getString("itemDescription") );
                                    ord.setJob_type( jsonArrayData.getString("jobType") );
                                    ord.setQc( jsonArrayData.getJSONObject("jobData").getString("qcData") );
                                    realm.commitTransaction();
                                    hideProgress();
                                }
                            }

                        }
                        realm.close();
                    }else{
                        hideProgress();
                        // An empty Data array leaves stored orders as they are.
                        Toast.makeText(getApplicationContext(),"No reverse Pickup",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An order missing a field leaves its write transaction open: drop that order.
                    Realm realm = Realm.getDefaultInstance();
                    if (realm.isInTransaction()) {realm.cancelTransaction();}
                    realm.close();
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {

                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The reply's "Data" object maps numeric keys to reason texts. For example, {"3":"Door
     * locked"} becomes a ForwardReason with id 3 and that text.
     */
    public void getForwardReason(){
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String code = mSharedPreference.getString("user_name",null);
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        JsonObject object = new JsonObject();
        object.addProperty("fecode", code);
        object.addProperty("type", "forward");
        Call<JsonObject> call = soService.getReason(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body())),
                            jsonObject2;
                    jsonObject2 = jsonObject.getJSONObject("Data");
                    Iterator<String> iterator = jsonObject2.keys();
                    Realm realm = Realm.getDefaultInstance();
                    while(iterator.hasNext()){
                        String key = iterator.next();

                        ForwardReason fReason;
                        fReason = realm.where(ForwardReason.class)
                                .equalTo("id", Integer.parseInt(key))
                                .findFirst();
                        if(fReason == null)
                        {
                            if (!realm.isInTransaction()){
                                realm.beginTransaction();
                            }
                            ForwardReason freason = realm.createObject(ForwardReason.class);
                            freason.setId(Integer.parseInt(key));
                            // A string value is stored as it is; any other value is stored as its
                            // JSON text.
                            freason.setReason(jsonObject2.get(key).toString());
                            realm.commitTransaction();
                        }

                    }
                    realm.close();
                    // Reached only after every key is processed; a JSONException goes to the
                    // catch, which also hides the dialog.
                    hideProgress();
                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Same reply shape as getForwardReason, but it first deletes every stored reverse reason.
     * Because of that, the lookup inside the loop only finds rows inserted earlier in this same
     * loop.
     */
    public void getReverseReason(){
        showProgress();
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String code = mSharedPreference.getString("user_name",null);
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        JsonObject object = new JsonObject();
        object.addProperty("fecode", code);
        object.addProperty("type", "reverse");
        Call<JsonObject> call = soService.getReason(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response.body())),
                            jsonObject2;
                    jsonObject2 = jsonObject.getJSONObject("Data");
                    Iterator<String> iterator = jsonObject2.keys();
                    Realm realm = Realm.getDefaultInstance();

                    RealmResults<ReverseReason> results = realm.where(ReverseReason.class).findAll();
                    realm.beginTransaction();
                    results.deleteAllFromRealm();
                    realm.commitTransaction();

                    while(iterator.hasNext()){
                        String key = iterator.next();

                        ReverseReason rReason;
                        rReason = realm.where(ReverseReason.class)
                                .equalTo("id", Integer.parseInt(key))
                                .findFirst();
                        if(rReason == null)
                        {
                            if (!realm.isInTransaction()){
                                realm.beginTransaction();
                            }
                            ReverseReason reverseReason = realm.createObject(ReverseReason.class);
                            reverseReason.setId(Integer.parseInt(key));
                            reverseReason.setReason(jsonObject2.get(key).toString());
                            realm.commitTransaction();
                        }
                    }
                    realm.close();
                    hideProgress();
                    // Reached only on a parsable reply. It opens the main screen with the custom
                    // animation and then finishes this screen, whatever the state of the other
                    // four requests at that moment.
                    Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
                    finish();
                } catch (JSONException e) {
                    // A reply that does not parse keeps the user on the login screen with the
                    // dialog hidden.
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Takes no user code. It saves the reply's Data array as JSON text under "reasonCheck" in
     * default preferences, for example "[...]". On success it leaves the progress dialog for the
     * other requests to hide.
     */
    public void getReasonCheck(){
        showProgress();
        HoliscopeAPI soService;
        soService = ApiUtils.getSOService();
        Call<JsonObject> call = soService.getReasonCheck();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JSONObject jsonObject_reasonCheck;
                JSONArray jsonArray_reasonCheck;
                String allReasonsToSaveInSharedPreference;
                try {
                    jsonObject_reasonCheck = new JSONObject(String.valueOf(response.body()));
                    jsonArray_reasonCheck = jsonObject_reasonCheck.getJSONArray("Data");
                    allReasonsToSaveInSharedPreference = jsonArray_reasonCheck.toString();
                    Log.v("REASONCHECK",""+allReasonsToSaveInSharedPreference);
                    SharedPreferences mSharedPreference_ReasonCheck = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = mSharedPreference_ReasonCheck.edit();
                    editor.putString("reasonCheck",allReasonsToSaveInSharedPreference);
                    // commit writes synchronously, so the saved text is in place before this
                    // callback returns.
                    editor.commit();
                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The positive button opens the system location settings and Cancel does nothing. Returning
     * from settings gives focus back, and onWindowFocusChanged checks GPS again.
     */
    private void showGpsAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i){
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * The positive button opens the data roaming settings screen. As with the GPS alert, coming
     * back triggers a fresh check in onWindowFocusChanged.
     */
    private void showInternetAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Internet")
                .setMessage("Your Internet Settings is set to 'Off'.\nPlease Enable Internet to use this app")
                .setPositiveButton("Internet Settings", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                });
        builder.show();
    }
    /**
     * Shows msg in the custom alertbox layout. The dialog is not cancelable, so only the OK button
     * closes it.
     */
    public void alertBox(String msg){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alertbox, null);
        dialogBuilder.setView(dialogView);
        TextView text = (TextView) dialogView.findViewById(R.id.message);
        text.setText(msg);
        Button button1 = (Button) dialogView.findViewById(R.id.button_ok);
        final AlertDialog b = dialogBuilder.create();
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { b.dismiss(); }
        });
        b.setCancelable(false);
        b.show();
    }

    /**
     * Callers reach this only after checkPermission passes or after the location permission is
     * granted. The listener is tied to this activity, so the Tasks API removes it when the
     * activity stops.
     */
    private void getLastLocation()
    {
        mFusedLocationClient.getLastLocation().addOnCompleteListener(this,
                new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task)
                    {
                        // The task can succeed with a null result when the device has no cached
                        // fix. In that case, and on failure, lat and lng keep their earlier
                        // values.
                        if (task.isSuccessful() && task.getResult() != null)
                        {
                            mLastLocation = task.getResult();
                            lat = ""+mLastLocation.getLatitude();
                            lng = ""+mLastLocation.getLongitude();
                            Log.v("Location",lat+"--"+lng);
                        }
                        else
                        {
                            Log.w("LOCATION NOT FOUND", "getLastLocation:exception", task.getException());
                        }
                    }
                });
    }

}
