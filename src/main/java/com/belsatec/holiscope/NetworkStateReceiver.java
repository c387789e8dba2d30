/*
 * Receives a broadcast carrying "lat" and "lng" string extras, saves them to the default shared
 * preferences and, when a user name is stored, sends them to the server. postLocationToServer
 * reads the OrdersFromServer records from the default Realm. Only when at least one record exists
 * does it build a JSON body with the user code, the first record's runsheet number, the
 * coordinates and a local timestamp. It then posts that body asynchronously through the
 * HoliscopeAPI service from ApiUtils. The connectivity and GPS checks are standalone helpers that
 * onReceive does not call.
 */
package com.belsatec.holiscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkStateReceiver extends BroadcastReceiver {
    SharedPreferences mSharedPreference;
    String lat, lng;
    public LocationManager locationManager;
    boolean statusOfGPS;

    @Override
    public void onReceive(Context context, Intent intent) {
        // SharedPreferences treats putString with a null value as a remove, so a missing extra
        // clears the stored coordinate. commit writes synchronously before the upload starts.
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = mSharedPreference.edit();
        edit.putString("lat", intent.getStringExtra("lat"));
        edit.putString("lng", intent.getStringExtra("lng"));
        edit.commit();

        // The stored user name is sent as the fecode; without it nothing is posted.
        String userName = mSharedPreference.getString("user_name", null);
        if (userName != null) {
            postLocationToServer(context, userName, intent.getStringExtra("lat"), intent.getStringExtra("lng"));
        }
    }

    /**
     * Gives true only when an active network exists and reports connected; with no active network
     * it gives false.
     */
    public boolean isInternetConnected(Context ctx) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Also caches the LocationManager and the result in fields. True means the GPS provider is
     * enabled in settings, not that a fix is available.
     */
    public boolean isGpsConnected(Context ctx) {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return statusOfGPS;
    }


    //post location to server together with the runsheet of the stored orders
    public void postLocationToServer(Context context, String fe_Code, String lat, String lng) {
        // getDefaultInstance opens a reference-counted instance for this thread; the close at the
        // end balances it whether or not a post is made.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<OrdersFromServer> results = realm.where(OrdersFromServer.class).findAll();

        // With no stored orders there is no runsheet number, so nothing is sent.
        if (results.size() > 0) {
            // Both formats use the device's default time zone and locale. The combined string is
            // day-month-year, a space, then 12-hour hours and minutes with an AM/PM marker.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String date = df.format(new Date());
            Date d = new Date();
            DateFormat time_stamp = new SimpleDateFormat("hh:mm a");
            String cl_time_stamp = time_stamp.format(d);
            date = date + " " + cl_time_stamp;// concatenation date and time
            JSONObject postTrack = new JSONObject();
            try {


                postTrack.put("fecode", fe_Code);
                // Only the first record in Realm's result order supplies drs; the runsheet numbers
                // of other records are not sent. org.json's put drops the key when the value is
                // null.
                postTrack.put("drs", results.get(0).getRunsheet_no());
                postTrack.put("latitude", lat);
                postTrack.put("longitude", lng);
                postTrack.put("dateTime", date);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HoliscopeAPI mService = ApiUtils.getSOService();
            // The org.json object is converted to a Gson JsonObject through its string form,
            // because the Retrofit call takes a Gson JsonObject.
            String track = postTrack.toString();
            JsonParser parser = new JsonParser();
            JsonObject l = (JsonObject) parser.parse(track);
            Log.v("Location To Server1", l + "");
            // enqueue returns at once and the callback runs later, after realm.close below. The
            // callback uses only the response, not the Realm results.
            mService.postLocationToServer(l).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        // A null body is ignored. Any exception while reading the reply, such as
                        // from a missing successMessage field, is printed and ignored.
                        if (response.body() != null) {
                            JsonObject e = response.body();
                            Gson gson = new Gson();
                            String successMessage = gson.fromJson(e.get("successMessage"), String.class);
                            if (successMessage.equals("Success")) {
                                Log.v("Location To Server1", "DONE");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
        realm.close();
    }

}
