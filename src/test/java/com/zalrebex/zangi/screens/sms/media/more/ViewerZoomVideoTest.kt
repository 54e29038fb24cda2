/*
 * Sends a photo and a video from the contact and opens the viewer from the first bubble. Double
 * taps on the photo's TouchImageView must zoom it and then fit it again. The pager is then moved
 * one page toward the video and its play button clicked. The shadow VideoView is checked for an
 * .mp4 path and the start state.
 */
package com.zalrebex.zangi.screens.sms.media.more

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.TouchImageView
import com.zalrebex.zangi.screens.sms.media.ViewerChat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** The full-screen viewer: a double tap zooms the photo and another fits it again; the play button of the next page, a video, plays its file. */
@RunWith(RobolectricTestRunner::class)
class ViewerZoomVideoTest : ViewerChat() {
    @Test
    fun aDoubleTapZoomsThePhotoAndThePlayButtonPlaysTheVideo() {
        openChatWithBob()
        val photo = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
        // toByte keeps the low eight bits, so the 4096 bytes count 0 to 255 and repeat.
        val video = EngineStandIn.sendFile(bob, "VIDEO", "trip.mp4", ByteArray(4096) { it.toByte() })
        SignedInApp.settle(60)
        val viewer = openInViewer()
        val pager = viewer.requireView().findViewById<ViewPager>(R.id.pager)
        // Page views are tagged with their message id, so this finds the photo's page even when it
        // is not the current one.
        val picture = find(pager.findViewWithTag(photo)) { it is TouchImageView } as TouchImageView
        doubleTap(picture)
        assertTrue(picture.isZoomed)
        doubleTap(picture)
        assertFalse(picture.isZoomed)

        // Steps +1 if the video page lies right of the photo page, otherwise −1, with no
        // animation.
        pager.setCurrentItem(pager.currentItem + if (pager.findViewWithTag<View>(video).left > pager.findViewWithTag<View>(photo).left) 1 else -1, false)
        SignedInApp.settle()
        val page = pager.findViewWithTag<View>(video)
        page.findViewById<View>(R.id.play_button_video_view).performClick()
        SignedInApp.settle()
        val player = find(page) { it is VideoView } as VideoView
        val shadow = shadowOf(player)
        assertTrue(shadow.videoPath.endsWith(".mp4"))
        // START is the shadow's state after the player was told to start.
        assertTrue(shadow.currentVideoState == ShadowVideoView.START)
    }

    /**
     * Sends two taps at the view's centre and then settles, so the zoom is applied before it is
     * read.
     */
    private fun doubleTap(view: View) {
        val now = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        // The first tap goes down at 0 ms and up at 50 ms, the second down at 150 ms and up at 200
        // ms. The 100 ms gap between them keeps them within one double-tap gesture.
        for ((down, up) in listOf(now to now + 50, now + 150 to now + 200)) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0))
        }
        SignedInApp.settle()
    }
}
