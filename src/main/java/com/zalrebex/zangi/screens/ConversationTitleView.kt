/*
 * A toolbar that shows a conversation's avatar, its title, and a status line under the title, with
 * a typing indicator beside the status line. The init block builds the avatar and a vertical title
 * layout holding the title and a bottom row with the status text. It then turns status updates on
 * after 1300 ms and replays whatever state setOnlineStatus recorded in the meantime.
 * setOnlineStatus turns a StatusState into text, and setStatus shows that text either directly or
 * through a dim-and-restore fade. While the view is attached, connection events arrive through
 * NotificationCenter, and a lost connection only shows the waiting-network text after a 7000 ms
 * delay.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference
import java.util.GregorianCalendar

/**
 * When isSimple is true, the avatar, the title layout and the fade animations are never built, and
 * status updates are never enabled. Implementing TypingAnimation.Delegate lets the typing view
 * built in createTypingView report when typing stops and when the typing count changes.
 */
class ConversationTitleView(context: Context?, isSimple: Boolean) : Toolbar(context), TypingAnimation.Delegate {
    /**
     * fadeIn dims the status text from alpha 1 to 0.2, and its listener swaps the text. fadeOut
     * then brings the text back from 0.2 to 1.
     */
    private var fadeIn: AlphaAnimation? = null
    private var fadeOut: AlphaAnimation? = null
    var isChangeWithAnimation: Boolean = true
    /**
     * This holds the last value passed to connectionStatusChanged. The delayed runnable reads it
     * to decide between the waiting-network text and the previous status.
     */
    private var isNetwork: Boolean = false
    /**
     * This stays false until the delayed post in init runs. While it is false, setOnlineStatus
     * only records the requested state and draws nothing.
     */
    private var isSetStatus: Boolean = false
    var titleView: SimpleTextView? = null
    var titleLayout: LinearLayout? = null
    private var _typingView: TypingAnimation? = null
    private var bottomLayout: LinearLayout? = null
    lateinit var statusTextView: SimpleTextView
    /**
     * This is true while the waiting-network runnable is pending, so repeated disconnect events do
     * not post it a second time.
     */
    private var isDuringDelay: Boolean = false
    /**
     * PREV restores this text. TAB_FOR_INFO, LAST_VISIT, ONLINE, GROUP and SYSTEM_MESSAGE set it,
     * and so does createStatusTextView. TYPING and WAITING_NETWORK leave it alone, so both are
     * temporary overlays.
     */
    private var lastStatus: CharSequence? = null
    private var statusState: StatusState
    /**
     * This is the payload saved together with statusState before status updates are enabled. It is
     * -1 when the state needs no payload.
     */
    private var additional: Any = -1
    val calendar: GregorianCalendar
    /**
     * This is the text to show once the fade ends. During a fade it can differ from the text still
     * on screen, because fadeIn's listener copies it in only when the fade finishes.
     */
    private var status: CharSequence? = null
    var contactAvatar: AvatarImageView? = null
    val runnable: Runnable
    var delegate: WeakReference<TitleClickDelegate>? = null

    /**
     * Reads and writes go through titleView!!, so they fail on a view built with isSimple = true.
     * A null title is stored as an empty string.
     */
    var conversationTitle: CharSequence?
        get() = titleView!!.text
        set(title) = titleView!!.setText(if (title == null) "" else title)

    /**
     * The setter shows or hides the avatar at once. With no avatar, as in a simple view, only the
     * flag changes.
     */
    var isShowOrHideContactAvatar: Boolean = true
        set(flag) {
            field = flag
            if (flag) {
                contactAvatar?.visibility = View.VISIBLE
            } else {
                contactAvatar?.visibility = View.GONE
            }
        }

    /**
     * The typing view is created on the first read. Code that only wants to stop typing checks
     * _typingView first, so it does not create the view just to stop it.
     */
    val typingView: TypingAnimation
        get() {
            if (_typingView == null) {
                createTypingView()
            }
            return _typingView!!
        }

    fun getStatus(): CharSequence? = status

    enum class StatusState {
        ONLINE, TAB_FOR_INFO, LAST_VISIT, GROUP, SYSTEM_MESSAGE, TYPING, PREV, PERSONAL, WAITING_NETWORK, NOT_SHOW_STATUS
    }

    interface TitleClickDelegate {
        fun onTitleClick2()
    }

    init {
        this.calendar = GregorianCalendar()
        this.isChangeWithAnimation = true
        this.statusState = StatusState.TAB_FOR_INFO
        this.additional = -1
        if (!isSimple) {
            setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
            createContactAvatar()
            createTitleLayout()
            // Status drawing is held back for 1300 ms. If a caller asks for ONLINE at 200 ms,
            // nothing is shown then, but at 1300 ms this replays ONLINE with its stored payload.
            MainApplication.getMainHandler().postDelayed({
                isSetStatus = true
                setOnlineStatus(statusState, additional)
            }, 1300)
            createAnimation()
        }
        // Shows the waiting-network status if the connection is still down when the delay ends
        this.runnable = Runnable {
            isDuringDelay = false
            Logger.infoJoined("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
            val additional = -1
            if (!isNetwork) {
                Logger.infoJoined("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
                setOnlineStatus(StatusState.WAITING_NETWORK, additional)
                setContentInsetStartWithNavigation(0)
            } else {
                setOnlineStatus(StatusState.PREV, additional)
            }
        }
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        // If there is no context, the avatar falls back to a size of 0 by 0.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.setMarginEndCompat(dipToPxInt(10))
        contactAvatar?.layoutParams = params
        contactAvatar?.id = R.id.contact_row_image_avatar
        contactAvatar?.avatarSizeType = AvatarSizeType.SMALL
        contactAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        contactAvatar?.isObservers = true
        // An avatar click goes to the delegate just like a title click, except that it skips the
        // group-call check the title layout makes.
        contactAvatar?.setOnClickListener { delegate?.get()?.onTitleClick2() }
        addView(contactAvatar)
    }

    /**
     * Stops any fade that is running, puts back the last persistent status, and drops a pending
     * waiting-network check.
     */
    fun cancelAnimation() {
        statusTextView!!.clearAnimation()
        setOnlineStatus(StatusState.PREV, -1)
        removeCallbacks(runnable)
    }

    /**
     * There are three avatar sources. A non-group conversation with contacts uses the first
     * contact's identifier. Any other normal conversation uses its jid together with the group
     * flag. A system message or a null conversation gets the app icon, scaled to the small avatar
     * size and cut into a circle.
     */
    fun configureAvatar(conversation: Conversation?) {
        contactAvatar?.visibility = View.VISIBLE
        // Comparing with false sends a null conversation to the app-icon branch.
        if (conversation?.isSystemMessage() == false) {
            if (conversation.contactNumber?.contacts?.isNotEmpty() == true && !conversation.isGroup()) {
                contactAvatar?.loadAvatar(conversation.contactNumber?.contacts?.get(0)!!.identifire)
            } else {
                contactAvatar?.loadAvatar(conversation.conversationJid, conversation.isGroup())
            }
        } else {
            contactAvatar?.setBackgroundResource(0)
            val baseBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            val bitmap = Bitmap.createScaledBitmap(baseBitmap, AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL), true)
            val circleBitmap = AvatarImageView.toCircle(bitmap)
            contactAvatar?.setBitmapToView(circleBitmap)
        }
    }

    /**
     * Reconnecting restores the previous status at once. A disconnect waits 7000 ms, and only when
     * the title layout is visible and no wait is already pending. Example: disconnect at 0 s and
     * reconnect at 3 s shows PREV at 3 s. At 7 s the runnable sees isNetwork is true and issues
     * PREV again, so the waiting-network text never appears.
     */
    fun connectionStatusChanged(isConnected: Boolean) {
        if (isConnected) {
            this.isNetwork = true
            setOnlineStatus(StatusState.PREV, -1)
        } else {
            this.isNetwork = false
            if (titleLayout == null || titleLayout!!.visibility != View.VISIBLE || isDuringDelay) return
            isDuringDelay = true
            postDelayed(runnable, 7000)
        }
    }

    /**
     * A change takes about 500 ms in total: 250 ms dimming with deceleration, then the text swap,
     * then 250 ms brightening with acceleration.
     */
    fun createAnimation() {
        fadeIn = AlphaAnimation(1f, 0.2f)
        fadeIn!!.interpolator = DecelerateInterpolator()
        fadeIn!!.duration = 250
        // This keeps the text dimmed at 0.2 after fadeIn ends, until the listener starts fadeOut.
        // Without it, the old text would flash back at full alpha before the swap.
        fadeIn!!.fillAfter = true
        fadeOut = AlphaAnimation(0.2f, 1f)
        fadeOut!!.interpolator = AccelerateInterpolator()
        fadeOut!!.duration = 250
        fadeIn!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                statusTextView!!.text = status
                statusTextView!!.clearAnimation()
                statusTextView!!.startAnimation(fadeOut)
            }

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    /**
     * This needs titleLayout to exist already. createTitleLayout calls it after createTitleView,
     * which places the status row below the title.
     */
    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusTextView()
        titleLayout!!.addView(bottomLayout)
    }

    fun createStatusTextView() {
        statusTextView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = 5
        // In RTL the status text gets weight 15, and the typing view gets weight 1.
        if (RtlUtils.isRtl) params.weight = 15f
        statusTextView!!.layoutParams = params
        statusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        statusTextView!!.setTextSize(13)
        // The one-shot flag skips the contact hint and is cleared here
        val conversation = if (AppConstants.skipContactStatus) null else ZangiConversationManager.getCurrentConversation()
        // A null conversation, including the case where the skip flag is set, or a group call
        // starts with an empty status. Any other conversation starts with the tap-for-info hint,
        // and that hint also becomes lastStatus.
        if (conversation == null || conversation.isGroupCall()) {
            AppConstants.skipContactStatus = false
            val membersText = String.format("%s / %s", 0, "1000 " + resources.getString(R.string.members_lowercase_text))
            statusTextView!!.text = ""
            setStatus("")
            lastStatus = status
        } else {
            statusTextView!!.text = context.getString(R.string.tab_for_info_contact)
            setStatus(context.getString(R.string.tab_for_info_contact))
            lastStatus = status
        }
        // The status text starts hidden. setOnlineStatus decides later whether it becomes visible.
        statusTextView!!.visibility = View.GONE
        bottomLayout!!.addView(statusTextView)
        setContentInsetStartWithNavigation(0)
        if (ZangiConversationManager.getCurrentConversation() != null && (ZangiConversationManager.getCurrentConversation()!!.isFromServer() || ZangiConversationManager.getCurrentConversation()!!.isPersonal() || ZangiConversationManager.getCurrentConversation()!!.isSystemMessage())) {
            statusTextView!!.visibility = View.GONE
        }
    }

    fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        titleLayout!!.layoutParams = params
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        // Title clicks do nothing for group-call conversations. Otherwise they go to the delegate
        // through its weak reference.
        titleLayout!!.setOnClickListener {
            val conversation = ZangiConversationManager.getCurrentConversation()
            if (conversation != null && conversation.isGroupCall()) {
                return@setOnClickListener
            }
            delegate?.get()?.onTitleClick2()
        }
        titleLayout!!.setPadding(0, 0, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, 0)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        createBottomLayout()
        addView(titleLayout)
    }

    fun createTitleView() {
        RtlUtils.isRtl
        titleView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        titleView!!.layoutParams = params
        titleView!!.setTextSize(17)
        titleView!!.text = "  "
        // Builds the medium-weight sans-serif family, which sets the title apart from the 13-size
        // status text.
        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView!!.setTypeface(typeface)
        setContentInsetStartWithNavigation(0)
        titleLayout!!.addView(titleView)
    }

    /**
     * The typing view is 35 dp wide. In LTR it is inserted at index 0, so it sits before the
     * status text. In RTL it is appended after the status text and gets weight 1.
     */
    fun createTypingView() {
        val isRtl = RtlUtils.isRtl
        _typingView = TypingAnimation(context)
        val params = LinearLayout.LayoutParams(dipToPxInt(35), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            params.weight = 1f
        }
        _typingView!!.setPadding(0, 0, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0, 0)
        _typingView!!.adjustViewBounds = true
        _typingView!!.layoutParams = params
        _typingView!!.clearAnimation()
        _typingView!!.setAnimation("white_typing_anim.json")
        // The typing view reports stop and count changes back through this weak reference.
        _typingView!!.delegate = WeakReference(this)
        _typingView!!.visibility = View.GONE
        if (isRtl) {
            bottomLayout!!.addView(_typingView)
        } else {
            bottomLayout!!.addView(_typingView, 0)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer exists only while the view is attached. The payload is cast to Boolean, so
        // the event has to carry one.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationEvent.CONNECTION_STATUS_CHANGED) { data -> this@ConversationTitleView.connectionStatusChanged(data as Boolean) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * An activity of 1 starts typing, and any other value stops it. Group typing shows the names
     * from typingUsers, while other conversations show the generic typing string.
     */
    fun onTypingAction(activity: Int, data: TypingObject? = null) {
        when (activity) {
            1 -> {
                typingView.typingEvent(TypingAnimation.Event.START, data)
                val status: String?
                if (data != null && data.isGroup()) {
                    status = typingView.typingUsers
                } else {
                    status = context.resources.getString(R.string.subtitle_typing)
                }
                // setOnlineStatus sets statusState to TYPING before calling here, so setStatus
                // writes this text directly without a fade.
                setStatus(status)
            }

            else -> {
                if (_typingView != null) {
                    typingView.typingEvent(TypingAnimation.Event.STOP, data)
                }
            }
        }
    }

    /**
     * Before updates are enabled, only non-PREV and non-TYPING states are saved for replay. After
     * that, every state except TYPING and NOT_SHOW_STATUS first stops typing, then sets its text.
     */
    fun setOnlineStatus(state: StatusState, additionalObject: Any, typingObj: TypingObject? = null) {
        if (!isSetStatus) {
            if (state != StatusState.PREV && state != StatusState.TYPING) {
                this.statusState = state
                this.additional = additionalObject
            }
            return
        }
        when (state) {
            StatusState.TAB_FOR_INFO -> {
                onTypingAction(0, typingObj)
                setStatus(context.getString(R.string.tab_for_info_contact))
                lastStatus = context.getString(R.string.tab_for_info_contact)
            }

            StatusState.LAST_VISIT -> {
                onTypingAction(0, typingObj)
                // LAST_VISIT and GROUP expect a String payload. Any other type throws
                // ClassCastException on the cast.
                val visit = additionalObject as String
                setStatus(visit)
                lastStatus = visit
            }

            StatusState.ONLINE -> {
                onTypingAction(0, typingObj)
                setStatus(context.getString(R.string.online))
                lastStatus = context.getString(R.string.online)
            }

            StatusState.GROUP -> {
                onTypingAction(0, typingObj)
                setStatus(additionalObject as String)
                lastStatus = additionalObject as CharSequence?
            }

            StatusState.SYSTEM_MESSAGE -> {
                onTypingAction(0, typingObj)
                setStatus("")
                lastStatus = ""
            }

            StatusState.TYPING -> {
                this.statusState = state
                onTypingAction(1, typingObj)
            }

            StatusState.PREV -> {
                onTypingAction(0, typingObj)
                // A missing lastStatus is shown as an empty status.
                setStatus(if (lastStatus == null) "" else lastStatus)
            }

            StatusState.WAITING_NETWORK -> {
                onTypingAction(0, typingObj)
                // This text is never saved to lastStatus, so a later PREV returns to the status
                // shown before the disconnect.
                val strWaitingNetwork = context.resources.getString(R.string.waiting_network)
                setStatus(strWaitingNetwork)
            }

            // This hides the status line, and the visibility block below skips it because the
            // state is NOT_SHOW_STATUS.
            StatusState.NOT_SHOW_STATUS -> statusTextView!!.visibility = View.GONE

            else -> {}
        }
        // statusState changes only after the switch, so the setStatus calls above still see the
        // old state. Example: going from TYPING to PREV, setStatus runs while the state is still
        // TYPING, so the restored text appears without a fade.
        this.statusState = state
        // The status line shows only for a current conversation that is not from the server, not
        // personal and not a system message, and only when the status field is non-empty. This
        // check reads the field that setStatus sets outside typing.
        if (ZangiConversationManager.getCurrentConversation() != null && !(ZangiConversationManager.getCurrentConversation()!!.isFromServer() || ZangiConversationManager.getCurrentConversation()!!.isPersonal() || ZangiConversationManager.getCurrentConversation()!!.isSystemMessage())) {
            if (statusState != StatusState.NOT_SHOW_STATUS) {
                if (TextUtils.isEmpty(status)) {
                    statusTextView!!.visibility = View.GONE
                } else {
                    statusTextView!!.visibility = View.VISIBLE
                }
            }
            return
        }
        statusTextView!!.visibility = View.GONE
    }

    /**
     * In TYPING state, the title goes straight to the screen and the status field is left as it
     * was. In other states, the title is stored in status and then shown either through the fade
     * or, when isChangeWithAnimation is false, directly.
     */
    fun setStatus(title: CharSequence?) {
        // This compares against the text on screen, and during a fade also against the pending
        // status. During a fade the screen text is still the old one, so repeating the same title
        // restarts the fade.
        if (statusTextView!!.text != title || (statusTextView!!.animation != null && status != title)) {
            if (statusState == StatusState.TYPING) {
                statusTextView!!.clearAnimation()
                statusTextView!!.text = title
            } else {
                status = title
                if (isChangeWithAnimation) {
                    statusTextView!!.clearAnimation()
                    statusTextView!!.startAnimation(fadeIn)
                } else {
                    statusTextView!!.text = title
                }
            }
        }
    }

    /**
     * When typing ends, the view falls back to the last persistent status.
     */
    override fun stopAnimatingTyping() {
        setOnlineStatus(StatusState.PREV, -1)
    }

    /**
     * Nothing happens here, because onTypingAction already sets the typing text when typing
     * starts.
     */
    override fun startAnimatingTyping() {}

    /**
     * The list of typing names is refreshed. While the state is TYPING, setStatus writes it
     * without a fade.
     */
    override fun typingCountChanged() {
        setStatus(typingView.typingUsers)
    }
}
