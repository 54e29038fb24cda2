package com.zalrebex.zangi.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.RaiseToEarController
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener, BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {
    var conversation: Conversation? = null

    private var chatSmilesView: ChatSmilesView? = null
    private var conversationScreen: ConversationScreen? = null
    private lateinit var smileButton: SmileButton

    private var _bottomSearchView: BottomSearchView? = null
    private var _editedMessage: ZangiMessage? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var isReplyViewShow = false

    private lateinit var recordState: RaiseToEarController.RecordLock
    private var mReplyView: ReplyView? = null
    private var messageInput: PasteEditText? = null
    private var _audioWaveView: AudioWaveView? = null
    private var isRtl = false
    private var replyHeight = 0

    private var chatGalleryView: ChatGalleryView? = null

    private var isGifLayoutEdited = false
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var editMessageContainer: EditView? = null

    /**
     * Both windows are 6000 ms.
     */
    private val TYPING_SEND_TIME: Long = 6000
    private val TYPING_PROGRESS_WAITING: Long = 6000
    private var openMenuContainerDrawable: Drawable? = null
    private var centerContainerDrawable: Drawable? = null

    private var sendButton: ImageView? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var sendImageVoice: ImageView? = null

    private var sendVoiceLayout: RelativeLayout? = null
    private var isOutgoingSMS = false
    private var deviceWidth = 0
    private var inputTextLayout: StaticLayout? = null
    private var replyMinHeight = 0
    private var replyMaxHeight = 0
    private var typingChecker: NamedTimer? = null
    private var draftText: String? = null
    private var dialog: Dialog? = null

    private var keyboardIsOpen = false
    private var mKeyBoardHeight = 0
    private var editContainerHeight = 0
    private var mReplyMessage: ZangiMessage? = null
    private var replyTopBottomPadding = 0

    private var playVoiceFile: BitmapDrawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null

    private var isLeftHanded = false

    private var messageInputHint: String? = null

    private var isLandScapeMode: Boolean = false

    private var lastTyping: Long = 0
    private var lastText: String? = null

    interface BottomSheetDelegate {
        fun onBackButtonPressed()
        fun onDismissRequested()
        fun onAttachmentsRequested()
        fun onAttachmentsClosed()
        fun onAttachClick()
        fun onGifLongPress(gifItem: GifItem)
        fun getGifLayout(): GifLinearLayout
        fun hideKeyboard(view: View?)
        fun onGifLayoutChanged(toGif: Boolean)
        fun onReplyClosed()
        fun arrowUpClick()
        fun arrowDownClick()

        fun onCameraClick()
        fun onGalleryClick()
        fun onSendClick()
        fun onVoiceRecordClick()
        fun onRecordCancelClick()
        fun onSearchClick()
        fun onSmilesClosed()
        fun onStickerSelected(text: String)
        fun onAnimationReady(animation: LottieAnimationView)
        fun onMediaSelected(attachments: List<ImageVideoTransferModel>)

        fun onAudioWaveAttached(audioWaveView: AudioWaveView)
        fun onAudioWaveDetached(audioWaveView: AudioWaveView)
        fun openNativeFiles()
        fun onViewAttached(view: View)
        fun onDismiss()
    }

    fun configureRecordCancelView() {
        // In LOCK state the label becomes a tappable cancel button. In any other state it is a
        // slide hint, and its click listener is cleared so a tap does nothing.
        if (recordState == RaiseToEarController.RecordLock.LOCK) {
            getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            getRecordBottomView().recordCancelText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            getRecordBottomView().recordCancelText!!.setText(R.string.cancel)
            getRecordBottomView().recordCancelText!!.isAllCaps = true
            getRecordBottomView().recordCancelText!!.setOnClickListener {
                // The input is restored before the delegate hears of the cancel, so the delegate
                // sees the restored text and hint.
                correctMessageInput()
                this.getDelegate()?.get()?.onRecordCancelClick()
            }
        } else {
            // The arrow goes on the left when isRtl equals isLeftHanded and on the right
            // otherwise, so RTL and left-handed cancel each other out.
            if (isRtl) {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                }
            } else {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.cancel_right,0)
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                }
            }
            getRecordBottomView().recordCancelText?.setTextColor(ContextCompat.getColor(context, R.color.slide_to_cancel_color))
            getRecordBottomView().recordCancelText?.setText(R.string.cancel_recording_text)
            getRecordBottomView().recordCancelText?.gravity = Gravity.CENTER
            getRecordBottomView().recordCancelText?.isAllCaps = false
            getRecordBottomView().recordCancelText?.setOnClickListener(null)
        }
    }

    fun correctMessageInput() {
        // A missing input is treated as empty text.
        setUnsendedText(messageInput?.text ?: "")
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    /**
     * Only these three fields are nulled. _recordBottomView, _bottomSearchView and the others keep
     * their references, so their getters return the removed views without adding them back.
     */
    fun deleteAll() {
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    override fun deleteClick() {
        // Sends only ACTION_DOWN of a delete key, which removes one character as a backspace
        // would.
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    fun deleteReplyView() {
        // Does nothing unless a reply view is marked shown. Afterwards setItemsParams() recomputes
        // the layout without it.
        if (isReplyViewShow) {
            if (mReplyMessage != null) {
                mReplyMessage = null
            }
            // Removes the view only if it is still attached.
            if (mReplyView?.parent != null) {
                removeView(mReplyView)
            }
            mReplyView = null
            isReplyViewShow = false
            setItemsParams()
        }
    }

    fun didTextChangePause() {
        invalidateTypingChecker()
        // A typing event goes out only when all three hold: the last keystroke was under
        // TYPING_SEND_TIME ago, SHOW_TYPING is on (true when unset) and typingChecker is null
        // after invalidateTypingChecker(). With lastTyping at 10 000 ms, a pause at 15 000 sends
        // (5 000 < 6 000) and a pause at 16 500 does not.
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && BaseZangiFragment.getConfigurationService().getBoolean("SHOW_TYPING", true) && typingChecker == null) {
            // Throws if messageInput was never set. An empty input sends nothing.
            if (!TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }
    }

    val audioWaveView: AudioWaveView
        get() {
            // Relies on createAudioWaveView() assigning _audioWaveView, otherwise the !! below
            // throws.
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }

    override fun getBottomPadding(): Int {
        var padding = 0
        // Reply and edit bars each add replyMinHeight, so with both visible the padding is 2 ×
        // replyMinHeight.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }

        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }

        val gifLayout = _gifsLinearLayout
        // The extra 100 dp is added only when all four hold: the GIF layout is showing, the bar is
        // in GIF state, the keyboard is closed and the screen is landscape.
        if (gifLayout != null && gifLayout.visibility == View.VISIBLE &&
            chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF && !keyboardIsOpen &&
                        isLandScapeMode) {
            padding += UiHelper.dpToPxInt(100)
        }

        return padding
    }

    fun getBottomSearchView(): BottomSearchView {
        var bottomSearchView = _bottomSearchView
        if (bottomSearchView == null) {
            bottomSearchView = BottomSearchView(context)
            _bottomSearchView = bottomSearchView
            // The sheet is handed over only as a WeakReference.
            bottomSearchView.setDelegate(WeakReference(this))
            addView(bottomSearchView)
        }
        return bottomSearchView
    }

    fun getChatSmilesView(): ChatSmilesView? {
        return chatSmilesView
    }

    fun getConversationScreen(): ConversationScreen? {
        return this.conversationScreen
    }

    fun getDelegate(): WeakReference<BottomSheetDelegate>? {
        return this.delegate
    }

    fun getDialog(): Dialog? {
        return this.dialog
    }

    fun getDraftText(): String? {
        return this.draftText
    }

    fun getEditContainerHeight(): Int {
        return this.editContainerHeight
    }

    fun getEditedMessage(): ZangiMessage? {
        return this._editedMessage
    }

    override val currentWidth: Int
        get() = deviceWidth

    fun getFantasticGroup(): CustomViewGroup? {
        if (mFantasticGroup == null) {
            createFantasticGroup()
        }
        return this.mFantasticGroup
    }

    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                // Throws if no delegate was set or its target has been collected. Every read of
                // this property also forces the layout VISIBLE.
                _gifsLinearLayout = this.delegate!!.get()!!.getGifLayout()
            }
            _gifsLinearLayout?.visibility = View.VISIBLE
            return _gifsLinearLayout!!
        }

    fun getKeyboardIsOpen(): Boolean {
        return this.keyboardIsOpen
    }

    fun getLastText(): String? {
        return this.lastText
    }

    fun getLastTyping(): Long {
        return this.lastTyping
    }

    fun getMFantasticGroup(): CustomViewGroup? {
        return this.mFantasticGroup
    }

    fun getMKeyBoardHeight(): Int {
        return this.mKeyBoardHeight
    }

    fun getMReplyMessage(): ZangiMessage? {
        return this.mReplyMessage
    }

    fun getMReplyView(): ReplyView? {
        return this.mReplyView
    }

    fun getMessageInput(): PasteEditText? {
        return this.messageInput
    }

    fun getMessageInputSingleLineHeight(width: Int): Int? {
        // Laying out empty text with the input's paint yields the height of one line. Width only
        // matters for wrapping, which empty text never does.
        this.inputTextLayout = StaticLayout(
            "",
            0,
            0,
            messageInput?.paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        return inputTextLayout?.height
    }

    fun getPauseVoiceFile(): BitmapDrawable? {
        return this.pauseVoiceFile
    }

    fun getPlayVoiceFile(): BitmapDrawable? {
        return this.playVoiceFile
    }

    /**
     * Created and added as a child once. The cancel layout is linked only if mFantasticGroup
     * already exists at that moment. A group created later is not linked here.
     */
    fun getRecordBottomView(): RecordBottomView {
        var recordBottomView = _recordBottomView
        if (recordBottomView == null) {
            recordBottomView = RecordBottomView(context, isLeftHanded)
            _recordBottomView = recordBottomView
            addView(recordBottomView)
            mFantasticGroup?.setCancelLayout(recordBottomView)
        }
        return recordBottomView
    }

    fun getRecordState(): RaiseToEarController.RecordLock {
        return this.recordState
    }

    fun getReplyHeight(): Int {
        return this.replyHeight
    }

    fun getReplyMaxHeight(): Int {
        return this.replyMaxHeight
    }

    fun getReplyMinHeight(): Int {
        return this.replyMinHeight
    }

    fun getReplyTopBottomPadding(): Int {
        return this.replyTopBottomPadding
    }

    override fun getScreenWidth(): Int {
        return deviceWidth
    }

    fun getSendButton(): ImageView? {
        return this.sendButton
    }

    fun getSendImageVoice(): ImageView? {
        return this.sendImageVoice
    }

    fun getSendVoiceLayout(): RelativeLayout? {
        return this.sendVoiceLayout
    }

    fun getTYPING_PROGRESS_WAITING(): Long {
        return this.TYPING_PROGRESS_WAITING
    }

    fun getTYPING_SEND_TIME(): Long {
        return this.TYPING_SEND_TIME
    }

    /**
     * Throws if messageInput was never set.
     */
    fun getText(): CharSequence {
        return messageInput!!.text
    }

    fun getTypingChecker(): NamedTimer? {
        return this.typingChecker
    }

    /**
     * Same text as getText(), with the same requirement on messageInput.
     */
    fun getUnsendedText(): CharSequence {
        return messageInput!!.text
    }

    fun getVoiceTimeText(): SimpleTextView {
        if (_voiceTimeText == null) {
            createVoiceTimeText()
        }
        return _voiceTimeText!!
    }

    fun get_audioWaveView(): AudioWaveView? {
        return this._audioWaveView
    }

    fun get_bottomSearchView(): BottomSearchView? {
        return this._bottomSearchView
    }

    fun get_recordBottomView(): RecordBottomView? {
        return this._recordBottomView
    }

    fun hideBottomSearchView() {
        _bottomSearchView?.visibility = GONE
    }

    fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideKeyboard(messageInput)
        chatSmilesView?.let {
            it.hide()
        }
    }

    fun hideVoicePlayView() {
        _recordBottomView?.visibility = GONE
        _audioWaveView?.visibility = GONE
        _voiceTimeText?.visibility = GONE

        // Drops the voice-preview bitmaps, so getPlayVoiceFile() and getPauseVoiceFile() return
        // null until they are set again.
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null
        // Leaving GIF mode also clears the typed text, restores the hint and tells the delegate
        // the attachments closed.
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            delegate?.get()?.onAttachmentsClosed()
            isGifLayoutEdited = false
            messageInput?.setText(null)
            messageInput?.hint = messageInputHint
        }
        chatSmilesView?.visibility = GONE
        messageInput?.visibility = VISIBLE
        // For non-SMS input, an empty field shows the group and hides send, while text shows send.
        // getFantasticGroup() here creates the group if missing. The branch below only hides one
        // that already exists.
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                getFantasticGroup()?.visibility = VISIBLE
                getFantasticGroup()?.reset()
                changeSendButtonVisability(false)
            } else {
                if (mFantasticGroup != null) { getFantasticGroup()?.visibility = GONE }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton.setState(SmileButtonState.SMILE)
        DrawableCache.apply {
            centerContainerDrawable = editTextInputBackground
            openMenuContainerDrawable = plusActionDrawable
        }
        ZangiConversationManager.setGroupMode(false)
    }
}
