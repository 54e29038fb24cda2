/*
 * A serializable row of the country table holding its id, ISO code, name and dialing code. Several
 * getters are aliases for the same field. getIso and getIsoCode both return iso, and getName and
 * getTitle both return name. getCode and four other getters all return code, so setting one field
 * changes what each of its aliases reports.
 */
package com.zalrebex.zangi.core.calc.country;

import java.io.Serializable;

/**
 * A country of the country table: its ISO code, name and international dialing code.
 */
public class CountryInfo implements Serializable {
    private int id;
    private String iso;
    private String name;
    private int code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getIsoCode() {
        return iso;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    /**
     * The dialing code, e.g. 44.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCountryCode() {
        return code;
    }

    public int getPhoneCode() {
        return code;
    }

    public int getDialCode() {
        return code;
    }

    public int getDialingCode() {
        return code;
    }
}
