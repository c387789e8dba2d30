package io.realm;

/**
 * Stand-in for Realm's schema, looked up by model class name.
 */
public class RealmSchema {

    public RealmObjectSchema get(String className) {
        // Never null, unlike Realm's for an unknown class.
        return new RealmObjectSchema();
    }
}
