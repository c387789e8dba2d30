/*
 * Holds one quality-check row as three plain strings, set and read through its accessors with no
 * checks.
 */
package com.belsatec.holiscope;

/**
 * One QC parameter of a pickup with its expected value. defaultValue is "true" once the
 * parameter's switch is ticked.
 */
public class Qc {

    String parameter;
    String value;
    /**
     * Kept as text, so callers must compare it with "true"; it is null until something sets it.
     */
    String defaultValue;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
