package com.zalrebex.zangi.screens.channel

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.iGospel.fragments.IGCreateChannelFragment
import com.zalrebex.zangi.iGospel.screens.IGNewChannelScreen
import com.zalrebex.zangi.iGospel.screens.IGPaidChannelScreen
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.robolectric.Shadows.shadowOf

/** Test helper: a channel made as a user makes one, from the contacts tab's "create channel" row. */
object NewChannel {
    /** [v] and every view below it. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Contacts tab → "create channel" row: the channel's form, with [name] and [description] typed in. */
    fun open(home: FragmentActivity, name: String, description: String): Pair<GroupMembersActivity, IGNewChannelScreen> {
        ContactSteps.row(home, home.getString(R.string.ig_create_channel_text)).performClick()
        val form = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        val screen = views(form.supportFragmentManager.fragments.first().requireView()).filterIsInstance<IGNewChannelScreen>().first()
        screen.groupNameEditText.setText(name)
        screen.descriptionTextInputLayout.setText(description)
        SignedInApp.settle()
        return form to screen
    }

    /** Confirms the form, then the access screen after [access] sets it; waits for the channel's chat and returns its uid. */
    fun confirm(home: FragmentActivity, form: GroupMembersActivity, access: (IGPaidChannelScreen) -> Unit = {}): String {
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settle()
        access(form.supportFragmentManager.fragments.filterIsInstance<IGCreateChannelFragment>().first().requireView() as IGPaidChannelScreen)
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settleUntil { home.supportFragmentManager.fragments.any { it is SmsConversationScreen } }
        return ZangiConversationManager.getCurrentConversation()!!.conversationJid
    }
}
