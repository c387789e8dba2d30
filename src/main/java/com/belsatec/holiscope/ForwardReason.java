/*
 * A Realm record pairing a numeric id with a forwarding reason's text. No primary key is declared,
 * so duplicate ids can coexist.
 */
package com.belsatec.holiscope;

import io.realm.RealmObject;

public class ForwardReason  extends RealmObject{

    Integer id;
    String reason;

    public ForwardReason() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
