/*
 * Handles the inline reply action of a message notification. When the intent carries action code 4
 * and remote-input results, the typed text is sent as a message to the notification's chat. That
 * chat is then acknowledged and marked read, the related notifications are cleared and the unread
 * badge count is refreshed. Sound is off from just before the send until one second later.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppConstants;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();

  /**
   * Same value as NavigationManagerSplashActivity.ACTION_SHOW_SMS, so both classes read the same
   * notification intents.
   */
  public static final int ACTION_SHOW_SMS = 4;

  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    this.handleAction(intent);
  }

  private void handleAction(Intent intent) {
    Bundle extras = intent.getExtras();
    // Intents without extras or without an action key are ignored.
    if (extras == null || extras.get(AppConstants.ACTION) == null) {
      return;
    }

    Logger.info(TAG, "Action=" + extras.getInt(AppConstants.ACTION));
    if (extras.getInt(AppConstants.ACTION) == ACTION_SHOW_SMS) {
      MsgNotification msgNotif = (MsgNotification) extras.getParcelable(AppConstants.MSG_NOTIFICATION);
      // jid defaults to empty, so the startsWith check below sees a string even when the parcel is
      // absent.
      String jid = "";
      if (msgNotif != null) {
        jid = msgNotif.getJid();
      }

      // Null when the intent carries no remote-input results; nothing is then sent or cleared.
      Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

      if (remoteInput != null) {
        CharSequence replyText = remoteInput.getCharSequence("com.zalrebex.elloapp.REPLY_MESSAGE_TEXT");
        // Chat ids that start with gid are sent as group messages.
        boolean isGroup = jid.startsWith("gid");
        // Sounds are switched off while the reply is sent and back on a second later.
        NotificationHelper.getInstance().getSoundService().setSoundEnabled(false);
        NotificationHelper.getInstance()
            .getMessagingService()
            .createLinkMessage(jid, String.valueOf(replyText), msgNotif.getDisplayName(), isGroup, null, null, false);
        IncomingMessageHandler.instance.scheduleUidAck(jid);
        NotificationHelper.getInstance().getChatService().markAsRead(jid);
        // Re-enabling is posted to this thread's looper for 1000 ms later, after the send and read
        // calls above have been issued.
        new Handler().postDelayed(() ->
            NotificationHelper.getInstance().getSoundService().setSoundEnabled(true), 1000);

        NotificationHelper.getInstance().cancelMessageNotifications();
        NotificationHelper.getInstance().cancelChatNotification(jid);
        BadgeManager.INSTANCE.refreshUnreadCount();

      }
    }
  }
}
