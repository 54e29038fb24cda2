package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Starts a call from intent extras or a dial URI, and finishes once the call or redirect is handed
 * off.
 */
public class CallActivity extends AppModeNotifierActivity {

	/**
	 * Set at the start of makeCall, so a later engine start does not place a second call.
	 */
	boolean makeCaqll = false;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        final boolean autoAudioOnVideoCalls = NotificationHelper.getInstance().isStarted();

        // makeCall runs here only when the request reports success; otherwise
        // handlePermissionResult decides after the answer.
        final boolean success = PermissionUtils.requestPermissions(this, 1009, true, (list, result) -> handlePermissionResult(autoAudioOnVideoCalls, list, result));
        if (success && autoAudioOnVideoCalls) {
            makeCall();
        }

		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.ENGINE_START_2, data -> onEngineStarted(data));
	}

    private void handlePermissionResult(boolean autoAudioOnVideoCalls, ArrayList list, boolean result){
        // When permissions are granted before the engine starts, the call waits for the
        // engine start; when they are denied, the toast is shown and the activity closes.
        if(result){
            if(autoAudioOnVideoCalls){
                makeCall();
            }
        }else {
            BaseZangiFragment.showCustomToastRes(this, R.string.permission_camera_microphone_title);
            finish();
        }
    }

	private Unit onEngineStarted(Object data) {
		if (!makeCaqll) {
			makeCall();
		}
		return Unit.INSTANCE;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removed here so the engine callback cannot reach a destroyed activity.
		NotificationCenter.INSTANCE.removeObserver(this);
	}

	private void makeCall() {
        makeCaqll = true;
        Intent i = getIntent();
        Bundle bundle = getIntent().getExtras();
        CallSession callSession;
        if (bundle != null) {
            // A non-empty number in the extras wins over the intent's data URI.
            String number = bundle.getString(AppConstants.callingAction, "");
            String email = bundle.getString(AppConstants.callingActionDisplayEmailKey, "");
            if (number != null && !number.isEmpty()) {
                if (getIntent().getBooleanExtra(AppConstants.hideMsgNotificationAction, false)) {
                    // Passes the number without a leading "+", e.g. "+123" becomes "123".
                    NotificationHelper.getInstance().cancelChatNotifications(number.startsWith("+") ? number.substring(1, number.length()) : number);
                }
                if (getIntent().getBooleanExtra(AppConstants.hideMsgNotificationFromMissedAction, false)) {
                    NotificationHelper.getInstance().cancelMissedCallNotifications();
                }

                // E.g. "123" becomes "+123"; numbers already starting with "+" are unchanged.
                if (!number.startsWith("+")) {
                    number = "+" + number;
                }
                CallHelper.makeCall(this, number,email);
                finish();
                return;
            }

        }
        // With no extras number and no data URI, nothing happens and the activity stays open.
        Uri uri = i.getData();
        if (uri != null) {
            String number = uri.toString();
            callSession = CallSession.findActiveSession();
            // E.g. "tel:+1 (234) 56-7" yields "+1234567".
            if (uri.getScheme() != null && uri.getScheme().equals("tel")) {
                // Strip the "tel:" prefix and formatting characters
                String address = number.substring(4, number.length()).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                Logger.info("Call_Activity", address);
                // When logged in, an active call only shows a toast. Otherwise HomeActivity is
                // shown on tab 1, then FROM_CALL_ACTIVITY and the number are stored.
                if (AccountManager.INSTANCE.isAutoLogin()) {
                    if (callSession != null) {
                        BaseZangiFragment.showCustomToastRes(this ,R.string.is_on_anoter_call);
                        finish();
                    } else {
                        NotificationHelper.getInstance().getStorage().getEditor().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1);
                        getScreenService().showActivity(HomeActivity.class);
                        getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
                        getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", address);
                    }
                } else {
                    Intent intent = new Intent(CallActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            } else {
                // Non-tel URIs are stored whole, with no prefix or formatting stripped.
                if (AccountManager.INSTANCE.isAutoLogin()) {
                    NotificationHelper.getInstance().getStorage().getEditor().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1);
                    getScreenService().showActivity(HomeActivity.class);
                    getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
                    getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number);
                } else {
                    Intent intent = new Intent(CallActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        }
	}
}
