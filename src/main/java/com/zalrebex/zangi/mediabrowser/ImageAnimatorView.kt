package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

/**
 * The start of the zoom from a chat message's picture into the viewer; dbId is the message's.
 */
class ImageAnimatorView(override val bitmap: Bitmap?, override val view: View?, override val rect: Rect?, val dbId: Long) : AnimatorView
