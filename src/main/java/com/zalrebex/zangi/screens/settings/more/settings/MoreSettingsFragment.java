/*
 * Builds the general settings screen. Its rows open sub-screens through the navigator (low data
 * usage, privacy, and language when enabled), the chat background picker behind a permission
 * request, and the font scale dialog. It also holds switches for quick chat and left/right layout.
 * Each switch is loaded from its store in onCreateView; a row tap flips it and writes, and the
 * switch's checked-change listener writes again because setChecked fires it. The bypass-VoIP
 * option keeps a cached flag read in the constructor, and when the option is not shown a stored
 * true is reset to false.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;

import java.util.ArrayList;

public class MoreSettingsFragment extends BaseZangiFragment {
    private static final String TAG = MoreSettingsFragment.class.getCanonicalName();

    private SwitchCompat bypassVoipSwitch;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;

    /**
     * Controls whether the bypass row is shown; when false, onCreateView also clears a stored
     * true.
     */
    private boolean bypassVoipVisible = false;
    /**
     * Cached copy of the stored bypass flag, loaded in the constructor and kept in step by
     * setBypassVoipEnabled.
     */
    private boolean bypassVoipEnabled = false;

    public MoreSettingsFragment() {
        onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.MORE_T);

        // Read once at construction, so a change stored elsewhere afterwards is not seen by
        // getBypassVoipEnabled.
        this.bypassVoipEnabled = getServiceHandler().getBooleanValue(AppConstants.voipBlockingResourceUri, false);
    }

    private void startChooseBackground() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
        startActivity(intent);
    }

    private void requestBackgroundPermission(View view) {
        // The picker opens either on a true return from the helper or later when the callback
        // reports granted; a denial does nothing.
        boolean immediate = PermissionHelper.requestPermissions(
                getActivity(),
                1007,
                true,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(ArrayList<Pair<String, Boolean>> results, boolean granted) {
                        if (granted) {
                            startChooseBackground();
                        }
                    }
                }
        );
        if (immediate) {
            startChooseBackground();
        }
    }

    public boolean getBypassVoipEnabled() {
        return this.bypassVoipEnabled;
    }

    public void setBypassVoipEnabled(boolean enabled) {
        // Stored as the string "true" or "false" under the same key the constructor reads as a
        // boolean. The field is updated after the write so the getter matches the store.
        getServiceHandler().putString(AppConstants.voipBlockingResourceUri, String.valueOf(enabled));
        this.bypassVoipEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        RelativeLayout privacy = (RelativeLayout) view.findViewById(R.id.privace_settings_layout);
        RelativeLayout data = (RelativeLayout) view.findViewById(R.id.low_bandwidch_container);

        RelativeLayout bypassVoip = (RelativeLayout) view.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat) view.findViewById(R.id.bypass_voip_blocking_switch);

        if (bypassVoipVisible) {
            bypassVoipSwitch.setChecked(getBypassVoipEnabled());
            bypassVoip.setVisibility(View.VISIBLE);
        } else {
            // Option hidden: clear a previously stored enabled state
            if (getBypassVoipEnabled()) {
                // This writes only when the cached flag is true, so an already-false hidden option
                // causes no store write.
                setBypassVoipEnabled(false);
            }
            bypassVoip.setVisibility(View.GONE);
        }

        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(LowDataUsageFragment.class);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavigator().openScreen(PrivacySettingsFragment.class);
            }
        });

        RelativeLayout chatBackground = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout showQuickDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchLeftRightLayout = (RelativeLayout) view.findViewById(R.id.switch_left_right);

        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) view.findViewById(R.id.check_switch_left_right);

        chatBackground.setOnClickListener(view0 -> requestBackgroundPermission(view0));
        leftRightSwitch.setChecked(RtlUtils.INSTANCE.isSwitchToLeft());
        // The service handler is read first, with the preferences value passed as its default.
        quickDialogSwitch.setChecked(getServiceHandler().getBooleanValue(AppConstants.quickChatEnableKey, getPreferences().getBoolean(AppConstants.quickChatEnableKey, false)));

        showQuickDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the chat settings screen, this writes quick chat to the service handler,
                // the same store its checked listener uses. The messaging service is told to
                // update only after the write.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getServiceHandler().putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                    NotificationHelper.getInstance().getMessagingService().updateQuickChatState();

                } else {
                    quickDialogSwitch.setChecked(true);
                    getServiceHandler().putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                    NotificationHelper.getInstance().getMessagingService().updateQuickChatState();

                }
            }
        });

        switchLeftRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the layout switch and passes the new side to RtlUtils.
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    RtlUtils.INSTANCE.setSwitchToLeft(false);

                } else {
                    leftRightSwitch.setChecked(true);
                    RtlUtils.INSTANCE.setSwitchToLeft(true);
                }
            }
        });

        // Registered after the initial setChecked calls, so loading state writes nothing back.
        // Later setChecked calls from row taps repeat the write here.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getServiceHandler().putString(AppConstants.quickChatEnableKey, String.valueOf(b));
            }
        });

        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                RtlUtils.INSTANCE.setSwitchToLeft(b);
            }
        });

        View languageLayout = view.findViewById(R.id.language_layout);
        // The language row is shown and clickable only when the flag is set; otherwise it is
        // hidden with no listener.
        if (AppConstants.isLanguageSelectionEnabled) {
            languageLayout.setVisibility(View.VISIBLE);
            languageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getNavigator().openScreen(LanguageChooserFragment.class);
                }
            });
        } else {
            languageLayout.setVisibility(View.GONE);
        }


        // The font scale row opens showFontScaleDialog, the same call the chat settings screen
        // makes.
        View fontScalePref = view.findViewById(R.id.font_scale_size);
        fontScalePref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontScaleDialog();
            }
        });
        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
    }
}
