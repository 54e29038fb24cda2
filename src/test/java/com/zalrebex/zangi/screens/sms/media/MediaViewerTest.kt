/*
 * Exercises the full-screen pager with two photos from the contact. The viewer must open on the
 * first photo, and a fake drag moves it to the second. The bottom bar's right item must start an
 * activity carrying that message as the forward extra, and the bar's first child removes it.
 * Removal is checked in both the chat adapter and the pager adapter, which must each keep only the
 * first photo.
 */
package com.zalrebex.zangi.screens.sms.media

import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.mediabrowser.BottomBar
import com.zalrebex.zangi.mediabrowser.fullscreen.FullscreenMediaAdapter
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen viewer: a swipe shows the next photo, the forward icon forwards it, the delete icon removes it from the chat and the viewer. */
@RunWith(RobolectricTestRunner::class)
class MediaViewerTest : ViewerChat() {
    @Test
    fun theViewerSwipesToTheNextPhotoForwardsAndDeletesIt() {
        openChatWithBob()
        val first = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
        val second = EngineStandIn.sendFile(bob, "IMAGE", "sea.jpg", jpeg())
        SignedInApp.settle(60)
        val viewer = openInViewer()
        val pager = viewer.requireView().findViewById<ViewPager>(R.id.pager)
        val pages = pager.adapter as FullscreenMediaAdapter
        assertEquals(first, pages.getMessageAt(pager.currentItem).msgId)

        // The next page may lie on either side. If a message exists at currentItem + 1, a drag of
        // −0.6 of the width pulls it in; otherwise +0.6 pulls in the other neighbour, more than
        // half a page either way.
        val swipe = if (pages.getMessageAt(pager.currentItem + 1) != null) -0.6f else 0.6f
        pager.beginFakeDrag()
        pager.fakeDragBy(swipe * pager.width)
        pager.endFakeDrag()
        SignedInApp.settle()
        assertEquals(second, pages.getMessageAt(pager.currentItem).msgId)

        val bar = find(viewer.requireView()) { it is BottomBar } as BottomBar
        bar.rightItem.performClick()
        SignedInApp.settle()
        val forward = shadowOf(home).nextStartedActivity
        // The forwarded message travels as a ZangiMessage extra, and its id must be the second
        // photo's.
        assertEquals(second, (forward.extras!!.get(AppConstants.forwardMessageObjectKey) as ZangiMessage).msgId)

        bar.getChildAt(0).performClick()
        SignedInApp.settle()
        // Only the two test photos are compared, so other chat messages do not affect the check.
        assertEquals(listOf(first), chat.getAdapter()!!.messages.filter { it.msgId == first || it.msgId == second }.map { it.msgId })
        assertEquals(listOf(first), pages.messages.map { it.msgId })
    }
}
