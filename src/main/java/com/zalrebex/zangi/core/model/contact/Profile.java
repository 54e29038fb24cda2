/*
 * Keeps one user's profile on the device as a plain mutable bean. Every field starts as null or
 * zero and is filled only through its setter. No field is checked against another. getDisplayName
 * is the only value the class derives, and it is built from the two name fields each time it is
 * read.
 */
package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

/**
 * A user's profile as stored on this device: names, avatar hash and where its images live, both
 * on the device and in remote storage. The key is the user's number.
 */
public class Profile {
    private String key;
    private String firstName;
    private String lastName;
    private String img;
    /**
     * An int that stays 0 until setState is called. Nothing in this class gives meaning to its
     * values.
     */
    private int state;
    /**
     * A long that stays 0 until setContExtId is called.
     */
    private long contExtId;
    private String path;
    /**
     * Four separate image locations: small and original, each in remote storage and in the
     * device's storage. Each is set on its own, so any of them may be null while the others are
     * set.
     */
    private String smallImageAwsRemotePath;
    private String originalImageAwsRemotePath;
    private String smallFilePathInStorage;
    private String originalFilePathInStorage;

    public Profile() {
    }

    /**
     * Sets only the key. Names, image fields and paths stay null, and state and contExtId stay 0.
     */
    public Profile(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space, leaving out an empty part; "" when both are empty.
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and "" alike. A name of only spaces counts as present and
        // is kept as it is.
        if (TextUtils.isEmpty(firstName)) {
            return TextUtils.isEmpty(lastName) ? "" : lastName;
        }
        // Examples: ("Ann", "Lee") gives "Ann Lee", ("Ann", null) gives "Ann", and ("", "Lee")
        // gives "Lee" from the branch above.
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    /**
     * The avatar's hash.
     */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getContExtId() {
        return contExtId;
    }

    public void setContExtId(long contExtId) {
        this.contExtId = contExtId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }
}
