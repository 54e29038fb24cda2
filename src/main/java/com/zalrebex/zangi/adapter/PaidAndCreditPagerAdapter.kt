/*
 * Supplies a ViewPager with page views that are built beforehand and kept in a list.
 * instantiateItem attaches a page's view to the container and returns that same view as the page's
 * key. isViewFromObject can then match view and key by equality, and destroyItem can detach the
 * view by casting the key back to View.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.screens.PaindAndCreditPageView

class PaidAndCreditPagerAdapter(private val context: Context) : PagerAdapter() {
    private var pages: List<PaindAndCreditPageView> = ArrayList()

    fun setPages(pages: List<PaindAndCreditPageView>) {
        this.pages = pages
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Only positions 0 and 1 have titles; any other position gets an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.paid_calls)
            1 -> context.getString(R.string.credit)
            else -> ""
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = pages[position]
        // Refreshes the page's list rows each time the page is attached to the container again.
        view.recyclearView.adapter?.notifyDataSetChanged()
        container.addView(view)
        return pages[position]
    }

}
