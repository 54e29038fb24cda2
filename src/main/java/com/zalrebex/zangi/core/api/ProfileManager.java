package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * Profiles are looked up by jid. getMyJid and getMyNumber give the local user's identifiers.
 */
public interface ProfileManager extends Startable {

    Profile findProfile(String jid);

    /** The name the number's profile carries, or null when it has no profile. */
    default String getName(String number) {
        Profile profile = findProfile(number);
        return profile == null ? null : profile.getDisplayName();
    }

    /**
     * source is a free-form String tag passed in with the profile.
     */
    void addProfile(Profile profile, String source);

    /** The same as storeProfile. */
    default boolean isProfileComplete(Profile profile) {
        return storeProfile(profile);
    }

    void removeAvatar(String filePath);

    void updateProfileFull(Profile profile, String filePath, String key, String uploadFor);

    void reloadProfile();

    void selectProfile(String jid);

    void deleteAvatar(String key);

    boolean setBooleanField(String key, boolean isAvatar);

    void setDisplayName(String key, String firstName, String lastName);

    /** Sends the names and image key on the executor. */
    void updateProfileInfoAsync(String firstName, String lastName, String img, String key);

    String getThumbnailPath(String key);

    void downloadAvatar(String key);

    void requestProfile(String key, boolean async);

    void requestProfileSync(String key);

    void saveProfileName(String key, String name);

    /** Stored contacts whose name or number contains the text, at most limit of them. */
    java.util.List<com.zalrebex.zangi.core.model.contact.Contact> findContacts(String text, int limit);

    String getMyName();

    void loadAvatar(String key);

    Profile getProfile(String jid);

    void updateProfileNames(Profile profile, String key, String img);

    /**
     * Deletes avatar.png (isAvatar) or image.png in the key's folder; true when it existed.
     */
    boolean setFlag(String key, boolean isAvatar);

    void updateRecord(String firstName, String lastName, String profilePhoto, boolean isNegative);

    void saveContact(Profile profile, String key);

    void putProfile(String jid, Profile profile);

    String getAvatarPath(String key);

    Profile getCurrentProfile();

    void saveVirtualNetwork(com.zalrebex.zangi.core.model.http.VirtualNetwork network);

    void saveNetworkCallName(long networkId, String callName);

    void clearVirtualNetwork();

    /** Stores the user's own profile under the identity name. */
    boolean storeProfile(Profile profile);

    String getMyJid();

    void setStatusVisible(boolean visible, String number);

    void deleteProfile(String key);

    String getMyNumber();

    void setProfileField(String key, String value);

    void removeProfile(String key);

    void updateProfile(Profile profile, String key, String filePath);

    void updateContact(Profile profile, String key, String filePath);

    /**
     * Looks up by number rather than by jid.
     */
    String getDisplayName(String number);
}
