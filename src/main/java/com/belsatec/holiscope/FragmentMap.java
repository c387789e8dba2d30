/*
 * Plans a round trip over the pending orders: once the map is ready, it builds a Directions
 * request from the saved position and the orders' addresses and fetches it on a background task.
 * The task's callback then draws each returned route as a polyline and stores the optimized
 * visiting order. The map view needs every lifecycle event forwarded to it, so each callback here
 * passes its own event on. The stored order describes the pending list as it stood when the
 * request was built.
 */
package com.belsatec.holiscope;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Draws the route from the last saved fix through the pending orders' addresses and back, in the
 * order Google Directions optimizes, and saves that order under "sortjobs": entry n is the index,
 * in the pending list, of the order visited n-th, which is how FragmentPendingJobs sorts its rows.
 */
public class FragmentMap extends Fragment implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady before the task is started there, so the task's callback always finds
     * it set.
     */
    MapView mapView;
    GoogleMap googleMap;
    SharedPreferences mSharedPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<OrdersFromServer> pendingOrders = FragmentPendingJobs.pendingOrders(realm);
        // Origin and destination are both the last saved position, formatted as "lat,lng", so the
        // route leaves from it and returns to it.
        String origin = mSharedPreference.getString("lat", null) + "," + mSharedPreference.getString("lng", null);
        // The first pipe-separated entry asks Directions to reorder the stops; with two orders the
        // text becomes "optimize:true|addr A|addr B", and then the whole string is URL-encoded.
        StringBuilder waypoints = new StringBuilder("optimize:true");
        for (OrdersFromServer order : pendingOrders) {
            waypoints.append("|").append(order.getCustomer_address());
        }
        // The addresses have already been copied into the builder, so the store can be closed
        // before the network call; the results cannot be read after close.
        realm.close();
        try {
            new GetDirections().execute(ApiUtils.url("https://maps.googleapis.com/maps/api/directions/json?origin=" + origin
                    + "&destination=" + origin + "&waypoints=" + URLEncoder.encode(waypoints.toString(), "UTF-8")
                    + "&key=YOUR_GOOGLE_MAPS_KEY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the directions off the main thread; a failed request gives null.
     */
    private class GetDirections extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // The "\A" delimiter makes the whole response a single token, so next() returns the
            // full body; the try block closes the stream.
            try (Scanner scanner = new Scanner(new URL(params[0]).openStream(), "UTF-8")) {
                return new JSONObject(scanner.useDelimiter("\\A").next());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject directions) {
            // Any status other than "OK" is handled like a failed fetch. It leaves the map without
            // a route and keeps the previously saved order.
            if (directions == null || !"OK".equals(directions.optString("status"))) {
                Toast.makeText(mapView.getContext(), "Route not found", Toast.LENGTH_SHORT).show();
                return;
            }
            for (List<HashMap<String, String>> route : new DirectionsJSONParser().parse(directions)) {
                PolylineOptions polyline = new PolylineOptions();
                for (HashMap<String, String> point : route) {
                    polyline.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                }
                googleMap.addPolyline(polyline);
            }
            try {
                // waypoint_order lists pending-list indices in visiting order; for [2,0,1] the
                // third pending order is visited first. commit writes synchronously, so the
                // pending list can read the new value at once.
                mSharedPreference.edit().putString("sortjobs",
                        directions.getJSONArray("routes").getJSONObject(0).getJSONArray("waypoint_order").toString()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
