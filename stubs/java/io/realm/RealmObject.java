package io.realm;

/**
 * Stand-in for Realm's model base class; the Realm stand-in stores its subclasses' fields.
 */
public abstract class RealmObject {
}
