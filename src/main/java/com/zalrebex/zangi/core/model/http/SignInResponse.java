/*
 * Holds the sign-in body as a mutable bean whose setters a JSON mapper or caller fills; nothing is
 * checked. Each field is null until set.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * Body of a successful sign-in: the account's number, email, access token and the virtual
 * networks it belongs to.
 */
public class SignInResponse {
    private String accessToken;
    private String number;
    private String email;
    private List<VirtualNetwork> virtualNetworkList;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the same list reference that was set, so changes to it are seen by every holder.
     */
    public List<VirtualNetwork> getVirtualNetworkList() {
        return virtualNetworkList;
    }

    public void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList) {
        this.virtualNetworkList = virtualNetworkList;
    }
}
