package com.zalrebex.zangi.screens.sms.gallery

/**
 * The gallery screen as its pages see it: a page that is being zoomed or edited stops the pager
 * from turning.
 */
interface GalleryScreen {
    fun setPagingEnable(enable: Boolean)
}
