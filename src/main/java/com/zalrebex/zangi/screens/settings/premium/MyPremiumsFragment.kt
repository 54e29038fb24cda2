/*
 * Lists the user's premiums. onCreateView sets up the toolbar and places a MyPremiumsFragmentView
 * inside the content layout inherited from the base class. onActivityCreated then fills that
 * view's recycler from a fragment-scoped MyPremiumsViewModel. The fragment lifecycle runs
 * onCreateView first, so rootView is already set when onActivityCreated uses it.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.screens.BaseScreenFragment

class MyPremiumsFragment: BaseScreenFragment() {
    private lateinit var viewModel: MyPremiumsViewModel
    private lateinit var rootView: MyPremiumsFragmentView
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(MyPremiumsViewModel::class.java)

        // Builds a new adapter and item list on every call, replacing whatever the retained view
        // model held before.
        viewModel.setupAdapter()
        rootView.recycler.adapter = viewModel.adapter
        // setItems never notifies, so the refresh is triggered here after the adapter is attached.
        rootView.recycler.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setBackButtonEnabled(true)
        setShadowVisible(false)

        toolbar.title = getString(R.string.premium)

        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        rootView = MyPremiumsFragmentView(context ?: MainApplication.context)
        contentLayout.addView(rootView)

        return contentLayout
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A home tap triggers back navigation, and the base handling still decides the return
        // value.
        if (item?.itemId == android.R.id.home) {
            activity?.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
