package com.zalrebex.zangi.core.model.block.number;

/**
 * A number the user blocked, with the contact identifier it belongs to (or "").
 */
public class ZangiBlockNumber {
    private String blockedNumber;
    private String blockedExField;

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
