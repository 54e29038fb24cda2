/*
 * Lays out and paints one message row of a conversation list as a custom ViewGroup: an optional
 * date header, an optional sender name, an optional reply preview and one content child picked by
 * message type, drawn over a bubble with a shadow, a tail, an avatar and a forward or error icon.
 * updateItem must run first. It picks or creates the content child, keeps it in baseItem and
 * chooses the drawables and the top padding. onMeasure then adds up heights from that child.
 * onLayout works out the rectangles for the bubble, tail, shadow and icons and stores them in
 * fields, which onDraw and onTouchEvent read later. Clicks from the children and from the icons
 * painted on the canvas all go to the delegate. While attached, the row listens for message-status
 * and date notifications.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.callui.LinkClickListener
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.calc.LockedCache
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.MessageSelection
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.utils.ContactAvatarHolder
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.utils.TimeFormatter
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent

/**
 * The row is its own ConversationItemCallbacks. Each content child gets this row as its callback,
 * and every callback is passed unchanged to the delegate given to the constructor.
 */
@SuppressLint("ViewConstructor")
class ConversationItemView(context: Context, activity: Activity, isRtl: Boolean,
                                    mConversationAdapterHelper: ConversationAdapterHelper?, delegate: ConversationItemCallbacks) :
        ViewGroup(context),
        ConversationItemCallbacks {
    // baseItem
    private var baseItem: BaseItem? = null
    /**
     * Each kind of content child is created the first time it is needed, added as a child and
     * kept. Rebinding a recycled row reuses that instance, and baseItem points at the one the
     * current message uses.
     */
    private var contactItem: ContactItem? = null
    private var textItem: TextItem? = null
    private var linkItem: LinkItem? = null
    var imageItem: ImageItem? = null
    private var fileItem: FileItem? = null
    private var voiceItem: VoiceItem? = null
    private var locationItem: LocationItem? = null
    private var stickerItem: StickerItem? = null
    var videoItem: VideoItem? = null
    // baseItem

    var calculationObj: LockedCache? = null
    /**
     * Created on demand by getSelectionManager. While it is still null, isInSelectedMode returns
     * false without creating it.
     */
    var mSelectionManager: MessageSelection? = null

    /**
     * Receives every click forwarded by this row and by its content children, as well as
     * link-preview results from loadLinkInfo.
     */
    private val delegate: ConversationItemCallbacks = delegate
    /**
     * Set by updateItem. When true, the row draws the tail and, for incoming group messages, the
     * avatar, and onMeasure and onDraw use different bottom spacing.
     */
    var isLastMessage = false

    private val cloudViewLeftPadding: Int = dipToPxInt(7)
    private val cloudViewRightPadding: Int = dipToPxInt(7)
    private val groupTextTopPadding: Int = dipToPxInt(7)
    /**
     * The tail's top is placed this far above the bubble's bottom edge, so the 7dp tail overlaps
     * the bubble by 2dp.
     */
    private var smallBubbleBottomPadding: Int = dipToPxInt(2)
    private val contactNameLeftPadding: Int = dipToPxInt(8)
    private val contactNameTopPadding: Int = dipToPxInt(7)
    private val contactNameBottomPadding: Int = dipToPxInt(0)
    /**
     * Rectangle for the shadow nine-patch. It is zeroed for stickers without a reply, so an empty
     * shadow is drawn there.
     */
    private var shadowLeft = 0
    private var shadowTop = 0
    private var shadowRight = 0
    private var shadowBottom = 0
    /**
     * Set in updateItem and read by onLayout to choose between the incoming and outgoing layout
     * paths.
     */
    private var isOutgoing = false
    private var isSmallBubbleVisible = false
    /**
     * Reset to false on every bind. Only the image and video creators turn it back on.
     */
    private var showForwardIcon = false
    /**
     * The vertical band painted with bgPaint in onDraw. onTouchEvent uses the same band as its hit
     * area, so it holds whatever the last draw stored.
     */
    private var _top: Int = 0
    private var _bottom: Int = 0
    /**
     * Bounds of the bubble drawable. They are computed in the layout methods and, for stickers,
     * shrunk to a small box around the time label.
     */
    private var messagesContainerLeft = 0
    private var messagesContainerTop = 0
    private var messagesContainerRight = 0
    private var messagesContainerBottom = 0
    private var smallBubbleLeft = 0
    private var smallBubbleTop = 0
    private var smallBubbleRight = 0
    private var smallBubbleBottom = 0
    /**
     * Bounds shared by the forward icon and the error icon. They are computed only when
     * showForwardIcon is true.
     */
    private var forwardDrawableLeft = 0
    private var forwardDrawableRight = 0
    private var forwardDrawableTop = 0
    private var forwardDrawableBottom = 0
    /**
     * Serves both as the layout rectangle for the sender name and as its tap target in
     * onTouchEvent. It is allocated once and then reused.
     */
    private var contactNameFrame: Rect? = null

    /**
     * Created through the sectionNameByDate getter. Measure, layout and draw look at it only while
     * it is VISIBLE.
     */
    var mSectionNameByDate: TextView? = null
    private var mActivity: Activity? = null

    private var mConversationAdapterHelper: ConversationAdapterHelper? = null

    var message: ZangiMessage? = null

    /**
     * updateItem sets this to 0 for chats that are not groups and for channels, which removes the
     * avatar column from the incoming layout.
     */
    private var avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)

    /**
     * Width of the sender-name text plus 8dp padding on each side. It is handed to the text, link
     * and sticker items so their bubble can grow to fit the name.
     */
    private var contactNameWith = 0
    private var contactNameHeight = 0

    /**
     * Side length of the square tail drawable.
     */
    private val smallBubbleWidthHeight: Int = dipToPxInt(7)
    /**
     * In channels, holds the name view's text before updateItem replaces it. It is then passed to
     * the date label as the message owner's name.
     */
    private var contactNameString: String? = null

    /**
     * Loads the sender's avatar, draws it at bounds set during layout and answers hit tests for
     * taps.
     */
    private var avatar: ContactAvatarHolder = ContactAvatarHolder()

    /**
     * Starts from the current conversation and is overwritten on every bind from
     * message.isChannel.
     */
    var isChannelConversation = ZangiConversationManager.getCurrentConversation()?.isChannel ?: false

    /**
     * 6dp when the message direction differs from the previous message in the adapter's list,
     * otherwise 0. This separates runs of incoming and outgoing messages.
     */
    private var thisTopPadding = 0

    private val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Colour of the background band. Setting it repaints the row straight away.
     */
    var bgColor: Int
        get() = bgPaint.color
        set(color) {
            bgPaint.color = color
            invalidate()
        }

    /**
     * A colour int of 0 is fully transparent ARGB, so by default the band paints nothing visible.
     */
    init {
        bgColor = 0
        mActivity = activity
        this.mConversationAdapterHelper = mConversationAdapterHelper
    }

    companion object {
        private val none = "NONE"
        private val faild = "faild"
    }

    /**
     * Called on every attach, and onDetachedFromWindow removes the observers. The status observer
     * compares against the row's message at the moment the notification arrives, so after a rebind
     * only the new message is updated.
     */
    private fun addObservers() {
        // The payload is read as a map with the keys msgId, status and seen. Any other payload
        // type is ignored, and a missing status or seen key leaves that field unchanged.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED) { o ->
            if (o is HashMap<*, *>) {
                val obj = o as Map<*, *>
                if (obj["msgId"] == message?.msgId) {
                    if (obj["status"] != null) {
                        val status = MessageStatus.fromInt(obj["status"] as Int)
                        message?.setStatus(status)
                    }
                    if (obj["seen"] != null) {
                        message?.isSeen = obj["seen"] as Boolean
                    }
                }
            }
        }
        // Recomputes the date header text whenever the date notification fires.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_DATE_IN_CONVERSATION) { o -> updateDate() }
    }

    /**
     * Shows, reuses or hides the reply preview. It is built once with the width passed in; later
     * binds only change its layout width and make it visible again. updateItem calls this before
     * choosing the new content child, so the width passed in is the measured width of the child
     * from the previous bind.
     */
    private fun configureReplyView(message: ZangiMessage, textItemWith: Int) {
        if (message.replyMessage != null) {
            var replyView = mReplyView
            if (replyView == null) {
                // The reply view needs the adapter helper's spanned cache, so the helper must not
                // be null whenever a message has a reply.
                replyView = ReplyedView(context, message.replyMessage?.imageUrl, textItemWith, this.mConversationAdapterHelper?.spannedCache!!)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replyView.elevation = 2f
                }
                mReplyView = replyView
                addView(mReplyView)
            } else {
                val layoutParams: ViewGroup.LayoutParams? = replyView.layoutParams
                layoutParams?.width = textItemWith
                mReplyView?.layoutParams = layoutParams
                replyView = mReplyView
                replyView?.visibility = View.VISIBLE
            }
            // When parseEmojisResult returns true for the replied-to text, the container, the
            // inner box and the vertical line all take the taller smile dimensions. Otherwise the
            // view and the box get a fixed 34dp and the line its normal dimension.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage?.msg, StringBuilder())) {
                mReplyView?.layoutParams?.let {
                    it.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }
                mReplyView?.titleAndMessageContainer?.layoutParams?.let {
                    it.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }
                mReplyView?.replyStartVerticalLine?.layoutParams?.let {
                    it.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
                }
            } else {
                mReplyView?.layoutParams?.let {
                    it.height = dipToPxInt(34)
                }
                mReplyView?.titleAndMessageContainer?.layoutParams?.let {
                    it.height = dipToPxInt(34)
                }
                mReplyView?.replyStartVerticalLine?.layoutParams?.let {
                    it.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
                }
            }
            replyView?.configureView(message)
            // The listener is set again on every bind so the click reports the current reply view.
            mReplyView?.setOnClickListener {
                delegate.onReplyViewClick(mReplyView)
            }

        } else if (mReplyView != null) {
            mReplyView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Follows the pattern used by every create method: build the child once, wire the delegate and
     * activity, raise it with elevation 2 where the API allows, add it as a child, then rebind it
     * and make it the current baseItem. The helper is force-unwrapped, so it must not be null.
     */
    private fun createContactItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (contactItem == null) {
            contactItem = ContactItem(context, false)
            contactItem?.delegate = delegate
            contactItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contactItem?.elevation = 2f
            }
            addView(contactItem)
        }
        contactItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = contactItem
    }

    /**
     * Builds a single-line, bold, ellipsized name label that uses the app's main colour. It is
     * reached only through the contactName getter.
     */
    private fun createContactName() {
        mContactName = NameTextView(context)
        mContactName?.id = R.id.file_row_contact_name
        mContactName?.ellipsize = TextUtils.TruncateAt.END
        mContactName?.setSingleLine(true)
        mContactName?.text = ""
        mContactName?.includeFontPadding = false
        mContactName?.typeface = Typeface.DEFAULT_BOLD
        mContactName?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        mContactName?.isChannelConversation = isChannelConversation
        mContactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        mContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.conversation_bubble_contact_name_text_size))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContactName?.elevation = 2f
        }
        addView(mContactName)
    }

    private var mContactName: NameTextView? = null

    /**
     * Creates the name view on first access. This means rows whose chats never need a sender name
     * do not get one.
     */
    val contactName: NameTextView
        get() {
            if (mContactName == null) {
                createContactName()
            }
            return mContactName!!
        }

    /**
     * Same create-once-then-rebind flow. The file item is also tagged with the message id on every
     * bind.
     */
    private fun createFileItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (fileItem == null) {
            fileItem = FileItem(context, false)
            fileItem?.delegate = delegate
            fileItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fileItem?.elevation = 2f
            }
            addView(fileItem)
        }
        fileItem?.tag = message.msgId
        fileItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey)
        baseItem = fileItem
    }

    /**
     * Only GIFs use ImageItem; other images go to createVideoImageItem. The forward icon is
     * enabled once the status is past pending and turned off again in sensitive channels.
     */
    private fun createImageItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (message.isGif) {
            if (imageItem == null) {
                imageItem = ImageItem(context, false)
                imageItem?.delegate = delegate
                imageItem?.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageItem?.elevation = 2f
                }
                addView(imageItem)
            }
            if (message.status > MessageStatus.pending) {
                showForwardIcon = true
            }
            if (ZangiConversationManager.getCurrentConversation() != null && ZangiConversationManager.getCurrentConversation()!!.isSensitiveChannel) {
                showForwardIcon = false
            }
            // The link click listener is force-unwrapped here, so
            // setLinkMovementMethodClickListener must be called before a GIF is bound.
            imageItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this,
                    searchKey, mLinkMovementMethodClickListener!!)
            baseItem = imageItem
        } else {
            createVideoImageItem(message, position, isLastMessage, searchKey)
        }
    }

    /**
     * isLinkItem decides between a link-preview bubble and a plain text bubble. Both receive the
     * contactNameWith value computed earlier in updateItem, so the bubble can grow to fit the
     * sender name. Only the text item receives the reply view.
     */
    private fun createTextItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (isLinkItem(message)) {
            if (linkItem == null) {
                linkItem = LinkItem(context, false)
                linkItem?.delegate = delegate
                linkItem?.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    linkItem?.elevation = 2f
                }
                addView(linkItem)
            }
            linkItem?.contactNameWith = contactNameWith
            linkItem?.updateItem(message, position, mConversationAdapterHelper!!, this, mLinkMovementMethodClickListener)
            baseItem = linkItem
        } else {
            if (textItem == null) {
                textItem = TextItem(context, false)
                textItem?.delegate = delegate
                textItem?.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textItem?.elevation = 2f
                }
                addView(textItem)
            }
            textItem?.contactNameWith = contactNameWith
            textItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey,
                    mLinkMovementMethodClickListener, mReplyView)
            baseItem = textItem
        }
    }

    /**
     * Handles video and every non-GIF image. The forward icon is enabled from pending status
     * onwards and disabled in sensitive channels.
     */
    private fun createVideoImageItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (videoItem == null) {
            videoItem = VideoItem(context, false)
            videoItem?.delegate = delegate
            videoItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoItem?.elevation = 2f
            }
            addView(videoItem)
        }
        if (message.status >= MessageStatus.pending) {
            showForwardIcon = true
        }
        if (ZangiConversationManager.getCurrentConversation() != null && ZangiConversationManager.getCurrentConversation()!!.isSensitiveChannel) {
            showForwardIcon = false
        }
        videoItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey)
        baseItem = videoItem
    }

    /**
     * The incoming flag is set only when the voice item is first created. Later binds go through
     * updateItem with the message.
     */
    private fun createVoiceItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (voiceItem == null) {
            voiceItem = VoiceItem(context, false)
            voiceItem?.isIncoming = message.isIncoming
            voiceItem?.delegate = delegate
            voiceItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                voiceItem?.elevation = 2f
            }
            addView(voiceItem)
        }
        voiceItem?.tag = message.msgId
        voiceItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = voiceItem
    }

    private fun createLocationItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (locationItem == null) {
            locationItem = LocationItem(context, false)
            locationItem?.delegate = delegate
            locationItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locationItem?.elevation = 2f
            }
            addView(locationItem)
        }
        locationItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = locationItem
    }

    /**
     * Stickers get the row's RTL flag at creation; isRTL comes from the constructor and is never
     * null.
     */
    private fun createStickerItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (stickerItem == null) {
            stickerItem = StickerItem(context, false)
            stickerItem?.delegate = delegate
            stickerItem?.mActivity = mActivity
            stickerItem?.isRTL = isRTL!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stickerItem?.elevation = 2f
            }
            addView(stickerItem)
        }
        stickerItem?.contactNameWith = contactNameWith
        stickerItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = stickerItem
    }

    /**
     * Chosen per bind from DrawableCache. onDraw sets its bounds right before each draw.
     */
    private var messagesContainerDrawable: Drawable? = null

    private var smallBubbleDrawable: Drawable? = null

    /**
     * Set from the constructor and force-unwrapped by the layout code to mirror every horizontal
     * position.
     */
    private var isRTL: Boolean? = isRtl

    /**
     * 24dp forward icon drawn beside the bubble. The same bounds are used for the error icon.
     */
    private var forwardDrawable: BitmapDrawable? = BitmapDrawable(MainApplication.getMainContext().resources, DrawableCache.shareFromChatBitmap)
    private var forwardDrawableSize: Int = dipToPxInt(24)
    private var forwardDrawablePadding: Int = dipToPxInt(5)

    /**
     * Marker values stored in link-preview fields. loadLinkInfo writes NONE when the preview comes
     * back null. isLinkItem treats both markers like empty fields.
     */
    private val noneText: String = "NONE"
    private val faildText: String = "faild"
    /**
     * Nine-patch drawn under the bubble, covering its lower 20dp and extending 5dp below it.
     */
    private var shadow: Drawable? = ContextCompat.getDrawable(context, R.drawable.shadow_9)

    /**
     * True only when exactly one message is selected, it is a group message, it is outgoing, its
     * status is past pending and multi-select is on. For example, a single selected incoming group
     * message gives false.
     */
    private fun canShowInfo(messageList: MutableList<ZangiMessage>?, isMultiselected: Boolean): Boolean {
        if (messageList != null && messageList.size == 1) {
            val isOneGroupMessageSelected = messageList.size == 1 && messageList[0].isGroup
            if (isOneGroupMessageSelected && isMultiselected && !messageList[0].isIncoming && messageList[0].status > MessageStatus.pending) {
                return true
            }
        }
        return false
    }

    /**
     * Created on first use from the cached error bitmap.
     */
    private var _messageErrorIcon: BitmapDrawable? = null
    private val messageErrorIcon: BitmapDrawable
        get() {
            if (_messageErrorIcon == null) {
                _messageErrorIcon = BitmapDrawable(MainApplication.getMainContext().resources, DrawableCache.messageErrorBitmap)
            }
            return _messageErrorIcon!!
        }

    /**
     * Creates the selection manager lazily, using the group flag of the current conversation. Its
     * listener pushes the selection count and the visibility of the info and copy buttons to
     * ZangiConversationManager; the copy button is shown only while the listener reports media as
     * not available.
     */
    private fun getSelectionManager(): MessageSelection {
        if (mSelectionManager == null) {
            val isGroup = ZangiConversationManager.getCurrentConversation() != null && ZangiConversationManager.getCurrentConversation()!!.isGroup
            mSelectionManager = MessageSelection(isGroup)
            mSelectionManager?.listener = object : MessageSelection.SelectionListener {
                override fun onCountChanged(count: Int) {
                    ZangiConversationManager.setSelectionCount(count)
                    if (canShowInfo(mSelectionManager!!.messages, mSelectionManager!!.isMultiSelect)) {
                        ZangiConversationManager.setInfoButtonVisible(true)
                    } else {
                        ZangiConversationManager.setInfoButtonVisible(false)
                    }
                }

                override fun onMediaAvailabilityChanged(available: Boolean) {
                    ZangiConversationManager.setCopyButtonVisible(!available)
                }
            }
        }
        return mSelectionManager!!
    }

    /**
     * Positions incoming messages, which also covers channel posts. It fills the bubble, tail,
     * shadow, name-frame and forward rectangles that onDraw and onTouchEvent read, then lays out
     * the name, the reply and the content child from the top down.
     */
    private fun incomingMessagesViewOnLayout(thisWidth: Int) {
        // In LTR the bubble starts after the 7dp side padding, the avatar column and the 7dp tail,
        // pulled back 2dp so the tail overlaps it. With no avatar that is 7+7-2 = 12dp from the
        // left edge; RTL mirrors this from the right edge using the child's measured width.
        messagesContainerLeft = if (isRTL!!) {
            val paddingS = (baseItem?.measuredWidth ?: 0) + cloudViewRightPadding + avatarSize + smallBubbleWidthHeight - dipToPxInt(2)
            thisWidth - paddingS
        } else cloudViewLeftPadding + avatarSize + smallBubbleWidthHeight - dipToPxInt(2)
        // The top starts at the direction-change padding and moves down by the date header plus
        // 7dp above and below it.
        messagesContainerTop = thisTopPadding
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)

        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            messagesContainerTop += sectionNameByDate.measuredHeight + 2 * groupTextTopPadding
        }
        // The bubble's bottom grows with each optional part above the content child, while thisTop
        // tracks where the next part starts.
        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)
        var thisTop = messagesContainerTop
        val sectionX = messagesContainerLeft + contactNameLeftPadding

        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            messagesContainerBottom += mContactName!!.measuredHeight + contactNameTopPadding + contactNameBottomPadding

            if (contactNameFrame == null) {
                contactNameFrame = Rect()
            }
            if (contactNameFrame != null) {
                contactNameFrame?.left = sectionX
                contactNameFrame?.top = messagesContainerTop + contactNameTopPadding
                contactNameFrame?.right = sectionX + mContactName!!.measuredWidth
                contactNameFrame?.bottom = messagesContainerTop + mContactName!!.measuredHeight + dipToPxInt(7)
            }
            mContactName?.layout(contactNameFrame?.left ?: 0, contactNameFrame?.top ?: 0, contactNameFrame?.right ?: 0, contactNameFrame?.bottom ?: 0)
            thisTop += (mContactName!!.measuredHeight + contactNameTopPadding + contactNameBottomPadding)
        }
        // The reply sits 9dp below the name, or below the bubble top. The bubble grows by the
        // reply height plus the reply_container_top_padding dimension.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            messagesContainerBottom += (mReplyView!!.measuredHeight + MainApplication.getMainContext()
                    .resources.getDimension(R.dimen.reply_container_top_padding).toInt())
            val replyViewStartTop = thisTop + dipToPxInt(9)
            mReplyView?.layout(messagesContainerLeft, replyViewStartTop, messagesContainerLeft + mReplyView!!.measuredWidth, replyViewStartTop + mReplyView!!.measuredHeight)
            thisTop = replyViewStartTop + mReplyView!!.measuredHeight
        }

        // The tail hugs the bubble's outer bottom corner next to the avatar. The avatar is
        // bottom-aligned to the row; height is already the new row height while onLayout runs.
        if (isSmallBubbleVisible) {
            if (isRTL!!) {
                smallBubbleLeft = thisWidth - cloudViewRightPadding - avatarSize - smallBubbleWidthHeight
            } else {
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight + dipToPxInt(2)
            }

            val avatarLeft: Int
            avatarLeft = if (isRTL!!) {
                thisWidth - cloudViewRightPadding - avatarSize
            } else cloudViewLeftPadding
            avatar.setBounds(avatarLeft, height - avatarSize, avatarLeft + avatarSize, height - avatarSize + avatarSize)
            smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }
        // The child's rectangle is taken before the sticker branch below changes the container. A
        // sticker therefore keeps its full size while only the bubble shrinks.
        val frontLayoutLeft = messagesContainerLeft
        val frontLayoutRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)
        val frontLayoutTop = thisTop

        val frontLayoutBottom = frontLayoutTop + (baseItem?.measuredHeight ?: 0)

        // A sticker with no reply has no full bubble. The container shrinks to a box around the
        // time label, which is the label width plus 16dp wide and ends timeBottomPadding above the
        // old bottom. The shadow rectangle is zeroed.
        if (message?.messageType == MessageType.sticker && message?.replyMessage == null) {
            if (isRTL!!) {
                messagesContainerLeft = messagesContainerRight - baseItem!!.messageDate!!.measuredWidth - dipToPxInt(16)
            } else {
                messagesContainerRight = messagesContainerLeft + baseItem!!.messageDate!!.measuredWidth + dipToPxInt(16)
            }
            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate!!.measuredHeight - baseItem!!.timeBottomPadding
            messagesContainerBottom -= baseItem!!.timeBottomPadding
            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            shadowLeft = messagesContainerLeft
            shadowTop = messagesContainerBottom - dipToPxInt(20)
            shadowRight = messagesContainerRight - dipToPxInt(1)
            shadowBottom = messagesContainerBottom + dipToPxInt(5)
        }

        // The forward icon is centred vertically on the bubble and sits 5dp beyond its trailing
        // edge. For a bubble from 100 to 300px at density 2, centerY is 200 and the 48px icon
        // spans 176 to 224.
        if (showForwardIcon) {
            val centerY = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = centerY - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL!!) {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }
        // The child is laid out last, using the rectangle captured before the sticker adjustment.
        baseItem?.layout(frontLayoutLeft, frontLayoutTop, frontLayoutRight, frontLayoutBottom)
    }

    /**
     * Counts preview fields that hold a real value, meaning not empty and not NONE or faild. A
     * canonical URL counts only if a description or title was already counted; otherwise the
     * method returns false at once. A link bubble needs hasLink to be non-zero and at least two
     * counted fields. For example, title plus image gives 2 and returns true, while image alone
     * gives 1 and returns false.
     */
    private fun isLinkItem(message: ZangiMessage): Boolean {
        var length = 0
        if (!TextUtils.isEmpty(message.description) && message.description != noneText && message.description != faildText) {
            length++
        }
        if (!TextUtils.isEmpty(message.title) && message.title != noneText && message.title != faildText) {
            length++
        }
        if (!TextUtils.isEmpty(message.cannonicalUrl) && message.cannonicalUrl != noneText && message.cannonicalUrl != faildText) {
            if (length == 0) return false
            length++
        }
        if (!TextUtils.isEmpty(message.imageUrl) && message.imageUrl != noneText && message.imageUrl != faildText) length++

        return message.zangiMessageInfo != null && message.zangiMessageInfo!!.hasLink != 0 && length > 1
    }

    /**
     * Fetches a preview only when there is no image URL and either the description or the title is
     * empty, and only while the network service reports a connection. The spanned text is
     * force-unwrapped in that case. A NONE result fills imageUrl with a non-empty marker, so this
     * check fails on later binds and the fetch is not repeated.
     */
    internal fun loadLinkInfo(message: ZangiMessage, spanned: Spannable?, state: Int) {
        if (TextUtils.isEmpty(message.imageUrl) && (TextUtils.isEmpty(message.description) || TextUtils.isEmpty(message.title))) {
            val networkService = NotificationHelper.getInstance().networkService
            if (networkService.isConnected) {
                LinkPreviewManager.buildPreview(context, spanned!!.toString(), message.msgId, false, object : LinkPreviewCallback {
                    override fun onPre() {

                    }

                    // Copies each non-empty field from the result, using an empty string
                    // otherwise. A null result overwrites all four fields with NONE; otherwise the
                    // link is saved to storage. Either way the delegate is told to refresh, with
                    // state passed as the position.
                    override fun onPos(sourceContent: SourceContent, isNull: Boolean) {
                        var description = ""
                        var title = ""
                        var cannonicalUrl = ""
                        var mediaUrl = ""
                        if (!TextUtils.isEmpty(sourceContent.description)) {
                            description = sourceContent.description
                        }
                        if (!TextUtils.isEmpty(sourceContent.title)) {
                            title = sourceContent.title
                        }
                        if (!TextUtils.isEmpty(sourceContent.url)) {
                            cannonicalUrl = sourceContent.url
                        }
                        if (!TextUtils.isEmpty(sourceContent.image)) {
                            mediaUrl = sourceContent.image
                        }
                        message.description = description
                        message.title = title
                        message.cannonicalUrl = cannonicalUrl
                        message.imageUrl = mediaUrl
                        // A YouTube page plays in the app's player: LinkItem draws and handles its play button.
                        message.isYouTubeVideoUrl = Regex("^https?://([\\w-]+\\.)*(youtube\\.com|youtu\\.be)/").containsMatchIn(cannonicalUrl)
                        message.isVideoUrl = message.isYouTubeVideoUrl

                        if (isNull) {
                            message.description = noneText
                            message.title = noneText
                            message.cannonicalUrl = noneText
                            message.imageUrl = noneText
                        } else {
                            NotificationHelper.getInstance().getStorageService().saveMessageLink(MessageLink(message.msgId, message.chat, cannonicalUrl, title, description))
                        }
                        delegate.updateLinkItem(message, state)
                    }
                })
            }
        }
    }

    /**
     * True only for incoming messages whose transfer-failed flag is set and whose transferStatus
     * is neither transferFailed nor transferFaildByLowDataUsage. When true, onDraw paints the
     * error icon instead of the forward icon, and onTouchEvent does not forward.
     */
    private fun isShowFaildIcon(): Boolean {
        message?.let {
            if (it.isMessageTransferStatusFaild && it.isIncoming) {
                return (it.transferStatus != MessageTransferStatus.transferFailed &&
                        it.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage)
            }
        }
        return false
    }

    /**
     * Mirror of the incoming layout for outgoing messages outside channels. In LTR the bubble ends
     * 7dp plus the tail width from the right edge, with a 2dp overlap. At density 2 with a width
     * of 1080 and a child width of 600, the left edge is 1080-600-14-14+4 = 456.
     */
    private fun outgoingMessagesViewOnLayout(thisWidth: Int) {
        messagesContainerLeft = if (isRTL!!) {
            cloudViewLeftPadding + smallBubbleWidthHeight - dipToPxInt(2)
        } else thisWidth - (baseItem?.measuredWidth ?: 0) - cloudViewRightPadding - smallBubbleWidthHeight + dipToPxInt(2)
        messagesContainerTop = thisTopPadding
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)

        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            messagesContainerTop += sectionNameByDate.measuredHeight + 2 * groupTextTopPadding
        }
        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)

        var thisTop = messagesContainerTop

        // Here the reply starts reply_container_top_padding below the top and is laid out before
        // the name height is added. updateItem hides the name for outgoing rows, so the name
        // normally adds nothing.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            val replyViewHeight = mReplyView!!.measuredHeight
            messagesContainerBottom += replyViewHeight +
                        context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()

            val replyViewStartTop = thisTop + context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            mReplyView?.layout(messagesContainerLeft, replyViewStartTop, messagesContainerLeft + mReplyView!!.measuredWidth, replyViewStartTop + mReplyView!!.measuredHeight)
            thisTop = replyViewStartTop + mReplyView!!.measuredHeight
        }

        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            messagesContainerBottom += mContactName!!.measuredHeight
        }

        // The tail sits at the outer bottom corner, which is against the right padding in LTR, and
        // overlaps the bubble by 2dp.
        if (isSmallBubbleVisible) {
            if (isRTL!!) {
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            } else {
                smallBubbleLeft = thisWidth - smallBubbleWidthHeight - cloudViewRightPadding
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            }

            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }
        val frontLayoutLeft = messagesContainerLeft
        val frontLayoutRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)
        val frontLayoutTop = thisTop
        val frontLayoutBottom = frontLayoutTop + (baseItem?.measuredHeight ?: 0)

        // Reads the message property with a force-unwrap, so it must be non-null during layout. A
        // sticker without a reply shrinks the container to a time box; the extra width is 6dp in
        // RTL and 16dp in LTR.
        if (message!!.messageType == MessageType.sticker && message?.replyMessage == null) {
            if (isRTL!!) {
                messagesContainerRight = messagesContainerLeft + baseItem!!.messageDate!!.measuredWidth + dipToPxInt(6)
            } else {
                messagesContainerLeft = messagesContainerRight - baseItem!!.messageDate!!.measuredWidth - dipToPxInt(16)
            }
            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate!!.measuredHeight - baseItem!!.timeBottomPadding - dipToPxInt(1)
            messagesContainerBottom -= baseItem!!.timeBottomPadding
            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            shadowLeft = messagesContainerLeft + dipToPxInt(1)
            shadowTop = messagesContainerBottom - dipToPxInt(20)
            shadowRight = messagesContainerRight - dipToPxInt(1)
            shadowBottom = messagesContainerBottom + dipToPxInt(5)
        }

        // The forward icon for outgoing rows goes on the inner side of the bubble, to its left in
        // LTR and to its right in RTL, with a 5dp gap.
        if (showForwardIcon) {
            val centerY = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = centerY - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL!!) {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }

        baseItem?.layout(frontLayoutLeft, frontLayoutTop, frontLayoutRight, frontLayoutBottom)
    }

    /**
     * Passed to the text, link and image items when they are bound; the GIF path requires it to be
     * set.
     */
    var mLinkMovementMethodClickListener: LinkClickListener? = null

    private var mReplyView: ReplyedView? = null

    fun setLinkMovementMethodClickListener(listener: LinkClickListener) {
        mLinkMovementMethodClickListener = listener
    }

    /**
     * Stored by updateItem so the callbacks and onTouchEvent can report them later.
     */
    var searchKey: String? = null
    var position: Int = 0
    var viewType = -1

    /**
     * Each callback override below passes its arguments unchanged to the delegate.
     */
    override fun bubbleClick(position: Int, itemView: ConversationItemView, message: ZangiMessage) {
        delegate.bubbleClick(position, itemView, message)
    }

    override fun forwardMessage(message: ZangiMessage?) {
        delegate.forwardMessage(message)
    }

    override fun itemsOnClickFunctionality(position: Int, itemView: ConversationItemView) {
        delegate.itemsOnClickFunctionality(position, itemView)
    }

    override fun itemsOnLongClickFunctionality(position: Int, itemView: ConversationItemView) {
        delegate.itemsOnLongClickFunctionality(position, itemView)
    }

    override fun mediaImageClick(position: Int, itemView: ConversationItemView, message: ZangiMessage, view: View, currentMsgId: String) {
        delegate.mediaImageClick(position, itemView, message, view, currentMsgId)
    }

    override fun onAvatarTaped(message: ZangiMessage?) {
        delegate.onAvatarTaped(message)
    }

    override fun updateLinkItem(message: ZangiMessage, position: Int) {
        delegate.updateLinkItem(message, position)
    }

    override fun playYoutubeVideo(message: ZangiMessage?) {
        delegate.playYoutubeVideo(message)
    }

    override fun onReplyViewClick(mReplyView: ReplyedView?) {
        delegate.onReplyViewClick(mReplyView)
    }

    /**
     * Binds a message. The sender name is worked out first because its width is handed to the
     * content child. Then the top padding is set, the old child hidden, the forward flag reset,
     * the reply configured, the new child created, the date label wired, and the avatar and
     * drawables chosen. The row does not assign the message property itself.
     */
    fun updateItem(message: ZangiMessage, isLastMessage: Boolean, viewType: Int, position: Int, searchKey: String?, calculationObj: LockedCache?) {
        isChannelConversation = message.isChannel
        // The avatar column exists only in group chats and is removed again for channels.
        avatarSize = if (message.isGroup) AvatarManager.getAvatarSize(AvatarSizeType.SMALL) else 0
        avatarSize = if (isChannelConversation) 0 else avatarSize
        setGroupChatContactName(message)
        thisTopPadding = if (message.isIncoming) {
            // Compares with the previous entry in the helper's list, so the helper must not be
            // null. For example, an incoming message at position 5 after an outgoing one gets 6dp,
            // and position 0 gets 0.
            if (position < 1 || mConversationAdapterHelper?.messages!!.size <= 1) 0 else {
                val prevPosition = position - 1
                val previousMessage = mConversationAdapterHelper?.messages!![prevPosition]
                if (!previousMessage.isIncoming) dipToPxInt(6) else 0
            }
        } else {
            // Outgoing rows hide the sender name.
            mContactName?.visibility = View.GONE
            if (position < 1 || mConversationAdapterHelper?.messages!!.size <= 1) 0 else {
                val prevPosition = position - 1
                val previousMessage = mConversationAdapterHelper?.messages!![prevPosition]
                if (previousMessage.isIncoming) dipToPxInt(6) else 0
            }
        }
        // Hiding the previous child first means that when the message type changes between binds,
        // the old kind stays hidden and only the new one is shown.
        baseItem?.visibility = View.GONE
        showForwardIcon = false
        this.isLastMessage = isLastMessage
        this.viewType = viewType
        this.position = position
        this.searchKey = searchKey

        configureReplyView(message, baseItem?.measuredWidth ?: 0)

        when (message.messageType) {
            MessageType.text -> createTextItem(message, position, isLastMessage, searchKey)
            MessageType.voice -> createVoiceItem(message, position, isLastMessage)
            // Non-GIF images share the video item. createImageItem has the same split.
            MessageType.image, MessageType.thumb_image -> if (message.isGif) {
                createImageItem(message, position, isLastMessage, searchKey)
            } else {
                createVideoImageItem(message, position, isLastMessage, searchKey)
            }
            MessageType.video, MessageType.thumb_video -> createVideoImageItem(message, position, isLastMessage, searchKey)
            MessageType.contact -> createContactItem(message, position, isLastMessage)
            MessageType.location -> createLocationItem(message, position, isLastMessage)
            MessageType.file -> createFileItem(message, position, isLastMessage, searchKey)
            MessageType.sticker -> createStickerItem(message, position, isLastMessage)
            else -> {}
        }
        this.calculationObj = calculationObj
        baseItem?.messageDate?.isRTL = isRTL ?: false
        baseItem?.messageDate?.calculationObj = calculationObj
        baseItem?.messageDate?.message = message
        baseItem?.visibility = View.VISIBLE
        // The avatar is loaded only for the last incoming message of a run outside channels, using
        // the sender's number and email with empty strings for nulls. Every other case resets the
        // holder so a recycled row does not keep an old avatar.
        if (message.isIncoming && isLastMessage) {
            val uId = if (message.email == null) "" else message.email!!
            val number = if (message.from == null) "" else message.from!!
            if (!isChannelConversation) {
                avatar.loadAvatar(number, uId)
            }
        } else avatar.reset()
        isSmallBubbleVisible = isLastMessage

        // Outgoing voice messages get their own bubble. An outgoing sticker without a reply uses
        // the incoming drawables for its small time box.
        if (message.isIncoming) {
            isOutgoing = false
            smallBubbleDrawable = DrawableCache.smallBubbleIncomingDrawable
            messagesContainerDrawable = DrawableCache.incomingBubbleDrawable
        } else {
            isOutgoing = true
            if (message.messageType == MessageType.voice) {
                smallBubbleDrawable = DrawableCache.smallBubbleVoiceDrawable
                messagesContainerDrawable = DrawableCache.voiceOutgoingBubbleDrawable
            } else {
                if (message.messageType == MessageType.sticker && message.replyMessage == null) {
                    smallBubbleDrawable = DrawableCache.smallBubbleIncomingDrawable
                    messagesContainerDrawable = DrawableCache.incomingBubbleDrawable
                } else {
                    smallBubbleDrawable = DrawableCache.smallBubbleOutgoingDrawable
                    messagesContainerDrawable = DrawableCache.outgoingBubbleDrawable
                }
            }
        }
        // In channels the name view's current text becomes the owner name on the date label. If
        // the name view has a number, the visible name is then replaced with the channel group's
        // name.
        if (isChannelConversation) {
            contactNameString = mContactName?.text as String? ?: ""
            if (mContactName?.number != null) {
                contactName.text = ZangiConversationManager.getCurrentConversation()?.zangiGroup?.name
            }
            baseItem?.messageDate?.messageOwnerName = contactNameString ?: ""
        }

    }

    /**
     * Shows the name in group conversations for the first message of a run, or for every message
     * in a channel. The width is the text width plus 16dp, so at density 2 a 120px name gives 152.
     * The fixed 23dp height is what onDraw subtracts for channel posts.
     */
    private fun setGroupChatContactName(message: ZangiMessage) {
        if (ZangiConversationManager.getCurrentConversation() != null && ZangiConversationManager.getCurrentConversation()!!.isGroup && (message.isFirstInGroup || isChannelConversation)) {
            mContactName?.visibility = View.VISIBLE
            contactName.number = message.from
            contactName.email = message.email
            contactName.invalidateName()
            contactNameWith = contactName.paint.measureText(contactName.text.toString()).toInt() + 2 * contactNameLeftPadding
            contactNameHeight = dipToPxInt(23)
        } else {
            contactNameHeight = 0
            mContactName?.visibility = View.GONE
            contactNameWith = 0
        }
    }

    /**
     * Only messages flagged to show a date update the header; the text comes from the message
     * time.
     */
    private fun updateDate() {
        if (message != null && message!!.isShowDate) {
            sectionNameByDate.text = TimeFormatter.formatSectionDate(context, message!!.time)
        }
    }

    /**
     * Builds the date header on first access: white bold centred text on the conversation time
     * background. The text size is read as a pixel dimension.
     */
    val sectionNameByDate: TextView
        get() {
            if (mSectionNameByDate == null) {
                mSectionNameByDate = TextView(context)
                mSectionNameByDate!!.id = R.id.messages_group_text
                mSectionNameByDate!!.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
                mSectionNameByDate!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                mSectionNameByDate!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.group_layout_text_size).toFloat())
                mSectionNameByDate!!.setTypeface(null, Typeface.BOLD)
                mSectionNameByDate!!.gravity = Gravity.CENTER
                addView(mSectionNameByDate)
            }
            return mSectionNameByDate!!
        }

    /**
     * Observers are registered on attach and all removed on detach, so a row outside the window
     * gets no notifications.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * A configuration change can alter sizes, so a new measure and layout pass is requested.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        requestLayout()
    }

    /**
     * Paint order: the background band, then the shadow and bubble, the avatar, the error or
     * forward icon, the tail, an optional trash overlay and finally the child's own text through
     * drawText. ViewGroup draws the children after onDraw, so they appear above all of this.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return

        // The band starts 7dp below the date header. For text items it starts at the item's mTop
        // plus parentTop minus 6dp; otherwise it starts at 0.
        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            _top = (mSectionNameByDate?.bottom ?: 0) + dipToPxInt(7)
        } else if (baseItem is TextItem) {
            _top = (baseItem as TextItem).mTop + (baseItem as TextItem).parentTop - dipToPxInt(6)
        } else {
            _top = dipToPxInt(0)
        }

        // For channel posts that are not first in their run, the band moves up by the 23dp name
        // height while the name is visible.
        if (message != null && !message!!.isFirstInGroup && isChannelConversation) {
            if (contactName.visibility == View.VISIBLE) {
                _top -= contactNameHeight
            }
        }

        // On the last message the band reaches the row's bottom, 11dp short for incoming text.
        // Otherwise it ends at the content child's bottom.
        _bottom = if (isLastMessage) {
            if (baseItem is TextItem && !isOutgoing) {
                height - dipToPxInt(11)
            } else {
                height
            }
        } else {
            baseItem?.bottom ?: height
        }
        canvas.drawRect(0f, _top.toFloat(), width.toFloat(), _bottom.toFloat(), bgPaint)
        if (messagesContainerDrawable != null) {
            shadow?.setBounds(shadowLeft, shadowTop, shadowRight, shadowBottom)
            shadow?.draw(canvas)
            messagesContainerDrawable?.setBounds(messagesContainerLeft, messagesContainerTop,
                    messagesContainerRight, messagesContainerBottom)
            messagesContainerDrawable?.draw(canvas)
        }
        // The avatar is drawn only for group messages; its bounds are set only when the tail is
        // visible.
        if (message != null && message!!.isGroup) {
            avatar.drawAvatar(canvas)
        }

        // The error icon takes the forward icon's place and bounds.
        if (isShowFaildIcon()) {
            messageErrorIcon.setBounds(forwardDrawableLeft, forwardDrawableTop, forwardDrawableRight, forwardDrawableBottom)
            messageErrorIcon.draw(canvas)
        } else {
            if (forwardDrawable != null && showForwardIcon) {
                forwardDrawable?.setBounds(forwardDrawableLeft, forwardDrawableTop, forwardDrawableRight, forwardDrawableBottom)
                // In channels only owners and admins see the forward icon. onTouchEvent applies
                // the same rule.
                if (isChannelConversation) {
                    if ((ZangiConversationManager.getCurrentConversation()?.zangiGroup?.channel?.userStatus == UserStatus.OWNER.ordinal
                                    || ZangiConversationManager.getCurrentConversation()?.zangiGroup?.channel?.userStatus == UserStatus.ADMIN.ordinal)) {
                        forwardDrawable?.draw(canvas)
                    }
                } else {
                    forwardDrawable?.draw(canvas)
                }
            }
        }
        super.onDraw(canvas)
        // The outgoing voice tail is inset 1dp on every side. All other tails use the full 7dp
        // square.
        if (isSmallBubbleVisible) {
            if (message != null && !message!!.isIncoming) {
                if (message?.messageType == MessageType.voice) {
                    smallBubbleDrawable?.setBounds(smallBubbleLeft + dipToPxInt(1), smallBubbleTop + dipToPxInt(1), smallBubbleRight - dipToPxInt(1), smallBubbleBottom - dipToPxInt(1))
                } else {
                    smallBubbleDrawable?.setBounds(smallBubbleLeft, smallBubbleTop, smallBubbleRight, smallBubbleBottom)
                }
            } else {
                smallBubbleDrawable?.setBounds(smallBubbleLeft, smallBubbleTop, smallBubbleRight, smallBubbleBottom)
            }
            smallBubbleDrawable?.draw(canvas)
        }
        // For image and video messages the child's trash drawable is drawn over the bubble, inset
        // 2dp and ending 30dp above its bottom.
        if ((message?.messageType === MessageType.image || message?.messageType === MessageType.video) && (baseItem?.trashDrawable ?: null) != null) {

            baseItem?.trashDrawable?.setBounds(messagesContainerLeft + dipToPxInt(2), messagesContainerTop + dipToPxInt(2),
                    messagesContainerRight - dipToPxInt(2), messagesContainerBottom - dipToPxInt(30))
            baseItem?.trashDrawable?.draw(canvas)
        }
        baseItem?.drawText(canvas)
    }

    /**
     * The date header is centred horizontally 7dp from the top; for example, a width of 1080 and a
     * header of 300 give x = 390. Outgoing posts in channels use the incoming layout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val thisWidth = r - l

        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            val sectionX = (thisWidth - sectionNameByDate.measuredWidth) / 2
            sectionNameByDate.layout(sectionX, groupTextTopPadding, sectionX + sectionNameByDate.measuredWidth, groupTextTopPadding + sectionNameByDate.measuredHeight)
        }

        if (isOutgoing) {
            if (isChannelConversation) {
                incomingMessagesViewOnLayout(thisWidth)
            } else {
                outgoingMessagesViewOnLayout(thisWidth)
            }
        } else {
            incomingMessagesViewOnLayout(thisWidth)
        }

    }

    /**
     * The content child is measured first because its sizes drive everything else. The base height
     * is thisTopPadding plus 7dp for the last incoming message when the child is at least as tall
     * as the avatar, nothing extra when it is shorter, 4dp for the last outgoing message and 6dp
     * otherwise. The message property is force-unwrapped on the last-message path.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val thisWidth = MeasureSpec.getSize(widthMeasureSpec)
        baseItem?.measure(widthMeasureSpec, 1)
        var thisHeight: Int

        if (isLastMessage && message!!.isIncoming) {
            thisHeight = if (baseItem?.baseItemHeight ?: 0 < avatarSize) {
                thisTopPadding
            } else {
                thisTopPadding + dipToPxInt(7)
            }
        } else if (isLastMessage) {
            thisHeight = thisTopPadding + dipToPxInt(4)
        } else {
            thisHeight = thisTopPadding + dipToPxInt(6)
        }

        // Adds the date header plus 7dp above and below it, matching the offsets used by layout.
        if (mSectionNameByDate != null && mSectionNameByDate!!.visibility == View.VISIBLE) {
            measureChild(sectionNameByDate, widthMeasureSpec, heightMeasureSpec)
            thisHeight += sectionNameByDate.measuredHeight + 2 * groupTextTopPadding
        }

        // A sender name wider than a text bubble widens the bubble, up to BaseItem.bubbleMaxWith.
        // For example, a 500px name against a 300px bubble with an 800px cap gives 500. The name
        // is then measured exactly to that width minus both paddings.
        if (mContactName != null && mContactName!!.visibility == View.VISIBLE) {
            var textWith = mContactName!!.paint.measureText(mContactName!!.text.toString()).toInt() + 2 * contactNameLeftPadding
            if (message?.messageType === MessageType.text) {
                if (textWith > (baseItem?.measuredWidth ?: 0)) {
                    if (textWith > BaseItem.bubbleMaxWith) {
                        textWith = BaseItem.bubbleMaxWith
                    }
                    baseItem?.baseItemWidth = textWith
                }
            } else {
                if (textWith > (baseItem?.baseItemWidth ?: 0)) {
                    // the padding is subtracted only when there is no base item
                    textWith = baseItem?.baseItemWidth ?: 0 - 2 * contactNameLeftPadding
                    baseItem?.baseItemWidth = textWith
                }
            }
            mContactName!!.measure(MeasureSpec.makeMeasureSpec(textWith - 2 * contactNameLeftPadding, MeasureSpec.EXACTLY), dipToPxInt(30))
            thisHeight += mContactName!!.measuredHeight + contactNameTopPadding + contactNameBottomPadding
        } else {
            // With no visible name, the width handed to the content items is cleared.
            contactNameWith = 0
        }

        // The reply is measured to exactly the child's width so both line up, and 9dp is added for
        // the gap used in layout.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            mReplyView?.measure(MeasureSpec.makeMeasureSpec(if (baseItem != null) baseItem!!.baseItemWidth else 0, MeasureSpec.EXACTLY), heightMeasureSpec)
            thisHeight += mReplyView!!.measuredHeight + dipToPxInt(9)
        }
        // The row adds whichever is taller, the content child or the avatar drawable. For example,
        // with top padding 0, a 200px child and no avatar, a non-last row is 6dp + 200px tall.
        avatar.updateDrawableSize()

        thisHeight = if ((if (baseItem != null) baseItem!!.measuredHeight else 0) > avatar.drawableSize) thisHeight + (if (baseItem != null) baseItem!!.measuredHeight else 0) else thisHeight + avatar.drawableSize

        setMeasuredDimension(thisWidth, thisHeight)
    }

    /**
     * Handles only touches inside the painted band. A tap on the avatar or the name frame reports
     * onAvatarTaped. The forward icon reacts on ACTION_DOWN, under the same channel owner or admin
     * rule as onDraw. In selection mode it toggles selection through itemsOnClickFunctionality
     * instead of forwarding, and a visible error icon blocks forwarding. Handled touches return
     * true; all others go to the default handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        if (RectF(0f, _top.toFloat(), width.toFloat(), _bottom.toFloat()).contains(event.x, event.y)) {
            if ((avatar.isTouchOnAvatar(event))) {
                onAvatarTaped(message)
                return true
            }
            if (contactNameFrame != null && mContactName?.visibility == View.VISIBLE) {
                if (contactNameFrame!!.contains(event.x.toInt(), event.y.toInt())) {
                    onAvatarTaped(message)
                    return true
                }
            }
            if (forwardDrawable != null && showForwardIcon && event.action == MotionEvent.ACTION_DOWN
                    && (!isChannelConversation || ZangiConversationManager.getCurrentConversation()?.zangiGroup?.channel?.userStatus == UserStatus.OWNER.ordinal
                            || ZangiConversationManager.getCurrentConversation()?.zangiGroup?.channel?.userStatus == UserStatus.ADMIN.ordinal)) {
                if (forwardDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    if (isInSelectedMode) {
                        delegate.itemsOnClickFunctionality(position, this)
                    } else {
                        if (message != null && !isShowFaildIcon()) {
                            delegate.forwardMessage(message)
                        }
                    }
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * False while no selection manager exists. Otherwise true when its selected-message list is
     * not empty.
     */
    val isInSelectedMode: Boolean
        get() = mSelectionManager != null && !getSelectionManager().messages.isEmpty()

}
