/*
 * Holds OwnChannel, shared steps for tests in which the app's account owns a channel, and two
 * tests of the channel edit screen. createChannel comes first: it leaves the new channel open, and
 * openInfo, and through it openEdit and pickOnChannelSettings, start from that open chat's title.
 * Each step taps a view found by walking the view tree for a type or an exact text. It then calls
 * SignedInApp.settle so the tap's work has run before the next lookup.
 */
package com.zalrebex.zangi.screens.channel.manage

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.Rows
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.iGospel.fragments.ChannelSettingsFragment
import com.zalrebex.zangi.iGospel.fragments.ContactScreenFragment
import com.zalrebex.zangi.iGospel.screens.IGNewChannelScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.groupcall.ContactScreenInCall
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own channel, made from the contacts tab's "new channel" row, and its info screen. */
abstract class OwnChannel {
    /**
     * The walk is depth first, parent before children: for a row holding one TextView, it returns
     * the row and then the TextView.
     */
    protected fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Makes the public channel Daily News (link dailynews) and returns its uid; the channel is left open. */
    protected fun createChannel(home: FragmentActivity): String {
        // Pager page 2 is selected before the ContactsTabFragment is looked up in home's
        // fragments.
        home.findViewById<ViewPager>(R.id.pager).currentItem = 2
        SignedInApp.settle()
        home.supportFragmentManager.fragments.filterIsInstance<ContactsTabFragment>().first().openGroupMembers()
        // openGroupMembers starts the form as an activity. Its intent is taken from home's shadow
        // and launched.
        val form = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        // The IGNewChannelScreen is found by walking the view of the form's first fragment.
        val screen = views(form.supportFragmentManager.fragments.first().requireView()).filterIsInstance<IGNewChannelScreen>().first()
        screen.groupNameEditText.setText("Daily News")
        screen.descriptionTextInputLayout.setText("News every day")
        screen.publicCheckBox.performClick()
        SignedInApp.settle()
        // The first confirm moves from the form to the access screen. The second, on the same
        // toolbar item, makes the channel with the access screen as it stands.
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settle()
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        // Making the channel is asynchronous. The wait ends when a chat screen is attached to
        // home, and the current conversation's jid is then the channel's uid.
        SignedInApp.settleUntil { home.supportFragmentManager.fragments.any { it is SmsConversationScreen } }
        return ZangiConversationManager.getCurrentConversation()!!.conversationJid!!
    }

    /** The open channel's title → channel info; returns the info screen's activity. */
    protected fun openInfo(home: FragmentActivity): GroupMembersActivity {
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return info
    }

    /**
     * Returns the first view under the content view whose text equals text exactly. Kotlin's first
     * throws NoSuchElementException if none does.
     */
    protected fun row(activity: FragmentActivity, text: String): View =
        views(activity.findViewById(android.R.id.content)).first { (it as? TextView)?.text == text }

    /** Channel info → subscribers → add subscribers; returns the contact picker. */
    protected fun openAddSubscribers(info: GroupMembersActivity): ContactScreenInCall {
        row(info, info.getString(R.string.ig_subscribers_text)).performClick()
        SignedInApp.settle()
        // The walk climbs from the label through its parents to the first view with a click
        // listener, and taps that view.
        row(info, info.getString(R.string.add_subscribers)).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        SignedInApp.settle()
        // The picker is the view of the ContactScreenFragment that the add row attached.
        return info.supportFragmentManager.fragments.filterIsInstance<ContactScreenFragment>().first().requireView() as ContactScreenInCall
    }

    /** Channel info → [list] → [add] (channel settings): taps the subscriber whose row shows one of [who] (name or number). */
    protected fun pickOnChannelSettings(home: FragmentActivity, list: Int, add: Int, vararg who: String) {
        val info = openInfo(home)
        row(info, home.getString(list)).performClick()
        SignedInApp.settle()
        // As in openAddSubscribers, the add label's first ancestor with a click listener is
        // tapped.
        row(info, home.getString(add)).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        SignedInApp.settle()
        // The subscribers to pick from are in the first RecyclerView under the
        // ChannelSettingsFragment's view.
        val rows = views(info.supportFragmentManager.fragments.filterIsInstance<ChannelSettingsFragment>().first().requireView()).filterIsInstance<RecyclerView>().first()
        // Rows load asynchronously, so the test waits for Rows.showing to find a match before
        // tapping it.
        SignedInApp.settleUntil { Rows.showing(rows, *who) != null }
        Rows.showing(rows, *who)!!.performClick()
    }

    /** Channel info → "Group info edit": the edit screen with its name, link and description fields. */
    protected fun openEdit(home: FragmentActivity): Pair<GroupAddMemberActivity, List<EditText>> {
        val info = openInfo(home)
        row(info, home.getString(R.string.group_info_edit)).performClick()
        // The edit screen is started from the info activity, so its intent comes from info's
        // shadow, not home's.
        val edit = SignedInApp.launch<GroupAddMemberActivity>(shadowOf(info).nextStartedActivity)
        SignedInApp.settle()
        // The EditTexts come in tree order. The tests use the first as name, the second as link
        // and the last as description.
        return edit to views(edit.findViewById(android.R.id.content)).filterIsInstance<EditText>()
    }
}

/** The owner edits the channel's title, link (checked free by the server) and description: the server holds them and the app shows them. */
@RunWith(RobolectricTestRunner::class)
class ChannelEditTest : OwnChannel() {
    @Test
    fun aNewTitleLinkAndDescriptionReachTheServer() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_editor")
        val uid = createChannel(home)
        val (edit, fields) = openEdit(home)
        fields.first().setText("Morning News")
        fields[1].setText("morningnews")
        // The wait ends when the link field's text colour equals color_green, and only then is the
        // description typed and saved.
        SignedInApp.settleUntil { fields[1].currentTextColor == ContextCompat.getColor(edit, R.color.color_green) }
        fields.last().setText("News every morning")
        // The edit activity's first menu item saves.
        shadowOf(edit).clickMenuItem(0)
        // The edit reaches the server asynchronously, so the new title is awaited before the link
        // is checked.
        SignedInApp.settleUntil { EngineStandIn.roomTitle(uid) == "Morning News" }
        assertEquals("Morning News", EngineStandIn.roomTitle(uid))
        assertEquals("morningnews", EngineStandIn.roomLink(uid))
        // A further settle runs pending work before the stored conversation's channel is read from
        // the chat database.
        SignedInApp.settle()
        val channel = ZangiEngine.getInstance().chatDatabase.getConversation(uid)!!.zangiGroup!!.channel!!
        assertEquals("Morning News", channel.channelName)
        assertEquals("News every morning", channel.channelDescription)
    }
}

/** A link of four letters or fewer is refused before anything is sent: the channel keeps its title. */
@RunWith(RobolectricTestRunner::class)
class ChannelShortLinkTest : OwnChannel() {
    @Test
    fun aTooShortLinkStopsTheEdit() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_short")
        val uid = createChannel(home)
        val (edit, fields) = openEdit(home)
        fields.first().setText("Morning News")
        // abc has three letters, so saving must stop on the edit screen.
        fields[1].setText("abc")
        shadowOf(edit).clickMenuItem(0)
        SignedInApp.settle()
        // The edit activity stays open, and the server keeps the old title.
        assertFalse(edit.isFinishing)
        assertEquals("Daily News", EngineStandIn.roomTitle(uid))
    }
}
