/*
 * Declares the getter and setter pairs for id and reason that an implementing class must provide;
 * it holds no logic of its own.
 */
package io.realm;

/**
 * Accessors for the ReverseReason fields. id is a boxed Integer and can hold null.
 */
public interface ReverseReasonRealmProxyInterface {
    public Integer realmGet$id();
    public String realmGet$reason();
    public void realmSet$id(Integer value);
    public void realmSet$reason(String value);
}
