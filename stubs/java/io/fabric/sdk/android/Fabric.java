package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for Fabric, which is not served: starting its kits does nothing here.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
