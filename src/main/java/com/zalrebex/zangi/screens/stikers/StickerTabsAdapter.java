/*
 * Keeps a TabHost and a ViewPager in step and supplies the pager's pages. Choosing a tab moves the
 * pager and recolours the tab labels; swiping the pager sets the current tab, which in turn fires
 * onTabChanged. Pages come from getItem as new StickersListFragment instances, one per tab name.
 * addTab registers a tab whose content is an empty view, since the visible page comes from the
 * pager. getCount is fixed at two, and getItemPosition makes every data change rebuild all pages.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.util.ArrayList;

public class StickerTabsAdapter extends androidx.fragment.app.FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    ArrayList<StickersTabInfoItem> tabItems;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    Context context;

    /**
     * The constructor registers this adapter as both the tab listener and the page listener, so it
     * must run before either widget is used. It also keeps one page alive on each side of the
     * current one.
     */
    public StickerTabsAdapter(FragmentManager fm, ArrayList<StickersTabInfoItem> tabItems, Context ctx, TabHost tabHost, ViewPager pager) {
        super(fm);
        this.tabItems = tabItems;
        this.context = ctx;
        this.tabHost = tabHost;
        this.viewPager = pager;
        tabHost.setOnTabChangedListener(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new StickersListFragment for the tab's name. Positions past the end of
        // tabItems get an empty name.
        Fragment fragment = new StickersListFragment();
        Bundle bundle = new Bundle();
        String index = position < tabItems.size() ? tabItems.get(position).getName() : "";
        bundle.putString("SELECTION_TAB_LIST", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab's own content is a zero-size view because the ViewPager, not the TabHost, shows
        // the page.
        tabSpec.setContent(new EmptyTabContentFactory(context));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        // notifyDataSetChanged makes the pager query again; because getItemPosition returns
        // POSITION_NONE, every existing page is recreated through getItem.
        fragments.add(Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments));
        notifyDataSetChanged();
        // After every addition, focus goes back to the first tab.
        tabHost.getTabWidget().focusCurrentTab(0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are numbered from one: positions 0 and 1 give "Section 1" and "Section 2".
        return ("Section " + (position + 1));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Descendant focus is blocked while the tab is switched so the tab widget does not take
        // focus from the pager, and the previous setting is restored afterwards. setCurrentTab
        // fires onTabChanged, which sets the pager to this same position.
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();

        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onTabChanged(String tabId) {

        // The pager follows the tab. Every label is then greyed and the current one gets the main
        // colour, so each tab view must contain an R.id.indicator_text TextView, or findViewById
        // returns null.
        int pos = tabHost.getCurrentTab();
        viewPager.setCurrentItem(pos);
        TextView tv;
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator_text);
            tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.color_black_sub_text_color));
        }
        tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.indicator_text);
        tv.setTextColor(context.getApplicationContext().getResources().getColor(R.color.app_main_color));
    }

    @Override
    public int getCount() {
        // The count is two whatever tabItems holds and however many tabs were added, so getItem is
        // asked for positions 0 and 1 only.
        return 2;
    }

    @Override
    public int getItemPosition(Object fragment) {
        // POSITION_NONE tells the pager that no existing page is still valid, so any
        // notifyDataSetChanged destroys the pages and recreates them.
        return POSITION_NONE;
    }

    /**
     * Holds the fragment class and arguments used to instantiate a tab's fragment; the tag
     * argument is accepted but not stored.
     */
    static final class TabInfo {
        private final Class<?> fragmentClass;
        private final Bundle arguments;

        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.fragmentClass = clazz;
            this.arguments = args;
        }
    }

    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A bare view with zero minimum size, returned for every tag.
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
