/*
 * Exercises the owner's group settings screen. The abstract GroupSettings base builds on
 * GroupInfo's flows: it creates the group Friends, opens its settings list and, from there, the
 * admins list. Each test class changes one setting through the app and polls until the room state
 * reported by EngineStandIn follows. uid reads the room id from bob's inbox again on every access,
 * so it works only after a group_create entry has reached bob.
 */
package com.zalrebex.zangi.screens.sms.groupchat.admin

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.Rows
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.sms.groupchat.GroupSettingsFragment
import com.zalrebex.zangi.screens.sms.groupchat.MembersFragment
import com.zalrebex.zangi.screens.sms.groupchat.manage.GroupInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The owner's group info → group settings: the list of settings rows. */
abstract class GroupSettings : GroupInfo() {
    /** Makes the group Friends with Bob, opens its settings and returns the rows' list. */
    protected fun openSettings(home: FragmentActivity): RecyclerView {
        createGroup(home, "Friends")
        val info = openInfo(home)
        // Settings open from the first clickable view, in traversal order, whose texts include the
        // group-info edit string.
        views(info.requireView()).first { it.hasOnClickListeners() && texts(it).contains(home.getString(R.string.group_info_edit)) }.performClick()
        SignedInApp.settle()
        val settings = info.requireActivity().supportFragmentManager.fragments.filterIsInstance<GroupSettingsFragment>().first()
        // The first RecyclerView in the settings view is laid out before it is returned, so its
        // rows exist as children.
        return list(views(settings.requireView()).filterIsInstance<RecyclerView>().first())
    }

    protected fun tap(rows: RecyclerView, title: Int) {
        // Rows.showing finds the row by its title text, and the !! fails the test if no such row
        // is shown.
        Rows.showing(rows, rows.context.getString(title))!!.performClick()
        SignedInApp.settle()
    }

    /** Settings → admins row: the members screen's list, the "all admins" switch first. */
    protected fun openAdmins(home: FragmentActivity): RecyclerView {
        val rows = openSettings(home)
        tap(rows, R.string.room_settings_admin_title)
        // Any MembersFragment that is also a GroupSettingsFragment is skipped, so the list
        // returned belongs to the screen that the admins row opened.
        val members = (rows.context as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MembersFragment>().first { it !is GroupSettingsFragment }
        return list(members.membersView.recyclerView)
    }

    protected val uid get() = EngineStandIn.inbox(bob).first { it["kind"] == "group_create" }["roomUid"] as String
}

/** Settings → name row → "all members": the server lets members rename the group. */
@RunWith(RobolectricTestRunner::class)
class GroupSettingsTest : GroupSettings() {
    @Test
    fun theOwnerLetsAllMembersRename() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_settings")
        val rows = openSettings(home)
        tap(rows, R.string.room_settings_name_title)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.adapter.getView(1, null, it), 1, 1) }
        SignedInApp.settleUntil { EngineStandIn.roomSetting(uid, "memberEditName") != null }
        // The setting comes back as a Number, so it is compared through toInt().
        assertEquals(1, (EngineStandIn.roomSetting(uid, "memberEditName") as Number).toInt())
    }
}

/** Settings → admins → Bob's row: the server makes Bob an admin. */
@RunWith(RobolectricTestRunner::class)
class GroupMakeAdminTest : GroupSettings() {
    @Test
    fun theOwnerMakesAMemberAdmin() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_admins")
        val rows = openAdmins(home)
        // bob's row is found by both his first name and his number.
        Rows.showing(rows, "Bob", bob)!!.performClick()
        // The test polls until bob's entry in the room's member map reads 2.
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!![bob] == 2 }
        assertEquals(2, EngineStandIn.roomMembers(uid)!![bob])
    }
}

/** Settings → admins → the "all admins" switch: the server makes everyone admin. */
@RunWith(RobolectricTestRunner::class)
class GroupAllAdminsTest : GroupSettings() {
    @Test
    fun theOwnerMakesAllMembersAdmins() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_alladmins")
        val rows = openAdmins(home)
        // The switch is the first SwitchCompat inside the list's first row.
        views(rows.getChildAt(0)).first { it is androidx.appcompat.widget.SwitchCompat }.performClick()
        SignedInApp.settleUntil { EngineStandIn.roomSetting(uid, "allAdmins") != null }
        assertEquals(1, (EngineStandIn.roomSetting(uid, "allAdmins") as Number).toInt())
    }
}

/** Settings → delete row → confirm: the server drops the group, Bob is told, and the app's chat holds it as deleted. */
@RunWith(RobolectricTestRunner::class)
class GroupDeleteTest : GroupSettings() {
    @Test
    fun theOwnerDeletesTheGroup() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_deleter")
        val rows = openSettings(home)
        // The id is read once into room, so every check after the delete uses the same value.
        val room = uid
        tap(rows, R.string.room_settings_group_delete_title)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A null from roomMembers shows that the server has dropped the room.
        SignedInApp.settleUntil { EngineStandIn.roomMembers(room) == null }
        assertTrue(EngineStandIn.inbox(bob).any { it["roomUid"] == room && it["kind"] == "group_delete_room" })
        // The test waits for the settings activity to finish. The stored conversation must still
        // exist afterwards, marked as deleted through its group's isDeleted flag.
        SignedInApp.settleUntil { (rows.context as FragmentActivity).isFinishing }
        assertTrue((rows.context as FragmentActivity).isFinishing)
        assertTrue(ZangiEngine.getInstance().chatDatabase.getConversation(room)!!.zangiGroup!!.isDeleted)
    }
}
