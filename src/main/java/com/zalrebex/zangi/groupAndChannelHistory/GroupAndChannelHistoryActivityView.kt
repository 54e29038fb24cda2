/*
 * Builds a full-screen layout in code: a toolbar strip holding a back arrow and a two-tab
 * TabLayout, with a ViewPager filling the space under it. The init block sets the order. The
 * toolbar and its children come first so the pager can be placed below the toolbar's id. Then two
 * page views are created, and last the tab layout is bound to the pager. The views are lateinit
 * properties that outside code can reach.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.UiUtils
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList

class GroupAndChannelHistoryActivityView(context: Context) : RelativeLayout(context) {

    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var backButton: ImageView
    /**
     * Holds the same two instances as pag1 and pag2, in that order.
     */
    lateinit var pagesList: MutableList<GroupAndChannelsHistoryViewPagerItem>
    lateinit var pag1: GroupAndChannelsHistoryViewPagerItem
    lateinit var pag2: GroupAndChannelsHistoryViewPagerItem
    lateinit var toolBar: RelativeLayout

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createToolBar()
        createViewPager()
        createViewPagerPages()
        // Runs last, after both the tab layout and the pager exist; calling it earlier would read
        // an uninitialized lateinit property.
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Must run after toolBar is assigned because it adds the button to it; the button sits 18dp
     * from the left, centered vertically in the bar.
     */
    private fun createBckButton() {
        backButton = ImageView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams.leftMargin = 18.dipToPxInt()
        backButton.layoutParams = layoutParams
        backButton.setImageResource(R.drawable.ic_back_darck)
        toolBar.addView(backButton)
    }

    private fun createTabLayout() {
        // Wrapping the context applies SharedMediaTabLayoutStyle to the TabLayout when it is
        // constructed.
        tabLayout = TabLayout(ContextThemeWrapper(context, R.style.SharedMediaTabLayoutStyle))
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 56.dipToPxInt())
        layoutParams.leftMargin = 42.dipToPxInt()
        layoutParams.rightMargin = 42.dipToPxInt()
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tabLayout.layoutParams = layoutParams
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.isTabIndicatorFullWidth = true
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.divider_color))
        // Selected and unselected text use the same color, so only the indicator shows which tab
        // is active.
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.color_black_chat), ContextCompat.getColor(context, R.color.color_black_chat))
        initTab()
        toolBar.addView(tabLayout)
    }

    private fun createToolBar() {
        toolBar = RelativeLayout(context)
        // createViewPager's BELOW rule refers to this id, so the toolbar must have it and be added
        // before the pager.
        toolBar.id = R.id.tool_bar_layout
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.getActionBarHeight(context))
        toolBar.layoutParams = layoutParams
        createBckButton()
        createTabLayout()
        addView(toolBar)
    }

    private fun createViewPager() {
        viewPager = ViewPager(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.tool_bar_layout)
        viewPager.layoutParams = layoutParams
        addView(viewPager)
    }

    private fun createViewPagerPages() {
        pagesList = ArrayList()
        pag1 = GroupAndChannelsHistoryViewPagerItem(context)
        pag2 = GroupAndChannelsHistoryViewPagerItem(context)
        pagesList.add(pag1)
        pagesList.add(pag2)
    }

    /**
     * Adds the subscribed tab first and the owner tab second, so tab index 0 is the subscribed
     * one.
     */
    private fun initTab() {
        val firstTab = tabLayout.newTab()
        firstTab.setText(context.getString(R.string.subscribed))
        val secondTab = tabLayout.newTab()
        secondTab.setText(context.getString(R.string.owner))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.addTab(firstTab)
        tabLayout.addTab(secondTab)
    }
}
