package com.zalrebex.zangi.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactListAction
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.callui.CallTypeSelectListener
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.runOnWorkerThread
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.isShow
import com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.RaiseToEarController
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.lang.ref.WeakReference
import java.util.TimerTask
import kotlin.math.max

/**
 * The keyboard height passed in is only a hint, and init replaces implausible values. The class
 * implements the listener interfaces of its own child views (gallery, reply strip, search view,
 * smile button, smiles panel), so those children call straight back into this instance.
 */
class BottomSheet(
    _context: Context,
    isLeftHanded: Boolean,
    isOutgoingSMS: Boolean,
    keyboardHeight: Int,
    conversation: Conversation?
) : FrameLayout(_context), ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener,
    BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {
    /**
     * Callbacks to the screen that hosts the sheet. The sheet holds it through a WeakReference, so
     * almost every call is written delegate?.get()?.… and does nothing while delegate is unset;
     * the exceptions are gifsLinearLayout and the last step of onBackPressed, which dereference it
     * with !!.
     */
    interface BottomSheetDelegate {
        /**
         * Called by sendTyping with true each time a typing signal goes out, when SHOW_TYPING is
         * enabled.
         */
        fun onGifLayoutChanged(isAnimate: Boolean)
        fun onSendClick()
        fun onAttachClick()
        /**
         * Called when the voice group reports onRelease from its drag listener.
         */
        fun onAttachmentsRequested()
        fun arrowDownClick()
        fun onDismiss()
        /**
         * Recording callbacks are driven by the voice group's DragEventListener set up in
         * createFantasticGroup.
         */
        fun onRecordStarted()
        fun arrowUpClick()
        fun onRecordCanceled()
        /**
         * Called from sendSelectedFiles on an executor thread, not on the main thread.
         */
        fun onMediaSelected(images: List<ImageVideoTransferModel>)
        fun onStickerSelected(attachment: String)
        /**
         * Passed the message input when the keyboard should be shown for it, and any view that
         * asks for the keypad through openKeyPad.
         */
        fun onViewAttached(view: View?)
        fun openNativeFiles()
        /**
         * The only callback that returns a value; gifsLinearLayout asks for the GIF result layout
         * through it once and caches the result.
         */
        fun getGifLayout(): GifLinearLayout?
        fun onReplyClosed()
        fun onGalleryClick()
        fun onGifLongPress(gifItem: GifItem?)
        fun onCameraClick()
        fun onKeyboardShown()
        /**
         * Fired when the waveform reports its playback progress finished.
         */
        fun onAudioWaveAttached(audioWaveView: AudioWaveView)
        fun onAttachmentsClosed()
        /**
         * Fired when the waveform view is tapped.
         */
        fun onAudioWaveDetached(audioWaveView: AudioWaveView)
        /**
         * Receives the lock animation view from the voice group's onLockClick event.
         */
        fun onAnimationReady(lottieAnimationView: LottieAnimationView?)
        fun hideKeyboard(view: View?)
        fun onBackPressed()
        /**
         * Called by the voice group's onCancel event and as the last fallback of onBackPressed.
         */
        fun onDismissRequested()
        fun onBackButtonPressed()
        /**
         * Called after the voice group reports the record lock, once recordState is LOCK and the
         * cancel text has been restyled.
         */
        fun onAttachClick2()
        /**
         * Called when the voice group reports a press.
         */
        fun onRecordPress()
        /**
         * Called by the send button instead of onSendClick while the edit strip is showing and
         * editedMessage is set.
         */
        fun onEditMessageSend()
        /**
         * Called from the tappable CANCEL text that replaces the slide hint once recording is
         * locked.
         */
        fun onRecordCancelClick()
        fun onGifLayoutOpen()
        /**
         * Called when a touch lands on the canvas-drawn delete icon of the voice preview.
         */
        fun onDeleteVoiceClick()
    }

    /**
     * Height of the smiles panel, matched to the soft keyboard so the panel takes the keyboard's
     * place; onMeasure adds it to the sheet's height while the panel is visible, which is why the
     * setter requests a new layout.
     */
    var mKeyBoardHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var shadowView: View? = null
    /**
     * Bounds of the white background painted in onDraw; only the right and bottom edges are
     * assigned, in onMeasure, to deviceWidth and the measured height.
     */
    private var whiteBackgroundTop: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private var whiteBackgroundLeft: Int = 0
    private var whiteBackgroundRight: Int = 0
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    /**
     * Height from the last onMeasure; compared with bottomSheetMinHeight to choose between pan and
     * resize soft-input modes.
     */
    private var thisHeight: Int = 0
    /**
     * Filled by getScreenAndViewDiffHeight; changeConfiguration compares newDeviceWidth with
     * deviceWidth to detect a width change.
     */
    private var newDeviceHeight: Int = 0
    private var newDeviceWidth: Int = 0
    /**
     * True while GIF results are open for editing (set by openGifLayout, cleared whenever the GIF
     * input UI is left); reCreateView and the input's click listener read it.
     */
    private var isGifLayoutEdited: Boolean = false
    /**
     * Input width for GIF mode in mirrored layouts; 0 means not yet computed, and
     * changeMessageInputUi caches it on first use.
     */
    private var inputWidthRtlGif: Int = 0
    /**
     * Bounds of the plus/close icon and the voice delete icon; left and right are fixed by
     * handedness in init and reCreateView, top and bottom are recomputed from the input's bottom
     * edge in every onMeasure.
     */
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableRight: Int = 0
    /**
     * A margin read from resources, not a coordinate: the right edge of the input area is
     * deviceWidth minus this value, and in mirrored layouts it becomes the left coordinate.
     */
    private var centerContainerRight: Int = 0
    /**
     * Coordinates of the input area; top is rebuilt at the start of every onMeasure and pushed
     * down by the edit and reply strips, bottom follows the measured input height.
     */
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var actionBarHeight: Int = 0
    /**
     * Heights of the reply and edit strips and the gap above them; onMeasure resets all three to 0
     * and sets them only for strips that are visible.
     */
    private var replyHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    private var editContainerHeight: Int = 0
    private var messageInputHeight: Int = 0
    private var messageInputWidth: Int = 0
    private var inputWidth: Int = 0
    private var deviceWidth: Int = 0
    /**
     * Voice preview icons painted on the canvas; non-null means shown and hit-testable. Play and
     * pause replace each other on every toggle.
     */
    private var deleteVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    /**
     * Bounds of the play/pause icon, computed in onMeasure only while the waveform is visible and
     * shared by both icons.
     */
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    private var currentPosition: Int = 0
    /**
     * Tracked by this class rather than queried from the system: set true on input clicks,
     * openKeyboardButtonClick and emoji search, false on the back key and when the emoji panel
     * opens.
     */
    var keyboardIsOpen: Boolean = false
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    private var isOutgoingSMS: Boolean = false
    private var isLandScapeMode: Boolean = false
    private var isReplyViewShow: Boolean = false
    /**
     * Set by onEmojiSelected so that the next afterTextChanged skips its own emoji replacement on
     * text that already holds the rendered emoji; reset after that one pass.
     */
    private var isTouchEmoji: Boolean = false
    /**
     * One-shot 500 ms timer that delays GIF search until typing pauses; it stays null until the
     * post in createTimer runs, so callers use ?. on it.
     */
    private var mTimer: CountDownTimer? = null

    /**
     * Timer behind the typing signal; sendTyping compares its identity so a task from a replaced
     * timer does nothing.
     */
    private var typingChecker: NamedTimer? = null
    /**
     * elapsedRealtime of the last typing signal or keystroke refresh; didTextChangePause measures
     * the pause from it.
     */
    private var lastTyping: Long = 0
    private var mFantasticGroup: CustomViewGroup? = null
    var messageInput: PasteEditText? = null
    private var _recordBottomView: RecordBottomView? = null
    /**
     * Weak so the sheet does not keep the hosting screen alive; see BottomSheetDelegate for the
     * calls that depend on it.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    /**
     * Created on demand by the audioWaveView getter; callers outside the class can read but not
     * replace it.
     */
    var _audioWaveView: AudioWaveView? = null
        private set
    private var _voiceTimeText: SimpleTextView? = null
    /**
     * Close icon shown in place of the plus icon while GIF results are open; it is drawn and
     * hit-tested in the plus icon's bounds, and its non-null value also hides send and voice
     * controls in messageInputOnTextChanged.
     */
    private var cancelGifStateDrawable: Drawable? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    /**
     * Set when the GIF close icon is tapped and cleared on an input click outside GIF state;
     * openGifLayout refuses to reopen results while it is set and the keyboard is open.
     */
    private var isGifLayoutCancled: Boolean = false
    private var _editedMessage: ZangiMessage? = null
    /**
     * Message the next send will reply to; actions that leave the sheet hand it to
     * pendingForwardMessage and clear it, and sendGif attaches it directly.
     */
    var mReplyMessage: ZangiMessage? = null
    private var mReplyView: ReplyView? = null
    private var editMessageContainer: EditView? = null
    private var chatGalleryView: ChatGalleryView? = null
    var chatSmilesView: ChatSmilesView? = null
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var dialog: Dialog? = null
    /**
     * First assigned in init through getMessageInputSingleLineHeight, before any measure pass
     * reads it.
     */
    private lateinit var inputTextLayout: StaticLayout
    /**
     * Filled by messageInputBeforeTextChanged and consumed by messageInputAfterTextChanged to
     * remove the rest of a smile code after a single-character delete.
     */
    private var deletedEmojiCount: Int = 0
    private var mSmileLength: Int = 0
    /**
     * Holds the full input text after every change, not only pasted text; onPaste2 re-renders the
     * field from it.
     */
    private var pastedText: String? = null
    /**
     * Assigned at the end of init from the input's paint; used to size emoji images to the text
     * line.
     */
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    /**
     * Scale animation of the send button; cancelled before another starts so two animations never
     * fight over the same view.
     */
    private var scaleAnimation: ObjectAnimator? = null

    /**
     * Plus icon; null hides it and also disables its hit test in onTouchEvent. Record, search and
     * voice-preview modes null it, and backToFirstState restores it.
     */
    private var openMenuContainerDrawable: Drawable? = DrawableCache.plusActionDrawable
    private var centerContainerDrawable: Drawable? = DrawableCache.editTextInputBackground
    private val whiteBackground: Drawable? = DrawableCache.bottomSheetBackgroundDrawable
    /**
     * Not a view: it is painted in onDraw, hit-tested through handleTouch, and its taps come back
     * to onSmileButtonClick with the icon state at the time of the tap.
     */
    private var smileButton = SmileButton()
    /**
     * Widens the plus/close icon's hit area by 5dp on every side.
     */
    private val clickAreaHelper = dipToPxInt(5)
    private val shadowViewHeight = dipToPxInt(3)
    /**
     * Base height of the sheet with a one-line input; also the threshold above which the smiles
     * panel uses pan instead of resize.
     */
    private var bottomSheetMinHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)
    private val centerContainerHeight = dipToPxInt(36)
    private val containerContainerTopBottomPadding = dipToPxInt(8)
    private val menuContainerDrawableTopBottomPadding = dipToPxInt(6)
    private val menuContainerDrawableLeftRightPadding = dipToPxInt(14)
    private val emotionsButtonPadding = UiHelper.dpToPxInt(5)
    private val messageInputPadding = context?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0
    /**
     * Message id passed to playFile for the unsent voice recording.
     */
    private val MSG_ID = "withoutMsgId"
    /**
     * Pixel height of one text line in the input; -1 until computed, then set in init from an
     * empty layout and refreshed whenever the input holds exactly one line.
     */
    private var inputHeigthForOneLine = -1
    private var centerContainerLeft = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    private val emotionsButtonSize = UiHelper.dpToPxInt(24)
    private var messageInputHintForGif: String? = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
    private var messageInputHint: String? = context?.resources?.getString(R.string.conversation_hint_text)
    /**
     * Screen size pair read as [width, height]; getScreenAndViewDiffHeight replaces it with the
     * display size.
     */
    private var sizes: IntArray = UiHelper.getScreenSize(MainApplication.getMainContext())
    /**
     * Lets stateClick save the typed text as draft only once when switching into GIF state, until
     * it is restored on the way back.
     */
    private var isDraftTextEmpty = true
    /**
     * One-shot switch: setUnsendedText sets it false so the text change it causes sends no typing
     * signal, and createTypingChecker sets it back to true on that change.
     */
    private var isSendTyping = true
    /**
     * The pause check fires 4200 ms after a typing signal and re-sends only if a keystroke was
     * recorded less than 4000 ms before, so the 200 ms gap separates an ongoing burst from a
     * pause.
     */
    private val TYPING_SEND_TIME = 4000L
    private val TYPING_PROGRESS_WAITING = 4200L
    /**
     * Turned off while messageInputAfterTextChanged deletes the rest of a smile, so the deletion's
     * own text change does not run that logic again.
     */
    private var fireAfterChange = true
    /**
     * Current GIF search query, handed to the GIF layout when mTimer finishes.
     */
    private var messageInputTextForGifs: String? = ""
    /**
     * Strip heights for the reply and edit views; the larger one is used when the strip shows
     * emoji content.
     */
    private var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    /**
     * The setter mirrors the value onto the voice group so recording can be disabled from outside.
     */
    private var isVoiceEnable: Boolean = true
        set(value) {
            field = value
            mFantasticGroup?.isEnabled = value
        }

    /**
     * The voice group and send button are both 26dp squares; 11dp is the edge the input stretches
     * to in GIF mode once both are hidden.
     */
    private var fantasticGroupAndSendButtonSize: Int = dipToPxInt(26)
    private var fantasticAndSendPadding: Int = dipToPxInt(11)

    /**
     * LOCK once the voice group reports a locked recording, back to NONE in backToFirstState;
     * configureRecordCancelView styles the cancel text from it.
     */
    private var recordState = RaiseToEarController.RecordLock.NONE

    /**
     * Text typed outside GIF state, kept while the input holds a GIF query and put back when
     * switching to SMILE or STICKER; cleared when the send button is tapped.
     */
    private var draftText: String? = ""

    init {
        id = R.id.bottom_sheet
        // FrameLayout skips onDraw by default; the sheet needs it for the background, icons and
        // smile button.
        setWillNotDraw(false)
        this.isLeftHanded = isLeftHanded
        isRtl = RtlUtils.isRtl
        this.isOutgoingSMS = isOutgoingSMS
        // Assigned first so the setter runs; the checks below may replace it.
        mKeyBoardHeight = keyboardHeight
        // Fall back to a default height when the given keyboard height is unset or implausible
        if (keyboardHeight != 0) {
            val maxScreenSize = max(sizes[0], sizes[1]).toDouble()
            // With a screen of 1080 by 2340 px the limit is 2340 / 1.5 = 1560 px, so a height of
            // 1600 px falls back to 280dp; so does anything up to three times the minimum sheet
            // height.
            if (keyboardHeight >= maxScreenSize / 1.5 || keyboardHeight <= bottomSheetMinHeight * 3) {
                mKeyBoardHeight = dipToPxInt(280)
            }
        } else {
            mKeyBoardHeight = dipToPxInt(280)
        }
        this.conversation = conversation
        smileButton.setListener(WeakReference(this))
        smileButton.setState(SmileButtonState.SMILE)
        ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay?.rotation
        deviceWidth = sizes[0]
        // Must run before the block below, which reads deviceWidth-related fields, isLandScapeMode
        // and centerContainerRight that this call sets.
        getScreenAndViewDiffHeight()
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        }
        // Right-handed left-to-right: the input runs from the left margin to deviceWidth minus the
        // right margin, and the plus icon sits 14dp from the left edge. Otherwise the layout is
        // mirrored and the plus icon sits 14dp from the right edge.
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
        // This simplifies to centerContainerDrawableRight − 35dp − emotionsButtonPadding −
        // centerContainerDrawableLeft − padding, the same 35dp offset onLayout uses for the
        // input's right edge. For example right edge 1000 px, left 200 px, 35dp = 105 px, 5dp = 15
        // px and padding 24 px give 656 px.
        inputWidth = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + padding) -
                (deviceWidth - (centerContainerDrawableRight - UiHelper.dpToPxInt(35)))
        messageInputWidth = inputWidth
        createShadowView()
        // The input must exist before the next line, which measures a line with its paint.
        createMessageInput()
        inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        // Read after the input is created and styled, so emoji sizes match its 18dip text.
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
    }

    private var lastText: String = ""

    /**
     * Runs when the close icon is tapped: it hides the GIF results, clears the query, restores the
     * normal input, puts the bar back to SMILE and resets the sheet. isGifLayoutCancled keeps a
     * later input click with the keyboard open from reopening the results.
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
        openMenuContainerDrawable = DrawableCache.plusActionDrawable
        backToFirstState()
        invalidate()
    }

    /**
     * Both branches show the same bitmap; in RTL the button is rotated 180 degrees so the arrow
     * points the other way.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            sendButton?.rotation = 180f
            sendButton?.setImageBitmap(DrawableCache.sendBlueBitmap)
        } else {
            sendButton?.setImageBitmap(DrawableCache.sendBlueBitmap)
        }
    }

    /**
     * Returns true when the action may go ahead and false when the number is blocked, after
     * showing the blocked-contact dialog. A null number or one of at most one character goes ahead
     * without a lookup.
     */
    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number == null || number.length <= 1) return true
        val blockedNumber = ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(number)
        if (blockedNumber != null) {
            val activity = ZangiConversationManager.activityRef?.get()
            CallHelper.showBlockedContactDialog(activity, number, null)
            return false
        }
        return true
    }

    /**
     * Builds the waveform used to preview a recorded voice message, with 2dp-wide bars up to 20dp
     * high, and adds it as a direct child; onMeasure and onLayout size it only while it is
     * visible. It also sets the manager's isNotificationEnabled flag to true.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView () {
        ZangiConversationManager.isNotificationEnabled = true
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

    private var bottomSheetMinWidth = 0

    /**
     * Only its voiceHeaderView is set here, through setVoiceHeader.
     */
    private val sweepingAnimator =
        SweepingAnimator(this)

    /**
     * Cap on input lines used by onMeasure; it matches the maxLines given to the input.
     */
    private val CONST_5_LINE = 5

    /**
     * Builds the voice-record group once, holding the tappable send layout and the mic image;
     * outgoing-SMS sheets never get one. Its drag events are mapped onto delegate calls. The
     * cancel layout passed here is null until getRecordBottomView runs, which sets it again when
     * it creates the view.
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

        // During an active call the mic is dimmed and the send layout hidden by alpha.
        if (CallSession.hasActiveCall()) {
            sendImageVoice?.alpha = 0.4f
            sendVoiceLayout?.alpha = 0f
        }

        mFantasticGroup?.setCancelLayout(_recordBottomView)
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

            // recordState is set before configureRecordCancelView because that method picks the
            // cancel text's style from it.
            override fun onLock() {
                recordState = RaiseToEarController.RecordLock.LOCK
                configureRecordCancelView()
                delegate?.get()?.onAttachClick2()
            }

            override fun onLockClick(view: LottieAnimationView?) {
                delegate?.get()?.onAnimationReady(view)
            }
        })
        addView(mFantasticGroup)
    }

    /**
     * Lays out the input's current text at the given width; onMeasure sizes the input to this
     * layout's width and reads its height for one-line text. A null text gives end index 1.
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
        // Posted so focus is requested once the view is attached and on the main thread.
        MainApplication.getMainHandler().post { messageInput!!.requestFocus() }

        messageInput!!.hint = messageInputHint
        messageInput!!.imeOptions = 1342177284
        messageInput!!.inputType = 147457
        // Matches CONST_5_LINE, the cap onMeasure applies to the input height.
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
            // Re-renders the whole field from pastedText: text that parses as the app's smiles
            // becomes a highlighted spannable, otherwise emoji are swapped for 25dp images; then
            // the caret moves to the end, with any failure of setSelection caught and printed.
            override fun onPaste2() {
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
                try {
                    messageInput!!.setSelection(messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A back key release while the keyboard is up is treated as closing it: the sheet
            // marks the keyboard closed and the smile button switches to the keyboard icon so the
            // next tap reopens it. In GIF state the GIF input UI is kept, otherwise the normal one
            // is restored.
            override fun onKeyPreIme2(keyCode: Int, event: KeyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null) {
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

        // In GIF state a click opens the GIF results unless the keyboard is already open with them
        // shown; outside GIF state it leaves emoji search for SMILE and clears the cancel flag.
        // The window pans instead of resizing while the smiles panel is visible and the sheet is
        // taller than its minimum.
        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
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
                if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
                    ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                } else {
                    ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                }
                keyboardIsOpen = true
                messageInput?.isFocusableInTouchMode = true
            }
        })

        messageInput!!.addTextChangedListener(object : TextWatcher {
            // Runs after every change: it renders emoji, stores the text, trims the rest of a
            // deleted smile, restarts the GIF search delay, updates the smile button, restores the
            // voice group for empty input, builds a link preview and requests a layout so the
            // input height follows its line count.
            override fun afterTextChanged(s: Editable?) {
                var isTextRemoved = false
                // A shorter text than last time counts as a removal; going from "abc" to "ab"
                // skips emoji replacement, while "ab" to "abc" runs it.
                if (s != null && lastText.length > s.length) {
                    isTextRemoved = true
                }

                if (lastText.toString() != s?.toString()) {
                    lastText = s.toString()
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
                    messageInputTextForGifs = s.toString()
                    // Restarting the timer on each keystroke means the search runs 500 ms after
                    // the last one.
                    mTimer?.cancel()
                    mTimer?.start()

                    // In GIF state the smile button becomes a clear button while a query exists;
                    // with an empty query it shows smile or keyboard by keyboard state.
                    if (!TextUtils.isEmpty(pastedText)) {
                        smileButton!!.setState(SmileButtonState.CLEAR)
                    } else if (keyboardIsOpen) {
                        smileButton!!.setState(SmileButtonState.SMILE)
                    } else {
                        smileButton!!.setState(SmileButtonState.KEYBOARD)
                    }
                } else {
                    // Outside GIF state, the keyboard icon shows when the keyboard is closed and
                    // the panel's visibility equals the sheet's own, otherwise the smile icon.
                    if (!keyboardIsOpen && chatSmilesView != null && chatSmilesView!!.getVisibility() == this@BottomSheet.getVisibility()) {
                        smileButton!!.setState(SmileButtonState.KEYBOARD)
                    } else {
                        smileButton!!.setState(SmileButtonState.SMILE)
                    }
                }


                // Empty input outside GIF state, SMS and edit mode brings the voice group back in
                // place of the send button.
                if (TextUtils.isEmpty(pastedText) && chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF && !isOutgoingSMS && !isEditMode) {
                    changeSendButtonVisability(false)
                    fantasticGroup?.visibility = View.VISIBLE

                }
                if(!TextUtils.isEmpty(pastedText)){
                    // Previews are built off the main thread; any exception is logged and not
                    // rethrown.
                    runOnWorkerThread {
                        try {
                            LinkPreviewManager.buildPreview(context, s.toString(), null, true)
                        } catch (e:Exception){
                            Logger.error(com.zalrebex.zangi.bottomPanel.tag, "crash")
                        }
                    }
                }

                requestLayout()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(s, count, after)
            }

            // A change with start, before and count all 0 (such as setting empty text on an empty
            // field) is ignored. The GIF query is never stored as draft text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (start == 0 && before == 0 && count == 0) {
                    return
                }
                messageInput?.maxLines = 5
                if (chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF) {
                    draftText = s.toString()
                }
                messageInputOnTextChanged(s)
            }
        })
        addView(messageInput)
    }

    /**
     * Does nothing if the button exists. In non-SMS sheets it starts with the mic bitmap and
     * changeSendButtonImage swaps in the send arrow when it is shown; in RTL SMS sheets on API 23
     * and above the icon is set as a foreground, which View supports from that level.
     */
    private fun createSendButton() {
        if (sendButton != null) return
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button

        if (CallSession.hasActiveCall()) {
            sendButton?.setAlpha(0.4f)
        }

        if (!this.isOutgoingSMS) {
            sendButton!!.setImageBitmap(DrawableCache.micIconGreyBitmap)
        } else if (isRtl) {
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
                // The draft is cleared before the text check, so whitespace-only text also drops
                // the draft.
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    draftText = "";
                    var text = messageInput?.text.toString()
                    // All whitespace is stripped before the empty check, so "  \n" counts as empty
                    // and only clears the field without sending.
                    if (TextUtils.isEmpty(text.replace("\\s".toRegex(), ""))) {
                        this@BottomSheet.setText("")
                        return
                    }
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        fantasticGroup?.visibility = View.VISIBLE
                    }

                    // In edit mode the send goes to onEditMessageSend, and only when editedMessage
                    // is set; otherwise onSendClick.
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

    /**
     * Tapped while the voice preview shows; it puts the current text back through
     * correctMessageInput and then calls onReplyClosed.
     */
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

    /**
     * onLayout places this view from −3dp to 0, just above the sheet's top edge, so the gradient
     * falls on the content above.
     */
    private fun createShadowView() {
        shadowView = View(context)
        var shadowBackground: android.graphics.drawable.Drawable? =
            ContextCompat.getDrawable(context, R.drawable.top_shadow_gradient)
        shadowView?.background = shadowBackground
        addView(shadowView)
    }

    /**
     * The CountDownTimer is built inside a post to the main Looper, so it is created on the main
     * thread whichever thread runs init; mTimer stays null until then. On finish it pushes the
     * query to the GIF layout, whose getter also makes it visible.
     */
    private fun createTimer() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                this@BottomSheet.mTimer = object : CountDownTimer(500L, 500L) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        if (_gifsLinearLayout != null) {
                            this@BottomSheet.gifsLinearLayout.searchedText = messageInputTextForGifs;
                            this@BottomSheet.gifsLinearLayout.update()
                        }
                    }
                }
            }
        })
    }

    /**
     * Called on each change that leaves text in the input. A pending isSendTyping false swallows
     * this call and resets the flag. With no timer a signal is sent; with a timer, a call within 2
     * s of the last only refreshes lastTyping. For example a signal at 0 s, keys at 1 s and 3.5 s:
     * 1 s refreshes lastTyping to 1 s, 3.5 s is 2.5 s later and sends again, replacing the timer.
     */
    private fun createTypingChecker() {
        if (!isSendTyping) {
            this.isSendTyping = true;
            return
        }
        val current = SystemClock.elapsedRealtime()
        val diff = current - lastTyping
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
            // Past the two-second window both branches send when SHOW_TYPING is enabled.
            if (3 > diff || TYPING_SEND_TIME <= diff) {
                if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
                    sendTyping()
                }
            } else if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
                sendTyping()
            }
        }
    }

    /**
     * The fixed text only gives the view a width until showVisualizerBottomView sets the real
     * duration.
     */
    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(context)
        _voiceTimeText?.id = R.id.visualizer_audio_time
        _voiceTimeText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        _voiceTimeText?.textSize = 15
        _voiceTimeText?.text = "22:22"
        _voiceTimeText?.align = Layout.Alignment.ALIGN_CENTER
        addView(_voiceTimeText)
    }

    /**
     * Swaps the keyboard for the emoji panel: it leaves the GIF input UI, marks the keyboard
     * closed, shows the keyboard icon, hides the keyboard and pans the window. The panel is
     * created once, sized to the keyboard height and the screen width, and starts in the current
     * bar state or SMILE.
     */
    private fun emotionsButtonClick() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            val currentState: BottomBarState? = chatSmilesView?.bottomBar?.bottomBarState
            if (currentState == BottomBarState.GIF) {
                changeMessageInputUi(true)
            }

            this.keyboardIsOpen = false
            smileButton.setState(SmileButtonState.KEYBOARD)
            invalidate()
            delegate?.get()?.hideKeyboard(messageInput)

            val window: Window? = ZangiConversationManager.activityRef?.get()?.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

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

    /**
     * Rotation values 1 and 3 (Surface.ROTATION_90 and ROTATION_270) are landscape; a null
     * rotation, when no activity is referenced, counts as portrait. Landscape picks a right margin
     * that also depends on RTL and handedness.
     */
    private fun getScreenAndViewDiffHeight() {
        sizes = UiHelper.getDisplaySize(MainApplication.getContext())
        val display: Display? = ZangiConversationManager.activityRef?.get()?.windowManager?.defaultDisplay
        val rotation: Int? = display?.rotation
        if (rotation != 1 && rotation != 3) {
            this.isLandScapeMode = false
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            this.newDeviceWidth = sizes[0]
            this.newDeviceHeight = sizes[1]
        } else {
            this.isLandScapeMode = true
            this.newDeviceWidth = sizes[0]
            this.newDeviceHeight = sizes[1]
            this.centerContainerRight = if (this.isRtl || this.isLeftHanded) context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl) else context.resources.getDimensionPixelOffset(
                R.dimen.conversation_bottom_sheet_right_margin_land_scape
            )
        }
    }

    /**
     * The edit strip is created and added once; each call shows it, sets its text and rewires its
     * cancel button, which clears editedMessage and so hides the strip through that setter.
     */
    private fun initEditView(context: Context, s: String) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            setItemsParams()
            addView(editMessageContainer)
        }
        if (editMessageContainer != null) {
            editMessageContainer!!.visibility = View.VISIBLE
            editMessageContainer!!.setEditText(s)
            editMessageContainer!!.editCancel?.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    editedMessage = null
                }
            })
        }
    }

    /**
     * The argument is a View visibility value: VISIBLE shows the send button, anything else shows
     * the voice controls. If the target state already holds, the views switch without animation.
     * Otherwise the send button scales over 150 ms, swapping views at the start when showing and
     * at the end when hiding, so it shrinks before it disappears.
     */
    private fun onVisibilityChange(visibilityBoolean: Int) {

        val visibility = visibilityBoolean == VISIBLE

        scaleAnimation?.cancel()

        if (visibility) {
            sendButton?.scaleX = 1f
            sendButton?.scaleY = 1f
            sendButton?.invalidate()
        }

        if (visibility && this.sendButton != null && sendButton!!.visibility == VISIBLE) {
            changeSendButtonVisability(true)
            sendButton?.bringToFront()
            sendVoiceLayout?.visibility = GONE;
            return
        }

        if (!visibility && this.sendVoiceLayout != null && sendVoiceLayout!!.visibility == VISIBLE) {
            changeSendButtonVisability(false)
            sendVoiceLayout?.visibility = VISIBLE
            return
        }
        // Reading fantasticGroup creates the group if it is missing.
        fantasticGroup?.visibility = VISIBLE

        val start = if (visibility) 0f else 1f
        val end = if (visibility) 1f else 0f
        scaleAnimation?.cancel()

        scaleAnimation = UiUtils.scaleAnimator(
            sendButton,
            start, end, 150
        )

        scaleAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (visibility) {
                    changeSendButtonVisability(true)
                    sendButton?.bringToFront()
                    sendVoiceLayout?.visibility = GONE;
                }
            }

            override fun onAnimationEnd(animation: Animator) {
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

    /**
     * Brings back the keyboard: it leaves the GIF input UI, shows the smile icon, picks the
     * soft-input mode and asks the delegate to attach the input. Passing true skips the GIF check;
     * the one caller passes false.
     */
    private fun openKeyboardButtonClick(isNumberBlocked: Boolean) {
        var currentState = if (isNumberBlocked) null else chatSmilesView?.bottomBar?.bottomBarState
        if (currentState == BottomBarState.GIF) {
            changeMessageInputUi(false)
        }

        smileButton.setState(SmileButtonState.SMILE)
        invalidate()

        this.requestLayout()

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

    // Shows the gallery dialog; it is created lazily on first use.
    private fun openMenuClickFunctionality(){
        // Blocked numbers get the dialog and nothing opens.
        if (!checkNumberIsBlocked(conversation!!.e164number)) return
        dialog?.dismiss()
        if (dialog == null) {
            if (ZangiConversationManager.activityRef != null && chatGalleryView == null) {
                // On first open activityRef must be set, otherwise chatGalleryView stays null and
                // the !! below throws.
                chatGalleryView = ChatGalleryView(getContext(), dipToPxInt(250))
                chatGalleryView?.setChatGalleryListener(this)
            }
            dialog = Dialog(getContext(), R.style.AppBottomSheetDialogTheme)
            // Width is the shorter screen side, so the gallery keeps its portrait width in
            // landscape; height is fixed at 250dp.
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(Math.min(sizes[0], sizes[1]), dipToPxInt(250)))
            val window = dialog?.window
            val wlp = window!!.attributes
            wlp.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            wlp.gravity = Gravity.BOTTOM
            wlp.dimAmount = 0.4f
            window.attributes = wlp
            openMenuContainerDrawable = DrawableCache.plusActionDrawable
        } else {
            if (!dialog!!.isShowing) {
                chatGalleryView?.clearSelectedItems(true)
            }
        }
        chatGalleryView?.setAnimation(false)
        // Selections are cleared on every open, so a reopened gallery starts empty.
        chatGalleryView?.clearSelectedItems(true)
        dialog?.show()
        messageInput?.requestFocus()
    }

    /**
     * Called after a width change: it recomputes the input's right edge and width, places the plus
     * icon by handedness, then reapplies the input UI; GIF mode is chosen when the keyboard is
     * open with GIF results shown, or closed with the GIF bar.
     */
    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        var ew = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) -
                (deviceWidth - (centerContainerDrawableRight - UiHelper.dpToPxInt(35)))
        inputWidth = ew
        messageInputWidth = ew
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
     * Sends no signal in GIF state. Otherwise it replaces any timer with a fresh one that runs
     * didTextChangePause 4200 ms later, reports through onGifLayoutChanged when SHOW_TYPING is on,
     * and records the time.
     */
    private fun sendTyping() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            return
        }
        invalidateTypingChecker()
        val checker = NamedTimer("Typing Checker timer")
        typingChecker = checker
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // The pause is handled on the main thread, and only while this timer is still the
                // current one.
                MainApplication.getMainHandler().post {
                    if (typingChecker === checker) {
                        invalidateTypingChecker()
                        didTextChangePause()
                    }
                }
            }
        }
        typingChecker?.schedule(task, TYPING_PROGRESS_WAITING)
        if (BaseZangiFragment.getServiceHandler().getBoolean("SHOW_TYPING", true)) {
            delegate?.get()?.onGifLayoutChanged(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    private fun setItemsParams() {
        // Broadcasts that sheet-dependent sizes changed; called whenever the reply, edit or GIF
        // area appears or goes away.
        NotificationCenter.postNotification(NotificationId.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    // Dims the voice button while a call is active or media routing is paused.
    private fun transparentInActiveSesion() {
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

    /**
     * Leaving the search view returns the whole sheet to its default state.
     */
    override fun backFromSearch() {
        backToFirstState()
    }

    /**
     * Resets the sheet to plain text input after attachments, search, recording or panels: resize
     * mode, SMILE bar, normal hint and edges, dialog dismissed, search, record and smiles views
     * hidden, record lock cleared. Empty input brings back a reset voice group, text brings back
     * the send button.
     */
    fun backToFirstState() {
        ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.onAttachmentsClosed()
        isGifLayoutEdited = false
        val spannableString = SpannableStringBuilder()
        // Setting the current text again converts smile codes in it into highlighted spans; the
        // re-set also runs the text watchers.
        if (SmileGetterItem.parseEmojisResult(getUnsendedText().toString(), spannableString, resources)) {
            UiHelper.setHighlightedText(messageInput, spannableString, null, TextView.BufferType.SPANNABLE)
        } else messageInput!!.setText(getUnsendedText())

        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
        // Mirrored layouts restore both input edges; the left-to-right branch restores top and
        // right, since GIF mode moves only the right edge there.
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
        recordState = RaiseToEarController.RecordLock.NONE
        chatSmilesView?.visibility = GONE
        messageInput?.visibility = VISIBLE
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
        centerContainerDrawable = DrawableCache.editTextInputBackground
        openMenuContainerDrawable = DrawableCache.plusActionDrawable
        cancelGifStateDrawable = null
    }

    /**
     * Call after a rotation or resize; the view is rebuilt only if the width changed, for example
     * from 1080 px in portrait to 2340 px in landscape.
     */
    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            chatSmilesView?.recreateView(deviceWidth)
        }
    }

    /**
     * GIF mode clears the text, shows the GIF hint, stretches the input to where the send and
     * voice controls were and hides both. Normal mode restores the edges, hint and icons and shows
     * send or voice by whether text exists. A visible record or waveform view then hides the smile
     * button and plus icon either way.
     */
    fun changeMessageInputUi(isGifMode: Boolean) {
        messageInputWidth = inputWidth
        if (isGifMode) {
            messageInput?.setText(null)
            messageInput?.hint = messageInputHintForGif
            if (isRtl || isLeftHanded) {
                centerContainerDrawableLeft = fantasticAndSendPadding
                if (inputWidthRtlGif == 0) {
                    // Computed once with the current right edge and cached; later calls reuse it.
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

            // The hint stays empty while the record view is up so it does not show under the
            // recording UI.
            messageInput?.hint = if (_recordBottomView?.visibility == VISIBLE) "" else messageInputHint
            cancelGifStateDrawable = null
            openMenuContainerDrawable = DrawableCache.plusActionDrawable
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
     * Swaps between the send button and the mic image inside the voice group; the group's own
     * visibility is left alone. SMS sheets never change.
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
     * Creates the voice group on first call only, hiding the send button so the mic shows.
     */
    fun configureFantasticGroup() {
        if (isOutgoingSMS) return
        if (mFantasticGroup == null) {
            sendButton?.visibility = GONE

            changeSendButtonImage()
            createFantasticGroup()
        }
    }

    /**
     * A locked recording gets a tappable CANCEL in the main color that restores the text and
     * notifies the delegate. Otherwise the text gets the non-locked wording, no click listener and
     * an arrow on the side by layout: left for RTL left-handed and plain left-to-right, right for
     * the other two. Each getRecordBottomView call creates that view if it is missing.
     */
    fun configureRecordCancelView() {
        if (recordState == RaiseToEarController.RecordLock.LOCK) {
            getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            getRecordBottomView().recordCancelText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            getRecordBottomView().recordCancelText!!.setText(R.string.cancel)
            getRecordBottomView().recordCancelText!!.isAllCaps = true
            getRecordBottomView().recordCancelText!!.setOnClickListener {
                correctMessageInput()
                this.delegate?.get()?.onRecordCancelClick()
            }
        } else {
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

    /**
     * Puts the current text back through setUnsendedText, which skips one typing signal and clears
     * whitespace-only text, and restores the hint and cursor that showRecordBottomView removed.
     */
    fun correctMessageInput() {
        setUnsendedText(messageInput?.text ?: "")
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    /**
     * Drops the panel, gallery and reply references and removes every child; lazy getters build
     * new views on later use.
     */
    fun deleteAll() {
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    /**
     * Sends a DEL key so a delete from the emoji panel takes the same text-watcher path as the
     * keyboard, including whole-smile removal.
     */
    override fun deleteClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Acts only while isReplyViewShow is set; it drops the reply target and strip and announces
     * the size change.
     */
    fun deleteReplyView() {
        if (isReplyViewShow) {
            if (mReplyMessage != null) {
                mReplyMessage = null
            }
            if (mReplyView?.parent != null) {
                removeView(mReplyView)
            }
            mReplyView = null
            isReplyViewShow = false
            setItemsParams()
        }
    }

    /**
     * Runs from the typing timer 4200 ms after a signal. If a keystroke refreshed lastTyping
     * within the last 4000 ms and text remains, typing is signalled again. A signal at 0 s with a
     * refresh at 1.5 s gives 4.2 − 1.5 = 2.7 s and resends; with no refresh 4.2 s exceeds the
     * limit and signalling stops.
     */
    fun didTextChangePause() {
        invalidateTypingChecker()
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && BaseZangiFragment.getConfigurationService().getBoolean("SHOW_TYPING", true) && typingChecker == null) {
            if (!TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }
    }

    /**
     * Creates and adds the waveform on first read.
     */
    val audioWaveView: AudioWaveView
        get() {
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }

    /**
     * Extra bottom padding for the panel's content: each visible strip, reply or edit, adds
     * replyMinHeight, and GIF results shown in landscape with the keyboard closed add 100dp. A
     * reply plus GIF results in landscape gives replyMinHeight + 100dp.
     */
    override fun getBottomPadding(): Int {
        var padding = 0
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }

        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            padding += replyMinHeight
        }

        val gifLayout = _gifsLinearLayout
        if (gifLayout != null && gifLayout.visibility == View.VISIBLE &&
            chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF && !keyboardIsOpen &&
                        isLandScapeMode) {
            padding += UiHelper.dpToPxInt(100)
        }

        return padding
    }

    /**
     * Creates, wires and adds the search view on first read.
     */
    val bottomSearchView: BottomSearchView
        get() {
            var bottomSearchView = _bottomSearchView
            if (bottomSearchView == null) {
                bottomSearchView = BottomSearchView(context)
                _bottomSearchView = bottomSearchView
                bottomSearchView.setDelegate(WeakReference(this))
                addView(bottomSearchView)
            }
            return bottomSearchView
        }

    fun getConversationScreen(): ConversationScreen? {
        return this.conversationScreen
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

    /**
     * Clearing it empties the input's tag and hides the edit strip, leaving the text as is.
     * Setting it removes any reply strip, shows the edit strip and loads the message text into the
     * input; msg must be non-null. Smile codes become spans followed by one space; plain text goes
     * through setText, which puts the caret at the end.
     */
    var editedMessage: ZangiMessage?
        get() {
            return this._editedMessage
        }
        set(message) {
            _editedMessage = message
            if (message == null) {
                messageInput!!.tag = ""
                editMessageContainer?.visibility = View.GONE
            } else {
                if (mReplyView?.parent != null) {
                    mReplyView!!.visibility = View.GONE
                    removeView(mReplyView)
                    mReplyView = null
                }
                initEditView(context, _editedMessage!!.msg!!)
                val msg = _editedMessage!!.msg!!
                val builder = SpannableStringBuilder()
                if (SmileGetterItem.parseEmojisResult(msg, builder, context!!.resources)) {
                    UiHelper.setText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                    messageInput?.append(" ")
                } else {
                    setText(msg)
                }
            }
            setItemsParams()
        }

    val currentWidth: Int
        get() = deviceWidth

    /**
     * Reading it creates the group, so code that only wants to hide an existing group checks
     * mFantasticGroup first.
     */
    val fantasticGroup: CustomViewGroup?
        get() {
            if (mFantasticGroup == null) {
                createFantasticGroup()
            }
            return this.mFantasticGroup
        }

    /**
     * Asks the delegate for the layout once and caches it; every read also makes it visible. The
     * delegate must be set.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = this.delegate!!.get()!!.getGifLayout()
            }
            _gifsLinearLayout?.visibility = View.VISIBLE
            return _gifsLinearLayout!!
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

    fun getMReplyView(): ReplyView? {
        return this.mReplyView
    }

    /**
     * An empty StaticLayout is one line tall, so its height is the single-line height for the
     * input's current paint and the given width. It also replaces inputTextLayout.
     */
    fun getMessageInputSingleLineHeight(width: Int): Int? {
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
     * Creates the record view on first call and registers it with the voice group as cancel layout
     * and lock view.
     */
    fun getRecordBottomView(): RecordBottomView {
        var recordBottomView = _recordBottomView
        if (recordBottomView == null) {
            recordBottomView = RecordBottomView(context, isLeftHanded)
            _recordBottomView = recordBottomView
            addView(recordBottomView)
            mFantasticGroup?.setCancelLayout(recordBottomView)
            mFantasticGroup?.setLockView(recordBottomView.recordLockView)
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

    fun getText(): CharSequence {
        return messageInput!!.text
    }

    fun getTypingChecker(): NamedTimer? {
        return this.typingChecker
    }

    /**
     * Returns the same live text as getText.
     */
    fun getUnsendedText(): CharSequence {
        return messageInput!!.text
    }

    val voiceTimeText: SimpleTextView
        get() {
            if (_voiceTimeText == null) {
                createVoiceTimeText()
            }
            return _voiceTimeText!!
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

    /**
     * Leaves record or voice preview: hides those views and nulls the play, pause and delete icons
     * so onDraw stops painting them and onTouchEvent stops hit-testing them. GIF state is dropped
     * to SMILE with the query cleared, then the input and its send or voice control come back, and
     * the manager's isGroupMode is cleared.
     */
    fun hideVoicePlayView() {
        _recordBottomView?.visibility = GONE
        _audioWaveView?.visibility = GONE
        _voiceTimeText?.visibility = GONE

        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null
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
        // fantasticGroup here creates the group if missing. The branch below only hides one
        // that already exists.
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                fantasticGroup?.visibility = VISIBLE
                fantasticGroup?.reset()
                changeSendButtonVisability(false)
            } else {
                if (mFantasticGroup != null) { fantasticGroup?.visibility = GONE }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton.setState(SmileButtonState.SMILE)
        DrawableCache.apply {
            centerContainerDrawable = editTextInputBackground
            openMenuContainerDrawable = plusActionDrawable
        }
        ZangiConversationManager.isGroupMode = false
    }

    /**
     * Starting a reply cancels any edit, through the editedMessage setter, replaces an existing
     * reply strip with a new one, announces the size change and then asks the delegate to show the
     * keyboard for the input.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        editedMessage = null

        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value,message.imageUrl).apply {
            setDelegate(this@BottomSheet)
        }
        mReplyView!!.configureView(message, _charSequence)
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.onViewAttached(messageInput)
    }

    /**
     * Cancelling and nulling the timer also makes any task already posted by it fail the identity
     * check in sendTyping.
     */
    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            typingChecker!!.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    /**
     * True only while the edit strip exists and is showing.
     */
    val isEditMode: Boolean
        get() = editMessageContainer != null && editMessageContainer?.isShow() == true

    /**
     * True while any of the record view, waveform or duration text is visible.
     */
    fun isVoiceViewVisible(): Boolean {
        if ((_audioWaveView != null && _audioWaveView?.visibility == VISIBLE) || (_recordBottomView != null && _recordBottomView?.visibility == VISIBLE)) {
            return true
        }
        if(_voiceTimeText != null && _voiceTimeText?.visibility == VISIBLE) {
            return true
        }
        return false
    }

    /**
     * When the last change removed one character from a smile code of length mSmileLength, deletes
     * the remaining characters before the caret. With a 4-character code ending at caret 6, a
     * backspace leaves the caret at 5, so deleteStart is 5 − 3 = 2 and delete(2, 5) removes the
     * other three. The engine can block this deletion.
     */
    fun messageInputAfterTextChanged(editable: Editable?) {
        if (mSmileLength != 0 && !TextUtils.isEmpty(editable)) {
            this.fireAfterChange = false

            // the rest of the smile left after one character of it was deleted
            val deleteStart = messageInput!!.selectionStart - (mSmileLength - 1)
            val selectionStart = messageInput!!.selectionStart

            // A negative start, when the code would reach before the text start, skips the
            // deletion.
            if (deleteStart >= 0) {
                if (!ZangiEngine.getInstance().isSmileDeletionBlocked() && deletedEmojiCount == 1) {
                    messageInput?.text?.delete(deleteStart, selectionStart)
                }
            }
            ZangiEngine.getInstance().setEmojiInputFlag(false)
            this.fireAfterChange = true
        }
    }

    /**
     * Runs before each change: when more characters are removed than inserted, it records the
     * length of the smile that ends at the caret, or 0 if none. deletedEmojiCount keeps how many
     * characters are being replaced.
     */
    fun messageInputBeforeTextChanged(sequence: CharSequence?, count: Int, after: Int) {
        mSmileLength = 0
        if (count - after > 0) {
            // text is being removed: remember the length of the smile before the cursor
            val curPos = messageInput!!.selectionStart
            // Only text up to the caret counts, so the smile must end right where the deletion
            // happens.
            val text = if (curPos == sequence!!.length) sequence.toString() else sequence.subSequence(0, curPos)
                .toString()

            mSmileLength = SmileGetterItem.getLastSmileLength(text)
        }

        deletedEmojiCount = count
    }

    /**
     * Text over 15000 characters shows a toast and stops before typing signals and button updates;
     * the text stays in the field. Otherwise the send button shows for text outside GIF state and
     * edit mode always shows it.
     */
    fun messageInputOnTextChanged(sequence: CharSequence?) {
        // Both sizes are 18, but the empty case uses dip and the other the default scaled unit, so
        // the two differ only when the font scale is not 1.
        if (sequence.toString().isEmpty()) messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        else messageInput!!.setTextSize(18f)
        if (sequence.toString().length > 15000) {
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        if (!TextUtils.isEmpty(messageInput?.text)) {
            createTypingChecker()
        }
        if (!isOutgoingSMS) {
            if (chatSmilesView?.getBottomBar()?.bottomBarState == BottomBar.BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                fantasticGroup?.visibility = View.GONE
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

    /**
     * Asks for confirmation before clearing the recent emoji list.
     */
    override fun onClearEmojiRecent() {
        val builder = AlertDialogHelper.createAlertBuilder(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.uppercase()) { _: DialogInterface?, _: Int ->
            chatSmilesView?.getEmojiView()?.clearRecentEmoji()
        }
        builder.setNegativeButton(context?.getString(R.string.cancel)?.uppercase()) { dialogInterface: DialogInterface?, _: Int ->
            dialogInterface?.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()

        (alertDialog.window!!).setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(alertDialog)
    }

    fun onDeleteSmileClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Paints the background and then the canvas-drawn icons with bounds computed in onMeasure and
     * onLayout. The close and delete icons reuse the plus icon's bounds, and pause shares play's
     * bounds; SMS sheets skip the plus icon and smile button.
     */
    override fun onDraw(canvas: Canvas?) {
        if (null == canvas) return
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
        if (!isOutgoingSMS) {
            smileButton.draw(canvas)
        }
    }

    /**
     * Inserts the emoji as a 25dp image at the caret and moves the caret past it. isTouchEmoji
     * stops afterTextChanged from converting it a second time; a missing selection, −1, is treated
     * as 0.
     */
    override fun onEmojiSelected(symbol: String) {
        var selectionEnd = messageInput?.selectionEnd ?: 0
        if (selectionEnd < 0) {
            selectionEnd = 0
        }
        try {
            isTouchEmoji = true
            val localEmoji = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ScreenUtils.dpToPxInt(25), false)
            messageInput?.setText(messageInput?.text?.insert(selectionEnd, localEmoji))
            val newPosition = selectionEnd + localEmoji.length
            messageInput?.setSelection(newPosition, newPosition)
        } catch (e: Exception) {
            Logger.info("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(gifItem: GifItem?) {
        delegate?.get()?.onGifLongPress(gifItem)
    }

    fun setVoiceHeader(voiceHeaderView: View) {
        sweepingAnimator.voiceHeaderView = voiceHeaderView
    }

    /**
     * Uses coordinates from the last onMeasure. Strips end 3dp above the input area, the input
     * leaves 35dp plus padding for the smile button on its right, and the send button and voice
     * group share one 26dp square 13dp from the right edge, or from the left edge in mirrored
     * layouts.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        //set editMessageContainer
        if (editMessageContainer?.visibility == View.VISIBLE) {
            // The strip's top is the input top minus its height and the gap, so it sits directly
            // above the input.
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
            // This check compares the input's visibility with the sheet's own.
            messageInput?.layout(
                centerContainerDrawableLeft + messageInputPadding,
                centerContainerDrawableTop - dipToPxInt(1),
                centerContainerDrawableRight - UiHelper.dpToPxInt(35) - emotionsButtonPadding,
                centerContainerDrawableBottom
            )
        }

        //not left handed and not rtl
        if (!isLeftHanded && !isRtl) {
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                // Top is bottom − 36dp + 5dp and bottom is bottom − 5dp, giving 26dp, the same as
                // fantasticGroupAndSendButtonSize.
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
            // The record and search views cover the input row, starting below the strips and one
            // minimum height tall.
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }

        if (_bottomSearchView?.visibility == VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, bottomSheetMinHeight + replyHeight + replyTopBottomPadding)
        }

        if (_voiceTimeText?.visibility == VISIBLE) {
            // Centers the duration text vertically in the 36dp input row.
            val voiceTimeTop = centerContainerDrawableTop + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            _voiceTimeText?.layout(
                centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0),
                voiceTimeTop,
                centerContainerDrawableRight - emotionsButtonPadding * 2,
                voiceTimeTop + (_voiceTimeText?.measuredHeight ?: 0)
            )
        }

        if (_audioWaveView?.visibility == VISIBLE) {
            // The waveform spans from the play icon to just before the duration text.
            _audioWaveView?.layout(
                playVoiceDrawableRight + emotionsButtonPadding,
                centerContainerDrawableTop + dipToPxInt(5),
                centerContainerDrawableRight - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0),
                centerContainerDrawableBottom - dipToPxInt(5)
            )
        }

        //set chatSmilesView
        if (chatSmilesView?.visibility == View.VISIBLE) {
            // The panel starts below the input area and is one keyboard height tall, 100dp more
            // during emoji search.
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

        // A 24dp square ending 5dp inside the input area's right and bottom edges.
        smileButton.setBounds(
            (centerContainerDrawableRight - emotionsButtonSize) - emotionsButtonPadding,
            (centerContainerDrawableBottom - emotionsButtonPadding) - emotionsButtonSize,
            (centerContainerDrawableRight - emotionsButtonSize) - emotionsButtonPadding + emotionsButtonSize,
            (centerContainerDrawableBottom - emotionsButtonPadding)
        )
        // The soft-input mode is reapplied on every layout, so the latest panel state always wins.
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Resets the strip heights, then stacks edit strip, reply strip and input from the top and
     * adds the panel below. The input grows with its line count, and the sheet's height is written
     * into thisHeight and the background bounds.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var containerHeight = bottomSheetMinHeight
        replyHeight = 0
        editContainerHeight = 0
        replyTopBottomPadding = 0
        centerContainerDrawableTop = containerContainerTopBottomPadding

        shadowView?.measure(widthMeasureSpec, shadowViewHeight)
        if (editMessageContainer?.visibility == View.VISIBLE) {
            // The gap is 6 raw pixels, not dp.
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
        if (messageInput != null && messageInput!!.visibility == this.visibility) {
            createInputTextLayout(messageInputWidth)
            // The input grows with its line count and stops growing at five lines
            if (messageInput!!.lineCount <= CONST_5_LINE) {
                if (messageInput!!.lineCount == 1) {
                    inputHeigthForOneLine = inputTextLayout.height
                }
                // One line gives 36dp. Otherwise lines × line height + 16dp: with 60 px lines and
                // 16dp = 48 px, three lines give 228 px, and five or more stop at 348 px.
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
            // This replaces the sum built above, so the height is 16dp plus the input and strip
            // heights.
            containerHeight = dipToPxInt(6 + 5 + 5) + messageInputHeight + replyHeight + editContainerHeight
            // Menu and smile button positions below are derived from this bottom edge.
            centerContainerDrawableBottom = centerContainerDrawableTop + messageInput!!.measuredHeight
            if (centerContainerDrawable != null)
                invalidateDrawable(centerContainerDrawable as Drawable)
        }

        if (sendButton != null && sendButton!!.visibility == View.VISIBLE) {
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
            fantasticGroup?.measure(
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
            // The play icon is 24dp wide, starts 10dp into the input area and spans its height
            // less 5dp on each side.
            playVoiceDrawableLeft = centerContainerDrawableLeft + emotionsButtonPadding * 2
            playVoiceDrawableTop = centerContainerDrawableTop + dipToPxInt(5)
            playVoiceDrawableRight = playVoiceDrawableLeft + emotionsButtonSize
            playVoiceDrawableBottom = centerContainerDrawableBottom - dipToPxInt(5)

            if (_audioWaveView != null) {
                val l = messageInputWidth - playVoiceDrawableRight
                val r = messageInputWidth - centerContainerDrawableRight - emotionsButtonPadding * 2 - if (_voiceTimeText != null) _voiceTimeText!!.measuredWidth else 0
                // messageInputWidth cancels out, so w = centerContainerDrawableRight −
                // playVoiceDrawableRight + 2 × emotionsButtonPadding + the duration width;
                // onLayout then sets the final bounds.
                val w = l - r
                _audioWaveView!!.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dipToPxInt(20), MeasureSpec.EXACTLY))
            }
        }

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
            // The panel adds one keyboard height, plus 96dp during emoji search.
            containerHeight += mKeyBoardHeight
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                containerHeight += dipToPxInt(96)
            }
            chatSmilesView?.measure(
                widthMeasureSpec,
                containerHeight - dipToPxInt(52)
            )
        }

        // The plus/close icon is a 24dp square ending 6dp above the input area's bottom.
        menuContainerDrawableBottom = centerContainerDrawableBottom - menuContainerDrawableTopBottomPadding
        menuContainerDrawableTop = menuContainerDrawableBottom - emotionsButtonSize

        whiteBackgroundRight = deviceWidth
        // Takes the height measured in this pass.
        whiteBackgroundBottom = containerHeight
        thisHeight = containerHeight
        setMeasuredDimension(widthMeasureSpec, containerHeight)
    }

    /**
     * The state is the icon at tap time: SMILE opens the emoji panel, KEYBOARD brings the keyboard
     * back, CLEAR empties the GIF query and hides send and voice, NONE does nothing.
     */
    override fun onSmileButtonClick(state: SmileButtonState) {
        // Emoji search is always closed first, so every value is handled in the plain SMILE state.
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }
        when (state) {
            SmileButtonState.SMILE -> {
                emotionsButtonClick()
            }
            SmileButtonState.KEYBOARD -> {
                openKeyboardButtonClick(false)
                messageInput?.isFocusableInTouchMode = true
                // In landscape the panel is told the current bottom padding so strips do not cover
                // its content.
                if (isLandScapeMode) chatSmilesView?.setViewsBottomPadding(getBottomPadding())
            }
            SmileButtonState.CLEAR -> {
                setUnsendedText("")
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) fantasticGroup?.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Appends the smile as highlighted text and posts the cursor move so it runs after the text is
     * in place.
     */
    fun onSmileItemClick(smiley: SpannableStringBuilder) {
        val messageInput = this.messageInput
        UiHelper.appendHighlighted(messageInput, smiley, null)
        if (messageInput != null) {
            messageInput.post(SmileyCursorTask(messageInput))
        }
    }

    override fun onStickerClick(name: String) {
        // The reply target is handed over before the block check, so it is set even when the
        // sticker is refused.
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            if (delegate != null) delegate!!.get()?.onStickerSelected(name)
        }
    }

    /**
     * Leaving for another screen hands the reply target to pendingForwardMessage, clears it here,
     * closes the gallery and resets the sheet; the other open… handlers follow the same steps.
     */
    override fun openEditGalleryActivity(bundle: Bundle) {
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        mReplyMessage = null
        BaseZangiFragment.getNavigator().openFragment(ZangiConversationManager.activityRef?.get(), null, AppConstants.CALL_NOTIFICATION_ID, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openFileGalleryActivity(bundle: Bundle) {
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        mReplyMessage = null
        BaseZangiFragment.getNavigator().openGalleryWithBundle(ZangiConversationManager.activityRef?.get(), GalleryRequests.GalleryDestinationType.SELECT_IMAGE_AND_VIDEO, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    /**
     * Works only in GIF bar state and not after a cancel while the keyboard is open. It shows the
     * results for the current query, swaps the plus icon for the close icon and switches the input
     * to GIF mode.
     */
    fun openGifLayout() {
        if (!(chatSmilesView != null && chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF)) {
            return
        }

        if (keyboardIsOpen && isGifLayoutCancled) {
            return
        }

        gifsLinearLayout?.tag = 1

        delegate?.get()?.onGifLayoutOpen()

        isGifLayoutEdited = true
        setItemsParams()
        gifsLinearLayout.visibility = View.VISIBLE
        gifsLinearLayout.searchedText = messageInputTextForGifs
        gifsLinearLayout.update()
        cancelGifStateDrawable = DrawableCache.closeActionDrawable
        openMenuContainerDrawable = null
        changeMessageInputUi(true)
        invalidate()
        messageInput?.isFocusableInTouchMode = true
    }

    override fun openKeyPad(view: View) {
        delegate?.get()?.onViewAttached(view)
    }

    /**
     * When the allowed-providers string lacks "gps", a dialog offers location settings; a null
     * string goes straight to the map picker. Either way the reply target is handed over and the
     * sheet reset.
     */
    override fun openLocationActivity() {
        val noGpsMessage = context.getString(R.string.GPS_text)
        val cr = ZangiConversationManager.activityRef?.get()?.contentResolver
        val locationProviders = Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        if (locationProviders != null && !locationProviders.contains("gps")) {
            val builder = AlertDialogHelper.createAlertBuilder(ZangiConversationManager.activityRef?.get())
            builder.setTitle(R.string.GPS_title)
            builder.setMessage(noGpsMessage)
            builder.setPositiveButton(context.getString(R.string.turn_on).uppercase()) { _, _ ->
                ZangiConversationManager.activityRef?.get()?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            builder.setNegativeButton(context.getString(R.string.cancel).uppercase(), null)
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogHelper.setCurrentDialog(alertDialog)
        } else {
            val intent = Intent(ZangiConversationManager.activityRef?.get(), MapLocationPicker::class.java)
            intent.addFlags(1 shl 24)
            ZangiConversationManager.activityRef?.get()?.startActivityForResult(intent, AppConstants.MISSED_CALL_NOTIFICATION_ID)
        }
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        mReplyMessage = null
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        dialog?.dismiss()
        backToFirstState()
    }

    /**
     * During a visible, active video call the contact picker starts as its own activity with
     * SINGLE_TOP, and only if context is available; otherwise it opens through the navigator.
     */
    override fun openSendContactActivity() {
        if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible && VideoCallScreen.isVideoCallActive) {
            val context = context
            if (context != null) {
                ZangiConversationManager.pendingForwardMessage = mReplyMessage
                mReplyMessage = null
                val intent = Intent(context, BaseFragmentActivity::class.java)
                intent.putExtra(AppConstants.CONTACTS_ACTION_KEY, ContactListAction.SEND_CONTACTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("com.zalrebex.elloapp.FragmentName", MultiSelectContactsFragment::class.java)
                context.startActivity(intent)
                NotificationHelper.getInstance().storage.showToast(MultiSelectContactsFragment::class.java.name)
                dialog?.dismiss()
                backToFirstState()
            }
        } else {
            ZangiConversationManager.pendingForwardMessage = mReplyMessage
            mReplyMessage = null
            val intent = Intent()
            intent.putExtra(AppConstants.CONTACTS_ACTION_KEY, ContactListAction.SEND_CONTACTS)
            BaseZangiFragment.getNavigator().openActivityAnimated(MultiSelectContactsFragment::class.java, intent, null, false)
            dialog?.dismiss()
            backToFirstState()
        }
    }

    /**
     * Cancels the reply in both places: the local target and any pending forward.
     */
    override fun replyCancelButtonClick() {
        mReplyMessage = null
        if (ZangiConversationManager.pendingForwardMessage != null) {
            ZangiConversationManager.pendingForwardMessage = null
        }

        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    fun sendAndVoiceButtonsVisibility(isSend: Boolean) {
        val visiblitiy = if (isSend) View.VISIBLE else View.GONE
        onVisibilityChange(visiblitiy)
    }

    /**
     * Sends the GIF directly to the current conversation with the reply target attached, without
     * the delegate, then clears the reply.
     */
    override fun sendGif(gif: GifItem) {
        if (!checkNumberIsBlocked(conversation!!.e164number)) {
            return
        }

        NotificationHelper.getInstance().messagingService.sendMessageAsync(gif, ZangiConversationManager.getCurrentConversation()?.conversationJid, ZangiConversationManager.getCurrentConversation()?.isGroup, false, mReplyMessage)
        mReplyMessage = null
    }

    /**
     * Nothing happens with no selection or a blocked number. The delegate receives the files on an
     * executor thread, where the selection is then cleared, while the sheet resets at once on the
     * calling thread.
     */
    override fun sendSelectedFiles() {
        if (chatGalleryView?.getSelectedItems() == null) {
            return
        }
        if (!checkNumberIsBlocked(conversation!!.e164number)) {
            return
        }

        MainApplication.getExecutor().submit(Runnable {
            delegate?.get()?.onMediaSelected(chatGalleryView?.getSelectedItems()!!)
            chatGalleryView?.clearSelectedItems(false)
        })

        backToFirstState()
        dialog?.dismiss()
    }

    /**
     * Checks in order: plus icon, close icon, smile button, delete, play, pause; the first hit
     * consumes the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (openMenuContainerDrawable != null && !isOutgoingSMS) {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // Bounds are widened here just for the hit test; onDraw sets them back before
                // painting.
                openMenuContainerDrawable?.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop - clickAreaHelper,
                        menuContainerDrawableRight + clickAreaHelper, menuContainerDrawableBottom + clickAreaHelper)
                if (openMenuContainerDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    openMenuClickFunctionality()
                    return true
                }
            }
        }
        if (cancelGifStateDrawable != null && event?.action == MotionEvent.ACTION_DOWN) {
            cancelGifStateDrawable?.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop - clickAreaHelper,
                    menuContainerDrawableRight + clickAreaHelper, menuContainerDrawableBottom + clickAreaHelper)
            if (cancelGifStateDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                cancelGifStateFunctionality()
                return true
            }
        }

        if (!isOutgoingSMS && smileButton.handleTouch(event)) {
            return true
        }

        if (deleteVoiceFile != null && event?.action == MotionEvent.ACTION_DOWN) {
            // The touch point is shifted by 5dp instead of widening the bounds, which moves the
            // hit area 5dp up and left.
            if(deleteVoiceFile!!.bounds.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                delegate?.get()?.onDeleteVoiceClick()
                return true
            }
        }

        if (playVoiceFile != null && event?.action == MotionEvent.ACTION_DOWN) {
            val rect = Rect()
            rect.left = playVoiceDrawableLeft
            rect.top = playVoiceDrawableTop
            rect.right = playVoiceDrawableRight
            rect.bottom = playVoiceDrawableBottom

            if (rect.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                // Starts playback of the recording into the waveform and swaps play for pause.
                BaseZangiFragment.getCallScreenState().playFile(BaseZangiFragment.getCallScreenState().recordingPath, MSG_ID, audioWaveView)
                pauseVoiceFile = BitmapDrawable(resources, DrawableCache.pauseVoiceBitmap)
                playVoiceFile = null
                invalidate()
                return true
            }
        }

        if (pauseVoiceFile != null && event?.action == MotionEvent.ACTION_DOWN) {
            val rect = Rect()
            rect.left = playVoiceDrawableLeft
            rect.top = playVoiceDrawableTop
            rect.right = playVoiceDrawableRight
            rect.bottom = playVoiceDrawableBottom

            if (rect.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                BaseZangiFragment.getCallScreenState().pausePlayback()
                pauseVoiceFile = null
                playVoiceFile = BitmapDrawable(resources, DrawableCache.playVoiceBitmap)
                invalidate()
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * isSendTyping false makes the coming text change send no typing signal. Whitespace-only text
     * clears the field.
     */
    fun setUnsendedText(value: CharSequence) {
        isSendTyping = false
        sendButton?.alpha = 1f
        // Whitespace-only text clears the input
        if (TextUtils.isEmpty(Regex("\\s").replace(value, ""))) {
            messageInput?.setText(null as CharSequence?)
        } else {
            messageInput?.setText(value)
        }
    }

    /**
     * "" on an empty field does nothing; non-empty whitespace-only text clears it; anything else,
     * including "" over "abc", replaces the text and puts the caret at the end.
     */
    fun setText(value: CharSequence) {
        if (value != "" && TextUtils.isEmpty(Regex("\\s").replace(value, ""))) {
            messageInput?.setText(null as CharSequence?)
        } else if (value == "" && messageInput?.text.toString() == "") {
            // Input is already empty, nothing to change
        } else {
            messageInput?.setText(value)
            messageInput?.setSelection(messageInput?.text?.length ?: 0)
        }
    }

    /**
     * Replaces the input row with the search view, hiding the input, send button, icons, panel and
     * voice group; reading fantasticGroup creates the group if missing.
     */
    fun showBottomSearchView() {
        ZangiConversationManager.activityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.onAttachmentsClosed()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton!!.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        bottomSearchView.show()
        chatSmilesView?.apply { hide() }
        fantasticGroup?.apply { hide() }
    }

    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    /**
     * Swaps the input row for the record view and slides the cancel text in over 100 ms, from −500
     * px when left-handed, otherwise from its own width. The slide is posted so the width is
     * known.
     */
    fun showRecordBottomView() {
        messageInput?.setHint("")
        messageInput?.setCursorVisible(false)
        hideKeyboardAndChatSmileView()
        changeSendButtonVisability(false)
        smileButton!!.setState(SmileButtonState.NONE)
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        getRecordBottomView().alpha = 1f
        getRecordBottomView().visibility = View.VISIBLE
        configureRecordCancelView()
        getRecordBottomView().recordCancelText!!.post {
            if (isLeftHanded) {
                val objectAnimator = UiUtils.translateXAnimator(getRecordBottomView().recordCancelText, -500f, 0f, 100)
                objectAnimator.interpolator = AccelerateDecelerateInterpolator()
                objectAnimator.start()
            } else {
                val objectAnimator = UiUtils.translateXAnimator(getRecordBottomView().recordCancelText, getRecordBottomView().recordCancelText!!.width.toFloat(), 0f, 100)
                objectAnimator.interpolator = AccelerateDecelerateInterpolator()
                objectAnimator.start()
            }
        }
    }

    /**
     * After a recording: shows waveform and duration, paints play and delete icons, replaces the
     * mic image with the send arrow, disables dragging and shows the send layout so a tap sends
     * the recording.
     */
    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        getRecordBottomView().visibility = View.GONE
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
        mFantasticGroup?.setCanDrag(false)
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
     * then dismissal. A hidden _audioWaveView is skipped like a missing one. The last step
     * needs delegate to be set.
     */
    fun onBackPressed() {
        if (chatSmilesView?.isVisibleLayout == true) {
            chatSmilesView?.visibility(false)
        } else if (isReplyViewShow) {
            deleteReplyView()
        } else if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            if (_audioWaveView!!.visibility == View.VISIBLE) {
                backToFirstState()
                // backToFirstState leaves playVoiceFile and pauseVoiceFile alone, so the toggle
                // still sees the preview's icon: a playing preview is paused and an idle one
                // starts playing.
                recordOrPauseOrPlayVoice()
            }
        } else if (dialog != null && dialog!!.isShowing) {
            dialog!!.cancel()
        } else {
            delegate!!.get()?.onDismissRequested()
        }
    }

    /**
     * Toggles the preview of the recorded voice in the same way as a tap on its play/pause icon.
     */
    private fun recordOrPauseOrPlayVoice() {
        if (pauseVoiceFile != null) {
            BaseZangiFragment.getCallScreenState().pausePlayback()
            pauseVoiceFile = null
            playVoiceFile = BitmapDrawable(resources, DrawableCache.playVoiceBitmap)
        } else if (playVoiceFile != null) {
            BaseZangiFragment.getCallScreenState().playFile(BaseZangiFragment.getCallScreenState().recordingPath, MSG_ID, audioWaveView)
            pauseVoiceFile = BitmapDrawable(resources, DrawableCache.pauseVoiceBitmap)
            playVoiceFile = null
        }
        invalidate()
    }

    /**
     * Runs when the panel's bar state changes. SMILE and STICKER put draftText back into an empty
     * input. GIF saves the text and clears the field: typing "hello" and switching to GIF stores
     * "hello", and switching back with the input empty restores it.
     */
    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBarState.SMILE)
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
            }
            BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBarState.GIF)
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
            // Emoji search counts as keyboard open and takes focus from the input.
            BottomBarState.SEARCHEMOJI -> {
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

    /**
     * Offers photo or video: item 0 calls onAttachClick, item 1 onBackButtonPressed, and both are
     * ignored while chatScreenButtonsState is set. The reply target is handed over but not cleared
     * here, and the sheet shows only if the activity is alive.
     */
    override fun takePhotoVideoFunctionality() {
        ZangiConversationManager.pendingForwardMessage = mReplyMessage
        val bottomSheet = CallTypeBottomSheet()
        bottomSheet.setContactNameVisible(false)
        val items = ArrayList<BottomSheetAdapter.Item>()
        items.add(BottomSheetAdapter.Item(R.drawable.ic_action_photo, R.string.take_photo_title))
        items.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, R.string.take_video_title))
        bottomSheet.setAdapter(BottomSheetAdapter(ZangiConversationManager.activityRef?.get(), items))
        bottomSheet.setCallTypeListener(object : CallTypeSelectListener {
            override fun onCallTypeSelected(selectedType: Int) {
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
        if (dialog != null) {
            dialog!!.dismiss()
        }
        val activity = ZangiConversationManager.activityRef?.get()
        if (activity != null && !activity.isFinishing) {
            bottomSheet.show(activity.supportFragmentManager, "asd")
        }
    }

    /**
     * Replaces any panel, stopping timers first, and adds the panel's view property rather than
     * the panel itself.
     */
    fun addChatSmilesView(activity: Activity, animationListener: MusicVoicePlayerListener, smileButtonListener: SmileButtonListener, choseSmilesListener: ChoseSmilesListener?) {
        if (this.chatSmilesView != null) {
            this.removeChatSmileView()
        }
        this.chatSmilesView = ChatSmilesView(activity, smileButtonListener, choseSmilesListener, this as ChatSmilesView.ChatSmilesListener)
        this.chatSmilesView!!.setAnimationListener(animationListener)
        this.addView(this.chatSmilesView!!.view)
    }

    /**
     * Stops the sheet's running timers: the typing checker and the GIF search delay.
     */
    private fun onStop() {
        invalidateTypingChecker()
        mTimer?.cancel()
    }

    /**
     * Stops timers, destroys the panel and removes its view.
     */
    fun removeChatSmileView() {
        onStop()
        if (this.chatSmilesView != null) {
            chatSmilesView!!.onDestroy()
            this.removeView(chatSmilesView!!.view)
            this.chatSmilesView = null
        }
    }
}
