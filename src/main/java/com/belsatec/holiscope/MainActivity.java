/*
 * Runs the main screen: a navigation drawer whose visible items depend on the stored role, each
 * tap swapping a fragment into the container view. It keeps a Realm store of orders and call logs
 * in step with a server. pushOrders and pushCalls send each record flagged "0" or "2" in its own
 * request and reflag it from the reply. getFrwdOrdersFromApi and getRvpOrdersFromApi merge fetched
 * jobs, first wiping accepted records when the runsheet is new. Server calls share the username
 * read in onCreate and one progress dialog; logout sends the last known location and device id,
 * then clears preferences, and each resume checks the store page for a newer version.
 */
package com.belsatec.holiscope;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the drawer's item listener in onCreate, so each drawer tap reaches
 * onNavigationItemSelected and then displaySelectedScreen.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawer;
    TextView toolbar_title,user_name;
    NavigationView navigationView;
    View header;
    /**
     * Default shared preferences: read for user_name, role_id and the stored lat and lng, and
     * wholly cleared on a successful logout.
     */
    SharedPreferences mSharedPreference;
    SearchView searchView;
    Menu menu;
    TextView textViewLogout;
    Context context;
    /**
     * One dialog shared by every network step; hideProgress from any of them dismisses it,
     * whichever method called showProgress.
     */
    ProgressDialog mProgressDialog;
    Dialog dialog;
    /**
     * Client for the fused location provider, queried by getLastLocation each time the drawer
     * starts settling while not fully open.
     */
    FusedLocationProviderClient mFusedLocationClient;
    NotificationManager notificationManager;

    int notifier_counter =0;
    /**
     * username is sent as the fecode of every server request; lat and lng hold the last fix as
     * text and feed makeLogout; latestVersion is written by the background page fetch and read on
     * the main thread after it.
     */
    String role_id, username, latestVersion, currentVersion, lat, lng ;
    /**
     * The device's ANDROID_ID, read once in onCreate and sent only with the logout request.
     */
    String deviceId;


    /**
     * Last fix from getLastLocation; it stays null until a lookup returns a location.
     */
    protected Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        toolbar_title =  findViewById(R.id.toolbar_title);
        searchView =  findViewById(R.id.searchView);
        // Created before any sync can run, since showProgress and hideProgress use it without a
        // null check.
        mProgressDialog = new ProgressDialog(this);
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        setSupportActionBar(toolbar);
        toolbar_title.setText("Holiscope");
        toolbar_title.setTextColor(Color.parseColor("#46b653"));
        toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        drawer =  findViewById(R.id.drawerLayout);
        // Anonymous toggle: besides wiring the drawer icon, it refreshes the cash counter and the
        // location whenever the drawer begins to settle.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {


                @Override
                public void onDrawerStateChanged(int newState) {

                    // isDrawerOpen reports true only once the drawer is fully open, so this check
                    // passes when settling starts from a drawer that is not fully open, which
                    // covers opening it.
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        if (!isNavDrawerOpen()) {
                            // A Realm instance per event, closed right after the sum, since the
                            // sum is a plain Number and needs no live results.
                            Realm realm = Realm.getDefaultInstance();
                            RealmResults<OrdersFromServer> results = realm.where(OrdersFromServer.class).
                                    equalTo("status", "DELIVERED")
                                    .findAll();

                            // Sums cod_amount_collected over DELIVERED orders only; longValue
                            // drops any fraction, so collected values 150.75 and 99.50 give 250.25
                            // and show as 250. No delivered orders give 0.
                            long sum = results.sum("cod_amount_collected").longValue();
                            realm.close();
                            setMenuCounter(R.id.cashCollected, sum);
                            // Asynchronous: lat and lng change only when the task completes, so a
                            // logout right after may still use the older values.
                            getLastLocation();

                        }
                        // Runs on each settling event, opening or closing, so the options menu is
                        // rebuilt every time.
                        invalidateOptionsMenu();
                    }
                }

        };


        // setDrawerListener holds a single listener; setting another one later through this call
        // would replace the toggle and its counter refresh.
        drawer.setDrawerListener(toggle);
        // Matches the icon to the drawer's current open state.
        toggle.syncState();

        navigationView =  findViewById(R.id.navigation);
        // The header is inflated in code; index 0 below reads the first header, which is this one
        // unless the layout declares its own.
        navigationView.inflateHeaderView(R.layout.nav_header_main);
        navigationView.setNavigationItemSelectedListener(this);
        header = navigationView.getHeaderView(0);

        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

        user_name = header.findViewById(R.id.profile_name);
        // Both values are read once; role_id must be stored before this screen opens, because the
        // role checks below call equals on it and a null would throw.
        username = mSharedPreference.getString("user_name", null);
        role_id = mSharedPreference.getString("role_id", null);
        // A missing user_name gives null here, which shows as empty text.
        user_name.setText(username);
        context = this;
        textViewLogout =  header.findViewById(R.id.logout);
        // Logout first queues the pending order and call pushes, then the logout request; replies
        // are not awaited, so logout can succeed and clear preferences before the push replies
        // come back.
        textViewLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline taps only show a toast; nothing is pushed or cleared.
                if(isInternetOn()){
                    pushOrders();
                    pushCalls();
                    makeLogout();
                }
                else {
                    Toast.makeText(getApplicationContext(),"Pls connect to Internet",Toast.LENGTH_SHORT).show();
                }
            }
        });

        menu = navigationView.getMenu();

        // Role "7" shows the six assembler items; any other role shows the nine delivery items.
        // Items are only made visible here, never hidden, so anything else keeps its visibility
        // from the menu resource.
        if(role_id.equals("7")){
            menu.findItem(R.id.assemblerdashboard).setVisible(true);
            menu.findItem(R.id.assemblerassignedorder).setVisible(true);
            menu.findItem(R.id.assemblerpendingorder).setVisible(true);
            menu.findItem(R.id.assemblerongoingorder).setVisible(true);
            menu.findItem(R.id.assemblercompletedorder).setVisible(true);
            menu.findItem(R.id.assemblercancelledorder).setVisible(true);
        }
        else {
            menu.findItem(R.id.dashboard).setVisible(true);
            menu.findItem(R.id.totalJobs).setVisible(true);
            menu.findItem(R.id.successJobs).setVisible(true);
            menu.findItem(R.id.pendingJobs).setVisible(true);
            menu.findItem(R.id.failedJobs).setVisible(true);
            menu.findItem(R.id.map).setVisible(true);
            menu.findItem(R.id.syncJobs).setVisible(true);
            menu.findItem(R.id.cashCollected).setVisible(true);
            menu.findItem(R.id.qrScanner).setVisible(true);

        }

        // The same role test picks the first screen, so each role opens on its own dashboard.
        if(role_id.equals("7")){
            displaySelectedScreen(R.id.assemblerdashboard);
        }else {
            displaySelectedScreen(R.id.dashboard);
        }
        //Check the Play Store for a newer version
        getCurrentVersion();

    }



    /**
     * The item must have a TextView action view, or the cast fails; the label is the Rs string
     * resource with the count appended, as in that prefix followed by 250.
     */
    private void setMenuCounter(@IdRes int itemId,long count) {
        TextView view = (TextView) navigationView.getMenu().findItem(itemId).getActionView();
        view.setText(getString(R.string.Rs) + count);
    }

    /**
     * Null-checked so it can be called before onCreate has assigned the drawer; only the
     * start-edge drawer is checked.
     */
    protected boolean isNavDrawerOpen() {
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private void displaySelectedScreen(int itemId) {

        //creating fragment object
        Fragment fragment = null;

        //initializing the fragment object which is selected
        switch (itemId) {
            case R.id.dashboard:
                fragment = new FragmentDashboard();
                break;

            case R.id.totalJobs:
                fragment = new FragmentTotalJobs();
                break;

            case R.id.successJobs:
                fragment = new FragmentSuccessJobs();
                break;

            case R.id.pendingJobs:
                fragment = new FragmentPendingJobs();
                break;
            case R.id.failedJobs:
                fragment = new FragmentFailedJobs();
                break;

            case R.id.map:
                // The map opens only with more than three open orders, counted as status null or
                // empty: three such orders leave fragment null and the current screen stays, while
                // four open FragmentMap.
                try{
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<OrdersFromServer> ordersFromServers = realm
                            .where(OrdersFromServer.class)
                            .isNull("status")
                            .or()
                            .equalTo("status", "")
                            .findAll();

                    Log.v("HELLL", ordersFromServers + "");
                    if(ordersFromServers.size() > 3) {
                        fragment = new FragmentMap();
                    }
                    realm.close();
                }catch (Exception ee) {
                    // A Realm failure here is only logged, so the current screen stays.
                    ee.printStackTrace();
                }
                break;

            case R.id.qrScanner:
                fragment = new FragmentScanQRCode();

                break;

            case R.id.syncJobs:
                // This pushes local changes before fetching. Their replies may come after the
                // fetches, or fail, so a new runsheet keeps the records still flagged "0" or "2".
                if(isInternetOn()){
                    pushOrders();
                    pushCalls();
                    getFrwdOrdersFromApi();
                    getRvpOrdersFromApi();
                    // The sync path swaps in a fresh dashboard right away, with its own
                    // animations, before the fetch replies arrive; fragment stays null so the
                    // common replace below is skipped.
                    Fragment refresh = new FragmentDashboard();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.animation_leave, R.anim.animation_enter);
                    ft.replace(R.id.containerView, refresh);
                    ft.commit();
                }
                else {
                    Toast.makeText(context,"Pls connect to Internet",Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.appinfo:
                fragment = new FragmentAppInfo();
                break;
            case R.id.assemblerdashboard:
                fragment = new FragmentAssemblerDashboard();
                break;
            case R.id.assemblerassignedorder:
                fragment = new FragmentAssemblerAssignedJobs();
                break;
            case R.id.assemblerpendingorder:
                fragment = new FragmentAssemblerPendingJobs();
                break;
            case R.id.assemblerongoingorder:
                fragment = new FragmentAssemblerOngoingJobs();
                break;
            case R.id.assemblercompletedorder:
                fragment = new FragmentAssemblerCompletedJobs();
                break;
            case R.id.assemblercancelledorder:
                fragment = new FragmentAssemblerCancelledJobs();
                break;

        }

        //replacing the fragment
        if (fragment != null) {
            // A new instance is made on each tap and the transaction is not added to the back
            // stack, so the old fragment is discarded rather than kept for Back.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.containerView, fragment);

            ft.commit();
        }


        drawer.closeDrawer(GravityCompat.START);

    }


    /**
     * Returning true marks the tapped item as selected in the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        displaySelectedScreen(item.getItemId());
        return true;
    }


    /**
     * Lets fragments reach the toolbar's search view and title; both are typed as View, so callers
     * cast them to use them.
     */
    public View getSearchView() {
        return searchView;
    }

    public View getTitleView() {
        return toolbar_title;
    }

    /**
     * Forwards each result to every attached fragment so fragments that started activities through
     * the activity still see the result; null entries in the fragment list are skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sends every order with one of five final statuses whose server flag is "0" or "2", one
     * request per order. A "Success" reply sets the flag to "1", any other reply to "2", and a
     * network failure leaves it as it was, so the order is picked up again by the next push.
     */
    public void pushOrders() {

        // The dialog is shown and dismissed around building and queueing the requests only;
        // replies arrive later, after hideProgress has already run.
        showProgress();
        // This instance is closed at the end of the method, before any reply, so the callbacks
        // open their own Realm instead of touching these results.
        final Realm realm = Realm.getDefaultInstance();
        // Calling where() on the first results narrows them: an order must have one of the five
        // statuses and also a flag of "0" or "2". A DELIVERED order flagged "1" is skipped.
        RealmResults<OrdersFromServer> results = realm.where(OrdersFromServer.class)
                .equalTo("status", "DELIVERED")
                .or()
                .equalTo("status", "PICKED")
                .or()
                .equalTo("status", "UNDELIVERED")
                .or()
                .equalTo("status", "NOTPICKED")
                .or()
                .equalTo("status", "QCFAILED")
                .findAll()
                .where()
                .equalTo("server", "0")
                .or()
                .equalTo("server", "2")
                .findAll();

        if(results.size() > 0) {
            for(int order = 0; order < results.size();order ++){
            // The awb number is captured as a final local so the callback can find this order
            // again after the outer Realm is closed.
            final long awb = results.get(order).getAwb_no();
                JSONObject obj = new JSONObject();

                try {
                    obj.put("awb_no",results.get(order).getAwb_no());
                    obj.put("runsheet_no",results.get(order).getRunsheet_no());
                    // Each optional field falls back to an empty string, so every key is present
                    // in the request whether or not the order has a value.
                    if(results.get(order).getOrder_no() != null){
                        obj.put("order_no",results.get(order).getOrder_no());
                    }
                    else {
                        obj.put("order_no","");
                    }
                    if(results.get(order).getCustomer_name() != null){
                        obj.put("customer_name",results.get(order).getCustomer_name());
                    }
                    else {
                        obj.put("customer_name","");
                    }

                    if(results.get(order).getPincode() != null){
                        obj.put("pincode",results.get(order).getPincode());
                    }
                    else {
                        obj.put("pincode","");
                    }

                    if(results.get(order).getCustomer_mobile() != null){
                        obj.put("customer_mobile",results.get(order).getCustomer_mobile());
                    }
                    else {
                        obj.put("customer_mobile","");
                    }

                    if(results.get(order).getCustomer_address() != null){
                        obj.put("customer_address",results.get(order).getCustomer_address());
                    }
                    else {
                        obj.put("customer_address","");
                    }

                    if(results.get(order).getContents() != null){
                        obj.put("contents",results.get(order).getContents());
                    }
                    else {
                        obj.put("contents","");
                    }

                    if(results.get(order).getWeight() != null){
                        obj.put("weight",results.get(order).getWeight());
                    }
                    else {
                        obj.put("weight","");
                    }

                    if(results.get(order).getStatus() != null){
                        obj.put("status",results.get(order).getStatus());
                    }
                    else {
                        obj.put("status","");
                    }

                    if(results.get(order).getCod_amount_collected() != null){
                        obj.put("cod_amount_collected",results.get(order).getCod_amount_collected());
                    }
                    else {
                        obj.put("cod_amount_collected","");
                    }

                    if(results.get(order).getOrder_received_by() != null){
                        obj.put("order_received_by",results.get(order).getOrder_received_by());
                    }
                    else {
                        obj.put("order_received_by","");
                    }

                    if(results.get(order).getOrder_received_by_name() != null){
                        obj.put("order_received_by_name",results.get(order).getOrder_received_by_name());
                    }
                    else {
                        obj.put("order_received_by_name","");
                    }

                    if(results.get(order).getPayment_mode() != null){
                        obj.put("payment_mode",results.get(order).getPayment_mode());
                    }
                    else {
                        obj.put("payment_mode","");
                    }

                    if(results.get(order).getCod_amount() != null){
                        obj.put("cod_amount",results.get(order).getCod_amount());
                    }
                    else {
                        obj.put("cod_amount","");
                    }

                    if(results.get(order).getJob_type() != null){
                        obj.put("jobtype", results.get(order).getJob_type());
                    }
                    else {
                        obj.put("jobtype","");
                    }

                    if(results.get(order).getQc() != null){
                        obj.put("qc", results.get(order).getQc());
                    }
                    else {
                        obj.put("qc","");
                    }

                    if(results.get(order).getQc_parameters() != null){
                        obj.put("qc_parameters", results.get(order).getQc_parameters());
                    }
                    else {
                        obj.put("qc_parameters","");
                    }

                    if(results.get(order).getReason_code() != null){
                        obj.put("reason_code", results.get(order).getReason_code());
                    }
                    else {
                        obj.put("reason_code","");
                    }

                    if(results.get(order).getLat() != null){
                        obj.put("lat",results.get(order).getLat());
                    }
                    else {
                        obj.put("lat","");
                    }

                    if(results.get(order).getLng() != null){
                        obj.put("lng",results.get(order).getLng());
                    }
                    else {
                        obj.put("lng","");
                    }

                    if(results.get(order).getDate() != null){
                        obj.put("date",results.get(order).getDate());
                    }
                    else {
                        obj.put("date","");
                    }

                    if(results.get(order).getTime() != null){
                        obj.put("time",results.get(order).getTime());
                    }
                    else {
                        obj.put("time","");
                    }

                    if(results.get(order).getTrack_halt() != null){
                        obj.put("track_halt",results.get(order).getTrack_halt());
                    }
                    else {
                        obj.put("track_halt","");
                    }

                    if(results.get(order).getTrack_km() != null){
                        obj.put("track_km",results.get(order).getTrack_km());
                    }
                    else {
                        obj.put("track_km","");
                    }

                    if(results.get(order).getTransactionspent_time() != null){
                        obj.put("transactionspent_time",results.get(order).getTransactionspent_time());
                    }
                    else {
                        obj.put("transactionspent_time","");
                    }

                    if(results.get(order).getBattery() != null){
                        obj.put("battery",results.get(order).getBattery());
                    }
                    else {
                        obj.put("battery","");
                    }

                    // The main image and the signature are sent with a PNG base64 data URI header
                    // put before the stored text; image1 and image2 go as stored.
                    if(results.get(order).getImage() != null){
                        obj.put("image","data:image/png;base64,"+results.get(order).getImage());
                    }
                    else {
                        obj.put("image","");
                    }

                    if(results.get(order).getImage1() != null){
                        obj.put("image1",results.get(order).getImage1());
                    }
                    else {
                        obj.put("image1","");
                    }

                    if(results.get(order).getImage2() != null){
                        obj.put("image2",results.get(order).getImage2());
                    }
                    else {
                        obj.put("image2","");
                    }

                    if(results.get(order).getSignature() != null){
                        obj.put("signature","data:image/png;base64,"+results.get(order).getSignature());
                    }
                    else {
                        obj.put("signature","");
                    }

                    if(results.get(order).getTrack_halt() != null){
                        obj.put("bhim_payment",results.get(order).getTrack_halt());
                    }
                    else {
                        obj.put("bhim_payment","");
                    }

                } catch (JSONException e) {
                    // A JSON error is only logged; the request is still sent with whatever keys
                    // were added before it.
                    e.printStackTrace();
                }

                HoliscopeAPI mAPIService = ApiUtils.getSOService();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("fecode", username);
                    // The body wraps the order under orderdetails with the user's fecode beside
                    // it.
                    jsonParam.put("orderdetails", obj);
                }
                catch (Exception e){

                }
                // The org.json body is reparsed into a Gson JsonObject, the type the service
                // method takes; enqueue runs the call off the main thread and Retrofit delivers
                // the reply on it.
                mAPIService.pushOrders((JsonObject) new JsonParser().parse(jsonParam.toString())).enqueue(new Callback<JsonObject>() {

                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Log.v("pushing", "--->" + String.valueOf(response.body()));


                        try {
                            // An error status gives a null body, so the flag stays unchanged and
                            // the order is retried next time.
                            if (response.body() != null) {
                                JsonObject res = response.body();
                                // Gson returns null when successMessage is missing, so equals
                                // throws and the catch below leaves the flag as it was.
                                String SMS = new Gson().fromJson(res.get("successMessage"), String.class);
                                // The lookup is by awb_no alone, and the write runs in its own
                                // transaction on a fresh instance, closed right after.
                                if(SMS.equals("Success")) {
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    OrdersFromServer inviceFound = realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no", awb)
                                            .findFirst();
                                    inviceFound.setServer("1");
                                    realm.commitTransaction();
                                    realm.close();
                                }
                                else {
                                    // Any reply other than "Success" marks the order "2", which
                                    // keeps it in the next push's selection and out of the wipe
                                    // for a new runsheet.
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    OrdersFromServer inviceFound = realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no", awb)
                                            .findFirst();
                                    inviceFound.setServer("2");
                                    realm.commitTransaction();
                                    realm.close();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                    // Network failure is only logged; the flag is untouched.
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("-->OrderDetails", call + t.toString());

                    }
                });
        }
        }
        // Closing here does not cancel the queued calls; they run with their captured awb values.
        realm.close();
        hideProgress();

    }

    /**
     * Sends call logs flagged "0" or "2", one request each, in the same way as pushOrders:
     * "Success" sets the flag to "1", any other reply "2", and failures leave it. The chained
     * where() reapplies the flag filter to the first results.
     */
    public void pushCalls () {

        showProgress();
        final Realm realm = Realm.getDefaultInstance();
        RealmResults<CallLogs> results = realm.where(CallLogs.class)
                .equalTo("server", "0")
                .or()
                .equalTo("server", "2")
                .findAll()
                .where()
                .equalTo("server", "0")
                .or()
                .equalTo("server", "2")
                .findAll();

        if(results.size()>0) {
            for(int order = 0; order < results.size();order++) {
                // The callback matches its log back by awb_no alone, taking the first log with
                // that number.
                final long awb = results.get(order).getAwb_no();
                JSONObject jsonObject = new JSONObject();

                try {
                    // Fields are sent as read, without the empty-string fallback pushOrders uses.
                    jsonObject.put("awb_no", results.get(order).getAwb_no());
                    jsonObject.put("customer_mobile",results.get(order).getMobile_number());
                    jsonObject.put("callTime",results.get(order).getDateTime());
                    jsonObject.put("duration",results.get(order).getDuration());
                }
                catch (JSONException exe) {
                    exe.printStackTrace();
                }

                HoliscopeAPI mAPIService = ApiUtils.getSOService();
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("fecode",username);
                    // The log goes under data, next to the user's fecode.
                    jsonParam.put("data",jsonObject);
                }
                catch (Exception e){

                }

                Log.v("CALL SERVICE AWB", jsonParam + "");

                // Reparsed into a Gson JsonObject for the service; the reply is handled on the
                // main thread.
                mAPIService.pushCalls((JsonObject) new JsonParser().parse(jsonParam.toString())).enqueue(new Callback<JsonObject>() {

                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        try {
                            if (response.body() != null) {
                                JsonObject res = response.body();
                                String SMS = new Gson().fromJson(res.get("successMessage"), String.class);
                                // Same flag rule as pushOrders: "Success" gives "1", other replies
                                // give "2", and a missing message or null body leaves it.
                                if(SMS.equals("Success")) {
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    CallLogs inviceFound = realm.where(CallLogs.class)
                                            .equalTo("awb_no", awb)
                                            .findFirst();
                                    inviceFound.setServer("1");
                                    realm.commitTransaction();
                                    realm.close();
                                }
                                else {
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    final CallLogs inviceFound = realm.where(CallLogs.class)
                                            .equalTo("awb_no", awb)
                                            .findFirst();
                                    inviceFound.setServer("2");
                                    realm.commitTransaction();
                                    realm.close();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                    // Failures are dropped silently; the log keeps its flag and goes out with the
                    // next push.
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        }
        // As in pushOrders, closing does not stop the queued calls, and the dialog is gone before
        // any reply.
        realm.close();
        hideProgress();

    }

    /**
     * Blocks input with an indeterminate dialog that Back cannot dismiss; it stays until some
     * hideProgress call.
     */
    public void showProgress() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * dismiss takes the dialog's window away; the next showProgress call shows it again.
     */
    public void hideProgress() {
        // The isShowing check makes extra calls harmless when several steps hide the same dialog.
        if(mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a still-showing dialog when the screen goes away, so its window does not
        // outlive the activity.
        if(mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.cancel();
        }
    }

    /**
     * Fetches forward jobs for the user and merges them into Realm. A runsheet unknown locally
     * first triggers the wipe described inside; otherwise new awb numbers are inserted and known
     * ones have their details refreshed. The dialog is dismissed after each inserted order, on an
     * empty list and on errors.
     */
    public void getFrwdOrdersFromApi () {
        showProgress();
        HoliscopeAPI mAPIService = ApiUtils.getSOService();
        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("fecode",username);

        mAPIService.getFrwdOrdersFromApi(jsonParam).enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {


                    if (response.body() != null) {
                        // The Gson body is turned into text and reparsed with org.json so fields
                        // can be read with its getters; a reply without a Data array throws
                        // JSONException and lands in the catch.
                        JSONObject res = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray Data = res.getJSONArray("Data");

                        if (Data.length() > 0) {
                            Realm realm = Realm.getDefaultInstance();
                            // Compares the reply's top-level runsheet with the stored runsheet_no
                            // values, while each saved order takes runSheetNo from its own entry.
                            OrdersFromServer orderFound = realm.where(OrdersFromServer.class)
                                    .equalTo("runsheet_no",res.getString("runsheet"))
                                    .findFirst();

                            // If no local order carries the reply's runsheet number, the reply is
                            // treated as a new runsheet. Orders and call logs are deleted, except
                            // those the server has not yet accepted (flag "0" or "2"), and the
                            // stored job sort order is dropped before the new jobs are inserted.
                            if(orderFound == null) {

                                // Records with no flag at all count as accepted here and are
                                // deleted too.
                                RealmResults<OrdersFromServer> results = realm.where(OrdersFromServer.class).isNull("server").or().equalTo("server", "1").findAll();
                                realm.beginTransaction();
                                results.deleteAllFromRealm();
                                realm.commitTransaction();

                                RealmResults<CallLogs> results1 = realm.where(CallLogs.class).isNull("server").or().equalTo("server", "1").findAll();
                                realm.beginTransaction();
                                results1.deleteAllFromRealm();
                                realm.commitTransaction();

                                // commit writes synchronously, so the sort order is gone before
                                // the new jobs are stored.
                                SharedPreferences.Editor editor = PreferenceManager   //clearing sharedpref
                                        .getDefaultSharedPreferences(getApplicationContext())
                                        .edit();
                                editor.remove("sortjobs");
                                editor.commit();


                                for (int i = 0; i < Data.length(); i++)  //Getting the order details from JSON obj
                                {
                                    JSONObject obj = Data.getJSONObject(i);
                                    // Orders kept from the earlier runsheet can share an awb with
                                    // the reply; in this branch those stay exactly as they are.
                                    OrdersFromServer orderFound1 = realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no", obj.getLong("awbno"))
                                            .findFirst();

                                    if (orderFound1 == null) {
                                        Log.v("5", obj + "");
                                        // Each order gets its own transaction, committed at the
                                        // end of the block, so one bad entry loses only that
                                        // order.
                                        if (!realm.isInTransaction()){
                                            realm.beginTransaction();
                                        }
                                        // The awb number is the primary key; copyAwb_no keeps the
                                        // same value as text, e.g. 1234 is also stored as "1234".
                                        OrdersFromServer order = realm.createObject(OrdersFromServer.class, obj.getLong("awbno"));
                                        order.setCopyAwb_no(obj.getLong("awbno") + "");
                                        order.setOrder_no(obj.getJSONObject("jobData").getString("orderNo"));
                                        order.setRunsheet_no(obj.getString("runSheetNo"));
                                        order.setCustomer_name(obj.getJSONObject("jobData").getString("name"));
                                        // Address and city are joined with no separator: "Street
                                        // 5," and "Town" give "Street 5,Town".
                                        order.setCustomer_address(obj.getJSONObject("jobData").getString("address") + (obj.getJSONObject("jobData").getString("city")));
                                        // An empty pincode leaves the field unset; otherwise
                                        // getInt reads the value whether it arrives as a number or
                                        // as numeric text.
                                        if (!obj.getJSONObject("jobData").get("pincode").equals("")){
                                            order.setPincode(obj.getJSONObject("jobData").getInt("pincode"));
                                        }
                                        order.setCustomer_mobile(obj.getJSONObject("jobData").getString("contactNo"));
                                        order.setContents(obj.getJSONObject("jobData").getString("contents"));
                                        order.setWeight(obj.getJSONObject("jobData").getString("weight"));
                                        order.setPayment_mode(obj.getJSONObject("jobData").getString("paymentChoice"));
                                        // collectableAmt must be numeric; a missing or non-numeric
                                        // value throws and the open transaction is cancelled in
                                        // the catch.
                                        order.setCod_amount(obj.getJSONObject("jobData").getDouble("collectableAmt"));
                                        order.setJob_type(obj.getString("jobType"));
                                        realm.commitTransaction();
                                        // The dialog closes after the first inserted order, while
                                        // later ones are still being written.
                                        hideProgress();
                                        }

                                }
                            }

                            else {
                                // Known runsheet: orders stay, new awb numbers are inserted and
                                // known ones refreshed.
                                for (int i = 0; i < Data.length(); i++)  //Getting the order details from JSON obj
                                {
                                    JSONObject obj = Data.getJSONObject(i);

                                    OrdersFromServer orderFound1 = realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no", obj.getLong("awbno"))
                                            .findFirst();

                                    if (orderFound1 == null) {
                                        if (!realm.isInTransaction()){
                                            realm.beginTransaction();
                                        }
                                        OrdersFromServer order = realm.createObject(OrdersFromServer.class, obj.getLong("awbno"));
                                        order.setCopyAwb_no(obj.getLong("awbno") + "");
                                        order.setOrder_no(obj.getJSONObject("jobData").getString("orderNo"));
                                        order.setRunsheet_no(obj.getString("runSheetNo"));
                                        order.setCustomer_name(obj.getJSONObject("jobData").getString("name"));
                                        order.setCustomer_address(obj.getJSONObject("jobData").getString("address") + (obj.getJSONObject("jobData").getString("city")));
                                        if (!obj.getJSONObject("jobData").get("pincode").equals("")){
                                            order.setPincode(obj.getJSONObject("jobData").getInt("pincode"));
                                        }
                                        order.setCustomer_mobile(obj.getJSONObject("jobData").getString("contactNo"));
                                        order.setContents(obj.getJSONObject("jobData").getString("contents"));
                                        order.setWeight(obj.getJSONObject("jobData").getString("weight"));
                                        order.setPayment_mode(obj.getJSONObject("jobData").getString("paymentChoice"));
                                        order.setCod_amount(obj.getJSONObject("jobData").getDouble("collectableAmt"));
                                        order.setJob_type(obj.getString("jobType"));
                                        realm.commitTransaction();
                                        hideProgress();
                                        } else {
                                        // Another reference to the thread's Realm, balanced by the
                                        // close at the end of this block; the order is then looked
                                        // up again so it is edited inside the open transaction.
                                        realm = Realm.getDefaultInstance();
                                        if (!realm.isInTransaction()){
                                            realm.beginTransaction();
                                        }


                                        orderFound1 = realm.where(OrdersFromServer.class)
                                                .equalTo("awb_no", orderFound1.getAwb_no())
                                                .findFirst();

                                        // Only job details are overwritten; status, server flag
                                        // and collected data are left alone, so work already done
                                        // on the order survives a refresh.
                                        orderFound1.setOrder_no(obj.getJSONObject("jobData").getString("orderNo"));
                                        orderFound1.setRunsheet_no(obj.getString("runSheetNo"));
                                        orderFound1.setCustomer_name(obj.getJSONObject("jobData").getString("name"));
                                        orderFound1.setCustomer_address(obj.getJSONObject("jobData").getString("address") + (obj.getJSONObject("jobData").getString("city")));
                                        if (!obj.getJSONObject("jobData").get("pincode").equals("")){
                                            orderFound1.setPincode(obj.getJSONObject("jobData").getInt("pincode"));
                                        }
                                        orderFound1.setCustomer_mobile(obj.getJSONObject("jobData").getString("contactNo"));
                                        orderFound1.setContents(obj.getJSONObject("jobData").getString("contents"));
                                        orderFound1.setWeight(obj.getJSONObject("jobData").getString("weight"));
                                        orderFound1.setPayment_mode(obj.getJSONObject("jobData").getString("paymentChoice"));
                                        orderFound1.setCod_amount(obj.getJSONObject("jobData").getDouble("collectableAmt"));
                                        orderFound1.setJob_type(obj.getString("jobType"));
                                        realm.commitTransaction();
                                        realm.close();
                                    }
                                }
                            }
                            // Closes the instance opened for a non-empty list; an empty list never
                            // opens one.
                            realm.close();
                        }
                        else {
                            // An empty Data array changes nothing in Realm.
                            hideProgress();
                            Toast.makeText(getApplicationContext(),"No orders for Delivery",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e) {
                    // An order missing a field leaves its write transaction open: drop that order.
                    Realm realm = Realm.getDefaultInstance();
                    if (realm.isInTransaction()) {realm.cancelTransaction();}
                    realm.close();
                    hideProgress();
                    e.printStackTrace();
                }
            }

            // Network failure stores nothing; the user is asked to retry.
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Fetches reverse pickups and merges them like getFrwdOrdersFromApi, with the same runsheet
     * test and wipe. New entries get name, address, contact, item description, job type and
     * qcData; entries whose awb is already stored are skipped in both branches rather than
     * updated.
     */
    public void getRvpOrdersFromApi () {
        showProgress();
        HoliscopeAPI mAPIService = ApiUtils.getSOService();
        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("fecode",username);

        mAPIService.getRvpOrdersFromApi(jsonParam).enqueue(new Callback<JsonObject>() {

            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.body() != null) {
                        JSONObject res = new JSONObject(String.valueOf(response.body().toString()));
                        JSONArray Data = res.getJSONArray("Data");

                        if (Data.length() > 0) {
                            Realm realm = Realm.getDefaultInstance();

                            // This uses the same runsheet test as the forward fetch. No local
                            // order with this runsheet means every order and call log not flagged
                            // "0" or "2" is wiped first, and the stored job sort order is dropped,
                            // whichever fetch answers first.
                            OrdersFromServer orderFound = realm.where(OrdersFromServer.class)
                                    .equalTo("runsheet_no",res.getString("runsheet"))
                                    .findFirst();

                            if(orderFound == null) {

                            // As in the forward fetch, orders with a null or "1" flag go first,
                            // then call logs with the same flags.
                            RealmResults<OrdersFromServer> results = realm.where(OrdersFromServer.class).isNull("server").or().equalTo("server", "1").findAll();

                            realm.beginTransaction();
                            results.deleteAllFromRealm();
                            realm.commitTransaction();


                            RealmResults<CallLogs> results1 = realm.where(CallLogs.class).isNull("server").or().equalTo("server", "1").findAll();

                            realm.beginTransaction();
                            results1.deleteAllFromRealm();
                            realm.commitTransaction();
                            // Removes the sort order with a synchronous commit, as the forward
                            // path does.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("sortjobs").commit();

                            for (int i = 0; i < Data.length(); i++)  //Getting the pickup details from JSON obj
                            {
                                JSONObject obj = Data.getJSONObject(i);

                                OrdersFromServer orderFound1 = realm.where(OrdersFromServer.class)
                                        .equalTo("awb_no", obj.getLong("awbno"))
                                        .findFirst();

                                if ((orderFound1) == null) {
                                    Log.v("7", obj + "");
                                    if (!realm.isInTransaction()){
                                        realm.beginTransaction();
                                    }
                                    // Stored without order_no, pincode, payment mode or amounts;
                                    // contents comes from itemDescription and qc holds the qcData
                                    // text.
                                    OrdersFromServer order = realm.createObject(OrdersFromServer.class, obj.getLong("awbno"));
                                    order.setCopyAwb_no(obj.getLong("awbno") + "");
                                    order.setRunsheet_no(obj.getString("runSheetNo"));
                                    order.setCustomer_name(obj.getJSONObject("jobData").getString("name"));
                                    // The address is stored without the city, unlike forward jobs.
                                    order.setCustomer_address(obj.getJSONObject("jobData").getString("address"));
                                    order.setCustomer_mobile(obj.getJSONObject("jobData").getString("contactNo"));
                                    order.setContents(obj.getJSONObject("jobData").getString("itemDescription"));
                                    order.setJob_type(obj.getString("jobType"));
                                    order.setQc(obj.getJSONObject("jobData").getString("qcData"));
                                    realm.commitTransaction();
                                    hideProgress();
                                }
                            }
                        } else {
                                // Known runsheet: only awb numbers not yet stored are added.
                                for (int i = 0; i < Data.length(); i++)  //Getting the pickup details from JSON obj
                                {
                                    JSONObject obj = Data.getJSONObject(i);
                                    OrdersFromServer orderFound1 = realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no", obj.getLong("awbno"))
                                            .findFirst();

                                    if ((orderFound1) == null) {
                                        if (!realm.isInTransaction()){
                                            realm.beginTransaction();
                                        }
                                        OrdersFromServer order = realm.createObject(OrdersFromServer.class, obj.getLong("awbno"));
                                        order.setCopyAwb_no(obj.getLong("awbno") + "");
                                        order.setRunsheet_no(obj.getString("runSheetNo"));
                                        order.setCustomer_name(obj.getJSONObject("jobData").getString("name"));
                                        order.setCustomer_address(obj.getJSONObject("jobData").getString("address"));
                                        order.setCustomer_mobile(obj.getJSONObject("jobData").getString("contactNo"));
                                        order.setContents(obj.getJSONObject("jobData").getString("itemDescription"));
                                        order.setJob_type(obj.getString("jobType"));
                                        order.setQc(obj.getJSONObject("jobData").getString("qcData"));
                                        realm.commitTransaction();
                                        hideProgress();

                                     }
                                }
                            }
                            realm.close();
                        }

                        else {
                            // An empty list leaves Realm as it was.
                            hideProgress();
                            Toast.makeText(getApplicationContext(),"No reverse Pickup",Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                catch (JSONException e) {
                    // An order missing a field leaves its write transaction open: drop that order.
                    Realm realm = Realm.getDefaultInstance();
                    if (realm.isInTransaction()) {realm.cancelTransaction();}
                    realm.close();
                    hideProgress();
                    e.printStackTrace();
                }
            }
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
            }
        });
        // Runs as soon as the call is queued, so the dialog is dismissed before the reply, and it
        // also ends any dialog still shown for the forward fetch queued just before it in the sync
        // path.
        hideProgress();

    }

    /**
     * Reports whether the mobile or Wi-Fi network is connected or connecting, using the per-type
     * getNetworkInfo lookups.
     */
    public boolean isInternetOn() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network types 0 and 1 are the mobile and Wi-Fi types of ConnectivityManager. A
        // connection that is still CONNECTING counts as online. Other network types are not
        // checked. A device without mobile data has no info for type 0.
        if ( connectivityManager.getNetworkInfo(0) != null && connectivityManager.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(0) != null && connectivityManager.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTING ||
                connectivityManager.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTING ||
                connectivityManager.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED ) {

            return true;

        } else if (
                connectivityManager.getNetworkInfo(0) != null && connectivityManager.getNetworkInfo(0).getState() == NetworkInfo.State.DISCONNECTED ||
                        connectivityManager.getNetworkInfo(1).getState() == NetworkInfo.State.DISCONNECTED ) {

            // Every state besides CONNECTED and CONNECTING, such as DISCONNECTED or SUSPENDED,
            // returns false.
            return false;
        }
        return false;
    }

    /**
     * Sends the logout with fecode, last location and device id; only a "Success" reply clears
     * preferences, stops the two background services and opens LoginActivity.
     */
    public void makeLogout(){
        showProgress();
        HoliscopeAPI mAPIService = ApiUtils.getSOService();
        // A location from getLastLocation wins; without one, the values stored under lat and lng
        // are used. A null value makes org.json leave that key out of the body.
        if (lat == null || lat.equals("")){
            lat = mSharedPreference.getString("lat", null);
            lng = mSharedPreference.getString("lng", null);
        }
        JSONObject jsonParam = new JSONObject();
        try {

            jsonParam.put("fecode",username);
            jsonParam.put("lat",lat);
            jsonParam.put("lng",lng);
            jsonParam.put("device_id", deviceId);
        }
        catch (Exception e){

        }

        // As in the push methods, the org.json body is reparsed for the Gson-typed service call.
        mAPIService.makeLogout((JsonObject) new JsonParser().parse(jsonParam.toString())).enqueue(new Callback<JsonObject>() {
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if(response.body() != null) {
                        JsonObject res = response.body();
                        String SMS = new Gson().fromJson(res.get("successMessage"), String.class);
                        if(SMS.equals("Success")) {
                            SharedPreferences.Editor editor = mSharedPreference.edit();
                            // Clears every default preference, including user_name and role_id, so
                            // the login screen starts from empty preferences.
                            editor.clear();
                            editor.commit();
                            // Both services are stopped before the login screen starts.
                            stopService(new Intent(getApplicationContext(), LocationService.class));
                            stopService(new Intent(getApplicationContext(), PostAllDataToServerService.class));
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so Back from the login screen does not
                            // return to it; the transition is applied right after.
                            finish();
                            overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
                        }
                        else {
                            // Other replies keep the session; preferences and services are
                            // untouched.
                            Toast.makeText(getApplicationContext(),"Pls try after some time",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network failures are dropped silently: the user stays logged in and sees no message.
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
        // Runs right after queueing, so the dialog does not wait for the logout reply.
        hideProgress();
    }

    /**
     * Asks for the last cached fix; the listener is bound to this activity, so it is dropped if
     * the activity stops before the task finishes.
     */
    @SuppressWarnings("MissingPermission")
    private void getLastLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A successful task can still hold null when no fix is cached; that case
                        // takes the warning branch and keeps the old lat and lng.
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            // Coordinates become plain text by concatenation, e.g. 18.5 gives
                            // "18.5", for the JSON body built in makeLogout.
                            lat = mLastLocation.getLatitude() + "";
                            lng = mLastLocation.getLongitude() + "";
                            Log.v("Location", lat + "--" + lng);
                        } else {
                            Log.w("LOCATION NOT FOUND", "getLastLocation:exception", task.getException());
                        }
                    }

                });

    }

    /**
     * Reads the installed version name, then starts the background page check that compares
     * against it.
     */
    private void getCurrentVersion(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo =  pm.getPackageInfo(this.getPackageName(),0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // currentVersion must be set before the task runs, since onPostExecute compares against
        // it.
        currentVersion = pInfo.versionName;
        // Runs from onCreate and from every onResume, including the first one right after
        // onCreate, so each return to the screen repeats the check.
        new GetLatestVersion().execute();
    }

    /**
     * Loads the store page off the main thread, keeps the version text in latestVersion and, back
     * on the main thread, shows the update dialog when it differs from the installed version.
     */
    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        @Override
        protected JSONObject doInBackground(String... params) {

            try {

                // Jsoup downloads and parses the page; any network or parse error is only logged.
                Document doc = Jsoup.connect(ApiUtils.url("https://play.google.com/store/apps/details?id=com.belsatec.holiscope")).get();
                // The version is the text of one element chosen by class name and position; if the
                // page has fewer such elements, get throws, the catch logs it and latestVersion
                // keeps its earlier value.
                latestVersion = doc.getElementsByClass("htlgb").get(6).text();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned object is empty; the result travels through the latestVersion field
            // instead.
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // No version read yet means no dialog.
            if (latestVersion != null) {
                // Any text difference, ignoring case, triggers the dialog; this is not an
                // ordering, so installed "1.3" against listed "1.2" also prompts.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    // Skips the dialog once the activity is finishing, so nothing is shown on a
                    // screen that is going away.
                    if (!isFinishing()) {
                        showUpdateDialog();
                    }
                }
            }
            super.onPostExecute(jsonObject);
        }
    }


    /**
     * Builds a dialog whose only button is Update; it cannot be cancelled, so Back or a tap
     * outside leaves it open.
     */
    private void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("A New Update is Available");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing through a market-scheme view intent, then dismisses the
                // dialog.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belsatec.holiscope")));
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        // The shown dialog is kept in the dialog field.
        dialog = builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the version check whenever the screen returns to the foreground.
        getCurrentVersion();
    }
}
