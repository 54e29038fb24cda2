/*
 * Loads a contact's small avatar into a drawable, draws it inside a rectangle set by the caller,
 * and tests whether a touch lands on it. `loadAvatar` must run before `drawAvatar`,
 * `updateDrawableSize` or `isTouchOnAvatar` can see an avatar. All holders share one companion
 * cache keyed by number, so a number loaded once skips the lookups afterwards.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.MotionEvent
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.ZangiConversationManager

class ContactAvatarHolder {

    private var avatarDrawable: BitmapDrawable? = null
    private var bounds: Rect = Rect()
    @get:JvmName("drawableSize")
    var drawableSize = 0
        private set

    fun getDrawableSize(): Int{
        return drawableSize
    }

    fun loadAvatar(number: String, email: String){

        var bitmap: Bitmap? = null
        // The shared cache is keyed by the raw number, but the bitmap cache and avatar file use
        // the contact identifier when a contact is found.
        avatarDrawable = getAvatarCache()[number]
        val contact = ContactUtils.ContactChangeNotifier.ContactLookup.findContact(number, email)
        val key = contact?.identifire ?: number

        if(avatarDrawable == null) {
            // The bitmap cache key is the key followed by the small avatar size.
            bitmap = BitmapCache.getBitmap(key + AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        }

        // Not cached: try the stored avatar file, then a generated avatar, then the default image
        if (bitmap == null && avatarDrawable == null) {
            val path = AvatarImageView.getAvatarPath(key, AvatarSizeType.SMALL)
            val options = BitmapFactory.Options()
            options.outHeight = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            options.outWidth = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            options.inSampleSize = 1
            // The purgeable and shareable options only take effect on releases before Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                options.inPurgeable = true
                options.inInputShareable = true
            }
            bitmap = BitmapFactory.decodeFile(path, options)
            if (bitmap == null) {
                bitmap = AvatarImageView.loadAvatarBitmap(MainApplication.getContext(), number, contact?.identifire, false, AvatarSizeType.SMALL)
            }
        }

        if (bitmap == null && avatarDrawable == null) {
            // The bundled default is decoded only when the cache and both earlier sources gave
            // nothing.
            bitmap = BitmapFactory.decodeResource(MainApplication.getContext().resources, R.drawable.default_contact_avatar_big)
        }
        if (bitmap != null) {
            avatarDrawable = BitmapDrawable(MainApplication.getContext().resources, bitmap)
            // The drawable is stored under the number, so the next load for that number takes it
            // from the cache.
            avatarCache.put(number, avatarDrawable!!)
        }
    }

    fun drawAvatar(canvas: Canvas?) {

        if (null == canvas) return

        // Bounds are applied on each draw because `setBounds` and `reset` may have changed them
        // since the last one.
        avatarDrawable?.setBounds(bounds)
        avatarDrawable?.draw(canvas)
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int){
        // This edits the existing Rect in place.
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
    }

    fun updateDrawableSize() {
        // The size is nonzero only while a drawable is held, so callers reserve no space when
        // there is no avatar.
        drawableSize = if (avatarDrawable != null){
            avatarSize
        }else{
            0
        }
    }

    fun isTouchOnAvatar(event: MotionEvent?): Boolean{

        if (ZangiConversationManager.getCurrentConversation() == null) {
            return false
        }

        // Touches never count for a conversation flagged as from the server.
        if (ZangiConversationManager.getCurrentConversation()?.isFromServer!!){
            return false
        }

        if (avatarDrawable != null){
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                val rect = bounds
                // Only a press inside the bounds counts, and its coordinates are truncated to
                // whole pixels.
                if (rect.contains(event.x.toInt(), event.y.toInt())) {
                    return true
                }
            }
        }
        return false
    }

    fun reset(){
        avatarDrawable = null
        // The shared cache is left as it is.
        bounds = Rect()
    }

    companion object {
        private var avatarCache = HashMap<String, BitmapDrawable>()
        private val avatarSize: Int = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)

        fun getAvatarCache(): HashMap<String, BitmapDrawable>{
            return avatarCache
        }
    }
}
