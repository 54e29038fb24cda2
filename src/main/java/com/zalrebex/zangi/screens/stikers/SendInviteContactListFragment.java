/*
 * Lists the device's contact numbers and sends a chosen one an SMS invitation with an encrypted
 * link tied to the current sticker pack. onCreateView loads every contact on a background executor
 * and flattens each contact into one row per phone number. A text watcher swaps in search results
 * while text is typed and reloads the full list when the field is emptied. Results reach the main
 * thread but are applied only if the view still exists, as tracked by viewDestroyed. Tapping a row
 * builds the link from the user's number, the chosen number and the pack id, then hands it to the
 * SMS app.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.InviteContactListAdapter;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.ContactLabels;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.AesCipherUtils;

import java.util.ArrayList;
import java.util.List;

public class SendInviteContactListFragment extends BaseZangiFragment {
    private static final String TAG = SendInviteContactListFragment.class.getCanonicalName();
    private InviteContactListAdapter adapter;
    /**
     * Rows behind the current adapter; item clicks index into this list, so both places that load
     * data replace it together with the adapter.
     */
    private List<ContactLabels> contactList;
    private FrameLayout progressLayout;
    private ListView listView;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private int senderId;
    /**
     * Set false when the view is created and true in onDestroyView; background tasks check it
     * before touching views of a layout that is gone.
     */
    private boolean viewDestroyed;

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copied into a final local, so the background task searches the exact text present
            // when this change fired.
            final String text = searchEditText.getText().toString();
            if (text.length() != 0) {
                AsyncTask<Void, Void, List<ContactLabels>> asyncTask = new AsyncTask<Void, Void, List<ContactLabels>>() {
                    @Override
                    protected List<ContactLabels> doInBackground(Void... params) {
                        // Search hits are used only for their identifier and name; the numbers
                        // come from the full contact fetched by identifier below.
                        List<Contact> contactList1 = ContactUtils.ContactChangeNotifier.lookup.searchContacts(text, 0, false);
                        if (contactList1 != null) {
                            List<ContactLabels> list = new ArrayList<>();
                            for (int i = 0; i < contactList1.size(); i++) {
                                Contact contact = ZangiEngine.getInstance().getContactService().getContactByIdentifier(contactList1.get(i).getIdentifire());
                                List<ContactNumber> contactNumbers = contact.getContactNumbers();
                                // One row is produced per number, so a contact with two numbers
                                // yields two rows with the same name.
                                for (int j = 0; j < contactNumbers.size(); j++) {
                                    ContactLabels contactLabels = new ContactLabels();
                                    // Each row stores the name as home, the raw number as work,
                                    // and the number formatted with the default country code as
                                    // mobile; only mobile is used when inviting.
                                    contactLabels.setHome(contactList1.get(i).getName());
                                    contactLabels.setWork(contactNumbers.get(j).getNumber());
                                    String normalized = AppUtils.formatNumber(contactNumbers.get(j).getNumber(), AppUtils.getDefaultCountryCode(), false);
                                    contactLabels.setMobile(normalized);
                                    list.add(contactLabels);
                                }
                            }
                            return list;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<ContactLabels> contactLabelses) {
                        super.onPostExecute(contactLabelses);
                        // A null result, or a view destroyed while the search ran, leaves the
                        // displayed list unchanged.
                        if (contactLabelses == null || isViewDestroyed()) {
                            return;
                        }
                        contactList = contactLabelses;
                        adapter = new InviteContactListAdapter(getActivity(), contactLabelses);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                };

                asyncTask.executeOnExecutor(MainApplication.Companion.getExecutor());
            } else {
                // Empty text, including text cleared by the clear button, restores the full
                // contact list.
                loadContacts();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private void loadContacts() {
        // The progress layout shown here is hidden in onPostExecute before the null and destroyed
        // checks, so it never stays visible when a result is discarded.
        progressLayout.setVisibility(View.VISIBLE);
        AsyncTask<Void, Void, List<ContactLabels>> asyncTask = new AsyncTask<Void, Void, List<ContactLabels>>() {
            @Override
            protected List<ContactLabels> doInBackground(Void... params) {
                List<Contact> contactList1 = ZangiEngine.getInstance().getContactService().getAllContacts();
                if (contactList1 != null) {
                    List<ContactLabels> list = new ArrayList<>();
                    for (int i = 0; i < contactList1.size(); i++) {
                        for (int j = 0; j < contactList1.get(i).getContactNumbers().size(); j++) {
                            ContactLabels contactLabels = new ContactLabels();
                            contactLabels.setHome(contactList1.get(i).getName());
                            contactLabels.setWork(contactList1.get(i).getContactNumbers().get(j).getNumber());
                            String normalized = AppUtils.formatNumber(contactList1.get(i).getContactNumbers().get(j).getNumber(), AppUtils.getDefaultCountryCode(), false);
                            contactLabels.setMobile(normalized);
                            list.add(contactLabels);
                        }
                    }
                    return list;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ContactLabels> contactLabelses) {
                super.onPostExecute(contactLabelses);
                progressLayout.setVisibility(View.GONE);
                if (contactLabelses == null || isViewDestroyed()) {
                    return;
                }
                contactList = contactLabelses;
                adapter = new InviteContactListAdapter(getActivity(), contactLabelses);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        };

        asyncTask.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setViewDestroyed(false);
        View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        listView = (ListView) view.findViewById(R.id.listview);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        clearSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);
        searchEditText.addTextChangedListener(searchTextWatcher);
        // The pack id is sent as the invite's sender id, or 0 if no pack is stored.
        senderId = BaseZangiFragment.getPreferences().getInt(AppConstants.stickersGroupIdKey, 0);
        loadContacts();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose formatted mobile number is null show an error message instead of
                // sending an invite.
                if (contactList.get(position).getMobile() != null) {
                    sendInviteSms(contactList.get(position).getMobile(), senderId);
                } else {
                    showInfoMessage(R.string.invalid_number);
                }
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the text watcher, which reloads all contacts.
                searchEditText.setText("");
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is raised before the view is torn down, so tasks finishing later skip their UI
        // updates.
        setViewDestroyed(true);
        super.onDestroyView();
    }

    protected void sendInviteSms(String number, int senderId) {
        String userName = AppUtils.getUserNumber();
        // The payload is comma-joined: user 111, number 222 and pack 7 give "111,222,7".
        String toSend = userName + "," + number + "," + senderId;

        // The key is set before encrypt, and the ciphertext is read back through getEncryptedText
        // afterwards, so these three calls must stay in this order.
        AesCipherUtils.setKey("YOUR_16_BYTE_KEY");
        AesCipherUtils.encrypt(toSend);
        // make the encrypted text safe for use in a URL path
        String encriptString = AesCipherUtils.getEncryptedText().replace("+", "-").replace("/", "_");

        // The link is the application link base URL followed by "/i/" and the ciphertext.
        String userLink = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal()) + "/i/" + encriptString;
        // The link follows the invite message text after a single space.
        String smsText = String.format(getResources().getString(R.string.sticker_invite_message_text)) + " " + userLink;

        Logger.info("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + encriptString);
        Intent smsIntent;
        // On API 19 and later an smsto: URI is sent straight to the default SMS app, or to any
        // handler the system picks if no default is set. Older versions use the legacy mms-sms
        // type with the number in an address extra.
        if(Build.VERSION.SDK_INT >= 19) {
            final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            // Uri.encode escapes characters such as + so the number stays intact inside the URI.
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            smsIntent.putExtra("sms_body", smsText);
            if (defaultSmsPackageName != null) smsIntent.setPackage(defaultSmsPackageName);

        } else {
            smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", smsText);
        }

        // Any failure to start the SMS app, such as no app handling the intent, is logged and
        // otherwise ignored.
        try {
            startActivity(smsIntent);
        } catch (Exception ex) {
            Logger.infoWithThrowable(TAG, ex.getMessage(), ex);
        }
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    public void setViewDestroyed(boolean viewDestroyed) {
        this.viewDestroyed = viewDestroyed;
    }
}
