package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.bottomPanel.BottomSearchView.BottomSearchListener
import com.zalrebex.zangi.bottomPanel.ChatGalleryView.ChatGalleryListener
import com.zalrebex.zangi.bottomPanel.ChatSmilesView.ChatSmilesListener
import com.zalrebex.zangi.bottomPanel.ReplyView.ReplyListener
import com.zalrebex.zangi.callui.CallTypeSelectListener
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.RaiseToEarController
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryListener, ReplyListener, BottomSearchListener, SmileButtonListener, ChatSmilesListener {

    var messageInput: PasteEditText? = null

    var sendButton: ImageView? = null
    var lastTyping: Long = 0
    private var isDraftTextEmpty: Boolean = false
    var isSendTyping: Boolean = false

    var replyHeight: Int = 0
    var replyMinHeight: Int = 0
    var replyMaxHeight: Int = 0
    var replyTopBottomPadding: Int = 0
    var isReplyViewShow: Boolean = false
    var mReplyView: ReplyView? = null
    var mReplyMessage: ZangiMessage? = null

    private var dialog: Dialog? = null
    var _bottomSearchView: BottomSearchView? = null
    var playVoiceFile: BitmapDrawable? = null
    var pauseVoiceFile: BitmapDrawable? = null
    var typingChecker: NamedTimer? = null

    var mFantasticGroup: CustomViewGroup? = null

    var keyboardIsOpen: Boolean = false

    var _recordBottomView: RecordBottomView? = null

    var smileButton: SmileButton? = null
    var chatSmilesView: ChatSmilesView? = null

    protected var openMenuContainerDrawable: Drawable? = null
    protected var centerContainerDrawable: Drawable? = null
    var sendImageVoice: ImageView? = null
    var sendVoiceLayout: RelativeLayout? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    var _audioWaveView: AudioWaveView? = null
    private var draftText: String? = null
    /**
     * Held weakly so the panel does not keep its delegate alive; calls made through get() do
     * nothing once it has been collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null

    var isGifLayoutEdited: Boolean = false
    var isTouchEmoji: Boolean = false
    var isOutgoingSMS: Boolean = false
    var lastText: String = ""
    lateinit var recordState: RaiseToEarController.RecordState
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false

    /**
     * Changing the keyboard height re-runs layout so the panel is measured against the new value.
     */
    var mKeyBoardHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    var isVoiceEnable: Boolean = false
        set(value) {
            // The drag group's enabled state always follows this flag.
            field = value
            mFantasticGroup?.isEnabled = value
        }

    fun setUnsendedText(value: CharSequence) {
        // Restored text is treated as not yet sent, so the typing flag resets and the send button
        // is fully opaque again.
        isSendTyping = false
        sendButton?.alpha = 1f
        // Whitespace-only text clears the input
        if (TextUtils.isEmpty(Regex("\\s").replace(value, ""))) {
            messageInput?.setText(null as CharSequence?)
        } else {
            messageInput?.setText(value)
        }
    }

    fun setText(value: CharSequence) {
        // Only non-empty, whitespace-only text clears the input. An empty value with the input
        // already empty is skipped, so no redundant setText reaches text listeners or moves the
        // cursor.
        if (value != "" && TextUtils.isEmpty(Regex("\\s").replace(value, ""))) {
            messageInput?.setText(null as CharSequence?)
        } else if (value == "" && messageInput?.text.toString() == "") {
            // Input is already empty, nothing to change
        } else {
            messageInput?.setText(value)
            // Puts the cursor after the new text; 0 when the input is null.
            messageInput?.setSelection(messageInput?.text?.length ?: 0)
        }
    }

    val bottomSearchView: BottomSearchView
        get() = _bottomSearchView ?: BottomSearchView(context)

    fun changeMessageInputUi(isHidden: Boolean) {

    }

    fun backToFirstState() {
        // Hint and cursor are cleared first and come back only when the input holds no draft text.
        messageInput!!.setHint("")
        messageInput!!.setCursorVisible(false)
        // Records whether the input is empty; stateClick reads this flag when saving or restoring
        // draftText.
        messageInput!!.text.let { isDraftTextEmpty = it.isEmpty() }
        if (isDraftTextEmpty) {
            messageInput!!.setCursorVisible(true)
            messageInput!!.setHint(R.string.message)
        }
        smileButton!!.setState(SmileButtonState.SMILE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        mFantasticGroup!!.alpha = 1f
        changeSendButtonVisability(false)
        sendButton!!.show()
        messageInput!!.show()
        messageInput!!.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        hide(bottomSearchView, recordBottomView, audioWaveView)
        // A pending reply stays visible across the reset.
        if (isReplyViewShow) {
            show(mReplyView!!)
        }
    }

    fun showBottomSearchView() {
        // Resize mode lets the window shrink above the keyboard while the search view is shown.
        ZangiConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.onAttachmentsClosed()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton!!.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        show(bottomSearchView)
        chatSmilesView?.apply { hide(this) }
        fantasticGroup?.apply { hide(this) }
    }

    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    fun showRecordBottomView() {
        messageInput?.setHint("")
        messageInput?.setCursorVisible(false)
        hideKeyboardAndChatSmileView()
        changeSendButtonVisability(false)
        smileButton!!.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        recordBottomView.alpha = 1f
        recordBottomView.visibility = View.VISIBLE
        // Posted so recordCancelText has been laid out and its width is known before the animation
        // starts from it.
        recordBottomView.recordCancelText!!.post {
            if (isLeftHanded) {
                val objectAnimator = UiUtils.translateXAnimator(recordBottomView.recordCancelText, -500f, 0f, 100)
                objectAnimator.interpolator = AccelerateDecelerateInterpolator()
                objectAnimator.start()
            } else {
                val objectAnimator = UiUtils.translateXAnimator(recordBottomView.recordCancelText, recordBottomView.recordCancelText!!.width.toFloat(), 0f, 100)
                objectAnimator.interpolator = AccelerateDecelerateInterpolator()
                objectAnimator.start()
            }
        }
    }

    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        audioWaveView.visibility = View.VISIBLE
        voiceTimeText.visibility = View.VISIBLE
        BaseMediaView.getStyle().applyTimeTextStyle(voiceTimeText, true)
        audioWaveView.setRawData(amplitudes)
        audioWaveView.setWaveFisrtColor(ContextCompat.getColor(context, R.color.amplitude_dark_blue_color))
        messageInput?.visibility = View.GONE
        smileButton!!.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        playVoiceFile = BitmapDrawable(resources, DrawableCache.playVoiceBitmap)
        deleteVoiceFile = BitmapDrawable(resources, DrawableCache.deleteVoiceBitmap)
        voiceTimeText.text = totalTime
        // Dragging is turned off while a finished recording is under review.
        mFantasticGroup?.setCanDrag(false)
        // Right-to-left layouts use a separate send drawable instead of the cached bitmap.
        if (isRtl) {
            sendImageVoice?.setImageResource(R.drawable.ic_send_left)
        } else {
            sendImageVoice?.setImageBitmap(DrawableCache.sendBlueBitmap)
        }
        sendButton?.visibility = View.GONE
        fantasticGroup?.visibility = View.VISIBLE
        sendVoiceLayout?.visibility = View.VISIBLE
    }

    /**
     * Back is handled by the first matching step: smiles panel, reply, voice review, open dialog,
     * then dismissal. When _audioWaveView exists but is hidden, nothing else runs. The last step
     * needs delegate to be set.
     */
    fun onBackPressed() {
        if (chatSmilesView!!.isVisibleLayout) {
            chatSmilesView!!.visibility(false)
        } else if (isReplyViewShow) {
            onReplyClose()
        } else if (_audioWaveView != null) {
            if (_audioWaveView!!.visibility == View.VISIBLE) {
                backToFirstState()
                // Called after the reset so the voice preview is handled once the panel is back in
                // its first state.
                recordOrPauseOrPlayVoice()
            }
        } else if (dialog != null && dialog!!.isShowing) {
            dialog!!.cancel()
        } else {
            delegate!!.get()?.onDismissRequested()
        }
    }

    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBarState.SMILE)
                // Returning from GIF mode puts draftText back into an empty input. Emoji text is
                // set as spannable; otherwise it is set as plain text.
                if (messageInput?.text.isNullOrEmpty()) {
                    val smileBuilder = SpannableStringBuilder()
                    val isSmile = SmileGetterItem.parseEmojisResult(draftText, smileBuilder, resources)
                    if (isSmile) {
                        UiHelper.setHighlightedText(messageInput, smileBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        // Marks the restored text so a later switch to GIF saves it into draftText
                        // again.
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
            }
            BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBarState.GIF)
                // GIF mode keeps the input empty. The current text is saved into draftText only
                // while isDraftTextEmpty is set, then cleared.
                if (messageInput?.text != null && isDraftTextEmpty) {
                    draftText = messageInput?.text.toString()
                }
                messageInput?.setText(null as CharSequence?)
                isDraftTextEmpty = false
                changeMessageInputUi(true)
            }
            BottomBarState.STICKER -> {
                if (messageInput?.text.isNullOrEmpty()) {
                    val smileBuilder = SpannableStringBuilder()
                    val isSmile = SmileGetterItem.parseEmojisResult(draftText, smileBuilder, resources)
                    if (isSmile) {
                        UiHelper.setHighlightedText(messageInput, smileBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
                chatSmilesView?.updateViewsVisibility(BottomBarState.STICKER)
            }
            BottomBarState.SEARCHEMOJI -> {
                // Emoji search is treated as keyboard-open, and focus is dropped from the message
                // input before the layout is redone.
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBarState.SEARCHEMOJI)
                requestLayout()
            }
            else -> {
            }
        }
    }

    override fun takePhotoVideoFunctionality() {
        // The reply message is handed to the conversation manager as the pending forward message
        // before capture starts.
        ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
        val bottomSheet = CallTypeBottomSheet()
        bottomSheet.setContactNameVisible(false)
        val items = ArrayList<BottomSheetAdapter.Item>()
        items.add(BottomSheetAdapter.Item(R.drawable.ic_action_photo, R.string.take_photo_title))
        items.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, R.string.take_video_title))
        bottomSheet.setAdapter(BottomSheetAdapter(ZangiConversationManager.getActivityRef()?.get(), items))
        bottomSheet.setCallTypeListener(object : CallTypeSelectListener {
            override fun onCallTypeSelected(selectedType: Int) {
                // Indexes follow the item order above: 0 is the photo item, 1 the video item.
                // While chatScreenButtonsState is set, neither option acts and the sheet stays
                // open.
                when (selectedType) {
                    0 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.onAttachClick()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    1 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.onBackButtonPressed()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    else -> {
                        bottomSheet.dismiss()
                        backToFirstState()
                    }
                }
            }
        })
        // Any dialog already open is dismissed so only the capture sheet remains.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        val activity = ZangiConversationManager.getActivityRef()?.get()
        // The sheet is shown only when the activity is still reachable and not finishing.
        if (activity != null && !activity.isFinishing) {
            bottomSheet.show(activity.supportFragmentManager, "asd")
        }
    }

    interface BottomSheetDelegate {
        fun onBackButtonPressed()
        fun onViewAttached(contentView: View)
        fun onDismissRequested()
        fun onDismiss()
        fun onAttachClick()
        fun onReplyCancel()
        fun onStateChanged(isClosed: Boolean)
        fun onPanelClosed()
        fun onAnimationViewClick(lottieAnimationView: LottieAnimationView)
        fun onPanelOpened()
        fun arrowDownClick()
        fun arrowUpClick()
        fun onKeyboardHidden()
        fun gifLayout(): GifLinearLayout?
        fun onRecordStarted()
        fun hideKeyboard(view: View)
        fun onRecordStopped()
        fun onTextChanged(text: String)
        fun onRecordCanceled()
        fun onVoicePlay(audioWaveView: AudioWaveView)
        fun onGifLongPress(gifItem: GifItem)
        fun openNativeFiles()
        fun onSearchClosed()
        fun onVoicePause(audioWaveView: AudioWaveView)
        fun onGalleryOpened()
        fun onMediaSelected(medias: List<ImageVideoTransferModel>)
        fun onAttachmentsClosed()
    }

    fun addChatSmilesView(activity: Activity, animationListener: MusicVoicePlayerListener, smileButtonListener: SmileButtonListener, choseSmilesListener: ChoseSmilesListener?) {
        // Any existing smiles view is torn down first, so this panel only ever holds one
        // ChatSmilesView child.
        if (this.chatSmilesView != null) {
            this.removeChatSmileView()
        }
        this.chatSmilesView = ChatSmilesView(activity, smileButtonListener, choseSmilesListener, this as ChatSmilesListener)
        this.chatSmilesView!!.setAnimationListener(animationListener)
        this.addView(this.chatSmilesView!!.view)
    }

    fun removeChatSmileView() {
        // onStop runs even when there is no smiles view to remove.
        onStop()
        if (this.chatSmilesView != null) {
            chatSmilesView!!.onDestroy()
            this.removeView(chatSmilesView!!.view)
            this.chatSmilesView = null
        }
    }
}
