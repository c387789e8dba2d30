package com.google.android.gms.maps;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Google's map renderer, which can't draw here: it keeps the polylines it is
 * given so they can be read back.
 */
public class GoogleMap {

    private final List<PolylineOptions> polylines = new ArrayList<>();

    /**
     * Unlike Google Maps, draws nothing and returns no Polyline.
     */
    public void addPolyline(PolylineOptions polyline) {
        polylines.add(polyline);
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }
}
