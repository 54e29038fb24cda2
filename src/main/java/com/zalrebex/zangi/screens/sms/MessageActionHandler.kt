/*
 * Receives ConversationAdapter callbacks and turns each one into calls on the owning
 * SmsConversationScreen: it scrolls to replies, opens media and YouTube dialogs, pins messages,
 * enters edit mode and reports input and scroll state. The work that leaves the main thread goes
 * through helper runnables that hold this handler and reach the screen via outer.
 * LoadMessageRunnable and PinMessageTask run in the background. OpenGalleryRunnable runs after a
 * post delay, and YoutubePlayerCallback runs when the dialog is dismissed.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.YoutubeVideoDialog
import com.zalrebex.zangi.screens.ZangiConversationManager
import kotlin.jvm.internal.Ref

internal class MessageActionHandler(val outer: SmsConversationScreen) : ConversationAdapter.ConversationCallbacks {

    override fun setPinnedMessage(message: ZangiMessage?) {
        if (message == null) return
        outer.getConversationScreen2()?.getPinnedView()?.messageTextView?.text =
            outer.getMessageText(message)
    }

    override fun setEnabled(b: Boolean?) {
        // The adapter must pass a non-null flag, because the assertion throws otherwise.
        outer.getConversationScreen2()?.showTransparentLayerOnBackground(b!!)
    }

    override fun onMessageInfoRequested(zangiMessage: ZangiMessage) {
        // The emoji processing is skipped when the fragment is not attached to its activity.
        if (outer.isAdded) {
            outer.processMessageEmojis(zangiMessage)
        }
    }

    override fun closeInputPanel() {
        outer.getBottomSheet()?.keyboardIsOpen = false
        outer.hideKeyboard2(outer.getBottomSheet()?.messageInput)
        outer.getBottomSheet()?.backToFirstState()
    }

    /**
     * The reply target is scrolled to directly when it is already in the adapter's list. Otherwise
     * a new thread loads up to 300 messages around it into ref, and UpdateMessageViewRunnable then
     * swaps them in and scrolls on the UI thread.
     */
    override fun onReplyClick(l: Long) {
        val ref = Ref.ObjectRef<List<ZangiMessage>?>()
        ref.element = outer.adapter?.getMessages()
        // This is true when the list is null or lacks the id, so a null adapter also triggers the
        // load.
        if (ref.element?.any { it.id == l } != true) {
            Thread(LoadMessageRunnable(this, ref, l)).start()
        } else {
            outer.setLastDateMillis(l)
            outer.scrollToMessage(l)
        }
    }

    override fun isEnabled(): Boolean = ZangiConversationManager.isNotificationEnabled

    override fun hideEmptyState() {
        outer.refreshMessageList()
    }

    override fun onUnreadMarkerRemoved() {
        outer.getConversationScreen2()?.getInfoNewMessage()?.visibility = View.GONE
    }

    override fun showEmptyState(show: Boolean) {
        outer.stateFlag = show
    }

    override fun onVoiceMessagesUpdated() {
        if (BaseScreen.getRecordService().getPlayState() == VoiceMessagePlayer.RecorderState.IN_PLAY) {
            BaseScreen.getRecordService().stopPlayback()
        }
    }

    override fun showScrollToBottom(infoClickListener: View.OnClickListener) {
        outer.getConversationScreen2()?.getInfoNewMessage()?.setOnClickListener(infoClickListener)
        outer.getConversationScreen2()?.getInfoNewMessage()?.visibility = View.VISIBLE
    }

    override fun getScrollToBottomView(): TextView? {
        return outer.getConversationScreen2()?.getMInfoNewMessage()
    }

    override fun playYoutubeVideo(message: ZangiMessage?) {
        if (message == null || message.msg.isNullOrEmpty()) return
        // In a sensitive channel, a user whose status is NO_MEMBER gets no playback.
        if (outer.getConversation2()?.isSensitiveChannel == true &&
            outer.getConversation2()?.zangiGroup?.channel?.userStatus == UserStatus.NO_MEMBER.ordinal
        ) return
        val formattedTitle = outer.formatTitle(message.msg!!)
        val youtubePlayerFragment = YoutubeVideoDialog.newInstance(YoutubePlayerCallback(this), formattedTitle)
        // Selection mode stays on while the dialog is open and is turned off by
        // YoutubePlayerCallback.onDismissed.
        outer.setSelectionMode(true)
        outer.getFragmentManager()?.beginTransaction()?.apply {
            add(youtubePlayerFragment, "YoutubePlayerFragment")
            commit()
        }
    }

    override fun selectMessage(message: ZangiMessage?) {
        if (message == null) return

        // Building and sending the pin message runs off the main thread.
        runOnBackgroundThread(PinMessageTask(this, message))
    }

    override fun onAvatarClick(message: ZangiMessage) {
        outer.openContactInfo(message)
    }

    override fun isSelectionActive(): Boolean = outer.keyboardOpen

    override fun pinMessage(pin: Boolean, zangiMessage: ZangiMessage) {
        outer.setReplyMessage(pin, zangiMessage)
    }

    override fun prepareOpen() {
        if (BaseScreen.getRecordService().getPlayState() == VoiceMessagePlayer.RecorderState.IN_PLAY) {
            outer.getBottomSheet()?.backToFirstState()
        }
    }

    override fun isUserScrolling(): Boolean {
        val group = outer.getConversation2()?.zangiGroup
        // The result is true when the conversation, its group or the member list is missing. For
        // channels the answer comes from isStateReadyBridge. For other chats it is true only when
        // the member list contains a ChatMember built from the username with the OWNER role.
        return outer.getConversation2() == null || group == null || group.actualMembers == null ||
                (if (outer.getConversation2()?.isChannel == true) outer.isStateReadyBridge()
                else group.actualMembers?.contains(ChatMember(outer.username, MemberRole.OWNER)) == true)
    }

    override fun onConversationEmptied() {
        outer.getConversationScreen2()?.getScrollButton()?.visibility = View.GONE
    }

    override fun onMediaClick(view: View, message: ZangiMessage, currentMsgId: String) {
        // This is the same sensitive-channel guard used for YouTube playback. An early return here
        // also leaves any voice playback running.
        if (outer.getConversation2()?.isSensitiveChannel == true &&
            outer.getConversation2()?.zangiGroup?.channel?.userStatus == UserStatus.NO_MEMBER.ordinal
        ) return
        outer.hideKeyboard2(outer.getBottomSheet()?.messageInput)
        outer.getBottomSheet()?.messageInput?.clearFocus()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val curTime = System.currentTimeMillis()
            // Taps that come within one second of the last activity time are ignored. For example,
            // a last activity at 10000 ms and a tap at 10600 ms gives 600, which is below 1000, so
            // nothing opens.
            if (curTime - outer.getLastActivityTime() < 1000) {
                return
            }

            outer.setLastMessageTime(curTime)
            val activity = outer.getActivity()
            if (activity != null) {
                var delay: Long = 0
                // When the input has focus, the keyboard is hidden first and the gallery opens 100
                // ms later. Otherwise it opens on the next post.
                if (outer.isInputFocused()) {
                    outer.hideKeyboard2(view)
                    delay = 100
                }
                view.postDelayed(
                    OpenGalleryRunnable(activity, this, view, currentMsgId, message),
                    delay
                )
            }
        } else {
            // On API levels up to JELLY_BEAN_MR2 the gallery is a separate activity, keyed by chat
            // JID and message id, and started with request code 500.
            val conJid = message.chat
            val mId = message.msgId
            val mIntent = Intent(outer.getActivity(), ApplicationGalleryBrowser::class.java)
            mIntent.putExtra("message_jid", conJid)
            mIntent.putExtra("message_id", mId)
            mIntent.putExtra("reverse_order", false)
            outer.startActivityForResult(mIntent, 500)
        }
        // Any voice message that is playing is stopped once the media opens.
        if (BaseScreen.getRecordService().getPlayState() == VoiceMessagePlayer.RecorderState.IN_PLAY) {
            BaseScreen.getRecordService().stopPlayback()
        }
    }

    override fun onMessageChanged(message: ZangiMessage) {
        // Editing a message replaces any pending reply or forward, so both are cleared before the
        // edited message is set.
        if (outer.getBottomSheet()?.mReplyMessage != null) {
            outer.getBottomSheet()?.mReplyMessage = null
        }
        if (ZangiConversationManager.pendingForwardMessage != null) {
            ZangiConversationManager.pendingForwardMessage = null
        }

        outer.getBottomSheet()?.editedMessage = message

        prepareOpen()
        outer.getBottomSheet()?.messageInput?.requestFocus()
        // The cursor goes to the end of the current input text, or to 0 when the input or text is
        // missing.
        outer.getBottomSheet()?.messageInput?.setSelection(outer.getBottomSheet()?.messageInput?.text?.length ?: 0)
        val isGroup = if (outer.getConversation2()?.isGroup == true) 1 else 0

        // The presence change carries the edit-mode flag and the group flag as 1 or 0.
        outer.getCoreService()?.onPresenceChanged(
            outer.getBottomSheet()?.isEditMode == true, outer.getConversation2()
                ?.conversationJid, isGroup
        )
    }

    override fun isInputPanelOpen(): Boolean {
        val sheet = outer.getBottomSheet()
        // The panel counts as open when the keyboard flag is set. Otherwise it counts as open only
        // if the smiles view is visible.
        return if (sheet == null || !sheet.keyboardIsOpen) {
            outer.getBottomSheet()?.chatSmilesView?.visibility == View.VISIBLE
        } else {
            true
        }
    }
}
