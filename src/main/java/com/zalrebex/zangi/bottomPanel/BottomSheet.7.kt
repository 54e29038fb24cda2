package com.zalrebex.zangi.bottomPanel

import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.GifItem
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper

class BottomSheet: FrameLayout, ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener, BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {

    /**
     * These are callbacks through which the sheet reports input, voice, gallery, smiles and search
     * events to its host.
     */
    interface BottomSheetListener {
        fun onSendClick()

        fun onAttachClick(view: View)

        fun onSearchClose()

        fun onVoiceRecordStart()

        fun onVoiceRecordCancel()

        fun onVoiceRecordStop()

        fun onTyping(isTyping: Boolean)

        fun onVoiceSend()

        fun onStickerAnimationClick(view: LottieAnimationView)

        fun onCameraClick()

        fun arrowDownClick()

        fun arrowUpClick()

        fun onGalleryOpen()

        fun getGifLayout(): GifLinearLayout?

        fun onEditCancel()

        fun onMoreClick(view: View)

        fun onReplyCancel()

        fun onSearchTextChanged(text: String)

        fun onSmilesOpen()

        fun onVoicePlay(audioWaveView: AudioWaveView)

        fun onGifLongPress(gifItem: GifItem)

        fun openNativeFiles()

        fun onKeyboardShow()

        fun onVoicePause(audioWaveView: AudioWaveView)

        fun onSmilesClose()

        fun onGalleryItemsSend(items: List<ImageVideoTransferModel>)

        fun onVoiceDelete()
    }

    private var bottomSheetMinWidth = 0
    private var replyTopBottomPadding = 0
    private var emotionsButtonPadding = 0
    private var messageInputPadding = 0
    private var emotionsButtonSize = 0
    private var centerContainerHeight = 0

    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableRight = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableBottom = 0
    private var playVoiceDrawableRight = 0
    private lateinit var smileButton: SmileButton

    private val sweepingAnimator =
        SweepingAnimator(this)

    private var shadowViewHeight = 0
    private var shadowView: View? = null

    private var messageInput: PasteEditText? = null
    private var replyHeight = 0
    private var editContainerHeight = 0
    private var containerContainerTopBottomPadding = 0

    /**
     * The handedness preference is read once, when this view is created.
     */
    private var isLeftHanded = KeyboardLayoutPrefs.isLeftHanded

    private var mFantasticGroup: CustomViewGroup? = null
    private var sendButton: ImageView? = null
    private var mReplyView: ReplyView? = null
    private var editMessageContainer: EditView? = null
    private var chatSmilesView: ChatSmilesView? = null

    fun setVoiceHeader(voiceHeaderView: View) {
        sweepingAnimator.voiceHeaderView = voiceHeaderView
    }

    private var bottomSheetMinHeight = 0

    private var fantasticGroupAndSendButtonSize = 0
    private var _recordBottomView: RecordBottomView? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var _audioWaveView: AudioWaveView? = null
    private var isRtl = false

    private var thisHeight = 0
    private var mKeyBoardHeight = 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The shadow is placed above the sheet, at negative top, so it falls outside this view's
        // own bounds.
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        //set editMessageContainer
        if (editMessageContainer?.visibility == View.VISIBLE) {
            // The edit bar sits above the input row, ending 3dp above its top. It uses the same
            // slot as the reply bar.
            editMessageContainer!!.layout(
                left,
                centerContainerDrawableTop - editContainerHeight - replyTopBottomPadding,
                right,
                centerContainerDrawableTop - dipToPxInt(3)
            )
        }
        //set replyView
        if (mReplyView?.visibility == View.VISIBLE) {
            mReplyView?.layout(
                left,
                centerContainerDrawableTop - replyHeight - replyTopBottomPadding,
                right,
                centerContainerDrawableTop - dipToPxInt(3)
            )
        }

        //set paste editText
        if (messageInput?.visibility == visibility) {
            messageInput?.layout(
                centerContainerDrawableLeft + messageInputPadding,
                centerContainerDrawableTop - dipToPxInt(1),
                centerContainerDrawableRight - UiHelper.dpToPxInt(35) - emotionsButtonPadding,
                centerContainerDrawableBottom
            )
        }

        //not left handed and not rtl
        if (!isLeftHanded && !isRtl) {
            // The fantastic group and the send button share one slot at the right end. The slot
            // runs from 31dp to 5dp above the row's bottom, so it is 26dp tall and 13dp in from
            // the edge.
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                fantasticGroup?.layout(
                    right - fantasticGroupAndSendButtonSize - dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(36) + dipToPxInt(5),
                    right - dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(5)
                )
            }
            if (sendButton?.visibility == View.VISIBLE) {
                sendButton?.layout(
                    right - fantasticGroupAndSendButtonSize - dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(36) + dipToPxInt(5),
                    right - dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(5)
                )
            }
        } else {//left handed or rtl
            // This is the mirrored layout. The same slot is placed 13dp from the left edge.
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                fantasticGroup?.layout(
                    dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(36) + dipToPxInt(5),
                    fantasticGroupAndSendButtonSize + dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(5)
                )
            }
            if (sendButton?.visibility == View.VISIBLE) {
                sendButton?.layout(
                    dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(36) + dipToPxInt(5),
                    fantasticGroupAndSendButtonSize + dipToPxInt(13),
                    centerContainerDrawableBottom - dipToPxInt(5)
                )
            }
        }

        //set record
        if (_recordBottomView?.visibility == VISIBLE) {
            // The record and search views both sit under the reply area and take the sheet's
            // minimum height.
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }

        if (_bottomSearchView?.visibility == VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }

        if (_voiceTimeText?.visibility == VISIBLE) {
            // Centers the time text vertically in the input row. For example, with top 100, row
            // height 48 and text height 20, the text top is 100 + 14 = 114.
            val voiceTimeTop = centerContainerDrawableTop + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            _voiceTimeText?.layout(
                centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0),
                voiceTimeTop,
                centerContainerDrawableRight - emotionsButtonPadding * 2,
                voiceTimeTop + (_voiceTimeText?.measuredHeight ?: 0)
            )
        }

        if (_audioWaveView?.visibility == VISIBLE) {
            // The wave's right edge stops three paddings plus the time text's width short of the
            // row's end. This leaves the time text a one-padding gap, since the text itself ends
            // two paddings from the row's end.
            _audioWaveView?.layout(
                playVoiceDrawableRight + emotionsButtonPadding,
                centerContainerDrawableTop + dipToPxInt(5),
                centerContainerDrawableRight - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0),
                centerContainerDrawableBottom - dipToPxInt(5)
            )
        }

        //set chatSmilesView
        if (chatSmilesView?.visibility == View.VISIBLE) {
            // The smiles panel sits below the input row and takes the keyboard's height. In emoji
            // search state it grows by a further 100dp, so its bottom reaches past the keyboard
            // area.
            chatSmilesView?.layout(
                left,
                centerContainerDrawableBottom + containerContainerTopBottomPadding,
                right,
                if (chatSmilesView?.getBottomBar()?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI)
                    centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight + dipToPxInt(100)
                else
                    centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight
            )
        }

        // The smile button is drawn, not laid out as a child. Its bounds are an emotionsButtonSize
        // square inset by emotionsButtonPadding from the input row's bottom-right corner.
        smileButton.setBounds(
            (centerContainerDrawableRight - emotionsButtonSize) - emotionsButtonPadding,
            (centerContainerDrawableBottom - emotionsButtonPadding) - emotionsButtonSize,
            (centerContainerDrawableRight - emotionsButtonSize) - emotionsButtonPadding + emotionsButtonSize,
            (centerContainerDrawableBottom - emotionsButtonPadding)
        )
        // While the smiles panel is open and the sheet is taller than its minimum height, the
        // window pans instead of resizing. In every other case it goes back to resize mode. This
        // runs on every layout pass, so the mode always follows the current panel state.
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }
}
