/*
 * Gathers a contact's details through setters that store each value unchecked; three getters read
 * back the email, the number as the phone, and the nickname as a tag that is never null.
 */
package com.zalrebex.zangi.core.calc;

import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel;
import java.util.List;

/**
 * A contact being shown before it is saved, e.g. one found by nickname search.
 */
public class ContactInfo {
    private long createdTime;
    private String nickName;
    /**
     * Read back by getPhone unchanged, so a contact never given a number reports null.
     */
    private String number;
    private boolean zangi;
    private String username;
    private boolean fromSearch;
    private String fullName;
    private SearchWithNickNameRequestUserModel searchModel;
    private String userCreatedName;
    private String identifier;
    /**
     * Keeps the caller's list reference itself, so later edits to that list show through here.
     */
    private List<ContactNumber> contactNumbers;
    private String email;

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setSearchModel(SearchWithNickNameRequestUserModel searchModel) {
        this.searchModel = searchModel;
    }

    public void setUserCreatedName(String userCreatedName) {
        this.userCreatedName = userCreatedName;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setContactNumbers(List<ContactNumber> contactNumbers) {
        this.contactNumbers = contactNumbers;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The number to call and look the contact up by.
     */
    public String getPhone() {
        // There is no fallback here, unlike getTag: a null number reaches the caller as null.
        return number;
    }

    /**
     * The contact's nickname, "" when it has none.
     */
    public String getTag() {
        // For example, a nickName of null yields "" while "sam" is returned as it is, so callers
        // can compare without a null check.
        return nickName == null ? "" : nickName;
    }
}
