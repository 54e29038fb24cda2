/*
 * Builds a host field and a save button. The field starts with the value stored under RTMP_HOST in
 * the configuration service, or with ZangiWrapper's URL for ApiEndpoint.SERVER when none is
 * stored. Saving writes the trimmed text under the same key and finishes the activity.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Shows and edits the media server host that the More tab lists (RTMP_HOST_v330).
 */
public class ServerSettingsFragment extends Fragment {

    /**
     * Hosts already saved are found only while this key text stays the same.
     */
    private static final String RTMP_HOST = "RTMP_HOST_v330.com.beint.zangi.core.c.b";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        EditText hostField = new EditText(requireContext());
        hostField.setHint(R.string.host);
        hostField.setText(BaseZangiFragment.getConfigurationService().getString(RTMP_HOST, ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal())));
        Button saveButton = new Button(requireContext());
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(v -> {
            // Stored as typed after trimming, even when empty; nothing checks that it is a valid
            // host.
            BaseZangiFragment.getConfigurationService().putString(RTMP_HOST, hostField.getText().toString().trim(), true);
            requireActivity().finish();
        });
        column.addView(hostField);
        column.addView(saveButton);
        return column;
    }
}
