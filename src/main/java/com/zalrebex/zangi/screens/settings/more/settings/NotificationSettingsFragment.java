/*
 * Shows and edits notification settings: sound, vibration, preview, quick chat and
 * join-notification toggles, plus a choice between the app's own sound and the phone default for
 * messages, groups and calls. onCreateView loads each switch from getServiceHandler() before
 * attaching its change listener, and wires each row so a tap flips its switch. The change
 * listeners write the value as a "true"/"false" string through PreferenceUtils, and the sound,
 * vibrate and quick chat ones also raise a change flag in the private NOTIFICATION preferences
 * file. The three *IsDefault fields mirror the stored sound-type keys so that tapping a sound-type
 * row opens its picker with the current choice. resetNotificationSettings pushes a fixed set of
 * values into both the switches and storage, and the join setting is also sent to the server in
 * the background.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.items.SoundTypeItem;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.AutoStartHelper;
import com.zalrebex.zangi.utils.DeviceInfo;
import com.zalrebex.zangi.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the base fragment for getServiceHandler() and getPreferences(), which supply the
 * stored values read while the view is built.
 */
public class NotificationSettingsFragment extends BaseZangiFragment {
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    /**
     * Mirrors the stored call sound-type value: true means the phone default sound, false means
     * the app's own. It starts true, matching the default that updateCallSoundText uses when the
     * key is absent.
     */
    private boolean callSoundIsDefault = true;
    private SwitchCompat callSoundSwitch;
    private TextView callSoundText;
    private SwitchCompat callVibrateSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat groupSoundSwitch;
    private TextView groupSoundText;
    private SwitchCompat groupVibrateSwitch;
    /**
     * Same meaning as callSoundIsDefault, for group chats. It starts false, but
     * updateGroupSoundText overwrites it before onCreateView returns.
     */
    private boolean groupSoundIsDefault;
    private SwitchCompat joinNotificationSwitch;
    private SwitchCompat messageSoundSwitch;
    private TextView messageSoundText;
    private SwitchCompat messageVibrateSwitch;
    private SwitchCompat showPreviewSwitch;
    /**
     * Same meaning as callSoundIsDefault, for one-to-one messages. updateMessageSoundText sets it
     * from storage while the view is built.
     */
    private boolean messageSoundIsDefault;
    private SwitchCompat quickDialogSwitch;
    /**
     * Fixed for each instance. When it is false, the join-notification row is hidden and its
     * switch gets neither a click nor a change listener.
     */
    private boolean joinNotificationEnabled = AppConstants.joinNotificationSupported;

    /**
     * Reads the call sound type and treats an absent key as the phone default. It caches the value
     * in callSoundIsDefault and shows the matching label, so it must run after onCreateView has
     * found callSoundText.
     */
    private void updateCallSoundText() {
        boolean isDefault = PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_SOUND_TYPE", true);
        this.callSoundIsDefault = isDefault;
        if (isDefault) {
            this.callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            this.callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Unlike the call variant, this reads through the engine's configuration service, while the
     * group picker reads through PreferenceUtils. An absent key shows the phone-default label.
     */
    private void updateGroupSoundText() {
        boolean isDefault = ZangiEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.elloapp.GROUP_SOUND_TYPE", true);
        this.groupSoundIsDefault = isDefault;
        if (isDefault) {
            this.groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            this.groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Message counterpart of updateGroupSoundText. It also reads through the configuration service
     * and falls back to the phone default.
     */
    private void updateMessageSoundText() {
        boolean isDefault = ZangiEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", true);
        this.messageSoundIsDefault = isDefault;
        if (isDefault) {
            this.messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            this.messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Builds a two-entry list in which the selected entry follows isDefault: true marks the
     * phone-default entry and false marks the app's sound. It then opens the picker for the
     * category named by key. Any key other than the three sound-type keys opens nothing.
     */
    private void showSoundTypeDialog(boolean isDefault, int title, String key) {
        String zangiSound = getString(R.string.zangi_sound_text);
        String zangiDefaultSound = getString(R.string.phone_default_sound_text);
        List<SoundTypeItem> soundTypItemlist = new ArrayList<>();
        if (isDefault) {
            soundTypItemlist.add(new SoundTypeItem(zangiSound, false));
            soundTypItemlist.add(new SoundTypeItem(zangiDefaultSound, true));
        } else {
            soundTypItemlist.add(new SoundTypeItem(zangiSound, true));
            soundTypItemlist.add(new SoundTypeItem(zangiDefaultSound, false));
        }
        switch (key) {
            case "com.zalrebex.elloapp.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(soundTypItemlist, title);
                break;
            case "com.zalrebex.elloapp.CALL_SOUND_TYPE":
                showCallSoundDialog(soundTypItemlist, title);
                break;
            case "com.zalrebex.elloapp.GROUP_SOUND_TYPE":
                showGroupSoundDialog(soundTypItemlist, title);
                break;
            default:
                break;
        }
    }

    /**
     * Row tap handler: it flips the switch and stores the new state. setChecked fires the change
     * listener attached in onCreateView whenever the state actually flips, so that listener runs
     * too. This means turning preview off here also turns quick chat off.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Flips the message sound switch. Its change listener then also raises the SMS change flag and
     * writes the same key again.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Flips the chat sound switch. Its change listener writes the same key, and no change flag is
     * raised for this setting.
     */
    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Flips message vibration. Through the switch's listener, this also raises the SMS change
     * flag.
     */
    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the picker using the cached messageSoundIsDefault. updateMessageSoundText keeps that
     * field in step with storage when the view is built, and the picker and reset keep it in step
     * afterwards.
     */
    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(messageSoundIsDefault, R.string.message_sound_text, "com.zalrebex.elloapp.MESSAGE_SOUND_TYPE");
        }
    };

    /**
     * Flips group sound. The switch's listener raises the group change flag and stores the value
     * again.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Flips group vibration. As with group sound, the listener raises the group change flag.
     */
    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the group sound-type picker with the cached groupSoundIsDefault.
     */
    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(groupSoundIsDefault, R.string.group_sound_text, "com.zalrebex.elloapp.GROUP_SOUND_TYPE");
        }
    };

    /**
     * Flips call sound. The switch's listener raises the call change flag.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Flips call vibration. The switch's listener raises the call change flag.
     */
    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the call sound-type picker with the cached callSoundIsDefault.
     */
    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(callSoundIsDefault, R.string.call_sound_text, "com.zalrebex.elloapp.CALL_SOUND_TYPE");
        }
    };

    /**
     * Flips quick chat, stores it, and tells the messaging service the setting changed, in both
     * directions. Turning it on also turns preview on through the switch's change listener.
     * Together with the preview listener, this keeps quick chat from staying on while preview is
     * off.
     */
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.setValue(AppConstants.quickChatEnableKey, String.valueOf(false));
                NotificationHelper.getInstance().getMessagingService().onQuickChatSettingChanged();
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.setValue(AppConstants.quickChatEnableKey, String.valueOf(true));
                NotificationHelper.getInstance().getMessagingService().onQuickChatSettingChanged();
            }
        }
    };

    /**
     * Flips the join switch and applies the new value. The switch's change listener, attached only
     * when join notifications are supported, also calls setJoinNotificationEnabled when the state
     * flips.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };

    /**
     * Asks for confirmation first. Only the confirm button leads to resetNotificationSettings.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogHelper.showConfirmDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text,
                    R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetNotificationSettings();
        }
    };

    /**
     * Does nothing, so cancelling leaves every setting as it was.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Restores fixed values. Preview, chat sound, and every sound and vibrate switch go on.
     * Message and group sound types become the app's own sound, the call sound type becomes the
     * phone default, quick chat goes off and join notifications go on. Where a switch actually
     * flips, its change listener also runs, so the matching change flags are raised along the way.
     */
    private void resetNotificationSettings() {
        chatSoundSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(true));

        showPreviewSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.SHOW_PREVIEW", String.valueOf(true));

        messageSoundSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND", String.valueOf(true));

        messageVibrateSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_VIBRATE", String.valueOf(true));

        // Sound-type settings have no switch. The cached field and the label are therefore set by
        // hand to stay in step with the stored false, which means the app's own sound.
        PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        messageSoundText.setText(R.string.titel_zangi);

        groupSoundSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND", String.valueOf(true));

        groupVibrateSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_VIBRATE", String.valueOf(true));

        PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);

        callSoundSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND", String.valueOf(true));

        callVibrateSwitch.setChecked(true);
        PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_VIBRATE", String.valueOf(true));

        // Unlike messages and groups, the call sound type resets to the phone default (true).
        PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefault = true;
        callSoundText.setText(R.string.phone_default_text);

        // Quick chat goes off after preview has been set on. Its listener changes preview only
        // when quick chat turns on, so preview stays on.
        quickDialogSwitch.setChecked(false);
        PreferenceUtils.setValue(AppConstants.quickChatEnableKey, String.valueOf(false));
        NotificationHelper.getInstance().getMessagingService().onQuickChatSettingChanged();

        joinNotificationSwitch.setChecked(true);
        // Called directly, so the stored join key and the server setting become enabled even when
        // the join row is hidden and its switch has no listener.
        setJoinNotificationEnabled(true);
    }

    /**
     * Raises the call sound/vibrate change flag in the private NOTIFICATION preferences file.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * Nothing in this class clears the flag. getContext() must be non-null, so the fragment has to
     * be attached.
     */
    private void notifyCallSoundChanged() {
        SharedPreferences pref = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Group counterpart of notifyCallSoundChanged, with its own flag key.
     */
    private void notifyGroupSoundChanged() {
        SharedPreferences pref = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Flag for message settings. Message sound, message vibrate, quick chat and the message
     * sound-type picker all raise it.
     */
    private void notifyMessageSoundChanged() {
        SharedPreferences pref = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Single-choice picker in which index 0 is the app's own sound and index 1 is the phone
     * default. Picking either row raises the call change flag, stores the choice, updates
     * callSoundIsDefault and the label, then dismisses. Tapping outside or pressing back closes it
     * without any change.
     */
    private void showCallSoundDialog(List<SoundTypeItem> soundTypeList, int title) {
        AlertDialog.Builder builder = AlertDialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] items = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        // Maps the stored value onto the item order above. For example, a stored true, or an
        // absent key, preselects index 1, the phone default, and false preselects index 0.
        int defItem = PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_SOUND_TYPE", true) ? 1 : 0;
        builder.setSingleChoiceItems(items, defItem, (dialog, item) -> {
            switch (item) {
                case 0:
                    // App's own sound
                    notifyCallSoundChanged();
                    PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND_TYPE", String.valueOf(false));
                    callSoundIsDefault = false;
                    callSoundText.setText(getString(R.string.titel_zangi));
                    break;
                // Covers index 1, the only other item, and stores true.
                default:
                    notifyCallSoundChanged();
                    PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND_TYPE", String.valueOf(true));
                    callSoundIsDefault = true;
                    callSoundText.setText(getString(R.string.phone_default_text));
                    break;
            }
            dialog.dismiss();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same choices and flow as the call picker, but for the group key and the group change flag.
     * The window keeps the builder's default width.
     */
    private void showGroupSoundDialog(List<SoundTypeItem> soundTypeList, int title) {
        AlertDialog.Builder builder = AlertDialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] items = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        // The preselected index is derived as in the call picker: a stored true or absent key
        // gives 1, and false gives 0.
        builder.setSingleChoiceItems(items, PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_SOUND_TYPE", true) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // App's own sound
                        notifyGroupSoundChanged();
                        PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND_TYPE", String.valueOf(false));
                        groupSoundIsDefault = false;
                        groupSoundText.setText(getString(R.string.titel_zangi));
                        break;
                    default:
                        notifyGroupSoundChanged();
                        PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND_TYPE", String.valueOf(true));
                        groupSoundIsDefault = true;
                        groupSoundText.setText(getString(R.string.phone_default_text));
                        break;
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Message picker. It follows the call picker exactly, including the width set after show(),
     * but uses the message key, field, label and the SMS change flag.
     */
    private void showMessageSoundDialog(List<SoundTypeItem> soundTypeList, int title) {
        AlertDialog.Builder builder = AlertDialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        CharSequence[] items = {getString(R.string.titel_zangi), getString(R.string.phone_default_text)};
        builder.setSingleChoiceItems(items, PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", true) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // App's own sound
                        notifyMessageSoundChanged();
                        PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
                        messageSoundIsDefault = false;
                        messageSoundText.setText(getString(R.string.titel_zangi));
                        break;
                    default:
                        notifyMessageSoundChanged();
                        PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", String.valueOf(true));
                        messageSoundIsDefault = true;
                        messageSoundText.setText(getString(R.string.phone_default_text));
                        break;
                }
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the choice locally first, then sends it to the server on the application's shared
     * executor, keeping the network call off the main thread. A failed request is only logged, and
     * the local value is not rolled back.
     */
    private void setJoinNotificationEnabled(final boolean isEnabled) {
        PreferenceUtils.setValue(AppConstants.joinPushKey, String.valueOf(isEnabled));

        AsyncTask<Void, Void, Void> an = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpServiceImpl.getInstance().setUserSettings(isEnabled);
                } catch (Exception e) {
                    // Only the exception message is logged, and the task still returns normally.
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        };
        an.executeOnExecutor(MainApplication.Companion.getExecutor());
    }


    /**
     * Builds the screen with the same steps for each toggle: attach the row's click listener, find
     * the switch, load its stored state (an absent key counts as on), then attach the change
     * listener. Because loading comes before the listener, the initial setChecked writes nothing
     * back and raises no flags. Sound-type labels are filled at the end, once all three TextViews
     * exist. The autostart prompt and the device-settings check run on each view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater
                .inflate(R.layout.notification_settings_layout, container, false);
        RelativeLayout showPreview = (RelativeLayout) view.findViewById(R.id.show_preview_layout);

        showPreview.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        showPreviewSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.SHOW_PREVIEW", true));
        // Turning preview off forces quick chat off, in both the switch and storage.
        // quickDialogSwitch is assigned further down, but nothing later in this method flips the
        // preview switch, so the listener first runs after the view is built.
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setValue("com.zalrebex.elloapp.SHOW_PREVIEW", String.valueOf(isChecked));
                if (!isChecked) {
                    // The quick chat switch's own listener also runs here. It raises the SMS
                    // change flag and stores false as well.
                    quickDialogSwitch.setChecked(isChecked);
                    PreferenceUtils.setValue(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                }

            }

        });

        RelativeLayout messageSound = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        messageSound.setOnClickListener(messageSoundClickListener);
        chatSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setValue("com.zalrebex.elloapp.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout chatInAppSounds = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);
        chatInAppSounds.setOnClickListener(chatSoundClickListener);
        messageSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Message sound, message vibrate and quick chat changes all raise the SMS change
                // flag before storing their value.
                notifyMessageSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_SOUND", String.valueOf(isChecked));
            }

        });
        RelativeLayout messageVibrate = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        messageVibrate.setOnClickListener(messageVibrateClickListener);
        messageVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyMessageSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout messageSoundType = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        messageSoundType.setOnClickListener(messageSoundTypeClickListener);
        messageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);


        RelativeLayout groupSound = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        groupSound.setOnClickListener(groupSoundClickListener);
        groupSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyGroupSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_SOUND", String.valueOf(isChecked));
            }

        });
        RelativeLayout groupVibrate = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        groupVibrate.setOnClickListener(groupVibrateClickListener);
        groupVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyGroupSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout groupSoundType = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        groupSoundType.setOnClickListener(groupSoundTypeClickListener);
        groupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);


        RelativeLayout callSound = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        callSound.setOnClickListener(callSoundClickListener);
        callSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyCallSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_SOUND", String.valueOf(isChecked));
            }

        });
        RelativeLayout callVibrate = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        callVibrate.setOnClickListener(callVibrateClickListener);
        callVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getServiceHandler().getBoolean("com.zalrebex.elloapp.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyCallSoundChanged();
                PreferenceUtils.setValue("com.zalrebex.elloapp.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });
        RelativeLayout callSoundType = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        callSoundType.setOnClickListener(callSoundTypeClickListener);
        callSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);

        RelativeLayout showQuickDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        showQuickDialog.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // Two-level default. The service handler's value is used if present. Otherwise
        // getPreferences() is consulted, and false is used when neither has the key.
        quickDialogSwitch.setChecked(getServiceHandler().getBoolean(AppConstants.quickChatEnableKey, getPreferences().getBoolean(AppConstants.quickChatEnableKey, false)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning quick chat on forces preview on, and preview's listener stores that.
                // Turning quick chat off leaves preview alone.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                notifyMessageSoundChanged();
                PreferenceUtils.setValue(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
            }

        });
        RelativeLayout showJuinNotification = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        UiUtils.setupTextView((TextView) view.findViewById(R.id.juin_notification_textview));
        // Inside this branch joinNotificationEnabled is true. That makes it the default passed to
        // getBoolean, so an absent key shows the switch on.
        if (joinNotificationEnabled) {
            showJuinNotification.setVisibility(View.VISIBLE);
            joinNotificationSwitch.setChecked(getServiceHandler().getBoolean(AppConstants.joinPushKey, joinNotificationEnabled));
            showJuinNotification.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setJoinNotificationEnabled(isChecked);
                }
            });
        } else {
            // A hidden row gets no listeners, so this screen can change the join setting only
            // through reset.
            showJuinNotification.setVisibility(View.GONE);
        }


        RelativeLayout reset = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        reset.setOnClickListener(resetClickListener);
        // Runs after all three label TextViews are found. These calls also set the *IsDefault
        // fields that the sound-type rows pass to their pickers.
        updateCallSoundText();
        updateMessageSoundText();
        updateGroupSoundText();
        // Both take the hosting activity, so this relies on the fragment being attached while its
        // view is created.
        AutoStartHelper.Companion.getInstance().showAutostartDialog(getActivity());
        DeviceInfo.checkDeviceSettings(getActivity());

        return view;
    }
}
