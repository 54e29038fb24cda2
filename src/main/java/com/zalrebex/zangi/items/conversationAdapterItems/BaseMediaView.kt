package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import com.zalrebex.zangi.utils.SimpleTextView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseZangiFragment

/**
 * Base of the file and voice bubbles: the round icon at the start of the bubble, which is one of
 * the file-type status icon, play, reload (download/upload again), or cancel with the transfer
 * progress ring around it. Each icon view is created on first use; the m-prefixed fields stay
 * null until then.
 */
abstract class BaseMediaView(context: Context) : BaseItem(context) {
    val iconsWidthHeight: Int = dipToPxInt(44)
    var voiceIconsBackground: Int = R.drawable.circle_voice_icons_bg
    var isVoiceItem = false

    var mImageStatus: ImageView? = null
    var mPlayMediaButton: ImageView? = null
    var mReloadMediaButton: ImageView? = null
    var mCancelMediaButton: ImageView? = null
    var mMediaProgressBar: CircularProgressBar? = null

    val voiceController: VoiceMessagePlayer
        get() = getVoicePlayer()

    val imageStatus: ImageView
        get() {
            if (mImageStatus == null) mImageStatus = createIcon()
            return mImageStatus!!
        }

    val playMediaButton: ImageView
        get() {
            if (mPlayMediaButton == null) mPlayMediaButton = createIcon()
            return mPlayMediaButton!!
        }

    val reloadMediaButton: ImageView
        get() {
            if (mReloadMediaButton == null) mReloadMediaButton = createIcon()
            return mReloadMediaButton!!
        }

    val cancelMediaButton: ImageView
        get() {
            if (mCancelMediaButton == null) mCancelMediaButton = createIcon()
            return mCancelMediaButton!!
        }

    val mediaProgressBar: CircularProgressBar
        get() {
            if (mMediaProgressBar == null) {
                val progressBar = CircularProgressBar(context)
                progressBar.setId(R.id.circular_progress_bar)
                progressBar.setColor(ContextCompat.getColor(context, if (message?.isIncoming == true) R.color.app_main_color else R.color.color_white))
                progressBar.setThickness(dipToPxInt(2))
                progressBar.visibility = View.GONE
                addView(progressBar)
                mMediaProgressBar = progressBar
            }
            return mMediaProgressBar!!
        }

    /** Shows the icon set of the bound message's transfer state and follows its progress. */
    abstract fun addProgressModelIfNeeded()

    fun downloadMessage(message: ZangiMessage) {
        // Acts only on failed transfers and does nothing otherwise. The retry request is sent
        // before the status changes to downloading.
        if (message.isMessageTransferStatusFaild) {
            if (NotificationHelper.getInstance().getNetworkService().isConnected) {
                FileTransferManager.downloadFile(message)
                this.message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                addProgressModelIfNeeded()
            } else {
                BaseZangiFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    fun uploadMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild) {
            if (NotificationHelper.getInstance().getNetworkService().isConnected) {
                // The status changes before addProgressModelIfNeeded, so that call takes the
                // sending branch and registers the listener before the resend starts.
                this.message?.changeTransferStatus(MessageTransferStatus.transferSending)
                addProgressModelIfNeeded()
                NotificationHelper.getInstance().getMessagingService().resendMessage(message)
            } else {
                BaseZangiFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    private fun createIcon(): ImageView {
        val icon = ImageView(context)
        icon.scaleType = ImageView.ScaleType.CENTER
        icon.visibility = View.GONE
        addView(icon)
        return icon
    }

    /**
     * The bubble's transfer states. Each shows one icon set and hides the others, then lays the
     * bubble out again.
     */
    companion object {
        private val style = Style()

        @JvmStatic
        fun getVoicePlayer(): VoiceMessagePlayer = ZangiEngine.getInstance().getAudioRecorder() as VoiceMessagePlayer

        @JvmStatic
        fun getStyle(): Style = style

        /** Sending or downloading: the cancel icon inside the progress ring. */
        @JvmStatic
        fun showMediaProgress(message: ZangiMessage, view: BaseMediaView) {
            view.mImageStatus?.visibility = View.GONE
            view.mPlayMediaButton?.visibility = View.GONE
            view.mReloadMediaButton?.visibility = View.GONE
            view.cancelMediaButton.visibility = View.VISIBLE
            view.mediaProgressBar.visibility = View.VISIBLE
            view.requestLayout()
        }

        /** progress is a fraction, 1.0 being the whole file; the ring never shows less than 5%. */
        @JvmStatic
        fun updateMediaProgress(message: ZangiMessage, progress: Double, view: BaseMediaView) {
            if (view.message?.msgId != message.msgId) return
            view.mediaProgressBar.setProgress(Math.max(5.0, 100 * progress).toFloat())
        }

        /** A failed transfer offers the reload icon in place of cancel and progress. */
        @JvmStatic
        fun showFailedState(message: ZangiMessage, view: BaseMediaView) {
            view.mMediaProgressBar?.stopAnimation()
            view.mMediaProgressBar?.visibility = View.GONE
            view.mCancelMediaButton?.visibility = View.GONE
            view.mPlayMediaButton?.visibility = View.GONE
            view.reloadMediaButton.visibility = View.VISIBLE
            view.requestLayout()
        }

        /** The transfer is over: cancel and progress go away. */
        @JvmStatic
        fun hideMediaProgress(message: ZangiMessage, view: BaseMediaView) {
            view.mMediaProgressBar?.stopAnimation()
            view.mMediaProgressBar?.visibility = View.GONE
            view.mCancelMediaButton?.visibility = View.GONE
            view.requestLayout()
        }
    }

    /**
     * The text look shared by media bubbles and the voice recording preview.
     */
    class Style {
        fun applyTimeTextStyle(textView: TextView, isIncoming: Boolean) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            textView.setTextColor(ContextCompat.getColor(textView.context, if (isIncoming) R.color.incommoing_message_time_color else R.color.out_going_message_time_color))
        }

        fun applyTimeTextStyle(textView: SimpleTextView, isIncoming: Boolean) {
            textView.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, textView.resources.displayMetrics).toInt()
            textView.textColor = ContextCompat.getColor(textView.context, if (isIncoming) R.color.incommoing_message_time_color else R.color.out_going_message_time_color)
        }
    }
}
