package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Privacy settings: whether others see this user online, and the blocked contacts. The choice is
 * stored as SHOW_ONLINE_STATUS, which the next registration and status update send to the server.
 */
public class PrivacySettingsFragment extends Fragment {

    private static final String SHOW_ONLINE_STATUS = "SHOW_ONLINE_STATUS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SwitchCompat onlineSwitch = new SwitchCompat(requireContext());
        onlineSwitch.setText(R.string.online);
        int padding = getResources().getDimensionPixelSize(R.dimen.conversation_avatar_size) / 3;
        onlineSwitch.setPadding(padding, padding, padding, padding);
        onlineSwitch.setChecked(BaseZangiFragment.getServiceHandler().getBooleanValue(SHOW_ONLINE_STATUS,
                BaseZangiFragment.getConfigurationService().getBoolean(SHOW_ONLINE_STATUS, true)));
        onlineSwitch.setOnCheckedChangeListener((button, checked) -> {
            BaseZangiFragment.getServiceHandler().putString(SHOW_ONLINE_STATUS, String.valueOf(checked));
            // Sends the new status at once when signed in; otherwise it goes with the next login.
            ZangiEngine.getInstance().getMessagingService().connect();
        });
        TextView blocked = new TextView(requireContext());
        blocked.setText(R.string.block_contact_header);
        blocked.setPadding(padding, padding, padding, padding);
        blocked.setOnClickListener(v -> BaseZangiFragment.getNavigator().openScreen(BlockContactsFragment.class));
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(onlineSwitch);
        rows.addView(blocked);
        return rows;
    }
}
