/*
 * Serializable holder for one entry of a contact shared in a message. It is filled either all at
 * once by the five-argument constructor, or field by field through setters after the empty
 * constructor, and nothing is checked or derived.
 */
package com.zalrebex.zangi.core.model.sms.links;

import java.io.Serializable;

/**
 * One number or email of a contact sent in a message, with its label and whether it is a Zangi
 * account.
 */
public class ContactMessageInfo implements Serializable {
    private String fullNumber;
    private String number;
    private String email;
    private String type;
    /**
     * Whether the entry belongs to an app account; it is read through getZangi, not an is-prefixed
     * getter.
     */
    private boolean zangi;

    /**
     * Lets the object be built first and filled by setters, with the strings left null and the
     * flag false until then.
     */
    public ContactMessageInfo() {
    }

    public ContactMessageInfo(String fullNumber, String number, String email, String type, boolean zangi) {
        this.fullNumber = fullNumber;
        this.number = number;
        this.email = email;
        this.type = type;
        this.zangi = zangi;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }
}
