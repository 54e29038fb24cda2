package com.zalrebex.zangi.core.model.http;

/**
 * Answer to leaving a virtual network; leave is null when the back end did not confirm.
 */
public class LeaveVirtualNetwork {
    private Boolean leave;
    private String label;

    public Boolean getLeave() {
        return leave;
    }

    public void setLeave(Boolean leave) {
        this.leave = leave;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
