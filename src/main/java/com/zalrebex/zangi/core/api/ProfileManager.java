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

    void removeAvatar(String jid);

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
     * Returns a boolean result for a per-jid visibility flag.
     */
    boolean setFlag(String jid, boolean visible);

    void updateRecord(String jid, String nick, String status, boolean save);

    void saveContact(Profile profile, String requestJid);

    void putProfile(String jid, Profile profile);

    String getAvatarPath(String displayName);

    Profile getCurrentProfile();

    void saveVirtualNetwork(com.zalrebex.zangi.core.model.http.VirtualNetwork network);

    void saveNetworkCallName(long networkId, String callName);

    void clearVirtualNetwork();

    /** Stores the user's own profile under the identity name. */
    boolean storeProfile(Profile profile);

    String getMyJid();

    void setStatusVisible(boolean visible, String saved_status);

    void deleteProfile(String key);

    String getMyNumber();

    void setProfileField(String key, String value);

    void removeProfile(String photo);

    void updateProfile(Profile profile, String name, String request_ID);

    void updateContact(Profile profile, String old_name, String other_name);

    /**
     * Looks up by number rather than by jid.
     */
    String getDisplayName(String number);
}
