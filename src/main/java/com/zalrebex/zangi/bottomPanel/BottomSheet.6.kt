package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.isVisible
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SimpleTextView

import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context),
    ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener, BottomSearchView.BottomSearchListener,
    SmileButtonListener,
    ChatSmilesView.ChatSmilesListener {

    var isSendTyping = false
    var isVoiceEnable = false
    var isTouchEmoji = false
    var isOutgoingSMS = false
    var isGifLayoutEdited = false
    var isReplyViewShow = false

    private var messageInput: PasteEditText? = null
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var typingChecker: NamedTimer? = null

    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null
    private var editMessageContainer: EditView? = null

    private var whiteBackground: Drawable? = null
    private var whiteBackgroundLeft: Int = 0
    private var whiteBackgroundTop: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var whiteBackgroundBottom: Int = 0

    private var openMenuContainerDrawable: Drawable? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null

    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var menuContainerDrawableBottom: Int = 0

    private lateinit var smileButton: SmileButton

    private var _audioWaveView: AudioWaveView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _voiceTimeText: SimpleTextView? = null

    private var chatSmilesView: ChatSmilesView? = null

    private var playVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableBottom: Int = 0

    private var pauseVoiceFile: BitmapDrawable? = null

    private var fireAfterChange = false
    private var mSmileLength = 0
    private var deletedEmojiCount = 0

    interface BottomSheetDelegate {
        fun onViewAttached(view: View?)
        fun arrowDownClick()
        fun arrowUpClick()
        fun onAttachClick()
        fun onCameraClick()
        fun onLocationClick()
        fun onCloseClick()
        fun onDismiss()
        fun onReplyClosed()
        fun onDismissRequested()
        fun onMediaSelected(files: List<ImageVideoTransferModel>?)
        fun hideKeyboard(v: View?)
        fun onStickerSelected(sticker: String?)
        fun getGifLayout(): GifLinearLayout?
        fun onAttachmentsClosed()
        fun onAttachmentsRequested()
        fun onBackButtonPressed()
        fun openNativeFiles()
        fun onSheetCollapsed()
        fun onSheetExpanded()
        fun onGifLongPress(gif: GifItem?)
        fun onGifLayoutChanged(dispatch: Boolean)
        fun onInputCleared()
        fun onAnimationReady(animationView: LottieAnimationView)
        fun onAudioWaveAttached(audioWaveView: AudioWaveView?)
        fun onAudioWaveDetached(audioWaveView: AudioWaveView?)
        fun onEditClosed()
    }

    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        // Opening a reply clears any message being edited.
        setEditedMessage(null)

        // Any earlier reply view is removed first, so only one is ever attached.
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value,message.imageUrl).apply {
            setDelegate(this@BottomSheet)
        }
        mReplyView!!.configureView(message, _charSequence)
        // Item parameters are set before the view is added, so the new reply view is laid out with
        // them.
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.onViewAttached(messageInput)
    }

    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            // Cancel, purge and null together mean createTypingChecker builds a fresh timer next
            // time.
            typingChecker!!.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    val isEditMode: Boolean
        get() = editMessageContainer != null && editMessageContainer?.isVisible() == true

    fun isVoiceViewVisible(): Boolean {
        if ((_audioWaveView != null && _audioWaveView?.visibility == VISIBLE) || (_recordBottomView != null && _recordBottomView?.visibility == VISIBLE)) {
            return true
        }
        if(_voiceTimeText != null && _voiceTimeText?.visibility == VISIBLE) {
            return true
        }
        return false
    }

    fun messageInputAfterTextChanged(editable: Editable?) {
        if (mSmileLength != 0 && !TextUtils.isEmpty(editable)) {
            // fireAfterChange stays false while the extra delete below edits the text, and is set
            // back to true at the end.
            this.fireAfterChange = false

            // the rest of the smile left after one character of it was deleted
            val deleteStart = messageInput!!.selectionStart - (mSmileLength - 1)
            val selectionStart = messageInput!!.selectionStart

            // A negative start means the cursor sits closer to the text start than the smile
            // length, so nothing is removed.
            if (deleteStart >= 0) {
                if (!ZangiEngine.getInstance().isSmileDeletionBlocked() && deletedEmojiCount == 1) {
                    messageInput?.text?.delete(deleteStart, selectionStart)
                }
            }
            ZangiEngine.getInstance().setEmojiInputFlag(false)
            this.fireAfterChange = true
        }
    }

    fun messageInputBeforeTextChanged(sequence: CharSequence?, count: Int, after: Int) {
        mSmileLength = 0
        // Only a net removal (count larger than after) measures the smile before the cursor.
        // Inserts and replacements leave mSmileLength at 0, which turns off the cleanup in
        // messageInputAfterTextChanged.
        if (count - after > 0) {
            // text is being removed: remember the length of the smile before the cursor
            val curPos = messageInput!!.selectionStart
            // Only the text up to the cursor is scanned, so the smile found is the one ending
            // where the deletion happens.
            val text = if (curPos == sequence!!.length) sequence.toString() else sequence.subSequence(0, curPos)
                .toString()

            mSmileLength = SmileGetterItem.getLastSmileLength(text)
        }

        // Stores the number of removed characters. The smile cleanup runs only when this is
        // exactly 1.
        deletedEmojiCount = count
    }

    fun messageInputOnTextChanged(sequence: CharSequence?) {
        // Empty input is sized in dp. Typed text uses setTextSize(float), which means sp, so it
        // follows the user's font scale.
        if (sequence.toString().isEmpty()) messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        else messageInput!!.setTextSize(18f)
        // Above 15000 characters the method returns early. Typing notification, button visibility
        // and the redraw are all skipped for that change.
        if (sequence.toString().length > 15000) {
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        if (!TextUtils.isEmpty(messageInput?.text)) {
            createTypingChecker()
        }
        if (!isOutgoingSMS) {
            // In GIF state with the cancel drawable shown, send/voice buttons and the extra group
            // are hidden, whatever the text.
            if (chatSmilesView?.getBottomBar()?.bottomBarState == BottomBar.BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                getFantasticGroup()?.visibility = View.GONE
            } else if (!isEditMode) {
                if (!TextUtils.isEmpty(sequence)) {
                    if (chatSmilesView?.getBottomBar()?.bottomBarState != BottomBar.BottomBarState.GIF) {
                        sendAndVoiceButtonsVisibility(true)
                    } else {
                        sendAndVoiceButtonsVisibility(false)
                    }
                } else {
                    sendAndVoiceButtonsVisibility(false)
                }
            } else sendAndVoiceButtonsVisibility(true)
        }
        invalidate()
    }

    override fun onClearEmojiRecent() {
        val builder = AlertDialogHelper.createAlertBuilder(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.toUpperCase()) { _: DialogInterface?, _: Int ->
            chatSmilesView?.getEmojiView()?.clearRecentEmoji()
        }
        builder.setNegativeButton(context?.getString(R.string.cancel)?.toUpperCase()) { dialogInterface: DialogInterface?, _: Int ->
            dialogInterface?.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()

        (alertDialog.window!!).setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(alertDialog)
    }

    fun onDeleteSmileClick() {
        // A DEL key press is sent, so removal goes through the input's normal key handling,
        // including the smile cleanup above.
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    override fun onDraw(canvas: Canvas?) {
        if (null == canvas) return
        // The background is drawn first. The menu, cancel-GIF and delete-voice drawables share the
        // same bounds, so whichever is drawn later covers the earlier ones.
        whiteBackground?.setBounds(whiteBackgroundLeft, whiteBackgroundTop, whiteBackgroundRight, whiteBackgroundBottom)
        whiteBackground?.draw(canvas)

        openMenuContainerDrawable?.let {
            if (!isOutgoingSMS) {
                it.setBounds(
                    menuContainerDrawableLeft,
                    menuContainerDrawableTop,
                    menuContainerDrawableRight,
                    menuContainerDrawableBottom
                )
                it.draw(canvas)
            }
        }

        cancelGifStateDrawable?.let {
            it.setBounds(
                menuContainerDrawableLeft,
                menuContainerDrawableTop,
                menuContainerDrawableRight,
                menuContainerDrawableBottom
            )
            it.draw(canvas)
        }
        deleteVoiceFile?.let {
            it.setBounds(
                menuContainerDrawableLeft,
                menuContainerDrawableTop,
                menuContainerDrawableRight,
                menuContainerDrawableBottom
            )
            it.draw(canvas)
        }

        playVoiceFile?.let {
            it.setBounds(
                playVoiceDrawableLeft,
                playVoiceDrawableTop,
                playVoiceDrawableRight,
                playVoiceDrawableBottom
            )
            it.draw(canvas)
        }
        pauseVoiceFile?.let {
            it.setBounds(
                playVoiceDrawableLeft,
                playVoiceDrawableTop,
                playVoiceDrawableRight,
                playVoiceDrawableBottom
            )
            it.draw(canvas)
        }
        // The smile button is drawn last so it sits on top, and it is left out for outgoing SMS.
        if (!isOutgoingSMS) {
            smileButton.draw(canvas)
        }
    }

    override fun onEmojiSelected(symbol: String) {
        // selectionEnd is -1 when the input has no selection, so it is clamped to 0 and the emoji
        // goes at the start.
        var selectionEnd = messageInput?.selectionEnd ?: 0
        if (selectionEnd < 0) {
            selectionEnd = 0
        }
        try {
            isTouchEmoji = true
            val localEmoji = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ScreenUtils.dpToPxInt(25), false)
            // setText replaces the content and resets the cursor, so the selection is moved back
            // to just after the inserted emoji. For example, inserting at 5 an emoji of length 2
            // puts the cursor at 7.
            messageInput?.setText(messageInput?.text?.insert(selectionEnd, localEmoji))
            val newPosition = selectionEnd + localEmoji.length
            messageInput?.setSelection(newPosition, newPosition)
        } catch (e: Exception) {
            Logger.info("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(gifItem: GifItem?) {
        // The delegate is held weakly, so the call is skipped once it has been collected.
        delegate?.get()?.onGifLongPress(gifItem)
    }

}
