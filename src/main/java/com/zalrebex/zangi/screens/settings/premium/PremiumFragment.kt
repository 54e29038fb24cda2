/*
 * Purchase screen. onCreateView builds a PremiumFragmentView and makes its toolbar the action bar.
 * onActivityCreated connects the view to a fragment-scoped PremiumViewModel, which is set as the
 * view's delegate for clicks. The view model also holds the activity for billing and links. When a
 * purchase succeeds it calls back here, and this screen is swapped for MyPremiumsFragment.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication

class PremiumFragment: Fragment(), PremiumPurchaseListener {
    private lateinit var viewModel: PremiumViewModel
    private lateinit var rootView: PremiumFragmentView

    override fun onPurchaseSucceeded() {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.frame_container, MyPremiumsFragment())
        // Allowing state loss lets the swap happen even when the billing callback arrives after
        // the activity has saved its state.
        transaction?.commitAllowingStateLoss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(PremiumViewModel::class.java)

        // The retained view model receives the current fragment as its listener each time
        // onActivityCreated runs.
        viewModel.setListener(this)

        rootView.setDelegate(viewModel)
        viewModel.setActivity(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = PremiumFragmentView(context)

        (activity as AppCompatActivity).setSupportActionBar(rootView.toolBar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.context, R.drawable.ic_arrow_back_blue))
        } else {
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }

        // Without this call, onOptionsItemSelected would not receive the tap on the home arrow.
        setHasOptionsMenu(true)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
