/*
 * Draws one voice-message bubble in a conversation list: a square control slot on the left, a
 * waveform, a duration label and the message time. updateItem binds a message and styles the
 * bubble for its direction. It then hands the waveform and label to the shared voiceController
 * when that message is the one it has loaded, and calls addProgressModelIfNeeded to choose which
 * control the slot shows. During a transfer the view registers itself with FileTransferProgress,
 * which calls onProgressChanged. Click listeners route taps to the delegate while in selected
 * mode, and otherwise to playback, download, upload or cancelling.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConversationsCache
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.transfer.TransferManager
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.io.File
import java.io.IOException

/**
 * Either a constructor argument of false builds the child views and fixes the bubble size here, or
 * the caller must supply the views, because onLayout and onMeasure dereference audioWaveView and
 * tvMessageDuration with !!.
 */
class VoiceItem(context: Context, createViews: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {
    /**
     * A missing Resources object falls back to 0 padding instead of throwing.
     */
    private val iconsLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val iconsTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    private val audioWaveLeftPadding: Int = 10.dipToPxInt()
    private val audioWaveRightPadding: Int = 10.dipToPxInt()
    private val audioWaveHeight: Int = 24.dipToPxInt()
    private var audioWaveView: AudioWaveView? = null
    private var tvMessageDuration: TextView? = null
    /**
     * Goes false after the first play tap on this view instance. Later taps pick the icon from the
     * controller's paused state instead.
     */
    private var isFirst = true
    /**
     * Only the default value can be read in init, so the background chosen there is the incoming
     * one. updateItem later sets the background from the bound message's direction.
     */
    var isIncoming: Boolean = true

    init {
        if (!createViews) {
            // The bubble height is fixed, and onMeasure reports exactly baseItemWidth by
            // baseItemHeight.
            baseItemHeight = 63.dipToPxInt()
            baseItemWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
            voiceIconsBackground = if (isIncoming) R.drawable.circle_voice_icons_bg else R.drawable.circle_voice_icons_bg_out
            isVoiceItem = true
            createView()
        }
    }

    /**
     * Waveform bars are 2dp wide with 1dp gaps and a 2dp minimum height, so silent stretches still
     * show a visible bar.
     */
    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.id = R.id.voice_audio_wave_view
        audioWaveView?.setExpansionAnimated(false)
        audioWaveView?.setChunkSpacing(1.dipToPxInt())
        audioWaveView?.setChunkWidth(2.dipToPxInt())
        audioWaveView?.setMinChunkHeight(2.dipToPxInt())
        addView(audioWaveView)
    }

    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context)
        tvMessageDuration?.id = R.id.voice_tv_message
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
        tvMessageDuration?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        addView(tvMessageDuration)
    }

    private fun createView() {
        createTvMessageDuration()
        createAudioWaveView()
    }

    /**
     * Needs message to be set already, which updateItem does just before calling this. Without it
     * the !! dereferences throw.
     */
    private fun initAudioWaveView() {
        audioWaveView!!.setExpansionAnimated(false)
        audioWaveView!!.setChunkWidth(UiHelper.dpToPxInt(2))
        // Raw waveform bytes are optional. Without them the view keeps whatever data it already
        // had.
        if (message!!.byteData != null) {
            audioWaveView!!.setRawData(message!!.byteData!!)
        }
        audioWaveView!!.onProgressListener = object : OnProgressListener {
            override fun onStart(f: Float) {}

            override fun onStop(f: Float, userAction: Boolean) {}

            // Dragging the waveform seeks the shared player to the waveform's current progress for
            // this message's file and id.
            override fun onProgress(f: Float) {
                voiceController.seekPlayback(message!!.filePath, message!!.msgId, audioWaveView,audioWaveView!!.progress.toInt())
            }
        }
        // Resets the wave to the start for a recycled view. Then, if the controller's current path
        // equals this message id, the controller's progress and duration views are pointed back at
        // this item so the live playback shows here.
        audioWaveView!!.setProgress(0f)
        val controller = voiceController
        val mediaFilePath = controller.currentPath
        val msgId = message!!.msgId!!
        // currentPath holds a message id, not a file path: the play handler stores message.msgId
        // through setCurrentPath.
        if (mediaFilePath == msgId) {
            controller.setProgressView(audioWaveView)
            controller.setTextView(tvMessageDuration, false)
        }
    }

    /**
     * Listeners are rebuilt on every bind, so they capture the current position, baseView and
     * message. A long press on the bubble or the waveform both open the delegate's long-click
     * handling.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        this.setOnClickListener { delegate?.bubbleClick(position, baseView, message) }
        this.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        audioWaveView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        playMediaButton.setOnClickListener {
            // The checks run in order. Selected mode turns the tap into a selection toggle.
            // Notifications being disabled makes the tap do nothing. Then the channel membership
            // check runs.
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            if (!ZangiConversationManager.isNotificationEnabled) {
                return@setOnClickListener
            }
            var isSensitiveChannel = false
            var channelStatus: Int? = null
            // The !! means a message with a null chat throws here.
            val conversation = ConversationsCache.getConversationByJid(message.chat!!)
            if (conversation != null && conversation.isSensitiveChannel) {
                isSensitiveChannel = true
                channelStatus = conversation.zangiGroup?.channel?.userStatus
            }
            // Non-members of a sensitive channel cannot play its voice messages
            if (isSensitiveChannel && channelStatus != null && channelStatus == UserStatus.NO_MEMBER.ordinal) {
                return@setOnClickListener
            }

            try {
                // On the first tap the pause icon appears straight away. After that, a paused
                // controller gets the pause icon because the tap resumes it, and a playing one
                // gets the play icon because the tap pauses it.
                if (isFirst) {
                    isFirst = false
                    playMediaButton.setImageResource(getVoicePauseDrawableId(message.isIncoming))
                } else {
                    if (voiceController.isPaused) {
                        playMediaButton.setImageResource(getVoicePauseDrawableId(message.isIncoming))
                    } else {
                        playMediaButton.setImageResource(getVoicePlayDrawableId(message.isIncoming))
                    }
                }

                val controller = voiceController
                // The duration label is attached before playback starts, so the controller can
                // update the time shown in this bubble.
                controller.setTextView(tvMessageDuration, false)
                if (message.isIncoming) {
                    // Incoming files go through File to get an absolute path. Outgoing ones pass
                    // the stored path unchanged.
                    val file = File(message.filePath)
                    controller.playFile(file.absolutePath, message.msgId, audioWaveView)
                } else {
                    val filrPath = message.filePath
                    controller.playFile(filrPath, message.msgId, audioWaveView)
                }
                controller.setCurrentPath(message.msgId)
            } catch (e: IOException) {
                e.printStackTrace()
                playMediaButton.setImageResource(getVoicePlayDrawableId(message.isIncoming))
            }
        }

        mReloadMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                // Direction decides the retry action: incoming messages are downloaded again,
                // outgoing ones are uploaded again.
                if (message.isIncoming) {
                    downloadMessage(message)
                } else {
                    uploadMessage(message)
                }
            }
        }

        mCancelMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                TransferManager.getInstance().cancelTransfer(null)
                // Only a message the messaging service reports as sent is marked transferFailed,
                // persisted and shown as failed. Otherwise the view state is left as it was.
                if (ZangiEngine.getInstance().messagingService.isMessageSent(message)) {
                    message.transferStatus = MessageTransferStatus.transferFailed
                    ZangiEngine.getInstance().messageStore.update(message)
                    showFailedState(message, this@VoiceItem)
                }
            }
        }
    }

    /**
     * The reload, cancel, progress and play controls share one square from (iconsLeftPadding,
     * iconsTopPadding) with side iconsWidthHeight. Visibility decides which one appears. The names
     * right, bottom, l and t here hold that square's left, top, right and bottom.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var left = left
        var top = top
        var right = iconsLeftPadding
        var bottom = iconsTopPadding
        var l = iconsLeftPadding + iconsWidthHeight
        var t = iconsTopPadding + iconsWidthHeight
        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(right, bottom, l, t)
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(right, bottom, l, t)
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.layout(right, bottom, l, t)
        }
        if (mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.layout(right, bottom, l, t)
        }

        // The waveform starts after the control square plus its own padding. For example, a 12px
        // padding, a 40px square and a 10px gap put it at x = 62. It runs to 10dp short of the
        // bubble's right edge and sits at a fixed 19dp from the top.
        left = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        top = 19.dipToPxInt()
        right = baseItemWidth - audioWaveRightPadding
        bottom = (top + audioWaveHeight)
        audioWaveView!!.layout(left, top, right, bottom)

        left = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The duration label is placed against the date. With height 189, date height 30,
        // timeBottomPadding 6 and 1dp = 3px, it spans 144 to 180 while the date spans 153 to 183,
        // so the label ends 1dp above the date's bottom.
        top = height - messageDate.measuredHeight - timeBottomPadding - 1.dipToPxInt() - timeBottomPadding
        right = left + tvMessageDuration!!.measuredWidth
        bottom = top + messageDate.measuredHeight + timeBottomPadding

        tvMessageDuration!!.layout(left, top, right, bottom)

        // The date is right-aligned. chanelStatusMargin leaves extra room on its left beyond its
        // measured width.
        left = baseItemWidth - messageDate.measuredWidth - timeRightPadding - chanelStatusMargin
        top = height - messageDate.measuredHeight - timeBottomPadding
        right = baseItemWidth - timeRightPadding
        bottom = height - timeBottomPadding
        messageDate.layout(left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only visible controls are measured, and each one is measured to exactly the square size
        // used in onLayout.
        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        measureChild(audioWaveView!!, widthMeasureSpec, heightMeasureSpec)
        audioWaveView?.measure(widthMeasureSpec, audioWaveHeight)
        // The label width comes from the sample text "00:02" rather than the real duration.
        // Durations with more or wider digits can be clipped.
        tvMessageDuration?.measure(MeasureSpec.makeMeasureSpec(getTextWidth("00:02", tvMessageDuration!!.paint), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getTextHeight(tvMessageDuration!!.text.toString(), tvMessageDuration!!.paint), MeasureSpec.EXACTLY))
        // AT_MOST caps the date width at its text width plus the drawable and status margins. Its
        // height is exact.
        messageDate.measure(
                MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        // The parent's size constraints are ignored: the bubble always reports its fixed base
        // size.
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Transfer callbacks can come from any thread, so the UI update is posted through the
     * navigator. Only progress below 1 updates the bar. Completion is handled when
     * addProgressModelIfNeeded runs on the next bind.
     */
    override fun onProgressChanged(progress: Double) {
        BaseZangiFragment.getNavigator().runOnUi {
            if (progress < 1) {
                updateMediaProgress(message!!, progress, this@VoiceItem)
            }
        }

    }

    /**
     * The order matters. The message and flags are stored first, because initAudioWaveView and
     * addProgressModelIfNeeded read message.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean, baseView: ConversationItemView) {
        isChannelConversation = message.isChannel
        this.message = message
        this.isLastMessage = isLastMessage
        if (message.isIncoming) {
            voiceIconsBackground = R.drawable.circle_voice_icons_bg
            // Incoming bubbles get no drawable gap next to the time. Outgoing ones get a
            // dimension-based gap, which onMeasure adds to the date width.
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_download)
            audioWaveView?.setWaveFisrtColor(resources.getColor(R.color.conversation_incomming_wave_fisrt_color))
            audioWaveView?.setWaveColor(resources.getColor(R.color.conversation_incomming_wave_color_color))
            cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)
            tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.incommoing_message_time_color))
        } else {
            voiceIconsBackground = R.drawable.circle_voice_icons_bg_out
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_upload)
            audioWaveView?.setWaveFisrtColor(resources.getColor(R.color.conversation_outgoing_wave_fisrt_color))
            audioWaveView?.setWaveColor(resources.getColor(R.color.conversation_outgoing_wave_color_color))
            cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel_out)
            tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.out_going_message_time_color))
        }
        mPlayMediaButton?.background = ContextCompat.getDrawable(context, voiceIconsBackground)
        conversationAdapterHelper.applyItemAlpha(message, baseView)
        // The duration text is taken from message.msg.
        UiUtils.setVoiceDuration(message.msg, tvMessageDuration)
        initAudioWaveView()
        addProgressModelIfNeeded()
        // During an active call, or while media routing is paused, the play button is disabled and
        // dimmed to 40% alpha. Listeners are attached in both cases, so the bubble keeps its click
        // and long-click handling.
        if (!CallSession.hasActiveCall()&&!ZangiEngine.getInstance().zangiMediaRoutingService.isPaused) {
            playMediaButton.isEnabled=true
            playMediaButton.alpha=1f
            makeClickListeners(position, baseView, message)
        } else {
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
            makeClickListeners(position, baseView, message)
        }
    }

    fun getVoicePauseDrawableId(isIn: Boolean): Int {
        return if (isIn) R.drawable.ic_voice_pause else R.drawable.ic_voice_pause_out
    }

    fun getVoicePlayDrawableId(isIn: Boolean): Int {
        return if (isIn) R.drawable.ic_voice_play else R.drawable.ic_voice_play_out
    }

    /**
     * Chooses the control slot state. Sending or downloading shows the progress bar, failed shows
     * reload, and anything else shows play, with the pause icon only when the controller is
     * playing this message.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) return

        val fileTransferStatus = message!!.transferStatus

        if (message!!.isMessageTransferStatusFaild) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (mReloadMediaButton != null) mReloadMediaButton!!.visibility = View.GONE
        }

        // A null navigator returns before any progress registration, because progress callbacks
        // rely on it to reach the UI thread.
        if (fileTransferStatus == MessageTransferStatus.transferSending || fileTransferStatus == MessageTransferStatus.transferDownloading) {
            if (BaseZangiFragment.getNavigator() == null) return
            showMediaProgress(message!!, this)
            val progress = FileTransferProgress
            // The view is registered under the message id. The current percent is then read and
            // applied at once, so a rebound item shows the progress reached so far instead of
            // waiting for the next callback.
            progress.addProgressModel(message!!.msgId, this)
            val percent = progress.getProgress(message!!.msgId)
            updateMediaProgress(message!!, percent, this)
        } else if (message!!.isMessageTransferStatusFaild) {
            showFailedState(message!!, this)
        } else {
            playMediaButton.visibility = View.VISIBLE
            val controller = voiceController

            // The pause icon needs both conditions: this message is the controller's current one
            // and the state is IN_PLAY. A paused or different message shows play.
            if (controller.currentPath == message!!.msgId && controller.playState == VoiceMessagePlayer.RecorderState.IN_PLAY) {
                playMediaButton.setImageResource(getVoicePauseDrawableId(message?.isIncoming == true))
            } else {
                playMediaButton.setImageResource(getVoicePlayDrawableId(message?.isIncoming == true))
            }

            hideMediaProgress(message!!, this)
        }
    }
}
