/*
 * Runs a dial-pad screen. Keypad presses edit a number field, and each text change restarts a
 * background name lookup and filters an in-memory list of contact entries shown under the field.
 * Pressing dial starts a call session at once for numbers that AppUtils.isShortNumber accepts; any
 * other number opens a bottom sheet of call types while an asynchronous status check of that
 * number runs. The chosen sheet row passes through dispatchCallOption, optional battery-whitelist
 * and permission requests, and handleNumberState, which reads the status stored by
 * onZangiStatusResult. A row picked before the status arrives is completed when it arrives,
 * through the shared fields pendingNumber, numberState and awaitingCheck.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.adapter.ContactListAdapter2;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.AppUtils.ZangiStatus;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.core.utils.VirtualNetworkState;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.settings.more.settings.HowToUseAppFragment;
import com.zalrebex.zangi.screens.utils.ContactDescription;
import com.zalrebex.zangi.utils.KeypadBuilder;
import com.zalrebex.zangi.utils.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener of the contact adapter, so taps on filtered rows arrive in
 * onContactClick with an index into filteredContacts.
 */
public class DialerFragment extends BaseZangiFragment implements ContactListAdapter2.ContactClickListener {

    private final String TAG = DialerFragment.class.getCanonicalName();

    private String enteredNumber;
    private Thread searchThread;
    /**
     * Set only by checkNumberState (sheet row 2) and cleared by showCallOptions; while true, the
     * arrival of a status result completes the pending action instead of just hiding the progress
     * view.
     */
    private boolean awaitingCheck;
    /**
     * Status of pendingNumber from the check started in showCallOptions. It is null from that call
     * until onZangiStatusResult runs, and handleNumberState treats null as "go ahead".
     */
    private ZangiStatus numberState;
    /**
     * Set to true from a finished contact search when the matched contact reports isZangi. It lets
     * checkNumberStatus answer ZANGI without a remote check, and each new search resets it.
     */
    private boolean zangiFound = false;
    /**
     * The number the options sheet was opened for. Every sheet action reads this number rather
     * than the current field text.
     */
    private String pendingNumber;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;

    private View dialerLayout;
    enum DialerMode { Numbers, Text };
    /**
     * Only Numbers is ever assigned here. In that mode the text watcher makes the field focusable
     * only while it holds text.
     */
    private DialerMode inputMode;

    private FragmentActivity activity;
    private EditText numberEditText;
    private TextView contactNameView;
    private CallTypeBottomSheet optionsDialog;
    private BottomSheetAdapter.Item outCallItem;

    private ImageView infoImageView;
    private LinearLayout placeZangiLayout;

    private FrameLayout addButton;
    private FrameLayout deleteButton;

    private View contactListDivider;
    private View zangiDivider;
    private View dialButtonView;
    private View checkProgressView;
    /**
     * Raw contact list from the contact service, reloaded on CONTACT_LIST_CHANGED.
     */
    private List<Contact> contacts;
    /**
     * Search source for filterContacts: one entry per number (see buildContactItems) plus a
     * trailing entry with no contact whose description is the create-new-contact label.
     */
    private List<ContactDescription> contactItems;

    private ContactListAdapter2 contactAdapter;
    private RecyclerView contactsRecycler;
    /**
     * Sets the screen type and numeric input mode before any view exists; view fields are bound
     * later in onCreateView.
     */
    public DialerFragment() {
        this.onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.DIALER_T);
        inputMode = DialerMode.Numbers;
    }

    /**
     * showDialer and showProgress swap the dial button and the number-check spinner; exactly one
     * of the two is visible.
     */
    private void showDialer() {
        dialButtonView.setVisibility(View.VISIBLE);
        checkProgressView.setVisibility(View.GONE);
    }

    /**
     * Inserts tmp at the cursor and moves the cursor one place right. Nothing happens once the
     * field holds 23 or more characters, so the field never grows past 23 through this path.
     * Example: "123" with the cursor at 1 and tmp "9" gives "1923" with the cursor at 2.
     */
    private void insertDigit(String tmp) {
        int position = numberEditText.getSelectionStart();
        StringBuilder text = new StringBuilder(numberEditText.getText().toString());
        if (numberEditText.length() < 23) {
            text.insert(position, tmp);
            // setNumberText replaces the whole text, which fires the text watcher: resize, new
            // search and refilter.
            setNumberText(text.toString());
            numberEditText.setSelection(position + 1);
        }
    }

    private void showProgress() {
        dialButtonView.setVisibility(View.GONE);
        checkProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Sheet row 0. If requestPermissions returns true the call proceeds now; otherwise the same
     * steps run later from onCallPermissionResult once every permission is granted.
     */
    private void callWithPhonePermission() {
        if (PermissionUtils.requestPermissions(getActivity(), 1001, true,
                (perms, allGranted) -> onCallPermissionResult(perms, allGranted))) {
            if (!handleNumberState()) {
                callNumberDirect(pendingNumber);
            }
        }
    }

    /**
     * Sheet row 1. Same pattern as callWithPhonePermission, but it ends in startCall, which also
     * asks CallHelper for call permission and can stop there.
     */
    private void callWithMicPermission() {
        if (PermissionUtils.requestPermissions(getActivity(), 1009, true,
                (perms, allGranted) -> onMicPermissionResult(perms, allGranted))) {
            if (!handleNumberState()) {
                startCall(pendingNumber);
            }
        }
    }

    /**
     * Sheet row 4. This path does not consult the number status before dialNumber runs.
     */
    private void dialWithPermission() {
        if (PermissionUtils.requestPermissions(getActivity(), 1001, true,
                (perms, allGranted) -> onDialPermissionResult(perms, allGranted))) {
            dialNumber();
        }
    }

    /**
     * One listener for all keypad keys, told apart by the view tag: 0 to 9 are digits, 10 is "*",
     * 11 is "#", 15 is backspace and 12 is handled apart. The text is re-read on every press
     * because the field can also change through setNumberText elsewhere.
     */
    private final View.OnClickListener keypadListener = v -> {
        int tag = Integer.parseInt(v.getTag().toString());
        enteredNumber = numberEditText.getText().toString();
        // Tag 12 changes the field only when registered and the current text fails
        // StringUtils.isValidNumber; it then swaps in StringUtils.getDefaultNumber().
        if (tag == 12) {
            if (getRegistrationManager().isConnected()) {
                if (!StringUtils.isValidNumber(enteredNumber)) {
                    setNumberText(StringUtils.getDefaultNumber());
                }
            }
        } else if (tag == 15) {
            // backspace: removes the character before the cursor, or the last one when the cursor is at the start
            int position = numberEditText.getSelectionStart();
            // A cursor at 0 stands for "no useful position", so deletion falls back to the end.
            // Example: "123" with the cursor at 0 becomes position 3, deletes index 2, and leaves
            // "12" with the cursor at 2.
            if (position == 0) {
                position = numberEditText.length();
            }
            // The delete tone plays even when the field is empty and nothing is removed.
            getEngine().getSoundService().playDeleteTone();
            if (position > 0) {
                StringBuffer text = new StringBuffer(enteredNumber);
                text.delete(position - 1, position);
                setNumberText(text.toString());
                numberEditText.setSelection(position - 1);
            }
        } else {
            getEngine().getSoundService().playDtmfTone(tag);
            // A digit tag is turned into its own text, so tag 7 inserts "7". The string is then
            // localized before insertion, and the DTMF tone uses the raw tag.
            String tmp = (tag == 10) ? "*" : (tag == 11) ? "#" : Integer.toString(tag);
            tmp = UiHelper.localizeNumber(tmp);
            insertDigit(tmp);
        }
    };

    /**
     * Only asks the old thread to stop. searchContact never checks the interrupt flag, so stale
     * results are dropped by the thread identity check when they are posted.
     */
    private void stopSearchThread() {
        if (searchThread != null) {
            if (!searchThread.isInterrupted()) {
                searchThread.interrupt();
            }
        }
    }

    /**
     * Dial-button handler. An empty field brings back the last saved number with the cursor at its
     * end. A non-empty number is saved first, and then either placed directly or offered through
     * the options sheet, chosen by AppUtils.isShortNumber.
     */
    private void callNumber(String tmp) {
        if (tmp.length() > 0) {
            // Saves the number before any checks, so a later empty-field dial restores it even
            // when it turns out to be blocked.
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", tmp, true);
            if (AppUtils.isShortNumber(tmp)) {
                // The blocked-number lookup uses the form normalized with the identity zip code,
                // while the session receives both the typed and normalized forms.
                String normalized_number = AppUtils.parsePhoneNumberWithoutPlus(tmp, AppUtils.getIdentityZipCode(), true);
                if (ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(normalized_number) == null) {
                    // From API 23 the session starts only through the callback of
                    // requestBatteryOptimizationWhitelist; below that it starts at once.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        requestBatteryOptimizationWhitelist(() -> startCallActivity(tmp, normalized_number));
                    } else {
                        CallHelper.startCallSession(getActivity(), tmp, normalized_number, tmp, true);
                    }
                } else {
                    CallHelper.showBlockedContactDialog(getActivity(), normalized_number, null);
                }
            } else {
                showCallOptions(tmp, getActivity());
            }
        } else {
            setNumberText(BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            numberEditText.setSelection(numberEditText.length());
        }
    }

    @Override
    public void onContactClick(int position) {
        // Guards against a stale index when the list was refiltered after the row was bound.
        if(position >= filteredContacts.size()) {
            return;
        }
        Contact contact = filteredContacts.get(position).getContact();
        String number = "";
        if(contact != null) {
            if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                // Only the first number is used, which fits entries from buildContactItems because
                // contacts with several numbers were split into one-number entries. The full
                // number is preferred, then the plain number, then E.164; if all are null the
                // number stays "".
                ContactNumber cn = contact.getContactNumbers().get(0);
                if (cn.getFullNumber() != null) {
                    number = cn.getFullNumber();
                } else if (cn.getNumber() != null) {
                    number = cn.getNumber();
                } else if (cn.getE164Number() != null) {
                    number = cn.getE164Number();
                }
            }
            // The first tap copies the number into the field, which refilters and searches; a
            // second tap on the same entry, now matching the field, places the call.
            if (!numberEditText.getText().toString().equals(number)) {
                numberEditText.setText(number);
            } else {
                callNumber(number);
            }
        }else if(filteredContacts.get(position).getDescription().equals(getString(R.string.create_new_contact).toString())) {
            AbstractZangiActivity.startAddContactActivity(getActivity(), numberEditText.getText().toString(), "", "");
        }
    }

    /**
     * Rebuilds filteredContacts for the typed value and hands it to the adapter. All "+" signs are
     * removed, and one leading "0" is dropped when more characters follow; for example "+0123"
     * becomes "0123" and then "123", which then matches any stored number containing "123".
     */
    private void filterContacts(String value) {
        if(!value.isEmpty()) {
            if(value.contains("+")) {
                value = value.replace("+","");
            }
            if(value.length() > 1 && value.startsWith("0")) {
                value = value.substring(1);
            }
            // The list is rebuilt from scratch on every keystroke, so earlier matches never carry
            // over.
            filteredContacts.clear();
            for (ContactDescription contactDescription : contactItems) {
                if(contactDescription.getContact() != null) {
                    Contact contact = contactDescription.getContact();
                    if (contact.getContactNumbers() != null) {
                        for (ContactNumber number : contact.getContactNumbers()) {
                            // Scanning a contact's numbers stops at the first entry with a
                            // non-empty email, so numbers after it are not searched.
                            if (number.getEmail() != null && !number.getEmail().isEmpty()) {
                                break;
                            } else {
                                if(number.getFullNumber() != null && number.getFullNumber().contains(value)) {
                                    // Matches are put at the front, so they appear in reverse
                                    // order of contactItems. The create-new row, which has no
                                    // contact, is appended at the end and stays last.
                                    filteredContacts.add(0, contactDescription);
                                    break;
                                }
                                // The three fields are tried in order and the first hit ends the
                                // scan of that contact, so a contact is added at most once per
                                // matching number entry.
                                if(number.getNumber() != null && number.getNumber().contains(value)) {
                                    filteredContacts.add(0, contactDescription);
                                    break;
                                }
                                if(number.getE164Number() != null && number.getE164Number().contains(value)) {
                                    filteredContacts.add(0, contactDescription);
                                    break;
                                }
                            }
                        }
                    }
                }else {
                    filteredContacts.add(contactDescription);
                }
            }
            // The adapter receives the stripped value, which is likely what it highlights, not the
            // raw field text.
            contactAdapter.setFilter(value);
            contactAdapter.setItems(filteredContacts);
        }else {
            filteredContacts.clear();
            contactAdapter.setItems(filteredContacts);
        }
    }

    /**
     * Flattens contacts so each entry carries one number. A contact with more than one number
     * becomes one new Contact per number, carrying only first and last name; one with zero or one
     * number is kept as is. Example: a contact with three numbers gives three entries. A null list
     * gives an empty result, and null elements are skipped.
     */
    private List<ContactDescription> buildContactItems(List<Contact> contacts) {
        List<ContactDescription> contactItems = new ArrayList<>();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) != null) {
                    Contact rawContact = contacts.get(i);
                    if (rawContact.getContactNumbers() != null && rawContact.getContactNumbers().size() > 1) {
                        for (int j = 0; j < rawContact.getContactNumbers().size(); j++) {
                            Contact contact = new Contact();
                            List<ContactNumber> contactNumbers = new ArrayList<>();
                            contactNumbers.add(rawContact.getContactNumbers().get(j));
                            contact.addContactNumbers(contactNumbers);
                            contact.setFirstName(rawContact.getFirstName());
                            contact.setLastName(rawContact.getLastName());
                            contactItems.add(new ContactDescription(contact, ""));
                        }
                    } else {
                        contactItems.add(new ContactDescription(contacts.get(i), ""));
                    }
                }
            }
        }
        return contactItems;
    }

    /**
     * The list given to the adapter and refilled by filterContacts and onContactsChanged.
     */
    ArrayList<ContactDescription> filteredContacts = new ArrayList<>();

    /**
     * Text size captured at the end of onCreateView, used as the upper limit for growing. While it
     * is still 0, any real text size exceeds it, so autoSizeText returns without resizing.
     */
    private float baseTextSize = 0;

    // Shrinks or grows the number text in 2px steps so it fits the field width.
    private void autoSizeText(String text, boolean shrink) {
        Paint textPaint = new Paint();
        final Rect bounds = new Rect();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberEditText.getTextSize());
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Width is taken as bounds.left + bounds.right of the measured text. With centre alignment
        // these sit on either side of the origin, so abs() below keeps the value positive.
        int textWidth = bounds.left + bounds.right;
        int t = Math.abs(textWidth);
        // The usable width keeps seven eighths of the measured width. Example: a field 800px wide
        // gives 800 - 100 = 700px.
        int w = numberEditText.getMeasuredWidth() - numberEditText.getMeasuredWidth() / 8;
        // Before layout the measured width is 0, which gives w = 0. This is not below zero, so the
        // guard only returns for a negative width.
        if (w < 0) {
            return;
        }

        float textSize = numberEditText.getTextSize();
        // Stops at the lower bound of 2px and never resizes once the current size exceeds
        // baseTextSize.
        if (textSize < 2 || textSize > baseTextSize) {
            return;
        }
        if (shrink) {
            // Example: at 40px, text 720px wide in a 700px space drops to 38px. The next call
            // measures again at that size and keeps stepping until the width is at most 700px.
            if (t > w && textSize > 2) {
                numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);
                autoSizeText(text, true);
            }
        } else {
            // Growing stops as soon as the text width reaches the usable width or the size gets
            // back to baseTextSize.
            if (numberEditText.getTextSize() < baseTextSize && t < w) {
                numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 2);
                autoSizeText(text, false);
            }
        }
    }

    private final View.OnClickListener callListener = v -> {
        String tmp = numberEditText.getText().toString();
        callNumber(tmp);
    };

    /**
     * Returns the display name of the first profile registered for the number, or "" when there is
     * none.
     */
    private String getProfileName(String number) {
        String name = "";
        List<Profile> profiles = BaseZangiFragment.getServiceHandler().getProfilesByNumber(number);
        if (profiles != null && !profiles.isEmpty()) {
            name = ProfileService.profileDisplayName(profiles.get(0), "");
        }
        return name;
    }

    /**
     * Runs on the search thread and does its lookups in the calling thread. For numbers that
     * AppUtils.isShortNumber accepts, the profile name is tried first and then a contact by full
     * number. For other numbers the contact is tried first, which can also mark the number as
     * found through isZangi, and the profile is the fallback. Only the UI update is posted to the
     * main thread.
     */
    private void searchContact(final String number) {
        String name = "";
        boolean found = false;
        if(!TextUtils.isEmpty(number)) {
             if (AppUtils.isShortNumber(number)) {
                 name = getProfileName(number);
                if (TextUtils.isEmpty(name)) {
                    Contact c = ContactsSyncService.INSTANCE.getContactByFullNumber(number);
                    if (c == null) {
                        c = ContactsSyncService.INSTANCE.getContactByFullNumber(number);
                    }
                    if (c != null) {
                        name = c.getName();
                    }
                }
            } else {
                Contact c = ContactsSyncService.INSTANCE.getContactByFullNumber(number);
                if (c == null) {
                    c = ContactsSyncService.INSTANCE.getContactByFullNumber(number);
                }
                if (c != null) {
                    name = c.getName();
                    if (c.isZangi()) {
                        found = true;
                    }
                } else {
                    name = getProfileName(number);
                }
            }
        }
        String finalName = name;
        boolean finalFound = found;
        // Captures the running thread so the posted block can tell whether a newer search has
        // replaced it.
        Thread current = Thread.currentThread();
        contactNameView.post(() -> {
            // A result from a search that is no longer the latest is dropped, so neither the shown
            // name nor zangiFound can come from an older number.
            if (current != searchThread) return;
            // zangiFound is only ever raised here, never cleared, because startSearch already
            // reset it before this search began.
            if (finalFound) {
                zangiFound = true;
            }
            showContactName(finalName);
        });
    }

    private void showContactName(String name) {
        contactNameView.setText(name);
    }

    /**
     * Called on every text change. It replaces any running lookup with a new thread for the
     * current text, and clears zangiFound until that lookup reports back.
     */
    public void startSearch(String number) {
        stopSearchThread();
        zangiFound = false;
        searchThread = new Thread(() -> searchContact(number));
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * The remote status check is skipped when the latest contact search already found an isZangi
     * contact; the callback then runs at once with ZANGI, before this method returns.
     */
    void checkNumberStatus(String number, AppUtils.ZangiStatusCallback callback) {
        if (zangiFound) {
            callback.onResult(ZangiStatus.ZANGI);
            return;
        }
        AppUtils.checkZangiStatus(number, callback, getActivity());
    }

    /**
     * position is the row index in the options sheet, mapped by index only. Rows 0 to 2 always
     * exist, while rows 3 and 4 depend on which optional items onCreateView added, so the action
     * behind them changes with isFlagK, isFlagJ and whether the user has an identity.
     */
    public void dispatchCallOption(int position) {
        switch (position) {
            case 0:
                // From API 23 the first three cases and row 3 pass through
                // requestBatteryOptimizationWhitelist and run their action in its callback. Row 4
                // goes straight to its permission request.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestBatteryOptimizationWhitelist(() -> callWithPhonePermission());
                } else {
                    callWithPhonePermission();
                }
                break;
            case 1:
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestBatteryOptimizationWhitelist(() -> callWithMicPermission());
                } else {
                    callWithMicPermission();
                }
                break;
            case 2:
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestBatteryOptimizationWhitelist(() -> checkNumberState());
                } else {
                    checkNumberState();
                }
                break;
            case 3:
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestBatteryOptimizationWhitelist(() -> callTypedWithPermission());
                } else {
                    callTypedWithPermission();
                }
                break;
            case 4:
                dialWithPermission();
                break;
        }
    }

    /**
     * Row 3. Places the call through callTypedNumber using pendingNumber, with no number-status
     * check.
     */
    private void callTypedWithPermission() {
        if (PermissionUtils.requestPermissions(getActivity(), 1001, true,
                (perms, allGranted) -> onContactsPermissionResult(perms, allGranted))) {
            callTypedNumber(pendingNumber);
        }
    }

    /**
     * An empty argument falls back to the field text. The number is saved only after normalization
     * succeeds, and a null normalized form shows the invalid-number message instead. With an empty
     * field the saved number is restored, or the user is asked to enter one when nothing is saved.
     */
    private void callTypedNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            number = numberEditText.getText().toString();
        }
        if (number.length() > 0) {
            String normalized_number = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), true);
            if (normalized_number != null) {
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                normalized_number = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), true);
                if (ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(normalized_number) == null) {
                    CallHelper.startCallSession(getActivity(), number, normalized_number, number, true);
                } else {
                    CallHelper.showBlockedContactDialog(getActivity(), normalized_number, null);
                }
            } else {
                showInfoMessage(R.string.invalid_number);
            }
        } else {
            if (BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showInfoMessage(R.string.please_enter_calling_number);
            }
        }
    }

    /**
     * Every programmatic change of the field goes through here. The field receives number as
     * given, and the localized form is computed only for the debug log.
     */
    private void setNumberText(String number) {
        String temp_number = UiHelper.localizeNumber(number);
        Logger.debug(TAG, "LOCALE_ number = " + number + " temp_number = " + temp_number);
        numberEditText.setText(number);
    }

    /**
     * Row 2. It marks the action as pending. If the status check has not answered yet, only the
     * spinner is shown, and onZangiStatusResult finishes the action. Otherwise the status is
     * handled now, and the action continues unless handleNumberState stopped it.
     */
    private void checkNumberState() {
        awaitingCheck = true;
        if (numberState == null) {
            showProgress();
            return;
        }
        ZangiStatus zangiStatus = ZangiStatus.NOT_ZANGI;
        if (handleNumberState()) return;
        if (contactNameView.getText() == null || contactNameView.getText().equals("")) {
            startCallOrChat(pendingNumber, false);
        } else {
            contactNameView.getText().toString();
            startCallOrChat(pendingNumber, false);
        }
    }

    /**
     * Callback of the status check started in showCallOptions. It stores the status, finishes a
     * waiting row-2 action, and always puts the dial button back in place of the spinner.
     */
    private void onZangiStatusResult(ZangiStatus status) {
        numberState = status;
        if (awaitingCheck) {
            if (!handleNumberState()) {
                startCallOrChat(pendingNumber, false);
            }
        }
        showDialer();
    }

    /**
     * Row 4. A non-empty field number that is not blocked starts a call-back request with a
     * progress view, and the view is hidden again when makeCallBack returns false. This blocked
     * check uses the number as typed, not a normalized form.
     */
    private void dialNumber() {
        enteredNumber = numberEditText.getText().toString();
        if (enteredNumber.length() > 0) {
            if ((NotificationHelper.getInstance().getBlockContactService().getBlockedNumber(enteredNumber)) == null) {
                showCallBackProgress(progressLayout, dialerLayout, progressBar);
                if (!makeCallBack(enteredNumber, progressLayout, dialerLayout)) {
                    hideCallBackProgress(progressLayout, dialerLayout);
                }
            } else {
                CallHelper.showBlockedContactDialog(getActivity(), enteredNumber, null);
            }
        } else {
            // With an empty field the saved number is restored, or the user is asked to enter one
            // when none is saved.
            if (numberEditText.length() <= 0) {
                if (BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                    setNumberText(BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                } else {
                    showInfoMessage(R.string.please_enter_calling_number);
                }
            } else {
                String tmp = AppUtils.parsePhoneNumberWithoutPlus(numberEditText.getText().toString(), AppUtils.getIdentityZipCode(), false);
                if (tmp != null) {
                    getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberEditText.getText().toString(), true);
                    if (!BaseZangiFragment.getRegistrationManager().isConnected()) {
                        showInfoMessage(R.string.not_connected_system_error);
                    }
                } else {
                    showInfoMessage(R.string.invalid_number);
                }
            }
        }
    }

    private void onOptionSelected(int index) {
        dispatchCallOption(index);
    }

    /**
     * Keeps the out-call row label in sync with the observed call name. A non-empty name is used
     * as literal text with the resource id set to 0; an empty name falls back to the call_out
     * resource.
     */
    private void onOutCallLabelChanged(String value) {
        if (!TextUtils.isEmpty(value)) {
            outCallItem.setText(value);
            outCallItem.setTextRes(0);
        } else {
            outCallItem.setTextRes(R.string.call_out);
            outCallItem.setText("");
        }
    }

    /**
     * Long press on delete clears the whole field, which runs the text watcher with count 0 and
     * hides the add and delete buttons.
     */
    private boolean onDeleteLongClick(View view) {
        setNumberText("");
        return true;
    }

    /**
     * Long press on the 0 key inserts "+" at the cursor, subject to the same 23-character limit as
     * digits.
     */
    private boolean onPlusLongClick(View view) {
        insertDigit("+");
        return true;
    }

    /**
     * Opens add-contact prefilled with the field text; nothing happens when the field is empty.
     */
    private void onAddContactClick(View view) {
        if (numberEditText.length() > 0) {
            String name = numberEditText.getText().toString();
            AbstractZangiActivity.startAddContactActivity(getActivity(), name, "", "", 1);
        }
    }

    /**
     * Stops before calling when CallHelper.requestCallPermission(true) returns false. The number
     * is saved only after the call attempt has been started.
     */
    private void startCall(String number) {
        if (!CallHelper.requestCallPermission(true)) return;
        CallHelper.checkAndMakeCall(getActivity(), number, "");
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * A synchronous service call, which is why handleNumberState runs it on a separate thread. A
     * null result or null body counts as not registered.
     */
    private boolean isZangiNumber(String number) {
        ServiceResult<Boolean> result = HttpServiceImpl.getInstance().isUserRegistered(number, false);
        return result != null && result.getBody() != null && result.getBody();
    }

    private void startCallActivity(String tmp, String normalized_number) {
        CallHelper.startCallSession(getActivity(), tmp, normalized_number, tmp, true);
    }

    /**
     * Returns true when the status blocks the action and the user has already been told why, and
     * false when the caller may go on. A null status, meaning the check has not answered, and
     * ZANGI both let it go on. NOT_ZANGI returns true at once, and its message comes later from a
     * background registration check.
     */
    private boolean handleNumberState() {
        if (numberState == null) return false;
        switch (numberState) {
            case INVALID:
                showInfoMessage(R.string.invalid_number);
                return true;
            case ZANGI:
                return false;
            case NOT_ZANGI:
                // The number is copied before the thread starts because pendingNumber can change
                // when the sheet opens again.
                final String checkNumber = pendingNumber;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String normalized = AppUtils.normalizePhoneNumber(checkNumber, AppUtils.getIdentityZipCode(), false);
                        final boolean isZangi = isZangiNumber(normalized);
                        // The fragment can detach while the check runs; getActivity() then returns
                        // null and no message is shown.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showOfflineInfo(isZangi));
                        }
                    }

                    private void showOfflineInfo(boolean isZangi) {
                        if (isZangi) {
                            showInfoMessage(R.string.contact_offline);
                        } else {
                            showInfoMessage(R.string.not_zangi_user);
                        }
                    }
                }).start();
                return true;
            case NOT_CONNECTED:
                showInfoMessage(R.string.not_connected_system_error);
                return true;
        }
        return false;
    }

    /**
     * Deferred row-0 path. It runs only if every requested permission was granted and repeats the
     * status check, because the status may have arrived while the permission dialog was open.
     */
    private void onCallPermissionResult(java.util.ArrayList<android.util.Pair<String, Boolean>> perms, boolean allGranted) {
        if (!allGranted) return;
        if (!handleNumberState()) {
            callNumberDirect(pendingNumber);
        }
    }

    /**
     * Unlike startCall, this goes ahead with the call whatever requestCallPermission(false)
     * returns.
     */
    private void callNumberDirect(String number) {
        CallHelper.requestCallPermission(false);
        CallHelper.checkAndMakeCall(getActivity(), number, "");
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    private void onMicPermissionResult(java.util.ArrayList<android.util.Pair<String, Boolean>> perms, boolean allGranted) {
        if (!allGranted) return;
        if (!handleNumberState()) {
            startCall(pendingNumber);
        }
    }

    private void onDialPermissionResult(java.util.ArrayList<android.util.Pair<String, Boolean>> perms, boolean allGranted) {
        if (!allGranted) return;
        dialNumber();
    }

    private void onContactsPermissionResult(java.util.ArrayList<android.util.Pair<String, Boolean>> perms, boolean allGranted) {
        if (!allGranted) return;
        callTypedNumber(pendingNumber);
    }

    /**
     * NotificationCenter observer for CONTACT_LIST_CHANGED. It rebuilds contactItems with the
     * create-new row at the end, then refilters when the field has text. It returns Unit so it can
     * serve as the Kotlin callback.
     */
    private kotlin.Unit onContactsChanged(Object payload) {
        contacts = ZangiEngine.getInstance().getContactService().getContactList();
        contactItems = buildContactItems(contacts);
        contactItems.add(new ContactDescription(null, getString(R.string.create_new_contact).toString()));
        contactAdapter.setItems(filteredContacts);
        if(numberEditText != null && !numberEditText.getText().toString().isEmpty()) {
            filterContacts(numberEditText.getText().toString());
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Opens the call-type sheet for number. The status fields are reset before the check starts
     * because checkNumberStatus can call back at once, and a reset after that would erase its
     * result. The sheet is not shown again while it is already added, and it is skipped when the
     * activity is finishing.
     */
    public void showCallOptions(String number, Context context) {
        awaitingCheck = false;
        numberState = null;
        this.pendingNumber = number;

        checkNumberStatus(number, status -> onZangiStatusResult(status));

        if (this.optionsDialog.isAdded()) return;
        try {
            this.optionsDialog.setTitle(UiHelper.localizeNumber(this.pendingNumber));
            if (this.activity != null && !this.activity.isFinishing()) {
                this.optionsDialog.show(this.activity.getSupportFragmentManager(), "asd");
            }
        } catch (Exception e) {
            // A failing show is only logged. The status check already started still completes and
            // hides the progress view.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reference is created but never used.
        WeakReference<DialerFragment> self = new WeakReference<>(this);
        View v = inflater.inflate(R.layout.screen_tab_dialer,container,false);
        contactListDivider = v.findViewById(R.id.contact_list_divider);
        zangiDivider = v.findViewById(R.id.number_zangi_divider_id);
        infoImageView = (ImageView) v.findViewById(R.id.info_image_view_id);
        infoImageView.setOnClickListener(v12 -> getNavigator().openScreen(HowToUseAppFragment.class));

        numberEditText = (EditText) v.findViewById(R.id.screen_tab_dialer_editText_number);
        contactNameView = (TextView) v.findViewById(R.id.find_contact_name);
        // The light sans-serif typeface is applied only above API 15.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            numberEditText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }


        // Each key's tag becomes the integer that keypadListener parses. The star key has tag 10
        // and the hash key tag 11, matching the characters keypadListener inserts for them.
        KeypadBuilder.setupKey(v, R.id.button0, "0", "+", 0, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button1, "1", "", 1, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button2, "2", "ABC", 2, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button3, "3", "DEF", 3, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button4, "4", "GHI", 4, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button5, "5", "JKL", 5, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button6, "6", "MNO", 6, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button7, "7", "PQRS", 7, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button8, "8", "TUV", 8, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button9, "9", "WXYZ", 9, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button_shape, "#", "", 11, keypadListener);
        KeypadBuilder.setupKey(v, R.id.button_star, "*", "", 10, keypadListener);
        KeypadBuilder.setupButton(v, R.id.screen_tab_dialer_button_del_layout, 15, keypadListener);
        // Dial-button tag 13 is not read, since this button uses callListener rather than
        // keypadListener.
        KeypadBuilder.setupButton(v, R.id.dialler_button, 13, callListener);

        addButton = (FrameLayout) v.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButton = (FrameLayout) v.findViewById(R.id.screen_tab_dialer_button_del_layout);
        dialerLayout = v.findViewById(R.id.main_dialer_layout);
        dialButtonView = v.findViewById(R.id.dialler_button);
        checkProgressView = v.findViewById(R.id.progress_bar_check_number);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        contactsRecycler = v.findViewById(R.id.recycler_contacts);
        contacts = ZangiEngine.getInstance().getContactService().getContactList();

        contactItems = buildContactItems(contacts);
        contactItems.add(new ContactDescription(null, getString(R.string.create_new_contact).toString()));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(linearLayoutManager);

        boolean isRtl = RtlUtils.INSTANCE.isRtl();
        Context ctx = getContext();
        // Falls back to the application context when the fragment has none yet.
        if (ctx == null) ctx = MainApplication.Companion.getAppContext();
        contactAdapter = new ContactListAdapter2(ctx, isRtl);

        // The adapter starts with the empty filtered list, so no contact rows show until something
        // is typed.
        contactAdapter.setItems(filteredContacts);
        contactAdapter.setListener(this);

        contactsRecycler.setAdapter(contactAdapter);

        // The field starts non-focusable; the text watcher makes it focusable while it holds text.
        // From API O the soft keyboard is also kept from opening on focus, so input comes only
        // from the keypad.
        numberEditText.setFocusable(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            numberEditText.setShowSoftInputOnFocus(false);
        }

        numberEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text is changed through setText, which replaces the whole content, so count is
                // the new length and count > 0 means the field is non-empty. The divider, add and
                // delete buttons follow from that.
                if(count > 0) {
                    contactListDivider.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    if(AppConstants.isFlagX) {
                        zangiDivider.setVisibility(View.GONE);
                    }else {
                        zangiDivider.setVisibility(View.VISIBLE);
                    }
                }else {
                    zangiDivider.setVisibility(View.GONE);
                    contactListDivider.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                if (inputMode == DialerMode.Numbers) {
                    boolean enabled = count > 0;
                    numberEditText.setFocusableInTouchMode(enabled);
                    numberEditText.setFocusable(enabled);
                }
                // A positive diff means the text grew, so the resize shrinks; otherwise it grows.
                // Example: "12" to "123" gives count 3 and before 2, so diff is 1 and the text
                // shrinks.
                int diff = count - before;
                // The watcher is detached during the resize and attached again afterwards, so
                // nothing done in autoSizeText can re-enter onTextChanged.
                numberEditText.removeTextChangedListener(this);

                autoSizeText(s.toString(), diff > 0);
                numberEditText.addTextChangedListener(this);
                // Each change starts a new name lookup and a refilter, so typing quickly replaces
                // the earlier search thread each time.
                startSearch(s.toString());
                filterContacts(numberEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        v.findViewById(R.id.button0).setOnLongClickListener(v1 -> onPlusLongClick(v1));

        deleteButton.setOnLongClickListener(v12 -> onDeleteLongClick(v12));

        addButton.setOnClickListener(v13 -> onAddContactClick(v13));

        // The saved number is restored when coming back from a call. At this point baseTextSize is
        // still 0, so this text is not resized.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumberText(BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }

        // Read after the restore above, so the limit is the field's text size as the view was
        // created.
        baseTextSize = numberEditText.getTextSize();

         activity = getActivity();
        List<BottomSheetAdapter.Item> bottomSheetAdapterList = new ArrayList<>();
        // The order here decides the row indices in dispatchCallOption: call 0, video 1, message
        // 2, then the optional out-call and call-back rows.
        bottomSheetAdapterList.add(new BottomSheetAdapter.Item(R.drawable.ic_action_call, R.string.call_from_message));
        bottomSheetAdapterList.add(new BottomSheetAdapter.Item(R.drawable.ic_action_video, R.string.video_call));
        bottomSheetAdapterList.add(new BottomSheetAdapter.Item(R.drawable.ic_action_chat, R.string.message_from_message));

        // The out-call item is built only without an identity, and it is added to the sheet only
        // when AppConstants.isFlagK is set. Its label follows VirtualNetworkState's call name
        // while this fragment's view lifecycle is active.
        if (!UserAccount.INSTANCE.hasIdentity()) {
            VirtualNetworkState vn = VirtualNetworkState.INSTANCE;
            String virtualName = (String) vn.getCallName().getValue();
            if (!TextUtils.isEmpty(virtualName)) {
                outCallItem = new BottomSheetAdapter.Item(R.drawable.ic_action_out_call, virtualName);
            } else {
                outCallItem = new BottomSheetAdapter.Item(R.drawable.ic_action_out_call, R.string.call_out);
            }
            if (AppConstants.isFlagK) {
                bottomSheetAdapterList.add(outCallItem);
            }
            // The observer is tied to the view lifecycle, so label updates stop when the view is
            // destroyed.
            vn.getCallName().observe(getViewLifecycleOwner(), value -> onOutCallLabelChanged(value));
        }
        if (AppConstants.isFlagJ) {
            bottomSheetAdapterList.add(new BottomSheetAdapter.Item(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }
        final BottomSheetAdapter bottomSheetAdapter = new BottomSheetAdapter(getContext(), bottomSheetAdapterList);
        optionsDialog = new CallTypeBottomSheet();
        optionsDialog.setCallTypeListener(position -> onOptionSelected(position));
        optionsDialog.setAdapter(bottomSheetAdapter);

        placeZangiLayout = (LinearLayout) v.findViewById(R.id.place_zangi_number_id);
        LinearLayout numberInputLayoutContainerId = (LinearLayout) v.findViewById(R.id.number_input_layout_container_id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) numberInputLayoutContainerId.getLayoutParams();
        // The input block is pinned to the bottom. It is 400dp high when isFlagX hides
        // placeZangiLayout and 424dp high when that layout is shown.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(AppConstants.isFlagX) {
            placeZangiLayout.setVisibility(View.GONE);
            layoutParams.height = UiHelper.dpToPx(400);
        }else {
            placeZangiLayout.setVisibility(View.VISIBLE);
            layoutParams.height = UiHelper.dpToPx(424);
        }
        return v;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the CONTACT_LIST_CHANGED observer registered in onViewCreated.
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPause()
    {
        Logger.info(TAG, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the keyboard hidden each time the screen comes back.
        hideKeyboard2(numberEditText);
        // The FROM_CALL_ACTIVITY flag is consumed here, after onCreateView has already used it.
        // The field is cleared when it holds more than one character, and the saved number is set
        // again 10 ms later through a posted runnable.
        if(getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)){
            getPreferences().putBoolean("FROM_CALL_ACTIVITY", false);
            if(numberEditText.getText().length() > 1)
                numberEditText.getText().clear();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumberText(BaseZangiFragment.getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once the view exists, because onContactsChanged uses the adapter and field
        // created in onCreateView.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, p -> onContactsChanged(p));
    }

}
