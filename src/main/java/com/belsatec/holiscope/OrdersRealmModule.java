/*
 * Declares a Realm module whose schema holds only OrdersFromServer.
 */
package com.belsatec.holiscope;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {OrdersFromServer.class})
public class OrdersRealmModule {
}
