package com.zalrebex.zangi.core.model.http;

/**
 * Answer to a registration: whether the account is a dummy one that still needs its PIN.
 */
public class LoginResultItem {
    private boolean dummy;

    public boolean isDummy() {
        return dummy;
    }
}
