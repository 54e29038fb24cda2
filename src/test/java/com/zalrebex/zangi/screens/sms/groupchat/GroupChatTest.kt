/*
 * Drives group features through the app's own screens. The abstract GroupChat base supplies the
 * other member's account, a view-text collector and a fixed-size layout helper. It also supplies
 * two navigation flows: one creates a group from the Contacts tab, the other reaches an open
 * group's edit form. Each test resets the engine and signs up, then builds a group either in the
 * app or from bob's side. It checks both the room state EngineStandIn reports and what the app
 * shows. createGroup needs a signed-up home activity, and openEdit needs a group chat already
 * open.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.GroupAndChannelHistoryActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryViewModel
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.ContactTabAdapterItem
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.channel.NewChannel
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Groups from the app's own screens: made with another account, then a message each way. */
abstract class GroupChat {
    /**
     * Every subclass uses this account as the group's other member. GroupLeftOnOtherSideTest adds
     * two more accounts of its own.
     */
    protected val bob = "37455000111"

    /**
     * Gathers the text of every TextView under v, depth first and in child order. A leaf that is
     * not a TextView adds nothing.
     */
    protected fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Measures and lays out v at exactly 1000 by 2000 pixels, so that a RecyclerView or ListView
     * creates child rows that getChildAt can reach. It returns v itself so calls can chain.
     */
    protected fun <T : View> list(v: T): T = v.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /** Contacts tab → its "create group" row → Bob found on the server and added → confirm → title → confirm; returns the room id. */
    protected fun createGroup(home: FragmentActivity, title: String): String {
        // bob is registered on the back end and signed in before the search below looks for his
        // number.
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        ContactSteps.row(home, home.getString(R.string.create_group)).performClick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ContactsTabFragment>().first()
        val menu = (home as HomeActivity).toolbar.menu
        (menu.findItem(R.id.search).actionView as SearchView).setQuery(bob, false)
        SignedInApp.settle()
        val rows = tab.requireView().findViewById<RecyclerView>(R.id.rv_contacts)
        (list(rows).getChildAt(0) as ContactTabAdapterItem).getLabelTextView().performClick()
        (menu.findItem(R.id.search).actionView as SearchView).setQuery("", false)
        SignedInApp.settle()
        // The first row of the cleared list is tapped. The toolbar's confirm item then leads on to
        // GroupMembersActivity.
        list(rows).getChildAt(0).performClick()
        menu.performIdentifierAction(R.id.confirm_button, 0)
        // Confirming starts an activity, so it is launched from the intent that the home shadow
        // records as started next. Its name field takes the title, and its own confirm item
        // creates the group.
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        info.findViewById<EditText>(R.id.group_name_edit).setText(title)
        info.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settle()
        // The room id comes from the first group_create entry in bob's inbox. The group must
        // therefore have reached bob by the time settle returns, or first throws.
        return EngineStandIn.inbox(bob).first { it["kind"] == "group_create" }["roomUid"] as String
    }

    /** The open group's title → group info → its menu's edit: returns the edit form. */
    protected fun openEdit(home: FragmentActivity): GroupEditFragment {
        // A conversation screen must be among home's fragments, or first throws.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        val infoView = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        SignedInApp.settle()
        // A local recursive search that returns v itself if it is a Toolbar, followed by every
        // Toolbar below it, depth first.
        fun toolbars(v: View): List<Toolbar> = listOfNotNull(v as? Toolbar) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toolbars(g.getChildAt(it)) } } ?: emptyList())
        // The first toolbar whose menu has any items is taken as the info screen's menu.
        val menu = toolbars(infoView.requireView()).first { it.menu.size() > 0 }.menu
        // The edit item is the first whose title equals the edit string, and its itemId is then
        // performed. first throws if no item matches.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == home.getString(R.string.edit) }.itemId, 0)
        // Edit is started from the info activity, so the intent is read from that activity's
        // shadow, not from home's.
        val edit = SignedInApp.launch<GroupAddMemberActivity>(shadowOf(info).nextStartedActivity)
        SignedInApp.settle()
        return edit.supportFragmentManager.fragments.filterIsInstance<GroupEditFragment>().first()
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupChatTest : GroupChat() {
    @Test
    fun aGroupMadeInTheAppReachesItsMemberAndTheChatList() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_lee")
        // createGroup reads the room id from bob's inbox, so the server-side checks below use the
        // id the server sent out.
        val uid = createGroup(home, "Friends")
        assertEquals("Friends", EngineStandIn.roomTitle(uid))
        // The keys of the members map are account ids. They must be exactly the app's account and
        // bob.
        assertEquals(setOf(EngineStandIn.appAccount(), bob), EngineStandIn.roomMembers(uid)!!.keys)
        // The pager is switched to its first page before the ScreenTabSMS fragment's list is read.
        home.findViewById<ViewPager>(R.id.pager).currentItem = 0
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        // The group title must be among the texts of the chat rows once they are laid out.
        assertTrue(texts(list(chats.requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view))).contains("Friends"))
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupHistoryTest : GroupChat() {
    @Test
    fun myGroupsAndChannelsListsTheChannelAndGroupTheAppMade() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_owner")
        // NewChannel.open returns a pair, and only its first part, the form, is needed to confirm
        // the channel.
        val (form, _) = NewChannel.open(home, "Daily News", "News every day")
        NewChannel.confirm(home, form)
        // Back is pressed before createGroup, which starts its flow from home's Contacts tab.
        home.onBackPressed()
        createGroup(home, "Team")
        MoreTabRows.tap(home, R.string.my_group_channels)
        val history = SignedInApp.launch<GroupAndChannelHistoryActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        assertTrue(texts(list(history.findViewById<View>(android.R.id.content))).containsAll(listOf("Daily News", "Team")))
        // The view model's owner list is read directly. The expected names put the Channels and
        // Groups headings before their items, with channels first.
        val owned = ViewModelProvider(history)[GroupAndChannelHistoryViewModel::class.java].ownerLiveData.value!!
        assertEquals(listOf("Channels", "Daily News", "Groups", "Team"), owned.map { it.name })
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupMessageTest : GroupChat() {
    @Test
    fun aGroupMessageMakesTheRoundTrip() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_group")
        val uid = createGroup(home, "Friends")
        // createGroup leaves the new group's chat open, so the first conversation screen is that
        // group's.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        chat.bottomSheet!!.messageInput!!.setText("Hello group")
        SignedInApp.settle()
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settle()
        // bob's inbox also holds the group_create entry, so the message is matched by both kind
        // and text.
        assertTrue(EngineStandIn.inbox(bob).any { it["kind"] == "message" && it["msg"] == "Hello group" })
        EngineStandIn.sendText(bob, uid, "Hi Ann")
        SignedInApp.settle()
        // isIncoming tells bob's message apart from the app's own messages in the same list.
        assertTrue(chat.adapter!!.getMessages().any { it.msg == "Hi Ann" && it.isIncoming })
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupLeftOnOtherSideTest : GroupChat() {
    @Test
    fun membersJoiningLeavingAndKickedOnTheOtherSideFollowInTheApp() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_member")
        val carl = "37455000222"
        // The group is made from bob's side with the app's account and carl as members, so the app
        // learns of it only through the engine.
        val uid = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount(), carl)
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        val rows = list(chats.requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view))
        assertTrue(texts(rows).contains("Club"))
        // The new group is expected as the first row of the chat list.
        rows.getChildAt(0).performClick()
        SignedInApp.settle()
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        // The lambda reads the chat database on every call, so each check sees the members as they
        // stand after the latest event. The jids are compared as sets, so order does not matter.
        val members = { ZangiEngine.getInstance().chatDatabase.getConversation(uid)!!.zangiGroup!!.actualMembers.map { it.memberJid } }
        assertEquals(setOf(bob, carl, EngineStandIn.appAccount()), members().toSet())
        EngineStandIn.leaveGroup(carl, uid)
        SignedInApp.settle()
        assertEquals(setOf(bob, EngineStandIn.appAccount()), members().toSet())
        val dave = "37455000333"
        EngineStandIn.addToGroup(bob, uid, dave)
        SignedInApp.settle()
        assertEquals(setOf(bob, dave, EngineStandIn.appAccount()), members().toSet())
        EngineStandIn.kickFromGroup(bob, uid, dave)
        SignedInApp.settle()
        assertEquals(setOf(bob, EngineStandIn.appAccount()), members().toSet())
        val shown = chat.adapter!!.getMessages().map { it.messageType }
        // Only join and kick are required among the chat's message types. The full list is the
        // failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf(MessageType.join, MessageType.kick)))
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupLeaveTest : GroupChat() {
    @Test
    fun leavingFromGroupInfoTakesTheAppOutOfTheRoom() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_leaver")
        // This test registers bob and signs him in before he creates the group.
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        val uid = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount())
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        list(chats.requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        val infoView = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        SignedInApp.settle()
        val menu = toolbars(infoView.requireView()).first { it.menu.size() > 0 }.menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == home.getString(R.string.leave_group_text) }.itemId, 0)
        SignedInApp.settle()
        // Leaving brings up a CallTypeBottomSheet in the info fragment's child fragment manager.
        // Tapping the first item of its list completes the leave.
        val sheet = infoView.childFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().first()
        // The ListView is laid out first so that getChildAt(0) returns a real row to pass as the
        // clicked view.
        sheet.requireView().findViewById<ListView>(R.id.call_type_list).let { list(it).performItemClick(it.getChildAt(0), 0, 0) }
        SignedInApp.settle()
        // After the leave, bob is the room's only member.
        assertEquals(setOf(bob), EngineStandIn.roomMembers(uid)!!.keys)
    }

    /**
     * The same depth-first Toolbar search as the local function in openEdit, which cannot be
     * called from outside that function.
     */
    private fun toolbars(v: View): List<Toolbar> =
        listOfNotNull(v as? Toolbar) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toolbars(g.getChildAt(it)) } } ?: emptyList())
}
