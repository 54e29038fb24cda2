/*
 * Resolves a round avatar bitmap from a phone number String, a Contact or a file Uri. For a
 * contact it tries, in order: the profile avatar file named by the contact's suffix, the contact's
 * image URI, the contacts-provider photo, and finally a letter tile built from the names. For a
 * number with no stored contact, it uses the profile's avatar file or a tile from the profile's
 * names. Unknown input, missing names or any exception yields null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.UiHelper;

import java.io.IOException;
import java.io.InputStream;

public class ContactAvatarLoader extends ImageLoader {

    private final String tag = ContactAvatarLoader.class.getSimpleName();

    /**
     * The placeholder drawable is loaded into the base loader as the default bitmap when the
     * loader is built.
     */
    public ContactAvatarLoader(Context context, int placeDrawable) {
        super(context, true);
        setFadeEnabled(true);
        loadDefaultBitmap(placeDrawable);
        AppUtils.getIdentityZipCode();
    }

    /**
     * Tries the contact's image URI through MediaStore first, logging any failure. It then falls
     * back to the contacts-provider photo stream, asking for the small photo (false). The contact
     * id for that stream is parsed from the identifier. Whatever is found is passed through
     * roundBitmap.
     */
    private Bitmap loadContactPhoto(Contact contact) {
        Bitmap bitmap = null;
        Uri imageUri = contact.getImageUri();
        if (imageUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(MainApplication.Companion.getMainContext().getContentResolver(), imageUri);
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
        if (bitmap == null) {
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.Companion.getMainContext().getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contact.getIdentifire()).longValue()), false);
            if (photoDataStream != null) {
                bitmap = BitmapFactory.decodeStream(photoDataStream);
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    Logger.infoWithThrowable(tag, e.getMessage(), e);
                }
            }
        }
        if (bitmap != null) {
            bitmap = FileUtils.roundBitmap(bitmap, 0);
        }
        return bitmap;
    }

    private Bitmap generateDefaultAvatar(String firstName, String lastName, String identifier) {
        // Draws a letter tile from the names and identifier and clips it to a circle without
        // rescaling.
        return UiHelper.toCircleBitmapNoScale(new LetterTileDrawer(context, true).createTile(firstName, lastName, identifier));
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        Bitmap bmp = null;
        String firstName = "";
        String lastName = "";
        try {
            Contact contact = null;
            // Other data types leave contact null and reach the profile branch. That branch finds
            // no phone for them and returns null.
            if (data instanceof String) {
                contact = ZangiEngine.getInstance().getStorageService().getContactByNumber((String) data);
            } else if (data instanceof Contact) {
                contact = (Contact) data;
            } else if (data instanceof Uri) {
                // A Uri is decoded from its path and returned directly. If the decode fails,
                // roundBitmap is given null.
                bmp = BitmapFactory.decodeFile(((Uri) data).getPath(), new BitmapFactory.Options());
                return FileUtils.roundBitmap(bmp, 0);
            }


            if (contact != null) {

                String suffix = contact.getPpUriSuffix();
                // A non-empty suffix names a saved profile avatar file. If that file decodes, it
                // wins over every other source.
                if (suffix != null && !suffix.isEmpty()) {
                    bmp = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileService().getAvatarPath(suffix), new BitmapFactory.Options());
                    if (bmp != null) {
                        bmp = FileUtils.roundBitmap(bmp, 0);
                    }
                }

                if (bmp != null) {
                    return bmp;
                }

                bmp = loadContactPhoto(contact);
                if (bmp != null) return bmp;

                // A name that is only a phone number gets no avatar when the number holds the profile key
                if (ContactUtils.ContactNumberValidator.isNumber(contact.getFirstName().replace("+", ""))) {

                    String phoneFirstName = AppUtils.formatNumber(contact.getFirstName(), AppUtils.getIdentityZipCode(), false);

                    // With no suffix, the stored profile is looked up by the original number or by
                    // the first name, and the match is tested against the profile's key. With a
                    // suffix, the suffix itself is tested against the formatted number.
                    if (TextUtils.isEmpty(contact.getPpUriSuffix())) {
                        Profile zangiProfile = NotificationHelper.getInstance().getProfileService().getProfile(data instanceof String ? (String) data : contact.getFirstName());

                        if (!(zangiProfile == null || TextUtils.isEmpty(phoneFirstName) || TextUtils.isEmpty(zangiProfile.getKey()))
                                && phoneFirstName.contains(zangiProfile.getKey())) {
                            return null;
                        }
                    } else if (!TextUtils.isEmpty(phoneFirstName) && !TextUtils.isEmpty(contact.getPpUriSuffix())
                            && phoneFirstName.contains(contact.getPpUriSuffix())) {
                        return null;
                    }

                }

                // Both first and last name are used when both are set. Otherwise a full name that
                // is not a number is split on spaces, and only the first two words count: "Ann Lee
                // Smith" gives Ann and Lee.
                if (!TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                    firstName = contact.getFirstName();
                    lastName = contact.getLastName();
                } else if (!TextUtils.isEmpty(contact.getName()) && !ContactUtils.ContactNumberValidator.isNumber(contact.getName().replace("+", ""))) {
                    String[] names = contact.getName().split(" ");
                    if (names.length > 0) {
                        firstName = names[0];
                    }
                    if (names.length > 1) {
                        lastName = names[1];
                    }

                }

                // With no usable name no tile is drawn, bmp stays null, and the final return gives
                // null.
                boolean isNotEmpty = !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName);
                if (isNotEmpty && bmp == null) {
                    bmp = generateDefaultAvatar(firstName, lastName, contact.getIdentifire());
                }
            } else {
                // Without a stored contact, only a String input is looked up as a profile; with no
                // profile the result is null.
                String phone = null;
                Profile zangiProfile = null;
                if (data instanceof String) {
                    phone = (String) data;
                    zangiProfile = NotificationHelper.getInstance().getProfileService().getProfile(phone);
                }
                if (zangiProfile != null) {
                    if (!TextUtils.isEmpty(zangiProfile.getImg())) {
                        bmp = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileService().getAvatarPath(zangiProfile.getKey()), new BitmapFactory.Options());
                    }
                    if (bmp == null) {
                        if (!TextUtils.isEmpty(zangiProfile.getFirstName()) && !TextUtils.isEmpty(zangiProfile.getLastName())) {
                            firstName = zangiProfile.getFirstName();
                            lastName = zangiProfile.getLastName();
                        } else if (!TextUtils.isEmpty(zangiProfile.getFirstName())) {
                            // A single first-name field is split like a contact's full name, and
                            // empty words are skipped.
                            String[] names = zangiProfile.getFirstName().split(" ");
                            if (names.length > 0 && !TextUtils.isEmpty(names[0])) {
                                firstName = names[0];
                            }
                            if (names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                lastName = names[1];
                            }
                        }

                        boolean isNotEmpty = !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName);
                        if (isNotEmpty) {
                            bmp = generateDefaultAvatar(firstName, lastName, phone);
                        }
                    }
                    if (bmp != null) {
                        // Profile avatars are rounded here, including tiles that are already
                        // circular.
                        bmp = FileUtils.roundBitmap(bmp, 0);
                    }
                    return bmp;
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            // Any exception in the lookups is logged and turns into a null result.
            Logger.error(tag, ex.getMessage());
            return null;
        }

        // Only the stored-contact branch reaches this return; the other branches return earlier.
        return bmp;
    }

}
