package com.zalrebex.zangi.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationId
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.UiHelper

import java.lang.ref.WeakReference
import java.util.TimerTask

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryListener,
    ReplyView.ReplyListener, BottomSearchView.BottomSearchListener, SmileButtonListener,
    ChatSmilesView.ChatSmilesListener {

    interface BottomSheetDelegate {
        fun openNativeFiles()
        fun onStickerSelected(code: String)
        fun onAttachmentsClosed()
        fun onDismissRequested()
        fun onAttachmentsRequested()
        fun onViewAttached(view: View?)
        fun hideKeyboard(view: View?)
        fun onGifLayoutChanged(isGif: Boolean)
        fun onSendClick()
        fun onReplyClosed()
        fun onCameraClick()
        fun onAudioWaveAttached(_audioWaveView: AudioWaveView?)
        fun onAudioWaveDetached(_audioWaveView: AudioWaveView?)
        fun onAttachClick()
        fun onLocationClick()
        fun onContactClick()
        fun arrowUpClick()
        fun arrowDownClick()
        fun onAnimationReady(lottieAnimationView: LottieAnimationView?)
        fun getGifLayout(): GifLinearLayout?
        fun onGalleryClick()
        fun onRecordClick()
        fun onMediaSelected(beans: List<ImageVideoTransferModel?>?)
        fun onBackButtonPressed()
        fun onSearchClosed()
        fun onGifLongPress(gifItem: GifItem?)
        fun onDismiss()
    }

    private var sizes: IntArray = intArrayOf(0, 0)

    private var deviceWidth = 0

    private var conversation: Conversation? = null
    private lateinit var smileButton: SmileButton
    private var sendButton: ImageView? = null
    private var centerContainerDrawable: Drawable? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var openMenuContainerDrawable: Drawable? = null
    private var messageInput: PasteEditText? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var sendImageVoice: ImageView? = null
    private var isOutgoingSMS = false
    private var _bottomSearchView: BottomSearchView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var keyboardIsOpen = false
    private var isGifLayoutEdited = false
    private var mFantasticGroup: CustomViewGroup? = null
    private var newDeviceWidth = 0
    /**
     * Held weakly so the sheet does not keep the delegate alive. Calls do nothing once it has been
     * collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var _audioWaveView: AudioWaveView? = null

    private var inputWidth = 0
    private var inputWidthRtlGif = 0
    private var messageInputWidth = 0

    private val menuContainerDrawableLeftRightPadding =
        context.resources.getDimension(R.dimen.custom_view_layout_new_3).toInt()
    private val containerContainerTopBottomPadding =
        context!!.resources.getDimension(R.dimen.custom_view_layout_new_2).toInt()
    private val emotionsButtonPadding =
        context.resources.getDimension(R.dimen.custom_view_layout_new).toInt()
    private val emotionsButtonSize =
        (context.resources.getDimension(R.dimen.icon_size_chat) + menuContainerDrawableLeftRightPadding).toInt()
    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableRight = 0
    private var menuContainerDrawableLeft = 0
    private var menuContainerDrawableRight = 0
    private var centerContainerLeft =
        emotionsButtonPadding + emotionsButtonSize + menuContainerDrawableLeftRightPadding
    private var centerContainerRight =
        centerContainerLeft + context.resources.getDimension(R.dimen.padding).toInt()
    private var messageInputHint: String? = null
    private var messageInputHintForGif: String? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var dialog: Dialog? = null
    /**
     * Idle interval in milliseconds before a typing pause is reported.
     */
    private val TYPING_PROGRESS_WAITING = 1500L
    private var isLeftHanded = false
    private var isRtl = false
    private var fantasticAndSendPadding = 0
    private var typingChecker: NamedTimer? = null
    private var lastTyping = 0L


    // Shows the gallery dialog; it is created lazily on first use.
    private fun openMenuClickFunctionality(){
        // Proceeds only when the check returns true. Requires a non-null conversation.
        if (!checkNumberIsBlocked(conversation!!.e164number)) return
        // Dismissing first means a dialog that is already showing is shown again from a fresh
        // state.
        dialog?.dismiss()
        if (dialog == null) {
            // The gallery view is built once and then reused by every dialog.
            if (ZangiConversationManager.getActivityRef() != null && chatGalleryView == null) {
                chatGalleryView = ChatGalleryView(getContext(), dipToPxInt(250))
                chatGalleryView?.setChatGalleryListener(this)
            }
            dialog = Dialog(getContext(), R.style.AppBottomSheetDialogTheme)
            // Width is the shorter of the two stored sizes, so the dialog fits in either
            // orientation. With sizes 1080 and 1920 the width is 1080. While sizes is still 0,0
            // the width is 0.
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(Math.min(sizes[0], sizes[1]), dipToPxInt(250)))
            val window = dialog?.window
            val wlp = window!!.attributes
            // Assigning flags replaces every flag already on the window instead of adding to it.
            // ALT_FOCUSABLE_IM keeps the dialog from taking over the soft keyboard, and the window
            // behind is dimmed to 40%.
            wlp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            wlp.gravity = Gravity.BOTTOM
            wlp.dimAmount = 0.4f
            window.attributes = wlp
            openMenuContainerDrawable = DrawableCache.getPlusActionDrawable()
        } else {
            if (!dialog!!.isShowing) {
                chatGalleryView?.clearSelectedItems(true)
            }
        }
        chatGalleryView?.setAnimation(false)
        chatGalleryView?.clearSelectedItems(true)
        dialog?.show()
        messageInput?.requestFocus()
    }

    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        // Uses the left edge as it stands before the branch below sets it. This reduces to right
        // edge - 35dp - emotionsButtonPadding - left edge - padding. For example, 900 - 105 - 12 -
        // 200 - 16 = 567 px.
        var ew = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) -
                (deviceWidth - (centerContainerDrawableRight - UiHelper.dpToPxInt(35)))
        inputWidth = ew
        messageInputWidth = ew
        // The mirrored layout puts the menu button at the right edge: its right side sits one
        // padding in from the screen width, and its left side is one button width further in.
        if (isLeftHanded || isRtl) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        } else {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeft + emotionsButtonSize
        }
        // GIF input mode applies when the keyboard is open and the GIF layout was edited, or when
        // the keyboard is closed and the bar is in GIF state. Every other case uses normal mode.
        if (keyboardIsOpen && isGifLayoutEdited ||
            !keyboardIsOpen && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        } else if (keyboardIsOpen) {
            changeMessageInputUi(false)
        } else {
            changeMessageInputUi(false)
        }
    }


    /**
     * Skipped while the bottom bar is in GIF state. Otherwise it reports typing and, after 1500 ms
     * without another call, calls didTextChangePause.
     */
    private fun sendTyping() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            return
        }
        // Cancels any armed timer, so only one is ever pending and each call restarts the 1500 ms
        // wait.
        invalidateTypingChecker()
        typingChecker = NamedTimer("Typing Checker timer")
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }
        typingChecker?.schedule(task, TYPING_PROGRESS_WAITING)
        if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
            delegate?.get()?.onGifLayoutChanged(true)
        }
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the interval.
        lastTyping = SystemClock.elapsedRealtime()
    }


    private fun setItemsParams() {
        NotificationCenter.postNotification(NotificationId.STICKER_ITEM_PARAMS_CHANGED, null)
    }


    // Dims the voice button while a call is active or media routing is paused.
    private fun transparentInActiveSesion() {
        // During an active call or while media routing is paused, the voice button is dimmed to
        // 40%. The voice layout stays fully transparent in both cases.
        if (CallSession.hasActiveCall() || ZangiEngine.getInstance().zangiMediaRoutingService.isPaused) {
            if (sendImageVoice != null) {
                sendImageVoice!!.alpha = 0.4f
            }
            if (sendVoiceLayout != null) {
                sendVoiceLayout!!.alpha = 0f
            }
        } else {
            if (sendImageVoice != null) {
                sendImageVoice!!.alpha = 1f
            }
            if (sendVoiceLayout != null) {
                sendVoiceLayout!!.alpha = 0f
            }
        }
    }

    override fun arrowDownClick() {
        delegate?.get()?.arrowDownClick()
    }

    override fun arrowUpClick() {
        delegate?.get()?.arrowUpClick()
    }

    override fun backFromSearch() {
        backToFirstState()
    }

    /**
     * Returns to the default SMILE state: hides the search, record and smile panels, closes the
     * gallery dialog and puts the unsent text back into the input.
     */
    fun backToFirstState() {
        // ADJUST_RESIZE makes the window shrink when the keyboard opens.
        ZangiConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.onAttachmentsClosed()
        isGifLayoutEdited = false
        val spannableString = SpannableStringBuilder()
        // If emojis are found, the text is set with spans. Otherwise it is set as plain text.
        if (SmileGetterItem.parseEmojisResult(getUnsendedText().toString(), spannableString, resources)) {
            UiHelper.setHighlightedText(messageInput, spannableString, null, TextView.BufferType.SPANNABLE)
        } else messageInput!!.setText(getUnsendedText())

        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
        if (isLeftHanded || isRtl) {
            centerContainerDrawableLeft = centerContainerRight
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
        } else {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerRight
        }
        if (dialog != null) {
            dialog?.dismiss()
        }
        _bottomSearchView?.visibility = GONE
        _recordBottomView?.visibility = GONE
        chatSmilesView?.visibility = GONE
        messageInput?.visibility = VISIBLE
        // Outgoing SMS leaves the send, voice and group controls unchanged.
        if (!isOutgoingSMS) {
            if (messageInput?.text == null || messageInput?.text?.isEmpty() == true) {
                fantasticGroup?.visibility = VISIBLE
                changeSendButtonVisability(false)
                fantasticGroup?.reset()
            } else {
                changeSendButtonVisability(true)

                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = GONE
                }
            }
        }
        messageInput?.isEnabled = true
        smileButton.setState(SmileButtonState.SMILE)
        centerContainerDrawable = DrawableCache.getEditTextInputBackground()
        openMenuContainerDrawable = DrawableCache.getPlusActionDrawable()
        cancelGifStateDrawable = null
    }

    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        // The layout is rebuilt only when the width differs from the one last applied.
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            chatSmilesView?.recreateView(deviceWidth)
        }
    }

    fun changeMessageInputUi(isGifMode: Boolean) {
        // Resets to the full input width, so a previous GIF-mode width never carries over.
        messageInputWidth = inputWidth
        if (isGifMode) {
            messageInput?.setText(null)
            messageInput?.hint = messageInputHintForGif
            if (isRtl || isLeftHanded) {
                centerContainerDrawableLeft = fantasticAndSendPadding
                // Computed once, on the first GIF entry in a mirrored layout, and then reused even
                // if deviceWidth changes later.
                if (inputWidthRtlGif == 0) {
                    inputWidthRtlGif = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) -
                            (deviceWidth - (centerContainerDrawableRight - UiHelper.dpToPxInt(35)))
                }
                messageInputWidth = inputWidthRtlGif
            } else {
                centerContainerDrawableRight = deviceWidth - fantasticAndSendPadding
            }
            if (mFantasticGroup != null) {
                fantasticGroup?.visibility = GONE
            }
            changeSendButtonVisability(false)
        } else {
            if (isLeftHanded || isRtl) {
                centerContainerDrawableLeft = centerContainerRight
                centerContainerDrawableRight = deviceWidth - centerContainerLeft
            } else {
                centerContainerDrawableTop = containerContainerTopBottomPadding
                centerContainerDrawableRight = deviceWidth - centerContainerRight
            }
            delegate?.get()?.onAttachmentsClosed()
            isGifLayoutEdited = false

            // No hint is shown while the record view covers the input.
            messageInput?.hint = if (_recordBottomView?.visibility == VISIBLE) "" else messageInputHint
            cancelGifStateDrawable = null
            openMenuContainerDrawable = DrawableCache.getPlusActionDrawable()
            // Keyboard open shows the smile icon. Keyboard closed switches to KEYBOARD only when
            // the state is not already SMILE.
            if (keyboardIsOpen) {
                smileButton.setState(SmileButtonState.SMILE)

            } else if (smileButton.getState() != SmileButtonState.SMILE) {
                smileButton.setState(SmileButtonState.KEYBOARD)
            }
            if (!isOutgoingSMS) {
                if (!TextUtils.isEmpty(messageInput?.text)) {
                    sendButton?.scaleX = 1.0f
                    sendButton?.scaleY = 1.0f
                    changeSendButtonVisability(true)
                    if (mFantasticGroup != null) {
                        fantasticGroup?.visibility = GONE
                    }

                    sendButton?.invalidate()
                } else {
                    changeSendButtonVisability(false)
                    fantasticGroup?.visibility = VISIBLE
                }
            }
        }
        // A visible record view or audio wave overrides the mode set above: the smile button gets
        // NONE and the menu drawable is removed.
        if (_recordBottomView?.visibility == VISIBLE) {
            smileButton.setState(SmileButtonState.NONE)

            openMenuContainerDrawable = null
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView?.visibility == VISIBLE) {
            smileButton.setState(SmileButtonState.NONE)
            openMenuContainerDrawable = null

        }
    }

    /**
     * The send and voice buttons are never visible together. Does nothing for outgoing SMS. The
     * send image is refreshed before the button is shown.
     */
    fun changeSendButtonVisability(isVisible: Boolean) {
        if (isOutgoingSMS) return
        if (isVisible) {
            changeSendButtonImage()
        }
        if (isVisible) {
            sendButton?.visibility = VISIBLE
            sendImageVoice?.visibility = GONE
        } else {
            sendImageVoice?.visibility = VISIBLE
            sendButton?.visibility = GONE
        }
    }

    /**
     * Creates the group only once. Does nothing for outgoing SMS.
     */
    fun configureFantasticGroup() {
        if (isOutgoingSMS) return
        if (mFantasticGroup == null) {
            sendButton?.visibility = GONE

            changeSendButtonImage()
            createFantasticGroup()
        }
    }

}
