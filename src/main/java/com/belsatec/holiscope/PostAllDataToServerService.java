/*
 * Sends finished orders and customer call logs from the local Realm database to the server, one
 * request per record, each time the service is started while a network is up. Each start first
 * launches CallLogsService. Then pushOrders and pushCalls each read the user name from the default
 * SharedPreferences, select records whose server flag is 0 or 2, wrap each one as JSON under
 * fecode and enqueue an asynchronous Retrofit call. Each response callback opens its own Realm,
 * finds the record again by AWB and sets its flag to 1 or 2, so unsent, failed and rejected
 * records are picked up again on a later start.
 */
package com.belsatec.holiscope;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostAllDataToServerService extends Service {


    /**
     * Both push methods reload these before use, so they hold only the values read by the latest
     * call.
     */
    SharedPreferences mSharedPreference;

    String user_name;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Records the latest calls to customers as call logs, which this or a later run sends.
        startService(new Intent(this, CallLogsService.class));
        // Without a network nothing is sent and no flag changes, so the records wait for a later
        // start.
        if (isInternetOn()) {
            pushOrders();
            pushCalls();
        }

        // START_STICKY asks the system to restart the service after it is killed. That runs this
        // method again and retries whatever is still flagged 0 or 2.
        return START_STICKY;
    }


    public void pushOrders(){
        mSharedPreference = PreferenceManager
                .getDefaultSharedPreferences(this);
        // user_name may be null. org.json's put drops a key whose value is null, so the payload
        // then has no fecode at all.
        user_name =
                mSharedPreference.getString("user_name",null);
        // The second where() narrows the status matches to records flagged 0 or 2. This instance
        // is closed at the end of this method; each response opens and closes its own.
        final Realm realm = Realm.getDefaultInstance();
        // Completed orders that were never sent or failed to send
        RealmResults<OrdersFromServer> orders =realm.where(OrdersFromServer.class)
                .equalTo("status","DELIVERED") .or()
                .equalTo("status","PICKED")   .or() .equalTo("status","UNDELIVERED")
                    .or() .equalTo("status","NOTPICKED") .or().equalTo("status","QCFAILED")
                    .findAll().where()
                   .equalTo("server","0").or()
                .equalTo("server","2")
                .findAll();

        // Empty results skip straight to closing the Realm.
        if(orders.size()>0){
            for (int i=0;i<orders.size();i++){
                // The AWB is copied into a final local because the callback runs after the Realm
                // below is closed and must find the record again on its own.
                final long awb = orders.get(i).getAwb_no();
                final JSONObject orderDetails = new JSONObject();
                try {
                    orderDetails.put("awb_no", orders.get(i).getAwb_no());
                    orderDetails.put("runsheet_no", orders.get(i).getRunsheet_no());
                    // Each optional field is sent as its value, or as an empty string when null,
                    // so the server always gets the same set of keys.
                    if(orders.get(i).getOrder_no()!=null){
                        orderDetails.put("order_no", orders.get(i).getOrder_no());
                    }else{
                        orderDetails.put("order_no","");
                    }
                    if(orders.get(i).getCustomer_name()!=null){
                        orderDetails.put("customer_name", orders.get(i).getCustomer_name());
                    }else{
                        orderDetails.put("customer_name","");
                    }
                    if(orders.get(i).getPincode()!=null){
                        orderDetails.put("pincode", orders.get(i).getPincode());
                    }else{
                        orderDetails.put("pincode","");
                    }
                    if(orders.get(i).getCustomer_mobile()!=null){
                        orderDetails.put("customer_mobile", orders.get(i).getCustomer_mobile());
                    }else{
                        orderDetails.put("customer_mobile","");
                    }
                    if(orders.get(i).getCustomer_address()!=null){
                        orderDetails.put("customer_address", orders.get(i).getCustomer_address());
                    }else{
                        orderDetails.put("customer_address","");
                    }
                    if(orders.get(i).getContents()!=null){
                        orderDetails.put("contents",  orders.get(i).getContents());
                    }else{
                        orderDetails.put("contents","");
                    }
                    if(orders.get(i).getWeight()!=null){
                        orderDetails.put("weight", orders.get(i).getWeight());
                    }else{
                        orderDetails.put("weight","");
                    }
                    if(orders.get(i).getStatus()!=null){
                        orderDetails.put("status", orders.get(i).getStatus());
                    }else{
                        orderDetails.put("status","");
                    }
                    if(orders.get(i).getCod_amount_collected()!=null){
                        orderDetails.put("cod_amount_collected", orders.get(i).getCod_amount_collected());
                    }else{
                        orderDetails.put("cod_amount_collected","");
                    }
                    if(orders.get(i).getOrder_received_by()!=null){
                        orderDetails.put("order_received_by", orders.get(i).getOrder_received_by());
                    }else{
                        orderDetails.put("order_received_by","");
                    }
                    if(orders.get(i).getOrder_received_by_name()!=null){
                        orderDetails.put("order_received_by_name", orders.get(i).getOrder_received_by_name());
                    }else{
                        orderDetails.put("order_received_by_name","");
                    }
                    if(orders.get(i).getPayment_mode()!=null){
                        orderDetails.put("payment_mode",  orders.get(i).getPayment_mode());
                    }else{
                        orderDetails.put("payment_mode","");
                    }
                    if(orders.get(i).getCod_amount()!=null){
                        orderDetails.put("cod_amount",  orders.get(i).getCod_amount());
                    }else{
                        orderDetails.put("cod_amount","");
                    }
                    if(orders.get(i).getJob_type() !=null){
                        orderDetails.put("jobtype",  orders.get(i).getJob_type());
                    }else{
                        orderDetails.put("jobtype","");
                    }
                    if(orders.get(i).getQc() !=null){
                        orderDetails.put("qc",  orders.get(i).getQc());
                    }else{
                        orderDetails.put("qc","");
                    }
                    if(orders.get(i).getQc_parameters() !=null){
                        orderDetails.put("qc_parameters",  orders.get(i).getQc_parameters());
                    }else{
                        orderDetails.put("qc_parameters","");
                    }
                    if(orders.get(i).getReason_code() !=null){
                        orderDetails.put("reason_code",  orders.get(i).getReason_code());
                    }else{
                        orderDetails.put("reason_code","");
                    }
                    if(orders.get(i).getDelivery_date() !=null){
                        // The stored delivery date is sent under the key next_attempt_date.
                        orderDetails.put("next_attempt_date",  orders.get(i).getDelivery_date());
                    }else{
                        orderDetails.put("next_attempt_date","");
                    }
                    if(orders.get(i).getLat() !=null){
                        orderDetails.put("lat",  orders.get(i).getLat());
                    }else{
                        orderDetails.put("lat","");
                    }
                    if(orders.get(i).getLng() !=null){
                        orderDetails.put("lng",  orders.get(i).getLng());
                    }else{
                        orderDetails.put("lng","");
                    }
                    if(orders.get(i).getDate() !=null){
                        orderDetails.put("date",  orders.get(i).getDate());
                    }else{
                        orderDetails.put("date","");
                    }
                    if(orders.get(i).getTime() !=null){
                        orderDetails.put("time",  orders.get(i).getTime());
                    }else{
                        orderDetails.put("time","");
                    }
                    // track_halt itself is always sent empty; its value goes out under payment
                    // further down.
                    if(orders.get(i).getTrack_halt() !=null){
                        orderDetails.put("track_halt",  "");
                    }else{
                        orderDetails.put("track_halt","");
                    }
                    // track_km is always sent empty. Its value is sent as receipt instead, or
                    // receipt is empty when the value is null.
                    if(orders.get(i).getTrack_km() !=null){
                        orderDetails.put("track_km",  "");
                        orderDetails.put("receipt", orders.get(i).getTrack_km());
                    }else{
                        orderDetails.put("track_km","");
                        orderDetails.put("receipt","");
                    }
                    if(orders.get(i).getTransactionspent_time() !=null){
                        orderDetails.put("transactionspent_time",  orders.get(i).getTransactionspent_time());
                    }else{
                        orderDetails.put("transactionspent_time","");
                    }
                    if(orders.get(i).getBattery() !=null){
                        orderDetails.put("battery",  orders.get(i).getBattery());
                    }else{
                        orderDetails.put("battery","");
                    }
                    if(orders.get(i).getImage() !=null){
                        // The stored image text gets a prefix that makes it a PNG data URI;
                        // image1, image2 and signature are handled the same way.
                        orderDetails.put("image",  "data:image/png;base64,"+orders.get(i).getImage());
                    }else{
                        orderDetails.put("image","");
                    }
                    if(orders.get(i).getImage1() !=null){
                        orderDetails.put("image1",  "data:image/png;base64,"+orders.get(i).getImage1());
                    }else{
                        orderDetails.put("image1","");
                    }
                    if(orders.get(i).getImage2() !=null){
                        orderDetails.put("image2",  "data:image/png;base64,"+orders.get(i).getImage2());
                    }else{
                        orderDetails.put("image2","");
                    }
                    if(orders.get(i).getSignature() !=null){
                        orderDetails.put("signature",  "data:image/png;base64,"+ orders.get(i).getSignature());
                    }else{
                        orderDetails.put("signature","");
                    }
                    if(orders.get(i).getTrack_halt() !=null){
                        orderDetails.put("payment",  orders.get(i).getTrack_halt());
                    }else{
                        orderDetails.put("payment","");
                    }


                } catch (JSONException e) {
                    // If a put fails, the request is still sent with the fields added so far.
                    e.printStackTrace();
                }
                final HoliscopeAPI soService = ApiUtils.getSOService();
                // The order is nested inside an outer object together with the user code. Errors
                // here are ignored and the object is sent as built.
                JSONObject data = new JSONObject();
                try {
                    data.put("fecode",user_name);
                    data.put("orderdetails",orderDetails);
                }catch (Exception e){}
                // The org.json object is turned into a Gson JsonObject by parsing its text again,
                // because the Retrofit method takes Gson's type.
                JsonObject jsonValue = (JsonObject) new JsonParser().parse(data.toString());
                // enqueue returns at once, so all orders are requested without waiting for one
                // another and their responses may arrive in any order.
                soService.pushOrders(jsonValue).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        // The Realm from pushOrders is already closed when this runs, so a new
                        // instance is opened here and closed in finally.
                        Realm realm = Realm.getDefaultInstance();
                        try {

                            // Retrofit gives a null body for unsuccessful HTTP codes. The flag is
                            // then left unchanged, and the order is sent again later.
                            if(response.body()!=null){
                                JsonObject jsonObj = response.body();
                                    // If successMessage is absent, Gson returns null and equals
                                    // throws. The catch below prints it, and the flag stays
                                    // unchanged.
                                    String status=new Gson().fromJson(jsonObj.get("successMessage"),String.class);
                                // "1" marks the order as sent, "2" as rejected by the server
                                if(status.equals("Success")){
                                    realm.beginTransaction();
                                    OrdersFromServer resultServer=realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no",awb).findFirst();
                                    resultServer.setServer("1");
                                    realm.commitTransaction();
                                }
                                else{
                                    // Flag 2 keeps the order in the next run's query, so an order
                                    // the server rejects is sent again on every later start.
                                    realm.beginTransaction();
                                    OrdersFromServer resultServer=realm.where(OrdersFromServer.class)
                                            .equalTo("awb_no",awb).findFirst();
                                    resultServer.setServer("2");
                                    realm.commitTransaction();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            if(realm!=null)
                                realm.close();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A network failure is only logged. The flag stays 0 or 2, and the
                            // order is retried on a later start.
                            Log.v("OrderDetails", call+t.toString());

                    }
                });
            }
        }
        // Closed straight after enqueueing, since every value the callbacks need was already
        // copied into awb and the JSON.
        realm.close();
    }

    /**
     * Follows the same steps as pushOrders, but for call logs, with a smaller payload under a
     * different key.
     */
    public void pushCalls(){
        mSharedPreference = PreferenceManager
                .getDefaultSharedPreferences(this);
        user_name =
                mSharedPreference.getString("user_name",null);
        final Realm realm = Realm.getDefaultInstance();
        // Unlike orders, call logs are not filtered by status; only the server flag decides what
        // is sent.
        final RealmResults<CallLogs> callList = realm.where(CallLogs.class)
                .equalTo("server","0").or()
                .equalTo("server","2").findAll();


        if(callList.size()>0){
            for (int i=0;i<callList.size();i++){
                // Kept for the callback, which finds the log again by this AWB after the Realm
                // below is closed.
                final long awb = callList.get(i).getAwb_no();
                final JSONObject callDetails = new JSONObject();
                try {
                    callDetails.put("awb_no", callList.get(i).getAwb_no());
                    callDetails.put("customer_mobile", callList.get(i).getMobile_number());
                    callDetails.put("callTime", callList.get(i).getDateTime());
                    // The duration is sent as text.
                    callDetails.put("duration", ""+callList.get(i).getDuration());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final HoliscopeAPI soService = ApiUtils.getSOService();
                JSONObject data = new JSONObject();
                try {
                    data.put("fecode",user_name);
                    // Call logs go under data, where orders use orderdetails.
                    data.put("data",callDetails);
                }catch (Exception e){}
                JsonObject jsonValue = (JsonObject) new JsonParser().parse(data.toString());
                Log.v("CALLS AWB",""+jsonValue);
                soService.pushCalls(jsonValue).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                                           Response<JsonObject> response) {
                        Realm realm = Realm.getDefaultInstance();
                        try {

                            if(response.body()!=null){
                                JsonObject jsonObj = response.body();
                                String status=new Gson().fromJson(jsonObj.get("successMessage"),String.class);
                                if(status.equals("Success")){
                                    realm.beginTransaction();
                                    // The log is found again by AWB only. With several logs for
                                    // one AWB, findFirst marks whichever it returns first, which
                                    // need not be the one this request sent.
                                    CallLogs resultServer=realm.where(CallLogs.class)
                                            .equalTo("awb_no",awb).findFirst();
                                    resultServer.setServer("1");
                                    realm.commitTransaction();
                                }
                                else{
                                    realm.beginTransaction();
                                    CallLogs resultServer=realm.where(CallLogs.class)
                                            .equalTo("awb_no",awb).findFirst();
                                    resultServer.setServer("2");
                                    realm.commitTransaction();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            if(realm!=null)
                                realm.close();
                        }
                    }

                    // Failures are ignored here. The log keeps its flag and is sent again on a
                    // later start.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        }
        // Closed right after enqueueing, as in pushOrders; each callback uses its own instance.
        realm.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    /**
     * Returns true only when mobile data (type 0, TYPE_MOBILE) or Wi-Fi (type 1, TYPE_WIFI) is
     * connected or connecting.
     */
    public boolean isInternetOn() {

        // get Connectivity Manager object to check connection
        ConnectivityManager connec =
                (ConnectivityManager) getBaseContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections; a device without mobile data has no info for type 0
        if ( connec.getNetworkInfo(0) != null && connec.getNetworkInfo(0).getState() ==
                NetworkInfo.State.CONNECTED ||
                connec.getNetworkInfo(0) != null && connec.getNetworkInfo(0).getState() ==
                        NetworkInfo.State.CONNECTING ||
                connec.getNetworkInfo(1).getState() ==
                        NetworkInfo.State.CONNECTING ||
                connec.getNetworkInfo(1).getState() ==
                        NetworkInfo.State.CONNECTED ) {

            // if connected with internet
            return true;

        } else if (
                connec.getNetworkInfo(0) != null && connec.getNetworkInfo(0).getState() ==
                        NetworkInfo.State.DISCONNECTED ||
                        connec.getNetworkInfo(1).getState() ==
                                NetworkInfo.State.DISCONNECTED ) {

            // not connected to the internet
            return false;
        }
        // Reached when neither type is connected, connecting or disconnected, for example mobile
        // SUSPENDED with Wi-Fi UNKNOWN. It then also reports no network.
        return false;
    }
}
