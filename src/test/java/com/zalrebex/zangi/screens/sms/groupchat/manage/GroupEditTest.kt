/*
 * Renames a group as its owner and checks that the new name spreads. After signing up and creating
 * a group, it opens the edit form, types the new name into the form's first text field and taps
 * the first options-menu item. It then waits until bob's inbox holds a message carrying the name,
 * and checks that the group record in the local chat database has the same name.
 */
package com.zalrebex.zangi.screens.sms.groupchat.manage

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.groupchat.GroupChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The group's owner renames it from group info → edit: the member gets the new name. */
@RunWith(RobolectricTestRunner::class)
class GroupEditTest : GroupChat() {
    @Test
    fun aNewGroupNameReachesTheMember() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_rename")
        val uid = createGroup(home, "Friends")
        val form = openEdit(home)
        val edit = form.requireActivity()
        (form.requireView() as ViewGroup).let { v -> views(v).filterIsInstance<EditText>().first() }.setText("Best Friends")
        // This relies on the first options-menu item of the edit activity being the one that
        // submits the form; if the menu order changes, this taps a different action.
        shadowOf(edit).clickMenuItem(0)
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["msgInfo"] == "Best Friends" } }
        assertTrue(EngineStandIn.inbox(bob).any { it["kind"] == "message" && it["msgInfo"] == "Best Friends" })
        assertEquals("Best Friends", ZangiEngine.getInstance().chatDatabase.getConversation(uid)!!.zangiGroup!!.filedName)
    }

    /**
     * Walks depth-first, each parent before its children: a view followed by all its descendants,
     * while a view that is not a ViewGroup yields only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
