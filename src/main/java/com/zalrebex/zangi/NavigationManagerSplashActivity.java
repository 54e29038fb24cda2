/*
 * Routes a tap on a notification to the right screen. On every resume, handleAction reads an
 * integer action code from the launching intent's extras. Depending on that code it opens the home
 * screen on a given tab, opens or forwards a chat, or shows the recent-calls tab. To decide
 * whether to reuse a live screen or launch HomeActivity, it consults shared singletons: the
 * calling screen instance, the conversation manager, the home activity instance and the
 * active-call flag. The chosen tab is written both to the screen service's shared state bundle and
 * to the outgoing intent.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;

public class NavigationManagerSplashActivity extends Activity {

    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    private static final long delayTime = 1000;
    /**
     * Action codes compared against the AppConstants.ACTION extra; ReplyMessageBroadcastReceiver
     * uses the same value 4 for its sms case.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;

    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    @Override protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override protected void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
        // Handling runs on every resume, not only on create, so coming back to this activity
        // re-runs the action of the original intent; onNewIntent does not call setIntent, so
        // getIntent() keeps returning the first intent.
        handleAction(this.getIntent());
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        // Returns without doing anything when there are no extras or no action key; any action
        // value outside 3, 4 and 7 also matches no case below.
        if (extras == null || extras.get(AppConstants.ACTION) == null) {
            return;
        }
        Logger.info(TAG, "Action=" + extras.getInt(AppConstants.ACTION));
        switch (extras.getInt(AppConstants.ACTION)) {
            case ACTION_SHOW_CONTSHARE_SCREEN:
                // Nothing is opened while CallingFragmentActivity has an instance, and in that
                // case the contact notification is not cancelled either.
                if (CallingFragmentActivity.getInstance() == null) {
                    // The launching extras are reused and extended, so HomeActivity receives every
                    // original extra plus the navigation type and tab index 2.
                    Bundle contShareData = this.getIntent().getExtras();
                    ActivityNavigation activityNavigation = ActivityNavigation.SHOW_CONTACT;
                    contShareData.putSerializable("com.zalrebex.elloapp.NAVIGATION_TYPE", activityNavigation);

                    contShareData.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
                    NotificationHelper.getInstance().getScreenService().getStateBundle().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
                    Intent contShareIntent = new Intent(AppConstants.HOME_ACTION);
                    contShareIntent.putExtras(contShareData);
                    NotificationHelper.getInstance().getScreenService().openActivityWithOption(HomeActivity.class, contShareIntent, null, false);

                    NotificationHelper.getInstance().cancelContactNotification();
                } else {
                    Logger.info(TAG, "has calling activity");
                }
                break;
            case ACTION_SHOW_SMS:
                Bundle smsData;
                // jidSms stays empty when the notification parcel is missing; it is only used by
                // the video-chat broadcast below.
                MsgNotification smsM = extras.getParcelable(AppConstants.MSG_NOTIFICATION);
                String jidSms = "";
                if (smsM != null) {
                    jidSms = smsM.getJid();
                }
                // Message notifications are cleared only when the intent asks for it, and this
                // happens before any routing.
                if (this.getIntent().getBooleanExtra(AppConstants.CANCEL_NOTIFICATIONS, false)) {
                    NotificationHelper.getInstance().cancelMessageNotifications();
                }
                // Branches are tried in order: a conversation screen whose reference still
                // resolves, with no active call, wins; otherwise an active video call gets a
                // broadcast; otherwise an existing HomeActivity is used; otherwise HomeActivity is
                // launched. For example, a live conversation screen during a call falls through to
                // the video or home branches.
                if (ZangiConversationManager.INSTANCE.getConversationScreen() != null && ZangiConversationManager.INSTANCE.getConversationScreen().get() != null && !CallSession.hasActiveCall()) {

                    ZangiConversationManager.INSTANCE.openConversationFromIntent(intent, null, null);
                    Logger.info(TAG, "!!!!!Start from calling chat");
                } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoCallActive) {
                    Logger.info(TAG, "!!!!!Start for video");
                    // The video screen is reached through a broadcast carrying the chat id and
                    // show=true, not by opening a new activity.
                    sendBroadcast(new Intent(AppConstants.VIDEO_CHAT_ACTION).putExtra("com.zalrebex.elloapp.c_jid", jidSms).putExtra("show", true));
                } else if (HomeActivity.getInstance() != null) {
                    smsData = this.getIntent().getExtras();

                    // The chat fragment is shown when no live conversation screen is held.
                    // Otherwise the existing conversation screen opens the chat.
                    if (ZangiConversationManager.INSTANCE.getConversationScreen() == null || ZangiConversationManager.INSTANCE.getConversationScreen().get() == null) {
                        NotificationHelper.getInstance().getScreenService().showFragment(SmsConversationScreen.class, smsData);
                        Logger.info(TAG, "!!!!!Start home 1");
                    } else {
                        ZangiConversationManager.INSTANCE.openConversationFromIntent(intent, null, null);
                    }
                    Logger.info(TAG, "!!!!!Start home");
                } else {
                    // Cold path: SHOW_CHAT and tab 0 are added to the launching extras, and tab 0
                    // is also written to the state bundle before HomeActivity is opened.
                    smsData = this.getIntent().getExtras();
                    ActivityNavigation smsActivityNavigation = ActivityNavigation.SHOW_CHAT;
                    smsData.putSerializable("com.zalrebex.elloapp.NAVIGATION_TYPE", smsActivityNavigation);
                    Logger.info(TAG, "!!!!!Start direct");
                    NotificationHelper.getInstance().getScreenService().getStateBundle().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
                    Intent smsIntent = new Intent(AppConstants.HOME_ACTION);
                    smsData.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
                    smsIntent.putExtras(smsData);
                    NotificationHelper.getInstance().getScreenService().openActivity(HomeActivity.class, smsIntent, null);
                }
                break;
            case ACTION_SHOW_MISSED_CALL:
                // As in the contact case, nothing happens while a call screen exists.
                if (CallingFragmentActivity.getInstance() == null) {
                    // The flag is stored in the config service before showHomeScreen runs.
                    NotificationHelper.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", true);
                    showHomeScreen(2);
                    Context context = MainApplication.Companion.getMainContext();
                    // The badge broadcast is sent through the application context after the home
                    // screen has been requested.
                    Intent intentNew = new Intent("com.zalrebex.elloapp.ScreenRecent.badge");
                    context.sendBroadcast(intentNew);
                } else {
                    Logger.info(TAG, "has calling activity");
                }
                break;
        }
    }

    /**
     * Opens HomeActivity on tab index and sets the tab in both the state bundle and the intent. It
     * also copies the action code and missed-call data from the launching extras. getExtras() is
     * read without a null check, so this relies on handleAction having already confirmed that
     * extras exist.
     */
    private void showHomeScreen(int index) {
        NotificationHelper.getInstance().getScreenService().getStateBundle().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", index);
        Intent pinIntent = new Intent(AppConstants.HOME_ACTION);
        pinIntent.putExtra("com.zalrebex.elloapp.CURRENT_TAB_POSITION", index);
        pinIntent.putExtra(AppConstants.ACTION, this.getIntent().getExtras().getInt(AppConstants.ACTION));
        pinIntent.putExtra(AppConstants.MISSED_CALL_DATA, this.getIntent().getExtras().getString(AppConstants.MISSED_CALL_DATA));
        NotificationHelper.getInstance().getScreenService().openActivity(HomeActivity.class, pinIntent, null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "!!!!!onDestroy");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "!!!!!onNewIntent");
    }

}
