package com.zalrebex.zangi.core.model.contact;

/**
 * One email row of a contact being added or edited: the address, its label and whether it is a
 * Zangi account.
 */
public class ContactEmail {
    private String email;
    private String label;
    private boolean zangi;

    public ContactEmail(String email, String label, boolean zangi) {
        this.email = email;
        this.label = label;
        this.zangi = zangi;
    }

    public String getEmail() {
        return email;
    }

    public String getLabel() {
        return label;
    }

    public boolean isZangi() {
        return zangi;
    }
}
