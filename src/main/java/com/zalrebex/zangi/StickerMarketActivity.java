/*
 * Hosts the sticker screens in one container and picks the fragment to show from an integer state
 * kept under a key in the screen service's shared state bundle. replaceFragment reads that state
 * on create and on every new intent, so callers have to store the state before starting this
 * activity or delivering a new intent to it. The same state decides what the toolbar up button
 * does: it finishes the activity in the settings state and presses back in most others.
 */
package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.FreeStickersFragment;
import com.zalrebex.zangi.screens.stikers.SendInviteContactListFragment;
import com.zalrebex.zangi.screens.stikers.StickerPackFragment;
import com.zalrebex.zangi.screens.stikers.StickerSettingsFragment;
import com.zalrebex.zangi.screens.stikers.StickersListFragment;

public class StickerMarketActivity extends AppModeNotifierActivity {
    private static String TAG = StickerMarketActivity.class.getCanonicalName();
    /**
     * Screen states stored under STICKERS_SCREEN_STATE; 0 is also what is read when the key is
     * absent.
     */
    public static final int DEFAULT_STATE = 0;
    public static final int STATE_STICKERS_LIST = 1;
    public static final int STATE_STICKERS_SETTINGS = 2;
    public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
    public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
    public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "!!!!!onCreate");
        this.setContentView(R.layout.sticker_market_activity);

        // On API 21 and above the separate shadow view is hidden when the layout contains one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = (View) this.findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar set just above, which is why later calls use
        // it without null checks.
        this.getSupportActionBar().setShowHideAnimationEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Builds the first fragment from the state stored at this moment.
        this.replaceFragment();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent does not change the state by itself; the fragment is rebuilt from whatever
        // state the bundle holds now.
        this.replaceFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the up button is handled here; other items go straight to the superclass.
        if (id == android.R.id.home) {
            int state = NotificationHelper.getInstance().getScreenService().getStateBundle().getInt("com.zalrebex.elloapp.STICKERS_SCREEN_STATE", DEFAULT_STATE);
            // Settings (2) finishes the activity; states 0, 3, 4 and 5 call onBackPressed; the
            // list state (1) and unknown values match no case, so only the superclass sees the
            // item.
            switch (state) {
                case DEFAULT_STATE:
                    this.onBackPressed();
                    break;
                case STATE_STICKERS_SETTINGS:
                    this.finish();
                    break;
                case STATE_STICKERS_BUCKET_PREVIEW:
                    this.onBackPressed();
                    break;
                case STATE_STICKERS_FREE_GET_PREVIEW:
                    this.onBackPressed();
                    break;
                case STATE_STICKERS_INVITE_FRAGMENT:
                    this.onBackPressed();
                    break;
            }
        }
        // The superclass result is returned even after the up button has been handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever fragment is in the container with a new one for the current state, tags it
     * with TAG and sets a matching toolbar title. Each call creates a fresh fragment, so nothing
     * held by the previous fragment instance is carried over.
     */
    public void replaceFragment() {
        int state = NotificationHelper.getInstance().getScreenService().getStateBundle().getInt("com.zalrebex.elloapp.STICKERS_SCREEN_STATE", DEFAULT_STATE);
        StickerPackFragment stickerActivityFragment;
        StickersListFragment stickersListActivityFragment;
        StickerSettingsFragment stickerSettingsFragment;
        FreeStickersFragment freeStickersFragment;
        SendInviteContactListFragment sendInviteContactListFragment;
        switch (state) {
            // The default and bucket-preview states both show a StickerPackFragment with the same
            // title.
            case DEFAULT_STATE:
                stickerActivityFragment = new StickerPackFragment();
                this.getSupportActionBar().setTitle(R.string.sticker_pac);
                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.sticker_market_activity_layout, stickerActivityFragment, TAG);
                // commit() schedules the replace to run later on the main thread, so the new
                // fragment is not yet attached when this method returns.
                fragmentTransaction.commit();
                break;
            case STATE_STICKERS_LIST:
                stickersListActivityFragment = new StickersListFragment();
                // The list state hides the action bar instead of setting a title; no case here
                // calls show(), so the bar stays hidden if the state later changes within this
                // activity.
                this.getSupportActionBar().hide();
                FragmentTransaction stickersListFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                stickersListFragmentTransaction.replace(R.id.sticker_market_activity_layout, stickersListActivityFragment, TAG);
                stickersListFragmentTransaction.commit();
                break;
            case STATE_STICKERS_SETTINGS:
                stickerSettingsFragment = new StickerSettingsFragment();
                this.getSupportActionBar().setTitle(R.string.title_stickers_settings);
                FragmentTransaction stickerSettingsFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                stickerSettingsFragmentTransaction.replace(R.id.sticker_market_activity_layout, stickerSettingsFragment, TAG);
                stickerSettingsFragmentTransaction.commit();
                break;
            case STATE_STICKERS_BUCKET_PREVIEW:
                stickerActivityFragment = new StickerPackFragment();
                this.getSupportActionBar().setTitle(R.string.sticker_pac);
                FragmentTransaction stickerPackFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                stickerPackFragmentTransaction.replace(R.id.sticker_market_activity_layout, stickerActivityFragment, TAG);
                stickerPackFragmentTransaction.commit();
                break;
            case STATE_STICKERS_FREE_GET_PREVIEW:
                freeStickersFragment = new FreeStickersFragment();
                this.getSupportActionBar().setTitle(R.string.get_free_title);
                FragmentTransaction freeStickersFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                freeStickersFragmentTransaction.replace(R.id.sticker_market_activity_layout, freeStickersFragment, TAG);
                freeStickersFragmentTransaction.commit();
                break;
            case STATE_STICKERS_INVITE_FRAGMENT:
                sendInviteContactListFragment = new SendInviteContactListFragment();
                this.getSupportActionBar().setTitle(R.string.select_contact);
                FragmentTransaction fragmentActivityFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                fragmentActivityFragmentTransaction.replace(R.id.sticker_market_activity_layout, sendInviteContactListFragment, TAG);
                fragmentActivityFragmentTransaction.commit();
                break;
            // Unknown state values leave the current fragment and title unchanged.
            default:
                break;
        }
    }
}
