package com.zalrebex.zangi.core.model.http;

/**
 * A roaming number the user set for a country, and whether it is the active one.
 */
public class ZangiRoamingNumber {
    private String countryName;
    private String roamingNumber;
    private Boolean active;

    public String getCountryName() {
        return countryName;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public Boolean getActive() {
        return active;
    }
}
