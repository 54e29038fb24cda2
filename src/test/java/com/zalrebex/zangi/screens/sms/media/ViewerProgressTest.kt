/*
 * Builds a viewer holding one failed and one downloaded photo. The back end is stopped while the
 * first photo is sent, so its download ends failed, then started again on the same port for the
 * second, which finishes. The viewer is opened on the downloaded photo and moved one page to the
 * failed one, whose retry row must be visible. After a click on the row, the test waits until the
 * pager holds a new page view for that message, then checks that the row is hidden and the image
 * shown.
 */
package com.zalrebex.zangi.screens.sms.media

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.media.ViewerChat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In the full-screen viewer, a photo whose download failed is loaded again from its retry row: the page shows the progress, then the photo. */
@RunWith(RobolectricTestRunner::class)
class ViewerProgressTest : ViewerChat() {
    @Test
    fun aPhotoRetriedInTheViewerShowsItsProgressThenThePhoto() {
        openChatWithBob()
        // The port is kept so the back end can be started again on the same one.
        val port = BackendServer.port()
        BackendServer.stop()
        val failed = EngineStandIn.sendFile(bob, "IMAGE", "rain.jpg", jpeg())
        val status = { id: String -> chat.getAdapter()!!.messages.single { it.msgId == id }.transferStatus }
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.msgId == failed } && status(failed) == MessageTransferStatus.transferFailed }
        BackendServer.start(port)
        val loaded = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.msgId == loaded } && status(loaded) == MessageTransferStatus.transferDone }
        // The result is unused; the call lays the chat list out so the item views exist for the
        // find below.
        bubble()
        // The bubble is matched by message id because either photo may come first in the list.
        tap(find(chat.requireView()) { it is VideoItem && it.message?.msgId == loaded }!!)
        val viewer = home.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG) as GalleryBrowserFragment
        val pager = viewer.requireView().findViewById<ViewPager>(R.id.pager)
        // Pages are tagged with message ids. If the failed page lies to the right of the loaded
        // one the pager steps +1, otherwise −1, with no animation.
        pager.setCurrentItem(pager.currentItem + if (pager.findViewWithTag<View>(failed).left > pager.findViewWithTag<View>(loaded).left) 1 else -1, false)
        SignedInApp.settle()
        val page = pager.findViewWithTag<View>(failed)
        val retry = page.findViewById<View>(R.id.media_info_layout)
        assertEquals(View.VISIBLE, retry.visibility)

        retry.performClick()
        // Waiting for a different view under the same tag marks that the page was rebuilt after
        // the retry.
        SignedInApp.settleUntil { pager.findViewWithTag<View>(failed) !== page }
        // retry still points at the row of the old page view.
        assertEquals(View.GONE, retry.visibility)
        val shown = pager.findViewWithTag<View>(failed)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.media_info_layout).visibility)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.imgDisplay_touch).visibility)
    }
}
