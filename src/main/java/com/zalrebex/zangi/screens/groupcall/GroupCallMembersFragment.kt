/*
 * Shows a group's members in a white full-screen list with one button under it, all built in code.
 * The members and the mode must be set before the view is created: onCreateView hands the members
 * to GroupCallMembersViewModel.initialize and picks the button text from the mode. The view model
 * owns the list adapter and its selection. The button checks how many members are selected, then
 * either shows a notice or has the view model create the group and closes this screen.
 */
package com.zalrebex.zangi.screens.groupcall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.screens.BaseZangiFragment

/**
 * Picks up to three members of a large group for a group call. In start-call mode the button
 * starts the call with the picked members; otherwise it makes a group of them.
 */
open class GroupCallMembersFragment : BaseZangiFragment() {

    /**
     * Passed to the view model as is, null included.
     */
    private var members: List<ChatMember>? = null
    /**
     * False by default; GroupCallFragment sets it to true in its init.
     */
    private var startCallMode = false

    fun setStartCallMode(startCallMode: Boolean) {
        this.startCallMode = startCallMode
    }

    fun setMembers(members: List<ChatMember>?) {
        this.members = members
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Scoped to this fragment, yet initialize runs again every time the view is built.
        val viewModel = ViewModelProvider(this).get(GroupCallMembersViewModel::class.java)
        viewModel.initialize(members, context)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xFFFFFFFF.toInt())
        // Clickable, so taps on empty parts of the screen do not fall through to the screen below.
        root.isClickable = true
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = viewModel.adapter
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val button = Button(context)
        button.setText(if (startCallMode) R.string.call_from_message else R.string.add_members_text)
        button.setOnClickListener {
            // With fewer than two selected, or no adapter (counted as zero), the hint is shown;
            // one picked member, for example, gets the hint.
            if ((viewModel.adapter?.getSelectedMembers()?.size ?: 0) < 2) {
                showInfoMessage(R.string.add_contact_for_group_cration)
            } else {
                // Both modes call createGroup; only the button text differs. The screen is then
                // popped off the back stack.
                viewModel.createGroup()
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        root.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return root
    }

    companion object {
        @JvmStatic
        fun getFragmentTag(): String = GroupCallMembersFragment::class.java.simpleName
    }
}
