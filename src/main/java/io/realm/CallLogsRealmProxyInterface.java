/*
 * Declares get and set accessors for five call-log fields for a Realm model to implement. Server,
 * mobile number and date-time are strings, and duration and AWB number are longs.
 */
package io.realm;

public interface CallLogsRealmProxyInterface {
    public String realmGet$server();
    public String realmGet$mobile_number();
    public String realmGet$dateTime();
    public long realmGet$duration();
    public long realmGet$awb_no();
    public void realmSet$server(String value);
    public void realmSet$mobile_number(String value);
    public void realmSet$dateTime(String value);
    public void realmSet$duration(long value);
    public void realmSet$awb_no(long value);
}
