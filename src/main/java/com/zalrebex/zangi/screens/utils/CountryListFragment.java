/*
 * Shows every country from the common storage service in a one-column RecyclerView built in code,
 * with this fragment as the adapter's selection listener. A tap looks up the CountryInfo by its
 * position, saves its ISO code in preferences and, when an activity is attached, finishes that
 * activity with RESULT_OK and the country as an extra.
 */
package com.zalrebex.zangi.screens.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.CountryListAdapter;
import com.zalrebex.zangi.core.api.ContactStore;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The country list opened from registration. Picking a country stores it as the active one and
 * returns it to the caller under "com.zalrebex.elloapp.active_country_new".
 */
public class CountryListFragment extends BaseZangiFragment implements CountryListAdapter.OnCountrySelectListener {

    private CountryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContactStore store = MainApplication.Companion.getCommonStorageService();
        // When the storage service or its list is null, the screen shows an empty list rather than
        // failing.
        List<CountryInfo> countries = store != null ? store.getAllContacts() : null;
        adapter = new CountryListAdapter(countries != null ? countries : new ArrayList<>());
        adapter.setOnCountrySelectListener(this);
        RecyclerView list = new RecyclerView(getMainContext());
        list.setLayoutManager(new LinearLayoutManager(getMainContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onCountrySelected(int position) {
        CountryInfo country = adapter.getCountry(position);
        // This is saved before the activity check, so the choice is kept even when no activity is
        // attached to receive the result.
        getPreferences().setString("ACTIVE_COUNTRY_ISO", country.getIso());
        Activity activity = getActivity();
        if (activity != null) {
            Intent result = new Intent();
            result.putExtra("com.zalrebex.elloapp.active_country_new", country);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }
}
