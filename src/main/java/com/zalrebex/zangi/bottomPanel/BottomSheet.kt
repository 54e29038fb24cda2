package com.zalrebex.zangi.bottomPanel

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.gifs.GifItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.RaiseToEarController
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import kotlin.math.max

class BottomSheet(
    _context: Context,
    isLeftHanded: Boolean,
    isOutgoingSMS: Boolean,
    keyboardHeight: Int,
    conversation: Conversation?
) : FrameLayout(_context), ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener,
    BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {
    /**
     * Callbacks from the sheet to its host screen, held through a weak reference.
     */
    interface BottomSheetDelegate {
        fun onGifLayoutChanged(isAnimate: Boolean)
        fun onSendClick()
        fun onAttachClick()
        fun onAttachmentsRequested()
        fun arrowDownClick()
        fun onDismiss()
        fun onRecordStarted()
        fun arrowUpClick()
        fun onRecordCanceled()
        fun onMediaSelected(images: List<ImageVideoTransferModel>)
        fun onStickerSelected(attachment: String)
        fun onViewAttached(view: View)
        fun openNativeFiles()
        fun getGifLayout(): GifLinearLayout?
        fun onReplyClosed()
        fun onGalleryClick()
        fun onGifLongPress(gifItem: GifItem)
        fun onCameraClick()
        fun onKeyboardShown()
        fun onAudioWaveAttached(audioWaveView: AudioWaveView)
        fun onAttachmentsClosed()
        fun onAudioWaveDetached(audioWaveView: AudioWaveView)
        fun onAnimationReady(lottieAnimationView: LottieAnimationView)
        fun hideKeyboard(view: View)
        fun onBackPressed()
        fun onDismissRequested()
        fun onBackButtonPressed()
    }

    var mKeyBoardHeight: Int = 0
    private var shadowView: View? = null
    private var whiteBackgroundTop: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private var whiteBackgroundLeft: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var thisHeight: Int = 0
    private var newDeviceHeight: Int = 0
    private var newDeviceWidth: Int = 0
    private var isGifLayoutEdited: Boolean = false
    private var inputWidthRtlGif: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var centerContainerRight: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var actionBarHeight: Int = 0
    private var replyHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    private var editContainerHeight: Int = 0
    private var messageInputHeight: Int = 0
    private var messageInputWidth: Int = 0
    private var inputWidth: Int = 0
    private var deviceWidth: Int = 0
    private var deleteVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    private var currentPosition: Int = 0
    private var keyboardIsOpen: Boolean = false
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    private var isOutgoingSMS: Boolean = false
    private var isLandScapeMode: Boolean = false
    private var isReplyViewShow: Boolean = false
    private var isTouchEmoji: Boolean = false
    private var mTimer: CountDownTimer? = null

    private var typingChecker: NamedTimer? = null
    private var lastTyping: Long = 0
    private var mFantasticGroup: CustomViewGroup? = null
    private var messageInput: PasteEditText? = null
    private var _recordBottomView: RecordBottomView? = null
    /**
     * A weak reference, so every delegate call quietly does nothing once the delegate has been
     * collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var _audioWaveView: AudioWaveView? = null
        private set
    private var _voiceTimeText: SimpleTextView? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var isGifLayoutCancled: Boolean = false
    private var _editedMessage: ZangiMessage? = null
    private var mReplyMessage: ZangiMessage? = null
    private var mReplyView: ReplyView? = null
    private var editMessageContainer: EditView? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var dialog: Dialog? = null
    private var inputTextLayout: StaticLayout? = null
    private var deletedEmojiCount: Int = 0
    private var mSmileLength: Int = 0
    private var pastedText: String? = null
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    private var scaleAnimation: ObjectAnimator? = null

    private var openMenuContainerDrawable: Drawable? = DrawableCache.instance.plusActionDrawable()
    private var centerContainerDrawable: Drawable? = DrawableCache.instance.inputBackgroundDrawable()
    private val whiteBackground: Drawable? = DrawableCache.instance.bottomSheetBackgroundDrawable()
    private var smileButton = SmileButton()
    private val clickAreaHelper = dipToPxInt(5)
    private val shadowViewHeight = dipToPxInt(3)
    /**
     * Also used as the lower bound when checking the reported keyboard height in init.
     */
    private var bottomSheetMinHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)
    private val centerContainerHeight = dipToPxInt(36)
    private val containerContainerTopBottomPadding = dipToPxInt(8)
    private val menuContainerDrawableTopBottomPadding = dipToPxInt(6)
    private val menuContainerDrawableLeftRightPadding = dipToPxInt(14)
    private val emotionsButtonPadding = UiHelper.dpToPxInt(5)
    private val messageInputPadding = context?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0
    private val MSG_ID = "withoutMsgId"
    /**
     * -1 means the single-line height has not been measured.
     */
    private var inputHeigthForOneLine = -1
    private var centerContainerLeft = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    private val emotionsButtonSize = UiHelper.dpToPxInt(24)
    private var messageInputHintForGif: String? = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
    private var messageInputHint: String? = context?.resources?.getString(R.string.conversation_hint_text)
    private var sizes: IntArray = UiHelper.getScreenSize(MainApplication.getMainContext())
    private var isDraftTextEmpty = true
    private var isSendTyping = true
    /**
     * A typing event is sent at most every 4000 ms. The progress wait of 4200 ms is 200 ms longer,
     * so the indicator outlasts the gap between two sends.
     */
    private val TYPING_SEND_TIME = 4000L
    private val TYPING_PROGRESS_WAITING = 4200L
    private var fireAfterChange = true
    private var messageInputTextForGifs: String? = ""
    private var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    private var isVoiceEnable: Boolean = true
    private var fantasticGroupAndSendButtonSize: Int = dipToPxInt(26)
    private var fantasticAndSendPadding: Int = dipToPxInt(11)

    /**
     * Recording starts unlocked.
     */
    private var recordState = RaiseToEarController.RecordLock.NONE

    private var draftText: String? = ""

    init {
        id = R.id.bottom_sheet
        setWillNotDraw(false)
        this.isLeftHanded = isLeftHanded
        isRtl = RtlUtils.instance.isRtl()
        this.isOutgoingSMS = isOutgoingSMS
        mKeyBoardHeight = keyboardHeight
        // Fall back to a default height when the given keyboard height is unset or implausible
        if (keyboardHeight != 0) {
            // Taking the larger of both screen sides makes the limit the same in portrait and
            // landscape.
            val maxScreenSize = max(sizes[0], sizes[1]).toDouble()
            // Worked example: with a 1920 px long side the limit is 1280 px, so a reported height
            // of 1280 px or more, or one no larger than three times bottomSheetMinHeight, is
            // replaced with 280dp.
            if (keyboardHeight >= maxScreenSize / 1.5 || keyboardHeight <= bottomSheetMinHeight * 3) {
                mKeyBoardHeight = dipToPxInt(280)
            }
        } else {
            mKeyBoardHeight = dipToPxInt(280)
        }
        this.conversation = conversation
        smileButton.setListener(WeakReference(this))
        smileButton.setState(SmileButtonState.SMILE)
        ZangiConversationManager.getActivityRef()?.get()?.windowManager?.defaultDisplay?.rotation
        deviceWidth = sizes[0]
        getScreenAndViewDiffHeight()
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        }
        // Left-to-right with the right-hand layout puts the menu button at the left edge.
        // Left-handed or RTL mirrors it, pinning the menu button to the right edge and swapping
        // the box's left and right margins.
        if (!this.isLeftHanded && !isRtl) {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerRight
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeftRightPadding + emotionsButtonSize
        } else {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableLeft = centerContainerRight
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        }
        val padding = context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0
        // This reduces to (centerContainerDrawableRight - 35dp) - centerContainerDrawableLeft -
        // padding - emotionsButtonPadding. The deviceWidth terms cancel, so the input width
        // depends only on the box edges chosen above.
        inputWidth = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + padding) -
                (deviceWidth - (centerContainerDrawableRight - UiHelper.dpToPxInt(35)))
        messageInputWidth = inputWidth
        createShadowView()
        createMessageInput()
        // This must run after createMessageInput, since it measures that view. A null measurement
        // leaves the -1 sentinel.
        inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        // This needs messageInput to be set already, so it must stay after createMessageInput or
        // the !! throws.
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
    }

    private var lastText: String? = ""

    /**
     * Sets the cancel flag before notifying the delegate, then hides the gif layout before
     * setItemsParams so the layout is recomputed without it. It ends by restoring the plus
     * drawable and smile state and redrawing.
     */
    private fun cancelGifStateFunctionality() {
        isGifLayoutCancled = true
        delegate?.get()?.onAttachmentsClosed()
        isGifLayoutEdited = false
        _gifsLinearLayout?.visibility = View.GONE
        setItemsParams()
        cancelGifStateDrawable = null
        messageInput?.setText("")
        changeMessageInputUi(false)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        openMenuContainerDrawable = DrawableCache.instance.plusActionDrawable()
        backToFirstState()
        invalidate()
    }

    /**
     * In RTL the same send bitmap is rotated 180 degrees to point the other way. Rotation is only
     * ever set here, never cleared.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            sendButton?.rotation = 180f
            sendButton?.setImageBitmap(DrawableCache.instance.sendBlueBitmap())
        } else {
            sendButton?.setImageBitmap(DrawableCache.instance.sendBlueBitmap())
        }
    }

    /**
     * Returns false only when storage holds a blocked entry for the number; the blocked-contact
     * dialog is shown first. A null number or one of length 1 or less returns true without any
     * lookup.
     */
    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number == null || number.length <= 1) return true
        val blockedNumber = Engine.getInstance().getStorageService().getBlockedNumber(number)
        if (blockedNumber != null) {
            val activity = ZangiConversationManager.getActivityRef()?.get()
            CallHelper.showBlockedContactDialog(activity, number, null)
            return false
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView () {
        // Notifications are switched on whenever a new wave view is built.
        ZangiConversationManager.setNotificationEnabled(true)
        _audioWaveView = AudioWaveView(context)
        _audioWaveView?.id = R.id.visualizer_audio_wave_view
        _audioWaveView?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        _audioWaveView?.setChunkHeight(UiHelper.dpToPxInt(20))
        _audioWaveView?.setChunkWidth(UiHelper.dpToPxInt(2))
        _audioWaveView?.setMinChunkHeight(UiHelper.dpToPxInt(2))
        _audioWaveView?.setChunkSpacing(UiHelper.dpToPxInt(1))

        _audioWaveView?.setOnClickListener {
            delegate?.get()?.onAudioWaveDetached(_audioWaveView!!)
        }
        _audioWaveView?.setOnProgressListener(object : OnProgressListener {
            override fun onProgressStarted(progress: Float) {

            }

            override fun onProgressChanged(progress: Float, fromUser: Boolean) {

            }

            override fun onProgressFinished(progress: Float) {
                delegate?.get()?.onAudioWaveAttached(_audioWaveView!!)
            }
        })
        addView(_audioWaveView)
    }

}
