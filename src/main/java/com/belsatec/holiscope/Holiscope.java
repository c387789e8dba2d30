/*
 * Application class that enables multidex and starts Crashlytics through Fabric. It makes
 * "holiscope.realm" at schema version 1 the default configuration that Realm.getDefaultInstance()
 * calls use. It also keeps the instance and an activity-visible flag in static fields.
 */
package com.belsatec.holiscope;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class Holiscope extends MultiDexApplication {
    /**
     * Changed only by activityResumed and activityPaused, so it reflects whoever calls those
     * methods, not the framework's own state.
     */
    private static boolean activityVisible;
    private static Holiscope holiscopeInstance;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        holiscopeInstance=this;
        Realm.init(this);
        RealmConfiguration realmConfiguration=new RealmConfiguration.Builder()
                .name("holiscope.realm")
                .schemaVersion(1)
                .migration(new RealmMigrations())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
        // Initialize Fabric with Crashlytics.
        Fabric.with(this, new Crashlytics());
    }
    /**
     * Returns null until onCreate has run.
     */
    public static Holiscope getInstance(){
        return holiscopeInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes stored there can load.
        MultiDex.install(this);
    }

    /**
     * Brings a version 0 database up to schemaVersion 1 by adding the String field delivery_date
     * to OrdersFromServer; for any other oldVersion it changes nothing.
     */
    public class RealmMigrations implements RealmMigration{
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema=realm.getSchema();
            if(oldVersion==0){
                RealmObjectSchema ordersFromServer=schema.get("OrdersFromServer");
                ordersFromServer.addField("delivery_date",String.class);
            }
        }
    }
}
