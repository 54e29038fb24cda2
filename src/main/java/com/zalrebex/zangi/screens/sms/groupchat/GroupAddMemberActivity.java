/*
 * Shows one of two group screens inside a layout built in code: a vertical LinearLayout holding an
 * app bar with a toolbar, above a FrameLayout with id R.id.axmax that receives the chosen
 * fragment. onCreate reads the conversation and mode from intent extras; ADD_MEMBERS loads a
 * ContactsTabFragment preloaded with numbers from the shared ZangiConversationManager, and any
 * other value loads a GroupEditFragment. Back and home both go through onBackPressed, which
 * releases the edit fragment's room model first.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.google.android.material.appbar.AppBarLayout;

public class GroupAddMemberActivity extends AppModeNotifierActivity {

    /**
     * True only after onCreate takes the edit branch; onBackPressed checks it before unregistering
     * the room model.
     */
    private boolean isgroupEditFragment = false;
    /**
     * The ADD_MEMBERS default is overwritten by the "Key" extra; with no such extra it becomes
     * null, which fails the ADD_MEMBERS test, so the edit screen is shown.
     */
    private AddMemberMode createEnumTypes = AddMemberMode.ADD_MEMBERS;
    private GroupEditFragment groupEditFragment;
    private Conversation conversation;
    private LinearLayout linearLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;


    /**
     * linearLayout must be assigned before createAppBarLayout runs, since that method adds the app
     * bar to it; adding the bar first puts it above the fragment container.
     */
    private View getView() {
        linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        linearLayout.setOrientation(LinearLayout.VERTICAL);


        createAppBarLayout();

        FrameLayout frameLayout = new FrameLayout(this);
        // Both fragment transactions in onCreate replace into this id, so it has to match them.
        frameLayout.setId(R.id.axmax);
        linearLayout.addView(frameLayout);

        return linearLayout;
    }


    void createAppBarLayout() {
        appBarLayout = new AppBarLayout(this);
        setTheme(R.style.AppTheme_AppBarOverlay);
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        // createToolbar installs the toolbar as the support action bar, so it must run before the
        // getSupportActionBar calls below.
        createToolbar();
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        linearLayout.addView(appBarLayout);
    }

    void createToolbar() {
        toolbar = new Toolbar(this);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance);
        appBarLayout.addView(toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // Unregisters only in edit mode and only when the fragment exists, before
        // super.onBackPressed closes the screen.
        if (isgroupEditFragment){
            if (groupEditFragment!=null)
                groupEditFragment.unregisterRoomModel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, and with it the support action bar, exists before either branch runs, so the
        // edit branch can set the title.
        setContentView(getView());

        if (getIntent() != null) {
            conversation = (Conversation) getIntent().getSerializableExtra("conversation");
            createEnumTypes = (AddMemberMode) getIntent().getSerializableExtra("Key");
        }
        if (createEnumTypes == AddMemberMode.ADD_MEMBERS) {
            isgroupEditFragment = false;
            ContactsTabFragment contactsTabFragment= new ContactsTabFragment();
            contactsTabFragment.setScreenArgs(ContactsTabFragment.ContactsScreenType.GROUP_INFO, conversation);
            // The numbers are read from the shared manager first and then cleared to null, so the
            // manager no longer holds them once this fragment has them.
            ZangiConversationManager chatSession= ZangiConversationManager.INSTANCE;
            contactsTabFragment.addZangiNumbers(chatSession.getSelectedNumbers());
            chatSession.setSelectedNumbers(null);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.axmax, contactsTabFragment);
            fragmentTransaction.commit();
        }
        else {
            isgroupEditFragment = true;
            groupEditFragment =new GroupEditFragment();
            groupEditFragment.setConversation3(conversation);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.axmax, groupEditFragment);
            fragmentTransaction.commit();
            getSupportActionBar().setTitle(getResources().getString(R.string.msg_status_info));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed to get the same room-model cleanup as the back
        // key; the return value still comes from the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public enum AddMemberMode {
        ADD_MEMBERS,
        GROUP_EDIT
    }

}
