/*
 * Drives the group info screen reached from an open group chat; GroupInfo holds the shared steps.
 * Three tests use it to add a member, kick a member and measure the info buttons. Each test signs
 * up, creates a group, calls openInfo to get from the chat title to GroupMembersActivity, and then
 * acts on views found by walking the view tree with views. Server-side checks read EngineStandIn's
 * room membership and inboxes, and app-side checks read the conversation's group record through
 * members.
 */
package com.zalrebex.zangi.screens.sms.groupchat.manage

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupChat
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The open group's title → group info. */
abstract class GroupInfo : GroupChat() {
    protected fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Requires an SmsConversationScreen among home's fragments, with a ConversationTitleView as
     * the first child of its root view. Clicking the title records a start of
     * GroupMembersActivity; that intent is launched and settled before its GroupInfoFragmentView
     * is read.
     */
    protected fun openInfo(home: FragmentActivity): GroupInfoFragmentView {
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
    }

    /**
     * Returns the memberJid values of the group record in the local chat database as a set, so
     * order and duplicates don't count; the !! throws if the conversation or its group is absent.
     */
    protected fun members(uid: String) = ZangiEngine.getInstance().chatDatabase.getConversation(uid)!!.zangiGroup!!.actualMembers.map { it.memberJid }.toSet()
}

/** Group info → add members → a device contact who uses the app: the server, the new member and the app follow. */
@RunWith(RobolectricTestRunner::class)
class GroupAddMemberTest : GroupInfo() {
    @Test
    fun aMemberAddedFromGroupInfoJoinsTheGroup() {
        val carl = ContactSteps.CARL
        val home = ContactSteps.signUpWithCarl("ann_adder")
        val uid = createGroup(home, "Friends")
        val info = openInfo(home)
        // The add-members control is matched by its localized add_members_text string on a view
        // with a click listener, not by id.
        views(info.requireView()).first { it.hasOnClickListeners() && texts(it).contains(home.getString(R.string.add_members_text)) }.performClick()
        val add = SignedInApp.launch<GroupAddMemberActivity>(shadowOf(info.requireActivity()).nextStartedActivity)
        SignedInApp.settle()
        // Rows are the RecyclerView's current children, so the contact's row must be among those
        // laid out.
        val rows = list(views(add.findViewById(android.R.id.content)).filterIsInstance<RecyclerView>().first())
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("Carl Reed") }.performClick()
        // Confirmation goes through the toolbar menu's confirm_button action rather than a view
        // click.
        views(add.findViewById(android.R.id.content)).filterIsInstance<Toolbar>().first().menu.performIdentifierAction(R.id.confirm_button, 0)
        // Waits for the server room to list carl, then requires exactly the app account, bob and
        // carl, in any order.
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.containsKey(carl) }
        assertEquals(setOf(EngineStandIn.appAccount(), bob, carl), EngineStandIn.roomMembers(uid)!!.keys)
        assertTrue(EngineStandIn.inbox(carl).any { it["msgType"] == "JOIN_ROOM" })
        assertTrue(members(uid).contains(carl))
    }
}

/** Group info → long press on a member → kick: the server and the app both drop the member. */
@RunWith(RobolectricTestRunner::class)
class GroupKickTest : GroupInfo() {
    @Test
    fun aMemberRemovedFromGroupInfoLeavesTheGroup() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_kicker")
        val uid = createGroup(home, "Friends")
        val info = openInfo(home)
        // views lists parents before their children, so last picks the deepest long-clickable view
        // whose text mentions the member.
        views(info.requireView()).last { it.isLongClickable && texts(it).any { t -> t.contains("Bob") || t.contains(bob) } }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { !EngineStandIn.roomMembers(uid)!!.containsKey(bob) }
        // After the kick, only the app's own account is left, both on the server here and in the
        // local record below.
        assertEquals(setOf(EngineStandIn.appAccount()), EngineStandIn.roomMembers(uid)!!.keys)
        assertTrue(EngineStandIn.inbox(bob).any { it["msgType"] == "KICK_ROOM" })
        assertEquals(setOf(EngineStandIn.appAccount()), members(uid))
    }
}

/** Group info's row of buttons (message, call, add members) fits on the screen. */
@RunWith(RobolectricTestRunner::class)
class GroupInfoButtonsTest : GroupInfo() {
    @Test
    fun allThreeButtonsFitOnTheScreen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_buttons")
        createGroup(home, "Friends")
        val info = openInfo(home)
        // Exactly three Button views must exist under the info view.
        val buttons = views(info.requireView()).filterIsInstance<android.widget.Button>()
        assertEquals(3, buttons.size)
        val screen = home.resources.displayMetrics.widthPixels
        // at[0] is each button's x position on screen; the button's right edge, at[0] plus its
        // width, must not pass the display width.
        buttons.forEach { val at = IntArray(2).also(it::getLocationOnScreen); assertTrue(at[0] + it.width <= screen) }
    }
}
