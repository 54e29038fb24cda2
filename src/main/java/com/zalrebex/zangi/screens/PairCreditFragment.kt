/*
 * Builds the payment history screen in code. It is a vertical column with a balance line, a search
 * field, tabs and a two-page ViewPager. PaymentListViewModel owns both list adapters and the pager
 * adapter; the fragment only hands it the page views and forwards search text to it. When the
 * model reports a tab through TabCallback, the fragment redraws the pager.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R

/**
 * The user's paid calls and credit payments, one tab each, loaded by PaymentListViewModel; the
 * balance that the buy-credit screen passes ("balance") is shown above them, and a search field
 * filters the open tab.
 */
class PairCreditFragment : BaseZangiFragment(), PaymentListViewModel.TabCallback {

    private val model = PaymentListViewModel()
    private var pager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        val balanceView = TextView(context)
        // When no "balance" argument was passed, nothing follows the colon.
        balanceView.text = getString(R.string.credit) + ": " + (arguments?.getString("balance") ?: "")
        val tabs = TabLayout(context)
        val viewPager = ViewPager(context)
        // A ViewPager needs an id to save and restore its state, and one built in code has none
        // until it is given one.
        viewPager.id = View.generateViewId()
        pager = viewPager

        // The listener is set before init, so any callback that init triggers reaches this
        // fragment.
        model.listener = this
        model.init(context, "")
        val paidPage = PaindAndCreditPageView(context)
        paidPage.recyclearView.adapter = model.recyclerAdapterPag1
        val creditPage = PaindAndCreditPageView(context)
        creditPage.recyclearView.adapter = model.recyclerAdapterPag2
        // The paid page is index 0 and the credit page index 1. These are the same indexes as the
        // tabs and as currentItem, which the filter uses.
        model.pagerAdapter.setPages(listOf(paidPage, creditPage))
        viewPager.adapter = model.pagerAdapter
        tabs.setupWithViewPager(viewPager)
        val search = EditText(context)
        search.setHint(R.string.search)
        // Only the open tab is filtered. For example, typing on tab 1 passes index 1 and the text,
        // or null when there is no text.
        search.doAfterTextChanged { model.onFilterChanged(viewPager.currentItem, it?.toString()) }

        column.addView(balanceView)
        column.addView(search)
        column.addView(tabs)
        column.addView(viewPager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return column
    }

    /** A tab's list has arrived: its rows are redrawn. */
    override fun onPageSelected(position: Int) {
        pager?.adapter?.notifyDataSetChanged()
    }

    companion object {
        val tag: String = PairCreditFragment::class.java.simpleName
    }
}
