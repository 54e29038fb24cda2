/*
 * Keeps one shared, lazily built copy of each icon, bubble shape and background the screens draw,
 * so repeated lookups skip decoding the resource again. Each getter with a backing field loads its
 * image on first read and returns that same object afterwards. Images come either as resource
 * Drawables or as ARGB bitmaps that loadBitmap or loadScaledBitmap rasterize from a drawable.
 * Object initialization posts a task to the main handler, and that task registers
 * ClearCachesAction for the BECOME_BACKGROUND notification; on that notification the action nulls
 * most backing fields, so the next read reloads. The `by lazy` values are kept for the life of the
 * process.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId

/**
 * A Kotlin object, so the JVM initializes it once on first access; that runs the init block, which
 * arranges background clearing before any getter is used.
 */
object DrawableCache {
    /**
     * Posted to the main handler instead of run inline, so observer registration happens on the
     * main thread after init has returned, not during class initialization.
     */
    private object ClearCachesRunnable : Runnable {
        override fun run() {
            // DrawableCache is passed as the observer identity and ClearCachesAction as the
            // callback, so every BECOME_BACKGROUND notification runs clearAllCaches.
            NotificationCenter.addObserver(DrawableCache, NotificationId.BECOME_BACKGROUND, ClearCachesAction)
        }
    }

    // Drops the cached images once the app goes to the background
    private object ClearCachesAction : Function1<Any?, Unit> {
        /**
         * Receives the notification's argument and forwards it; the clearing does not depend on
         * what that argument holds.
         */
        override fun invoke(p1: Any?) {
            clearAllCaches(p1)
        }

        /**
         * Setting a field to null only drops this cache's reference; any view still holding the
         * old Drawable or Bitmap keeps using it, and the next getter call loads a fresh copy. The
         * fields for thumbnailBitmap, thumbnailBitmapAlt, premiumTextIconBitmap and
         * messageErrorBitmap are not reset here, so those values survive a trip to the background.
         */
        private fun clearAllCaches(p1: Any?) {
            _deleteFileDrawable = null
            _zangiDrawable = null
            _statusEmptyBitmap = null
            _statusSentBitmap = null
            _whiteStatusSentBitmap = null
            _statusDeliveredBitmap = null
            _statusSeenBitmap = null
            _editedMessageBitmap = null
            _smallBubbleIncomingDrawable = null
            _itemTimeLayoutBackground = null
            _incomingBubbleDrawable = null
            _voiceOutgoingBubbleDrawable = null
            _smallBubbleVoiceDrawable = null
            _smallBubbleOutgoingDrawable = null
            _outgoingBubbleDrawable = null
            _bottomSheetBackgroundDrawable = null
            _linkShapeDrawable = null
            _selectedCheckBoxBitmap = null
            _shareFromChatBitmap = null
            _checkboxUncheckedBitmap = null
            _selectedEnableCheckBoxBitmap = null
            _plusActionDrawable = null
            _clearSearchDrawable = null
            _closeActionDrawable = null
            _chatKeyboardDrawable = null
            _playVoiceBitmap = null
            _pauseVoiceBitmap = null
            _deleteVoiceBitmap = null
            _editTextInputBackground = null
            _sendButtonBackground = null
            _takePhotoBackground = null
            _locationBackground = null
            _fileBackground = null
            _playButtonDrawable = null
            _cancelBackground = null
            _contactBackground = null
            _selectedStateBackground = null
            _selectedStateBackgroundAlt = null
            _itemForegroundDrawable = null
            _messageDateBackground = null

            // Attachment and send-panel images, reset the same way as the chat items above.
            _appColorButtonDrawable = null
            _sendGalleryBitmap = null
            _notSelectedImageBitmap = null
            _sendPreviewBitmap = null
            _sendCameraBitmap = null
            _sendBigBitmap = null
            _sendLocationBitmap = null
            _sendFileBitmap = null
            _sendContactBitmap = null

            // Contact-list, media-button, gif and music images; their getters rebuild them on next
            // access.
            _inviteHeartDrawable = null
            _favoriteUserDrawable = null
            _defaultContactAvatarDrawable = null
            _cancelMediaButtonDrawable = null
            _uploadMediaButtonDrawable = null
            _downloadMediaButtonDrawable = null
            _playButtonBitmapDrawable = null
            _gifIconDrawable = null
            _gifBackgroundDrawable = null
            _mediaMbBackgroundDrawable = null
            _micIconGreyBitmap = null
            _micIconWhiteBitmap = null
            _sendBlueBitmap = null
            _igCheckBlueBitmap = null
            _uploadMusicDrawable = null
            _musicPauseBitmap = null
            _downloadMusicDrawable = null
            _cancelMusicDrawable = null
            _musicPlayBitmap = null

            // App-colored delivery status bitmaps, which are drawn through loadScaledBitmap and so
            // pick up the current font scale setting when rebuilt.
            _statusSeenAppColorBitmap = null
            _statusSentAppColorBitmap = null
            _statusDeliveredAppColorBitmap = null
        }
    }

    /**
     * Runs once, when the object is first touched, so the background observer is queued before any
     * cached image is handed out.
     */
    init {
        clearOnBackground()
    }

    /**
     * The cache itself, for callers that reach it as an instance.
     */
    @JvmField
    val instance: DrawableCache = this

    /**
     * Returns the same object as the instance field; both give Java callers the singleton without
     * going through the Kotlin object reference.
     */
    fun getInstance(): DrawableCache = this

    /**
     * Built on first read with Kotlin's default synchronized lazy mode and never reset by
     * ClearCachesAction, so this Drawable lives as long as the process.
     */
    val selectedBackground: Drawable? by lazy {
        ContextCompat.getDrawable(MainApplication.context, R.drawable.bottom_bar_selected_background)
    }

    /**
     * Backing field for the getter below; null means "not loaded yet" or "cleared on background",
     * and the getter treats both the same.
     */
    private var _checkboxUncheckedBitmap: Bitmap? = null
    val checkboxUncheckedBitmap: Bitmap?
        get() {
            // Null check then load: if loadBitmap fails and returns null, the field stays null and
            // the next read tries the resource again instead of caching the failure.
            if (_checkboxUncheckedBitmap == null) {
                _checkboxUncheckedBitmap = loadBitmap(R.drawable.ic_checkbox_unchecked)
            }
            return _checkboxUncheckedBitmap
        }

    private var _selectedEnableCheckBoxBitmap: Bitmap? = null
    val selectedEnableCheckBoxBitmap: Bitmap?
        get() {
            if (_selectedEnableCheckBoxBitmap == null) {
                _selectedEnableCheckBoxBitmap = loadBitmap(R.drawable.ic_selected_enable_check_box)
            }
            return _selectedEnableCheckBoxBitmap
        }

    private var _plusActionDrawable: Drawable? = null
    val plusActionDrawable: Drawable?
        get() {
            if (_plusActionDrawable == null) {
                // The BitmapDrawable wrapper is created even if loadBitmap returned null, so the
                // field becomes non-null and no reload is attempted until the cache is cleared.
                _plusActionDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_plus_action))
            }
            return _plusActionDrawable
        }

    private var _clearSearchDrawable: Drawable? = null
    val clearSearchDrawable: Drawable?
        get() {
            if (_clearSearchDrawable == null) {
                _clearSearchDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_clear_search))
            }
            return _clearSearchDrawable
        }

    private var _closeActionDrawable: Drawable? = null
    val closeActionDrawable: Drawable?
        get() {
            if (_closeActionDrawable == null) {
                _closeActionDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_close_action))
            }
            return _closeActionDrawable
        }

    private var _chatKeyboardDrawable: Drawable? = null
    val chatKeyboardDrawable: Drawable?
        get() {
            if (_chatKeyboardDrawable == null) {
                _chatKeyboardDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_chat_keyboard))
            }
            return _chatKeyboardDrawable
        }

    private var _playVoiceBitmap: Bitmap? = null
    val playVoiceBitmap: Bitmap?
        get() {
            if (_playVoiceBitmap == null) {
                _playVoiceBitmap = loadBitmap(R.drawable.ic_play_voice)
            }
            return _playVoiceBitmap
        }

    private var _pauseVoiceBitmap: Bitmap? = null
    val pauseVoiceBitmap: Bitmap?
        get() {
            if (_pauseVoiceBitmap == null) {
                _pauseVoiceBitmap = loadBitmap(R.drawable.ic_pause_voice)
            }
            return _pauseVoiceBitmap
        }

    private var _deleteVoiceBitmap: Bitmap? = null
    val deleteVoiceBitmap: Bitmap?
        get() {
            if (_deleteVoiceBitmap == null) {
                _deleteVoiceBitmap = loadBitmap(R.drawable.ic_delete_voice)
            }
            return _deleteVoiceBitmap
        }

    private var _editTextInputBackground: Drawable? = null
    val editTextInputBackground: Drawable?
        get() {
            if (_editTextInputBackground == null) {
                // ContextCompat returns a resource Drawable without rasterizing it; the one
                // instance stored here is handed to every caller, so changing its bounds, alpha or
                // tint on one view affects all views that use it.
                _editTextInputBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_edit_text_input_background)
            }
            return _editTextInputBackground
        }

    private var _sendButtonBackground: Drawable? = null
    val sendButtonBackground: Drawable?
        get() {
            if (_sendButtonBackground == null) {
                _sendButtonBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.send_button_background)
            }
            return _sendButtonBackground
        }

    private var _takePhotoBackground: Drawable? = null
    val takePhotoBackground: Drawable?
        get() {
            if (_takePhotoBackground == null) {
                _takePhotoBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.take_photo_background)
            }
            return _takePhotoBackground
        }

    private var _locationBackground: Drawable? = null
    val locationBackground: Drawable?
        get() {
            if (_locationBackground == null) {
                _locationBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.location_background)
            }
            return _locationBackground
        }

    private var _fileBackground: Drawable? = null
    val fileBackground: Drawable?
        get() {
            if (_fileBackground == null) {
                _fileBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.file_background)
            }
            return _fileBackground
        }

    private var _playButtonDrawable: Drawable? = null
    val playButtonDrawable: Drawable?
        get() {
            if (_playButtonDrawable == null) {
                _playButtonDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.play_button)
            }
            return _playButtonDrawable
        }

    private var _cancelBackground: Drawable? = null
    val cancelBackground: Drawable?
        get() {
            if (_cancelBackground == null) {
                _cancelBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.cancel_background)
            }
            return _cancelBackground
        }

    private var _contactBackground: Drawable? = null
    val contactBackground: Drawable?
        get() {
            if (_contactBackground == null) {
                _contactBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.contact_background)
            }
            return _contactBackground
        }

    private var _selectedStateBackground: Drawable? = null
    val selectedStateBackground: Drawable?
        get() {
            if (_selectedStateBackground == null) {
                _selectedStateBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.selected_state_background)
            }
            return _selectedStateBackground
        }

    /**
     * Separate field and separate Drawable object for the same resource as
     * selectedStateBackground, so two views can set different bounds or state without sharing one
     * instance.
     */
    private var _selectedStateBackgroundAlt: Drawable? = null
    val selectedStateBackgroundAlt: Drawable?
        get() {
            if (_selectedStateBackgroundAlt == null) {
                // Same resource id as selectedStateBackground; ContextCompat builds a new Drawable
                // object on each call, so this value is distinct from that one.
                _selectedStateBackgroundAlt = ContextCompat.getDrawable(MainApplication.context,R.drawable.selected_state_background)
            }
            return _selectedStateBackgroundAlt
        }

    private var _itemForegroundDrawable: Drawable? = null
    val itemForegroundDrawable: Drawable?
        get() {
            if (_itemForegroundDrawable == null) {
                _itemForegroundDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.item_forground_black_transparency)
            }
            return _itemForegroundDrawable
        }

    private var _messageDateBackground: Drawable? = null
    val messageDateBackground: Drawable?
        get() {
            if (_messageDateBackground == null) {
                _messageDateBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.message_date_background)
            }
            return _messageDateBackground
        }

    private var _appColorButtonDrawable: Drawable? = null
    val appColorButtonDrawable: Drawable?
        get() {
            if (_appColorButtonDrawable == null) {
                _appColorButtonDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.app_color_button)
            }
            return _appColorButtonDrawable
        }

    private var _sendGalleryBitmap: Bitmap? = null
    val sendGalleryBitmap: Bitmap?
        get() {
            if (_sendGalleryBitmap == null) {
                _sendGalleryBitmap = loadBitmap(R.drawable.ic_send_gallery)
            }
            return _sendGalleryBitmap
        }

    private var _notSelectedImageBitmap: Bitmap? = null
    val notSelectedImageBitmap: Bitmap?
        get() {
            if (_notSelectedImageBitmap == null) {
                _notSelectedImageBitmap = loadBitmap(R.drawable.not_selected_image)
            }
            return _notSelectedImageBitmap
        }


    private var _sendPreviewBitmap: Bitmap? = null
    val sendPreviewBitmap: Bitmap?
        get() {
            if (_sendPreviewBitmap == null) {
                _sendPreviewBitmap = loadBitmap(R.drawable.ic_send_preview)
            }
            return _sendPreviewBitmap
        }

    private var _sendCameraBitmap: Bitmap? = null
    val sendCameraBitmap: Bitmap?
        get() {
            if (_sendCameraBitmap == null) {
                _sendCameraBitmap = loadBitmap(R.drawable.ic_send_camera)
            }
            return _sendCameraBitmap
        }

    /**
     * Kept as a Drawable rather than a bitmap, so the image still scales to whatever bounds the
     * view sets.
     */
    private var _deleteFileDrawable: Drawable? = null
    val deleteFileDrawable: Drawable?
        get() {
            if (_deleteFileDrawable == null) {
                // loadDrawable may return null on failure; in that case the field stays null and
                // the next read retries.
                _deleteFileDrawable = loadDrawable(R.drawable.deletet_file)
            }
            return _deleteFileDrawable
        }



    private var _sendBigBitmap: Bitmap? = null
    val sendBigBitmap: Bitmap?
        get() {
            if (_sendBigBitmap == null) {
                _sendBigBitmap = loadBitmap(R.drawable.ic_send_big)
            }
            return _sendBigBitmap
        }

    /**
     * Not reset by ClearCachesAction, so once loaded this bitmap stays for the life of the
     * process.
     */
    private var _thumbnailBitmap: Bitmap? = null
    val thumbnailBitmap: Bitmap?
        get() {
            if (_thumbnailBitmap == null) {
                _thumbnailBitmap = loadBitmap(R.drawable.thumbnail)
            }
            return _thumbnailBitmap
        }

    private var _micIconGreyBitmap: Bitmap? = null
    val micIconGreyBitmap: Bitmap?
        get() {
            if (_micIconGreyBitmap == null) {
                _micIconGreyBitmap = loadBitmap(R.drawable.ic_mic_icon_grey)
            }
            return _micIconGreyBitmap
        }

    private var _zangiDrawable: Drawable? = null
    val zangiDrawable: Drawable?
        get() {
            if (_zangiDrawable == null) {
                _zangiDrawable = loadDrawable(R.drawable.ic_zangi)
            }
            return _zangiDrawable
        }

    private var _micIconWhiteBitmap: Bitmap? = null
    val micIconWhiteBitmap: Bitmap?
        get() {
            if (_micIconWhiteBitmap == null) {
                _micIconWhiteBitmap = loadBitmap(R.drawable.ic_mic_icon_white)
            }
            return _micIconWhiteBitmap
        }

    /**
     * Second, independent bitmap of the same thumbnail resource as thumbnailBitmap; also not reset
     * on background.
     */
    private var _thumbnailBitmapAlt: Bitmap? = null
    val thumbnailBitmapAlt: Bitmap?
        get() {
            if (_thumbnailBitmapAlt == null) {
                _thumbnailBitmapAlt = loadBitmap(R.drawable.thumbnail)
            }
            return _thumbnailBitmapAlt
        }

    private var _sendBlueBitmap: Bitmap? = null
    val sendBlueBitmap: Bitmap?
        get() {
            if (_sendBlueBitmap == null) {
                _sendBlueBitmap = loadBitmap(R.drawable.ic_send_blue)
            }
            return _sendBlueBitmap
        }


    /**
     * Not among the fields ClearCachesAction resets, so it is loaded at most once per process when
     * loading succeeds.
     */
    private var _premiumTextIconBitmap: Bitmap? = null
    val premiumTextIconBitmap: Bitmap?
        get() {
            if (_premiumTextIconBitmap == null) {
                _premiumTextIconBitmap = loadBitmap(R.drawable.premium_text_icon)
            }
            return _premiumTextIconBitmap
        }

    private var _igCheckBlueBitmap: Bitmap? = null
    val igCheckBlueBitmap: Bitmap?
        get() {
            if (_igCheckBlueBitmap == null) {
                _igCheckBlueBitmap = loadBitmap(R.drawable.ic_ig_check_blue_drawable)
            }
            return _igCheckBlueBitmap
        }

    private var _statusEmptyBitmap: Bitmap? = null
    val statusEmptyBitmap: Bitmap?
        get() {
            if (_statusEmptyBitmap == null) {
                _statusEmptyBitmap = loadBitmap(R.drawable.status_empty)
            }
            return _statusEmptyBitmap
        }

    private var _sendLocationBitmap: Bitmap? = null
    val sendLocationBitmap: Bitmap?
        get() {
            if (_sendLocationBitmap == null) {
                _sendLocationBitmap = loadBitmap(R.drawable.ic_send_location)
            }
            return _sendLocationBitmap
        }

    /**
     * Status tick bitmaps use loadScaledBitmap, so their drawn size follows the FONT_SCALE_SIZE
     * setting read at load time; a later change to that setting takes effect only after the cache
     * is cleared.
     */
    private var _statusSentBitmap: Bitmap? = null
    val statusSentBitmap: Bitmap?
        get() {
            if (_statusSentBitmap == null) {
                // The second argument is passed through to loadScaledBitmap, whose body does not
                // read it.
                _statusSentBitmap = loadScaledBitmap(R.drawable.status_sent, true)
            }
            return _statusSentBitmap
        }


    private var _sendFileBitmap: Bitmap? = null
    val sendFileBitmap: Bitmap?
        get() {
            if (_sendFileBitmap == null) {
                _sendFileBitmap = loadBitmap(R.drawable.ic_send_file)
            }
            return _sendFileBitmap
        }

    private var _whiteStatusSentBitmap: Bitmap? = null
    val whiteStatusSentBitmap: Bitmap?
        get() {
            if (_whiteStatusSentBitmap == null) {
                _whiteStatusSentBitmap = loadScaledBitmap(R.drawable.white_status_sent, true)
            }
            return _whiteStatusSentBitmap
        }

    private var _sendContactBitmap: Bitmap? = null
    val sendContactBitmap: Bitmap?
        get() {
            if (_sendContactBitmap == null) {
                _sendContactBitmap = loadBitmap(R.drawable.ic_send_contact)
            }
            return _sendContactBitmap
        }

    private var _statusDeliveredBitmap: Bitmap? = null
    val statusDeliveredBitmap: Bitmap?
        get() {
            if (_statusDeliveredBitmap == null) {
                _statusDeliveredBitmap = loadScaledBitmap(R.drawable.status_delivered, true)
            }
            return _statusDeliveredBitmap
        }


    private var _inviteHeartDrawable: Drawable? = null
    val inviteHeartDrawable: Drawable?
        get() {
            if (_inviteHeartDrawable == null) {
                _inviteHeartDrawable = loadDrawable(R.drawable.ic_invite_frand_heart_cont_tab)
            }
            return _inviteHeartDrawable
        }

    private var _statusSeenBitmap: Bitmap? = null
    val statusSeenBitmap: Bitmap?
        get() {
            if (_statusSeenBitmap == null) {
                _statusSeenBitmap = loadScaledBitmap(R.drawable.status_seen, true)
            }
            return _statusSeenBitmap
        }

    private var _favoriteUserDrawable: Drawable? = null
    val favoriteUserDrawable: Drawable?
        get() {
            if (_favoriteUserDrawable == null) {
                _favoriteUserDrawable = loadDrawable(R.drawable.ic_favorite_user_cont_tab)
            }
            return _favoriteUserDrawable
        }

    private var _statusSeenAppColorBitmap: Bitmap? = null
    val statusSeenAppColorBitmap: Bitmap?
        get() {
            if (_statusSeenAppColorBitmap == null) {
                _statusSeenAppColorBitmap = loadScaledBitmap(R.drawable.status_seen_app_color, true)
            }
            return _statusSeenAppColorBitmap
        }


    private var _defaultContactAvatarDrawable: Drawable? = null
    val defaultContactAvatarDrawable: Drawable?
        get() {
            if (_defaultContactAvatarDrawable == null) {
                _defaultContactAvatarDrawable = loadDrawable(R.drawable.ic_default_contact_avatar)
            }
            return _defaultContactAvatarDrawable
        }

    private var _statusDeliveredAppColorBitmap: Bitmap? = null
    val statusDeliveredAppColorBitmap: Bitmap?
        get() {
            if (_statusDeliveredAppColorBitmap == null) {
                _statusDeliveredAppColorBitmap = loadScaledBitmap(R.drawable.status_delivered_app_color, true)
            }
            return _statusDeliveredAppColorBitmap
        }


    private var _cancelMediaButtonDrawable: Drawable? = null
    val cancelMediaButtonDrawable: Drawable?
        get() {
            if (_cancelMediaButtonDrawable == null) {
                _cancelMediaButtonDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.cancel_media_button))
            }
            return _cancelMediaButtonDrawable
        }

    private var _statusSentAppColorBitmap: Bitmap? = null
    val statusSentAppColorBitmap: Bitmap?
        get() {
            if (_statusSentAppColorBitmap == null) {
                _statusSentAppColorBitmap = loadScaledBitmap(R.drawable.status_sent_app_color, true)
            }
            return _statusSentAppColorBitmap
        }

    private var _uploadMediaButtonDrawable: Drawable? = null
    val uploadMediaButtonDrawable: Drawable?
        get() {
            if (_uploadMediaButtonDrawable == null) {
                _uploadMediaButtonDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.uploadl_media_button))
            }
            return _uploadMediaButtonDrawable
        }

    private var _editedMessageBitmap: Bitmap? = null
    val editedMessageBitmap: Bitmap?
        get() {
            if (_editedMessageBitmap == null) {
                _editedMessageBitmap = loadScaledBitmap(R.drawable.ic_edited_message, true)
            }
            return _editedMessageBitmap
        }

    private var _downloadMediaButtonDrawable: Drawable? = null
    val downloadMediaButtonDrawable: Drawable?
        get() {
            if (_downloadMediaButtonDrawable == null) {
                _downloadMediaButtonDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.download_media_button))
            }
            return _downloadMediaButtonDrawable
        }

    private var _smallBubbleIncomingDrawable: Drawable? = null
    val smallBubbleIncomingDrawable: Drawable?
        get() {
            if (_smallBubbleIncomingDrawable == null) {
                _smallBubbleIncomingDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_small_bubble_incoming)
            }
            return _smallBubbleIncomingDrawable
        }

    /**
     * Same resource as playButtonDrawable, but rasterized once into a fixed-size bitmap, so it
     * does not redraw at the view's bounds the way the resource Drawable does.
     */
    private var _playButtonBitmapDrawable: Drawable? = null
    val playButtonBitmapDrawable: Drawable?
        get() {
            if (_playButtonBitmapDrawable == null) {
                // Wrapping a possibly null bitmap still yields a non-null drawable, which is
                // cached until the next background clear.
                _playButtonBitmapDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.play_button))
            }
            return _playButtonBitmapDrawable
        }

    private var _itemTimeLayoutBackground: Drawable? = null
    val itemTimeLayoutBackground: Drawable?
        get() {
            if (_itemTimeLayoutBackground == null) {
                _itemTimeLayoutBackground = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_item_time_layout_background)
            }
            return _itemTimeLayoutBackground
        }

    private var _gifIconDrawable: Drawable? = null
    val gifIconDrawable: Drawable?
        get() {
            if (_gifIconDrawable == null) {
                _gifIconDrawable = loadDrawable(R.drawable.ic_gif_icon)
            }
            return _gifIconDrawable
        }

    private var _incomingBubbleDrawable: Drawable? = null
    val incomingBubbleDrawable: Drawable?
        get() {
            if (_incomingBubbleDrawable == null) {
                _incomingBubbleDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_bubble_incoming_shape)
            }
            return _incomingBubbleDrawable
        }

    private var _gifBackgroundDrawable: Drawable? = null
    val gifBackgroundDrawable: Drawable?
        get() {
            if (_gifBackgroundDrawable == null) {
                _gifBackgroundDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.gif_background)
            }
            return _gifBackgroundDrawable
        }

    private var _voiceOutgoingBubbleDrawable: Drawable? = null
    val voiceOutgoingBubbleDrawable: Drawable?
        get() {
            if (_voiceOutgoingBubbleDrawable == null) {
                _voiceOutgoingBubbleDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_bubble_voice_outgoing_shape)
            }
            return _voiceOutgoingBubbleDrawable
        }

    private var _mediaMbBackgroundDrawable: Drawable? = null
    val mediaMbBackgroundDrawable: Drawable?
        get() {
            if (_mediaMbBackgroundDrawable == null) {
                _mediaMbBackgroundDrawable = loadDrawable(R.drawable.media_mb_background)
            }
            return _mediaMbBackgroundDrawable
        }

    private var _smallBubbleVoiceDrawable: Drawable? = null
    val smallBubbleVoiceDrawable: Drawable?
        get() {
            if (_smallBubbleVoiceDrawable == null) {
                _smallBubbleVoiceDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_small_bubble_for_voice)
            }
            return _smallBubbleVoiceDrawable
        }

    private var _smallBubbleOutgoingDrawable: Drawable? = null
    val smallBubbleOutgoingDrawable: Drawable?
        get() {
            if (_smallBubbleOutgoingDrawable == null) {
                _smallBubbleOutgoingDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_small_bubble_outgoing)
            }
            return _smallBubbleOutgoingDrawable
        }

    private var _outgoingBubbleDrawable: Drawable? = null
    val outgoingBubbleDrawable: Drawable?
        get() {
            if (_outgoingBubbleDrawable == null) {
                _outgoingBubbleDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.conversation_bubble_outgoing_shape)
            }
            return _outgoingBubbleDrawable
        }

    private var _bottomSheetBackgroundDrawable: Drawable? = null
    val bottomSheetBackgroundDrawable: Drawable?
        get() {
            if (_bottomSheetBackgroundDrawable == null) {
                _bottomSheetBackgroundDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.bottom_sheet_background)
            }
            return _bottomSheetBackgroundDrawable
        }

    private var _linkShapeDrawable: Drawable? = null
    val linkShapeDrawable: Drawable?
        get() {
            if (_linkShapeDrawable == null) {
                _linkShapeDrawable = ContextCompat.getDrawable(MainApplication.context,R.drawable.link_shape)
            }
            return _linkShapeDrawable
        }

    private var _selectedCheckBoxBitmap: Bitmap? = null
    val selectedCheckBoxBitmap: Bitmap?
        get() {
            if (_selectedCheckBoxBitmap == null) {
                _selectedCheckBoxBitmap = loadBitmap(R.drawable.ic_selected_check_box)
            }
            return _selectedCheckBoxBitmap
        }

    private var _shareFromChatBitmap: Bitmap? = null
    val shareFromChatBitmap: Bitmap?
        get() {
            if (_shareFromChatBitmap == null) {
                _shareFromChatBitmap = loadBitmap(R.drawable.ic_share_from_chat)
            }
            return _shareFromChatBitmap
        }

    private var _uploadMusicDrawable: Drawable? = null
    val uploadMusicDrawable: Drawable?
        get() {
            if (_uploadMusicDrawable == null) {
                _uploadMusicDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_upload_music))
            }
            return _uploadMusicDrawable
        }

    /**
     * Not reset by ClearCachesAction, so the error icon stays loaded after the app returns from
     * background.
     */
    private var _messageErrorBitmap: Bitmap? = null
    val messageErrorBitmap: Bitmap?
        get() {
            if (_messageErrorBitmap == null) {
                _messageErrorBitmap = loadBitmap(R.drawable.ic_message_error)
            }
            return _messageErrorBitmap
        }

    private var _musicPauseBitmap: Bitmap? = null
    val musicPauseBitmap: Bitmap?
        get() {
            if (_musicPauseBitmap == null) {
                _musicPauseBitmap = loadBitmap(R.drawable.ic_music_pause)
            }
            return _musicPauseBitmap
        }

    private var _downloadMusicDrawable: Drawable? = null
    val downloadMusicDrawable: Drawable?
        get() {
            if (_downloadMusicDrawable == null) {
                _downloadMusicDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_download_music))
            }
            return _downloadMusicDrawable
        }

    private var _cancelMusicDrawable: Drawable? = null
    val cancelMusicDrawable: Drawable?
        get() {
            if (_cancelMusicDrawable == null) {
                _cancelMusicDrawable = BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_cancel_music))
            }
            return _cancelMusicDrawable
        }

    private var _musicPlayBitmap: Bitmap? = null
    val musicPlayBitmap: Bitmap?
        get() {
            if (_musicPlayBitmap == null) {
                _musicPlayBitmap = loadBitmap(R.drawable.ic_music_play)
            }
            return _musicPlayBitmap
        }

    /**
     * Lazy values like this one are outside the clearing logic; the first result, including a
     * wrapper around a null bitmap, is kept for the process.
     */
    val emotionsButtonDrawable: BitmapDrawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_stickerpanel_emoji)) }

    /**
     * Unlike the wrapper values, this one can hold null; lazy stores that null and never retries
     * the load.
     */
    val blurThumbDrawable: Drawable? by lazy { loadDrawable(R.drawable.blure_thumb) }

    /**
     * Each emoji tab icon is rasterized once through loadBitmap and wrapped for use as a tab
     * Drawable.
     */
    val emijiTab1Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_1)) }

    val emijiTab2Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_2)) }

    val emijiTab3Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_3)) }

    val emijiTab4Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_4)) }

    val emijiTab5Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_5)) }

    val emijiTab6Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_6)) }

    val emijiTab7Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_7)) }

    val emijiTab8Drawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_8)) }

    val unselectedSmilesDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab)) }

    val selectedSmilesDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_selected)) }

    val unselectedGifsDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_gif_tab)) }

    val selectedGifsDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_gif_tab_selected)) }

    val unselectedStickerDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_stickers_tab)) }

    val selectedStickerDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_stickers_tab_selected)) }

    val deleteDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_delete)) }

    val unselectedSearchDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_search)) }

    val selectedSearchDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_search_selected)) }

    val emijiTabRecentDrawable: Drawable by lazy { BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.ic_emoji_tab_recent)) }

    /**
     * mutate() gives this Drawable its own state, so tint or alpha changes made by the
     * contact-info screen do not reach other Drawables built from the same bitmap state.
     */
    val contactInfoCallButtonDrawable: Drawable by lazy {
        BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.contact_info_call_button_selector)).apply {
            mutate()
        }
    }

    val contactInfoVideoCallButtonDrawable: Drawable by lazy {
        BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.contact_info_video_button_selector)).apply {
            mutate()
        }
    }

    val contactInfoChatButtonDrawable: Drawable by lazy {
        BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.contact_info_chat_button_selector)).apply {
            mutate()
        }
    }

    val contactInfoOutButtonDrawable: Drawable by lazy {
        BitmapDrawable(MainApplication.context.resources, loadBitmap(R.drawable.contact_info_zangiout_button_selector)).apply {
            mutate()
        }
    }

    /**
     * Rasterizes any drawable resource into a new ARGB_8888 bitmap at the drawable's intrinsic
     * size, using the application context; every failure path ends in the catch and returns null
     * rather than throwing to the caller.
     */
    fun loadBitmap(drawable: Int): Bitmap? {
        try {
            // AppCompatResources also resolves vector drawables on older API levels, which plain
            // Resources lookups could not.
            var resultDrawable = AppCompatResources.getDrawable(MainApplication.context, drawable)

            // Below Lollipop the drawable is wrapped and mutated; a null result here throws at
            // once, and the catch turns it into a null return.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                resultDrawable = DrawableCompat.wrap(resultDrawable ?: throw NullPointerException()).mutate()
            }
            // Covers Lollipop and above, where the wrap branch is skipped, so a missing drawable
            // also ends in the catch.
            if (resultDrawable == null) throw NullPointerException()

            // Shapes or colors without an intrinsic size report -1, and Bitmap.createBitmap
            // rejects a width or height that is not positive; that exception is caught and null is
            // returned. For a 24×24 icon the bitmap is 24×24 pixels.
            val bitmap = Bitmap.createBitmap(resultDrawable.intrinsicWidth, resultDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds must be set before draw; a drawable with empty bounds has no area to paint,
            // so the bitmap would stay transparent.
            resultDrawable.setBounds(0, 0, canvas.width, canvas.height)
            resultDrawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            // Swallows the error: callers only see null, and the backing-field getters treat that
            // as "not loaded" and retry on the next read.
            return null
        }
    }

    // Draws the image smaller inside the bitmap when the font scale setting is below 1
    private fun loadScaledBitmap(drawable: Int, releaseDrawable: Boolean): Bitmap? {
        // Same rasterizing steps as loadBitmap, but the image is drawn into the top-left part of
        // the bitmap, so the bitmap keeps its full size while the visible icon shrinks.
        try {
            var resultDrawable = AppCompatResources.getDrawable(MainApplication.context, drawable)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                resultDrawable = DrawableCompat.wrap(resultDrawable ?: throw NullPointerException()).mutate()
            }
            if (resultDrawable == null) throw NullPointerException()

            val bitmap = Bitmap.createBitmap(resultDrawable.intrinsicWidth, resultDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Read from the engine's settings each time a bitmap is built; when the key is absent
            // the default of 1.0 gives full-size drawing.
            val value: Float = ZangiEngine.getInstance().settings.getFloat("FONT_SCALE_SIZE", 1.0F)
            // Only values below 1 shrink the image; values of 1 or more draw at full size, so the
            // icon is never drawn larger than its bitmap. For a 40×30 drawable with value 0.8, the
            // bitmap stays 40×30 and the bounds become 0,0,32,24, leaving an 8-pixel transparent
            // strip on the right and a 6-pixel strip at the bottom.
            if (value < 1) {
                // toInt() truncates toward zero, so a scaled edge of 24.9 becomes 24 pixels.
                resultDrawable.setBounds(0, 0, (canvas.width*value).toInt(), (canvas.height*value).toInt())
            } else {
                resultDrawable.setBounds(0, 0, canvas.width, canvas.height)
            }
            resultDrawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same rasterizing as loadBitmap but resolves the resource through the given context, so theme
     * attributes of that context apply; a null context falls back to the application context. The
     * result is not stored in any field, so each call builds a new bitmap.
     */
    fun loadBitmapFor(context: Context?, drawable: Int): Bitmap? {
        try {
            // When context is null the elvis operator picks the application context, so a null
            // argument still loads the resource.
            var resultDrawable = AppCompatResources.getDrawable(context ?: MainApplication.context, drawable)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                resultDrawable = DrawableCompat.wrap(resultDrawable ?: throw NullPointerException()).mutate()
            }
            if (resultDrawable == null) throw NullPointerException()

            val bitmap = Bitmap.createBitmap(resultDrawable.intrinsicWidth, resultDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            resultDrawable.setBounds(0, 0, canvas.width, canvas.height)
            resultDrawable.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns the resource Drawable itself without rasterizing it; on Lollipop and above the
     * lookup result is returned directly, which may be null, and any exception also yields null.
     */
    private fun loadDrawable(drawable: Int): Drawable? {
        try {
            var resultDrawable = AppCompatResources.getDrawable(MainApplication.context, drawable)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                resultDrawable = DrawableCompat.wrap(resultDrawable ?: throw NullPointerException()).mutate()
            }
            // Below Lollipop the caller gets the wrapped, mutated Drawable rather than the plain
            // one, so its state is not shared with other loads of the same resource.
            return resultDrawable
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Public, so it can be called outside init; each call posts another registration task to the
     * main handler.
     */
    fun clearOnBackground() {
        // The task runs later on the main thread; until it has run, a BECOME_BACKGROUND
        // notification does not reach ClearCachesAction.
        MainApplication.mainHandler.post(ClearCachesRunnable)
    }

}
