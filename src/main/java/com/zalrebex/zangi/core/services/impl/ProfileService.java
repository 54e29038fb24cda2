/*
 * Keeps profiles for contacts and for the device's own user in step with the server. Server
 * profile data comes from HttpServiceImpl and is merged into stored profiles, each of which
 * carries an integer state that decides what happens next: state 1 starts an avatar download
 * through the TransferManager, while states 3, 4 and 6 lead to an upload or a name resend for the
 * own profile. Results go back through addProfile or storeProfile, which write storage, attach the
 * profile to contact objects and evict the '+'-stripped cache entry. Intents and
 * NotificationCenter posts then tell the UI to reload. Shared lists and maps (inProgressKeys,
 * updatingKeys, pendingUploadIds, uploadKeys) hold back duplicate requests and pair transfer
 * callbacks with keys, and a worker started by start() makes one pass over stored profiles and
 * acts on each state.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.internal.ServerProtocol;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ProfileManager;
import com.zalrebex.zangi.core.api.Refreshable;
import com.zalrebex.zangi.core.filetransfer.ProfileTransfer;
import com.zalrebex.zangi.core.filetransfer.TransferManager;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ProfileInfo;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements ProfileManager over the storage service, HttpServiceImpl and a ProfileTransfer; local
 * files live under StoragePaths' profiles directory, with one folder per key and a "temp" folder
 * for the own user's images.
 */
public class ProfileService extends ZangiBaseService implements ProfileManager {
    /// lazy singleton
    public static ProfileService getInstance() {
        return SingletonHolder.instance;
    }
    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization creates the single instance once even when threads race; ProfileInfoLoader
     * reaches the shared lists through it.
     */
    private static class SingletonHolder {
        private static final ProfileService instance = new ProfileService();
    }

    private final String TAG = ProfileService.class.getCanonicalName();

    /**
     * Does three jobs here: download fetches a contact's avatar or full image, upload sends the
     * own user's files, and deleteFile removes a remote file.
     */
    private TransferManager<Profile, String> transferManager;

    /**
     * start() sets the running flag and creates the worker; stop() clears only the flag, and the
     * worker reads it after its initial sleep and before each profile.
     */
    private Thread worker;
    private boolean running = false;
    /**
     * Holds the IDs reported by download onStart callbacks; success callbacks check its size to
     * decide whether to broadcast a cache refresh. It is copy-on-write so callbacks on other
     * threads can add and remove while others read.
     */
    private CopyOnWriteArrayList<Integer> pendingUploadIds = new CopyOnWriteArrayList<Integer>();
    /**
     * Maps a profile key to the ID of its latest upload from updateProfileFull; an upload success
     * is handled only while its ID is still one of the values.
     */
    private Map<String, Integer> uploadKeys = new ConcurrentHashMap<>();
    /**
     * Keys with a server request in flight; loadAvatar and selectProfile skip a key found here,
     * and the refresh methods and ProfileInfoLoader add it at the start and remove it at the end.
     */
    private CopyOnWriteArrayList<String> inProgressKeys = new CopyOnWriteArrayList<>();
    /**
     * Keys are stored with every '+' removed, so "+123" and "123" share an entry; every access
     * locks on this map.
     */
    private final Map<String, Profile> profileCache;

    /**
     * Keys with a download started by updateProfile; a second updateProfile for the same key
     * returns early until a callback removes it on success, failure or cancel.
     */
    private ArrayList updatingKeys;
    /**
     * Set by setStatusVisible; when set and skipUploadKey matches the profile key, the next
     * download callback drops its result without storing a state and then clears the flag.
     */
    private boolean skipUpload;
    private String skipUploadKey;

    public ProfileService() {
        updatingKeys = new ArrayList();
        skipUpload = false;
        skipUploadKey = "";
        profileCache = new HashMap<String, Profile>();
        transferManager = new ProfileTransfer();
    }

    /**
     * Background task that asks the server about one key through checkUsers, copies the returned
     * nickname and names onto the stored contact, merges the profile info into the stored profile,
     * starts any image download needed, and finally calls refresh on the UI thread.
     */
    public static class ProfileInfoLoader extends AsyncTask {

        private String key;

        private Refreshable refreshable;

        public ProfileInfoLoader(String key, Refreshable refreshable){
            this.key = key;
            this.refreshable = refreshable;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Marks the key busy so loadAvatar and selectProfile do not start a parallel request;
            // it is removed at the end of doInBackground.
            ProfileService.getInstance().inProgressKeys.add(key);
            ArrayList<String> userList = new ArrayList<String>();
            ArrayList<String> contacts = new ArrayList<String>();
            userList.add(key);
            // The contact list is empty and the user list holds only this key, so only the first
            // entry of the body is read below.
            ServiceResult<List<ResultBody>> response = HttpServiceImpl.getInstance().checkUsers(contacts, userList, false);
            if (response != null && response.getBody() != null && !response.getBody().isEmpty()) {
                ContactNumber number = ZangiEngine.getInstance().getContactStorage().getContactNumber(key, null);
                if (number != null) {
                    if (response.getBody().get(0).getNickname() != null) {
                        number.setNickName(response.getBody().get(0).getNickname());
                        ZangiEngine.getInstance().getContactStorage().updateContactNumber(number);
                    }
                    if (response.getBody().get(0).getProfileInfo() != null && number.getFirstContact() != null) {
                        ProfileInfo profileInfo = response.getBody().get(0).getProfileInfo();
                        // The contact's names are rewritten and saved only when either one differs
                        // from the server's, which avoids a storage write when nothing changed.
                        if (!number.getFirstContact().getFirstName().equals(profileInfo.getFirstName()) || !number.getFirstContact().getLastName().equals(profileInfo.getLastName())) {
                            number.getFirstContact().setFirstName(profileInfo.getFirstName());
                            number.getFirstContact().setLastName(profileInfo.getLastName());
                            ZangiEngine.getInstance().getContactStorage().updateContact(number.getFirstContact());
                        }
                    }
                }
                if (response != null && response.getBody() != null) {
                    // Here the body is known to be non-empty, so get(0) is the entry for this key.
                    ProfileInfo profileInfo = response.getBody().get(0).getProfileInfo();
                    if (profileInfo != null) {
                        Profile oldProfile = ProfileService.getInstance().findProfile(key);
                        Boolean changedName = false;
                        // An unknown key becomes a new profile in state 1, so the state check
                        // further down starts an avatar download for it.
                        if (oldProfile == null) {
                            oldProfile = new Profile(key);
                            oldProfile.setImg(profileInfo.getImageHash());
                            oldProfile.setFirstName(profileInfo.getFirstName());
                            oldProfile.setLastName(profileInfo.getLastName());
                            oldProfile.setState(1);
                            ProfileService.getInstance().saveContact(oldProfile, key);
                            ProfileService.getInstance().updateContactProfile(oldProfile, key);
                            changedName = true;
                        } else {
                            // The server has no image but a hash is stored locally: delete the
                            // local avatar.png, then image.png, and drop the in-memory avatar so
                            // the UI stops showing the old picture.
                            if (profileInfo.getImageHash() == null || profileInfo.getImageHash().isEmpty()) {
                                if (oldProfile.getImg() != null && !oldProfile.getImg().equals("")) {
                                    ProfileService.getInstance().setFlag(key, true);
                                    ProfileService.getInstance().setFlag(key, false);
                                    AvatarManager.INSTANCE.removeProfileImageCache(key, null);
                                    changedName = true;
                                }
                            } else if (oldProfile.getImg() == null || oldProfile.getImg().isEmpty()) {
                                if (profileInfo.getImageHash() != null && !profileInfo.getImageHash().isEmpty()) {
                                    oldProfile.setState(1);
                                    changedName = true;
                                }
                            } else {
                                // Both sides have a hash; the avatar is fetched again when the
                                // hashes differ or when setBooleanField finds no avatar.png on
                                // disk.
                                if (!(oldProfile.getImg().equals(profileInfo.getImageHash())) || !(ProfileService.getInstance().setBooleanField(key, true))) {
                                    oldProfile.setState(1);
                                }
                            }

                            // A name counts as changed only when the stored name is non-null and
                            // differs; a profile already in state 1 also triggers the cache
                            // broadcast.
                            if ((oldProfile.getFirstName() != null && !oldProfile.getFirstName().equals(profileInfo.getFirstName())) ||
                                    (oldProfile.getLastName() != null && !oldProfile.getLastName().equals(profileInfo.getLastName())) ||
                                    oldProfile.getState() == 1) {
                                changedName = true;
                            }

                            // Local fields always take the server's values; addProfile then writes
                            // storage and evicts the cache entry.
                            oldProfile.setFirstName(profileInfo.getFirstName());
                            oldProfile.setLastName(profileInfo.getLastName());
                            oldProfile.setImg(profileInfo.getImageHash());
                            ProfileService.getInstance().addProfile(oldProfile, key);
                        }
                        // && binds tighter than ||. The avatar is fetched for state 1, or for
                        // state 5 or 2 when avatar.png is missing. Otherwise the full image is
                        // fetched for state 5 or 2 when image.png is missing. Example: state 2
                        // with avatar.png present and image.png absent skips the first branch and
                        // downloads "image".
                        if (oldProfile.getState() == 1 || !ProfileService.getInstance().setBooleanField(oldProfile.getKey(), true) && (oldProfile.getState() == 5 || oldProfile.getState() == 2)) {
                            ProfileService.getInstance().updateProfile(oldProfile, key, "avatar");
                        } else if (oldProfile.getState() == 1 || !ProfileService.getInstance().setBooleanField(oldProfile.getKey(), false) && (oldProfile.getState() == 5 || oldProfile.getState() == 2)) {
                            ProfileService.getInstance().updateProfile(oldProfile, key, "image");
                        }
                        // Tells listeners to drop the cached avatar for this key so lists and
                        // chats redraw it.
                        if (changedName) {
                            ProfileService.getInstance().broadcastRemoveAvatarFromCache(key, false);
                        }
                    }
                }
            }
            // Always reached unless an exception escapes, so a later request for the key can run.
            ProfileService.getInstance().inProgressKeys.remove(key);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (refreshable != null) {
                refreshable.refresh();
            }
        }
    }

    /**
     * Runs once on the worker thread: sleep five seconds, then walk every stored profile a single
     * time and act on its state. The thread ends after that pass.
     */
    private void processPendingProfiles() {

        try {
            // An interrupt only cuts the sleep short; the pass still runs if running is set.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // A stop() during the sleep cancels the whole pass.
        if (!running) {
            Logger.debug(TAG, "PROF_ILE profile service is not started");
            return;
        }
        List<Profile> profiles = getProfiles();
        if (profiles == null) {
            return;
        }
        for (Profile profile: profiles) {
            if (!running) {
                break;
            }
            // State 0 schedules a server refresh, 1 downloads the avatar, 3 uploads the own full
            // image from the temp folder, 4 resends names with the stored image hash, and 6
            // resends names with no photo; any other state is left alone.
            switch (profile.getState()) {
                case 0:
                    selectProfile(profile.getKey());
                    break;
                case 1:
                    updateProfile(profile, profile.getKey(), "avatar");
                    break;
                case 3:
                    updateProfileFull(profile, getMyNumber(), profile.getKey(), "image");
                    break;
                case 4:
                    updateRecord(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                    break;
                case 6:
                    updateRecord(profile.getFirstName(), profile.getLastName(), null, true);
                    break;
                default:
                    //no actions needed
                    break;
            }
        }
    }

    /**
     * Gives the fallback for a null profile, otherwise whatever buildDisplayName returns.
     */
    public static String profileDisplayName(Profile profile, String fallback) {
        return profile != null ? ProfileService.buildDisplayName(profile, fallback) : fallback;
    }

    /** The name, or the number when the name is missing or blank. */
    public static String getDisplayName(String name, String number) {
        return name == null || name.trim().isEmpty() ? number : name;
    }

    /**
     * Returns the EXIF orientation tag as text: "0" when the file cannot be read, and null when
     * ExifInterface has no such tag. Callers must handle both.
     */
    public static String readExifOrientation(String filePath) {
        String orientationString = "0";
        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return orientationString;
    }

    /**
     * Joins the non-empty first and last names with one space. Example: "Ann" and null give "Ann",
     * null and "Lee" give "Lee". If the result is empty once spaces are removed, as with first " "
     * and last "", the fallback is returned instead. Only spaces are stripped for that test, not
     * other whitespace.
     */
    public static String buildDisplayName(Profile profile, String fallback) {
        String first = profile.getFirstName();
        String last = profile.getLastName();

        String name = "";
        if (first != null && !first.isEmpty()) {
            name += first;
        }
        if (last != null && !last.isEmpty()) {
            name = name.isEmpty() ? last : name + " " + last;
        }
        if (name.replaceAll(" ", "").isEmpty()) {
            return fallback;
        }
        return name;
    }

    /**
     * Merges a given image hash and names into the stored profile. An empty hash marks the image
     * as changed without fetching. A matching hash with avatar.png on disk keeps the current
     * state. Any other hash sets state 1 and starts a new fetch.
     */
    private void updateProfileInfo(String key, String img, String firstName, String lastName) {
        boolean imageChanged;
        Profile oldProfile = findProfile(key);
        Boolean changedName = false;
        if (oldProfile == null) {
            oldProfile = new Profile(key);
            oldProfile.setImg(img);
            oldProfile.setFirstName(firstName);
            oldProfile.setLastName(lastName);
            oldProfile.setState(1);
            saveContact(oldProfile, key);
            updateContactProfile(oldProfile, key);
            imageChanged = true;
            changedName = true;
        } else {
            String oldProfileImg = oldProfile.getImg();
            // TextUtils.isEmpty treats null and "" alike, so both count as "no image"; state 2 is
            // set unless a fetch is already due (state 1).
            if (TextUtils.isEmpty(img)) {
                if (oldProfile.getState() != 1) {
                    oldProfile.setState(2);
                }
                imageChanged = true;
                changedName = true;
            } else if (!TextUtils.isEmpty(oldProfileImg) && (oldProfileImg.equals(img)) && (setBooleanField(key, true))) {
                if (oldProfile.getState() != 1) {
                    oldProfile.setState(2);
                }
                imageChanged = false;
            } else {
                oldProfile.setState(1);
                imageChanged = true;
            }

            // For a new profile changedName is already true; here only a non-null stored name that
            // differs counts.
            if ((oldProfile.getFirstName() != null && !oldProfile.getFirstName().equals(firstName)) ||
                    (oldProfile.getLastName() != null && !oldProfile.getLastName().equals(lastName))) {
                changedName = true;
            }

            oldProfile.setFirstName(firstName);
            oldProfile.setLastName(lastName);
            oldProfile.setImg(img);
            addProfile(oldProfile, key);
        }
        // Before a new avatar is fetched, both local files are deleted and listeners are told, so
        // the stale image is not shown while the download runs.
        if (oldProfile.getState() == 1) {
            ProfileService.getInstance().setFlag(key, true);
            ProfileService.getInstance().setFlag(key, false);
            broadcastProfilePicture(key, getAvatarPath(key), null, null, imageChanged);
            updateProfile(oldProfile, key, "avatar");
        } else if (changedName) {
            broadcastProfilePicture(key, getAvatarPath(key), null, null, imageChanged);
        }
    }

    /**
     * Downloads the Graph picture for the given ID, saves it full size as image.png and as a
     * 250x250 avatar.png in the temp folder, stores the own profile in state 3 and uploads the
     * full image.
     */
    private void processFacebookPhoto(String imageUrl, String firstName, String lastName) {
        try {
            Bitmap mBitmap = downloadFacebookPicture(imageUrl);
            if (mBitmap == null) {
                return;
            }

            // The square crop uses the shorter side. Example: 960x720 yields 720, so the image is
            // center-cropped to 720x720 and then scaled to 250x250.
            int cropSize = getSmallestSide(mBitmap);
            // Must run before the thumbnail step, because OPTIONS_RECYCLE_INPUT recycles mBitmap
            // and the intermediate square bitmap.
            saveLargeImage(mBitmap, "image.png");

            // Thumbnail
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(ThumbnailUtils.extractThumbnail(mBitmap, cropSize, cropSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // The returned value is the bitmap's hash string and becomes the profile's img; it is
            // null if the file could not be written.
            String hashedName = saveAvatarBitmap(thumbnail, "avatar.png");

            Profile profile = new Profile(AppUtils.getIdentityDisplayName());
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            profile.setImg(hashedName);
            // State 3 is stored before the upload starts, so if the upload never finishes the
            // worker's next pass uploads image.png again.
            profile.setState(3);
            storeProfile(profile);
            updateProfileFull(profile, getMyNumber(), AppUtils.getIdentityDisplayName(), "image");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProfileField(String key, String field) {
        // Replaces the stored profile for the key with one holding only a first name and state 1.
        // The download itself is left to a later worker pass or refresh, and the broadcast clears
        // the in-memory avatar now.
        Profile profile = new Profile(key);
        profile.setFirstName(field);
        profile.setState(1);
        saveContact(profile, key);
        updateContactProfile(profile, key);
        broadcastProfilePicture(key, getAvatarPath(key), null, null, true);
    }

    @Override
    public Profile getProfile(String key) {
        // Reads only the in-memory cache; null means no entry, even when storage holds a profile
        // for the key.
        synchronized (profileCache) {
            if (profileCache.containsKey(key.replace("+", ""))) {
                return profileCache.get(key.replace("+", ""));
            }
            return null;
        }
    }

    public List<Profile> getProfiles() {
        return getStorageService().getProfiles();
    }

    @Override
    public String getMyJid() {
        return StoragePaths.instance.getProfilesDirectory() + "temp";
    }

    @Override
    public void updateProfileInfoAsync(String firstName, String lastName, String img, String key) {
        // The arguments are reordered for updateProfileInfo, which runs on the application
        // executor rather than on the caller's thread.
        MainApplication.Companion.getExecutor().execute(() -> updateProfileInfo(key, img, firstName, lastName));
    }

    @Override
    public void removeProfile(String key) {
        synchronized (profileCache) {
            // Uses the same '+'-stripped key form as getProfile and putProfile, so either spelling
            // of a number removes the entry.
            if (profileCache.containsKey(key.replace("+", ""))) {
                profileCache.remove(key.replace("+", ""));
            }
        }
    }

    @Override
    public void putProfile(String key, Profile profile) {
        synchronized (profileCache) {
            // Stores under the '+'-stripped key and replaces any earlier entry for it.
            profileCache.put(key.replace("+", ""), profile);
        }
    }

    /**
     * Skips null and already recycled bitmaps, so callers may pass either.
     */
    void recycleBitmap(Bitmap aBitmap) {
        if (aBitmap != null && !aBitmap.isRecycled()) {
            aBitmap.recycle();
        }
    }


    /**
     * Runs on its own thread. It stores the profile and downloads the image by hash. When that
     * decodes, a 250x250 copy becomes the own avatar.png, the state becomes 8 and the avatar is
     * uploaded. Empty or undecodable bytes only resend names and the current hash through
     * updateRecord.
     */
    private void loadProfileImage(final Profile profile, final String key, final String img) {
        addProfile(profile, key);
        byte[] bytes = HttpServiceImpl.getInstance().downloadImage(img);
        if (bytes != null && bytes.length != 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp != null) {
                // createScaledBitmap stretches to exactly 250x250, so a non-square image loses its
                // aspect ratio here, unlike the center crop in processFacebookPhoto.
                final Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, 250, 250, true);
                String hashedName = saveAvatarBitmap(thumbnail, "avatar.png");
                profile.setState(8);
                profile.setImg(hashedName);
                addProfile(profile, key);
                updateProfileFull(profile, getMyName(), profile.getKey(), "avatar");
            } else {
                updateRecord(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
            }
        } else {
            updateRecord(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
        }
    }

    /**
     * Inserts a profile with blank names and state 2, which the worker pass and the state checks
     * leave alone, so no image download is attempted.
     */
    void createEmptyProfile(String key) {
        Profile profile = new Profile(key);
        profile.setFirstName("");
        profile.setLastName("");
        profile.setState(2);
        saveContact(profile, key);
        updateContactProfile(profile, key);
    }

    /**
     * Maps the EXIF orientation values 1 to 8 onto a matrix: 2 mirrors horizontally, 3 rotates
     * 180, 6 rotates 90, 8 rotates -90, and 4, 5 and 7 combine a rotation with a mirror.
     * Orientation 1 or any other value returns src itself.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 1:
                return src;
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                return src;
        }

        try {
            // On success src is recycled and the new bitmap returned, so callers must use only the
            // return value; on OutOfMemoryError src is returned unrotated and still usable.
            Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
            return bmp;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return src;
        }
    }

    /**
     * Clears the key's avatar from both AvatarManager and the engine image cache, then sends the
     * same intent as a system broadcast and as a PROFILE_CHANGED post.
     */
    private void broadcastProfilePictureRemoved(String number, ProfilePictureType type, boolean isDeleted) {
        AvatarManager.INSTANCE.removeProfileImageCache(number, null);
        ZangiEngine.getInstance().getImageCache().removeFromCache(number);
        Intent mIntent = new Intent("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT");
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER", number);
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_TYPE", type);
        // Receivers must read this extra with exactly this key string.
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_IS_DELETEED", isDeleted);
        getContext().sendBroadcast(mIntent);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED,mIntent);
    }

    /**
     * Sends a general image-cache refresh broadcast, a per-number picture broadcast that leaves
     * the avatar cache as is, and a CONTACT_LIST_CHANGED post with an empty intent.
     */
    private void broadcastImageCacheUpdate(String number, String path, ProfilePictureType pictureType){
        MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.elloapp.updateImageCache"));
        broadcastProfilePicture(number, path, null, pictureType, false);
        Intent mIntent = new Intent();
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED,mIntent);
    }

    /**
     * isLocal decides whether the in-memory avatar is dropped before listeners are told; the type
     * and hash extras are added only when non-null.
     */
    private void broadcastProfilePicture(String number, String filePath, String avatarHash, ProfilePictureType type, boolean isLocal) {
        if (isLocal) {
            AvatarManager.INSTANCE.removeProfileImageCache(number, null);
        }
        Intent mIntent = new Intent("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT");
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER", number);
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_URI", filePath);
        if (type != null) {
            mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_TYPE", type);
        }
        if (avatarHash != null) {
            mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH", avatarHash);
        }
        getContext().sendBroadcast(mIntent);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED,mIntent);
    }

    /**
     * Sent only as a system broadcast, not through NotificationCenter. The first-name extra key
     * ends with a space, so receivers must use that exact string.
     */
    private void broadcastLoadProfileAtFirst(String number, String filePath, String avatarHash, ProfilePictureType type, String firsName ,String lastName) {

        Intent mIntent = new Intent("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST");
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER", number);
        mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_URI", filePath);
        mIntent.putExtra("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST_NAME ", firsName);
        mIntent.putExtra("com.zalrebex.elloapp.LOAD_PROFILE_AT_FIRST_LAST_NAME", lastName);

        if (avatarHash != null) {
            mIntent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_HASH", avatarHash);
        }
        getContext().sendBroadcast(mIntent);

    }

    /**
     * Writes the bitmap as a PNG into the temp folder, recycles it, and returns the string form of
     * its hashCode as the image identifier. A null bitmap gives null, and an IOException before
     * the hash is taken also gives null. Saving under avatar.png also broadcasts the own picture.
     */
    private String saveAvatarBitmap(Bitmap aBitmap, String aFileName) {
        if (aBitmap == null)
            return null;
        String hashed = null;
        try {
            File dir = new File(getMyJid());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, aFileName);
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The hash is taken before recycleBitmap, and the caller may not use the bitmap after
            // this call.
            hashed = String.valueOf(aBitmap.hashCode());
            this.recycleBitmap(aBitmap);
            if (aFileName.equals("avatar.png")) {
                broadcastProfilePicture(AppUtils.getIdentityDisplayName(), file.getAbsolutePath(), hashed, null, false);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return hashed;
    }

    /**
     * Same PNG write as saveAvatarBitmap but without hash, broadcast or recycling, so the caller
     * still owns the bitmap afterwards.
     */
    private void saveLargeImage(Bitmap aBitmap, String aFileName) {
        Logger.debug(TAG, "saveLargeImageToStorage");
        long start = System.currentTimeMillis();
        if (aBitmap == null) return;
        try {
            File dir = new File(getMyJid());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, aFileName);
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - start));
    }

    /**
     * Example: 1080x1920 returns 1080.
     */
    public int getSmallestSide(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width < height ? width : height;
        return size;
    }

    /**
     * Imports a picked image: copies it into the temp folder under "image", decodes it with 250 as
     * the size argument, rotates it per EXIF, scales it to 250x250 and saves avatar.png, which
     * also broadcasts. Any exception, including a non-numeric orientation, is logged and dropped.
     */
    private void importDownloadedImage(String filePath){
        try {
            FileUtils.copyFile(filePath, getMyJid(), "image");
            Bitmap bitmap = FileUtils.decodeBitmap(filePath, 250);
            int orientation = 0;
            String orientationString = readExifOrientation(filePath);
            // A null tag leaves orientation 0, which rotateBitmap returns unchanged.
            if (orientationString != null) {
                orientation = Integer.parseInt(orientationString);
            }
            // Rotating bitmap
            Bitmap rotatedBitmap = rotateBitmap(bitmap, orientation);
            // rotateBitmap hands back its input for orientations 1 and others with no matrix case,
            // so this catches a failed decode there.
            if (rotatedBitmap != null) {
                Bitmap thumbnail = Bitmap.createScaledBitmap(rotatedBitmap, 250, 250, true);
                saveAvatarBitmap(thumbnail, "avatar.png");
            }
        } catch (Exception ex) {
            Logger.error(TAG, "downloadImageFromStorage crash" + ex.getLocalizedMessage());
        }
    }

    @Override
    public String getMyNumber() {
        return getMyJid() + "/" + "image.png";
    }

    @Override
    public synchronized void updateProfile(Profile profile, String key, String filePath) {
        if (profile == null || updatingKeys.contains(key) || key == null) {
            return;
        }

        profile.setKey(key);
        // Only one remote path is set at a time, so the transfer layer sees which kind to fetch;
        // any other value leaves both paths as they were.
        if ("avatar".equalsIgnoreCase(filePath)) {
            profile.setSmallImageAwsRemotePath(key + "/" + filePath);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(filePath)) {
            profile.setOriginalImageAwsRemotePath(key + "/" + filePath);
            profile.setSmallImageAwsRemotePath(null);
        }
        // The local file the download is expected to land in; it is used only in the cache
        // broadcast.
        final String uploadPath = StoragePaths.instance.getProfilesDirectory() + key + "/" + filePath + ".png";
        updatingKeys.add(key);
        transferManager.download(profile, new SendCallback() {

            @Override
            public void onStart(int uploadId) {
                pendingUploadIds.add(uploadId);
            }

            @Override
            public void onProgress(int uploadId, long progress) {

            }

            @Override
            public void onSuccess(int uploadId, String uploadKey) {
                boolean changed = false;
                boolean updated = false;
                // The skip branch leaves the profile's state and storage untouched and clears
                // skipUpload, so exactly one matching transfer is ignored.
                if (skipUpload && skipUploadKey != null && skipUploadKey.equals(profile.getKey())) {
                    pendingUploadIds.remove(Integer.valueOf(uploadId));
                    updatingKeys.remove(key);
                    updated = true;
                    skipUpload = false;
                } else {
                    // State 2 is stored so the worker pass and the state checks treat this image
                    // as up to date.
                    profile.setState(2);
                    addProfile(profile, key);
                    changed = "avatar".equalsIgnoreCase(filePath);
                    if ("image".equalsIgnoreCase(filePath)) {
                        broadcastFullImageUpdate(key);
                    }
                    // The pending list still holds this transfer's ID, so size 1 means it is the
                    // last one. Example: with three downloads pending, the first two successes see
                    // sizes 3 and 2 and skip the broadcast, and the last one sends it.
                    if (changed && pendingUploadIds.size() <= 1) {
                        broadcastImageCacheUpdate(key, uploadPath, null);
                    }
                }
                if (!updated) {
                    // After a new avatar arrives, image.png is deleted so the full image is
                    // fetched again later to match it, and the avatar cache entry is dropped.
                    if (changed) {
                        setFlag(key, false);
                        broadcastRemoveAvatarFromCache(key, true);
                    }
                    // Carries the avatar path, image hash and names in a single broadcast.
                    broadcastLoadProfileAtFirst(key, getAvatarPath(key), profile.getImg(), null, profile.getFirstName(), profile.getLastName());
                    pendingUploadIds.remove(Integer.valueOf(uploadId));
                    updatingKeys.remove(key);
                }
            }

            @Override
            public void onFailure(int uploadId) {
                // Mirrors the success skip branch: release the ID and key, clear the flag, store
                // nothing.
                if (skipUpload && skipUploadKey != null && skipUploadKey.equals(profile.getKey())) {
                    pendingUploadIds.remove(Integer.valueOf(uploadId));
                    updatingKeys.remove(key);
                    skipUpload = false;
                    return;
                }
                // Storing state 2 after a failure means the worker pass does not retry it; a later
                // server refresh or merge has to set state 1 again.
                profile.setState(2);
                addProfile(profile, key);
                pendingUploadIds.remove(Integer.valueOf(uploadId));
                updatingKeys.remove(key);
            }

            @Override
            public void onCancel() {
                // Frees the key so a later updateProfile for it can start.
                if (skipUpload) {
                    skipUpload = false;
                }
                updatingKeys.remove(key);
            }
        });
    }

    /**
     * Runs on the calling thread. It fetches the key's profile and handles three outcomes: no
     * result at all only releases the key, a null body stores an empty profile, and otherwise the
     * server data is merged the same way updateProfileInfo does it. Then the avatar is downloaded
     * for state 1, or listeners are told when the names differ.
     */
    private void refreshProfileFromServer(String key) {
        inProgressKeys.add(key);
        ServiceResult<UserProfileObject> result = HttpServiceImpl.getInstance().getUserProfile(key, false);
        if(result != null) {
            UserProfileObject userProfileObject = result.getBody();
            if (userProfileObject == null) {
                createEmptyProfile(key);
                broadcastProfilePicture(key, null, null, null, true);
                inProgressKeys.remove(key);
                return;
            }
            Profile oldProfile = findProfile(key);
            Boolean changed = false;
            boolean updated = false;
            if (oldProfile == null) {
                oldProfile = new Profile(key);
                oldProfile.setImg(userProfileObject.getImg());
                oldProfile.setFirstName(userProfileObject.getFirstName());
                oldProfile.setLastName(userProfileObject.getLastName());
                if (TextUtils.isEmpty(userProfileObject.getImg())) {
                    // With no server image a new profile is stored as state 2, and changed makes
                    // the broadcast below drop the avatar cache.
                    oldProfile.setState(2);
                    changed = true;
                } else {
                    oldProfile.setState(1);
                }
                saveContact(oldProfile, key);
                updated = true;
            } else {
                String oldProfileImg = oldProfile.getImg();
                if (TextUtils.isEmpty(userProfileObject.getImg())) {
                    if (oldProfile.getState() != 1) {
                        oldProfile.setState(2);
                    }
                    changed = true;
                } else if (!TextUtils.isEmpty(oldProfileImg) && (oldProfileImg.equals(userProfileObject.getImg())) && (setBooleanField(key, true))) {
                    if (oldProfile.getState() != 1) {
                        oldProfile.setState(2);
                    }
                } else {
                    oldProfile.setState(1);
                    changed = true;
                }


                // A new profile always has updated set; here only a non-null stored name that
                // differs counts.
                if ((oldProfile.getFirstName() != null && !oldProfile.getFirstName().equals(userProfileObject.getFirstName())) ||
                        (oldProfile.getLastName() != null && !oldProfile.getLastName().equals(userProfileObject.getLastName()))) {
                    updated = true;
                }

                oldProfile.setFirstName(userProfileObject.getFirstName());
                oldProfile.setLastName(userProfileObject.getLastName());
                oldProfile.setImg(userProfileObject.getImg());
                addProfile(oldProfile, key);
            }

            // Example: a new profile whose server hash is non-empty got state 1 above, so it is
            // downloaded rather than broadcast.
            if (oldProfile.getState() == 1) {
                updateProfile(oldProfile, key, "avatar");
            } else if (updated) {
                broadcastProfilePicture(key, getAvatarPath(key), null, null, changed);
            }
        }
        inProgressKeys.remove(key);
    }

    /**
     * Fetches the key's server profile and, only for a profile already stored, marks it for a
     * full-image download when the local hash is non-empty and either differs from the server's or
     * image.png is missing. A profile with no local hash keeps its state, though it is still
     * downloaded if that state is already 1.
     */
    private void refreshProfileImage(String key) {
        inProgressKeys.add(key);
        ServiceResult<UserProfileObject> result = HttpServiceImpl.getInstance().getUserProfile(key, false);
        if(result != null && result.getBody() != null) {
            UserProfileObject userProfileObject = result.getBody();
            Profile oldProfile = findProfile(key);
            if (oldProfile != null) {
                String oldProfileImg = oldProfile.getImg();
                // setBooleanField with false checks image.png, the full image, not the avatar.
                if (oldProfileImg != null && !oldProfileImg.isEmpty() && (!oldProfileImg.equals(userProfileObject.getImg()) || !setBooleanField(key, false))) {
                    oldProfile.setState(1);
                }

                oldProfile.setFirstName(userProfileObject.getFirstName());
                oldProfile.setLastName(userProfileObject.getLastName());
                oldProfile.setImg(userProfileObject.getImg());
                addProfile(oldProfile, key);
                if (oldProfile.getState() == 1) {
                    updateProfile(oldProfile, key, "image");
                }
            }
        }
        inProgressKeys.remove(key);

    }

    /**
     * Besides the REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE broadcast and PROFILE_CHANGED post, it
     * looks up the contact for the key and posts CONTACT_CHANGED with its identifier when one is
     * found.
     */
    private void broadcastRemoveAvatarFromCache(String key, boolean isLocal) {
        if(isLocal){
            AvatarManager.INSTANCE.removeProfileImageCache(key,null);
        }
        Intent intent = new Intent("com.zalrebex.elloapp.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        intent.putExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER", key);
        getContext().sendBroadcast(intent);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.PROFILE_CHANGED,intent);
        Contact con = ContactChangeNotifier.contactLookup.getContact(key, "");
        if (con != null){
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_CHANGED,con.getIdentifire());
        }
    }

    /**
     * The DOWNLOAD_BIG_AVATAR post carries an empty intent; only the system broadcast includes the
     * key.
     */
    private void broadcastFullImageUpdate(String key) {
        Intent updateIntent = new Intent("com.zalrebex.elloapp.UPDATE_PROFILE_FULL_IMAGE");
        updateIntent.putExtra("com.zalrebex.elloapp.PROFILE_FULL_IMAGE_KEY", key);
        Intent mIntent = new Intent();
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.DOWNLOAD_BIG_AVATAR,mIntent);
        MainApplication.Companion.getMainContext().sendBroadcast(updateIntent);
    }

    @Override
    public void loadAvatar(String key) {
        // Runs refreshProfileImage on the executor unless the key already has a request in flight.
        if (!inProgressKeys.contains(key)) {
            MainApplication.Companion.getExecutor().execute(() -> refreshProfileImage(key));
        }
    }

    @Override
    public void deleteAvatar(String key) {
        // Deletes the key's whole folder, so both avatar.png and image.png go.
        File imgFile = new  File(StoragePaths.instance.getProfilesDirectory() + key);
        FileUtils.deleteRecursive(imgFile);
    }


    @Override
    public boolean start() {
        // Calling start again while running does nothing. After stop, a new worker is made only if
        // the old one has ended. Example: stop then start during the five-second sleep reuses the
        // sleeping worker, which then sees running set and does its pass.
        if (running) {
            return true;
        }
        running = true;
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(() -> processPendingProfiles());
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
        return true;
    }

    @Override
    public boolean stop() {
        // Only clears the flag; transfers and executor tasks already started keep going.
        running = false;
        return true;
    }

    /**
     * Downloads an image from a remote path given as folder plus name, with no updatingKeys check
     * and no skip handling. On success it stores the given hash with state 2 and sends the same
     * broadcasts as updateProfile.
     */
    public synchronized void uploadProfileImageFromUrl(Profile profile, String key, String filePath, String imagePathFolder, String imagePath, String imageHash) {
        profile.setKey(key);
        if ("avatar".equalsIgnoreCase(filePath)) {
            profile.setSmallImageAwsRemotePath(imagePathFolder + imagePath);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(filePath)) {
            profile.setOriginalImageAwsRemotePath(imagePathFolder + imagePath);
            profile.setSmallImageAwsRemotePath(null);
        }
        final String uploadPath = StoragePaths.instance.getProfilesDirectory() + key + "/" + filePath + ".png";
        transferManager.download(profile, new SendCallback() {

            @Override
            public void onStart(int uploadId) {
                pendingUploadIds.add(uploadId);
            }

            @Override
            public void onProgress(int uploadId, long progress) {

            }

            @Override
            public void onSuccess(int uploadId, String uploadKey) {
                profile.setImg(imageHash);
                profile.setState(2);
                addProfile(profile, key);

                boolean changed = "avatar".equalsIgnoreCase(filePath);
                if ("image".equalsIgnoreCase(filePath)) {
                    broadcastFullImageUpdate(key);
                }
                if (changed && pendingUploadIds.size() <= 1) {
                    broadcastImageCacheUpdate(key, uploadPath, null);
                }

                if (changed) {
                    setFlag(key, false);
                    broadcastRemoveAvatarFromCache(key, true);
                }

                // The same local path as uploadPath, sent as the picture location.
                broadcastLoadProfileAtFirst(key, StoragePaths.instance.getProfilesDirectory() + key + "/" + filePath + ".png", profile.getImg(), null, profile.getFirstName(), profile.getLastName());

                pendingUploadIds.remove(Integer.valueOf(uploadId));
            }

            @Override
            public void onFailure(int uploadId) {
                profile.setState(2);
                addProfile(profile, key);
                pendingUploadIds.remove(Integer.valueOf(uploadId));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public synchronized void setDisplayName(String key, final String firstName, final String lastName) {
        // Passes the key to processFacebookPhoto as the Graph ID for the picture; synchronized
        // covers only the scheduling, and the work runs on the executor.
        MainApplication.Companion.getExecutor().execute(() -> processFacebookPhoto(key, firstName, lastName));
    }

    /**
     * Builds a Graph URL asking for the large picture of the given ID and decodes the response.
     * The result is null when it is not an image, and IOException reaches the caller. The stream
     * is closed and an HTTP connection disconnected even if decoding throws.
     */
    public Bitmap downloadFacebookPicture(String facebookId) throws IOException {
        URL facebookPictureURL = new URL(ServerProtocol.getGraphUrlBase() + "/" + facebookId + "/picture?type=large&width=9999");
        Bitmap bitmap;
        URLConnection connection = facebookPictureURL.openConnection();
        InputStream is = connection.getInputStream();
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            is.close();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return bitmap;
    }

    @Override
    public boolean storeProfile(Profile profile) {
        if (getCurrentProfile() == null) {
            getStorageService().insertProfile(profile, AppUtils.getIdentityDisplayName());
        } else {
            getStorageService().updateProfile(profile, AppUtils.getIdentityDisplayName());
        }
        updateContactProfile(profile, AppUtils.getIdentityDisplayName());
        return true;
    }

    /**
     * Sets the profile on the in-memory contact number and on the conversation's contact number
     * when they exist; nothing here writes them back to storage.
     */
    public void updateContactProfile(Profile profile, String key) {
        ContactNumber cn = ZangiEngine.getInstance().getContactStorage().getContactNumber(key, null);
        if (cn != null) {
            cn.setProfile(profile);
        }
        Conversation con = ZangiEngine.getInstance().getContactStorage().getConversation(key);
        if (con != null && con.getContactNumber() != null){
            con.getContactNumber().setProfile(profile);
        }
    }

    @Override
    public void updateContact(final Profile profile, String key, String filePath) {
        // Deletes the key's local folder, sends the name edit with no photo, and removes the
        // remote file named by key and kind under "elloprofile".
        FileUtils.deleteRecursive(new File(StoragePaths.instance.getProfilesDirectory() + key));
        updateRecord(profile.getFirstName(), profile.getLastName(), null, true);
        transferManager.deleteFile("elloprofile", key + "/" + filePath);
    }

    @Override
    public void saveContact(Profile profile, String key) {
        // Always inserts, unlike addProfile, which updates.
        getStorageService().insertProfile(profile, key);
    }

    @Override
    public void reloadProfile() {
        // Re-uploads the own full image unless there is no own profile or it is in state 5.
        Profile profile =  ZangiEngine.getInstance().getProfileService().getCurrentProfile();
        if(profile == null || profile.getState() == 5){
            return;
        }
        updateProfileFull(profile,getMyNumber(),profile.getKey(),"image");
    }

    @Override
    public boolean setBooleanField(String key, boolean isAvatar) {
        String path = null;
        if (isAvatar) {
            path = getAvatarPath(key);
        } else {
            path = getDisplayName(key);

        }
        File file = new File(path);
        return file.exists();
    }

    @Override
    public String getAvatarPath(String key) {
        return StoragePaths.instance.getProfilesDirectory()+key+"/avatar.png";
    }

    @Override
    public void removeAvatar(String filePath) {
        if (filePath == null) {
            return;
        }
        MainApplication.Companion.getExecutor().execute(() -> importDownloadedImage(filePath));
    }

    @Override
    public Profile getCurrentProfile() {
        return getStorageService().getProfile(AppUtils.getIdentityDisplayName());
    }

    @Override
    public void addProfile(Profile profile, String key) {
        getStorageService().updateProfile(profile, key);
        updateContactProfile(profile, key);
        if (key != null){
            ZangiEngine.getInstance().getProfileService().removeProfile(key);
        }
    }

    @Override
    public void setStatusVisible(boolean visible, String number) {
            // The next download callback whose profile key equals number is dropped while visible
            // is true; that callback then clears the flag.
            skipUploadKey = number;
            skipUpload = visible;
    }

    @Override
    public List<Contact> findContacts(String text, int limit) {
        List<Contact> result = new ArrayList<>();
        String query = text.toLowerCase();
        for (Contact contact : getStorageService().getAllContacts()) {
            if (result.size() >= limit) {
                break;
            }
            boolean matches = contact.getName() != null && contact.getName().toLowerCase().contains(query);
            for (ContactNumber number : contact.getContactNumbers()) {
                // Numbers are not lowercased; digits and '+' are unaffected by the query's
                // lowercasing, so this still matches number searches.
                matches |= (number.getNumber() != null && number.getNumber().contains(query))
                        || (number.getFullNumber() != null && number.getFullNumber().contains(query));
            }
            if (matches) {
                result.add(contact);
            }
        }
        return result;
    }

    /** Path of the full-size image, the fallback when avatar.png does not decode. */
    @Override
    public String getThumbnailPath(String key) {
        // Gives the same path as getDisplayName(key): the key's image.png.
        return getDisplayName(key);
    }

    @Override
    public void downloadAvatar(String key) {
        // Goes through loadAvatar, so it is skipped while the key has a request in flight and
        // fetches through refreshProfileImage.
        loadAvatar(key);
    }

    @Override
    public void requestProfile(String key, boolean async) {
        if (async) {
            selectProfile(key);
        } else {
            requestProfileSync(key);
        }
    }

    @Override
    public void requestProfileSync(String key) {
        refreshProfileFromServer(key);
    }

    /** Stores a contact's name as its profile until the server's profile arrives. */
    @Override
    public void saveProfileName(String key, String name) {
        Profile profile = new Profile(key);
        profile.setFirstName(name);
        saveContact(profile, key);
        updateContactProfile(profile, key);
    }

    @Override
    public Profile findProfile(String key) {
        return getStorageService().getProfile(key);
    }

    @Override
    public String getMyName() {
        return getMyJid()+"/"+"avatar.png";
    }

    @Override
    public String getDisplayName(String key) {
        return StoragePaths.instance.getProfilesDirectory() + key + "/image.png";
    }

    @Override
    public void updateProfileNames(Profile profile, String key, String img) {
        // Starts a new plain thread rather than using the executor, because loadProfileImage
        // downloads over the network and blocks.
        new Thread(() -> loadProfileImage(profile, key, img)).start();
    }



    @Override
    public void updateProfileFull(Profile profile, String filePath, String key, String uploadFor) {
        if (!FileUtils.isStorageAvailable()) {
            return;
        }
        File imgFile = new File(filePath);
        if (!imgFile.exists()) {
            Logger.error(TAG, "file in  _filePath is not exist");
            // A missing source stores state 5 for the own identity, but the method carries on with
            // the copies and the upload.
            profile.setState(5);
            storeProfile(profile);
        }
        // The own avatar.png is copied into the key's folder for every call, whatever kind is
        // being uploaded.
        FileUtils.copyFile(getMyName(), StoragePaths.instance.getProfilesDirectory() + key, "avatar");
        FileUtils.copyFile(filePath, StoragePaths.instance.getProfilesDirectory() + key, uploadFor);
        profile.setKey(key);
        if ("avatar".equalsIgnoreCase(uploadFor)) {
            profile.setSmallFilePathInStorage(filePath);
            profile.setOriginalFilePathInStorage(null);
            profile.setSmallImageAwsRemotePath(profile.getKey() + "/" + uploadFor);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(uploadFor)) {
            profile.setOriginalFilePathInStorage(filePath);
            profile.setSmallFilePathInStorage(null);
            profile.setOriginalImageAwsRemotePath(profile.getKey() + "/" + uploadFor);
            profile.setSmallImageAwsRemotePath(null);
        }

        transferManager.upload(profile, new SendCallback() {

            @Override
            public void onStart(int uploadId) {
                // A newer upload for the same key replaces this entry, and the success check below
                // tests only whether the ID is still present among the values.
                uploadKeys.put(profile.getKey(), uploadId);
            }

            @Override
            public void onProgress(int uploadId, long progress) {

            }

            @Override
            public void onSuccess(int uploadId, String uploadKey) {
                if (uploadKeys.values().contains(uploadId)) {
                    uploadKeys.remove(profile.getKey());
                    if ("avatar".equalsIgnoreCase(uploadFor) && profile != null) {
                        // State 4 is stored before updateRecord, so if the name edit never
                        // completes the worker pass resends it.
                        profile.setState(4);
                        addProfile(profile, profile.getKey());

                        if ((uploadFor + ".png").equalsIgnoreCase("avatar.png")) {
                            broadcastImageCacheUpdate(profile.getKey(), uploadKey, ProfilePictureType.upload_ok);
                            updateRecord(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                        }
                    } else if ("image".equalsIgnoreCase(uploadFor)) {
                        // State 3 is stored before the chained avatar upload, so an interrupted
                        // chain restarts from the full image on the next worker pass.
                        profile.setState(3);
                        addProfile(profile, profile.getKey());
                        updateProfileFull(profile, getMyName(), profile.getKey(), "avatar");
                    }
                }
            }

            @Override
            public void onFailure(int uploadId) {

            }

            @Override
            public void onCancel() {

            }
        }, 0);
    }

    @Override
    public void updateRecord(final String firstName, final String lastName, final String profilePhoto, final boolean isNegative) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> response;
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                String fNameAux = firstName == null ? "" : firstName;
                String lastNameAux = lastName == null ? "" : lastName;
                response = HttpServiceImpl.getInstance().editProfile(fNameAux, lastNameAux, profilePhoto, false);

                final Profile profile = new Profile(AppUtils.getIdentityDisplayName());
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(profilePhoto);

                if(response != null) {
                    // The body is compared through toString, ignoring case, so only a body reading
                    // "true" counts as success.
                    if(response.getBody() != null && response.getBody().toString().equalsIgnoreCase("true")) {
                        getStorageService().markProfileEdited();
                        getStorageService().notifyProfileChanged();
                        if(!isNegative){
                            profile.setState(5);
                        } else {
                            profile.setState(7);
                        }
                    } else {
                        if(!isNegative){
                            profile.setState(4);
                        } else {
                            profile.setState(6);
                        }
                    }
                } else {
                        if(!isNegative){
                            profile.setState(4);
                        } else {
                            profile.setState(6);
                        }
                }
                // Overwrites the stored own profile, including img, which becomes null when no
                // photo was sent.
                storeProfile(profile);


                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                super.onPostExecute(booleanServiceResult);
                // No response gives offline, a body other than "true" gives result_nok, and "true"
                // gives result_ok; all three clear the own avatar caches.
                if(booleanServiceResult != null && booleanServiceResult.getBody() != null) {
                    if(booleanServiceResult.getBody().toString().equalsIgnoreCase("true")) {
                        broadcastProfilePictureRemoved(AppUtils.getIdentityDisplayName(), ProfilePictureType.result_ok, isNegative);
                    } else {
                        broadcastProfilePictureRemoved(AppUtils.getIdentityDisplayName(), ProfilePictureType.result_nok, isNegative);
                    }
                } else {
                    broadcastProfilePictureRemoved(AppUtils.getIdentityDisplayName(), ProfilePictureType.offline, isNegative);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public boolean setFlag(String key, boolean isAvatar) {
        String path = null;
        if (isAvatar) {
            path = getAvatarPath(key);
        } else {
            path = getDisplayName(key);
        }
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            file.delete();
        }
        return exists;
    }

    @Override
    public void deleteProfile(String key) {
        Integer uploadId = uploadKeys.get(key);
    }

    @Override
    public void selectProfile(String key) {
        // Same busy check as loadAvatar, but it runs the full refreshProfileFromServer.
        if (!inProgressKeys.contains(key)) {
            MainApplication.Companion.getExecutor().execute(() -> refreshProfileFromServer(key));
        }
    }

    /** Stores the virtual network the user joined. */
    @Override
    public void saveVirtualNetwork(com.zalrebex.zangi.core.model.http.VirtualNetwork network) {
        // The storage call takes a list, so the single network is wrapped in a one-element list.
        getStorageService().saveVirtualNetworks(java.util.Collections.singletonList(network));
    }

    /** Names the network's recents after its call name. */
    @Override
    public void saveNetworkCallName(long networkId, String callName) {
        getStorageService().setRecentName(networkId, callName);
    }

    /** Forgets the joined virtual network once the user has left it. */
    @Override
    public void clearVirtualNetwork() {
        // deleteAll empties the whole table, so every stored network is removed, not only one.
        new com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao(MainApplication.Companion.getContext()).deleteAll();
    }

    /**
     * Values sent in the PROFILE_PICTURE_TYPE extra: offline when the edit got no response,
     * result_ok or result_nok for the edit's outcome, and upload_ok after an avatar upload
     * succeeds.
     */
    public enum ProfilePictureType {
        offline,
        result_nok,
        result_ok,
        upload_ok,
        upload_nok
    }

}
