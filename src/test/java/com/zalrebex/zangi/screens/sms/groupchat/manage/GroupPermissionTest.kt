/*
 * Checks what a plain member of someone else's group is offered. bob registers, signs in and
 * creates a group with the app's account. The app opens that chat from the chats list and then
 * opens group info. While info is open, bob sets memberEditAvatar to 1. The test then asserts that
 * the add-members label exists but is not both shown and enabled, and that the edit screen opens
 * with its first text field disabled.
 */
package com.zalrebex.zangi.screens.sms.groupchat.manage

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** While a member has group info open, the owner lets members change the photo but only admins the name (and, by default, add members): the member's group info offers no add members and its edit screen opens with the name locked. */
@RunWith(RobolectricTestRunner::class)
class GroupPermissionTest : GroupInfo() {
    @Test
    fun aMemberCannotRenameWhenOnlyAdminsMay() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_member")
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        val uid = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount())
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        // Opens the chats list's first row, so the group made above must be that row.
        list(chats.requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        val info = openInfo(home)
        // The setting changes after group info is open, so the open screen has to react to a live
        // update rather than to its first load.
        EngineStandIn.changeGroupSetting(bob, uid, "memberEditAvatar", 1)
        SignedInApp.settle()
        val add = views(info.requireView()).filterIsInstance<TextView>().filter { it.text == home.getString(R.string.add_members_text) }
        // isNotEmpty makes the test fail if no label exists at all; none still passes a label that
        // is hidden or disabled.
        assertTrue(add.isNotEmpty() && add.none { it.isShown && it.isEnabled })
        val menu = views(info.requireView()).filterIsInstance<Toolbar>().first { it.menu.size() > 0 }.menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == home.getString(R.string.edit) && it.isVisible }.itemId, 0)
        // The edit item's recorded start is launched as GroupAddMemberActivity.
        val edit = SignedInApp.launch<GroupAddMemberActivity>(shadowOf(info.requireActivity()).nextStartedActivity)
        SignedInApp.settle()
        assertFalse(views(edit.findViewById(android.R.id.content)).filterIsInstance<EditText>().first().isEnabled)
    }
}
