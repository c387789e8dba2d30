package com.akexorcist.googledirection.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Stand-in for the Google Direction library's converter, which is not served: decodes Google's
 * encoded polyline format (each coordinate a delta in 1e-5 degrees, zig-zag signed, in 5-bit
 * chunks offset by 63, 0x20 marking that another chunk follows).
 */
public class DirectionConverter {

    public static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0;
        int[] coordinate = new int[2];
        while (index < encoded.length()) {
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                coordinate[i] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            points.add(new LatLng(coordinate[0] / 1e5, coordinate[1] / 1e5));
        }
        return points;
    }
}
