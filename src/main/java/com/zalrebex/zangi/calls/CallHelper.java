package com.zalrebex.zangi.calls;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.ConnectingToastManager;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class CallHelper {

    public static void startCall(Activity activity, String logName, String phoneNumber) {
        startCallAction(activity, logName, phoneNumber, AppConstants.CALL_BACK_CALL_OUT_RECEIVER_ACTION, AppConstants.CALL_BACK_CALL_OUT_EVENT_ACTION, false);
    }

    public static void copyText(Activity activity, String label, String text) {
        BaseZangiFragment.showCustomToastRes(activity, R.string.copied_text);
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    private static String logTag = "CallHelper";

    public static void openChat(Activity activity, String userName, String conversationJid) {
        ZangiConversationManager.INSTANCE.openChat(userName, conversationJid, (FragmentActivity) activity, false, null, null, null, false);
    }

    public static boolean checkAndMakeCall(Activity activity, String name, String num) {
        Logger.info(logTag, "_makeCall Start " + name);
        if (activity == null) {
            Logger.info(logTag, "_makeCall activity is null " + name);
            return false;
        }
        if (!ZangiEngine.getInstance().getNetworkManager().isOnline()) {
            Logger.info(logTag, "_makeCall don't have internet " + name);
            BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;
        } else if (ZangiEngine.getInstance().getNetworkManager().isRegistered() || ZangiEngine.getInstance().getNetworkManager().isRegistering()) {
            return makeCall(activity, name, num);
        } else {
            Logger.info(logTag, "_makeCall don't registered " + name);
            ConnectingToastManager.setConnectingToastVisible(true);
            return false;
        }
    }

    private static CallSession makeCallAndGetSession(Activity activity, String name, String num, String callerName, boolean isVoip) {
        Logger.info(logTag, "_makeCallAndGetSession Start " + num);
        ZangiEngine.getInstance().getSettingsStore().putBoolean("CALL_OUT_ACTION", isVoip);
        CallSession avSession = null;
        boolean isShortNumber = AppUtils.isShortNumber(num);
        synchronized (CallSession.sessionLock) {
            if (CallSession.getSessionCount() > 0) {
                BaseZangiFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                return null;
            }
            long selfContactId = ZangiEngine.getInstance().getNetworkManager().getUserId();
            if (isVoip) {
                if (isShortNumber) {
                    avSession = CallSession.createOutgoingVoipSession("#" + num, selfContactId);
                } else {
                    UiHelper.passThrough(num);
                    avSession = CallSession.createOutgoingVoipSession(num, selfContactId);
                }
            } else {
                boolean isVideoCall = activity.getSharedPreferences(AppConstants.CALL_VIDEO_ACTION_KEY, Context.MODE_PRIVATE).getBoolean(AppConstants.CALL_VIDEO_KEY, false);
                avSession = CallSession.createOutgoingSession(MediaType.AudioVideo, num, selfContactId, callerName, isVideoCall);
            }
        }
        if (avSession == null) {
            Logger.info(logTag, "_makeCallAndGetSession avSession is null " + num);
            return null;
        }
        String toPhoneNumber = isShortNumber ? num : "+" + num;
        avSession.setRemoteNumber(toPhoneNumber);
        avSession.setDisplayName(name);
        avSession.setDisplayNumber(name);
        setCurrentSession(avSession);
        return avSession;
    }

    public static void showBlockedContactDialog(Activity activity, String num, SmsConversationScreen.BooleanCallback callback) {
        AlertDialogHelper.showTwoButtonDialog(activity, R.string.titel_zangi, R.string.block_contact_call_or_send_message_text, R.string.unbloc_button, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(num);
                        List<ContactNumber> list = contact != null ? contact.getContactNumbers() : null;
                        List<String> numbers = new ArrayList<>();
                        if (list == null || list.size() == 0) {
                            numbers.add(num);
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                numbers.add(list.get(i).getFullNumber());
                            }
                        }
                        NotificationHelper.getInstance().getContactService().blockNumbers(numbers, AppUtils.getIdentityZipCode());
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, false);
    }

    public static void startCallAction(Activity activity, String displayName, String num, String receiverAction, String eventAction, boolean isVideoCall) {
        dispatchCall(activity, displayName, num, receiverAction, eventAction, isVideoCall, true);
    }

    public static void dispatchCall(Activity activity, String displayName, String phoneNumber, String receiverAction, String eventAction, boolean isVideoCall, boolean requestPermission) {
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseZangiFragment.showCustomToastRes(activity, R.string.in_another_cll);
        } else if ("com.zalrebex.elloapp.VIDEO_CALL".equals(eventAction)) {
            if (!saveCallOutPreference(isVideoCall, requestPermission)) {
                return;
            }
            checkAndMakeCall(activity, displayName, phoneNumber);
        } else if (AppConstants.CALL_BACK_CALL_OUT_EVENT_ACTION.equals(eventAction)) {
            if (!isVideoCall) {
                callWithoutCallback(activity, displayName, phoneNumber);
            } else {
                if (receiverAction.equals(AppConstants.CALL_BACK_CALL_OUT_RECEIVER_ACTION)) {
                    ZangiConversationManager.INSTANCE.setDialedNumber(displayName);
                }
                Intent intent = new Intent(receiverAction);
                intent.putExtra("com.zalrebex.elloapp.CALL_PHONE_NUMBER", displayName);
                intent.putExtra(eventAction, true);
                activity.sendBroadcast(intent);
            }
        }
    }

    public static boolean requestCallPermission(boolean isVideoCall) {
        return saveCallOutPreference(isVideoCall, true);
    }

    public static boolean saveCallOutPreference(boolean isVideoCall, boolean requestPermission) {
        if (isVideoCall && !PermissionHelper.requestPermissions(NotificationHelper.getInstance().getCurrentActivity(),
                1009,
                requestPermission, null)) {
            return false;
        }
        SharedPreferences prefs = MainApplication.Companion.getContext().getSharedPreferences(
                AppConstants.CALL_VIDEO_ACTION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(AppConstants.CALL_VIDEO_KEY, isVideoCall);
        ed.apply();
        return true;
    }

    private static NotificationHelper getAppInstance() {
        return NotificationHelper.getInstance();
    }

    public static CallSession startCallSession(final Activity activity, String callName, final String num, String callerName, boolean isVoip) {
        if(activity == null) {
            return null;
        }

        Contact contact = NotificationHelper.getInstance().getContactService().getContactByFullNumber(num);
        if (contact != null) {
            showBlockedContactDialog(activity, num, null);
            return null;
        }
        if (!ZangiEngine.getInstance().getNetworkManager().isOnline()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                }
            });
            return null;
        }
        if(!ZangiEngine.getInstance().getNetworkManager().isRegistered() && !ZangiEngine.getInstance().getNetworkManager().isRegistering()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectingToastManager.setConnectingToastVisible(true);
                }
            });
            return null;
        }
        return createCallSession(activity, callName, num, callerName, isVoip);
    }

    public static boolean makeCall(Activity activity, String name, String num) {
        Logger.info(logTag, "MakeCall start " + name);
        if (StringUtils.isEmpty(name)) {
            Logger.info(logTag, "MakeCall number is null ");
            return false;
        }
        CallSession avSession = null;
        String val = AppUtils.parsePhoneNumberWithoutPlus(name, AppUtils.getIdentityZipCode(), true);
        Contact contact = NotificationHelper.getInstance().getContactService().getContactByFullNumber(val);
        if (contact != null) {
            Logger.info(logTag, "MakeCall block number " + name);
            showBlockedContactDialog(activity, val, null);
            return false;
        } else if (!ZangiEngine.getInstance().getNetworkManager().isOnline()) {
            Logger.info(logTag, "MakeCall don't have internet " + name);
            BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;
        } else if (val == null) {
            Logger.info(logTag, "MakeCall invalid number " + name);
            BaseZangiFragment.showCustomToastRes(activity, R.string.invalid_number);
            return false;
        } else {
            if (val != null && val.equals(AppUtils.getIdentityDisplayName())) {
                Logger.info(logTag, "MakeCall invalid call your self " + name);
                BaseZangiFragment.showCustomToastRes(activity, R.string.same_number_as_registred);
                return false;
            }

            boolean isShortNumber = false;
            if (AppUtils.isShortNumber(val)) {
                SharedPreferences prefs = activity.getSharedPreferences(
                        AppConstants.CALL_VIDEO_ACTION_KEY, Context.MODE_PRIVATE);
                boolean isVideoCall = prefs.getBoolean(AppConstants.CALL_VIDEO_KEY, false);
                if (isVideoCall) {
                    Logger.info(logTag, "MakeCall invalid short number " + name);
                    BaseZangiFragment.showCustomToastRes(activity, R.string.invalid_number);
                    return false;
                }
                isShortNumber = true;
            }

            if (CallSession.getSessionCount() > 0) {
                BaseZangiFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                return false;
            }

            avSession = createCallSession(activity, name, val, num, isShortNumber);
            if (avSession == null) {
                Logger.info(logTag, "AVSession has another call " + name);
                BaseZangiFragment.showCustomToastRes(activity, R.string.calling);
                return false;
            }
            return true;
        }
    }

    private static boolean setCurrentSession(CallSession session) {
        CallSession.currentSessionId = session.getSessionId();
        synchronized (CallSession.sessionLock) {
            NotificationHelper.getInstance().getStorage().getEditor().putInt(AppConstants.CALL_SCREEN_ACTION, 1);
            getAppInstance().getStorage().commitChanges();
        }
        getAppInstance().getScreenService().showActiveCall();
        return true;
    }

    private static CallSession createCallSession(Activity activity, String name, String num, String callerName, boolean isVoip) {
        boolean permitted = PermissionHelper.requestPermissions(activity,
                1001,
                true, null);
        if (!permitted) {
            Logger.info(logTag, "makeCallAndGetSession don't have permission " + num);
            return null;
        }
        return makeCallAndGetSession(activity, name, num, callerName, isVoip);
    }

    /**
     * Marks whether the next call is a call out (to a number outside the app), which the call
     * screens read back under CALL_OUT_ACTION.
     */
    public static void setCallOutMode(boolean callOut) {
        ZangiEngine.getInstance().getSettingsStore().putBoolean("CALL_OUT_ACTION", callOut);
    }

    /**
     * Calls the number out through the VoIP path, e.g. again from a call-out entry in recents.
     */
    public static void startCallOut(Activity activity, String number, String userName) {
        setCallOutMode(true);
        callWithoutCallback(activity, number, userName);
    }

    public static void callWithoutCallback(Activity activity, String name, String num) {
        startIdentityCall(activity, name, num, null);
    }

    public static void startIdentityCall(Activity activity, String name, String num, SmsConversationScreen.BooleanCallback callback) {
        if(activity == null) {
            return;
        }
        String number = AppUtils.parsePhoneNumberWithoutPlus(name, AppUtils.getIdentityZipCode(), true);
        if (number == null) {
            BaseZangiFragment.showCustomToastRes(activity, R.string.invalid_number);
            return;
        }

        if(!ZangiEngine.getInstance().getNetworkManager().isRegistered()) {
            BaseZangiFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return;
        }

        Contact contact = ZangiEngine.getInstance().getContactService().getContactByFullNumber(number);
        if (contact != null) {
            showBlockedContactDialog(activity, number, callback);
            return;
        }

        CallSession avSession = startCallSession(activity, name, number, num, true);
        if (avSession != null) {
            ZangiEngine.getInstance().getSettingsStore().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", name, true);
        }
    }
}
