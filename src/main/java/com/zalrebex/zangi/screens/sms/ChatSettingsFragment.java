/*
 * Shows the MoreSettingsFragment screen titled with action_settings. onCreateView builds the view
 * in the superclass, then sets the title if the host's support action bar exists; the cast
 * requires an AppCompatActivity host. onViewCreated only delegates.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment;

public class ChatSettingsFragment extends MoreSettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
