package com.crashlytics.android;

/**
 * Plain stand-in for the Crashlytics kit handed to Fabric, which is not served.
 */
public class Crashlytics {
}
