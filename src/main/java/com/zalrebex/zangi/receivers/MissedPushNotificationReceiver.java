/*
 * Builds a missed-call entry from the badge count and the intent's number and alias extras, then
 * posts it as a missed-call notification. A badge above one produces a single summary entry.
 * Otherwise the entry is named from a matching contact, a numeric number's conversation name, or
 * the number itself.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.UiHelper;

public class MissedPushNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only counts above one give the summary. A badge of 0 or 1 takes the single-call path,
        // and a badge of 3 gives the title "Missed calls(3)" with an empty subtitle.
        int badge = BadgeManager.INSTANCE.getBadgeCount();

        RecentItem recentItem = new RecentItem();
        if (badge > 1) {
            recentItem.setTitle("Missed calls(" + badge + ")");
            recentItem.setSubtitle("");
        } else {
            ChatDatabase chatDatabase = ZangiEngine.getInstance().getChatDatabase();
            String displayNumber = intent.getStringExtra(AppConstants.missedCallDisplayNumberKey);
            // Looks up the display number in the chat database; the first contact linked to a
            // found number supplies the name.
            ContactNumber contactNumber = chatDatabase.getContactNumber(displayNumber, null);
            Contact contact = null;
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            }

            // The same extra is read again, and the subtitle shows it with a "+" prefix.
            String number = intent.getStringExtra(AppConstants.missedCallDisplayNumberKey);

            if (contact != null) {
                recentItem.setTitle("Missed call");
                recentItem.setSubtitle("+" + number);
                recentItem.setName(contact.getName());
                recentItem.setAlias(intent.getStringExtra(AppConstants.missedCallAliasNumberKey));
            } else {
                recentItem.setTitle("Missed call");
                recentItem.setSubtitle("+" + number);
                // With no contact, a numeric number takes its name from a conversation only when
                // that name is non-empty. A non-numeric value is used as the name itself, prefixed
                // with "+".
                if (UiHelper.isNumeric(number)) {
                    Conversation c = BaseZangiFragment.getServiceHandler().getConversation(number);
                    if (c != null && !TextUtils.isEmpty(c.getName())) {
                        recentItem.setName(c.getName());
                    }
                } else {
                    recentItem.setName("+" + number);
                }
                recentItem.setAlias(intent.getStringExtra(AppConstants.missedCallAliasNumberKey));
            }
        }

        NotificationHelper.getInstance().postMissedCallNotification(R.drawable.join_icon_notification, recentItem);
    }
}
