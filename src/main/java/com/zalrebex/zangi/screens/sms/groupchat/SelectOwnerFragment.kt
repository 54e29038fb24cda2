/*
 * Shows the searchable list of group members from which a new owner is picked. The layout is built
 * in code. onViewCreated then gets a fragment-scoped SelectOwnerViewModel, gives it a weak
 * activity reference, attaches the model's adapter and registers the fragment for list visibility
 * changes. Search text goes straight to the model's filter, and onDestroy detaches the model from
 * RoomManager.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.screens.BaseScreenFragment
import java.lang.ref.WeakReference
import com.zalrebex.zangi.screens.BaseZangiFragment.StatusBarMode

class SelectOwnerFragment: BaseScreenFragment(), SelectOwnerViewModel.AdapterVisibilityListener {

    lateinit var selectOwnerView: SelectOwnerView
    lateinit var model: SelectOwnerViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        showToolbar = true
        showBackButton = true
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        // selectOwnerView must exist by now, because onViewCreated sets its recycler adapter.
        selectOwnerView = SelectOwnerView(context!!)
        rootLayout().addView(selectOwnerView)
        initContentLayout()
        statusBarMode = StatusBarMode.STATUS_BAR_BOTTOM
        toolbar.title = context?.getString(R.string.owner_select_fragment_title)
        return rootLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        model.unregister()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(SelectOwnerViewModel::class.java)
        // A WeakReference lets the view model, which can outlive this fragment, show dialogs and
        // finish the activity without holding on to it.
        model.activity = WeakReference(activity as AppCompatActivity)
        selectOwnerView.recyclerView.adapter = model.adapter
        model.listener = this
    }

    override fun onSearchTextChanged(text: String?) {
        model.filter(text)
    }

    override fun setAdapterVisibility(visible: Boolean) {
        selectOwnerView.setAdapterVisibility(visible)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        // Empties the menu first, so only what the base class adds remains.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
