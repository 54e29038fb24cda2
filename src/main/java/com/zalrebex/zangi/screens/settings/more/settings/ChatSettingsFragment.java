/*
 * Builds the chat settings screen. onCreateView inflates the layout, loads each option's stored
 * value into its switch and wires two ways to change it. A row tap runs a toggle method that flips
 * the switch and writes the new value. The switch's own checked-change listener writes whatever
 * state the switch reaches, and because setChecked fires that listener, a row tap writes through
 * both. Values live in several stores: PreferenceUtils, the service handler, RtlUtils, the
 * engine's configuration service and a private shared-preferences file for GIF autoplay. The
 * background row passes a permission request before the background picker opens.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;

import java.util.ArrayList;

public class ChatSettingsFragment extends BaseZangiFragment {

    private static final String TAG = ChatSettingsFragment.class.getCanonicalName();

    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat autosaveSwitch;
    private SwitchCompat chatSoundsSwitch;
    private SwitchCompat gifAutoPlaySwitch;
    /**
     * Editor on the GIF_SHARED_PREFERENCES_KEY file. It is assigned in onCreateView only when
     * AppConstants.isGifAutoplayEnabled is set, and setGifAutoplay's callers are registered only
     * in that same branch, so it is set whenever they run.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Same preferences file, read only for the initial autoplay state, which defaults to true when
     * nothing is stored.
     */
    private SharedPreferences prefs;

    public ChatSettingsFragment() {
        onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    /**
     * Row-tap handler: it inverts the GIF switch's current state (checked becomes false, unchecked
     * becomes true) and persists the result through setGifAutoplay.
     */
    private void toggleGifAutoplay(View view) {
        if (gifAutoPlaySwitch.isChecked()) {
            setGifAutoplay(false);
        } else {
            setGifAutoplay(true);
        }
    }

    private void startChooseBackground() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
        startActivity(intent);
    }

    /**
     * Updates the switch and the stored flag together; apply() changes the in-memory value at once
     * and writes to disk asynchronously.
     */
    private void setGifAutoplay(Boolean enabled) {
        gifAutoPlaySwitch.setChecked(enabled);
        prefsEditor.putBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", enabled);
        prefsEditor.apply();
    }

    /**
     * Permission callback: it opens the picker only when the helper reports granted, and a denial
     * leaves the screen as it is.
     */
    private void onPermissionResult(ArrayList<Pair<String, Boolean>> results, boolean granted) {
        if (granted) startChooseBackground();
    }

    private void requestBackgroundPermission(View view) {
        // A true return opens the picker right here; otherwise opening waits for
        // onPermissionResult.
        boolean immediate = PermissionHelper.requestPermissions(
                getActivity(), 1007,
                true, (list, z) -> onPermissionResult(list, z)
        );
        if (immediate) startChooseBackground();
    }

    /**
     * Click listener on the GIF switch itself. A click toggles a switch before onClick runs, so
     * isChecked is already the new state and is only persisted here.
     */
    private void onGifAutoplayCheckChanged(View view) {
        setGifAutoplay(gifAutoPlaySwitch.isChecked());
    }

    /**
     * Flips the quick-chat switch and writes the new value as the string "true" or "false". It
     * then asks the messaging service to update quick-chat state, so the update comes after the
     * stored value changes.
     */
    private void toggleQuickDialog(View view) {
        if (quickDialogSwitch.isChecked()) {
            quickDialogSwitch.setChecked(false);
            PreferenceUtils.writeString(AppConstants.quickChatEnableKey, String.valueOf(false));
            NotificationHelper.getInstance().getMessagingService().updateQuickChatState();
        } else {
            quickDialogSwitch.setChecked(true);
            PreferenceUtils.writeString(AppConstants.quickChatEnableKey, String.valueOf(true));
            NotificationHelper.getInstance().getMessagingService().updateQuickChatState();
        }
    }

    /**
     * Flips the left/right switch and hands the new value to RtlUtils; setChecked also fires the
     * listener from onCreateView, which passes the same value to RtlUtils again.
     */
    private void toggleLeftRight(View view) {
        if (leftRightSwitch.isChecked()) {
            leftRightSwitch.setChecked(false);
            RtlUtils.INSTANCE.setSwitchToLeft(false);
        } else {
            leftRightSwitch.setChecked(true);
            RtlUtils.INSTANCE.setSwitchToLeft(true);
        }
    }

    /**
     * Same pattern for autosave, stored as a boolean under AUSTOSAVE_SETTINGS in the engine's
     * configuration service.
     */
    private void toggleAutosaveToGallery(View view) {
        if (autosaveSwitch.isChecked()) {
            autosaveSwitch.setChecked(false);
            ZangiEngine.getInstance().getConfigurationService().setBoolean("AUSTOSAVE_SETTINGS", false);
        } else {
            autosaveSwitch.setChecked(true);
            ZangiEngine.getInstance().getConfigurationService().setBoolean("AUSTOSAVE_SETTINGS", true);
        }
    }

    /**
     * Chat sounds are stored as the string "true" or "false" through PreferenceUtils, the same key
     * and form the switch listener below writes.
     */
    private void toggleChatSounds(View view) {
        if (chatSoundsSwitch.isChecked()) {
            chatSoundsSwitch.setChecked(false);
            PreferenceUtils.writeString("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(false));
        } else {
            chatSoundsSwitch.setChecked(true);
            PreferenceUtils.writeString("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_settings_fragment, container, false);

        RelativeLayout changeFontSize = (RelativeLayout) view.findViewById(R.id.change_font_size);
        changeFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontScaleDialog();
            }
        });

        RelativeLayout mediaLayout = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout personalLayout = (RelativeLayout) view.findViewById(R.id.chat_personal);
        RelativeLayout showQuickDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        showQuickDialogLayout.setVisibility(View.GONE);
        RelativeLayout switchLeftRightLayout = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        RelativeLayout autoSafeToGalleryLayout = (RelativeLayout) view.findViewById(R.id.autosave_to_gallery_layout);
        RelativeLayout chatInAppSounds = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds_chat_settings);
        chatSoundsSwitch = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds_chat_settings);

        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) view.findViewById(R.id.check_switch_left_right);
        autosaveSwitch = (SwitchCompat) view.findViewById(R.id.check_switch_save_to_gallery);

        // The background row must pass the permission request before the picker opens.
        mediaLayout.setOnClickListener(gallery -> requestBackgroundPermission(gallery));

        if (AppConstants.isPersonalChatEnabled) {
            personalLayout.setVisibility(View.VISIBLE);
            personalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View el) {
                    Profile profile = NotificationHelper.getInstance().getContactService().getMyProfile();
                    // With no profile of its own yet, the tap does nothing.
                    if (profile == null) {
                        return;
                    }

                    // Opens a chat on the user's own profile key, then finishes the host only when
                    // it is a BaseFragmentActivity, so other hosts stay open.
                    startCallOrChat(profile.getKey(), false);
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            personalLayout.setVisibility(View.GONE);
        }

        PreferenceUtils.readBoolean(AppConstants.quickChatEnableKey, false);

        // Initial states come from the stores the toggles write, and each falls back to false when
        // nothing is stored.
        autosaveSwitch.setChecked(ZangiEngine.getInstance().getConfigurationService().getBoolean("AUSTOSAVE_SETTINGS", false));
        leftRightSwitch.setChecked(RtlUtils.INSTANCE.isSwitchToLeft());
        // The service handler is read first, with the preferences value passed as its default, so
        // quick chat and chat sounds each combine two stores.
        quickDialogSwitch.setChecked(getServiceHandler().getBooleanValue(AppConstants.quickChatEnableKey, getPreferences().getBoolean(AppConstants.quickChatEnableKey, false)));
        chatSoundsSwitch.setChecked(getServiceHandler().getBooleanValue("com.zalrebex.elloapp.CHAT_SOUND", getPreferences().getBoolean("com.zalrebex.elloapp.CHAT_SOUND", false)));

        RelativeLayout gifsAutoPlayRelativeLayout = (RelativeLayout) view.findViewById(R.id.gifs_autoPlay);
        gifAutoPlaySwitch = (SwitchCompat) view.findViewById(R.id.check_box_for_gifs);

        // GIF autoplay lives in its own private preferences file and, unlike the other options,
        // defaults to true.
        if (AppConstants.isGifAutoplayEnabled) {
            gifsAutoPlayRelativeLayout.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferencesOut = getActivity()
                    .getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
            this.prefsEditor = sharedPreferencesOut.edit();
            prefs = getActivity().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
            boolean autoplay = prefs.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
            gifAutoPlaySwitch.setChecked(autoplay);
            // A direct tap uses a click listener rather than a checked-change listener, so
            // setChecked from toggleGifAutoplay does not write a second time.
            gifAutoPlaySwitch.setOnClickListener(rlgif -> onGifAutoplayCheckChanged(rlgif));
        } else {
            gifsAutoPlayRelativeLayout.setVisibility(View.GONE);
        }

        // The GIF row below is wired only under the same flag, since prefsEditor exists only then.
        showQuickDialogLayout.setOnClickListener(sw1 -> toggleQuickDialog(sw1));
        switchLeftRightLayout.setOnClickListener(sw2 -> toggleLeftRight(sw2));
        autoSafeToGalleryLayout.setOnClickListener(sw3 -> toggleAutosaveToGallery(sw3));
        chatInAppSounds.setOnClickListener(sw4 -> toggleChatSounds(sw4));

        if (AppConstants.isGifAutoplayEnabled)
            gifsAutoPlayRelativeLayout.setOnClickListener(sw5 -> toggleGifAutoplay(sw5));

        // These listeners are registered after the initial setChecked calls, so loading state
        // writes nothing back. Later direct taps and setChecked calls from the toggles do reach
        // them.
        chatSoundsSwitch.setOnCheckedChangeListener((cmp, b) ->
                PreferenceUtils.writeString("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(b))
        );

        // Unlike toggleQuickDialog, which writes through PreferenceUtils, this listener writes to
        // the service handler, the store read first at load time.
        quickDialogSwitch.setOnCheckedChangeListener((ld, b) ->
                getServiceHandler().putString(AppConstants.quickChatEnableKey, String.valueOf(b))
        );

        leftRightSwitch.setOnCheckedChangeListener((sm, b) ->
                RtlUtils.INSTANCE.setSwitchToLeft(b)
        );

        autosaveSwitch.setOnCheckedChangeListener((s, b) ->
                ZangiEngine.getInstance().getConfigurationService().setBoolean("AUSTOSAVE_SETTINGS", b)
        );

        return view;
    }
}
