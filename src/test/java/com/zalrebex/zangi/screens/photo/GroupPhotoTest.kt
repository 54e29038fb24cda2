/*
 * The group owner, signed up fresh, creates "Friends" and opens its edit form. There the first
 * clickable image takes a green gallery photo through the crop, and the menu saves it. The test
 * waits until bob gets an avatar message for the group. It then checks that the back end stored a
 * green image under the group's uid.
 */
package com.zalrebex.zangi.screens.photo

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.screens.sms.groupchat.GroupChat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The group's owner picks a new photo on group info → edit, crops it and saves: the member is told and the back end holds it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class GroupPhotoTest : GroupChat() {
    /**
     * Flattens a view tree in pre-order: the view itself, then each child's subtree in child
     * order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aNewGroupPhotoReachesTheMember() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_picture")
        // createGroup returns the group's uid, which is both the expected recipient and the
        // storage key below.
        val uid = createGroup(home, "Friends")
        val form = openEdit(home)
        val edit = form.requireActivity()
        // Takes the first ImageView in pre-order that has a click listener, so reordering the
        // form's layout can change which view is tapped.
        views(form.requireView()).filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick()
        // Item 1 of the photo options dialog chooses an existing photo.
        PhotoSteps.chooseInDialog(1)
        PhotoSteps.pickInGallery(edit, PhotoSteps.photo(File(edit.filesDir, "DCIM/party.jpg"), Color.GREEN))
        PhotoSteps.crop(edit)
        // Clicks the edit activity's menu item with id 0, which stores the new photo.
        shadowOf(edit).clickMenuItem(0)
        // Counts only messages whose msgType mentions "avatar" in any case, so other group traffic
        // to bob is ignored.
        fun told() = EngineStandIn.inbox(bob).filter { it["kind"] == "message" && it["msgType"].toString().contains("avatar", ignoreCase = true) }
        SignedInApp.settleUntil { told().isNotEmpty() }

        // Exactly one such message, addressed to the group.
        assertEquals(listOf(uid), told().map { it["to"] })
        assertEquals(Color.GREEN, PhotoSteps.middleColor(BackendServer.storedFile("ellogroupfiletransfer", "$uid/profile/image")!!))
    }
}
