/*
 * Realm model for a reverse reason, holding an id and its text. The public getters and setters go
 * through the realmGet$ and realmSet$ methods, so a proxy subclass that overrides them reads and
 * writes the database, while a plain instance uses its own fields.
 */
package com.belsatec.holiscope;

import io.realm.RealmObject;
import io.realm.ReverseReasonRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ReverseReason extends RealmObject implements ReverseReasonRealmProxyInterface {
    Integer id;
    String reason;

    public ReverseReason() {
        // Only a proxy instance gets its Realm context injected here, and a plain new object skips
        // this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Integer getId() {
        return realmGet$id();
    }

    public void setId(Integer id) {
        realmSet$id(id);
    }

    public String getReason() {
        return realmGet$reason();
    }

    public void setReason(String reason) {
        realmSet$reason(reason);
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$reason() {
        return reason;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public void realmSet$reason(String reason) {
        this.reason = reason;
    }
}
