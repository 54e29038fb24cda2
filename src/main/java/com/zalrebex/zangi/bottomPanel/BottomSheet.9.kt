package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.actions.ContactListAction
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.gif.GifItem
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryListener, ReplyView.ReplyListener, BottomSearchView.BottomSearchListener, SmileButtonListener, ChatSmilesView.ChatSmilesListener {

    var delegate: WeakReference<BottomSheetDelegate>? = null
    var dialog: Dialog? = null
    var chatSmilesView: ChatSmilesView? = null
    private val MSG_ID: String

    private var chatGalleryView: ChatGalleryView? = null
    private lateinit var smileButton: SmileButton
    private var openMenuContainerDrawable: Drawable? = null
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var cancelGifStateDrawable: Drawable? = null
    private val clickAreaHelper: Int
    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null

    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null

    private var messageInputTextForGifs: String? = null

    var draftText: String = ""

    private var _editedMessage: ZangiMessage? = null
    private var editMessageContainer: EditView? = null
    var editContainerHeight: Int = 0

    private var isGifLayoutEdited: Boolean = false

    private var isOutgoingSMS: Boolean = false

    var conversation: Conversation? = null

    private var keyboardIsOpen = false
    private var isGifLayoutCancled = false

    var conversationScreen: ConversationScreen? = null

    private var messageInput: PasteEditText? = null

    override fun openEditGalleryActivity(bundle: Bundle) {
        // The reply is handed over as the pending forward message and cleared here, so it is not
        // also attached by this sheet. The dismiss and reset follow.
        ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
        mReplyMessage = null
        BaseZangiFragment.getNavigator().openFragment(ZangiConversationManager.getActivityRef()?.get(), null, AppConstants.CALL_NOTIFICATION_ID, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openFileGalleryActivity(bundle: Bundle) {
        ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
        mReplyMessage = null
        BaseZangiFragment.getNavigator().openGalleryWithBundle(ZangiConversationManager.getActivityRef()?.get(), GalleryRequests.GalleryDestinationType.SELECT_IMAGE_AND_VIDEO, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    fun openGifLayout() {
        // The GIF layout opens only while the smiles view's bottom bar is in GIF state.
        if (!(chatSmilesView != null && chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF)) {
            return
        }

        // It also stays closed when the keyboard is open and the GIF layout was cancelled.
        if (keyboardIsOpen && isGifLayoutCancled) {
            return
        }

        gifsLinearLayout?.tag = 1

        delegate?.get()?.onGifLayoutOpen()

        isGifLayoutEdited = true
        setItemsParams()
        gifsLinearLayout.visibility = View.VISIBLE
        gifsLinearLayout.setSearchedText(messageInputTextForGifs)
        gifsLinearLayout.update()
        // The close icon replaces the open-menu icon, so taps in that slot now go to
        // cancelGifStateFunctionality.
        cancelGifStateDrawable = DrawableCache.getCloseActionDrawable()
        openMenuContainerDrawable = null
        changeMessageInputUi(true)
        invalidate()
        messageInput?.isFocusableInTouchMode = true
    }

    override fun openKeyPad(view: View) {
        delegate?.get()?.onViewAttached(view)
    }

    override fun openLocationActivity() {
        val noGpsMessage = context.getString(R.string.GPS_text)
        val cr = ZangiConversationManager.getActivityRef()?.get()?.contentResolver
        val locationProviders = Settings.Secure.getString(cr, android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        // The dialog appears only when the provider list was read and lacks "gps". A null list
        // falls through to opening the picker.
        if (locationProviders != null && !locationProviders.contains("gps")) {
            val builder = AlertDialogHelper.createAlertBuilder(ZangiConversationManager.getActivityRef()?.get())
            builder.setTitle(R.string.GPS_title)
            builder.setMessage(noGpsMessage)
            builder.setPositiveButton(context.getString(R.string.turn_on).toUpperCase()) { _, _ ->
                ZangiConversationManager.getActivityRef()?.get()?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.window?.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogHelper.setCurrentDialog(alertDialog)
        } else {
            val intent = Intent(ZangiConversationManager.getActivityRef()?.get(), MapLocationPicker::class.java)
            intent.addFlags(1 shl 24)
            ZangiConversationManager.getActivityRef()?.get()?.startActivityForResult(intent, AppConstants.MISSED_CALL_NOTIFICATION_ID)
        }
        // The reply handoff and reset run in both branches, even when the user cancels the GPS
        // dialog.
        ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
        mReplyMessage = null
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openSendContactActivity() {
        // During a visible, active video call the contact picker is started as its own activity
        // and its fragment name is stored. Otherwise the navigator opens it.
        if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible && VideoCallScreen.isVideoCallActive) {
            val context = context
            // If context is null, the reply, dialog and state are left untouched.
            if (context != null) {
                ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
                mReplyMessage = null
                val intent = Intent(context, BaseFragmentActivity::class.java)
                intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListAction.CONVERSTAION_CONTACTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("com.zalrebex.elloapp.FragmentName", MultiSelectContactsFragment::class.java)
                context.startActivity(intent)
                NotificationHelper.getInstance().storage.setOpenedFragmentName(MultiSelectContactsFragment::class.java.name)
                dialog?.dismiss()
                backToFirstState()
            }
        } else {
            ZangiConversationManager.setPendingForwardMessage(mReplyMessage)
            mReplyMessage = null
            val intent = Intent()
            intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListAction.CONVERSTAION_CONTACTS)
            BaseZangiFragment.getNavigator().openActivityAnimated(MultiSelectContactsFragment::class.java, intent, null, false)
            dialog?.dismiss()
            backToFirstState()
        }
    }

    override fun replyCancelButtonClick() {
        mReplyMessage = null
        // The pending forward message is cleared too, since it may hold a reply handed over
        // earlier.
        if (ZangiConversationManager.getPendingForwardMessage() != null) {
            ZangiConversationManager.setPendingForwardMessage(null)
        }

        // The view is removed only while attached. setItemsParams then re-lays out the items
        // without it.
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    fun sendAndVoiceButtonsVisibility(isSend: Boolean) {
        // true shows the send and voice buttons, and false sets them to GONE.
        val visiblitiy = if (isSend) View.VISIBLE else View.GONE
        onVisibilityChange(visiblitiy)
    }

    override fun sendGif(gif: GifItem) {
        // conversation must be set before a send, or !! throws. The send proceeds only when
        // checkNumberIsBlocked returns true.
        if (!checkNumberIsBlocked(conversation!!.e164number)) {
            return
        }

        NotificationHelper.getInstance().messagingService.sendMessageAsync(gif, ZangiConversationManager.getCurrentConversation()?.conversationJid, ZangiConversationManager.getCurrentConversation()?.isGroup, false, mReplyMessage)
        // A reply is consumed by one send.
        mReplyMessage = null
    }

    override fun sendSelectedFiles() {
        // With no selection nothing happens and the dialog stays open.
        if (chatGalleryView?.getSelectedItems() == null) {
            return
        }
        if (!checkNumberIsBlocked(conversation!!.e164number)) {
            return
        }

        // The delegate receives the items on a background executor, and the list is cleared only
        // after that call. The sheet is reset and dismissed right away without waiting.
        MainApplication.getExecutor().submit(Runnable {
            delegate?.get()?.onMediaSelected(chatGalleryView?.getSelectedItems()!!)
            chatGalleryView?.clearSelectedItems(false)
        })

        backToFirstState()
        dialog?.dismiss()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // Taps are checked in a fixed order (menu icon, GIF cancel icon, smile button, delete
        // voice, play, pause), and the first hit returns true, so later handlers never see that
        // event. Only ACTION_DOWN triggers these icon checks.
        if (openMenuContainerDrawable != null && !isOutgoingSMS) {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // Bounds are reset on every ACTION_DOWN and padded by clickAreaHelper on each
                // side, so the tap target is larger than the drawn icon. With an icon at 100..140
                // and a helper of 10, taps from 90 to 150 count.
                openMenuContainerDrawable?.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop - clickAreaHelper,
                        menuContainerDrawableRight + clickAreaHelper, menuContainerDrawableBottom + clickAreaHelper)
                if (openMenuContainerDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    openMenuClickFunctionality()
                    return true
                }
            }
        }
        if (cancelGifStateDrawable != null && event?.action == MotionEvent.ACTION_DOWN) {
            // The GIF cancel icon reuses the menu container coordinates, so both icons share one
            // slot. openGifLayout nulls the menu drawable, so in GIF state this branch handles
            // that slot.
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
            // The touch point is shifted 5dp right and down before the bounds test. This moves the
            // effective hit area 5dp up and left rather than enlarging it.
            if(deleteVoiceFile!!.bounds.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                delegate?.get()?.onDeleteVoiceClick()
                return true
            }
        }

        // Play and pause share one rectangle. Each branch nulls the other drawable and returns, so
        // a single tap toggles only once.
        if (playVoiceFile != null && event?.action == MotionEvent.ACTION_DOWN) {
            val rect = Rect()
            rect.left = playVoiceDrawableLeft
            rect.top = playVoiceDrawableTop
            rect.right = playVoiceDrawableRight
            rect.bottom = playVoiceDrawableBottom

            if (rect.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                // MSG_ID is passed so the player can tie this recording's playback to
                // audioWaveView.
                BaseZangiFragment.getCallScreenState().playFile(BaseZangiFragment.getCallScreenState().recordingPath, MSG_ID, audioWaveView)
                pauseVoiceFile = BitmapDrawable(resources, DrawableCache.getPauseVoiceBitmap())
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
                playVoiceFile = BitmapDrawable(resources, DrawableCache.getPlayVoiceBitmap())
                invalidate()
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * A null message leaves edit mode: the input tag resets to "" and the edit container hides.
     */
    fun setEditedMessage(message: ZangiMessage?) {
        _editedMessage = message
        if (message == null) {
            messageInput!!.tag = ""
            editMessageContainer?.visibility = View.GONE
        } else {
            // Edit and reply are not shown together, so any attached reply view is removed. A
            // non-null message must have a non-null msg.
            if (mReplyView?.parent != null) {
                mReplyView!!.visibility = View.GONE
                removeView(mReplyView)
                mReplyView = null
            }
            initEditView(context, _editedMessage!!.msg!!)
            val msg = _editedMessage!!.msg!!
            val builder = SpannableStringBuilder()
            // Text with emojis is set as spans with a trailing space appended. Otherwise it is set
            // as plain text.
            if (SmileGetterItem.parseEmojisResult(msg, builder, context!!.resources)) {
                UiHelper.setText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                messageInput?.append(" ")
            } else {
                setText(msg)
            }
        }
        setItemsParams()
    }

    /**
     * onAnimationReady, onDismiss and onGifLayoutChanged have empty defaults. Every other member
     * must be implemented.
     */
    interface BottomSheetDelegate {
        fun onAnimationReady(view: LottieAnimationView) {

        }

        fun onDismiss() {

        }
        fun onDismissRequested()
        fun onViewAttached(view: View)
        fun onViewClick(view: View)
        fun onVoiceButtonPress()
        fun onSendButtonPress()
        fun onAudioWaveDetached(audioWaveView: AudioWaveView)
        fun onStickerSelected(smile: String)
        fun onReplyClosed()
        fun getGifLayout(): GifLinearLayout
        fun onGifLongPress(gif: GifItem)
        fun onBackPressed()
        fun onAttachmentsRequested()
        fun onAttachmentsClosed()

        fun openNativeFiles()

        fun arrowUpClick()

        fun arrowDownClick()

        fun onAttachClick()

        fun onMediaSelected(selectedItems: List<ImageVideoTransferModel>)

        fun onGifLayoutOpen()

        fun onDeleteVoiceClick()

        fun onSmilesClick()

        fun onCameraClick()

        fun onMenuClosed()

        fun onAudioWaveAttached(audioWaveView: AudioWaveView?)
        fun onGifLayoutChanged(isVisible: Boolean) {
        }

    }
}
