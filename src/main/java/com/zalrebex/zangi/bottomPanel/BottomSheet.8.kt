package com.zalrebex.zangi.bottomPanel

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference

/**
 * Message composer panel that measures its children itself and publishes the bounds of the
 * drawables it paints (center container, menu container, voice play button, white background).
 */
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener, BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {

    private var mFantasticGroup: CustomViewGroup? = null
    private var messageInput: PasteEditText? = null
    private var sendButton: ImageView? = null
    private var messageInputWidth: Int = 0
    private var mReplyView: ReplyView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var _audioWaveView: AudioWaveView? = null
    private var shadowView: View? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var messageInputHeight: Int = 0
    private var mReplyMessage: ZangiMessage? = null
    private var editMessageContainer: EditView? = null
    private var mKeyBoardHeight: Int = 0
    private var isLandScapeMode: Boolean = false
    /**
     * Held weakly so this panel does not keep its delegate alive; calls through it do nothing once
     * the delegate has been collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var conversation: Conversation? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _bottomSearchView: BottomSearchView? = null
    private lateinit var inputTextLayout: StaticLayout

    var centerContainerDrawable: Drawable? = null
        private set
    var centerContainerDrawableLeft: Int = 0
        private set
    var centerContainerDrawableTop: Int = 0
        private set
    var centerContainerDrawableRight: Int = 0
        private set
    var centerContainerDrawableBottom: Int = 0
        private set

    var menuContainerDrawableTop: Int = 0
        private set
    var menuContainerDrawableBottom: Int = 0
        private set


    var whiteBackgroundRight = 0
        private set
    var whiteBackgroundBottom: Int = 0
        private set

    var playVoiceDrawableLeft: Int = 0
        private set
    var playVoiceDrawableTop: Int = 0
        private set
    var playVoiceDrawableRight: Int = 0
        private set
    var playVoiceDrawableBottom: Int = 0
        private set

    var thisHeight = 0
        private set

    private var deviceWidth: Int = 0
    private val CONST_5_LINE = 5

    private val shadowViewHeight: Int
    private var bottomSheetMinHeight: Int = 0
    private val centerContainerHeight: Int
    private val containerContainerTopBottomPadding: Int
    private val menuContainerDrawableTopBottomPadding: Int
    private val emotionsButtonPadding: Int
    private val emotionsButtonSize: Int

    private var inputHeigthForOneLine: Int = 0
    private var replyTopBottomPadding: Int = 0
    private var replyHeight: Int = 0
    private var editContainerHeight: Int = 0
    private var replyMinHeight: Int = 0
    private var replyMaxHeight: Int = 0

    private var fantasticGroupAndSendButtonSize: Int = 0

    interface BottomSheetDelegate {
        fun onViewAttached(v: View)
        fun onDismissRequested()
        fun onDismiss()
        fun openNativeFiles()

        fun onAttachmentsRequested()
        fun onAttachmentsClosed()

        fun onAnimationReady(lottieAnimationView: LottieAnimationView)
        fun getGifLayout(): GifLinearLayout
        fun onReplyClosed()

        fun onMediaSelected(cmpt: List<ImageVideoTransferModel>)
        fun onBackButtonPressed()
        fun onSecondaryBackPressed()

        fun onAudioWaveAttached(audioWaveView: AudioWaveView)
        fun onAudioWaveDetached(audioWaveView: AudioWaveView)

        fun onGifLongPress(gi: GifItem)
        fun onStickerSelected(name: String)
        fun onGifLayoutChanged(isVisibleLayout: Boolean)

        fun hideKeyboard(view: View)

        fun arrowDownClick()
        fun arrowUpClick()

        fun onAttachClick()
        fun onGalleryAttachClick()
        fun onCameraAttachClick()
        fun onEditClosed()
        fun onSearchOpened()
        fun onSearchClosed()

        fun onVoiceRecordCancelled()
    }

    /**
     * Heights start from bottomSheetMinHeight, and every derived bound is recomputed on each pass
     * from the current visibility of the children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var containerHeight = bottomSheetMinHeight
        replyHeight = 0
        editContainerHeight = 0
        replyTopBottomPadding = 0
        // The center container starts below the top padding and is pushed down by the edit bar,
        // then by the reply bar, so the reply bar stacks under the edit bar.
        centerContainerDrawableTop = containerContainerTopBottomPadding

        shadowView?.measure(widthMeasureSpec, shadowViewHeight)
        if (editMessageContainer?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            editContainerHeight =
                if (editMessageContainer != null && editMessageContainer!!.isEmojy) replyMaxHeight + dipToPxInt(6) else replyMinHeight + dipToPxInt(6)
            editMessageContainer?.measure(widthMeasureSpec, editContainerHeight)
            centerContainerDrawableTop += editContainerHeight
            containerHeight += editContainerHeight + replyTopBottomPadding
        }
        if (mReplyView?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight =
                if (mReplyView!!.isEmojy) replyMaxHeight + dipToPxInt(6) else replyMinHeight + dipToPxInt(6)
            mReplyView?.measure(widthMeasureSpec, replyHeight)
            centerContainerDrawableTop += replyHeight
            containerHeight += replyHeight + replyTopBottomPadding
        }
        // The input is measured only when its visibility matches this panel's own visibility.
        if (messageInput != null && messageInput!!.visibility == this.visibility) {
            createInputTextLayout(messageInputWidth)
            // The input grows with its line count and stops growing at five lines
            if (messageInput!!.lineCount <= CONST_5_LINE) {
                if (messageInput!!.lineCount == 1) {
                    // Only sampled while the text fits on one line, so taller inputs reuse the
                    // last one-line height; it stays 0 until a one-line pass has happened.
                    inputHeigthForOneLine = inputTextLayout.height
                }
                // With a 40px line at density 1, three lines give 3 * 40 + 16 = 136px, and five or
                // more lines give 5 * 40 + 16 = 216px; a single line uses centerContainerHeight.
                messageInputHeight =
                    if (messageInput!!.lineCount == 1)
                        centerContainerHeight
                    else if (messageInput!!.lineCount < CONST_5_LINE)
                        messageInput!!.lineCount * inputHeigthForOneLine + dipToPxInt(6 + 5 + 5)
                    else
                        CONST_5_LINE * inputHeigthForOneLine + dipToPxInt(6 + 5 + 5)

            } else {
                messageInputHeight = CONST_5_LINE * inputHeigthForOneLine + dipToPxInt(6 + 5 + 5)
            }
            messageInput!!.measure(
                MeasureSpec.makeMeasureSpec(inputTextLayout.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                    messageInputHeight,
                    MeasureSpec.EXACTLY
                )
            )
            // This replaces the running total, so the height becomes 16dp of padding plus the
            // input, reply and edit heights, without bottomSheetMinHeight or
            // replyTopBottomPadding.
            containerHeight = dipToPxInt(6 + 5 + 5) + messageInputHeight + replyHeight + editContainerHeight
            // Reads the height just measured above, so this must stay after
            // messageInput.measure().
            centerContainerDrawableBottom = centerContainerDrawableTop + messageInput!!.measuredHeight
            if (centerContainerDrawable != null)
                invalidateDrawable(centerContainerDrawable as Drawable)
        }

        if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
            // The send button and the group below share the same square size.
            sendButton!!.measure(
                MeasureSpec.makeMeasureSpec(
                    fantasticGroupAndSendButtonSize,
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    fantasticGroupAndSendButtonSize,
                    MeasureSpec.EXACTLY
                )
            )
        }

        if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
            getFantasticGroup()?.measure(
                MeasureSpec.makeMeasureSpec(
                    fantasticGroupAndSendButtonSize,
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    fantasticGroupAndSendButtonSize,
                    MeasureSpec.EXACTLY
                )
            )
        }



        if (_voiceTimeText != null && _voiceTimeText!!.visibility == View.VISIBLE) {
            _voiceTimeText!!.measure(
                MeasureSpec.makeMeasureSpec(
                    _voiceTimeText?.textWidthPaint ?: 0,
                    MeasureSpec.EXACTLY
                ), MeasureSpec.makeMeasureSpec(dipToPxInt(20), MeasureSpec.EXACTLY)
            )
        }

        if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            playVoiceDrawableLeft = centerContainerDrawableLeft + emotionsButtonPadding * 2
            playVoiceDrawableTop = centerContainerDrawableTop + dipToPxInt(5)
            playVoiceDrawableRight = playVoiceDrawableLeft + emotionsButtonSize
            playVoiceDrawableBottom = centerContainerDrawableBottom - dipToPxInt(5)

            if (_audioWaveView != null) {
                val l = messageInputWidth - playVoiceDrawableRight
                // messageInputWidth cancels out in l - r, so w equals centerContainerDrawableRight
                // + 2 * emotionsButtonPadding + the time text width - playVoiceDrawableRight.
                val r = messageInputWidth - centerContainerDrawableRight - emotionsButtonPadding * 2 - if (_voiceTimeText != null) _voiceTimeText!!.measuredWidth else 0
                val w = l - r
                _audioWaveView!!.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dipToPxInt(20), MeasureSpec.EXACTLY))
            }
        }

        // The record and search bars span the device width at the minimum sheet height and do not
        // change containerHeight.
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            _recordBottomView!!.measure(
                MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, MeasureSpec.EXACTLY)
            )
        }
        if (_bottomSearchView != null && _bottomSearchView!!.visibility == View.VISIBLE) {
            _bottomSearchView!!.measure(
                MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, MeasureSpec.EXACTLY)
            )
        }

        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE) {
            // The smiles panel takes the keyboard's height, plus 96dp while emoji search is open.
            containerHeight += mKeyBoardHeight
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                containerHeight += dipToPxInt(96)
            }
            chatSmilesView?.measure(
                widthMeasureSpec,
                containerHeight - dipToPxInt(52)
            )
        }

        // The menu button sits on the center container's bottom edge, inset by its padding, and is
        // one emotionsButtonSize tall.
        menuContainerDrawableBottom = centerContainerDrawableBottom - menuContainerDrawableTopBottomPadding
        menuContainerDrawableTop = menuContainerDrawableBottom - emotionsButtonSize

        whiteBackgroundRight = deviceWidth
        // Takes the height from the previous pass because thisHeight is only updated on the next
        // line.
        whiteBackgroundBottom = thisHeight
        thisHeight = containerHeight
        setMeasuredDimension(widthMeasureSpec, containerHeight)
    }


    override fun onSmileButtonClick(tag: SmileButtonState) {
        // Emoji search is always closed first, so every tag is handled in the plain SMILE state.
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }
        when (tag) {
            SmileButtonState.SMILE -> {
                emotionsButtonClick()
            }
            SmileButtonState.KEYBOARD -> {
                openKeyboardButtonClick(false)
                messageInput?.isFocusableInTouchMode = true
                if (isLandScapeMode) chatSmilesView?.setViewsBottomPadding(bottomPadding)
            }
            SmileButtonState.CLEAR -> {
                // Clearing the text also hides the send button and the group.
                setUnsendedText("")
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) getFantasticGroup()?.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    fun onSmileItemClick(smiley: SpannableStringBuilder) {
        val messageInput = this.messageInput
        UiHelper.appendHighlighted(messageInput, smiley, null)
        if (messageInput != null) {
            // Posted so the cursor task runs after the append above has returned.
            messageInput.post(SmileyCursorTask(messageInput))
        }
    }

    override fun onStickerClick(name: String) {
        // The reply target is stored before the check, so it is set even when no sticker gets
        // sent.
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        // Throws if conversation is null. The sticker reaches the delegate only when
        // checkNumberIsBlocked returns true.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            if (delegate != null) delegate!!.get()?.onStickerSelected(name)
        }
    }
}
