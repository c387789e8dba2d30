/*
 * Turns GPS fixes into broadcasts. onCreate registers this service with the location manager, each
 * fix becomes an explicit intent to the receiver, and onDestroy unregisters so that no fix arrives
 * after the service stops.
 */
package com.belsatec.holiscope;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens to the phone's GPS provider while started and hands every fix to NetworkStateReceiver
 * as "lat" and "lng" extras; the receiver saves them and posts them to the server.
 */
public class LocationService extends Service implements LocationListener {

    LocationManager locationManager;

    @SuppressWarnings("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // At most one fix every 30 seconds, and only after moving 10 metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(this, NetworkStateReceiver.class);
        // Coordinates travel as decimal text, such as "12.9716", so the receiver reads them as
        // strings.
        intent.putExtra("lat", "" + location.getLatitude());
        intent.putExtra("lng", "" + location.getLongitude());
        // The intent names the receiver's class, so only that receiver gets it.
        sendBroadcast(intent);
    }

    // Older Android versions call these three, so they are implemented even though they do nothing.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this call, the manager would keep calling this listener after the service is
        // gone.
        locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind to the service; it runs only while started.
        return null;
    }
}
