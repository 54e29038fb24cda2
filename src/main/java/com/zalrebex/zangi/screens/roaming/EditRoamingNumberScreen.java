package com.zalrebex.zangi.screens.roaming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Edits a roaming number. RoamingNumbersFragment hands the country's ISO code ("putCountry"), the number
 * without its dialing code ("putNumber") and the active flag ("isActive") over in preferences.
 */
public class EditRoamingNumberScreen extends AddRoamingNumberScreen {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String country = getPreferences().getString("putCountry", "");
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equals(country)) {
                countrySpinner.setSelection(i);
                break;
            }
        }
        numberEdit.setText(getPreferences().getString("putNumber", ""));
        return view;
    }

    @Override
    protected boolean isActiveNumber() {
        return getPreferences().getBoolean("isActive", false);
    }
}
