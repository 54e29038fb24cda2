/*
 * Supplies the pages of a ViewPager from a list of prebuilt page views. Each view is added to the
 * container when it is instantiated and removed when it is destroyed. The view itself is the key
 * object, which isViewFromObject compares by equality.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.zalrebex.elloapp.R

class GroupAndChannelPagerAdapter(private val context: Context) : PagerAdapter(){
    /**
     * JvmName renames the generated setter so that it does not clash on the JVM with the explicit
     * setPages method. Neither setter notifies the pager.
     */
    @set:JvmName("assignPages")
    var pages: List<GroupAndChannelsHistoryViewPagerItem> = ArrayList()

    fun setPages(pages: List<GroupAndChannelsHistoryViewPagerItem>) {
        this.pages = pages
    }

    override fun destroyItem(container : ViewGroup,  position : Int, `object` : Any) {
        container.removeView(`object`  as View)
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles are fixed by position: 0 is subscribed, 1 is owner, and any other position gets
        // an empty string.
        return when(position){
            0->context.getString(R.string.subscribed)
            1->context.getString(R.string.owner)
            else->""
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val adapter = pages[position].recyclerView.adapter
        // Refreshing the page's list adapter on each attach shows items that were assigned while
        // the page was detached.
        adapter?.notifyDataSetChanged()
        container.addView(pages[position])
        return pages[position]
    }

    override fun isViewFromObject(view : View, `object` : Any ):Boolean {
        return view == `object`
    }
}
