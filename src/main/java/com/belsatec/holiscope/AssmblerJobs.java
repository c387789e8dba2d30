/*
 * Holds one assembler job's fields as plain values, set and read through matching getters and
 * setters with no checks, conversion or derived state. The fields are package-private, so code in
 * this package can also read and write them directly without the accessors.
 */
package com.belsatec.holiscope;

/**
 * An assembly job as the assembler lists read it from the server. equipments holds the
 * assemblyequipments array as JSON text, or null when the job has none.
 */
public class AssmblerJobs {

    /**
     * A primitive long, so a job never holds a null AWB; one that was never set reads as 0.
     */
    long awb_no;
    /**
     * Every String field below is kept exactly as set, so dates and slots stay in the text form
     * they arrived in, and any of them may be null.
     */
    String orderId;
    String checkpin;
    String orderNo;
    String customerName;
    String address;
    String mobileNo;
    String sku;
    String model;
    String assembly_date;
    String slot;
    String status;
    String jobType;
    String equipments;

    public long getAwb_no() {
        return awb_no;
    }

    public void setAwb_no(long awb_no) {
        this.awb_no = awb_no;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCheckpin() {
        return checkpin;
    }

    public void setCheckpin(String checkpin) {
        this.checkpin = checkpin;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAssembly_date() {
        return assembly_date;
    }

    public void setAssembly_date(String assembly_date) {
        this.assembly_date = assembly_date;
    }

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    /**
     * Returns the stored text unparsed; a caller must parse it as a JSON array itself and allow
     * for null when the job has no equipment.
     */
    public String getEquipments() {
        return equipments;
    }

    public void setEquipments(String equipments) {
        this.equipments = equipments;
    }
}
