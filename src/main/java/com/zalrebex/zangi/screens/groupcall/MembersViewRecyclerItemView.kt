/*
 * Draws one row of the group-call member list straight onto the canvas, with no child views. A row
 * is either a gray section header or a member row with avatar, name, call status, mic icon and a
 * text button on the right. configureItem copies a MemberListItem and the current
 * ConferenceManager state into fields and starts an asynchronous avatar load, and each setter
 * triggers a repaint from those fields. onMeasure and onDraw both branch on the section type.
 * Drawing a member row records the button's hit rectangle, which onTouchEvent tests later, so taps
 * only register after a draw.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.screens.AvatarImageView
import java.lang.ref.WeakReference

class MembersViewRecyclerItemView(context: Context): View(context) {
    private var callStatusDrawable: Drawable? = null
    /**
     * Member rows are this tall (76dp), and section headers are half of it (38dp).
     */
    private val itemHeight = dipToPxInt(76)
    private var avatarPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
    private var namePaint = TextPaintHolder.getContactNamePaint()
    private var callStatusPaint = TextPaintHolder.getSubTextPaint()
    private var muteUnMutePaint = TextPaintHolder.getTabIconPaint()
    private var dividerPaint = TextPaintHolder.getDividerPaint()
    private var sectionPaint = TextPaintHolder.getSubTextBoldPaint()

    /**
     * Rebuilt every time a member row is drawn, even when the label is empty. It stays null until
     * the first such draw.
     */
    private var muteStatusRect: Rect? = null
    private var avatarBitmap: Bitmap? = null
    private var name: String? = null
    private var callStatus: String? = null
    private var callStatusDrawableResId: Int? = null
    /**
     * Holds a localized label, and that exact text also picks the touch action. An empty string
     * means the row has no button.
     */
    private var muteOrUnMute: String = ""
    private var itemType: MemberListItem.SectionType? = null
    private var memberType = ""
    /**
     * Comes from item.isSelected(). When true, it overrides the section type with a simpler layout
     * and centers the name vertically.
     */
    private var hostIsChange = false
    /**
     * Read when the view is created and again on every bind, so a recycled view follows the
     * call's current initiator.
     */
    private var initByMy = ConferenceManager.isInitiateByMy
    /**
     * Adapter position, passed back unchanged to the delegate. Non-initiators only see the button
     * on a row at position 1.
     */
    private var position = 0
    /**
     * Count of in-call members. The add action exists only while this is below 4.
     */
    private var inCallItemsSize = 0
    /**
     * The pending avatar load, cancelled before a new load starts or when the member has no
     * number.
     */
    private var task: AvatarImageView.AvatarHelper.AvatarLoadTask? = null

    var delegate: ItemActionListener? = null

    /**
     * The bitmap is drawn at its own size, placed 16dp from the left and 9dp from the top, with no
     * scaling.
     */
    private fun drawAvatar(canvas: Canvas) {
        avatarBitmap?.let {
            canvas.drawBitmap(it, dipToPxInt(16).toFloat(), dipToPxInt(9).toFloat(), null)
        }
    }

    /**
     * The baseline is fixed at 52dp. When a mic icon exists, the text moves 12dp right to clear
     * the icon, which is 8dp wide.
     */
    private fun drawCallStatus(canvas: Canvas) {
        callStatus?.let {
            val bounds = Rect()
            val x: Int
            val y: Int
            callStatusPaint.getTextBounds(it,0, it.length, bounds )

            if (callStatusDrawable == null) {
                x = dipToPxInt(16) + avatarPadding + dipToPxInt(57)
                y = dipToPxInt(52)
            }else {
                x = dipToPxInt(16) + avatarPadding + dipToPxInt(57) + dipToPxInt(12)
                y = dipToPxInt(52)
            }
            canvas.drawText(it, x.toFloat(), y.toFloat(), callStatusPaint)
        }
    }

    /**
     * The icon is 8dp by 10dp. Its top is at 38dp + 4dp = 42dp and its bottom at 52dp, so it ends
     * on the status text baseline.
     */
    private fun drawCallStatusIcon(canvas: Canvas) {
        callStatusDrawable?.let {
            val left = dipToPxInt(16)+avatarPadding + dipToPxInt(57)
            val right = left + dipToPxInt(8)
            val top = itemHeight/2 +dipToPxInt(4)
            val bottom = top + dipToPxInt(10)

            it.setBounds(left, top, right, bottom)
            it.draw(canvas)
        }
    }

    /**
     * A 1-pixel line at 75dp, the last row of the 76dp item, starting at the text column rather
     * than the left edge.
     */
    private fun drawDivider(canvas: Canvas) {
        canvas.drawLine((dipToPxInt(16)+avatarPadding + dipToPxInt(57)).toFloat(), dipToPxInt(75).toFloat(), width.toFloat(), dipToPxInt(75).toFloat(), dividerPaint)
    }

    /**
     * This layout has no status text, mic icon or button. It shows the member type text on the
     * right instead.
     */
    private fun drawHostChangedItem(canvas: Canvas) {
        drawAvatar(canvas)
        drawName(canvas)
        drawItemType(canvas, memberType)
        drawDivider(canvas)
    }

    private fun drawItem(canvas: Canvas, muteStatus: String) {
        drawAvatar(canvas)
        drawName(canvas)
        drawMuteUnMuteButton(canvas, muteStatus)
        drawCallStatusIcon(canvas)
        drawCallStatus(canvas)
        drawDivider(canvas)
    }

    /**
     * Measured with callStatusPaint, right-aligned 16dp from the edge, and centered vertically by
     * half the text height.
     */
    private fun drawItemType(canvas: Canvas, itemType: String) {
        val nameBounds = Rect()
        callStatusPaint.getTextBounds(itemType, 0, itemType.length, nameBounds)
        val x = (width - dipToPxInt(16) - nameBounds.width()).toFloat()
        val y = (itemHeight/2 + nameBounds.height()/2).toFloat()
        canvas.drawText(itemType, x, y, callStatusPaint)
    }

    /**
     * The label is centered in a 28dp band whose top is (76dp - 28dp) / 2 = 24dp. The touch
     * rectangle extends 16dp beyond the text on the left, top and bottom, which gives a bigger tap
     * target than the text itself.
     */
    private fun drawMuteUnMuteButton(canvas: Canvas, muteStatus: String) {
        val circleTop = (itemHeight-dipToPxInt(28))/2
        val bounds = Rect()
        muteUnMutePaint.getTextBounds(muteStatus, 0, muteStatus.length, bounds)
        muteStatusRect = Rect()
        val y = circleTop + bounds.height() + (dipToPxInt(28)-bounds.height())/2
        val x = (width - dipToPxInt(16) - bounds.width() - dipToPxInt(15))
        muteStatusRect?.top = y-dipToPxInt(16)
        muteStatusRect?.left = x-dipToPxInt(16)
        muteStatusRect?.bottom = y + bounds.height() + dipToPxInt(16)
        muteStatusRect?.right = x + bounds.width()
        canvas.drawText(muteStatus, x.toFloat(), y.toFloat(), muteUnMutePaint)
    }

    /**
     * Available width is the view width minus 57+16+10+16+30 dp, minus the button label's width
     * measured with the name paint. For example, a 360dp-wide row with an empty label leaves
     * 231dp, and a longer name ends in an ellipsis.
     */
    private fun drawName(canvas: Canvas) {
        name?.let {
            val muteBounds = Rect()
            namePaint.getTextBounds(muteOrUnMute, 0, muteOrUnMute.length, muteBounds)
            val textWidth = width - dipToPxInt(57) - dipToPxInt(16) - dipToPxInt(10) - dipToPxInt(16) - dipToPxInt(15)*2 - muteBounds.width()
            val name = TextUtils.ellipsize(it, namePaint, textWidth.toFloat(), TextUtils.TruncateAt.END).toString()
            val x = (dipToPxInt(16) + avatarPadding  + dipToPxInt(57)).toFloat()

            val y: Float
            if (hostIsChange) {
                val nameBounds = Rect()
                namePaint.getTextBounds(it, 0, it.length, nameBounds)
                y = (itemHeight/2 + nameBounds.height()/2).toFloat()
            } else {
                // The baseline sits 4dp above the middle (34dp), which leaves room for the status
                // line at 52dp.
                y = (itemHeight/2 - dipToPxInt(4)).toFloat()
            }

            canvas.drawText(name, x, y, namePaint)
        }
    }

    /**
     * Fills the whole canvas with gray. y = itemHeight/4 + textHeight/2 centers the title in the
     * half-height header row.
     */
    private fun drawSaction(canvas: Canvas, title: String) {
        canvas.drawColor(ContextCompat.getColor(context, R.color.app_gray_6))
        val nameBounds = Rect()
        sectionPaint.getTextBounds(title, 0, title.length, nameBounds)
        val y = itemHeight/2/2 + nameBounds.height()/2
        canvas.drawText(title, dipToPxInt(16).toFloat(), y.toFloat(), sectionPaint)
    }

    /**
     * Position and count are stored even for a null item. With a null item, the view keeps drawing
     * the previous member's data.
     */
    fun configureItem(item: MemberListItem?, position: Int, inCallItemsCount: Int) {
        this.inCallItemsSize = inCallItemsCount
        this.position = position
        if (item == null) {
            return
        }
        val jid = item.member?.memberJid ?: ""
        hostIsChange = item.isSelected()
        initByMy = ConferenceManager.isInitiateByMy
        memberType = item.member?.memberType?.name ?: ""
        itemType = item.getSection()
        item.member?.let {
            // The host suffix is added only to the calling, ringing and in-call texts.
            val isHost = if (it.memberJid == ConferenceManager.callInitiator) " (${MainApplication.getMainContext().getString(R.string.host)})" else ""
            when (it.callState) {
                ChatMember.CallState.CALLING -> {
                    setCallStatus("${MainApplication.getMainContext().getString(R.string.calling)}$isHost")
                }
                ChatMember.CallState.RINGING -> {
                    setCallStatus("${MainApplication.getMainContext().getString(R.string.ringing_txt)}$isHost")
                }
                ChatMember.CallState.IN_CALL -> {
                    setCallStatus("${MainApplication.getMainContext().getString(R.string.in_call)}$isHost")
                }
                ChatMember.CallState.LEAVE, ChatMember.CallState.DECLINE -> {
                    setCallStatus("${MainApplication.getMainContext().getString(R.string.left)}")
                }
                else -> {
                    setCallStatus("${MainApplication.getMainContext().getString(R.string.not_in_call)}")
                }
            }
        }
        setName(item.member?.displayName?.toString())
        if (item.member?.callState == ChatMember.CallState.IN_CALL) {
            val isMut = ConferenceManager.getParticipantMuteMap()?.get(jid)
            // A missing mute entry counts as muted, like "1". Only other values show the mic-on
            // icon.
            val drawable = if (isMut == null || isMut == "1") {
                R.drawable.ic_mic_off
            } else {
                R.drawable.ic_mic_on
            }
            setCallStatusDrawableResId(drawable)
        } else {
            setCallStatusDrawableResId(null)
        }
        // Here the current user started the call. A row that is not the user's own and whose
        // status text is not exactly the in-call string gets a cancel label. Any other row gets a
        // label for the action opposite to its current mute state.
        if (initByMy) {
            setMuteOrUnMute(if ((item.member?.memberJid != AppUtils.getIdentityDisplayName()) && callStatus != MainApplication.getMainContext().getString(R.string.in_call)) MainApplication.getMainContext().getString(R.string.cancel) else if (ConferenceManager.getParticipantMuteMap()?.get(jid) == null || ConferenceManager.getParticipantMuteMap()?.get(jid) == "1") context.getString(R.string.anmute_member) else context.getString(R.string.mut_member))
        } else {
            // Here the current user did not start the call. Only the user's own row gets a mute
            // label, and every other row gets an empty label, so it shows no button.
            setMuteOrUnMute(if (jid == AppUtils.getIdentityDisplayName()) (if (ConferenceManager.getParticipantMuteMap()?.get(jid) == null || ConferenceManager.getParticipantMuteMap()?.get(jid) == "1") context.getString(R.string.anmute_member) else context.getString(R.string.mut_member)) else "")
        }

        item.member?.number?.let {
            loadAvatar(item.member?.number)
        } ?: run {
            task?.cancel()
            task = null
            setAvatarBitmap(null)
        }

    }

    fun loadAvatar(identifier: String?, isGroup: Boolean = false) {
        // A null identifier returns before the earlier task is cancelled.
        identifier ?: return
        task?.cancel()
        val item = AvatarImageView.AvatarHelper.WorkerItem()
        item.identifier = identifier
        item.isGroup = isGroup
        item.context = WeakReference(context)
        item.sizeType = AvatarSizeType.BIG
        item.isCache2 = false
        item.letterAllowed = true
        // The callback only stores the bitmap and invalidates. It does not check whether this view
        // has since been bound to a different member.
        item.callback = object : AvatarAndNameImage.AvatarLoadListener {
            override fun onAvatarLoaded(bitmap: Bitmap, isDefAvatar: Boolean) {
                setAvatarBitmap(bitmap)
            }
        }

        val task = AvatarImageView.AvatarHelper.AvatarLoadTask(item)
        this.task = task

        AvatarImageView.getMessageThread().post(task)
    }

    /**
     * hostIsChange takes priority over the section type. The add label for rows not in the call is
     * chosen here at draw time and never stored in muteOrUnMute.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            if (hostIsChange) {
                drawHostChangedItem(it)
            } else {
                when (itemType) {
                    MemberListItem.SectionType.IN_CALL_SECTION -> {
                        drawSaction(it, context.getString(R.string.in_call))
                    }
                    MemberListItem.SectionType.IN_CALL_ITEM -> {
                        if (initByMy) {
                            drawItem(it, muteOrUnMute)
                        } else {
                            if (position == 1) {
                                drawItem(it, muteOrUnMute)
                            } else {
                                drawItem(it, "")
                            }
                        }
                    }
                    MemberListItem.SectionType.NOT_IN_CALL_SECTION -> {
                        drawSaction(it,  context.getString(R.string.not_in_call))
                    }
                    MemberListItem.SectionType.NOT_IN_CALL_ITEM -> {
                        if ((ConferenceManager.callInitiator == AppUtils.getIdentityDisplayName()) && (inCallItemsSize < 4)) {
                            drawItem(it,  context.getString(R.string.add_button))
                        } else {
                            drawItem(it, "")
                        }
                    }
                    null -> Unit
                }
            }
        }
    }

    /**
     * The height spec is ignored. An unbound view (null type) measures zero high and takes no
     * space.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (itemType) {
            MemberListItem.SectionType.IN_CALL_ITEM, MemberListItem.SectionType.NOT_IN_CALL_ITEM -> {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), itemHeight)
            }
            MemberListItem.SectionType.IN_CALL_SECTION, MemberListItem.SectionType.NOT_IN_CALL_SECTION -> {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), itemHeight/2)
            }
            null -> setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0)
        }
    }

    /**
     * Acts only on ACTION_DOWN, inside the rectangle from the last draw, and only when
     * muteOrUnMute is non-empty. This holds even for rows not in the call, whose drawn add label
     * is separate from muteOrUnMute.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        muteStatusRect?.let {
            if (muteOrUnMute.isNotEmpty() && it.contains(event.x.toInt(), event.y.toInt()) && (event.action == MotionEvent.ACTION_DOWN)) {
                when (itemType) {
                    MemberListItem.SectionType.IN_CALL_ITEM -> {
                        // The label flips right away, without waiting for the mute map. For
                        // example, tapping the unmute label reports "0" and then shows the mute
                        // label.
                        if (muteOrUnMute == context.getString(R.string.anmute_member)) {
                            delegate?.onMuteChanged(position, "0")
                            setMuteOrUnMute(context.getString(R.string.mut_member))
                        } else if (muteOrUnMute == context.getString(R.string.mut_member)) {
                            delegate?.onMuteChanged(position, "1")
                            setMuteOrUnMute(context.getString(R.string.anmute_member))
                        } else if (muteOrUnMute == MainApplication.getMainContext().getString(R.string.cancel)) {
                            delegate?.onCancelClick(position)
                        }
                    }
                    MemberListItem.SectionType.NOT_IN_CALL_ITEM -> {
                        // Repeats the add condition from onDraw, so the tap only does something
                        // when the add label was drawn.
                        if ((ConferenceManager.callInitiator == AppUtils.getIdentityDisplayName()) && (inCallItemsSize < 4)) {
                            delegate?.onInCallItemClick(position)
                        }
                    }
                    else -> {
                        // Headers inside the stale rectangle consume the touch without any action.
                        return true
                    }
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun getAvatarBitmap(): Bitmap? = avatarBitmap

    fun getName(): String? = name

    fun getCallStatus(): String? = callStatus

    fun getCallStatusDrawableResId(): Int? = callStatusDrawableResId

    fun getMuteOrUnMute(): String = muteOrUnMute

    public fun setAvatarBitmap(bitmap: Bitmap?) {
        this.avatarBitmap = bitmap
        invalidate()
    }

    fun setName(name: String?) {
        this.name = name
        // Requests a new layout instead of only invalidating.
        requestLayout()
    }

    fun setCallStatus(status: String?) {
        this.callStatus = status
        invalidate()
    }

    /**
     * Re-resolves the drawable on every call. A null resId removes the icon, so the status text
     * moves back left.
     */
    fun setCallStatusDrawableResId(resId: Int?) {
        this.callStatusDrawableResId = resId
        resId?.let {
            callStatusDrawable = ContextCompat.getDrawable(context, it)
            invalidate()
        } ?: run {
            callStatusDrawable = null
            invalidate()
        }
    }

    fun setMuteOrUnMute(status: String) {
        this.muteOrUnMute = status
        invalidate()
    }

    /**
     * In onMuteChanged, "0" means unmute and "1" means mute, matching the mute map values read in
     * configureItem.
     */
    interface ItemActionListener {
        fun onMuteChanged(position: Int, mute: String)
        fun onInCallItemClick(position: Int)
        fun onCancelClick(position: Int)
    }
}
