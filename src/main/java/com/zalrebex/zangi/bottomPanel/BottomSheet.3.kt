package com.zalrebex.zangi.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.TextUtils
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.lang.ref.WeakReference

class BottomSheet @JvmOverloads constructor(
    context: Context,
) : FrameLayout(context),
    ChatGalleryView.ChatGalleryListener,
    ReplyView.ReplyListener,
    BottomSearchView.BottomSearchListener,
    SmileButtonListener,
    ChatSmilesView.ChatSmilesListener {

    interface BottomSheetDelegate {
        fun onSendClick()
        fun onAudioWaveAttached(view: AudioWaveView)
        fun onAudioWaveDetached(waveView: AudioWaveView)
        fun onGifLayoutChanged(b: Boolean)
        fun onGifLongPress(it: GifItem)
        fun hideKeyboard(messageInput: View?)
        fun onBottomSheetU1()
        fun onBottomSheetJ0()
        fun onAttachClick()
        fun onBackButtonPressed()
        fun onAttachClick2()
        fun onAttachClick3()
        fun onBottomSheetL2()
        fun arrowUpClick()
        fun arrowDownClick()
        fun openNativeFiles()
        fun onMediaSelected(selectedModels: List<ImageVideoTransferModel>)
        fun onAttachmentsRequested()
        fun onAttachmentsClosed()
        fun onReplyClosed()
        fun onEditMessageSend()
        fun onStickerSelected(sticker: String)
        fun onViewAttached(messageInput: View?)
        fun getGifLayout(): GifLinearLayout
        fun onDismissRequested()
        fun onDismiss()
        fun onAnimationReady(lottieAnimationView: LottieAnimationView?)
    }

    var messageInput: PasteEditText? = null
    private var mFantasticGroup: CustomViewGroup? = null
    var sendButton: ImageView? = null
    private lateinit var smileButton: SmileButton
    var sendVoiceLayout: RelativeLayout? = null
    private var sendImageVoice: ImageView? = null
    private var _voiceTimeText: SimpleTextView? = null

    private var editMessageContainer: EditView? = null

    private var scaleAnimation: ObjectAnimator? = null

    private var bottomSheetMinHeight: Int = 0

    private var _gifsLinearLayout: GifLinearLayout? = null
    private var keyboardIsOpen: Boolean = false
    private var chatSmilesView: ChatSmilesView? = null
    private lateinit var sizes: IntArray
    private var isLandScapeMode: Boolean = false
    private var shadowView: View? = null
    private var thisHeight: Int = 0

    private var mTimer: CountDownTimer? = null
    private var isSendTyping = false
    private var lastTyping: Long = 0
    private val TYPING_SEND_TIME = 3000L
    private var typingChecker: NamedTimer? = null

    private var messageInputTextForGifs: String? = null

    /**
     * The delegate is held weakly, so calls are skipped once it has been collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null

    private var mKeyBoardHeight = 0
    private var newDeviceWidth = 0
    private var newDeviceHeight = 0
    private var centerContainerRight: Int = 0
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    private var deviceWidth = 0
    var conversation: Conversation? = null
    var isOutgoingSMS: Boolean = false

    private fun createSendButton() {
        // Creating the button is idempotent, so it is never added to this layout twice.
        if (sendButton != null) return
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button

        // During an active call the button is dimmed to 40% alpha.
        if (CallSession.hasActiveCall()) {
            sendButton?.setAlpha(0.4f)
        }

        // The mic icon is shown unless the message is an outgoing SMS. RTL layouts get a
        // left-pointing send icon.
        if (!this.isOutgoingSMS) {
            sendButton!!.setImageBitmap(DrawableCache.micIconGreyBitmap)
        } else if (isRtl) {
            // View.setForeground exists on plain views only from API 23. Older devices set the
            // image instead.
            if (Build.VERSION.SDK_INT >= 23) {
                sendButton!!.foreground = ContextCompat.getDrawable(context, R.drawable.ic_send_left)
            } else {
                sendButton!!.setImageResource(R.drawable.ic_send_left)
            }
        } else {
            sendButton!!.setImageBitmap(DrawableCache.sendBlueBitmap)
        }
        sendButton!!.visibility = View.VISIBLE
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    draftText = "";
                    var text = messageInput?.text.toString()
                    // Input made only of whitespace is not sent. The field is cleared instead, and
                    // draftText was already emptied above.
                    if (TextUtils.isEmpty(text.replace("\\s".toRegex(), ""))) {
                        this@BottomSheet.text = ""
                        return
                    }
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        fantasticGroup?.visibility = View.VISIBLE
                    }

                    // In edit mode nothing is sent unless editedMessage is set.
                    if (isEditMode) {
                        editedMessage?.let {
                            delegate?.get()?.onEditMessageSend()
                        }
                    } else {
                        delegate?.get()?.onSendClick()
                    }
                }
            }
        })
        addView(sendButton)
    }

    private fun createSendImageVoice() {
        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice?.setImageBitmap(DrawableCache.micIconGreyBitmap)
        mFantasticGroup?.addView(sendImageVoice)
    }

    private fun createSendVoiceLayout() {
        sendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout!!.id = R.id.send_voice
        sendVoiceLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    correctMessageInput()
                    delegate?.get()?.onReplyClosed()
                }
            }
        })
        mFantasticGroup?.addView(sendVoiceLayout)
    }

    private fun createShadowView() {
        shadowView = View(context)
        var shadowBackground: android.graphics.drawable.Drawable? =
            ContextCompat.getDrawable(context, R.drawable.top_shadow_gradient)
        shadowView?.background = shadowBackground
        addView(shadowView)
    }

    private fun createTimer() {
        // Posting to the main looper makes the CountDownTimer build on the main thread, so its
        // callbacks run there. The timer is only created here, not started.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // There is a single 500 ms interval. onFinish passes the latest
                // messageInputTextForGifs to the GIF layout.
                this@BottomSheet.mTimer = object : CountDownTimer(500L, 500L) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        if (_gifsLinearLayout != null) {
                            this@BottomSheet.gifsLinearLayout.setSearchedText(messageInputTextForGifs);
                            this@BottomSheet.gifsLinearLayout.update()
                        }
                    }
                }
            }
        })
    }

    private fun createTypingChecker() {
        // The first call only arms isSendTyping, so no typing event is sent on the first
        // keystroke.
        if (!isSendTyping) {
            this.isSendTyping = true;
            return
        }
        val current = SystemClock.elapsedRealtime()
        val diff = current - lastTyping
        // Before a checker exists, every call after the first sends typing if SHOW_TYPING is on,
        // which defaults to true.
        if (typingChecker == null) {
            if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        } else {
            // Within two seconds of the last keystroke only the timestamp is refreshed
            if (diff < 2000L) {
                lastTyping = SystemClock.elapsedRealtime()
                return
            }
            // When diff is 2000 ms or more, both branches send typing if SHOW_TYPING is enabled.
            if (3 > diff || TYPING_SEND_TIME <= diff) {
                if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
                    sendTyping()
                }
            } else if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        }
    }

    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(context)
        _voiceTimeText?.id = R.id.visualizer_audio_time
        _voiceTimeText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        _voiceTimeText?.setTextSize(15)
        _voiceTimeText?.text = "22:22"
        _voiceTimeText?.align = Layout.Alignment.ALIGN_CENTER
        addView(_voiceTimeText)
    }

    private fun emotionsButtonClick() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            val currentState: BottomBarState? = chatSmilesView?.bottomBar?.bottomBarState
            // Leaving the GIF tab restores the normal message input UI.
            if (currentState == BottomBarState.GIF) {
                changeMessageInputUi(true)
            }

            this.keyboardIsOpen = false
            smileButton.setState(SmileButtonState.KEYBOARD)
            invalidate()
            delegate?.get()?.hideKeyboard(messageInput)

            val window: Window? = ZangiConversationManager.activityRef?.get()?.window
            // ADJUST_PAN keeps the window from resizing while the keyboard closes, so the smiles
            // panel can take its place.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

            // The panel is created lazily with the keyboard height and device width. It opens on
            // the current tab, or on SMILE if there is none.
            if (chatSmilesView == null) {
                chatSmilesView = ChatSmilesView(
                    this.context,
                    mKeyBoardHeight,
                    deviceWidth,
                    currentState ?: BottomBarState.SMILE,
                    this
                )
                addView(chatSmilesView)
            }


            chatSmilesView?.visibility = VISIBLE
            requestLayout()
        }
    }

    private fun getScreenAndViewDiffHeight() {
        sizes = UiHelper.getDisplaySize(MainApplication.getContext())
        val display: Display? = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay
        val rotation: Int? = display?.rotation
        // Rotations 1 and 3 are 90 and 270 degrees, which count as landscape. A null rotation,
        // with no activity, is treated as portrait.
        if (rotation != 1 && rotation != 3) {
            this.isLandScapeMode = false
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            this.newDeviceWidth = sizes[0]
            this.newDeviceHeight = sizes[1]
        } else {
            this.isLandScapeMode = true
            this.newDeviceWidth = sizes[0]
            this.newDeviceHeight = sizes[1]
            // In landscape the right margin depends on RTL or left-handed mode. The width and
            // height are taken from sizes the same way in both orientations.
            this.centerContainerRight = if (this.isRtl || this.isLeftHanded) context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl) else context.resources.getDimensionPixelOffset(
                R.dimen.conversation_bottom_sheet_right_margin_land_scape
            )
        }
    }

    private fun initEditView(context: Context, s: String) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            // The item params are set before the edit view is added to the layout.
            setItemsParams()
            addView(editMessageContainer)
        }
        if (editMessageContainer != null) {
            editMessageContainer!!.visibility = View.VISIBLE
            editMessageContainer!!.setEditText(s)
            // Cancelling the edit clears editedMessage, so a later send does not go through the
            // edit path.
            editMessageContainer!!.editCancel?.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    editedMessage = null
                }
            })
        }
    }

    private fun onVisibilityChange(visibilityBoolean: Int) {

        val visibility = visibilityBoolean == VISIBLE

        // Cancelling fires the old animator's end callback, which can swap the button and the
        // voice layout before the new state is applied.
        scaleAnimation?.cancel()

        // The scale is reset to 1 so a button left half-scaled by a cancelled hide appears full
        // size.
        if (visibility) {
            sendButton?.scaleX = 1f
            sendButton?.scaleY = 1f
            sendButton?.invalidate()
        }

        // When the send button is already visible, it is shown at once with no animation.
        if (visibility && this.sendButton != null && sendButton!!.visibility == VISIBLE) {
            changeSendButtonVisability(true)
            sendButton?.bringToFront()
            sendVoiceLayout?.visibility = GONE;
            return
        }

        // When hiding while the voice layout is already visible, the switch happens at once.
        if (!visibility && this.sendVoiceLayout != null && sendVoiceLayout!!.visibility == VISIBLE) {
            changeSendButtonVisability(false)
            sendVoiceLayout?.visibility = VISIBLE
            return
        }
        fantasticGroup?.visibility = VISIBLE

        // The scale runs from 0 to 1 when showing and from 1 to 0 when hiding, over 150 ms.
        val start = if (visibility) 0f else 1f
        val end = if (visibility) 1f else 0f
        scaleAnimation?.cancel()

        scaleAnimation = UiUtils.scaleAnimator(
            sendButton,
            start, end, 150
        )

        scaleAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // When showing, the swap happens at the start so the button grows in place.
                if (visibility) {
                    changeSendButtonVisability(true)
                    sendButton?.bringToFront()
                    sendVoiceLayout?.visibility = GONE;
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                // When hiding, the swap waits for the end so the button shrinks out before the
                // voice layout appears.
                if (!visibility) {
                    changeSendButtonVisability(false)
                    sendVoiceLayout?.visibility = VISIBLE;
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })


        scaleAnimation?.start()
    }

    private fun openKeyboardButtonClick(isNumberBlocked: Boolean) {
        // When the number is blocked, the state is null and the GIF branch is skipped.
        var currentState = if (isNumberBlocked) null else chatSmilesView?.bottomBar?.bottomBarState
        if (currentState == BottomBarState.GIF) {
            changeMessageInputUi(false)
        }

        smileButton.setState(SmileButtonState.SMILE)
        invalidate()

        this.requestLayout()

        // PAN is kept while the smiles panel is visible and the sheet is taller than its minimum,
        // so the keyboard overlays the panel. Otherwise the window resizes.
        if (this.chatSmilesView != null && this.chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            val window = ZangiConversationManager.activityRef?.get()?.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            val window = ZangiConversationManager.activityRef?.get()?.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        delegate?.get()?.onViewAttached(messageInput)
        this.keyboardIsOpen = true
    }

}
