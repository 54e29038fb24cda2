/*
 * A custom ViewGroup that draws a message's time (or, in channels, an owner name and the time)
 * onto the canvas, with status icons around it, and hosts one child Lottie animation used as a
 * pending indicator. Assigning message stores it, builds the text through setText, registers this
 * view as listener on calculationObj's state and calls updateStatus. updateStatus then shows or
 * hides the animation, picks the icons from the edited flag and the delivery state, sets the text
 * colour and stores the icons for drawing. createLayout turns the text into a StaticLayout, and
 * dispatchDraw paints the optional background, the icons and that layout. calculationObj must be
 * set before message, because updateStatus returns at once while it is null.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.calc.LockedCache
import com.zalrebex.zangi.core.calc.StatusListener
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.utils.runDelayedOnMainThread
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.RtlUtils

import java.lang.ref.WeakReference
import java.text.Bidi
import kotlin.math.abs

/**
 * updateStatus overrides the StatusListener member, so the state held in calculationObj can call
 * back into this view when the status changes.
 */
class StatusView(context: Context) : ViewGroup(context), Drawable.Callback, StatusListener {

    private var _message: ZangiMessage? = null
    /**
     * Set from message.isChannel in the message setter. It switches the text to owner name plus
     * date, the icons to an eye bitmap, hides the animation and widens the measured width.
     */
    private var isChannelConversation = false

    /**
     * All five paddings are pixel values converted from dip once in init.
     */
    private val rightBitmapPadding: Int
    private val seenBitmapPadding: Int
    private val leftBitmapPadding: Int
    private val padding: Int
    private val onePadding: Int
    private val textPaint: TextPaint
    private val paint: Paint

    /**
     * Used as both the width and height of the animation child in onMeasure and onLayout; it falls
     * back to 0 when resources are null.
     */
    val loadingViewSize: Int = MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
    /**
     * Read only by getDate to choose between the context-aware formatter and the fixed pattern.
     */
    var isRTL: Boolean = false

    /**
     * Horizontal canvas translation, recomputed on every draw from which icons are present.
     */
    private var offsetX: Int = 0
    private var text: CharSequence? = null
    /**
     * Overwritten by the message setter with viewCount, or 0 when the message or count is null,
     * and read by the messageOwnerName setter.
     */
    var seenCount = 178
    var gravity = Gravity.END or Gravity.TOP
    /**
     * When true, createLayout truncates the text to the available width with a trailing ellipsis
     * before building the layout.
     */
    var isElipSizeEnd = true
    /**
     * True after onLayout and false after detach. It decides whether setText rebuilds the layout
     * at once with measuredWidth or waits for a new layout pass.
     */
    private var wasLayout: Boolean = false
    /**
     * dispatchDraw skips the background, icons and text entirely while this is null.
     */
    private var layout: Layout? = null
    /**
     * leftBitmap holds the edited marker, rightBitmap the status icon and seenBitmap the channel
     * eye icon. setCompoundDrawablesWithIntrinsicBounds writes all three, and in channel mode it
     * changes only seenBitmap.
     */
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    private var seenBitmap: Bitmap? = null
    /**
     * Within this class, createLayout zeroes both only when text is null. onMeasure uses
     * textHeight as the height whenever the height spec is not EXACTLY.
     */
    var textWidth: Int = 0
    var textHeight: Int = 0
    /**
     * The three date colours are resolved once from the application context, and updateTextColor
     * chooses among them.
     */
    private val dateWhiteColor = ContextCompat.getColor(MainApplication.context, R.color.color_white)
    private val dateIncomingColor =
        ContextCompat.getColor(
            MainApplication.context,
            R.color.conversation_messages_incoming_date_color
        )
    private val dateOutGoingColor =
        ContextCompat.getColor(
            MainApplication.context,
            R.color.out_going_message_time_color
        )
    /**
     * A proxy for the paint colour. The StaticLayout draws with this same TextPaint, so a change
     * shows on the next draw without rebuilding the layout.
     */
    var textColor: Int
      get() { return textPaint.color }
      set(value) {
        textPaint.color = value
      }
    /**
     * Supplies the state's status, timestamp, isDelivered and isRead. statusRightBitmap and
     * showOrHideLoadingView dereference it with !!, so they may only run after updateStatus's null
     * check.
     */
    var calculationObj: LockedCache? = null
    /**
     * When true, dispatchDraw paints statusViewBackground over the whole view and uses non-zero
     * background paddings; when false, those paddings become 0.
     */
    var canShowBackground = false
    private var statusViewBackground: Drawable? = DrawableCache.messageDateBackground
    /**
     * These paddings are mutable because dispatchDraw resets them on each draw. onLayout therefore
     * positions the animation with the values left by the last draw.
     */
    private var backgroundDrawableLeftPadding = dipToPxInt(6)
    private var backgroundDrawableRightPadding = dipToPxInt(4)
    private var backgroundDrawableTopBottomPadding = dipToPxInt(2)
    /**
     * Created lazily by getLoadingView and added as a child; hideLoadingView removes it and sets
     * this back to null.
     */
    var mLoadingView : LottieAnimationView? = null
    var isBold: Boolean
        get() {
            return textPaint.isFakeBoldText
        }
        set(bold) {
            textPaint.isFakeBoldText = bold
        }

    private val isRtl: Boolean = RtlUtils.isRtl

    init {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so both icons and text are drawn anti-aliased.
        paint = Paint(1)
        textPaint = TextPaint(1)
        rightBitmapPadding = dipToPxInt(2)
        seenBitmapPadding = dipToPxInt(20)
        leftBitmapPadding = dipToPxInt(4)
        padding = dipToPxInt(10)
        onePadding = dipToPxInt(1)
    }

    var message: ZangiMessage?
      get() {
          return _message
      }
      set(message) {
          // Order matters: the text is built first, then the listener is registered, and
          // updateStatus runs last so the colour and icons match the new message.
          _message = message
          if (message != null) {
              isChannelConversation = message.isChannel
              if (isChannelConversation) {
                  // The channel text is messageOwnerName directly followed by the date, with no
                  // separator added here.
                  setText(messageOwnerName + getDate(message))
              } else {
                  setText(getDate(message))
              }
          } else {
              setText("")
          }
          // Assigned after setText, so the text built above does not include this count; only the
          // messageOwnerName setter puts it in the text.
          seenCount = message?.viewCount ?: 0
          // The listener is wrapped in a WeakReference so the state does not keep the view alive.
          // The call does nothing when calculationObj is still null.
          calculationObj?.state?.setListener(WeakReference<StatusListener?>(this))
          updateStatus()
      }

    var messageOwnerName = ""
      set(name) {
          // The name is stored, and the text is rebuilt as count, three spaces and date. For
          // example, seenCount 5 gives "5   " followed by the formatted time.
          field = name
          if (_message != null) {
              setText(seenCount.toString() + "   " + getDate(_message!!))
          } else {
              setText("")
          }
      }

    fun setText(text: CharSequence?) {
        // Kotlin == calls equals here, so setting identical content skips both the layout rebuild
        // and the invalidate.
        if (this.text == text) {
            return
        }
        this.text = text
        recreateLayoutMaybe()
    }

    fun getText(): CharSequence? {
        return text
    }

    private val statusLeftBitmap: Bitmap?
      get() {
          // Returns the edited marker only when a message is present and flagged edited; in every
          // other case it returns null, including when there is no message.
          if (_message?.isEdited == true) {
              return DrawableCache.editedMessageBitmap
          }
          return null
      }

    fun getDate(message: ZangiMessage): String {
        val date: String
        if (isRTL) {
            date = TimeFormatter.formatTimeWithContext(message.time, context)
        } else {
            date = DateFormater.formatTime(message.time, "h:mm a")
        }
        return date
    }

    /**
     * True only for an image or video message whose msg is null or empty. A message of any other
     * type, or media with a caption, returns false.
     */
    fun isWhiteColor(): Boolean {
        if (_message == null) {
            return false
        } else if (_message?.messageType != MessageType.image && _message?.messageType != MessageType.video) {
            return false
        } else if (_message?.msg != null && _message?.msg != "") {
            return false
        }
        return true
    }

    fun isAppMainColor(message: ZangiMessage?): Boolean {
        // True when the message is flagged by isYouTubeVideoUrl or has a non-empty cannonicalUrl.
        // This selects the AppColor icon variants and is false for a null message.
        return (message?.isYouTubeVideoUrl == true || !TextUtils.isEmpty(message?.cannonicalUrl))
    }

    // Status icon shown to the right of the date, or null when no icon is needed
    private val statusRightBitmap: Bitmap?
        get() {
            var bitmap: Bitmap? = null
            // Delivered or read state takes priority over every other rule and yields no icon at
            // all.
            if (calculationObj!!.state.isDelivered || calculationObj!!.state.isRead) {
                return null
            }
            // A file message still transferring shows the empty icon whatever its status is.
            if (_message?.isFileMessage == true) {
                if (_message?.getTransferStatus() != MessageTransferStatus.transferDone) {
                    // Each icon comes from its cached DrawableCache field, and loadBitmapFor is
                    // used only when that field is null.
                    return DrawableCache.statusEmptyBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_empty
                    )
                }
            }
            if (calculationObj!!.state.status == MessageStatus.seen) {
                bitmap = if (isAppMainColor(_message)) {
                    DrawableCache.statusSeenAppColorBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_seen
                    )
                } else {
                    DrawableCache.statusSeenBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_seen
                    )
                }
            } else if (calculationObj!!.state.status == MessageStatus.serverRecived ||
                calculationObj!!.state.status == MessageStatus.preAckServer
            ) {
                bitmap = if (isAppMainColor(_message)) {
                    DrawableCache.statusSentAppColorBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_sent
                    )
                } else if (isWhiteColor()) {
                    DrawableCache.whiteStatusSentBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.white_status_sent
                    )
                } else {
                    DrawableCache.statusSentBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_sent
                    )
                }
            } else if (calculationObj!!.state.status == MessageStatus.delivery) {
                bitmap = if (isAppMainColor(_message)) {
                    DrawableCache.statusDeliveredAppColorBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_delivered
                    )
                } else {
                    DrawableCache.statusDeliveredBitmap ?: DrawableCache.loadBitmapFor(
                        MainApplication.context,
                        R.drawable.status_delivered
                    )
                }
            } else {
                // This branch covers any other status. When connected and the state timestamp is
                // within 500 ms of now, it shows the sent icon; otherwise it shows the empty icon.
                if (RegistrationService.isConnected()) {
                    val current = System.currentTimeMillis()
                    // abs also accepts timestamps slightly in the future. For example, a timestamp
                    // set 200 ms ago gives 200 < 500 and the sent icon, while 600 ms ago gives the
                    // empty icon.
                    if (abs(current - calculationObj!!.state.timestamp) < 500) {
                        // The sent icon also needs the message to be null, to have no
                        // conversation, or to have one whose isGroupCreated is true.
                        if (_message == null ||
                                (_message!!.getConversation() == null ||
                                        _message!!.getConversation()!!.isGroupCreated)
                        ) {
                            bitmap = if (isAppMainColor(_message)) {
                                DrawableCache.statusSentAppColorBitmap ?: DrawableCache.loadBitmapFor(
                                    MainApplication.context,
                                    R.drawable.status_sent
                                )
                            } else {
                                DrawableCache.statusSentBitmap ?: DrawableCache.loadBitmapFor(
                                    MainApplication.context,
                                    R.drawable.status_sent
                                )
                            }
                            return bitmap
                        }
                    }
                    return DrawableCache.statusEmptyBitmap ?: DrawableCache.loadBitmapFor(
                            MainApplication.context,
                            R.drawable.status_empty
                        )
                }
                return DrawableCache.statusEmptyBitmap ?: DrawableCache.loadBitmapFor(
                    MainApplication.context,
                    R.drawable.status_empty
                )
            }
            return bitmap
        }

    private fun recreateLayoutMaybe(): Boolean {
        // Before the first layout pass measuredWidth is not valid yet, so the method only requests
        // a layout, and onMeasure builds the text layout later.
        if (wasLayout) {
            return createLayout(measuredWidth)
        } else {
            requestLayout()
        }
        return true
    }

    /**
     * Resetting the flag makes text set while detached wait for the next layout pass instead of
     * using a stale width.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    /**
     * Builds the StaticLayout at width plus 8dp. Any exception leaves the previous layout in
     * place, and invalidate runs either way.
     */
    private fun createLayout(width: Int): Boolean {
        var layoutAlignment: Layout.Alignment?

        if (text != null) {
            try {
                var text = text

                if (isElipSizeEnd) {
                    // Ellipsizing uses the plain width, while the StaticLayout below gets 8dp
                    // more, so an ellipsized string always fits on one line.
                    text = TextUtils.ellipsize(text, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
                }
                // Direction is taken from the full original text, not the ellipsized copy.
                // DIRECTION_DEFAULT_LEFT_TO_RIGHT gives base level LTR to text without strong
                // characters, such as a time made of digits only, which gets ALIGN_NORMAL.
                val bidi = Bidi(this.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
                if (bidi.baseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT) {
                    layoutAlignment = Layout.Alignment.ALIGN_NORMAL
                    layout = StaticLayout(
                        text,
                        0,
                        text!!.length,
                        textPaint,
                        width + dipToPxInt(8),
                        layoutAlignment,
                        1.0f,
                        0.0f,
                        false
                    )
                } else {
                    // Right-to-left base text uses ALIGN_OPPOSITE.
                    layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE
                    layout = StaticLayout(
                        text,
                        0,
                        text!!.length,
                        textPaint,
                        width + dipToPxInt(8),
                        layoutAlignment,
                        1.0f,
                        0.0f,
                        false
                    )
                }
            } catch (t: Exception) {
            }
        } else {
            layout = null
            textHeight = 0
            textWidth = textHeight
        }
        invalidate()
        return true
    }

    /**
     * This method positions only the animation child, centred vertically; for example,
     * measuredHeight 40 and size 20 give top 10 and bottom 30.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
        val width = right - left
        val loadingLeft = if (isChannelConversation) {
            width - backgroundDrawableRightPadding - loadingViewSize
        } else {
            // Outside channels the slot runs from width minus size minus both paddings to width
            // minus the right padding. For example, width 100, size 20, left 6 and right 4 give a
            // slot from 70 to 96.
            measuredWidth - loadingViewSize - backgroundDrawableLeftPadding - backgroundDrawableRightPadding
        }
        val loadingRight = if (isChannelConversation) {
            loadingLeft + loadingViewSize
        } else {
            measuredWidth - backgroundDrawableRightPadding
        }
        mLoadingView?.layout(
            loadingLeft,
            measuredHeight / 2 - loadingViewSize / 2,
            loadingRight,
            measuredHeight / 2 + loadingViewSize / 2
        )
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen buffer for this view.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * The view's own content is drawn before super.dispatchDraw, so the animation child is painted
     * on top of it.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        if (canvas == null) {
            super.dispatchDraw(canvas)
            return
        }


        if (layout != null) {
            if (canShowBackground) {
                statusViewBackground?.setBounds(0, 0, width, height)
                statusViewBackground?.draw(canvas)
                backgroundDrawableLeftPadding = dipToPxInt(6)
                backgroundDrawableRightPadding = dipToPxInt(4)
                backgroundDrawableTopBottomPadding = dipToPxInt(2)
            } else {
                backgroundDrawableLeftPadding = 0
                backgroundDrawableRightPadding = 0
                backgroundDrawableTopBottomPadding = 0
            }
            // startJ is the right icon's x in translated coordinates. For example, measuredWidth
            // 120, an icon 16 wide and paddings 6 and 4 give offsetX 6 and startJ 94, so the icon
            // lands at 100 on screen.
            var startJ = 0f
            if (rightBitmap != null && leftBitmap == null) {
                offsetX = backgroundDrawableLeftPadding
                startJ = (measuredWidth - rightBitmap!!.width - backgroundDrawableLeftPadding - backgroundDrawableRightPadding).toFloat()
            } else if (rightBitmap != null && leftBitmap != null) {
                offsetX = leftBitmapPadding + padding
                startJ = (measuredWidth - rightBitmap!!.width - leftBitmap!!.width - leftBitmapPadding).toFloat()
            } else if (rightBitmap == null && leftBitmap != null) {
                offsetX = leftBitmapPadding + padding
                startJ = (measuredWidth - leftBitmap!!.width - leftBitmapPadding).toFloat()
            } else {
                if (canShowBackground) {
                    // With no icons and a background, the text starts 5dp in instead of 6dp.
                    backgroundDrawableLeftPadding  = dipToPxInt(5)
                }
                offsetX = backgroundDrawableLeftPadding
            }

            if (seenBitmap != null) {
                // The eye icon sits left of the text, so the text is pushed right: by 20dp for
                // stickers and by 30dp for everything else.
                offsetX += if (_message?.getMessageType() == MessageType.sticker) {
                    seenBitmapPadding
                } else {
                    seenBitmapPadding + dipToPxInt(10)
                }
            }
            // save and restore share the same condition, and offsetX does not change in between,
            // so they always pair. The top padding is applied only through this translation.
            if (offsetX != 0) {
                canvas.save()
                canvas.translate(offsetX.toFloat(), backgroundDrawableTopBottomPadding.toFloat())
            }
            if (leftBitmap != null) {
                if (isChannelConversation) {
                    // Negative x puts the left icon in the gap opened by offsetX; in channels it
                    // moves a further 20dp left.
                    canvas.drawBitmap(
                        leftBitmap!!,
                        -(leftBitmapPadding + padding + dipToPxInt(16) + dipToPxInt(4)).toFloat(),
                        onePadding.toFloat(),
                        paint
                    )
                } else {
                    canvas.drawBitmap(leftBitmap!!, -(leftBitmapPadding + padding).toFloat(), onePadding.toFloat(), paint)
                }
            }
            if (rightBitmap != null) {
                canvas.drawBitmap(rightBitmap!!, startJ, rightBitmapPadding.toFloat(), paint)
            }
            if (seenBitmap != null) {
                // The eye is drawn back at the start of the seenBitmapPadding gap and 1dp above
                // the text's top.
                canvas.drawBitmap(seenBitmap!!, -seenBitmapPadding.toFloat(), -dipToPx(1f), paint)
            }
            layout?.draw(canvas)
            if (offsetX != 0) {
                canvas.restore()
            }
        }
        super.dispatchDraw(canvas)
    }

    fun getTextHeightPaint(): Int {
        // Returns 0 for null or empty text.
        if (text == null || text == "") {
            return 0
        }
        val bounds = Rect()
        val str = text.toString()
        textPaint.getTextBounds(str, 0, text!!.length, bounds)
        var h = 0
        val backgound = getBackground()
        if (backgound != null) {
            val pading = Rect()
            backgound.getPadding(pading)
            // The result is textPaint.measureText of the fixed sample "Aa", plus the top and
            // bottom padding of the View background when one is set.
            h = textPaint.measureText("Aa").toInt() + pading.top + pading.bottom
        } else
            h = textPaint.measureText("Aa").toInt()
        return h
    }

    /**
     * Sums each present icon's width with its padding, then the measured text and any View
     * background padding. For example, a left icon of 12 plus 4, a right icon of 16 plus 2 and
     * text of 50 give 84.
     */
    fun getTextWidthPaint(): Int {
        if (text == null || text == "") {
            return 0
        }
        var w = 0
        if (leftBitmap != null) {
            w = leftBitmap!!.width + leftBitmapPadding
        }
        if (rightBitmap != null) {
            w = w + rightBitmap!!.width + rightBitmapPadding
        }
        val backgound = getBackground()
        if (backgound != null) {
            val pading = Rect()
            backgound.getPadding(pading)
            w = pading.left + pading.right + w + textPaint.measureText(text!!.toString()).toInt()
        } else
            w += textPaint.measureText(text!!.toString()).toInt()
        return w
    }

    // In channels an eye icon is shown instead of the status bitmaps
    fun setCompoundDrawablesWithIntrinsicBounds(left: Bitmap?, right: Bitmap?) {
        // In channels the left and right arguments are ignored and only the eye variant is chosen;
        // outside channels the icons are stored and the eye is cleared.
        if (isChannelConversation) {
            if (_message != null && _message!!.isIncoming) {
                // Incoming non-media channel messages always get the black eye.
                if (_message!!.getMessageType() != MessageType.video && _message!!.getMessageType() != MessageType.image) {
                    seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context, R.drawable.ic_ig_eye_gray_black)
                    invalidate()
                    return
                }
            }
            if (_message != null && (_message!!.isYouTubeVideoUrl ||
                            (!TextUtils.isEmpty(_message!!.cannonicalUrl) && _message!!.cannonicalUrl != "NONE"))) {
                // For link messages, a cannonicalUrl containing the fixed marker string gets the
                // 24dp eye; any other link gets the black one.
                if (_message!!.cannonicalUrl?.contains("content.example") == true) {
                    seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context,R.drawable.ic_ig_eye_gray_24dp)
                } else {
                    seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context,R.drawable.ic_ig_eye_gray_black)
                }
            } else {
                // Incoming captioned media gets the black eye, and any other incoming message gets
                // the 24dp eye. Each of these branches returns right after invalidating.
                if (_message != null && _message!!.isIncoming) {
                    if (_message!!.getMessageType() == MessageType.video || _message!!.getMessageType() == MessageType.image) {
                        if (!TextUtils.isEmpty(_message!!.getMsg())) {
                            seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context,R.drawable.ic_ig_eye_gray_black)
                            invalidate()
                            return
                        }
                    }
                    seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context,R.drawable.ic_ig_eye_gray_24dp)
                    invalidate()
                    return
                }
                seenBitmap = DrawableCache.loadBitmapFor(MainApplication.context,R.drawable.ic_ig_eye_gray_24dp)
            }
        } else {
            leftBitmap = left
            rightBitmap = right
            seenBitmap = null
        }
        invalidate()
    }

    fun getLoadingView(): LottieAnimationView {
        // After hideLoadingView clears the field, the next call builds a fresh animation view.
        if (mLoadingView == null) {
            createLottie()
        }
        return mLoadingView!!
    }

    private fun createLottie() {
        // The animation starts GONE and is added as a child at once, so onMeasure and onLayout
        // size and place it from the start.
        mLoadingView = LottieAnimationView(context).apply {
            id = R.id.lottie_animation
            setAnimation("data_white.json")
            speed = 0.5f
            visibility = GONE
            addView(this)
        }
    }
    fun hideLoadingView() {
        mLoadingView?.let {
            // Only a view that is visible is cancelled, removed and dropped. A GONE view stays
            // attached and keeps the field set.
            if (it.visibility != GONE) {
                it.visibility = GONE
                it.cancelAnimation()
                it.loop(false)
                removeView(it)
                mLoadingView = null
            }
        }
    }
    private fun showLoadingView() {
        // This runs only on the GONE-to-VISIBLE transition, so repeated status updates do not
        // restart the animation. The clock asset is used unless isWhiteColor is true.
        if (getLoadingView().visibility != VISIBLE) {
            getLoadingView().visibility = VISIBLE
            if (!isWhiteColor()) {
                getLoadingView().setAnimation("clock_animation.json")
            } else {
                getLoadingView().setAnimation("data_white.json")
            }
            getLoadingView().playAnimation()
            getLoadingView().loop(true)
        }
    }

    private fun showOrHideLoadingView() {
        // The checks run in a fixed order: delivered or read, then channel, then unfinished
        // outgoing media, which shows the clock before the status is even read.
        if (calculationObj!!.state.isDelivered || calculationObj!!.state.isRead) {
            hideLoadingView()
            return
        }
        if (isChannelConversation) {
            hideLoadingView()
            return
        }
        if (_message != null && _message!!.isImageOrVideoMessage && !_message!!.isIncoming) {
            if (_message!!.getTransferStatus() != MessageTransferStatus.transferDone) {
                showLoadingView()
                return
            }
        }
        if (calculationObj!!.state.status == MessageStatus.seen) {
            hideLoadingView()
        } else if (calculationObj!!.state.status == MessageStatus.serverRecived ||
            calculationObj!!.state.status == MessageStatus.preAckServer
        ) {
            hideLoadingView()
        } else if (calculationObj!!.state.status == MessageStatus.delivery) {
            hideLoadingView()
        } else {
            // Unlike statusRightBitmap, this pending branch does not check
            // RegistrationService.isConnected.
            val current = System.currentTimeMillis()
            if (abs(current - calculationObj!!.state.timestamp) < 500) {
                if (_message == null ||
                        (_message!!.getConversation() == null ||
                                _message!!.getConversation()!!.isGroupCreated)
                ) {
                    // For a state less than 500 ms old, the clock is deferred. If the status is
                    // still pending after 500 ms, updateStatus runs again, and that pass usually
                    // finds the timestamp old enough to show the clock.
                    runDelayedOnMainThread({
                        if (context != null) {
                            if (calculationObj!!.state.status == MessageStatus.pending) {
                                updateStatus()
                            }
                        }
                    }, 500)
                    return
                }
            }
            showLoadingView()
        }
    }

    /**
     * Called from the message setter and by the state through StatusListener.
     * setCompoundDrawablesWithIntrinsicBounds ends with invalidate, which applies the new colour
     * and icons in one draw.
     */
    override fun updateStatus() {
        if (calculationObj == null) {
            return
        }
        showOrHideLoadingView()
        val statusLeftBitmap = statusLeftBitmap
        val statusRightBitmap = statusRightBitmap
        updateTextColor()
        setCompoundDrawablesWithIntrinsicBounds(statusLeftBitmap, statusRightBitmap)
    }

    fun updateTextColor() {
        // The white date colour comes first, for caption-less media.
        if (isWhiteColor()) {
            textColor = dateWhiteColor
        } else if (_message?.isIncoming == true || _message?.zangiMessageInfo != null && _message?.zangiMessageInfo!!.hasLink == 1) {
            if (!TextUtils.isEmpty(_message?.cannonicalUrl)) {
                // Here, as in the eye choice, a URL containing the marker string gets white text
                // instead of the incoming colour.
                if (_message?.cannonicalUrl!!.contains("content.example")) {
                    textColor = dateWhiteColor
                } else {
                    textColor = dateIncomingColor
                }
            } else {
                textColor = dateIncomingColor
            }
        } else {
            textColor = dateOutGoingColor
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec size is used whatever the width mode is, and the text layout is built at that
        // width before any channel widening.
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        createLayout(width)
        var messageDateHeight = height
        // A height that is not EXACTLY is replaced by textHeight.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            messageDateHeight = textHeight
        }
        statusViewBackground?.setBounds(0, 0, width, messageDateHeight)
        mLoadingView?.measure(loadingViewSize, loadingViewSize)
        if (isChannelConversation) {
            // Channels add room for the animation. For example, a spec width of 100, size 20 and
            // padding 2 give a measured width of 122.
            width = loadingViewSize + rightBitmapPadding + width
        }
        statusViewBackground?.setBounds(0, 0, width, messageDateHeight)
        setMeasuredDimension(width, messageDateHeight)
    }

    fun setTypeface(typeface: Typeface) {
        textPaint.typeface = typeface
    }

    fun getTypeface(): Typeface {
        return textPaint.typeface
    }

    // Property and function forms of the members above, as Kotlin callers write them.
    var typeface: Typeface
        @JvmName("typefaceValue") get() = getTypeface()
        @JvmName("typefaceValue") set(value) = setTypeface(value)
    @get:JvmName("textWidthPaint") val textWidthPaint: Int get() = getTextWidthPaint()
    @get:JvmName("textHeightPaint") val textHeightPaint: Int get() = getTextHeightPaint()
    var channelConversation: Boolean
        @JvmName("channelConversation") get() = isChannelConversation
        @JvmName("channelConversation") set(value) { isChannelConversation = value }
    /**
     * The size is given in dip and converted to pixels by the textSize setter. For example, 12
     * becomes dipToPxInt(12) on the paint.
     */
    @JvmName("applyTextSize") fun setTextSize(size: Int) { textSize = size }
    @JvmName("applyElipSizeEnd") fun setElipSizeEnd(elipSizeEnd: Boolean) { isElipSizeEnd = elipSizeEnd }
    @JvmName("applyCanShowBackground") fun setCanShowBackground(canShow: Boolean) { canShowBackground = canShow }

    var textSize : Int
        get() = textPaint.textSize.toInt()
        set(value) {
            val size = dipToPxInt(value).toFloat()
            // The paint is updated only when the pixel size changes. No layout is requested here,
            // so line metrics follow at the next createLayout.
            if (size != textPaint.textSize) {
                textPaint.textSize = size
            }
        }
}
