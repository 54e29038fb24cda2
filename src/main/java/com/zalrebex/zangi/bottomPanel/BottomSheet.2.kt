package com.zalrebex.zangi.bottomPanel

import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnWorkerThread
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference

class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener,
    BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {
    var delegate: WeakReference<BottomSheetDelegate>? = null

    interface BottomSheetDelegate {
        fun onAttachButtonClick()

        fun hideKeyboard(view: View?)

        fun onAttachmentsRequested()

        fun onReplyMessageContainerClick()

        fun onBackPressed2()

        fun onAnimationAttached()

        fun onKeyboardStateChanged(isOpen: Boolean)

        fun onAttachClick2()

        fun onAnimationReady(view: LottieAnimationView?)

        fun onDismissRequested()

        fun arrowDownClick()

        fun arrowUpClick()

        fun onDismiss()

        fun getGifLayout(): GifLinearLayout?

        fun onEditCancel()

        fun onViewAttached(view: View?)

        fun onSendClick()

        fun onStickerSelected(sticker: String?)

        fun onCameraClick()

        fun onAudioWaveAttached(view: AudioWaveView?)

        fun onGifLongPress(item: GifItem?)

        fun openNativeFiles()

        fun onGalleryClick()

        fun onAudioWaveDetached(view: AudioWaveView?)

        fun onRecordPress()

        fun onMediaSelected(items: List<ImageVideoTransferModel>?)

        fun onSearchClick()
    }

    private var _recordBottomView: RecordBottomView? = null


    private var sendVoiceLayout: RelativeLayout? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var inputTextLayout: StaticLayout? = null

    private var thisHeight = 0


    private var smileButton: SmileButton? = null
    var messageInput: PasteEditText? = null
    var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null

    var chatSmilesView: ChatSmilesView? = null
    var isTouchEmoji = false

    private var bottomSheetMinHeight = 0

    private var messageInputHintForGif: String? = null
    private var messageInputHint: String? = null
    private var messageInputTextForGifs: String? = null
    var isGifLayoutEdited = false
    private var pastedText: String? = null
    private var fireAfterChange = false
    var isVoiceEnable = false
    var isOutgoingSMS = false
    private var mTimer: CountDownTimer? = null
    private var isGifLayoutCancled = false


    /**
     * Does nothing for outgoing SMS, and does nothing if the group already exists, so repeated
     * calls never add a second group.
     */
    private fun createFantasticGroup() {
        if (isOutgoingSMS) {
            return
        }
        if (mFantasticGroup != null) {
            return
        }
        mFantasticGroup = CustomViewGroup(context)
        mFantasticGroup?.clipChildren = false
        mFantasticGroup?.isEnabled = isVoiceEnable

        createSendVoiceLayout()
        createSendImageVoice()

        // During an active call the voice button is dimmed and its layout made fully transparent,
        // while the group stays in place.
        if (CallSession.hasActiveCall()) {
            sendImageVoice?.alpha = 0.4f
            sendVoiceLayout?.alpha = 0f
        }

        mFantasticGroup?.setCancelLayout(_recordBottomView)
        // Each drag event is forwarded to the delegate. The delegate is held weakly, so events are
        // dropped once it has been released.
        mFantasticGroup?.setOnEventListener(object : CustomViewGroup.DragEventListener {
            override fun onRelease() {
                delegate?.get()?.onAttachmentsRequested()
            }

            override fun onCancel() {
                delegate?.get()?.onDismissRequested()
            }

            override fun onPress() {
                delegate?.get()?.onRecordPress()
            }

            override fun onLock() {
                delegate?.get()?.onAttachClick2()
            }

            override fun onLockClick(view: LottieAnimationView?) {
                delegate?.get()?.onAnimationReady(view)
            }
        })
        addView(mFantasticGroup)
    }


    /**
     * Measures the current input text at the given width with no extra line spacing. The result is
     * stored in inputTextLayout and the method always returns true.
     */
    private fun createInputTextLayout(width: Int): Boolean {
        inputTextLayout = StaticLayout(
            messageInput?.text,
            0,
            messageInput?.text?.length ?: 1,
            messageInput?.paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1f,
            0f,
            false
        )
        return true
    }

    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput!!.setPadding(
            UiHelper.dpToPxInt(1),
            UiHelper.dpToPxInt(1),
            UiHelper.dpToPxInt(1),
            UiHelper.dpToPxInt(1)
        )
        messageInput!!.id = R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        // Posted so that focus is requested after this method finishes, once addView has attached
        // the input.
        MainApplication.getMainHandler().post { messageInput!!.requestFocus() }

        messageInput!!.hint = messageInputHint
        messageInput!!.imeOptions = 1342177284
        messageInput!!.inputType = 147457
        messageInput!!.maxLines = 5
        messageInput!!.ellipsize = TextUtils.TruncateAt.END

        messageInput!!.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.app_gray_1
            )
        )
        messageInput!!.setHintTextColor(
            ContextCompat.getColor(
                context,
                R.color.message_input_hint_color
            )
        )

        messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.OnCutCopyPasteListener {
            override fun onPaste2() {
                // Rebuilds the whole input from pastedText, which afterTextChanged keeps equal to
                // the full current text. Parsed smiles are shown as spans; otherwise emoji are
                // replaced at 25dp.
                val spannsableBuilder = SpannableStringBuilder()
                val smileFlag: Boolean =
                    SmileGetterItem.parseEmojisResult(pastedText, spannsableBuilder, resources)
                if (smileFlag) {
                    UiHelper.setHighlightedText(
                        messageInput,
                        spannsableBuilder,
                        null,
                        TextView.BufferType.SPANNABLE
                    )
                } else {
                    messageInput!!.setText(
                        Emoji.replaceEmoji(
                            pastedText, messageInputFontMetrics,
                            UiHelper.dpToPxInt(25), false
                        )
                    )
                }
                // Moves the cursor to the end of the rebuilt text. Any failure here is only
                // printed, so the paste itself still stands.
                try {
                    messageInput!!.setSelection(messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onKeyPreIme2(keyCode: Int, event: KeyEvent?) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null) {
                    // Reacts only on ACTION_UP, so one back press is handled once. The panel UI is
                    // kept in GIF mode if the bottom bar was showing GIFs.
                    if (event.action == KeyEvent.ACTION_UP) {
                        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                            changeMessageInputUi(true)
                        } else {
                            changeMessageInputUi(false)
                        }
                        keyboardIsOpen = false
                        smileButton!!.setState(SmileButtonState.KEYBOARD)
                        invalidate()
                    }
                }
            }

            override fun onLongPressCancel() {
                delegate?.get()?.onDismiss()
            }
        })

        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    // The GIF layout is reopened unless the keyboard is already open on an edited
                    // GIF search.
                    if (!keyboardIsOpen || !isGifLayoutEdited) {
                        openGifLayout()
                    }
                } else {
                    if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
                    }
                    isGifLayoutCancled = false
                }

                smileButton!!.setState(SmileButtonState.SMILE)
                // Panning is used while the smiles panel is visible and the sheet is taller than
                // its minimum, so the window is not resized under the panel. Otherwise the window
                // resizes for the keyboard.
                if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
                    ZangiConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                } else {
                    ZangiConversationManager.getActivityRef()?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                }
                keyboardIsOpen = true
                messageInput?.isFocusableInTouchMode = true
            }
        })

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var isTextRemoved = false
                // Shorter text means a deletion. Emoji replacement below runs only when text was
                // added.
                if (s != null && lastText.length > s.length) {
                    isTextRemoved = true
                }

                // Work is skipped when the text equals lastText, so replacing emoji inside s does
                // not run the replacement again.
                if (lastText.toString() != s?.toString()) {
                    lastText = s.toString()
                    // isTouchEmoji is consumed once: an emoji inserted by tapping skips
                    // replacement for that one change.
                    if (!isTouchEmoji) {
                        if (!isTextRemoved) {
                            Emoji.replaceEmoji(
                                s,
                                messageInputFontMetrics,
                                UiHelper.dpToPxInt(25),
                                false
                            )
                        }
                    } else {
                        isTouchEmoji = false
                    }
                }
                pastedText = s.toString()
                sendButton?.alpha = 1f

                if (fireAfterChange) {
                    messageInputAfterTextChanged(s)
                }

                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF &&
                    messageInput?.hint == messageInputHintForGif
                ) {
                    // In GIF search the input holds the query. The timer restarts on every change,
                    // so it only fires after typing pauses.
                    messageInputTextForGifs = s.toString()
                    mTimer?.cancel()
                    mTimer?.start()

                    if (!TextUtils.isEmpty(pastedText)) {
                        smileButton!!.setState(SmileButtonState.CLEAR)
                    } else if (keyboardIsOpen) {
                        smileButton!!.setState(SmileButtonState.SMILE)
                    } else {
                        smileButton!!.setState(SmileButtonState.KEYBOARD)
                    }
                } else {
                    if (!keyboardIsOpen && chatSmilesView != null && chatSmilesView!!.getVisibility() == this@BottomSheet.getVisibility()) {
                        smileButton!!.setState(SmileButtonState.KEYBOARD)
                    } else {
                        smileButton!!.setState(SmileButtonState.SMILE)
                    }
                }


                // Empty input swaps the send button for the voice group. This does not happen in
                // GIF mode, for outgoing SMS or in edit mode.
                if (TextUtils.isEmpty(pastedText) && chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF && !isOutgoingSMS && !isEditMode) {
                    changeSendButtonVisability(false)
                    fantasticGroup?.visibility = View.VISIBLE

                }
                // Link previews are built off the main thread. Failures are only logged, so typing
                // never stops on them.
                if(!TextUtils.isEmpty(pastedText)){
                    runOnWorkerThread {
                        try {
                            LinkPreviewManager.buildPreview(context, s.toString(), null, true)
                        } catch (e:Exception){
                            Logger.error(BottomPanelLog.getTag(), "crash")
                        }
                    }
                }

                requestLayout()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(s, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A change that removes and inserts nothing is ignored.
                if (start == 0 && before == 0 && count == 0) {
                    return
                }
                messageInput?.maxLines = 5
                // In GIF mode the text is a search query, so it is not saved as a draft.
                if (chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF) {
                    setDraftText(s.toString())
                }
                messageInputOnTextChanged(s)
            }
        })
        addView(messageInput)
    }

}
