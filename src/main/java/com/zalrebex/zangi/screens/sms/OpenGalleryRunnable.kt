/*
 * Opens the media browser for a tapped message and is posted by MessageActionHandler.onMediaClick,
 * with an optional 100 ms delay. A GalleryBrowserFragment for the message id and chat is stored on
 * the screen, then read back and shown through ImageZoomAnimator in the drawer_layout container.
 */
package com.zalrebex.zangi.screens.sms

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageZoomAnimator

internal class OpenGalleryRunnable(
    private val activity: FragmentActivity,
    private val handler: MessageActionHandler,
    private val view: View,
    private val currentMsgId: String,
    private val message: ZangiMessage
) : Runnable {
    override fun run() {
        val outer = handler.outer
        // The fragment must be stored before show, which reads it back through getMediaBrowser.
        outer.setMediaBrowser(
            GalleryBrowserFragment.newInstance(
                outer,
                currentMsgId,
                message.chat
            )
        )
        ImageZoomAnimator.show(
            outer.getMediaBrowser()!!,
            activity.supportFragmentManager,
            R.id.drawer_layout
        )
    }
}
