/*
 * Pairs an AWB number, kept as text, with its scan status; both are plain strings set and read
 * through accessors with no checks.
 */
package com.belsatec.holiscope;

/**
 * An AWB to scan and its status, "To be Scan" or "Scanned".
 */
public class QrCode {

    String awbNo;
    String status;

    public String getAwbNo() {
        return awbNo;
    }

    public void setAwbNo(String awbNo) {
        this.awbNo = awbNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
