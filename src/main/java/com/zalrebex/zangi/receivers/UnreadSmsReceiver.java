package com.zalrebex.zangi.receivers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.sms.QuickChatActivity;

import java.util.List;

public class UnreadSmsReceiver extends BroadcastReceiver {

    private static final String TAG = UnreadSmsReceiver.class.getCanonicalName();
    private static long lastQuickChat = -1;

    public boolean isConversationActivityInTop() {
        Logger.info(TAG, "!!!!!currentActivity" + NotificationHelper.getInstance().getCurrentActivity());
        return ZangiConversationManager.INSTANCE.getActivityRef() != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        MsgNotification msgNotification = intent.getParcelableExtra(AppConstants.UNREAD_MSG_ACTION);

        String currentJid = "";

        if (CallingFragmentActivity.getInstance() != null && (VideoCallScreen.isVideoCallActive || isConversationActivityInTop()) && ZangiConversationManager.INSTANCE.isChatOpenFor(msgNotification.getJid()) && !NotificationHelper.getInstance().isInBackground()) {
            NotificationHelper.getInstance().getChatScreen().onChatMessageReceived(msgNotification.getJid());
            return;
        }

        Parcelable extra= intent.getParcelableExtra(AppConstants.UNREAD_MSG_ACTION);
        if (extra != null) {
            boolean isDrown = false;
            if (msgNotification != null) {
                if (msgNotification.getMessage().equals(context.getString(R.string.send_audio_message))) {
                    isDrown = true;
                }
            }

            NotificationHelper.getInstance().postMessageNotification(R.drawable.join_icon_notification, extra);
        }

        if (!PreferenceUtils.getBoolean(AppConstants.QUICK_CHAT_ENABLE_KEY, false)) {
            return;
        }
        if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING || tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null && !taskInfo.isEmpty()) {
            boolean isBackground = true;
            ComponentName componentInfo = taskInfo.get(0).baseActivity;
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            String quickChatJID = NotificationHelper.getInstance().getSettingsStore().getString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT_KEY, "");
            Logger.info("QUICK_CHAT_ACTIVITY", quickChatJID);
            boolean isQuickChatOpened = QuickChatActivity.isQuickChatOpened;
            ZangiMessage msg = ZangiEngine.getInstance().getMessageManager().getMessageById(intent.getStringExtra("com.zalrebex.elloapp.QUICK_SMS_VALUE_SERIALIZABLE"));
            if (!isQuickChatOpened && quickChatJID.length() > 1) {
                NotificationHelper.getInstance().getSettingsStore().putString(AppConstants.CURRENT_JID_FROM_QUICK_CHAT_KEY, "", true);
            } else {
                currentJid = quickChatJID;
            }
            if (msg != null) {
                if (isQuickChatOpened && currentJid.length() > 1) {
                    if (!currentJid.equals(msg.getChat())) {
                        return;
                    }
                }
                // the app's own task in front of an unlocked screen means the user is already inside the app
                if (componentInfo != null && !isQuickChatOpened) {
                    if (componentInfo.getPackageName().equals(context.getPackageName()) && !myKM.inKeyguardRestrictedInputMode()) {
                        isBackground = false;
                    }
                }
                if ((CallingFragmentActivity.getInstance() == null || CallingFragmentActivity.getInstance().isBusyScreen()) && System.currentTimeMillis() - lastQuickChat > 50 && isBackground) {
                    MainApplication.Companion companion = MainApplication.Companion;
                    Intent quickChatIntent = new Intent(companion.getContext(), QuickChatActivity.class);
                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    quickChatIntent.putExtra("com.zalrebex.elloapp.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.elloapp.QUICK_SMS_VALUE_SERIALIZABLE"));
                    try {
                        PendingIntent.getActivity(companion.getContext(), 98760, quickChatIntent, 0).send();
                    } catch (PendingIntent.CanceledException exc) {
                        MainApplication.Companion.getContext().startActivity(quickChatIntent);
                    }
                    lastQuickChat = System.currentTimeMillis();
                }
            }
        }
    }
}
