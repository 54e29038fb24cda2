/*
 * Builds a form in code: a country spinner, a phone field and a save button. Saving checks the
 * input, turns a key/value map into a ZangiRoamingNumber with Jackson, sends it on the app
 * executor, and closes the activity on success or shows an error. Spinner positions index straight
 * into countries, so the list and the spinner labels must stay in the same order. Subclasses use
 * countries, countrySpinner and numberEdit after super.onCreateView and override isActiveNumber to
 * set the active flag.
 */
package com.zalrebex.zangi.screens.roaming;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.ContactStore;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a roaming number: a country and the local number there. The number is stored on the
 * server with the country's dialing code in front, e.g. 374 and "91123456" give "37491123456".
 */
public class AddRoamingNumberScreen extends BaseZangiFragment {

    private static final String TAG = AddRoamingNumberScreen.class.getCanonicalName();

    /**
     * Spinner position i shows countries.get(i), because the labels are built from this list in
     * order; save relies on that match.
     */
    protected final List<CountryInfo> countries = new ArrayList<>();
    protected Spinner countrySpinner;
    protected EditText numberEdit;
    private Button saveButton;

    public AddRoamingNumberScreen() {
        onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.ROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = UiHelper.dpToPxInt(16);
        root.setPadding(padding, padding, padding, padding);

        // If the store or its list is null, countries stays empty, the spinner reports position -1
        // (INVALID_POSITION), and every save stops at the check in save with invalid_number.
        ContactStore store = MainApplication.Companion.getCommonStorageService();
        if (store != null && store.getAllContacts() != null) {
            countries.addAll(store.getAllContacts());
        }
        List<String> names = new ArrayList<>();
        for (CountryInfo country : countries) {
            // Label format: a name "France" with code 33 shows as "France (+33)".
            names.add(country.getName() + " (+" + country.getCountryCode() + ")");
        }
        countrySpinner = new Spinner(getActivity());
        countrySpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        root.addView(countrySpinner);

        numberEdit = new EditText(getActivity());
        // The phone input type only picks the keypad; save trims the text but keeps any other
        // characters as typed.
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        numberEdit.setHint(R.string.enter_phone_number);
        root.addView(numberEdit);

        saveButton = new Button(getActivity());
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(view -> save());
        root.addView(saveButton);
        return root;
    }

    /**
     * Whether the saved number is the active roaming number; a new one starts inactive.
     */
    protected boolean isActiveNumber() {
        return false;
    }

    private void save() {
        int position = countrySpinner.getSelectedItemPosition();
        String number = numberEdit.getText().toString().trim();
        // Covers an empty spinner, a position outside the list and a blank or all-space number;
        // all show the same message.
        if (position < 0 || position >= countries.size() || TextUtils.isEmpty(number)) {
            showInfoMessage(R.string.invalid_number);
            return;
        }
        CountryInfo country = countries.get(position);
        Map<String, Object> values = new HashMap<>();
        // The field named countryName gets the ISO code, which is also what
        // EditRoamingNumberScreen matches the spinner against.
        values.put("countryName", country.getIso());
        // Plain string joining with no plus sign or separator: code 33 and "612345678" give
        // "33612345678".
        values.put("roamingNumber", country.getCountryCode() + number);
        values.put("active", isActiveNumber());
        // convertValue runs on the main thread, outside the try in doInBackground, so a mapping
        // failure here is not caught by that handler.
        final ZangiRoamingNumber roamingNumber = new ObjectMapper().convertValue(values, ZangiRoamingNumber.class);
        // Disabled until onPostExecute runs, so a second tap cannot send the same number twice
        // while a request is pending.
        saveButton.setEnabled(false);
        // Runs on the app's shared executor through executeOnExecutor rather than AsyncTask's
        // default serial executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ServiceResult<String> result = HttpServiceImpl.getInstance().editRoamingNumberIso(roamingNumber, false);
                    // A null result, a result that is not OK and any exception (after logging) all
                    // count as failure.
                    return result != null && result.isOk();
                } catch (Exception e) {
                    Logger.errorWithThrowable(TAG, e.getMessage(), e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // onPostExecute runs on the main thread; once the fragment is detached there is no
                // activity, so it returns before touching the button or showing a message.
                if (getActivity() == null) {
                    return;
                }
                saveButton.setEnabled(true);
                if (ok) {
                    // Closing the host activity ends this screen. On failure the form stays as it
                    // is, so the user can edit and retry.
                    getActivity().finish();
                } else {
                    showInfoMessage(R.string.error_roaming);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }
}
