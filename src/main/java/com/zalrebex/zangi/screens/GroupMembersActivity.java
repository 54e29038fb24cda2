package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.iGospel.fragments.ChannelInfoFragmentView;
import com.zalrebex.zangi.iGospel.fragments.NewChannelFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupChatInfoFragment;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;

import java.lang.ref.WeakReference;

/**
 * Shows group or channel info, or creation screens, chosen by the "ABC" extra.
 */
public class GroupMembersActivity extends AppModeNotifierActivity {

    /**
     * Weak, so the static field does not keep a destroyed activity alive.
     */
    public static WeakReference<GroupMembersActivity> sInstance;
    private GroupInfoFragmentView groupInfoFragmentView = null;
    private ChannelInfoFragmentView channelInfoFragmentView = null;

    public boolean back() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if(count >= 1) {
            getSupportFragmentManager().popBackStack();
        }
        count = getSupportFragmentManager().getBackStackEntryCount();
        return count == 0;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Info screens lay out under the status bar; the flag is applied only on API 21+.
        if (fragment instanceof GroupInfoFragmentView || fragment instanceof ChannelInfoFragmentView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Channel info always handles Back itself; group info does so only when the back stack is
        // empty, so pushed screens pop first.
        if (channelInfoFragmentView != null || (groupInfoFragmentView != null && count == 0)){
            if (channelInfoFragmentView != null){
                channelInfoFragmentView.handleBackPressed();
            }
            if (groupInfoFragmentView != null){
                groupInfoFragmentView.handleBackPressed();
            }

        }else{
            super.onBackPressed();
        }
    }

    /**
     * RESULT_OK is set before leaving so the caller sees the removal; the intent carries no data.
     */
    public void removeMemberFromGroup() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<>(this);
        // Enter animation off; onPause does the same for exit.
        overridePendingTransition(0, 0);
        setContentView(R.layout.base_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.info_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Without the "ABC" extra no fragment is added.
        if (getIntent() != null && getIntent().getStringExtra("ABC") != null) {
            if (getIntent().getStringExtra("ABC").equalsIgnoreCase("FROM_HOME_ACTIVITY")) {
                if(getIntent().getBooleanExtra("IS_CHANNEL_BUTTON_CLICKED",false)){
                    toolbar.setTitle(R.string.new_channel);
                    NewChannelFragment newChannelFragment = new NewChannelFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_layout_general, newChannelFragment);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                else {
                    GroupChatInfoFragment fragment1 = new GroupChatInfoFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_layout_general, fragment1);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }

            } else {
                // Exactly one of the two view fields is set; onBackPressed routes Back by which
                // one is non-null. The opener (the open chat's title, or a recent's group) hands on its conversation.
                com.zalrebex.zangi.core.model.sms.Conversation shown = (com.zalrebex.zangi.core.model.sms.Conversation) getIntent().getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT");
                if (!shown.isChannel()) {
                    groupInfoFragmentView = new GroupInfoFragmentView();
                }
                else {
                    channelInfoFragmentView = new ChannelInfoFragmentView();
                }
                getSupportActionBar().hide();
                toolbar.setVisibility(View.GONE);
                if(shown.isChannel()){
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_layout_general, channelInfoFragmentView);
                    transaction.commitAllowingStateLoss();
                }
                else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_layout_general, groupInfoFragmentView);
                    transaction.commitAllowingStateLoss();
                }
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        // Registered weakly, and only while a conversation screen exists.
        if (ZangiConversationManager.INSTANCE.getConversationScreen() != null) {
            ZangiConversationManager.INSTANCE.setGroupMembersRef(new WeakReference<>(this));
        }
    }

    @Override
    public boolean processKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return !back();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pops one entry but never finishes, even with an empty stack.
            back();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
