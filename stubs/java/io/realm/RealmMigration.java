package io.realm;

/**
 * Stand-in for Realm's migration, run by the Realm stand-in when the stored file's schema version
 * is older than the configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
