package com.zalrebex.zangi.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.sms.ScreenTabSMS;

/**
 * Pager adapter with four fixed tabs that keeps its own reference to each tab fragment so callers
 * can reach them by position.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private Fragment smsTab;
    private Fragment recentTab;
    private Fragment contactsTab;
    private Fragment moreTab;

    private int tabCount;

    public MainPagerAdapter(FragmentManager fragmentManager, int tabCount) {
        super(fragmentManager);
        this.tabCount = tabCount;
    }

    // Creates the tab fragment for the given position and caches it
    @Override
    public Fragment getItem(int i) {
        // Positions outside 0..3 create nothing and return null.
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = new ScreenTabSMS();
                smsTab = fragment;
                break;
            case 1:
                fragment = new ScreenTabRecent();
                recentTab = fragment;
                break;
            case 2:
                fragment = new ContactsTabFragment();
                contactsTab = fragment;
                break;
            case 3:
                fragment = new ScreenTabMore();
                moreTab = fragment;
                break;
        }

        return fragment;
    }

    /**
     * Returns null for a tab whose fragment has not been created or restored yet, and for any
     * position outside 0..3.
     */
    public Fragment getCachedItem(int index) {
        switch (index) {
            case 0:
                return smsTab;
            case 1:
                return recentTab;
            case 2:
                return contactsTab;
            case 3:
                return moreTab;
        }
        return null;
    }

    // Has the pager rebuild its pages, e.g. after the current tab was changed from outside
    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    // Number of tabs
    @Override
    public int getCount() {
        return tabCount;
    }

    // Refreshes the cached fragment with the instance restored by the pager
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may hand back an instance it restored instead of one built in getItem, so the cache
        // is overwritten here to track the fragment actually shown.
        Object obj = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                smsTab = (Fragment) obj;
                break;
            case 1:
                recentTab = (Fragment) obj;
                break;
            case 2:
                contactsTab = (Fragment) obj;
                break;
            case 3:
                moreTab = (Fragment) obj;
                break;
        }
        return obj;
    }
}
