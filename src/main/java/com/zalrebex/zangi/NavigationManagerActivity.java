/*
 * Short-lived trampoline activity that turns notification intents into navigation and then
 * finishes itself in onPostResume. If none of the home, calling or conversation activities exists,
 * it relaunches the splash activity in a cleared task with the same extras, except for the SMS
 * action, which is handled directly. Otherwise handleAction reads the action code from the extras
 * and opens the matching screen through NotificationHelper's screen service, clearing related
 * notifications.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;

public class NavigationManagerActivity extends Activity {

    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

    /**
     * Values of the AppConstants.zangiActionKey extra that handleAction dispatches on.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    public static final int ACTION_SHOW_HOME_PAGE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);

        if (HomeActivity.getInstance() == null && CallingFragmentActivity.getInstance() == null && ZangiConversationManager.INSTANCE.getActivityRef() == null) {
            // Posting to a Handler defers the work until onCreate has returned.
            new Handler().post(new Runnable() {
                public void run() {
                    final Bundle extras = getIntent().getExtras();
                    Intent intent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerSplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK with CLEAR_TASK replaces the existing task, so the splash activity
                    // starts from an empty back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (extras != null) {
                        intent.putExtras(extras);
                        // Bundle.getInt returns 0 (ACTION_NONE) when the key is absent, so only an
                        // explicit SMS action skips the splash screen.
                        if(extras.getInt(AppConstants.zangiActionKey) == ACTION_SHOW_SMS) {
                            handleAction(getIntent());
                            return;
                        }
                    }
                    startActivity(intent);
                }
            });
        } else {
            handleAction(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "!!!!!onResume");
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "!!!!!onDestroy");
    }

    private void handleAction(Intent intent) {
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            // Checks for the key first, so a missing action is ignored instead of being read as
            // ACTION_NONE.
            if (extras.get(AppConstants.zangiActionKey) != null) {
                Logger.info(TAG, "Action=" + extras.getInt(AppConstants.zangiActionKey));
                int action = extras.getInt(AppConstants.zangiActionKey);
                switch (action) {

                    // Runs only when no calling activity exists. It opens home on tab 2, stored
                    // both in the screen service storage and in the intent, and clears the contact
                    // notification.
                    case ACTION_SHOW_CONTSHARE_SCREEN: {
                        if(CallingFragmentActivity.getInstance() == null) {
                            final Bundle b = getIntent().getExtras();
                            b.putSerializable("com.zalrebex.elloapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                            b.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
                            NotificationHelper.getInstance().getScreenService().getStorage().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
                            Intent i = new Intent(AppConstants.currentTabKey);
                            i.putExtras(b);
                            NotificationHelper.getInstance().getScreenService().startActivityWithIntent(HomeActivity.class, i, null, false);
                            NotificationHelper.getInstance().cancelContactNotification();
                        } else {
                            Logger.info(TAG, "has calling activity");
                        }
                        break;
                    }
                    case ACTION_SHOW_SMS: {
                        MsgNotification msgNotification = extras.getParcelable(AppConstants.unreadMsgAction);
                        // Falls back to an empty jid when the notification extra is missing.
                        String jid = msgNotification != null ? msgNotification.getJid() : "";

                        if (msgNotification != null && msgNotification.isGroup()) {
                            NotificationHelper.getInstance().cancelChatNotifications(jid);
                        }

                        if(getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false)) {
                            NotificationHelper.getInstance().cancelCallNotificationsIfIdle();
                        }

                        // During a visible video call the chat is shown by a broadcast to the call
                        // screen, so the call is not left.
                        if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                            Logger.info(TAG, "!!!!!Start for video");
                            Intent intent1 = new Intent(AppConstants.showChatInVideoCallKey).putExtra("com.zalrebex.elloapp.c_jid", jid).putExtra("show", true);
                            this.sendBroadcast(intent1);
                        } else {
                            // Closes system dialogs such as the notification shade before opening
                            // the chat.
                            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                            MainApplication.Companion.getMainContext().sendBroadcast(closeDialog);

                            ZangiConversationManager.INSTANCE.setChatActive(true);
                            Bundle chatExtras = getIntent().getExtras();
							chatExtras.putSerializable("com.zalrebex.elloapp.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);

                            Logger.info(TAG, "!!!!!Start direct");
                            // Tab 0 is written both to storage and to the intent extras, like the
                            // other branches do for their tabs.
                            NotificationHelper.getInstance().getScreenService().getStorage().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
                            Intent intent1 = new Intent(AppConstants.currentTabKey);
                            chatExtras.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
                            intent1.putExtras(chatExtras);

                            // Goes through HomeActivity when it exists; otherwise the conversation
                            // is opened straight from the bundle.
                            if (HomeActivity.getInstance() != null) {
                                NotificationHelper.getInstance().getScreenService().startActivityWithIntent(HomeActivity.class, intent1, null, false);
                            } else {
                                ZangiConversationManager.INSTANCE.openConversationFromBundle(chatExtras, null, null);
                            }
                        }
                    }
                    break;

                    case ACTION_SHOW_HOME_PAGE: {
                        NotificationHelper.getInstance().cancelMessageNotifications();
                        NotificationHelper.getInstance().getScreenService().showActivity(HomeActivity.class);
                    }
                    break;

                    case ACTION_SHOW_MISSED_CALL:
                        if (CallingFragmentActivity.getInstance() == null) {
                            // Without a calling activity this clears the splash-screen flag and
                            // refreshes the recent-calls badge; both branches open tab 2.
                            NotificationHelper.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);
                            showHomeScreen(2);
                            MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.zalrebex.elloapp.ScreenRecent.badge"));
                        } else {
                            showHomeScreen(2);
                            Logger.info(TAG, "has calling activity");
                        }
                        break;
                }
            }

        }
    }

    /**
     * Only called from handleAction, which runs only when the launching intent has extras, so
     * getExtras() here has a bundle to read. The action code and missed-call display number are
     * copied into the home intent.
     */
    private void showHomeScreen(int tabPosition) {
        NotificationHelper.getInstance().getScreenService().getStorage().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", tabPosition);
        Intent intent = new Intent(AppConstants.currentTabKey);
        intent.putExtra("com.zalrebex.elloapp.CURRENT_TAB_POSITION", tabPosition);
        intent.putExtra(AppConstants.zangiActionKey, getIntent().getExtras().getInt(AppConstants.zangiActionKey));
        intent.putExtra(AppConstants.missedCallDisplayNumberKey, getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberKey));

        NotificationHelper.getInstance().getScreenService().startActivityWithIntent(HomeActivity.class, intent, null, false);
    }

    /**
     * Finishes each conversation-related activity that is still alive. Both the reference and its
     * target are checked, because either may be null.
     */
    private void clearActivitiesForNewConversation() {
        if (ZangiConversationManager.INSTANCE.getContactInfoActivityRef() != null && ZangiConversationManager.INSTANCE.getContactInfoActivityRef().get() != null) {
            ZangiConversationManager.INSTANCE.getContactInfoActivityRef().get().finish();
        }
        if (ZangiConversationManager.INSTANCE.getMapLocationPickerRef() != null && ZangiConversationManager.INSTANCE.getMapLocationPickerRef().get() != null) {
            ZangiConversationManager.INSTANCE.getMapLocationPickerRef().get().finish();
        }
        if (ZangiConversationManager.INSTANCE.getFileGalleryRef() != null && ZangiConversationManager.INSTANCE.getFileGalleryRef().get() != null) {
            ZangiConversationManager.INSTANCE.getFileGalleryRef().get().finish();
        }
        if (ZangiConversationManager.INSTANCE.getGroupMembersRef() != null && ZangiConversationManager.INSTANCE.getGroupMembersRef().get() != null) {
            ZangiConversationManager.INSTANCE.getGroupMembersRef().get().finish();
        }
    }

}
