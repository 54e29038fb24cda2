package com.zalrebex.zangi.screens.sms.media

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import java.net.InetAddress
import java.net.ServerSocket

/** Test helper: the chat with Bob, where a photo or video bubble is tapped as a user taps it. */
abstract class ViewerChat : MediaChat() {

    /** Lays the chat's list out on a 1000×2000 screen and returns its first photo or video bubble. */
    protected fun bubble(): View = find(layOut()) { it is VideoItem }!!

    protected fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0))
        SignedInApp.settle()
    }

    /** Taps the first photo or video bubble and returns the full-screen viewer it opens. */
    protected fun openInViewer(): GalleryBrowserFragment {
        tap(bubble())
        return home.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG) as GalleryBrowserFragment
    }

    /** Holds the back end's port with a socket that never answers, so a transfer hangs; the returned step brings the back end back. */
    protected fun hangBackEnd(): () -> Unit {
        val port = BackendServer.port()
        BackendServer.stop()
        val silent = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        return { silent.close(); BackendServer.start(port) }
    }
}
