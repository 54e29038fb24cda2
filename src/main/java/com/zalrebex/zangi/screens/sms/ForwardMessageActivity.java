package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.utils.AppConstants;

/**
 * The screen that picks the chats a message, file or shared item is sent to
 * (MessageForwardFragment). Its title is the string the caller passes as the forward title extra.
 */
public class ForwardMessageActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.frame_container);
        setContentView(container);
        int title = getIntent().getIntExtra(AppConstants.forwardMessageTitleKey, 0);
        if (title != 0) {
            setTitle(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            MessageForwardFragment fragment = new MessageForwardFragment();
            fragment.setMode(MessageForwardFragment.ForwardMode.FORWARD);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
