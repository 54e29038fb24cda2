/*
 * Draws one file or audio attachment bubble in a conversation list: an icon or play, reload or
 * cancel button on the left, the file name or a playback seek bar beside it, a size line below,
 * and the message time at the bottom right. updateItem binds a ZangiMessage by storing it,
 * choosing paddings and icons by direction and file type, calling addProgressModelIfNeeded to sync
 * transfer state, and then installing click listeners. The shared voice player from BaseMediaView
 * decides whether this message counts as playing. The seek bar is created only when the seekBar
 * getter is first read. onMeasure and onLayout place the children at fixed offsets inside
 * baseItemWidth by baseItemHeight.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConversationsCache
import com.zalrebex.zangi.core.services.impl.StoragePaths.FileStorageHelper
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Implements FileTransferManagerProgressModel so that FileTransferProgress can push progress for
 * the bound message into onProgressChanged. When isVoIPLog is true, no child views are created
 * here and the base size is not set.
 */
class FileItem(context: Context, isVoIPLog: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {

    private var docFileName: TextView? = null
    private var fileSize: TextView? = null
    private var mSeekBar: SeekBar? = null
    /**
     * Both icon paddings fall back to 0 when resources is null. They fix the top-left corner of
     * the square that every left-hand button shares.
     */
    private val iconsLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val iconsTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    /**
     * Gap between the icon column and the name, seek bar and size column, plus the right margin of
     * that column.
     */
    private val fileNamesAndSeekBarLeftPadding: Int = dipToPxInt(10)
    private val fileNamesAndSeekBarRightPadding: Int = dipToPxInt(10)
    private val fileSizeTopPadding: Int = dipToPxInt(1)
    /**
     * Looked up again on every updateItem from message.chat. The click listeners read it when the
     * click happens, to block non-members of a sensitive channel.
     */
    private var conversation: Conversation? = null
    /**
     * Shared by the reload and cancel listeners, so a click on either one within 400 ms of a click
     * on the other is also dropped. The starting value of 0 lets the first click through.
     */
    private var mLastClickTime: Long? = 0

    init {
        if (!isVoIPLog) {
            // onMeasure always reports exactly 250 by 63 dp, whatever the parent's specs are.
            baseItemHeight = dipToPxInt(63)
            baseItemWidth = dipToPxInt(250)
            // Only the name and size views are built here. The seek bar is created lazily through
            // the seekBar getter.
            createView()
        }
    }

    private fun createView() {
        createDocFileName()
        createFileSize()
    }

    /**
     * The name starts GONE; updateItem and addProgressModelIfNeeded decide later whether it shows.
     * setTextAppearance(int) exists only from API 23, and it runs before the explicit color and
     * size so those values win.
     */
    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.id = R.id.file_doc_file_name

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            docFileName?.setTextAppearance(R.style.MediumStyleWithoutParams)
        }
        docFileName?.isSingleLine = true
        docFileName?.gravity = Gravity.CENTER_VERTICAL
        docFileName?.ellipsize = TextUtils.TruncateAt.END
        docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat() ?: 0f)
        docFileName?.visibility = View.GONE
        addView(docFileName)
    }

    private fun createFileSize() {
        fileSize = TextView(context)
        fileSize?.id = R.id.file_audio_file_name
        fileSize?.isSingleLine = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Forces left-to-right text direction so the size string keeps its order in
            // right-to-left locales.
            fileSize?.textDirection = View.TEXT_DIRECTION_LTR
        }
        fileSize?.gravity = Gravity.CENTER_VERTICAL
        fileSize?.ellipsize = TextUtils.TruncateAt.END
        // This reads message as it is at construction. setFileSize sets the color again on each
        // bind whenever it writes non-empty text.
        if (message?.isIncoming == true) {
            fileSize?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        } else {
            fileSize?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        fileSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_file_size)?.toFloat() ?: 0f)
        addView(fileSize)
    }

    /**
     * The range is 0 to 100, the same progress value that SeekBarListener passes to seekPlayback.
     * Zero padding lets the track fill the bounds that onLayout gives it.
     */
    private fun createSeekBar() {
        mSeekBar = SeekBar(context)
        mSeekBar?.id = R.id.file_seek_bar
        mSeekBar?.setPadding(0, 0, 0, 0)
        mSeekBar?.max = 100
        mSeekBar?.progress = 0
        mSeekBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_progressbar)
        mSeekBar?.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        mSeekBar?.thumbOffset = 0
        addView(mSeekBar)
    }

    /**
     * Works in two stages. The first sets which button and which of name or seek bar show, based
     * on the failed state and playback. The second syncs transfer progress. For example, a message
     * in transferDownloading shows the progress UI, registers this view under its msgId and
     * applies the current progress at once, so a rebound view does not wait for the next callback.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) {
            return
        }
        val transferStatus = message!!.transferStatus
        if (message!!.isMessageTransferStatusFaild) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            mReloadMediaButton?.visibility = View.GONE

            // While this message is playing, the pause icon shows, the name is hidden and the seek
            // bar shows. The seek bar is created through the getter if it does not exist yet.
            if (fileIsVoiceAndPlaying(message!!)) {
                playMediaButton.setImageBitmap(DrawableCache.getInstance().musicPauseBitmap)
                docFileName?.visibility = View.GONE
                seekBar.visibility = VISIBLE
            } else {
                playMediaButton.setImageBitmap(DrawableCache.getInstance().musicPlayBitmap)
                docFileName?.visibility = View.VISIBLE
                mSeekBar?.visibility = View.GONE
            }

            // During an active call the play button is disabled and dimmed to 40% opacity.
            if (CallSession.hasActiveCall()) {
                playMediaButton.isEnabled = false
                playMediaButton.alpha = 0.4f
            } else {
                playMediaButton.isEnabled = true
                playMediaButton.alpha = 1f
            }
        }
        // Failed messages take the failed branch here as well, so showFailedState runs after the
        // reload button has been made visible above.
        if (transferStatus == MessageTransferStatus.transferSending || transferStatus == MessageTransferStatus.transferDownloading) {
            BaseMediaView.showMediaProgress(message!!, this)
            FileTransferProgress.addProgressModel(message!!.msgId, this)
            val progress: Double = FileTransferProgress.getProgress(message!!.msgId)
            BaseMediaView.updateMediaProgress(message!!, progress, this)
        } else if (message!!.isMessageTransferStatusFaild) {
            BaseMediaView.showFailedState(message!!, this)
        } else {
            hideMediaProgress(message!!, this)
        }
    }

    /**
     * getCurrentPath is compared with msgId, the same value passed as the second argument of
     * playFile, so it is the id and not a file path that matches. Both conditions must hold: a
     * paused or stopped player for this message returns false.
     */
    private fun fileIsVoiceAndPlaying(message: ZangiMessage): Boolean {
        return (BaseMediaView.getVoicePlayer().getCurrentPath() == message.msgId
                && BaseMediaView.getVoicePlayer().getPlayState() === VoiceMessagePlayer.RecorderState.IN_PLAY)
    }

    /**
     * Creates and adds the seek bar on first read, so callers always get a non-null view. Code
     * that uses mSeekBar directly skips the creation.
     */
    private val seekBar: SeekBar
        get() {
            if (mSeekBar == null) {
                createSeekBar()
            }

            return mSeekBar!!
        }

    /**
     * Runs on every bind and replaces all listeners, so each closure captures the position and
     * message of the latest bind. In selection mode, taps on any part go to
     * itemsOnClickFunctionality instead of their normal action.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        this.setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }

        // Returning true consumes the long click so no plain click follows it.
        this.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        // The type icon opens message.filePath as stored. The name listener below builds its path
        // from the files directory instead.
        mImageStatus?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                // Non-members of a sensitive channel may not open its files
                if (conversation != null && conversation!!.isSensitiveChannel) {
                    val state = conversation?.zangiGroup?.channel?.userStatus
                    if (state != null && state == UserStatus.NO_MEMBER.ordinal) {
                        return@setOnClickListener
                    }
                }
                val path = message.filePath
                val fileType = message.zangiFileInfo?.fileType
                FileUtils.openFile(path, fileType, mActivity)
            }
        }

        mImageStatus?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        // Incoming messages are downloaded again and outgoing ones uploaded again.
        mReloadMediaButton?.setOnClickListener {
            // Ignores clicks within 400 ms of the previous one
            if (((SystemClock.elapsedRealtime() - mLastClickTime!!) < 400)) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else if (message.isIncoming) {
                downloadMessage(message)
            } else {
                uploadMessage(message)
            }
        }
        docFileName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                if (conversation != null && conversation!!.isSensitiveChannel) {
                    val state = conversation?.zangiGroup?.channel?.userStatus
                    if (state != null && state == UserStatus.NO_MEMBER.ordinal) {
                        return@setOnClickListener
                    }
                }

                // The path is the files directory plus fileName, with no extension added. This
                // differs from the audio path the play button builds.
                val path = FileStorageHelper.getFilesDirPath() + message.zangiFileInfo!!.fileName
                val fileType = message.zangiFileInfo?.fileType
                FileUtils.openFile(path, fileType, mActivity)

            }
        }
        docFileName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        // Attached only when the seek bar already exists. The play button attaches its own
        // listener after the getter creates the bar.
        mSeekBar?.setOnSeekBarChangeListener(SeekBarListener(message))

        mPlayMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                try {
                    if (conversation != null && conversation!!.isSensitiveChannel) {
                        val state = conversation?.zangiGroup?.channel?.userStatus
                        if (state != null && state == UserStatus.NO_MEMBER.ordinal) {
                            return@setOnClickListener
                        }
                    }
                    // The first try is files directory + fileName + "." + fileType, for example a
                    // directory ending in "/files/" with "voice" and "m4a" gives
                    // "/files/voice.m4a". If that file is missing it falls back to
                    // message.filePath, and it returns without playing when that path is empty or
                    // also missing.
                    var audioPath: String = FileStorageHelper.getFilesDirPath() + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo?.fileType
                    if (!File(audioPath).exists()) {
                        audioPath = message.filePath ?: throw NullPointerException()
                        if (audioPath.isEmpty()) {
                            return@setOnClickListener
                        } else if (!File(audioPath).exists()) {
                            return@setOnClickListener
                        }
                    }

                    // The icon is set before playFile. An idle player means playback is about to
                    // start, so the pause icon and seek bar are shown.
                    if (BaseMediaView.getVoicePlayer().getPlayState() !== VoiceMessagePlayer.RecorderState.IN_PLAY) {
                        playMediaButton.setImageBitmap(DrawableCache.getInstance().musicPauseBitmap)
                        docFileName?.visibility = VISIBLE
                        mSeekBar?.visibility = VISIBLE
                    } else {
                        playMediaButton.setImageBitmap(DrawableCache.getInstance().musicPlayBitmap)
                        docFileName?.visibility = VISIBLE
                        mSeekBar?.visibility = GONE
                    }
                    // Uses the seekBar getter, so playFile always receives a non-null seek bar
                    // even if none was created yet.
                    seekBar.setOnSeekBarChangeListener(SeekBarListener(message))
                    // The player receives the seek bar so it can move the bar as playback
                    // advances. msgId is what fileIsVoiceAndPlaying later matches against.
                    BaseMediaView.getVoicePlayer().playFile(audioPath, message.msgId, seekBar)

                } catch (e: IOException) {
                    Logger.error("dddddddddd", e.toString())
                    playMediaButton.setImageBitmap(DrawableCache.getInstance().musicPlayBitmap)
                    docFileName?.visibility = VISIBLE
                    mSeekBar?.visibility = GONE
                }
            }
        }
        // Uses the same 400 ms guard and shared timestamp as the reload button. The message is
        // marked transferFailed and persisted only when the messaging service's isMessageSent
        // returns true; then the failed state is shown.
        mCancelMediaButton?.setOnClickListener {
            if ((SystemClock.elapsedRealtime() - mLastClickTime!!) < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else if (NotificationHelper.getInstance().getMessagingService().isMessageSent(message)) {
                message.transferStatus = MessageTransferStatus.transferFailed
                NotificationHelper.getInstance().getStorageService().updateMessage(message)
                BaseMediaView.showFailedState(message, this)
            }
        }
    }

    /**
     * All left-hand buttons share one square, from iconsLeftPadding, iconsTopPadding to
     * iconsWidthHeight further on each axis, so visibility decides which one shows. The type icon
     * is laid out only when none of the cancel, play or reload buttons is visible.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var childLeft = iconsLeftPadding
        var childTop = iconsTopPadding + 0
        var childRight = childLeft + iconsWidthHeight
        var childBottom = childTop + iconsWidthHeight

        if (mCancelMediaButton?.visibility != VISIBLE) {
            if (mPlayMediaButton?.visibility != VISIBLE) {
                if (mReloadMediaButton?.visibility != VISIBLE) {
                    mImageStatus?.layout(childLeft, childTop, childRight, childBottom)
                }
            }
        }

        mReloadMediaButton?.layout(childLeft, childTop, childRight, childBottom)
        mCancelMediaButton?.layout(childLeft, childTop, childRight, childBottom)
        mMediaProgressBar?.layout(childLeft, childTop, childRight, childBottom)
        mPlayMediaButton?.layout(childLeft, childTop, childRight, childBottom)

        if (mSeekBar != null && mSeekBar?.visibility == visibility) {
            // The seek bar starts 16 dp below the icon's top and ends 8 dp above the icon's
            // bottom, which centres it against the button.
            childLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
            childTop += dipToPxInt(16)
            childRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            childBottom -= dipToPxInt(8)

            mSeekBar?.layout(childLeft, childTop, childRight, childBottom)
        } else {
            // The name row starts at the icon's top, and its height is the measured text height
            // plus 4 dp.
            childLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
            childTop = iconsTopPadding + 0
            childRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            childBottom = childTop + docFileName!!.measuredHeight + dipToPxInt(4)

            docFileName?.layout(childLeft, childTop, childRight, childBottom)
        }
        // The size line sits 1 dp below whichever of seek bar or name was placed last. It shares
        // their left edge and right margin.
        childLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
        childTop = childBottom + fileSizeTopPadding
        childRight = baseItemWidth - fileNamesAndSeekBarRightPadding
        childBottom = childTop + iconsWidthHeight + iconsTopPadding + 0

        fileSize?.layout(childLeft, childTop, childRight, childBottom)

        // The date is aligned to the bottom-right of the item using baseItemWidth and not the
        // view's width. Its right edge is set by timeRightPadding and its left edge is pulled
        // further in by chanelStatusMargin.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding - chanelStatusMargin, height - messageDate.measuredHeight - timeBottomPadding, baseItemWidth - timeRightPadding, height - timeBottomPadding)
    }

    /**
     * Each icon view is measured as an exact iconsWidthHeight square, and only when it is visible.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mImageStatus?.visibility == VISIBLE) {
            mImageStatus?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mReloadMediaButton?.visibility == VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton?.visibility == VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar?.visibility == VISIBLE) {
            mediaProgressBar.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mPlayMediaButton?.visibility == VISIBLE) {
            playMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mSeekBar != null && mSeekBar?.visibility == VISIBLE) {
            measureChild(seekBar, widthMeasureSpec, heightMeasureSpec)
        }
        if (docFileName != null) {
            // Name width is baseItemWidth minus the icon, its left padding and both column
            // paddings. For example, 750 - 120 - 30 - (30 + 30) gives 570 px.
            val docFileNameWidthSpec = MeasureSpec.makeMeasureSpec(baseItemWidth - iconsWidthHeight - iconsLeftPadding - (fileNamesAndSeekBarLeftPadding + fileNamesAndSeekBarRightPadding), MeasureSpec.EXACTLY)
            val docFileNameText: String = docFileName!!.text.toString()
            val txtPaint: TextPaint = docFileName!!.paint
            val textHeight = getTextHeight(docFileNameText, txtPaint)

            docFileName!!.measure(docFileNameWidthSpec, MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY))

        }
        if (fileSize != null) {
            val fileSizeText = fileSize!!.text.toString()
            val txtPaint: TextPaint = fileSize!!.paint
            // The size view is measured exactly to its text width and height, so ellipsizing only
            // happens if the layout bounds are narrower.
            val fileSizeWidth = MeasureSpec.makeMeasureSpec(getTextWidth(fileSizeText, txtPaint), MeasureSpec.EXACTLY)
            val fileSizeFirstText: String = fileSize!!.text.toString()
            val fileSizePaint: TextPaint = fileSize!!.paint

            fileSize!!.measure(fileSizeWidth, MeasureSpec.makeMeasureSpec(getTextHeight(fileSizeFirstText, fileSizePaint), MeasureSpec.EXACTLY))
        }

        // The date may be at most its text width plus the drawable padding and the channel margin
        // wide. Its height is exactly the text height.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        // The parent's measure specs are ignored, so the bubble is always the fixed base size.
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }


    /**
     * Called by FileTransferProgress for the registered msgId and posted to the UI thread through
     * runOnUi. Only values below 1 are applied here.
     */
    override fun onProgressChanged(progress: Double) {
        BaseZangiFragment.getNavigator().runOnUi(Runnable {
            if (progress < 1) {
                BaseMediaView.updateMediaProgress(message!!, progress, this)
            }
        })

    }

    /**
     * Seeks only when the user lifts the finger. It passes message.filePath, msgId and the final 0
     * to 100 position to the voice player.
     */
    class SeekBarListener(private val message: ZangiMessage) : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            BaseMediaView.getVoicePlayer().seekPlayback(message.filePath, message.msgId, seekBar, seekBar.progress)
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
    }

    fun getDocFileName(): TextView? {
        return docFileName
    }

    fun getFileSize(): TextView? {
        return fileSize
    }

    /**
     * Both setters only swap the field. The new view is not added as a child, and the old one
     * stays in the hierarchy.
     */
    fun setDocFileName(docFileName: TextView?) {
        this.docFileName = docFileName
    }

    fun setFileSize(fileSize: TextView?) {
        this.fileSize = fileSize
    }

    /**
     * Order matters here. message is assigned before addProgressModelIfNeeded, which reads it. The
     * file size is set before the listeners are attached, and conversation is read only later,
     * when a click happens.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, lastMessage: Boolean, baseView: ConversationItemView, highlight: String?) {
        isChannelConversation = message.isChannel
        this.message = message
        isLastMessage = lastMessage
        this.messageDate.setText(getDate(message))
        conversationAdapterHelper.applyItemAlpha(message, baseView)

        mImageStatus?.visibility = View.GONE
        mPlayMediaButton?.visibility = View.GONE
        mImageStatus?.visibility = GONE
        addProgressModelIfNeeded()

        // Throws NullPointerException when the message has no chat.
        conversation = ConversationsCache.getConversationByJid(message.chat ?: throw NullPointerException())

        // Incoming messages and channel posts use the incoming date padding and no drawable gap.
        // Outgoing non-channel messages leave room for a drawable to the right of the time.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.background = DrawableCache.getInstance().downloadMusicDrawable
        } else {
            if (isChannelConversation) {
                timeRightDrawableLeftPadding = 0
                timeRightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            } else {
                timeRightDrawableLeftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
                timeRightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            }
            mReloadMediaButton?.background = DrawableCache.getInstance().uploadMusicDrawable
        }

        mCancelMediaButton?.background = DrawableCache.getInstance().cancelMusicDrawable
        // fileType maps to an extension type. AUDIO gets the play button; every other type gets a
        // type icon from setFileTypeIcon and no play button.
        val fileType: FileExtensionType? = FileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
        when (fileType) {
            FileExtensionType.AUDIO -> {
                // Resets the seek bar to 0 when the voice player's getPlaybackStatus finds this
                // message.
                if (BaseMediaView.getVoicePlayer().getPlaybackStatus(message.msgId) != -1) {
                    mSeekBar?.progress = 0
                }
                // A failed audio message keeps the play button hidden, leaving the reload button
                // set by addProgressModelIfNeeded.
                if (!message.isMessageTransferStatusFaild) {
                    playMediaButton.visibility = VISIBLE
                }
                mImageStatus?.visibility = View.GONE
            }
            else -> {
                UiUtils.setFileTypeIcon(MainApplication.getMainContext(), imageStatus, fileType)
                mPlayMediaButton?.visibility = View.GONE
            }
        }

        // Both branches show the name. Only the seek bar depends on whether this message is
        // playing.
        if (fileIsVoiceAndPlaying(message)) {
            docFileName?.visibility = VISIBLE
            mSeekBar?.visibility = VISIBLE
        } else {
            docFileName?.visibility = VISIBLE
            mSeekBar?.visibility = GONE
        }

        setFileSize(fileType, message)
        makeClickListeners(position, baseView, message)
        // The message text is used as the display name, falling back to the file info's name when
        // it is empty. Null becomes an empty string.
        var fileName = message.msg
        if (TextUtils.isEmpty(fileName) && message.zangiFileInfo != null) {
            fileName = message.zangiFileInfo?.fileName
        }

        docFileName?.text = fileName ?: ""
        if (message.isIncoming) {
            docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        } else {
            docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        // Runs after the plain text is set and applies the highlight to the same fileName.
        UiHelper.setHighlightedText(docFileName, fileName, highlight, TextView.BufferType.SPANNABLE)
    }

    /**
     * For UNKNOWN types the text is the uppercased extension, a comma and the readable size. An
     * empty extension gives the size alone, and a null extension gives an empty string. An empty
     * result leaves the view's current text in place.
     */
    private fun setFileSize(fileType: FileExtensionType?, message: ZangiMessage) {
        var fileSizeText: String
        if (fileType === FileExtensionType.UNKNOWN) {
            fileSizeText = if (message.zangiFileInfo?.fileType != null) {
                if (message.zangiFileInfo?.fileType?.length != 0) {
                    message.zangiFileInfo?.fileType?.uppercase(Locale.getDefault()) + ", " + FileUtils.humanReadableSize(message.zangiFileInfo?.fileSize
                            ?: throw NullPointerException(), false)
                } else {
                    FileUtils.humanReadableSize(message.zangiFileInfo?.fileSize ?: throw NullPointerException(), false)
                }
            } else ""
        } else {
            // For known types, the file info's size is used when non-zero and message.fileSize
            // otherwise. A null file info or null size throws.
            fileSizeText = if (message.zangiFileInfo!!.fileSize!! != 0L) {
                FileUtils.humanReadableSize(message.zangiFileInfo!!.fileSize!!, false)
            } else {
                FileUtils.humanReadableSize(message.fileSize, false)
            }
        }

        if (fileSizeText != "") {
            if (message != null && message.isIncoming) {
                fileSize?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
            } else {
                fileSize?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            }
            fileSize?.text = fileSizeText
        }
    }


}
