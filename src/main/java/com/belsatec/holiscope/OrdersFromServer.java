/*
 * Realm model for one order stored on the device, keyed by awb_no. It holds customer and shipment
 * fields, a group of result fields (collected amount, receiver, reason code, images, signature),
 * and tracking fields such as position, date, time, distance, halt, battery and server. Each field
 * is exposed through a plain getter and setter. NetworkStateReceiver reads the runsheet number of
 * the first stored record, and OrdersRealmModule registers the class in a Realm schema.
 */
package com.belsatec.holiscope;

import android.support.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm persists each non-static field as a column, so adding, removing or retyping a field
 * changes the schema and needs a migration or a reset of existing databases.
 */
public class OrdersFromServer extends RealmObject {

    /**
     * Text copy of the order number; unlike awb_no it carries no uniqueness rule.
     */
    private String copyAwb_no;
    @Nullable
    String delivery_date;
    /**
     * Primary key: at most one record per awb_no, and copyToRealmOrUpdate with an existing number
     * overwrites that record. As a primitive long it cannot be null and defaults to 0.
     */
    @PrimaryKey
    private long awb_no;
    /**
     * Read by NetworkStateReceiver from the first stored record and posted as drs; when this is
     * null, drs is left out of the body.
     */
    @Nullable
    private String runsheet_no;

    /**
     * Boxed Integer and Double fields may hold null in Realm, unlike primitive fields, which
     * default to zero.
     */
    @Nullable
    private Integer pincode;
    @Nullable
    private String order_no;
    @Nullable
    private String customer_name;
    @Nullable
    private String customer_address;
    @Nullable
    private String customer_mobile;
    @Nullable
    private String contents;
    @Nullable
    private String weight;
    @Nullable
    private String payment_mode;
    @Nullable
    private Double cod_amount;
    @Nullable
    private String job_type;
    @Nullable
    private String qc;
    @Nullable
    private String status;
    //Delivery
    @Nullable
    private Double cod_amount_collected;
    /**
     * The result fields from here through signature, including the images, are stored as strings
     * rather than binary columns.
     */
    @Nullable
    private String order_received_by;
    @Nullable
    private String order_received_by_name;
    @Nullable
    private String qc_parameters;
    @Nullable
    private String reason_code;
    @Nullable
    private String image;
    @Nullable
    private String image1;
    @Nullable
    private String image2;
    @Nullable
    private String signature;
    //details


    @Nullable
    private String lat;
    /**
     * Coordinates are kept as strings, the same type as the broadcast extras in
     * NetworkStateReceiver; no numeric range is checked here.
     */
    @Nullable
    private String lng;
    /**
     * Date and time are separate strings with no format enforced by this class.
     */
    @Nullable
    private String date;
    @Nullable
    private String time;
    @Nullable
    private String track_km;
    @Nullable
    private String track_halt;
    @Nullable
    private String transactionspent_time;
    @Nullable
    private String battery;
    @Nullable
    private String server;


    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public OrdersFromServer() {
    }


    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }

    public String getCopyAwb_no() {
        return copyAwb_no;
    }

    public void setCopyAwb_no(String copyAwb_no) {
        this.copyAwb_no = copyAwb_no;
    }

    /**
     * On a managed object these accessors read and write the Realm directly, so setters must run
     * inside a write transaction on the thread that owns the Realm.
     */
    @Nullable
    public String getServer() {
        return server;
    }

    public void setServer(@Nullable String server) {
        this.server = server;
    }

    @Nullable
    public String getTrack_km() {
        return track_km;
    }

    public void setTrack_km(@Nullable String track_km) {
        this.track_km = track_km;
    }

    /**
     * Returns 0 for an object whose key was never set.
     */
    public long getAwb_no() {
        return awb_no;
    }

    /**
     * Realm does not allow the primary key of a managed object to change; set it before copying
     * the object into Realm.
     */
    public void setAwb_no(long awb_no) {
        this.awb_no = awb_no;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    /**
     * The first stored record's value becomes drs in location posts.
     */
    public String getRunsheet_no() {
        return runsheet_no;
    }

    public void setRunsheet_no(String runsheet_no) {
        this.runsheet_no = runsheet_no;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_address() {
        return customer_address;
    }

    public void setCustomer_address(String customer_address) {
        this.customer_address = customer_address;
    }

    /**
     * Stored as a number, so leading zeros of a code are not kept.
     */
    public Integer getPincode() {
        return pincode;
    }

    public void setPincode(Integer pincode) {
        this.pincode = pincode;
    }

    public String getCustomer_mobile() {
        return customer_mobile;
    }

    public void setCustomer_mobile(String customer_mobile) {
        this.customer_mobile = customer_mobile;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }

    public Double getCod_amount() {
        return cod_amount;
    }

    public void setCod_amount(Double cod_amount) {
        this.cod_amount = cod_amount;
    }

    public String getJob_type() {
        return job_type;
    }

    public void setJob_type(String job_type) {
        this.job_type = job_type;
    }

    public String getQc() {
        return qc;
    }

    public void setQc(String qc) {
        this.qc = qc;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    public void setStatus(@Nullable String status) {
        this.status = status;
    }

    @Nullable
    public Double getCod_amount_collected() {
        return cod_amount_collected;
    }

    public void setCod_amount_collected(@Nullable Double cod_amount_collected) {
        this.cod_amount_collected = cod_amount_collected;
    }

    @Nullable
    public String getOrder_received_by() {
        return order_received_by;
    }

    public void setOrder_received_by(@Nullable String order_received_by) {
        this.order_received_by = order_received_by;
    }

    @Nullable
    public String getOrder_received_by_name() {
        return order_received_by_name;
    }

    public void setOrder_received_by_name(@Nullable String order_received_by_name) {
        this.order_received_by_name = order_received_by_name;
    }

    @Nullable
    public String getQc_parameters() {
        return qc_parameters;
    }

    public void setQc_parameters(@Nullable String qc_parameters) {
        this.qc_parameters = qc_parameters;
    }

    @Nullable
    public String getReason_code() {
        return reason_code;
    }

    public void setReason_code(@Nullable String reason_code) {
        this.reason_code = reason_code;
    }

    @Nullable
    public String getImage() {
        return image;
    }

    public void setImage(@Nullable String image) {
        this.image = image;
    }

    @Nullable
    public String getImage1() {
        return image1;
    }

    public void setImage1(@Nullable String image1) {
        this.image1 = image1;
    }

    @Nullable
    public String getImage2() {
        return image2;
    }

    public void setImage2(@Nullable String image2) {
        this.image2 = image2;
    }

    @Nullable
    public String getSignature() {
        return signature;
    }

    public void setSignature(@Nullable String signature) {
        this.signature = signature;
    }

    @Nullable
    public String getLat() {
        return lat;
    }

    public void setLat(@Nullable String lat) {
        this.lat = lat;
    }

    @Nullable
    public String getLng() {
        return lng;
    }

    public void setLng(@Nullable String lng) {
        this.lng = lng;
    }

    @Nullable
    public String getDate() {
        return date;
    }

    public void setDate(@Nullable String date) {
        this.date = date;
    }

    @Nullable
    public String getTime() {
        return time;
    }

    public void setTime(@Nullable String time) {
        this.time = time;
    }

    @Nullable
    public String getTrack_halt() {
        return track_halt;
    }

    public void setTrack_halt(@Nullable String track_halt) {
        this.track_halt = track_halt;
    }

    @Nullable
    public String getTransactionspent_time() {
        return transactionspent_time;
    }

    public void setTransactionspent_time(@Nullable String transactionspent_time) {
        this.transactionspent_time = transactionspent_time;
    }

    @Nullable
    public String getBattery() {
        return battery;
    }

    public void setBattery(@Nullable String battery) {
        this.battery = battery;
    }

}
