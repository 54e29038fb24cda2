package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.zalrebex.elloapp.R;

/**
 * The pop-up that shows an incoming message over whatever is on screen and lets it be answered
 * (QuickChatDialog). isQuickChatOpened is true while it is shown, so a new message is handed to
 * it instead of opening a second one.
 */
public class QuickChatActivity extends AppModeNotifierActivity {

    public static boolean isQuickChatOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.frame_container);
        setContentView(container);
        if (savedInstanceState == null) {
            showDialog();
        }
    }

    /**
     * A message arriving while the pop-up is open replaces the one shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showDialog();
    }

    private void showDialog() {
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new QuickChatDialog()).commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isQuickChatOpened = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isQuickChatOpened = false;
    }
}
