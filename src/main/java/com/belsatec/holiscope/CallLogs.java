/*
 * A Realm record of the latest phone call made for one shipment, keyed by AWB number.
 * CallLogsService fills it from the device call log with server "0", marking it for sending on the
 * next push.
 */
package com.belsatec.holiscope;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CallLogs extends RealmObject {

    /**
     * Primary key, so one awb_no holds at most one call record, and a later call for it overwrites
     * the fields.
     */
    @PrimaryKey
    long awb_no;

    String mobile_number;

    /**
     * Stored as text in the dd-MM-yyyy hh:mm a form, which CallLogsService also compares against.
     */
    String dateTime;

    /**
     * Call length in seconds, as read from the call log's duration column.
     */
    long duration;

    /**
     * CallLogsService writes "0" whenever the date or duration changes, which marks the record as
     * not yet sent.
     */
    String server;


    public CallLogs() {
    }

    public long getAwb_no() {
        return awb_no;
    }

    public void setAwb_no(long awb_no) {
        this.awb_no = awb_no;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
