package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.api.AccountApi;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.api.MessageService;
import com.zalrebex.zangi.core.api.ProfileManager;
import com.zalrebex.zangi.core.api.RecentService;
import com.zalrebex.zangi.core.api.SettingsStore;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.ZangiNetworkService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.managers2.ScreenNavigator;
import com.zalrebex.zangi.managers2.VoiceMessageController;
import com.zalrebex.zangi.screens.register.LoginActivity;
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity;
import com.zalrebex.zangi.screens.register.RegistrationCallbacks;
import com.zalrebex.zangi.screens.register.RegistrationFlowCallbacks;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base of the app's fragments: reaches the engine's services, shows toasts and alerts, and
 * records which screen is on top.
 */
public class BaseZangiFragment extends Fragment {

    public enum ScreenType {
        ABOUT_T, BALANCE_FRAGMENT, DIALER_T, GROUP_CALL, IN_CALL, MORE_T, MULTISELECT_LIST,
        OUTGOING_CALL, ROAMING, SCREEN_BUSY, SHARED_MEDIA_FRAGMENT, STICKERS_PREVIEW, STICKER_SHARE,
        TAB_CONTACTS, TAB_INFO_T, TAB_RECENT_T, TAB_SMS_T, VIDEO_CALL, ZNAGI_MESSAGE_DIALOG
    }

    public enum StatusBarMode {
        STATUS_BAR_TOP, STATUS_BAR_BOTTOM
    }

    public static ScreenNavigator navigator = ZangiEngine.getInstance().getScreenService();
    public static SettingsStore preferences = ZangiEngine.getInstance().getConfigurationService();
    public static Toast lastToast;

    private static WeakReference<BaseZangiFragment> baseFragment = new WeakReference<>(null);

    protected final ChatDatabase serviceHandler = getServiceHandler();
    protected final AccountApi contactsStore = getContactsStore();
    protected final RegistrationService registrationManager = getRegistrationManager();

    private ScreenType currentScreen;
    private String screenTag;
    private boolean destroyed;
    private StatusBarMode statusBarMode = StatusBarMode.STATUS_BAR_TOP;

    // The engine's services, reached the same way from every screen

    public static ChatDatabase getServiceHandler() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public static ChatDatabase getStorageService() {
        return getServiceHandler();
    }

    public static ChatDatabase getContactService() {
        return getServiceHandler();
    }

    public static SettingsStore getPreferences() {
        return preferences;
    }

    public static SettingsStore getConfigurationService() {
        return preferences;
    }

    public static ScreenNavigator getNavigator() {
        return navigator;
    }

    public static ScreenNavigator getScreenService() {
        return navigator;
    }

    public static VoiceMessageController getCallScreenState() {
        return ZangiEngine.getInstance().getAudioRecorder();
    }

    public static AccountApi getContactsStore() {
        return ZangiEngine.getInstance().getContactsStore();
    }

    public static RecentService getRecentService() {
        return RecentServiceImpl.getInstance();
    }

    public static RegistrationService getRegistrationManager() {
        return RegistrationService.INSTANCE;
    }

    /** The fragment that was last resumed, or null once it is gone. */
    public static BaseZangiFragment getBaseFragment() {
        return baseFragment.get();
    }

    // Toasts: a new one replaces the one still showing

    public static void showCustomToastRes(Context context, int resId) {
        if (context == null) return;
        showCustomToastText(context, context.getString(resId));
    }

    public static void showCustomToastText(Context context, String text) {
        if (context == null || text == null) return;
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    /** Opens the system share sheet with the app's invitation text. */
    public static void shareAppInvitation(Context context, String link) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invitation_from_deep_link_2, link));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.invite));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * After sign-up: invite contacts by SMS with the deep link, share the link elsewhere, or skip.
     * Each choice ends on the registration host's next screen.
     */
    public static void showInviteDialog(Activity activity, RegistrationCallbacks listener, String link, RegistrationFlowCallbacks navigator) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_invite_to_zangi)
                .setMessage(activity.getString(R.string.invitation_from_deep_link_2, link))
                .setPositiveButton(R.string.send_invitation, (dialog, which) -> {
                    if (activity instanceof LoginViaNikeNameActivity) {
                        ((LoginViaNikeNameActivity) activity).goToInviteContactsScreen(link);
                    } else if (activity instanceof LoginActivity) {
                        ((LoginActivity) activity).goToInviteContactsScreen(link);
                    }
                })
                .setNeutralButton(R.string.send_invitation_more, (dialog, which) -> shareAppInvitation(activity, link))
                .setNegativeButton(R.string.skip, (dialog, which) -> {
                    if (navigator != null) {
                        navigator.showScreen(LoginViaNikeNameActivity.Screen.FINISH_ACTIVITY_WITH_RESULT);
                    } else if (listener != null) {
                        listener.showScreen(LoginActivity.ScreenEnum.FINISH_ACTIVITY_WITH_RESULT);
                    }
                })
                .show();
    }

    public static void enableShareActivity(Activity activity) {
        shareAppInvitation(activity, "");
    }

    // Screen state

    public void setCurrentScreen(ScreenType screenType) {
        currentScreen = screenType;
    }

    public void setScreenType(ScreenType screenType) {
        setCurrentScreen(screenType);
    }

    public ScreenType getCurrentScreen() {
        return currentScreen;
    }

    public void setStatusBarMode(StatusBarMode mode) {
        statusBarMode = mode;
    }

    public StatusBarMode getStatusBarMode() {
        return statusBarMode;
    }

    @Override
    public void onResume() {
        super.onResume();
        baseFragment = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        if (baseFragment.get() == this) {
            baseFragment = new WeakReference<>(null);
        }
        destroyed = true;
        super.onDestroy();
    }

    /** True once the fragment has been destroyed. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public ZangiEngine getEngine() {
        return ZangiEngine.getInstance();
    }

    /** State the calling activity reads back when it rebuilds its screen. */
    public android.os.Bundle getActivityArgs2() {
        return getEngine().getScreenService().getSavedState();
    }

    /** The sticker store: buckets, their icons and avatars. */
    public com.zalrebex.zangi.core.services.impl.StickerManager getChatManager() {
        return com.zalrebex.zangi.core.services.impl.StickerManager.getInstance();
    }

    /** Tells the screens that show recents that some were deleted here; the tag names the screen. */
    public void notifyRecentsDeleted(String tag) {
        Logger.info(tag, "recents deleted");
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_LIST, null);
    }

    /**
     * Asks Android to leave the app out of battery optimization, so calls keep working in the
     * background, then goes on with what the listener does.
     */
    public void requestBatteryOptimizationWhitelist(OnCompleteListener listener) {
        Context context = getContext();
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Logger.error(getClass().getSimpleName(), e.getMessage());
                }
            }
        }
        listener.onComplete();
    }

    public ProfileManager getZangiProfileService() {
        return ZangiEngine.getInstance().getProfileService();
    }

    public MessageService getMessageService() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    public String getIdentityUsername() {
        return com.zalrebex.zangi.core.utils.AppUtils.INSTANCE.getIdentityUsername();
    }

    /**
     * Offers the mute periods of mute_array for the conversation (entry 0 is skipped), or, when
     * it is muted already, to unmute it.
     */
    public void showMuteDialog(com.zalrebex.zangi.core.model.sms.Conversation conversation, com.zalrebex.zangi.core.model.recent.GroupedRecentCall recentItem) {
        if (conversation == null) {
            return;
        }
        com.zalrebex.zangi.core.api.MuteService muteService = ZangiEngine.getInstance().getMuteService();
        com.zalrebex.zangi.core.mute.MuteItem.MuteType muteType = muteService.getMuteType(conversation);
        if (muteType != null && muteType != com.zalrebex.zangi.core.mute.MuteItem.MuteType.NOT_MUTED) {
            showUnmuteConfirmDialog(conversation);
            return;
        }
        String[] options = getResources().getStringArray(R.array.mute_array);
        com.zalrebex.zangi.utils.AlertDialogHelper.createAlertBuilder(getActivity())
                .setTitle(R.string.mute_button)
                .setItems(java.util.Arrays.copyOfRange(options, 1, options.length),
                        (dialog, which) -> muteService.updateMute(conversation, com.zalrebex.zangi.core.mute.MuteItem.MuteType.fromValue(which + 1)))
                .show();
    }

    /** The mute state of the conversations, which screens read and watch. */
    public com.zalrebex.zangi.core.api.MuteService getConversationManager() {
        return ZangiEngine.getInstance().getMuteService();
    }

    /** Asks whether to unmute the conversation, and unmutes it on yes. */
    public void showUnmuteConfirmDialog(com.zalrebex.zangi.core.model.sms.Conversation conversation) {
        com.zalrebex.zangi.utils.AlertDialogHelper.createAlertBuilder(getActivity())
                .setTitle(R.string.unmute_alert_title)
                .setMessage(R.string.unmute_alert_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> ZangiEngine.getInstance().getMuteService().updateMute(conversation, com.zalrebex.zangi.core.mute.MuteItem.MuteType.NOT_MUTED))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public SettingsStore getPreferenceManager() {
        return preferences;
    }

    public SettingsStore getConfigService() {
        return preferences;
    }

    /** The language the app shows: the one chosen in settings, else the system's. */
    public String getCurrentLanguage() {
        String code = preferences.getString(AppConstants.languageCodeKey, "default");
        if (code == null || "default".equals(code)) {
            code = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return code;
    }

    public String getLanguageCode() {
        return getCurrentLanguage();
    }

    public boolean isTablet(Context context) {
        if (context == null) return false;
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setScreenTag(String tag) {
        screenTag = tag;
    }

    public String getScreenTag() {
        return screenTag;
    }

    /** The name some screens give setScreenTag. */
    public void onPhoneNumberSelected(String tag) {
        setScreenTag(tag);
    }

    /** Logs a user action on this screen. */
    public void onEmailSelected(String action) {
        Logger.info(screenTag != null ? screenTag : getClass().getSimpleName(), action);
    }

    /** Leaves the screen; screens with unsaved edits override this to ask or to leave edit mode. */
    public void goBackIfNotSaved() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.onBackPressed();
        }
    }

    /** Ends the running call before the account is reset or signed out. */
    public void hangUpCallOnSignOut() {
        CallSession session = CallSession.findActiveSession();
        if (session != null) {
            session.hangUp();
        }
    }

    /**
     * True when a profile photo is stored for the number (the contact's own photo when the number
     * is null).
     */
    public boolean hasContactPhoto(Contact contact, String number) {
        String key = number;
        if (key == null && contact != null && contact.getFirstContactNumber() != null) {
            key = contact.getFirstContactNumber().getFullNumber();
        }
        return key != null && new File(ZangiEngine.getInstance().getProfileService().getAvatarPath(key)).exists();
    }

    /** Calls the number, or opens the chat with it. */
    public void startCallOrChat(String number, boolean isCall) {
        if (isCall) {
            CallHelper.checkAndMakeCall(getActivity(), number, null);
        } else {
            startConversationWithNumber(number);
        }
    }

    /** Opens the chat with this number; from a call screen, which holds no chat container, in a screen of its own. */
    public void startConversationWithNumber(String number) {
        ZangiConversationManager.INSTANCE.openChat(number, null, getActivity() instanceof CallingFragmentActivity ? null : getActivity(), false, null, null, null, false);
    }

    // Call-back: the back end calls this user and joins the call to the number

    public void showCallBackProgress(RelativeLayout progressLayout, View root, ProgressBar progressBar) {
        progressBar.setIndeterminate(true);
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideCallBackProgress(RelativeLayout progressLayout, View root) {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the call-back request off the main thread; false when it can't be sent (no network).
     * The answer is shown, and the progress hidden, on root's thread once it comes.
     */
    public boolean makeCallBack(String number, RelativeLayout progressLayout, View root) {
        if (!isNetworkConnected()) {
            showInfoMessage(R.string.not_connected);
            return false;
        }
        String parsed = AppUtils.parsePhoneNumberWithoutPlus(number, AppUtils.getIdentityZipCode(), false);
        String callee = parsed != null ? parsed : number;
        Context context = getMainContext();
        MainApplication.Companion.getExecutor().execute(() -> {
            ServiceResult<String> result = null;
            try {
                result = HttpServiceImpl.getInstance().requestCallback(callee, false);
            } catch (IOException e) {
                Logger.error(getClass().getSimpleName(), "call-back request failed: " + e.getMessage());
            }
            ServiceResult<String> answer = result;
            root.post(() -> {
                hideCallBackProgress(progressLayout, root);
                if (answer != null && answer.isOk()) {
                    showCustomToastRes(context, R.string.call_back);
                } else if (answer != null && answer.getMessage() != null) {
                    showCustomToastText(context, answer.getMessage());
                } else {
                    showCustomToastRes(context, R.string.not_connected_server_error);
                }
            });
        });
        return true;
    }

    /**
     * Lets the user pick the text size; the factor is stored as FONT_SCALE_SIZE, which the app
     * applies to its configuration, and the screen is rebuilt with it.
     */
    public void showFontScaleDialog() {
        final float[] scales = {0.85f, 1.0f, 1.15f, 1.3f};
        String[] labels = new String[scales.length];
        float current = getPreferences().getFloat("FONT_SCALE_SIZE", 1.0f);
        int checked = 1;
        for (int i = 0; i < scales.length; i++) {
            labels[i] = Math.round(scales[i] * 100) + "%";
            if (Math.abs(scales[i] - current) < 0.01f) checked = i;
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.font_scale_size_alert_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    getPreferences().setFloat("FONT_SCALE_SIZE", scales[which]);
                    dialog.dismiss();
                    Activity activity = getActivity();
                    if (activity != null) activity.recreate();
                })
                .show();
    }

    public void closeScreen() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Opens the given fragment in the given activity class and waits for its result. */
    public void startFragmentActivity(Class<? extends Fragment> fragmentClass, Class<? extends Activity> activityClass, Intent intent, int requestCode) {
        intent.setClass(getMainContext(), activityClass);
        // The host activity reads the fragment to show from this extra, as ScreenNavigatorImpl passes it.
        intent.putExtra("com.zalrebex.elloapp.FragmentName", fragmentClass);
        startActivityForResult(intent, requestCode);
    }

    /** Opens the mail app with the address, text and subject filled in. */
    public void sendEmail(Context context, String to, String message, String subject) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public void showErrorMessage(int resId) {
        showAlertMessage(resId);
    }

    public void showSimpleToast(String text) {
        showCustomToastText(getActivity(), text);
    }

    public void showCustomToast(Context context, int resId) {
        showCustomToastRes(context, resId);
    }

    public Context getMainContext() {
        Context context = getContext();
        return context != null ? context : MainApplication.Companion.getContext();
    }

    public boolean isNetworkConnected() {
        return ZangiNetworkService.INSTANCE.isConnected();
    }

    // Messages and keyboard

    /** A short note that the user need not act on: a toast. */
    public void showInfoMessage(int resId) {
        showCustomToastRes(getActivity(), resId);
    }

    /** A message the user must dismiss. */
    public void showAlertMessage(int resId) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(resId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showKeyboardFor(View view) {
        if (view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showKeyboard(View view) {
        showKeyboardFor(view);
    }

    public void showKeyPad(View view) {
        showKeyboardFor(view);
    }

    public void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboard2(View view) {
        hideKeyboard(view);
    }

    public void hideKeyboardFor(View view) {
        hideKeyboard(view);
    }

    // Declared here with nullable parameters, as the Kotlin screens override them.

    @Override
    public void onCreateOptionsMenu(@Nullable Menu menu, @Nullable MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@Nullable Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@Nullable MenuItem item) {
        return item != null && super.onOptionsItemSelected(item);
    }
}
