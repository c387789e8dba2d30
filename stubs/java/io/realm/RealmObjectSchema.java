package io.realm;

/**
 * Stand-in for one model's schema. The Realm stand-in stores objects as JSON, so a field that a
 * newer model adds needs no change to stored data: records without it read it back as null.
 */
public class RealmObjectSchema {

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }
}
