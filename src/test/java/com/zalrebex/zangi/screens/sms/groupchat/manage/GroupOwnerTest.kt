/*
 * Walks an owner through leaving a group they created. The path is the info toolbar item titled
 * leave_group_text, the first entry of the bottom sheet that follows, and a confirm dialog. Then,
 * on SelectOwnerFragment, the row naming bob is picked and a second dialog is confirmed. The final
 * check is that the server room holds exactly bob, mapped to 1.
 */
package com.zalrebex.zangi.screens.sms.groupchat.manage

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.sms.groupchat.SelectOwnerFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The owner leaves the group from group info, handing it on to a member on the select-owner screen. */
@RunWith(RobolectricTestRunner::class)
class GroupOwnerTest : GroupInfo() {
    @Test
    fun anOwnerWhoLeavesHandsTheGroupOnToTheChosenMember() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_owner")
        val uid = createGroup(home, "Friends")
        val info = openInfo(home)
        // Takes the first toolbar that has menu items; the leave item is matched by its localized
        // title and fired through its itemId.
        val menu = views(info.requireView()).filterIsInstance<Toolbar>().first { it.menu.size() > 0 }.menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == home.getString(R.string.leave_group_text) }.itemId, 0)
        SignedInApp.settle()
        val sheet = info.childFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().first()
        // Clicks position 0 of the sheet's call_type_list, so which option is chosen depends on
        // that list's order.
        sheet.requireView().findViewById<ListView>(R.id.call_type_list).let { list(it).performItemClick(it.getChildAt(0), 0, 0) }
        SignedInApp.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        // SelectOwnerFragment is looked up in the activity's fragment manager, unlike the bottom
        // sheet, which lives in info's child fragment manager.
        val select = info.requireActivity().supportFragmentManager.fragments.filterIsInstance<SelectOwnerFragment>().first()
        val rows = list(views(select.requireView()).filterIsInstance<RecyclerView>().first())
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).any { t -> t.contains("Bob") || t.contains(bob) } }.performClick()
        SignedInApp.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.size == 1 }
        // The whole room map must equal bob mapped to 1, so any entry left for the app account
        // fails.
        assertEquals(mapOf(bob to 1), EngineStandIn.roomMembers(uid))
    }
}
