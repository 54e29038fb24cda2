package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import java.lang.ref.WeakReference

/**
 * The group settings screen that group info's settings row opens: MembersFragment's layout under
 * the row's title, its list filled by a GroupSettingsViewModel.
 */
class GroupSettingsFragment : MembersFragment() {

    private lateinit var settings: GroupSettingsViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getToolbar().title = getString(R.string.group_info_edit)
        settings = ViewModelProviders.of(this)[GroupSettingsViewModel::class.java]
        settings.activity = WeakReference(activity as AppCompatActivity)
        settings.attach(context)
        membersView.recyclerView.adapter = settings.adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (this::settings.isInitialized) { settings.detach() }
    }
}
