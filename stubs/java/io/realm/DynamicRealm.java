package io.realm;

/**
 * Stand-in for the Realm a migration receives.
 */
public class DynamicRealm {

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
