/*
 * Reads the device address book through ContentResolver queries and turns the rows into Contact
 * objects keyed by the contact id as a decimal string. getPhoneDisplayContacts calls readContacts
 * to build one Contact per Contacts row. Unless names are to be normalized, it then has
 * mergeContactDetails join in summed data versions from readDataVersions and phone and e-mail
 * entries from readContactNumbers. searchContacts asks the engine for matches and can split a
 * multi-number contact into one Contact per number, filling its name and photo suffix from a
 * stored Profile through getNameCheckFlags and applyProfile. readContacts, findContactIdByNumber,
 * getPhoneDisplayContacts and searchContacts first check the contacts permission (request code
 * 1006) without prompting, and bail out when it is not granted.
 */
package com.zalrebex.zangi.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.impl.ProfileService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactHelper {

    private static final String logTag = "ContactHelper";

    // Attaches data versions and numbers; contacts without any number or e-mail are dropped.
    private static void mergeContactDetails(ContentResolver contentResolver, List<Contact> contactList) {
        // Each map comes from one full-table query, so the cost does not grow with the loop;
        // lookups use the same id string that readContacts stored as the identifier.
        androidx.collection.ArrayMap<String, Integer> dataVersionMap = readDataVersions(contentResolver);
        androidx.collection.ArrayMap<String, List<ContactNumber>> numberMap = readContactNumbers(contentResolver);
        Iterator<Contact> iterator = contactList.iterator();

        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            // A contact with no data rows keeps the version it already had.
            Integer dataVersion = dataVersionMap.get(contact.getIdentifire());
            if (dataVersion != null) {
                contact.setVersion(dataVersion);
            }
            List<ContactNumber> numbers = numberMap.get(contact.getIdentifire());
            if (numbers != null) {
                contact.addContactNumbers(numbers);
                continue;
            }

            // Removal goes through the iterator, which is the only way to drop an element from
            // this list while walking it without a ConcurrentModificationException.
            iterator.remove();
        }
    }

    /**
     * Overwrites parts of contact from the profile stored under profileID; the array needs at
     * least two elements. A set profileStatus[0] keeps the current photo and a set
     * profileStatus[1] keeps the current name. A null or empty id, or an id with no stored
     * profile, leaves contact unchanged.
     */
    public static void applyProfile(Contact contact, boolean[] profileStatus, String profileID) {
        if (profileID == null || profileID.isEmpty()) {
            return;
        }
        Profile profile = ZangiEngine.getInstance().getInternalInstance().getProfile(profileID);
        if (profile == null) {
            return;
        }
        if (!profileStatus[0]) {
            String imagePath = profile.getImg();
            if (imagePath != null && !imagePath.isEmpty()) {
                // Only the profile id is stored, as the photo URI suffix, and only when the
                // profile actually has an image path.
                contact.setPpUriSuffix(profileID);
            }
        }
        if (!profileStatus[1]) {
            String name = ProfileService.buildDisplayName(profile, "");
            if (!name.isEmpty()) {
                // The name splits at the first space. For "Ann Marie Lee", the first name is
                // "Ann", and deleting "Ann " from the whole string leaves "Marie Lee" as the last
                // name; a one-word name gets an empty last name.
                String[] names = name.split(" ");
                String firstName = names[0];
                String lastName = "";
                if (names.length >= 2) {
                    lastName = name.replace(names[0] + " ", "");
                }
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                try {
                    // The group key is the first character of the display name, e.g. "A" for "Ann
                    // Lee".
                    contact.setGroup(name.substring(0, 1));
                } catch (Exception e) {
                    Logger.error(logTag, "G" + "R" + "O" + "U" + "P" + "P");
                }
            }
        }
    }

    /**
     * Builds the lookup URI from the lookup key and id, then appends the photo directory; zero or
     * negative ids return null.
     */
    public static Uri getPhotoUri(Long contactId) {
        if (contactId <= 0) {
            return null;
        }
        String look = getLookupKey(contactId);
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, look);
        Uri photoUri = ContentUris.withAppendedId(contactUri, contactId);
        return Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Returns the contact's lookup key. The result is an empty string when the id is null, no row
     * matches or the query throws.
     */
    public static String getLookupKey(Long contactId) {
        String data = "";
        if (contactId == null) {
            return data;
        }
        try {
            Cursor phones = MainApplication.Companion.getMainContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup", "_id"}, "_id = ?", new String[]{contactId.toString()}, null);
            if (phones != null) {
                if (phones.moveToFirst()) {
                    // Index 0 is "lookup" because of the projection order.
                    data = phones.getString(0);
                }
                phones.close();
            }
        } catch (Exception e) {
            Logger.infoWithThrowable(logTag, e.getMessage(), e);
        }
        return data;
    }

    /**
     * Returns a synchronized list with one Contact per Contacts row, in ascending sort-key order.
     * Any exception while reading clears the list, so a failure yields an empty result rather than
     * a partial one.
     */
    public static List<Contact> readContacts(ContentResolver resolver) {
        List<Contact> contacts = Collections.synchronizedList(new ArrayList<>());
        boolean requestPermission = PermissionHelper.requestPermissions(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!requestPermission) return contacts;
        Cursor contactsCursor = null;
        String[] projection = null;
        // The last-updated timestamp column exists only from API 18; the two branches cover every
        // API level, so projection is always set.
        if (Build.VERSION.SDK_INT >= 18) {
            projection = new String[]{"_id", "display_name", "display_name_source", "has_phone_number", "contact_last_updated_timestamp", "photo_thumb_uri"};
        } else if (Build.VERSION.SDK_INT < 18) {
            projection = new String[]{"_id", "display_name", "display_name_source", "has_phone_number", "photo_thumb_uri"};
        }
        try {
            // The selection _id<>0 skips rows whose id is zero.
            contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, "_id<>0", null, "sort_key ASC");
            if (contactsCursor != null) {
                if (contactsCursor.moveToFirst()) do {
                    long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex("_id"));
                    String contactName = contactsCursor.getString(contactsCursor.getColumnIndex("display_name"));

                    String thumbnailUri = contactsCursor.getString(contactsCursor.getColumnIndex("photo_thumb_uri"));
                    long date = 0;

                    // Below API 18 the modification date stays 0.
                    if (Build.VERSION.SDK_INT >= 18) {
                        date = contactsCursor.getLong(contactsCursor.getColumnIndex("contact_last_updated_timestamp"));
                    }

                    Contact contact = new Contact();

                    contact.setIdentifire(contactId + "");

                    contact.setModificationDate(date);

                    if (!TextUtils.isEmpty(contactName)) {
                        // Only a name of exactly two space-separated parts is split: "Ann Lee"
                        // gives Ann / Lee, while "Ann Marie Lee" becomes the whole first name with
                        // an empty last name. A null or empty display name leaves both names
                        // unset.
                        String[] nameArrays = contactName.split(" ");
                        if (nameArrays.length == 2) {
                            contact.setFirstName(nameArrays[0]);
                            contact.setLastName(nameArrays[1]);
                        } else {
                            contact.setFirstName(contactName);
                            contact.setLastName("");
                        }
                    }

                    contact.setStatus(0);

                    if (thumbnailUri != null) {
                        contact.setImageUri(Uri.parse(thumbnailUri));
                    }

                    contacts.add(contact);
                } while (contactsCursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, e.getMessage(), e);
            contacts.clear();
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return contacts;
    }

    /**
     * Collects phone numbers and e-mail addresses into one map keyed by contact id string. The two
     * kinds are queried in separate try blocks, so if one query fails the entries from the other
     * are still returned.
     */
    public static androidx.collection.ArrayMap<String, List<ContactNumber>> readContactNumbers(ContentResolver contentResolver) {
        androidx.collection.ArrayMap<String, List<ContactNumber>> contactNumbers = new androidx.collection.ArrayMap<>();
        String[] projection;
        if (Build.VERSION.SDK_INT >= 16) {
            // data1 holds the number or address and data2 holds the type code used for the label.
            // data4, requested only on API 16 and later, is read in fillContactNumbers as the full
            // number; the e-mail query reuses this same projection.
            projection = new String[]{"contact_id", "data1", "data4", "starred", "data2"};
        } else {
            projection = new String[]{"contact_id", "data1", "starred", "data2"};
        }
        try {
            fillContactNumbers(contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id<>0", null, null), contactNumbers, NumberType.PHONE);
        } catch (Exception exception) {
            Logger.error(logTag, "!!!!!Fail fill numbers from phone " + exception.getMessage());
        }
        try {
            fillContactNumbers(contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, "contact_id<>0", null, null), contactNumbers, NumberType.EMAIL);
        } catch (Exception exception) {
            Logger.error(logTag, "!!!!!Fail fill emails from phone " + exception.getMessage());
        }

        return contactNumbers;
    }

    // Sums the data versions of all data rows per contact id.
    public static androidx.collection.ArrayMap<String, Integer> readDataVersions(ContentResolver contentResolver) {
        androidx.collection.ArrayMap<String, Integer> dataVersions = new androidx.collection.ArrayMap<>();
        String[] projection = new String[]{"data_version", "contact_id"};
        Cursor dataCursor = null;
        try {
            dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, "contact_id<>0", null, null);
            // Versions add up per contact: rows (id 7, version 3) and (id 7, version 2) give "7" →
            // 5, so a change in any row's version changes the contact's total.
            if (dataCursor.moveToFirst()) {
                do {
                    long contactId = dataCursor.getLong(dataCursor.getColumnIndex("contact_id"));
                    int verison = dataCursor.getInt(dataCursor.getColumnIndex("data_version"));
                    if (dataVersions.containsKey(contactId + "")) {
                        int a = dataVersions.get(contactId + "") + verison;
                        dataVersions.put(contactId + "", a);
                    } else {
                        dataVersions.put(contactId + "", verison);
                    }
                } while (dataCursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return dataVersions;
    }

    /**
     * Returns the _id the PhoneLookup filter matches for phoneNumber. It returns -1 when the
     * number is empty, the permission is missing, nothing matches or the query throws.
     */
    public static long findContactIdByNumber(ContentResolver contentResolver, String phoneNumber) {
        Context context = MainApplication.Companion.getMainContext();
        boolean finedPermission = PermissionHelper.requestPermissions(context, 1006, false, null);
        if (StringUtils.isEmpty(phoneNumber) || !finedPermission) {
            return -1;
        }
        Long contactId = new Long(-1);
        Cursor c = null;
        Uri phoneNumberUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment.
        Uri contactUri = Uri.withAppendedPath(phoneNumberUri, Uri.encode(phoneNumber));

        try {
            c = contentResolver.query(contactUri, new String[]{"_id"}, "has_phone_number<>0", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Each row overwrites contactId, so when several contacts match, the last row
                    // wins.
                    do {
                        contactId = new Long(c.getLong(c.getColumnIndex("_id")));
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactId;
    }

    /**
     * With narmalizeNames true the contacts come back without versions or numbers and none are
     * removed. With false, contacts that have no phone or e-mail entry are dropped.
     */
    public static List<Contact> getPhoneDisplayContacts(Context context, boolean narmalizeNames) {
        List<Contact> phoneContacts = new ArrayList<>();
        boolean requestPermission = PermissionHelper.requestPermissions(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!requestPermission) return phoneContacts;
        long startTime = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        phoneContacts = readContacts(contentResolver);
        if (!narmalizeNames) {
            mergeContactDetails(contentResolver, phoneContacts);
        }
        Logger.info(logTag, "!!!!!getPhoneDisplayContacts duration= " + (System.currentTimeMillis() - startTime));

        return phoneContacts;
    }

    /**
     * Strips one leading '+' and then accepts anything Long.parseLong accepts. "+374" and "-5" are
     * true, while "12 34", "" and values beyond the long range are false; a null argument throws.
     */
    public static boolean isNumeric(String number) {
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        try {
            long result = Long.parseLong(number);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Builds the flag pair that applyProfile reads. Index 0 is false in every case, so the photo
     * step is never skipped. Index 1 is true when the name, with spaces removed, is not numeric,
     * which keeps that name: "Ann Lee" gives true, while "374 55" ("37455") or an empty or null
     * name gives false and lets the profile supply the name.
     */
    public static boolean[] getNameCheckFlags(Contact contact) {
        String input = contact.getName();
        boolean name = false;
        boolean numericFirstName = false;

        if (input != null && !input.isEmpty()) {
            String firstName = input.replaceAll(" ", "");
            numericFirstName = !isNumeric(firstName);
        }

        return new boolean[]{name, numericFirstName};
    }


    /**
     * Reads cursor to the end and closes it, adding one ContactNumber per usable row to values
     * under that row's contact id string; a null cursor is ignored. An entry that compares equal
     * (compareTo == 0) to one already listed for the same contact is not added again.
     */
    private static void fillContactNumbers(Cursor cursor, androidx.collection.ArrayMap<String, List<ContactNumber>> values, NumberType type) {
        if (cursor == null) return;
        String zangiNumber;
        String label;
        String arg;
        try {
            if (cursor.moveToFirst()) {
                zangiNumber = "";
                label = "";
                arg = "";
                do {
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    if (Build.VERSION.SDK_INT >= 16) {
                        zangiNumber = cursor.getString(cursor.getColumnIndex("data4"));
                    }

                    // A phone row with no stored full number has its number parsed against the
                    // identity zip code without a leading plus; if that yields nothing, the raw
                    // number is used.
                    if ((zangiNumber == null || zangiNumber.equals("")) && (number != null && !number.equals("")) && type == NumberType.PHONE) {
                        String zipCode = AppUtils.getIdentityZipCode();
                        zangiNumber = AppUtils.parsePhoneNumberWithoutPlus(number, zipCode, true);
                        if (zangiNumber == null || zangiNumber.equals("")) {
                            zangiNumber = number;
                        }
                    }

                    if (zangiNumber == null)
                        zangiNumber = "";

                    if (number == null)
                        number = "";

                    // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                    // still advances the cursor.
                    if (zangiNumber.equals("") && number.equals("")) continue;

                    String rawContactId = cursor.getLong(cursor.getColumnIndex("contact_id")) + "";
                    boolean isFavorite = cursor.getInt(cursor.getColumnIndex("starred")) == 1;

                    if (number != null) {
                        ContactNumber contactNumber = new ContactNumber();
                        if(type == NumberType.PHONE){
                            // Phone numbers lose spaces, dashes and parentheses, so "(010) 12-34"
                            // becomes "0101234". E-mail values keep dashes, which can be part of
                            // an address.
                            arg = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                            int labelType = cursor.getInt(cursor.getColumnIndex("data2"));
                            label = getPhoneLabel(labelType);
                            contactNumber.setNumber(arg);
                        } else if(type == NumberType.EMAIL){
                            arg = number.replace(" ", "").replace("(", "").replace(")", "");
                            int labelType = cursor.getInt(cursor.getColumnIndex("data2"));
                            label = getEmailLabel(labelType);
                            contactNumber.setEmail(arg);
                        }
                        contactNumber.setLabel(label);

                        contactNumber.setZangi(0);
                        contactNumber.setFavorite(isFavorite);
                        contactNumber.setFullNumber(zangiNumber);
                        // The duplicate check scans every existing entry of this contact, so its
                        // cost grows with the number of entries per contact.
                        if (values.containsKey(rawContactId)) {
                            List<ContactNumber> numbers = values.get(rawContactId);
                            boolean added = true;
                            for (ContactNumber n : numbers) {
                                if(contactNumber.compareTo(n) == 0){
                                    added = false;
                                }
                            }
                            if(added){
                                numbers.add(contactNumber);
                            }
                        } else {
                            List<ContactNumber> numbers = new ArrayList<ContactNumber>();
                            numbers.add(contactNumber);
                            values.put(rawContactId, numbers);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            Logger.error(logTag, "!!!!!Fail fill numbers from phone " + exception.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns up to limit contacts that the engine matches for searchString. With
     * expandContactNumbers, a contact with exactly one number is returned as is, with that number
     * as its display number. Any other contact is replaced by one new Contact per number. For a
     * numeric search, only numbers that start with the search string, with or without a leading
     * '+', are kept.
     */
    public static List<Contact> searchContacts(String searchString, int limit, boolean expandContactNumbers) {
        boolean requestPermission = PermissionHelper.requestPermissions(MainApplication.Companion.getMainContext(), 1006, false, null);
        if (!requestPermission) return new ArrayList<>();

        boolean isNumber = isNumeric(searchString);

        if (isNumber) {
            searchString = searchString.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        }

        List<Contact> resultContact = ZangiEngine.getInstance().getInternalInstance().findContacts(searchString, limit);

        if (expandContactNumbers) {
            List<Contact> slist = new ArrayList<Contact>();

            for (Contact sContact : resultContact) {
                sContact.setNumberSearch(isNumber);
                if(sContact.getContactNumbers().size() == 1){
                    sContact.setDisplayNumber(sContact.getContactNumbers().get(0).getNumber());
                    slist.add(sContact);
                } else {
                    // One result entry per matching number of the contact
                    for (int i = 0; i < sContact.getContactNumbers().size(); i++) {
                        String contactNumber = sContact.getContactNumbers().get(i).getNumber();
                        if (contactNumber != null) {
                            contactNumber = contactNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        }
                        if(isNumber){
                            // With search "374", "+37455…" and "37491…" are kept and "09137…" is
                            // skipped.
                            if(contactNumber == null || !(contactNumber.startsWith(searchString) || contactNumber.startsWith("+" + searchString))){
                                continue;
                            }
                        }
                        // Each split Contact carries only the source id, this one number and its
                        // display number. Its name and photo are then filled from the profile
                        // whose id is stored as the source contact's photo suffix.
                        Contact cc = new Contact();
                        List<ContactNumber> numberList = new ArrayList<ContactNumber>();
                        numberList.add(sContact.getContactNumbers().get(i));
                        cc.addContactNumbers(numberList);
                        cc.setIdentifire(sContact.getIdentifire());
                        cc.setDisplayNumber((sContact.getContactNumbers().get(i).getNumber()));
                        boolean[] fName = getNameCheckFlags(cc);
                        String profId = sContact.getPpUriSuffix();
                        applyProfile(cc,fName, profId);
                        slist.add(cc);
                    }
                }
            }
            return slist;
        }

        return resultContact;
    }

    /**
     * Maps the e-mail type code from data2 to a label key, and codes outside 0–4 give "default".
     * Work is 2 here but 3 in getPhoneLabel.
     */
    public static String getEmailLabel(int type){
        String label = "default";
        switch (type) {
            case 0:
                label = "custom";
                break;
            case 1:
                label = "home";
                break;
            case 2:
                label = "work";
                break;
            case 3:
                label = "other";
                break;
            case 4:
                label = "mobile";
                break;
        }
        return label;
    }

    /**
     * Maps the phone type code from data2 to a label key for codes 0–20; any other code gives
     * "default".
     */
    private static String getPhoneLabel(int type) {
        String label = "default";
        switch (type) {
            case 0:
                label = "custom";
                break;
            case 1:
                label = "home";
                break;
            case 2:
                label = "mobile";
                break;
            case 3:
                label = "work";
                break;
            case 4:
                label = "fax_work";
                break;
            case 5:
                label = "fax_home";
                break;
            case 6:
                label = "pager";
                break;
            case 7:
                label = "other";
                break;
            case 8:
                label = "callback";
                break;
            case 9:
                label = "car";
                break;
            case 10:
                label = "company_main";
                break;
            case 11:
                label = "isdn";
                break;
            case 12:
                label = "main";
                break;
            case 13:
                label = "other_fax";
                break;
            case 14:
                label = "radio";
                break;
            case 15:
                label = "telex";
                break;
            case 16:
                label = "tty_tdd";
                break;
            case 17:
                label = "work_mobile";
                break;
            case 18:
                label = "work_pager";
                break;
            case 19:
                label = "assistant";
                break;
            case 20:
                label = "mms";
                break;
        }
        return label;
    }

    /**
     * Chooses which branch of fillContactNumbers formats the value; the constructor argument is
     * not stored.
     */
    public enum NumberType {
        PHONE(0),
        EMAIL(1);

        NumberType(int value) {}
    }
}
