package com.zalrebex.zangi.items

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.EasyTextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.TypingManager
import com.zalrebex.zangi.core.model.sms.ChannelAccessType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.utils.FastDateUtils
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.lang.ref.WeakReference
import java.text.Bidi

class ConversationListItem(context: Context?) : RelativeLayout(context), TypingAnimation.Listener {

    var conversation: Conversation? = null
    private lateinit var dateTextView: EasyTextView
    val dpWidth: Int = BaseZangiFragment.getPreferences().getScreenWidth()
    private var _badgeTextView: TextView? = null
    private var _pinnedImageView: ImageView? = null
    private lateinit var nameLayout: RelativeLayout
    private val avatarId = 10
    var delegate: ConversationListItemListener? = null
    private var _isVerifiedChannelCheckBox: ImageView? = null
    private var _checkboxSystemMessage: ImageView? = null
    private var _groupIconImageView: ImageView? = null
    private var _checkBox: ImageView? = null
    private var _typingText: TextView? = null
    private var _typingView: TypingAnimation? = null
    private var _typingContainer: RelativeLayout? = null
    private var _isPaidChannel: ImageView? = null
    // 1 while a typing event is pending for this conversation, -1 otherwise
    private var mTypingState = -1
    private lateinit var topR: RelativeLayout
    lateinit var avatarImageView: AvatarImageView
    private lateinit var nameTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var rightContainer: RelativeLayout
    private lateinit var bottomL: LinearLayout
    lateinit var dividerView: View
    private var typingInfo: String = ""
    /**
     * Read once at construction; a direction change later is not picked up by this row.
     */
    private val isRTL = RtlUtils.isRtl

    var mTypingObjectInfo: TypingObject? = null


    val itemSelected: Boolean
        get() = _itemSelected


    /**
     * Deselecting restores white only for rows that are not pinned, so pinned rows keep their
     * pinned background. The checkbox is hidden only if it already exists, so deselecting never
     * creates it.
     */
    fun setItemSelected(itemSelected: Boolean) {
        this._itemSelected = itemSelected
        if (this._itemSelected) {
            setBackgroundColor(ContextCompat.getColor(this.context, R.color.selected_item_bg_in_chat_screen))
            this.getCheckBox().visibility = View.VISIBLE
        } else {
            val currentConversation = this.conversation
            if (currentConversation == null || !currentConversation.isPinned) {
                this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_white))
            }

            if (this._checkBox != null) {
                this.getCheckBox().visibility = View.GONE
            }
        }

    }

    var searchKey: String? = null
    var lastMsgId: String? = null
    private var lastMsgWidth = 0

    init {
        this.id = R.id.list_entry_base
        // At a density of 1 and a 360 px screen, this is 360 - 18 - 125 = 217 px.
        // updateInfoTextWidth recomputes it with 126dp.
        lastMsgWidth = ZangiEngine.getInstance().configurationService.screenWidth - dipToPxInt(18) - dipToPxInt(125)

        val itemHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height) ?: 0
        this.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
        val minHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height) ?: 0
        this.minimumHeight = minHeight
        // Returning true consumes the long press, so no ordinary click follows it.
        this.setOnLongClickListener { delegate?.onItemLongClick(this@ConversationListItem); return@setOnLongClickListener true }

        createContentView()


    }

    /**
     * Registered on attach and removed on detach. Each handler checks this row's current
     * conversation, so a row reused for another conversation ignores events for the old one.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MESSAGE_STATUS_CHANGED_LIST) {
            val message = it as HashMap<String, Any>
            // Only the status of the message shown as last is tracked. The conversation's message
            // object is changed in place, then the info line is redrawn. The casts throw if the
            // payload is not a map with Int status and Boolean seen.
            if (message["msgId"] == conversation?.zangiMessages?.msgId) {
                if (message["status"] != null) {
                    val status = MessageStatus.fromInt(message["status"] as Int)
                    conversation?.zangiMessages?.status = (status)
                }

                if (message["seen"] != null) {
                    conversation?.zangiMessages?.isSeen = (message["seen"] as Boolean)
                }
                configureInfo()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.SHOW_TYPING) { data ->
            val intent = data as Intent
            // Cleared on every event before the search check, so an event that arrives during
            // search, or has no payload, also drops any earlier typing info.
            mTypingObjectInfo = null

            if (ZangiConversationManager.isSearchActive) {
                return@addObserver
            }
            val obj = intent.getSerializableExtra(" TYPING_INFO")
            if (obj != null) {
                mTypingObjectInfo = obj as TypingObject
            }
            // Only an event for this row's jid marks typing as pending. Other rows just lose their
            // stored typing object.
            if (mTypingObjectInfo?.jid != null) {
                if (conversation?.conversationJid == mTypingObjectInfo?.jid) {
                    mTypingState = 1
                    configureInfo()
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONVERSATION_LIST_ITEM_SET_UNCHECKED) { obj ->
            val jid = obj as String
            if (jid == this.conversation?.conversationJid) {
                this.setItemSelected(false)
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.EMOJI_LOADED) {
            infoTextView.invalidate()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.UPDATE_TIME_IN_CONVERSATION) {
            if (dateTextView.text == null) {
                return@addObserver
            }

            // Skipped when there is no last message. A time of 0 falls back to lastUpdateDate, as
            // in configureInfo.
            conversation?.zangiMessages ?: return@addObserver

            val time: Long = if (conversation?.zangiMessages != null && conversation?.zangiMessages?.time == 0L) {
                conversation?.lastUpdateDate ?: 0L
            } else {
                conversation?.zangiMessages?.time ?: 0L
            }
            dateTextView.text = FastDateUtils.formatRelativeDate(time)
            dateTextView.requestLayout()
        }

        // A payload that is not a String, or a conversation without a number, is ignored. On a
        // match the whole row is rebuilt.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONVERSATION_CONTACT_NUMBER_CHANGED) {
            val message: String = it as? String ?: return@addObserver
            val messageObj = conversation?.contactNumber?.fullNumber ?: return@addObserver

            if (messageObj == message) {
                configureItem(conversation!!)
            }

        }


    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }


    /**
     * System-message rows show the app icon bitmap. One-to-one rows with a contact identifier load
     * the contact avatar. Everything else shows the default, then loads by conversation jid,
     * passing the channel's remote avatar URL only while a search key is set.
     */
    private fun configureAvatarImageView() {
        conversation ?: return

        if (!conversation!!.isSystemMessage) {
            val size = conversation?.contactNumber?.contacts?.size ?: 0

            val identifier: String? = if (size > 0) {
                conversation?.contactNumber?.contacts?.get(0)?.identifire
            } else {
                null
            }

            if (!identifier.isNullOrEmpty() && conversation != null && !conversation!!.isGroup) {
                avatarImageView.loadAvatar(identifier)
            } else {
                avatarImageView.setImageResource(R.drawable.default_contact_avatar_57)
                val mAvatarUrl =
                    if (conversation!!.isChannel == true && !searchKey.isNullOrEmpty()) {
                        avatarImageView.setImageResource(R.drawable.default_contact_avatar_57)
                        conversation?.zangiGroup?.channel?.remoteAvatarUrl
                    } else {
                        null
                    }
                avatarImageView.loadAvatar(conversation?.conversationJid, conversation?.isGroup == true, mAvatarUrl)
            }
        } else {
            avatarImageView.setBackgroundResource(0)
            val icon = BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            avatarImageView.setBitmapToView(icon)
        }
    }

    /**
     * The badge appears only for a positive unread count. With none, the info colour is reset and
     * the badge hidden only if it was created, so rows that never had unread messages do not build
     * one.
     */
    private fun configureBadge() {
        if (conversation != null) {
            val unreadCount = conversation?.unreadMsgCount ?: 0
            if (unreadCount > 0) {
                val countString = unreadCount.toString()
                getBadgeTextView().text = countString
                getBadgeTextView().visibility = View.VISIBLE
                return
            }
        }

        // The "else if view != null" pattern here and in the other configure methods hides a
        // lazily created view only if it exists, instead of creating it just to hide it.
        if (_badgeTextView != null) {
            infoTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            getBadgeTextView().visibility = View.GONE
        }
    }

    private fun configureCheckboxSystemMessage() {
        val lastMessage = conversation?.zangiMessages
        if (lastMessage != null && lastMessage.isVerified) {
            getCheckboxSystemMessage().visibility = View.VISIBLE
        } else if (_checkboxSystemMessage != null) {
            getCheckboxSystemMessage().visibility = View.GONE
        }

    }

    /**
     * New params are set on every call, replacing the CENTER_IN_PARENT rule from
     * createDateTextView with CENTER_VERTICAL at the parent's right (end on API 17+).
     */
    private fun configureDate(date: Long) {
        dateTextView.text = FastDateUtils.formatRelativeDate(date)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_PARENT_END)
        }
        params.addRule(CENTER_VERTICAL)
        dateTextView.layoutParams = params
    }

    /**
     * Hides the bottom row while its text is rebuilt. Every path that returns early keeps it
     * hidden unless it sets it visible first. That includes channel system events and file
     * messages with no file info.
     */
    private fun configureInfo() {

        val cnv = conversation ?: return

        bottomL.visibility = View.INVISIBLE

        _typingContainer?.visibility = View.GONE

        val message = cnv.zangiMessages
        lastMsgId = message?.msgId

        if (message != null && message.time != 0L) {
            configureDate(message.time)
        } else {
            configureDate(cnv.lastUpdateDate)
        }

        // Channels show the date only outside search and only when the last message has a real
        // (non-zero) time. Other rows always show it.
        if (cnv.isChannel == true) {
            if (searchKey.isNullOrEmpty() && message != null && message.time != 0L) {
                dateTextView.visibility = View.VISIBLE
            } else {
                dateTextView.visibility = View.GONE
            }
        } else {
            dateTextView.visibility = View.VISIBLE
        }

        val messageType = message?.messageType ?: MessageType.text
        // An unsent draft is shown in place of the last message
        if(!cnv.incompleteText.isNullOrEmpty() && !(message?.isIncoming==true && conversation?.unreadMsgCount!=0)){
            var incompleteText = conversation?.incompleteText
            // The draft prefix is added only when nothing is unread. highlightText uses the same
            // test to decide whether to colour the first characters.
            if ((conversation?.unreadMsgCount ?: 0) <= 0 && !conversation?.incompleteText.isNullOrEmpty()) {
                val draftPrefix = context.resources.getString(R.string.draft)
                incompleteText = "$draftPrefix $incompleteText"
            }
            // Newlines become spaces because infoTextView is limited to one line.
            val rawMsg = incompleteText?.replace("\n", " ", ignoreCase = false)

            val stringBuilder = StringBuilder()
            SmileGetterItem.parseEmojisResult(rawMsg, stringBuilder)
            val text = stringBuilder.toString()

            val imageGetter = SmileGetterItem(
                context.resources,
                false
            )
            val spanned = Html.fromHtml(text, imageGetter, null)
            UiUtils.replaceImageSpansWithCentered(stringBuilder, spanned)
            // isHtml is false because the draft prefix was already added above. Passing true would
            // make highlightText prepend it a second time. An empty parse result falls back to the
            // raw single-line text.
            if(spanned.isEmpty()){
                highlightText(rawMsg, false)
            }else{
                highlightText(
                    Emoji.replaceEmojis(
                        spanned,
                        infoTextView.paint.fontMetricsInt,
                        UiHelper.dpToPxInt(18),
                        false
                    ),
                    false
                )
            }

            showLastMessageStatus(message)
            // A matching typing event takes over the row even when a draft is shown.
            if(mTypingObjectInfo!=null && mTypingObjectInfo!!.jid==conversation?.conversationJid) {
                onTypingAction(mTypingState, mTypingObjectInfo)
            }else{
                bottomL.visibility = View.VISIBLE
            }
            return
        }

        // Alignment follows the message's own direction only in an LTR UI. Base level 0 (e.g.
        // "Hello") keeps the default gravity, while text starting with a right-to-left letter gets
        // level 1 and is aligned to END. With no strong letters, the default is left-to-right.
        if (!isRTL && message?.msg != null) {
            val bidi = Bidi(message.msg!!, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            if (bidi.baseLevel == 0) {
                infoTextView.setGravity(Gravity.NO_GRAVITY)
            } else {
                infoTextView.setGravity(Gravity.END)
            }
        }

        when (messageType) {
            MessageType.text -> updateInfoTextWidth()
            MessageType.image, MessageType.thumb_image -> if (message?.isGif==true) {
                infoTextView.setText(R.string.gif_message)
            } else {
                infoTextView.setText(R.string.image_message)
            }
            MessageType.sticker -> infoTextView.setText(R.string.sticker_message)
            MessageType.video, MessageType.thumb_video -> infoTextView.setText(R.string.video_message)
            MessageType.voice -> infoTextView.setText(R.string.voice_message)
            MessageType.contact -> infoTextView.setText(R.string.contact_message)
            MessageType.location -> infoTextView.setText(R.string.location_message)
            MessageType.file -> {
                // A file message without file info returns here, with no status icon and no typing
                // update.
                val fileInfo = message?.zangiFileInfo ?: return
                val fileExtesion = FileUtils.getFileExtensionType(fileInfo.fileType)
                when (fileExtesion) {
                    FileExtensionType.AUDIO -> infoTextView.setText(R.string.audio_message)
                    else -> infoTextView.setText(R.string.file_message)
                }
            }
            MessageType.group_create,
            MessageType.group_delete,
            MessageType.join,
            MessageType.kick,
            MessageType.leave,
            MessageType.changename,
            MessageType.change_avatar,
            MessageType.delete,
            MessageType.start_group_call,
            MessageType.join_group_call,
            MessageType.leave_group_call,
            MessageType.decline_group_call,
            MessageType.end_group_call,
            MessageType.channel_create,
            MessageType.sensitiveContent,
            MessageType.invite_room -> {
                // System-event types get text from ChatMessageUtils and skip the status icon and
                // typing handling. For channels nothing is set, and the bottom row stays hidden.
                if(conversation?.isChannel==false) {
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    infoTextView.setCompoundDrawablePadding(0)
                    bottomL.visibility = View.VISIBLE
                    ChatMessageUtils.setMessageText(context, infoTextView, message)
                }
                return
            }
            else -> infoTextView.text = message?.msg ?: ""
        }

        showLastMessageStatus(message)


        if (mTypingObjectInfo != null && mTypingObjectInfo?.jid == conversation?.conversationJid) {
            onTypingAction(mTypingState, mTypingObjectInfo)
            // Reset after use, so a later redraw with no new SHOW_TYPING event calls
            // onTypingAction with -1 and takes the stop path, even while mTypingObjectInfo still
            // matches.
            mTypingState = -1
        } else {
            bottomL.visibility = View.VISIBLE
            infoTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Shown only while searching and only for PAID channels.
     */
    private fun configureIsPaidCheckBox() {
        if (!TextUtils.isEmpty(searchKey) && conversation?.zangiGroup?.channel?.channelAccessType == ChannelAccessType.PAID) {
            isPaidChannel().visibility = View.VISIBLE
        } else if (_isPaidChannel != null) {
            isPaidChannel().visibility = View.GONE
        }

    }

    private fun configureIsVerifiedChannelCheckBox() {
        if (conversation != null && conversation?.isVerifiedChannel == true) {
            isVerifiedChannelCheckBox().visibility = View.VISIBLE
        } else if (_isVerifiedChannelCheckBox != null) {
            isVerifiedChannelCheckBox().visibility = View.GONE
        }
    }


    private fun configureMute() {
        val mute = conversation?.currentMute
        if (mute?.isMuted == true) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mute_notifications, 0)
            nameTextView.compoundDrawablePadding = dipToPxInt(14)
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun configureName() {
        val conv = conversation ?: return
        // A number containing this sequence gets a fixed name and returns before any other name
        // setup. The group, paid and verified icons are created if needed, only to be hidden.
        if (conv.e164number != null && conv.e164number!!.contains("0000000009")) {
            nameTextView.text = "Messenger"
            nameTextView.setPadding(dipToPxInt(0), 0, 0, dipToPxInt(0))
            getGroupIconImageView().visibility = View.GONE
            isPaidChannel().visibility = View.GONE
            isVerifiedChannelCheckBox().visibility = View.GONE
            return
        }

        // Groups pad the name by 23dp on the leading side (right in RTL, left otherwise) and show
        // the channel or group icon.
        if (conv.isGroup) {
            if(isRTL){
                nameTextView.setPadding(0, 0 , dipToPxInt(23) ,dipToPxInt(2))
            } else {
                nameTextView.setPadding(dipToPxInt(23), 0, 0, dipToPxInt(2))
            }
            if(conversation?.isChannel==true) {
                getGroupIconImageView().setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_channel_small_icon ))
            }else{
                getGroupIconImageView().setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_group_icon_small ))
            }
            getGroupIconImageView().visibility = View.VISIBLE

        } else if (_groupIconImageView != null) {
            nameTextView.setPadding(0, 0, 0, 0)
            getGroupIconImageView().visibility = View.GONE
        }

        val filedName = conv.zangiGroup?.filedName

        // A group without filedName shows the channel name, "CHANNEL" when that is empty, or
        // "Group". This branch does not update the verified, paid or system-message icons.
        if (conv.isGroup && filedName.isNullOrEmpty()) {
            if(conversation?.isChannel==true){
                val name = conversation?.zangiGroup?.channel?.channelName
                nameTextView.text = if(name.isNullOrEmpty()) "CHANNEL" else name
            } else {
                nameTextView.text = "Group"
            }

        } else if (!searchKey.isNullOrEmpty()) {

            UiHelper.setHighlightedText(
                nameTextView,
                conversation?.name,
                searchKey, TextView.BufferType.SPANNABLE
            )
            configureCheckboxSystemMessage()
            configureIsVerifiedChannelCheckBox()
            configureIsPaidCheckBox()
        } else {
            if (conv.isPersonal) {
                nameTextView.text = MainApplication.getAppContext().getString(R.string.my_notes)
            } else {
                nameTextView.text = conversation?.name
            }
            configureCheckboxSystemMessage()
            configureIsVerifiedChannelCheckBox()
            configureIsPaidCheckBox()
        }
    }

    /**
     * The pinned icon and background are shown only outside search.
     */
    private fun configurePined() {
        if (conversation != null && conversation?.isPinned == true && TextUtils.isEmpty(searchKey)) {
            getPinnedImageView().setHidden(false)
            setBackgroundResource(R.color.selected_item_bg_in_chat_screen)
        } else if (_pinnedImageView != null) {
            getPinnedImageView().setHidden(true)
        }
    }

    /**
     * A selected row keeps the background set by setItemSelected.
     */
    private fun configureSelected() {
        if (!_itemSelected) {
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }
    }

    /**
     * The conversation is stored first because every configure step reads it. configureSelected
     * runs before configurePined so a pinned row's background replaces the ripple background
     * rather than the reverse.
     */
    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        configureAvatarImageView()
        configureName()
        configureInfo()
        configureMute()
        configureBadge()
        configureSelected()
        configurePined()
    }

    /**
     * The avatar gets the fixed id avatarId, which rightContainer uses for its END_OF/RIGHT_OF
     * rule. It must therefore be created before createRightContainer runs.
     */
    private fun createAvatarViewRelativeLayout() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.setId(avatarId)
        avatarImageView.avatarSizeType = AvatarSizeType.BIG
        avatarImageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        val startMargin = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start) ?: 0
        val avatarWidth = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height) ?: 0
        val avatarHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height) ?: 0
        val params = LayoutParams(avatarWidth, avatarHeight)

        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(20)
        } else {
            params.addRule(9)
        }

        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = startMargin
        }
        params.leftMargin = startMargin
        params.addRule(13)
        avatarImageView.setLayoutParams(params)
        this.addView(avatarImageView)

    }

    private fun createBottomL() {

        bottomL = LinearLayout(this.context)
        bottomL.setPadding(0, dipToPxInt(2), 0, 0)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        params.addRule(BELOW, topR.id)
        params.topMargin = dipToPxInt(25)
        bottomL.orientation = LinearLayout.HORIZONTAL
        bottomL.layoutParams = params
        bottomL.gravity = Gravity.END

        this.createInfoTextView()
        this.rightContainer.addView(bottomL)
    }

    private fun createCheckBoxSystem() {
    }

    /**
     * The avatar is created first because its id anchors rightContainer. rightContainer comes
     * before the divider, which aligns to rightContainer's id.
     */
    private fun createContentView() {
        createAvatarViewRelativeLayout()
        createRightContainer()
        createDividerView()
    }

    private fun createDateTextView() {
        val dateTextView = EasyTextView (this.context)
        this.dateTextView = dateTextView
        dateTextView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        dateTextView.setId(R.id.data_text_id)
        dateTextView.textColorRes = R.color.color_black_sub_text_color
        dateTextView.textSize = 12
        dateTextView.text = ""
        dateTextView.setPadding(dipToPxInt(14), 0, 0, 0)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        if(Build.VERSION.SDK_INT>=17) {
            params.addRule(ALIGN_PARENT_END)
        }else{
            params.addRule(ALIGN_PARENT_RIGHT)
        }

            params.addRule(CENTER_IN_PARENT)

        dateTextView.layoutParams = params
        topR.addView(dateTextView)

    }

    /**
     * The divider's left/start edge is aligned with rightContainer, so the line starts after the
     * avatar instead of under it.
     */
    private fun createDividerView() {
        this.dividerView = View(this.context)
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        dividerView.setPadding(0, 0, 0, 0)

        val lineHeight = context?.resources?.getDimensionPixelOffset(R.dimen.horizontal_line_height) ?: 0
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight)

        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(ALIGN_LEFT, rightContainer.id)
        if(Build.VERSION.SDK_INT>=17) {
            params.addRule(ALIGN_START, rightContainer.id)
        }

        dividerView.layoutParams = params
        addView(dividerView)

    }

    /**
     * The 18dp end padding matches the 18dp subtracted when computing lastMsgWidth.
     */
    private fun createInfoTextView() {
        this.infoTextView = TextView(this.context)
        infoTextView.id = R.id.last_message
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2.0f)

        infoTextView.layoutParams = params
        infoTextView.maxLines = 1
        infoTextView.text = ""
        infoTextView.ellipsize = TextUtils.TruncateAt.END
        TextViewCompat.setTextAppearance(infoTextView, R.style.RobotoStyleWithoutParams)

        infoTextView.setPadding(0, 0, 0, 0)
        infoTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        infoTextView.textSize = 15f
        infoTextView.highlightColor = ContextCompat.getColor(context, R.color.app_main_color)
        infoTextView.measure(0,0)
        infoTextView.setPadding(0, 0, dipToPxInt(18), 0)
        bottomL.addView(infoTextView)

    }

    /**
     * Rules added after layoutParams is assigned still apply because the view keeps the same
     * params object. In LTR the name sits left of the date with 45dp end padding; in RTL it sits
     * right of it.
     */
    private fun createNameLayout() {
        this.nameLayout = RelativeLayout(this.context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        params.addRule(CENTER_VERTICAL)
        nameLayout.layoutParams = params
        if (isRTL) {
            params.addRule(RIGHT_OF, R.id.data_text_id)
        } else {
            params.addRule(LEFT_OF, R.id.data_text_id)
            nameLayout.setPadding(0, 0, dipToPxInt(45), 0)
        }

        createNameTextView()
        createCheckBoxSystem()
        topR.addView(nameLayout)


    }

    /**
     * setTextAppearance runs after textSize is set, so a size in the style, if any, replaces 17sp.
     * Before API 23 only the overload taking a Context exists.
     */
    private fun createNameTextView() {
        this.nameTextView = TextView(this.context,null, R.style.ContactNameSemiRegular)
        nameTextView.setId(R.id.display_name)
        nameTextView.setSingleLine(true)
        nameTextView.text = ""
        nameTextView.textSize = 17f
        nameTextView.maxLines = 1;
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            if (Build.VERSION.SDK_INT < 23) {
                nameTextView.setTextAppearance(context, R.style.ContactNameSemiRegular)
            } else {
                nameTextView.setTextAppearance(R.style.ContactNameSemiRegular)
            }

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        if(isRTL) {
            nameTextView.gravity = Gravity.END
        }else{
            params.addRule(CENTER_VERTICAL)
            nameTextView.gravity = Gravity.START
        }

        nameTextView.layoutParams = params
        nameLayout.addView(nameTextView)

    }

    private fun createRightContainer() {
        rightContainer = RelativeLayout(this.context)
        rightContainer.id = R.id.right_container
        rightContainer.gravity = Gravity.CENTER
        val defaultMargin = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_end) ?: 0
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


        if(isRTL){
            if(Build.VERSION.SDK_INT>18) {

                params.bottomMargin = dipToPxInt(4)
                params.topMargin = dipToPxInt(4)
                params.setMarginEndCompat(dipToPxInt(16))
                if(Build.VERSION.SDK_INT>=17){
                    params.marginStart = defaultMargin
                }else{
                    params.leftMargin = defaultMargin
                }

            }
        }else{
            params.bottomMargin = dipToPxInt(4)
            params.topMargin = dipToPxInt(4)
            params.setMarginEndCompat(dipToPxInt(16))
            if(Build.VERSION.SDK_INT>=17){
                params.marginStart = defaultMargin
            }else{
                params.leftMargin = defaultMargin
            }


        }



        params.addRule(CENTER_VERTICAL)

        val avatarLayoutId = avatarImageView.id;

        if(Build.VERSION.SDK_INT>=17){
            params.addRule(END_OF,avatarLayoutId)
        }else{
            params.addRule(RIGHT_OF,avatarLayoutId)
        }

        rightContainer.layoutParams = params
        // topR and bottomL add themselves to rightContainer, so they must be created after it and
        // before it is added to the row.
        createTopR()
        createBottomL()

        addView(rightContainer)
    }

    private fun createTopR() {
        topR = RelativeLayout(this.context)
        topR.setPadding(0, 0, dipToPxInt(2), 0)
        val txtParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        txtParams.addRule(ALIGN_PARENT_TOP)
        topR.layoutParams = txtParams

        createDateTextView()
        createNameLayout()
        rightContainer.addView(topR)

    }

    /**
     * Uses the same placement as bottomL (25dp top margin, 2dp top padding) so typing shows in the
     * last-message line.
     */
    private fun createTypingContainer() {
        _typingContainer = RelativeLayout(context)
        val params = LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        params.addRule(BELOW, topR.id)
        params.topMargin = dipToPxInt(25)
        _typingContainer?.setPadding(0, dipToPxInt(2), 0, 0)
        _typingContainer?.layoutParams = params
        rightContainer.addView(_typingContainer)
    }

    private fun createTypingText() {
        this._typingText = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        params.addRule(CENTER_VERTICAL)
        val typingViewId = getTypingView().id
        if(Build.VERSION.SDK_INT>=17) {
            params.addRule(END_OF, typingViewId)
        }else{
            params.addRule(RIGHT_OF, typingViewId)
        }
        _typingText?.layoutParams = params
        _typingText?.setSingleLine(true)
        _typingText?.ellipsize = TextUtils.TruncateAt.END
        _typingText?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        _typingContainer?.addView(this._typingText)
    }

    override fun startAnimatingTyping() {
    }

    /**
     * mTypingObjectInfo is cleared before configureInfo so the redraw does not start typing again.
     * The shared TypingManager object is cleared too.
     */
    override fun stopAnimatingTyping() {
        _typingContainer?.visibility = View.GONE
        bottomL.visibility = View.VISIBLE
        infoTextView.visibility = View.VISIBLE

        mTypingObjectInfo = null
        TypingManager.setTypingObject(null)
        configureInfo()

    }

    /**
     * Posted to the main handler so the TextView is changed on the UI thread. typingInfo is read
     * when the runnable runs, not when it is posted.
     */
    override fun typingCountChanged() {
        MainApplication.getMainHandler().post(Runnable {
            getTypingText().text = typingInfo
        })
    }

    /**
     * The row is handed over as a WeakReference, so the animation does not keep the row reachable.
     * The view is 35dp wide and starts hidden.
     */
    private fun createTypingView() {
        _typingView = TypingAnimation(context)
        _typingView?.id = R.id.typing_view
        val params = RelativeLayout.LayoutParams(dipToPxInt(35), RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_VERTICAL);
        _typingView?.setLayoutParams(params);
        _typingView?.setPadding(0, 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0, 0)
        _typingView?.setAdjustViewBounds(true)
        getTypingView().delegate = WeakReference(this)
        _typingView?.clearAnimation()
        _typingView?.setAnimation("d65656ots.json")
        _typingView?.visibility = View.GONE
        _typingContainer?.addView(_typingView)
    }

    private fun getBadgeTextView() : TextView {
        if (_badgeTextView == null) {
            _badgeTextView = TextView(context)
            _badgeTextView?.id = R.id.conversation_history_item_badge
            _badgeTextView?.gravity = Gravity.CENTER
            _badgeTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            _badgeTextView?.textSize = 14f
            _badgeTextView?.visibility = View.GONE
            _badgeTextView?.text = ""
            _badgeTextView?.setSingleLine(true)
            _badgeTextView?.background = ContextCompat.getDrawable(context, R.drawable.conversation_history_tab_badge_background)
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val d = context?.resources?.getDimension(R.dimen.conversation_list_item_badge_margin)?.toInt() ?: 0
            params.rightMargin = d

            if(isRTL){
                val d1 = context?.resources?.getDimension(R.dimen.conversation_list_item_badge_margin)?.toInt() ?: 0
                params.leftMargin = d1
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.gravity = Gravity.START or CENTER_VERTICAL
            } else {
                params.gravity = CENTER_VERTICAL
            }

            _badgeTextView?.layoutParams = params
            // The info text and pinned icon are removed and re-added so bottomL always ends up
            // ordered info text, pinned icon, badge, whichever of these was created first.
            bottomL.removeView(infoTextView)
            bottomL.addView(infoTextView)
            if (_pinnedImageView != null) {
                bottomL.removeView(_pinnedImageView)
                bottomL.addView(_pinnedImageView)
            }
            bottomL.addView(_badgeTextView)
        }

        return _badgeTextView!!
    }

    private fun getCheckBox() : ImageView {
        if (_checkBox == null) {
            _checkBox = ImageView(context)
            _checkBox?.id = R.id.selected_item_chech_box
            _checkBox?.setImageResource(R.drawable.ic_select_chat)
            _checkBox?.setBackgroundResource(R.drawable.check_box_shape)
            _checkBox?.visibility = View.GONE
            val itemHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height)
            val avatarSize = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
            // Half the gap between item height and avatar size. With a 72 px item and a 48 px
            // avatar this is 12 px. The !! operators throw if context is null.
            val verticalMargin = (itemHeight!! - avatarSize!!) / 2
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val startMargin = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_end) ?: 0
            params.leftMargin = startMargin
            if (Build.VERSION.SDK_INT >= 17) {
                params.marginStart = startMargin
            }
            params.bottomMargin = verticalMargin
            if (Build.VERSION.SDK_INT >= 17) {
                params.marginEnd = verticalMargin
            }
            params.addRule(ALIGN_PARENT_BOTTOM)
            _checkBox?.layoutParams = params
            addView(_checkBox)
        }

        return _checkBox!!
    }

    private fun getCheckboxSystemMessage() : ImageView {
        if (_checkboxSystemMessage == null) {
            _checkboxSystemMessage = ImageView(context)
            _checkboxSystemMessage?.setImageResource(R.drawable.ic_select_chat)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

            params.addRule(CENTER_VERTICAL)
            if(Build.VERSION.SDK_INT>=17) {
                params.addRule(END_OF, R.id.display_name)
            }else{
                params.addRule(RIGHT_OF, R.id.display_name)
            }

            _checkboxSystemMessage?.setPadding(dipToPxInt(11), 0, 0, 0)
            _checkboxSystemMessage?.layoutParams = params
            nameLayout.addView(_checkboxSystemMessage)
        }
        return _checkboxSystemMessage!!
    }

    /**
     * Added to topR, unlike the verified and system icons, which go into nameLayout next to
     * display_name.
     */
    private fun getGroupIconImageView() : ImageView {
        if (_groupIconImageView == null) {
            _groupIconImageView = ImageView(context)
            _groupIconImageView?.id = R.id.group_icon
            if (conversation?.isChannel == true) {
                _groupIconImageView?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_channel_small_icon ))
            }else{
                _groupIconImageView?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_group_icon_small ))
            }
            _groupIconImageView?.visibility = View.GONE
            val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

            params.addRule(CENTER_VERTICAL)
            _groupIconImageView?.layoutParams = params
            topR.addView(_groupIconImageView)
        }

        return _groupIconImageView!!
    }

    private fun getPinnedImageView() : ImageView {
        if (_pinnedImageView == null) {
            _pinnedImageView = ImageView(context)
            _pinnedImageView?.id = R.id.pinned_icon
            _pinnedImageView?.setImageResource(R.drawable.ic_pinned_notification)
            _pinnedImageView?.visibility = View.GONE
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.gravity = Gravity.START or CENTER_VERTICAL
            } else {
                params.gravity = CENTER_VERTICAL
            }

            _pinnedImageView?.layoutParams = params
            _pinnedImageView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_audio_play_left_margin) ?: 0, 0, 0, 0)
            bottomL.addView(_pinnedImageView)
        }

        return _pinnedImageView!!
    }

    /**
     * Returns 0 (no icon) for media still transferring, when a draft exists, for pending messages,
     * and for statuses other than seen, sent (serverRecived or preAckServer) or delivered.
     */
    private fun getStatusImage(message: ZangiMessage): Int {
        var statusImage = 0
        if (!message.isMedia || message.transferStatus == MessageTransferStatus.transferDone) {
            if (conversation?.incompleteText==null || conversation?.incompleteText=="") {
                if (message.status === MessageStatus.seen) {
                    statusImage = R.drawable.status_seen_app_color
                } else if (message.status !== MessageStatus.pending) {
                    if (message.status === MessageStatus.serverRecived || message.status === MessageStatus.preAckServer) {
                        statusImage = R.drawable.status_sent_app_color
                    } else if (message.status === MessageStatus.delivery) {
                        statusImage = R.drawable.status_delivered_app_color
                    }
                }
            }
        }

        // No status icon for empty text messages or messages without text
        if (message.msg.isNullOrEmpty() && (message.messageType === MessageType.text || message.msg == null)) {
            statusImage = 0
        }

        return statusImage
    }

    private fun getTypingContainer() : RelativeLayout {
        if (_typingContainer == null) {
            createTypingContainer()
        }

        return this._typingContainer!!
    }

    private fun getTypingText() : TextView {
        if (_typingText == null) {
            createTypingText()
        }

        return _typingText!!
    }

    private fun getTypingView() : TypingAnimation {
        if (_typingView == null) {
            createTypingView()
        }

        return _typingView!!
    }

    /**
     * Adds the draft prefix only when isHtml is true. When the conversation counts as drafted, the
     * first draftChars.size characters are coloured. With a 5-character draft string, that is
     * indices 0 to 5, leaving the space after it plain. Does nothing for null text.
     */
    fun highlightText(text: CharSequence?, isHtml:Boolean = true) {
        if (text == null) {
            return
        }
        val lang = context.resources.getString(R.string.draft)
        val draftChars = lang.toCharArray()
        val isDrafted = ((conversation?.unreadMsgCount ?: 0) <= 0) && (!conversation?.incompleteText.isNullOrEmpty())
        val outText: CharSequence = if (isDrafted && isHtml) "${context.resources.getString(R.string.draft)} $text" else text

        // The result is read as [start, length], and start is -1 when searchKey is not found. The
        // range is taken from text, not outText.
        val highlightRange = UiHelper.findHighlightRange(text.toString(), searchKey)
        if (highlightRange[0] == -1) {
            if (isDrafted) {
                val spannableString = SpannableString(outText)
                // setSpan throws when the text is shorter than the draft string, for example when
                // no prefix was prepended. The exception is logged and the text is shown without
                // the colour.
                try {
                    spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color)),
                        0,
                        draftChars.size,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spannableString.setSpan(context.resources.getString(R.string.draft),
                        0,
                        draftChars.size,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (ex: Exception) {
                    Logger.error(TAG, "Crash")
                }
                infoTextView.text = spannableString
            } else {
                infoTextView.text = outText
            }
        } else {
            val spannableString = SpannableString(outText)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color)), highlightRange[0], highlightRange[0] + highlightRange[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (isDrafted) {
                spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_color)),
                    0,
                    draftChars.size,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableString.setSpan(context.resources.getString(R.string.draft),
                    0,
                    draftChars.size,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                infoTextView.text = spannableString
            } else {
                infoTextView.text = spannableString
            }
        }
    }

    private fun isPaidChannel() : ImageView {
        if (_isPaidChannel == null) {
            _isPaidChannel = ImageView(context)
            _isPaidChannel?.setImageResource(R.drawable.ic_attach_money)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)

            params.addRule(CENTER_VERTICAL)
            params.addRule(ALIGN_PARENT_RIGHT)
            _isPaidChannel?.layoutParams = params
            rightContainer.addView(_isPaidChannel)
        }
        return _isPaidChannel!!
    }

    /**
     * Lazily created and clickable. Taps go to the delegate's onVerifiedChannelClick.
     */
    private fun isVerifiedChannelCheckBox() : ImageView {
        if (_isVerifiedChannelCheckBox == null) {
            _isVerifiedChannelCheckBox = ImageView(context)
            _isVerifiedChannelCheckBox?.setImageResource(R.drawable.ic_verefied_channel)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

            params.addRule(CENTER_VERTICAL)
            if(Build.VERSION.SDK_INT>=17) {
                params.addRule(END_OF, R.id.display_name)
            }else{
                params.addRule(RIGHT_OF, R.id.display_name)
            }

            _isVerifiedChannelCheckBox?.setPadding(dipToPxInt(5), 0, 0, 0)
            _isVerifiedChannelCheckBox?.layoutParams = params
            _isVerifiedChannelCheckBox?.setOnClickListener(OnClickListener { delegate?.onVerifiedChannelClick() })
            nameLayout.addView(_isVerifiedChannelCheckBox)
        }
        return _isVerifiedChannelCheckBox!!
    }

    /**
     * Only action 1 shows typing; any other value, including the -1 idle state, hides it. STOP is
     * sent only if the animation view was ever created, so stopping never builds the typing views.
     */
    private fun onTypingAction(action: Int, typingObject: TypingObject?) {
        if (action != 1) {
            if (_typingView != null) {
                getTypingView().typingEvent(TypingAnimation.Event.STOP, typingObject)
            }
            _typingContainer?.visibility = View.GONE
            bottomL.visibility = View.VISIBLE
        } else {
            // The container must exist before getTypingView and getTypingText are first called.
            // Their create methods add the new view to _typingContainer only if it is already
            // non-null, so calling this first is what attaches them. The container takes this
            // row's own visibility.
            getTypingContainer().visibility = visibility
            getTypingView().visibility = View.GONE
            infoTextView.visibility = View.GONE
            bottomL.visibility = View.VISIBLE
            getTypingView().typingEvent(TypingAnimation.Event.START, typingObject)
            // Groups show the typing users from the animation view, and one-to-one chats show a
            // fixed string.
            typingInfo = if (conversation != null && conversation?.isGroup == true) {
                getTypingView().typingUsers
            } else {
                context.resources.getString(R.string.subtitle_typing)
            }
            getTypingText().text = typingInfo
        }
    }

    /**
     * Incoming, personal and channel messages show no status icon. Otherwise the icon sits on the
     * right in RTL and on the left in LTR, with a 10 px gap in raw pixels, not dp.
     */
    private fun showLastMessageStatus(lastMessage: ZangiMessage?) {
        if (lastMessage == null || conversation == null) {
            infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            val isPersonal = conversation?.isPersonal
            if (lastMessage.isIncoming == true || isPersonal==true) {
                infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                infoTextView.compoundDrawablePadding = 0
            } else {
                if(conversation?.isChannel==true){
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    infoTextView.compoundDrawablePadding = 0
                }else {
                    val statusImage = getStatusImage(lastMessage)
                    if (isRTL) {
                        infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusImage, 0)
                    } else {
                        infoTextView.setCompoundDrawablesWithIntrinsicBounds(statusImage, 0, 0, 0)
                    }

                    infoTextView.compoundDrawablePadding = 10
                }
            }
        }
    }

    private fun updateInfoTextWidth() {
        // Sensitive channels the user has not joined (or with no status) show an empty preview.
        if (conversation != null && conversation!!.isSensitiveChannel) {
            val userStatus = conversation?.zangiGroup?.channel?.userStatus
            if (userStatus == null || userStatus == UserStatus.NO_MEMBER.ordinal) {
                infoTextView.text = ""
                return
            }
        }
        // Both orientations use the same formula. At a density of 2 and 720 px, this is 720 - 36 -
        // 252 = 432 px.
        this.lastMsgWidth = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ZangiEngine.getInstance().configurationService.screenWidth - dipToPxInt(18) - dipToPxInt(126)
        } else {
            ZangiEngine.getInstance().configurationService.screenWidth - dipToPxInt(18) - dipToPxInt(126)
        }

        val msg = conversation?.lastMessageSpanable ?: ""
        val textInfo = TextUtils.ellipsize(msg,
            infoTextView.paint,
            lastMsgWidth.toFloat(),
            TextUtils.TruncateAt.END)
        // When ellipsizing comes back empty, for example for an empty spannable, the text falls
        // back to the spannable, then lastMessage, then the raw message text. The view's own END
        // ellipsizing then applies.
        if(TextUtils.isEmpty(textInfo)) {
            this.infoTextView.ellipsize = TextUtils.TruncateAt.END
            val messageInfo = conversation?.lastMessageSpanable
            if (messageInfo != null && messageInfo.isNotEmpty()) {
                this.infoTextView.text = messageInfo
                return
            }

            val message = conversation?.lastMessage
            if (message != null && message.isNotEmpty()) {
                this.infoTextView.text = message
                return
            }

            this.infoTextView.text = conversation?.zangiMessages?.msg;
        } else {
            this.infoTextView.text = textInfo
        }
    }







    /**
     * Callbacks from the row: long press on the row, and taps on the verified channel icon.
     */
    interface ConversationListItemListener {
        fun onItemLongClick(conversationListItem: ConversationListItem)
        fun onVerifiedChannelClick()
    }
    companion object {
        private val TAG: String = javaClass.canonicalName ?: "ConversationListItem"
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs after
     * the init block above. Any value the init block wrote here would be reset to false.
     */
    private var _itemSelected = false

}
