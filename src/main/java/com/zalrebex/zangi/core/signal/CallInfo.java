package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON call info sent along with a call. Only whether the call is internal (app to app) is
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {
    private boolean internal;

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
