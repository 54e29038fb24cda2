package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A new request starts not loaded, not failed, not in progress and removable. Only inProgress is
 * atomic, so it alone can be checked and set in one step across threads.
 */
class AvatarLoadRequest(
    var bitmap: Bitmap? = null,
    var name: String? = null,
    var title: String? = null,
    var description: String? = null,
    text: String? = null,
    var loaded: Boolean = false,
    var failed: Boolean = false,
    var tag: Any? = null,
    var key: String? = null,
    var removable: Boolean = true,
    var inProgress: AtomicBoolean = AtomicBoolean(false),
    var label: String? = null,
    var callback: ((AvatarLoadRequest?) -> Unit)? = null
    )
{
    var text: String? = text
        get() = field
        set(value) {
            field = value
        }
}
