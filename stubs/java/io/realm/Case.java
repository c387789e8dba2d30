package io.realm;

/**
 * Stand-in for Realm's string comparison setting.
 */
public enum Case {
    SENSITIVE, INSENSITIVE
}
