package io.realm.internal;

/**
 * Stand-in for the interface of Realm's generated proxies; the Realm stand-in makes none.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
