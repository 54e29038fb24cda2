/*
 * Shows a group room's member list inside the base screen's root layout and hands its logic to
 * RoomMembersViewModel. onCreateView builds the RoomMembersView first, and then onViewCreated gets
 * the view model and binds it to that view, the activity, the context and this fragment as
 * listener. Search text goes to the model for filtering, the all-admin toggle turns search on or
 * off, and onDestroyView detaches the model.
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
import com.zalrebex.zangi.screens.BaseZangiFragment

open class MembersFragment : BaseScreenFragment(), AdminSwitchListener {

    private var map: HashMap<*, *>? = null
    lateinit var membersView: RoomMembersView
    private lateinit var model: RoomMembersViewModel

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        // Empties the menu before the base class builds it, so no earlier items stay.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        autoManageOptionsMenu = true
        autoManageSearchMenu = true
        // The theme is set before RoomMembersView is created so the view is built with it, and
        // context!! throws if the fragment is not attached.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        membersView = RoomMembersView(context!!)
        getRootLayout().addView(membersView)
        setupScreen()
        setStatusBarMode(BaseZangiFragment.StatusBarMode.STATUS_BAR_BOTTOM)
        getToolbar().title = getContext()?.getString(R.string.room_members_title)
        getToolbar().setTitleTextAppearance(getContext(), R.style.ToolbarTitleAppearanceGroupSettings)
        return getRootLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The guard skips detach when onViewCreated never assigned the model, because reading the
        // unset lateinit would throw.
        if (this::model.isInitialized) { model.detach() }
        clearCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this)[RoomMembersViewModel::class.java]
        // Weak references keep the model from holding the fragment, activity or view alive.
        model.listener = WeakReference(this)
        model.attach(context)
        model.activity = WeakReference(activity as AppCompatActivity)
        model.bindView(WeakReference(membersView))
    }

    override fun onAllAdminChanged(check: Boolean) {
        setAdminMode(check)
    }

    /**
     * Search is offered only while roles are set per member, the only time member rows are listed.
     */
    private fun setAdminMode(perMember: Boolean) {
        setSearchEnabled(perMember)
    }

    override fun onSearchTextChanged(query: String?) {
        if (this::model.isInitialized) { model.filterMembers(query) }
    }

    override fun clearCache() { this.map?.clear() }
}
