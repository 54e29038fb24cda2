/*
 * Builds two switches with one helper, so both look and store their values the same way. Each
 * reads its stored setting when the view is created and writes it again on every toggle.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Turns the VoIP blocking bypass and the low bandwidth mode on or off; both are stored settings
 * that the More tab reads when it is built.
 */
public class FunctionalitySwitcherFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(settingSwitch(R.string.bypass_voip_blocking_title, Constants.TURN_ON_VOIP_BLOCKING));
        column.addView(settingSwitch(R.string.low_bandwidch_mode_title, Constants.TURN_ON_LOW_BANDWIDTH_MODE));
        return column;
    }

    private SwitchCompat settingSwitch(int titleRes, String key) {
        SwitchCompat settingSwitch = new SwitchCompat(requireContext());
        settingSwitch.setText(titleRes);
        // One third of the avatar size, using integer division: 50px gives 16px of padding on each
        // side.
        int padding = getResources().getDimensionPixelSize(R.dimen.conversation_avatar_size) / 3;
        settingSwitch.setPadding(padding, padding, padding, padding);
        // Missing settings show as off.
        settingSwitch.setChecked(BaseZangiFragment.getServiceHandler().getBoolean(key, false));
        // The value is stored as the text "true" or "false" through putString, while the switch's
        // initial state is read back through getBoolean.
        settingSwitch.setOnCheckedChangeListener((button, checked) ->
                BaseZangiFragment.getServiceHandler().putString(key, String.valueOf(checked)));
        return settingSwitch;
    }
}
