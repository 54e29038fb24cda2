/*
 * Builds a tab strip over a ViewPager whose adapter serves three fragments created with the
 * activity, titled from a parallel array. sInstance exposes the live activity statically. The
 * three setters each take one tab's selection as a copy and recompute selectedItemsCount, which
 * drives the title. While that count is above zero, back and the up button clear every attached
 * fragment's selection and the three lists instead of leaving.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What a chat has shared, in three tabs: pictures and videos, files, and links. The tabs report
 * their selected messages here; while anything is selected, the title shows how many, and back
 * clears the selection before it leaves.
 */
public class SharedMediaActivity extends AppModeNotifierActivity {

    public static SharedMediaActivity sInstance;

    /**
     * Sum of the three selection lists, kept current by updateTitle.
     */
    public int selectedItemsCount = 0;

    private List<ZangiMessage> mediaMessages = new ArrayList<>();
    private List<ZangiMessage> documentMessages = new ArrayList<>();
    private List<ZangiMessage> linkMessages = new ArrayList<>();

    private final SharedMediaFragment mediaFragment = new SharedMediaFragment();
    private final SharedMediaDocumentFragment documentFragment = new SharedMediaDocumentFragment();
    private final SharedMediaLinkFragment linkFragment = new SharedMediaLinkFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(this);
        layout.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's id, so the pager needs one.
        pager.setId(R.id.frame_container);
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        // Index-aligned with titles: 0 is photos, 1 is files, 2 is links.
        final Fragment[] pages = {mediaFragment, documentFragment, linkFragment};
        final int[] titles = {R.string.photos, R.string.files, R.string.links};
        // Only the visible page is resumed; the others stay started, so a page's onResume runs
        // when it is selected.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        // Creates one tab per page from getPageTitle and keeps tab and page in step.
        tabs.setupWithViewPager(pager);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The lists start empty, so the first title is share_media.
        updateTitle();
    }

    public void setMediaMessageList(List<ZangiMessage> messages) {
        // Copied so later edits to the caller's list cannot change the count without a call here.
        mediaMessages = new ArrayList<>(messages);
        updateTitle();
    }

    public void setDocumentMessagesList(List<ZangiMessage> messages) {
        documentMessages = new ArrayList<>(messages);
        updateTitle();
    }

    public void setLinkMessageList(List<ZangiMessage> messages) {
        linkMessages = new ArrayList<>(messages);
        updateTitle();
    }

    private void updateTitle() {
        // For example, 2 photos, 1 file and 0 links give the title "3"; all zero restores
        // share_media.
        selectedItemsCount = mediaMessages.size() + documentMessages.size() + linkMessages.size();
        if (selectedItemsCount > 0) {
            setTitle(String.valueOf(selectedItemsCount));
        } else {
            setTitle(R.string.share_media);
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedItemsCount > 0) {
            // Only fragments the pager has attached are listed; pages never created hold no
            // selection.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SharedMediaFragment) ((SharedMediaFragment) fragment).clearSelection();
                if (fragment instanceof SharedMediaDocumentFragment) ((SharedMediaDocumentFragment) fragment).clearSelection();
                if (fragment instanceof SharedMediaLinkFragment) ((SharedMediaLinkFragment) fragment).clearSelection();
            }
            // The lists are cleared here as well, so the count reaches 0 whatever the fragments
            // report.
            mediaMessages.clear();
            documentMessages.clear();
            linkMessages.clear();
            updateTitle();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through back, so any selection is cleared before the screen closes.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced sInstance, so only this activity's own
        // reference is dropped.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
