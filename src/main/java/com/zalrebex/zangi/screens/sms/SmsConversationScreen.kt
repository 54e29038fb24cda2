package com.zalrebex.zangi.screens.sms

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api.Refreshable
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.model.sms.ChannelAccessType
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.ProgressDialogUtils

class SmsConversationScreen {

    /**
     * Receives the outcome of an action that either went through or did not.
     */
    interface BooleanCallback {
        fun onResult(result: Boolean)
    }

    /**
     * Receives the channel status map and hands it to the main thread, where the screen, its
     * dialogs and the conversation are updated.
     */
    private class ChannelStatusListener(private val screen: SmsConversationScreen, private val dialog: AlertDialog?, private val text: String, private val checkInitial: Boolean) : (Map<String?, Any?>?) -> Unit {
        override operator fun invoke(map: Map<String?, Any?>?) {
            onChannelStatusReceived(map)
        }

        fun onChannelStatusReceived(map: Map<String?, Any?>?) {
            // Posted to the main handler because the runnable dismisses dialogs and refreshes
            // views.
            MainApplication.getMainHandler().post(ChannelStatusRunnable(this, map))
        }

        private class ChannelStatusRunnable(
            private val listener: ChannelStatusListener,
            private val map: Map<String?, Any?>?
        ) : Runnable
        {
            override fun run() {
                val isSensitiveContent = listener.screen.getConversation2()?.zangiGroup?.channel?.isSensitiveContent
                // The progress dialog stays up for channels with isSensitiveContent equal to 1;
                // every other channel, including one with no value, has it dismissed first.
                if (isSensitiveContent == null || isSensitiveContent != 1) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                val error = map?.get("error")
                // The error arrives as an enum ordinal. A missing error or NONE's ordinal counts
                // as no error.
                if (error != null && error != ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal) {
                    ChannelErrorHandler.instance.handleChannelError(
                        listener.screen.context,
                        error
                    )
                } else if (map?.get("status") != 0) {
                    val isSensitiveContent = listener.screen.getConversation2()?.zangiGroup?.channel?.isSensitiveContent
                    // Sensitive channels close their dialog only once the status succeeds, and are
                    // marked as shown.
                    if (isSensitiveContent != null && isSensitiveContent == 1) {
                        listener.screen.setDialogShown(true)
                        listener.dialog?.dismiss()
                    }
                    // The subscription message is shown only for paid channels, and only when text
                    // is non-empty.
                    if (listener.text.isNotEmpty() && listener.screen.getConversation2()?.zangiGroup?.channel?.channelAccessType == ChannelAccessType.PAID) {
                        listener.screen.handleAction(R.string.channel_subscription_success_message)
                    }
                    // The initialized flag is set before refreshing, so later callbacks take the
                    // else branch.
                    if (listener.checkInitial && !listener.screen.getIsInitialized()) {
                        listener.screen.setIsInitialized(true)
                        listener.screen.getConversation2()?.let { listener.screen.refreshConversationBridge(it) }
                        listener.screen.onNoMembers()
                    } else {
                        listener.screen.getConversation2()?.let {
                            listener.screen.refreshConversationBridge(
                                it
                            )
                        }
                        val conversation2 = listener.screen.getConversation2()
                        // Requests the first page: 30 messages starting at offset 0.
                        ChannelRoomManager.sendGetPaginationMessages(conversation2?.conversationId, 30, 0L)
                    }
                }
            }
        }

    }

    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class NoOpCallback : Refreshable {
        override fun refresh() {

        }
    }

    private class NoOpListener : Refreshable {
        override fun refresh() {

        }
    }

    private object BackgroundTaskRunnable : Runnable {
        override fun run() {
            LinkPreviewManager.reloadAll()
        }
    }

    /**
     * As value goes from 0 to 0.5, the view slides by up to a quarter of offset and fades out.
     * Example: offset 200 at value 0.5 gives translationX 50 and alpha 0.
     */
    private class TranslationAnimationListener(private val offset: Int, private val screen: SmsConversationScreen) :
        ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            val value = animator.animatedValue as Float
            screen.getConversationScreen2()?.let {
                // offset / 2 is integer division, so an offset of 201 gives 100.
                it.translationX = offset / 2 * value
                it.alpha = 1.0f - value * 2
            }
        }
    }

    private class ScrollToSearchResultRunnable(private val conversationScreen: ConversationScreen, private val screen: SmsConversationScreen, private val messageId: Long) : Runnable {
        override fun run() {
            // The adapter must be set when this runs; the !! throws otherwise.
            val position: Int = screen.getAdapter()?.findPositionById(messageId)!!
            conversationScreen.recyclerView.scrollToPosition(position)
            screen.getConversationScreen2()?.searchMsgProgressLayout?.visibility = View.GONE
        }
    }
}
