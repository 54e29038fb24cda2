package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A new request starts not loaded, not failed, not in progress and removable. Only isInProgress is
 * atomic, so it alone can be checked and set in one step across threads.
 */
class AvatarLoadRequest(
    private var bitmap: Bitmap? = null,
    var name: String? = null,
    var title: String? = null,
    var description: String? = null,
    text: String? = null,
    var isLoaded: Boolean = false,
    var isFailed: Boolean = false,
    var tag: Any? = null,
    var key: String? = null,
    var isRemovable: Boolean = true,
    var isInProgress: AtomicBoolean = AtomicBoolean(false),
    private var label: String? = null,
    var callback: ((AvatarLoadRequest) -> Unit)? = null
    )
{
    var text: String? = text
        get() = field
        set(value) {
            field = value
        }

    fun getBitmap(): Bitmap?{
        return bitmap
    }

    fun setBitmap(bitmap: Bitmap?){
        this.bitmap = bitmap
    }

    fun getLabel(): String?{
        return label
    }

    fun setLabel(label: String?){
        this.label = label
    }
}
