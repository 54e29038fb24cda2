/*
 * Draws a chat message bubble that shows the message text and, below or beside it, a link preview
 * made of an optional fetched image, an uppercased canonical URL, a title and a description.
 * updateItem resets the per-message state, linkifies the text and asks the loader for the preview
 * image. bitmapResult later stores the scaled image, decides whether it is a small thumbnail
 * beside the text or a full-width banner, and requests layout. onMeasure builds every StaticLayout
 * and the total size, onLayout turns those into top offsets, and drawText paints at those offsets,
 * so after any data change the three must run in that order. onTouchEvent routes finished gestures
 * to video playback, link handling or long-click by position and press duration.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.bottomPanel.ContactImageLoader
import com.zalrebex.zangi.callui.LinkClickListener
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.ConversationLinkMovementMethod
import com.zalrebex.zangi.utils.TextLayoutHelper
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements ContactImageResultListener so the loader created in the constructor can hand the
 * preview image back through bitmapResult.
 */
class LinkItem : BaseItem, ContactImageLoader.ContactImageResultListener {
    /**
     * With a null canvas the base class handles drawing; otherwise paints in stacking order:
     * message text, white preview background, separator line, image and play icon, then the three
     * preview texts at the tops set by onLayout.
     */
    override fun drawText(canvas: Canvas?) {
        if (canvas == null) {
            super.drawText(canvas)
        } else {
            val topText = parentTop + topPadding
            var leftText = parentLeft + leftPadding
            canvas.save()
            canvas.translate(leftText.toFloat(), topText.toFloat())
            textLayout.draw(canvas)
            canvas.restore()
            // The background starts under the banner image when there is one; otherwise it starts
            // just below the message text block, e.g. heightForWhiteBackground 60 with parentTop
            // 10 gives 70.
            val height = if (linkImageHeight > 0 && !isSimpleImage) imageTop + linkImageHeight
                        else heightForWhiteBackground + parentTop

            whiteDrawable?.setBounds(parentLeft, height, parentLeft +
                    baseItemWidth, parentTop + baseItemHeight)

            whiteDrawable?.draw(canvas)
            // The end y differs from the start by only 0.2 px, so the separator is a horizontal
            // line across the full bubble width at the background's top edge.
            canvas.drawLine(parentLeft.toFloat(), height.toFloat(), (parentLeft + baseItemWidth).toFloat(),
                    (height + 0.2).toFloat(), linePaint)
            if (bitmap != null) {
                // Uses the same direction-dependent paint that onMeasure used for the text layout.
                if (message?.isIncoming() == true) {
                    canvas.drawBitmap(bitmap!!, imageLeft.toFloat(), imageTop.toFloat(), paint)
                } else {
                    canvas.drawBitmap(bitmap!!, imageLeft.toFloat(), imageTop.toFloat(), paintOutGoing)
                }

                // The play icon bounds come from onLayout and are all zero when the URL is not a
                // video.
                if (isVideoUrl) {
                    playVideoDrawable?.setBounds(playDrawableLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
                    playVideoDrawable?.draw(canvas)
                }
            }
            leftText = parentLeft + leftPadding
            if (!TextUtils.isEmpty(cannonicalUrlText)) {
                // Texts equal to the none or faild markers are not drawn even when assigned
                // directly through the public properties, bypassing setLinkInfo.
                if (cannonicalUrlText != none && cannonicalUrlText != faild) {
                    canvas.save()
                    canvas.translate(leftText.toFloat(), cannonicalUrlTop.toFloat())
                    cannonicalUrlLayout?.draw(canvas)
                    canvas.restore()
                }
            }

            if (!TextUtils.isEmpty(linkTitleText)) {
                if (linkTitleText != none && linkTitleText != faild) {
                    canvas.save()
                    canvas.translate(leftText.toFloat(), titleTop.toFloat())
                    linkTitleLayout?.draw(canvas)
                    canvas.restore()
                }
            }

            if (!TextUtils.isEmpty(linkDescriptionText)) {
                if (linkDescriptionText != none && linkDescriptionText != faild) {
                    canvas.save()
                    canvas.translate(leftText.toFloat(), descriptionTop.toFloat())
                    linkDescLayout?.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }

    /**
     * Accumulates an absolute y in currentTop to place the image and each preview text. With no
     * image, density 1, parentTop 0 and a 40 px message text: currentTop = 40 + 6 + 6 + 9 = 61, so
     * the URL top is 61; a 14 px URL moves currentTop to 81, and the title top becomes 81 - 6 + 4
     * = 79.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentTop = 0
        parentTop = top
        parentLeft = left
        imageTop = currentTop
        imageLeft = left
        // Pins the date to the bottom-right of the measured bounds, 2dp lower than the padding
        // alone would give, with its left edge widened by chanelStatusMargin.
        val dateTop = measuredHeight - messageDate.measuredHeight - timeBottomPadding + dipToPxInt(2)
        val dateLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding
        messageDate.layout(dateLeft - chanelStatusMargin, dateTop, dateLeft + messageDate.measuredWidth, messageDate.measuredHeight + dateTop)
        if (bitmap != null) {
            // A thumbnail sits at the right edge with its bottom at currentTop, so imageTop is
            // currentTop minus the thumbnail size.
            if (isSimpleImage){
                playDrawableSize = dipToPxInt(20)
                currentTop += parentTop + textLayout.height + topPadding + bottomPadding + simpleImageTopPadding + simpleImageSize
                imageTop = currentTop - simpleImageSize
                imageLeft = right - rightPadding - simpleImageSize
            }else{
                playDrawableSize = dipToPxInt(60)
                currentTop += parentTop + textLayout.height + topPadding + bottomPadding + linkImageTopPadding + linkImageHeight
                imageTop = parentTop + textLayout.height + topPadding + bottomPadding + linkImageTopPadding
                imageLeft = parentLeft
            }
            // Centers the play icon on the bitmap: imageLeft 0, bitmap width 300 and icon size 60
            // give left 120 and right 180.
            if(isVideoUrl){
                playDrawableLeft = imageLeft + ((bitmap?.width ?: 0) / 2) - (playDrawableSize / 2)
                playDrawableTop = (imageTop + ((bitmap?.height ?: 0) / 2) - (playDrawableSize / 2))
                playDrawableRight = playDrawableLeft + playDrawableSize
                playDrawableBottom = playDrawableTop + playDrawableSize
            }else{
                playDrawableLeft = 0
                playDrawableRight = 0
                playDrawableTop = 0
                playDrawableBottom = 0
            }
        } else {
            imageTop = 0
            imageLeft = 0
            currentTop += parentTop + textLayout.height + topPadding + bottomPadding + allLinkTopPadding
        }
        if(bitmap != null && isSimpleImage) currentTop = parentTop + textLayout.height + topPadding + bottomPadding + allLinkTopPadding
        else if(bitmap != null) currentTop += allLinkTopPadding

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlTop = currentTop
            currentTop += (cannonicalUrlLayout?.height ?: 0) + topPadding
        }

        if (!TextUtils.isEmpty(linkTitleText)) {
            // Removes the topPadding added after the URL and uses the smaller titleTopPadding
            // instead.
            titleTop = currentTop - topPadding + titleTopPadding
            currentTop = titleTop + (linkTitleLayout?.height ?: 0) + topPadding
        }
        // Same spacing swap as the title, using descriptionTopPadding.
        if (!TextUtils.isEmpty(linkDescriptionText)) descriptionTop = currentTop - topPadding + descriptionTopPadding
    }

    /**
     * Picks the width from the image kind, wraps each text to the space left, then sums message
     * text, date, preview block and fixed paddings into the measured height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = 0
        baseItemWidth = 0
        var publicHeight = 0
        val layoutCount = getLayoutsCount()
        // Recomputed as 75% of the smaller of the two configuration values only when the stored
        // width is zero.
        if (horizontalImageWidth == 0)  horizontalImageWidth = Math.min(ZangiEngine.getInstance().configurationService.screenWidth,
                ZangiEngine.getInstance().configurationService.colorDepth) * 75 / 100
        // A banner sets the width to the bitmap width and adds its height and paddings; a
        // thumbnail or no image uses horizontalImageWidth plus 4dp.
        if (bitmap != null) {
            if (linkImageHeight == 0) {
                publicHeight = 0
            } else {
                if (isSimpleImage){
                    baseItemWidth = horizontalImageWidth + dipToPxInt(4)
                    publicHeight += topPadding*2
                } else {
                    baseItemWidth = linkImageWidth
                    publicHeight += linkImageHeight + linkImageTopPadding + linkImageBottomPadding
                }
            }
        } else {
            baseItemWidth = horizontalImageWidth + dipToPxInt(4)
        }

        val linkTextCalculatedWidth = baseItemWidth - rightPadding - leftPadding
        val linkTextSimpleImageWidth = baseItemWidth - simpleImageSize - dipToPxInt(20)
        val availableWidth: Int
        // Beside a thumbnail the text must leave room for the image and 20dp of gap; a negative
        // result falls back to the full item width below.
        if(isSimpleImage && linkImageHeight != 0) {
            availableWidth = linkTextSimpleImageWidth
        }else availableWidth = linkTextCalculatedWidth

        val calculatedAvailableWidth = if (availableWidth < 0) baseItemWidth else availableWidth

        if (message?.isIncoming() == true) {
            textLayout = TextLayoutHelper.createBidiLayout(calculatedAvailableWidth, text, paint)
        } else {
            textLayout = TextLayoutHelper.createBidiLayout(calculatedAvailableWidth, text, paintOutGoing)
        }

        // The date is measured at most as wide as its text plus paddings and exactly as tall as
        // its paint height.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + chanelStatusMargin, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout.height
        baseItemHeight = textHeight + dateHeight
        // drawText uses this as the background's top offset when there is no banner.
        heightForWhiteBackground = textLayout.height + topPadding + bottomPadding

        // Starts the preview block height at the banner height. When that is zero, one topPadding
        // is added per present text, plus one more with no image: no image with URL and title
        // gives 6 + 2 * 6 = 18 at density 1.
        var cannonicalUrFinalY = publicHeight
        if (publicHeight == 0) {
            if (linkImageHeight < 1 && !isSimpleImage)
                 cannonicalUrFinalY += topPadding + (layoutCount * topPadding)
            else cannonicalUrFinalY += layoutCount * topPadding
        }

        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            cannonicalUrlLayout = TextLayoutHelper.createBidiLayoutFromText(calculatedAvailableWidth, cannonicalUrlText, urlPaint)
            // Thumbnail and banner layouts add a topPadding after the URL; the plain layout does
            // not.
            if(isSimpleImage) cannonicalUrFinalY += cannonicalUrlLayout!!.height + topPadding
            else if (linkImageHeight > 0) cannonicalUrFinalY += cannonicalUrlLayout!!.height + topPadding
            else cannonicalUrFinalY += cannonicalUrlLayout!!.height
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            linkTitleLayout = TextLayoutHelper.createBidiLayoutFromText(calculatedAvailableWidth, linkTitleText, titlePaint)
            var cannonicalUrFinalHeight = topPadding + (cannonicalUrlLayout?.height ?: 0)
            // When the thumbnail is taller than the URL block, the title is rebuilt with both the
            // full and the narrower width and enough lines to cover the thumbnail: size 80, URL
            // block 20 and line height 15 give 60 / 15 + 1 = 5 lines, using integer division.
            if (isSimpleImage && bitmap != null && simpleImageSize > cannonicalUrFinalHeight){
                val textHeight = linkTitleLayout!!.height
                val lineHeight = textHeight /  linkTitleLayout!!.lineCount
                val demandedLineCount = (simpleImageSize - cannonicalUrFinalHeight) / lineHeight + 1
                linkTitleLayout = TextLayoutHelper.createWrappedLayout(linkTitleText, titlePaint, linkTextCalculatedWidth, linkTextSimpleImageWidth, demandedLineCount, 100)
            }

            if(isSimpleImage)  cannonicalUrFinalY += linkTitleLayout!!.height + titleTopPadding
            else if (linkImageHeight > 0) cannonicalUrFinalY += linkTitleLayout!!.height + titleTopPadding * 2
            else cannonicalUrFinalY += linkTitleLayout!!.height
            // When the title is the last text and its last line leaves room for the date, the date
            // shares that line, so its height is taken back out of the total.
            if (TextUtils.isEmpty(linkDescriptionText) && (!isSimpleImage || cannonicalUrFinalHeight > simpleImageSize)) {
                val lineCount = linkTitleLayout!!.lineCount
                if (lineCount > 0 && linkTitleLayout!!.getLineWidth(lineCount - 1) < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                    cannonicalUrFinalY -= dateHeight
                }
            }
        }
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            linkDescLayout= TextLayoutHelper.createBidiLayoutFromText(linkTextCalculatedWidth, linkDescriptionText, descriptionPaint)
            // Unlike the title check, the space already used here counts both the URL and the
            // title.
            val cannonicalUrFinalHeight = (cannonicalUrlLayout?.height ?: 0 ) + (linkTitleLayout?.height ?: 0) + topPadding

            if (isSimpleImage && bitmap != null && simpleImageSize > cannonicalUrFinalHeight){
                val textHeight = linkDescLayout!!.height
                val lineHeight = textHeight /  linkDescLayout!!.lineCount
                val demandedLineCount = (simpleImageSize - cannonicalUrFinalHeight) / lineHeight + 1
                linkDescLayout = TextLayoutHelper.createWrappedLayout(linkDescriptionText, descriptionPaint, linkTextCalculatedWidth, linkTextSimpleImageWidth, demandedLineCount, 100)

            }
            if(isSimpleImage) cannonicalUrFinalY += linkDescLayout!!.height + descriptionTopPadding
            else if (linkImageHeight > 0) cannonicalUrFinalY += linkDescLayout!!.height + descriptionTopPadding * 2
            else cannonicalUrFinalY += linkDescLayout!!.height
            val lineCount = linkDescLayout!!.lineCount
            // Same date-sharing rule as the title, applied whenever a description exists.
            if (lineCount > 0 && linkDescLayout!!.getLineWidth(lineCount - 1) < baseItemWidth - leftPadding - rightPadding - dateWidth) {
                cannonicalUrFinalY -= dateHeight
            }
        }
        // A thumbnail preview is never shorter than the thumbnail box.
        if(isSimpleImage && linkImageHeight > 0){
            if(cannonicalUrFinalY < simpleImageSize) cannonicalUrFinalY = simpleImageSize
        }

        baseItemHeight += cannonicalUrFinalY + allLinkTopPadding + baseItemBottomPadding
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Ignores null. Images wider than horizontalImageWidth are scaled keeping their aspect ratio:
     * 1200x600 with width 800 becomes 800x400. Only when both sides stay under 400 px is it
     * treated as a thumbnail, so 300x200 is a thumbnail and 800x400 is a banner.
     */
    override fun bitmapResult(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }

        var bitmapConfig = bitmap
        val bw = bitmapConfig.width
        val bh = bitmapConfig.height
        if(bw > horizontalImageWidth) bitmapConfig = Bitmap.createScaledBitmap(bitmap,
                horizontalImageWidth, bh * horizontalImageWidth / bw, false)

        if (bitmapConfig != null) {
            linkImageWidth = bitmapConfig.width
            linkImageHeight = bitmapConfig.height
            isSimpleImage = linkImageWidth < simpleLinkCheckedSize &&linkImageHeight < simpleLinkCheckedSize

            this.bitmap = bitmapConfig
            // Remeasures with the new image so onMeasure and onLayout pick up its size and kind.
            requestLayout()
        }
    }

    var contactNameWith = 0
    private var imageTop: Int = 0
    private var imageLeft = 0
    private val intActivitySizes = UiHelper.getScreenSize()
    /**
     * 75% of the shorter screen side; onMeasure replaces it only while it is zero.
     */
    private var horizontalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    private val horizontalImageHeight: Int = horizontalImageWidth / 16 * 11
    private val verticalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
    private val verticalImageHeight: Int = verticalImageWidth / 12 * 16
    /**
     * Thumbnail box edge used to position the image and as the preview block's minimum height.
     */
    private var simpleImageSize = dipToPxInt(80)
    private var isSimpleImage = false
    private var playDrawableLeft = 0
    private var playDrawableRight = 0
    private var playDrawableTop = 0
    private var playDrawableBottom = 0
    private var playDrawableSize = 0
    private var linkImageWidth: Int = 0
    private var linkImageHeight: Int = 0
    var isVideoUrl: Boolean = false
    private var bitmap: Bitmap? = null
    var isYoutubeVideoUrl: Boolean = false
    private lateinit var text: Spannable
    private val leftPadding = dipToPxInt(8)
    private val topPadding = dipToPxInt(6)
    private val titleTopPadding = dipToPxInt(4)

    private val rightPadding = dipToPxInt(8)
    private val bottomPadding = dipToPxInt(6)
    private val linkImageTopPadding = dipToPxInt(4)
    private val simpleImageTopPadding = dipToPxInt(8)
    private val descriptionTopPadding = dipToPxInt(3)

    private val linkImageBottomPadding = dipToPxInt(4)

    private val allLinkTopPadding = dipToPxInt(9)
    private val baseItemBottomPadding = dipToPxInt(12)

    /**
     * Compared in raw pixels, not dp, against the scaled bitmap size.
     */
    private val simpleLinkCheckedSize = 400

    /**
     * An empty string means the part is not laid out, drawn or counted by getLayoutsCount.
     */
    var linkDescriptionText = ""
    var linkTitleText = ""
    var cannonicalUrlText = ""

    private var paint: TextPaint = TextPaintHolder.getLinkTextPaint()
    private var paintOutGoing: TextPaint = TextPaintHolder.getOutgoingLinkTextPaint()

    private lateinit var textLayout: StaticLayout
    private var urlPaint: TextPaint = TextPaintHolder.getUrlPaint()
    private var linkTitleLayout: StaticLayout? = null
    private var titlePaint: TextPaint = TextPaintHolder.getTitlePaint()
    private var cannonicalUrlLayout: StaticLayout? = null
    private var linkDescLayout: StaticLayout? = null
    private var descriptionPaint: TextPaint = TextPaintHolder.getDescriptionPaint()
    private var linePaint: Paint = TextPaintHolder.getLinkLinePaint()

    private var cannonicalUrlTop = 0
    private var titleTop = 0
    private var descriptionTop = 0

    private var heightForWhiteBackground = 0
    private var whiteDrawable: Drawable? = DrawableCache.linkShapeDrawable

    private var playVideoDrawable: Drawable? = DrawableCache.playButtonDrawable

    /**
     * Marker values in the message data that mean a preview field has no content.
     */
    private val none = "NONE"
    private val faild = "faild"
    /**
     * Adapter position reported to the long-click delegate.
     */
    private var position: Int = 0

    private var dateWidth: Int = 0
    private var dateHeight: Int = 0
    private var textHeight: Int = 0
    private var loader: ContactImageLoader? = null
    private var parentLeft = 0
    private var parentTop = 0

    /**
     * Lets the movement method hit-test the message text's link spans, using the same padding
     * offsets the text is drawn at; a null result counts as false.
     */
    private fun checkLinkPreviewMotionEvent(event: MotionEvent?, buttonRect: Rect): Boolean {
        if (event == null) {
            return false
        }
        var result = false
        val info = this.movementMethod?.handleTouch(leftPadding,
                topPadding, textLayout, text, event, buttonRect)
        if (info != null) {
            result = info
        }
        return result
    }

    /**
     * Returns 0 to 3, one per non-empty preview text, so onMeasure can add one topPadding per
     * text.
     */
    private fun getLayoutsCount(): Int {
        var count = 0
        if (!TextUtils.isEmpty(linkDescriptionText)) {
            count++
        }
        if (!TextUtils.isEmpty(linkTitleText)) {
            count++
        }
        if (!TextUtils.isEmpty(cannonicalUrlText)) {
            count++
        }
        return count
    }

    /**
     * Empty or marker values become empty strings and the URL is uppercased in the default locale.
     * Title and description must be non-null, or the non-null assertions throw. The image is
     * requested only when an image URL exists and a loader was created.
     */
    private fun setLinkInfo(zangiMessage: ZangiMessage) {
        val canonicalUrl = zangiMessage.cannonicalUrl
        val titleText = zangiMessage.title!!
        val descriptionText = zangiMessage.description!!
        this.cannonicalUrlText = if (TextUtils.isEmpty(canonicalUrl) || canonicalUrl == none || canonicalUrl == faild) "" else canonicalUrl!!.uppercase(Locale.getDefault())

        this.linkTitleText = if (TextUtils.isEmpty(titleText) || titleText == none || titleText == faild) "" else titleText
        this.linkDescriptionText = if (TextUtils.isEmpty(descriptionText) || descriptionText == none || descriptionText == faild) "" else descriptionText

        if (!TextUtils.isEmpty(zangiMessage.imageUrl)) loader?.loadImage(zangiMessage.imageUrl  ?: "", zangiMessage.getMsg()!!, context)
    }

    /**
     * On UP or CANCEL tries, in order, the play icon, a short tap and a long press. Returning true
     * on DOWN keeps the rest of the gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                val rect = Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + baseItemHeight)
                // When the URL is not a video the bounds are all zero, so this rect is empty and
                // matches no point.
                val playRect = Rect(playDrawableLeft - imageLeft, playDrawableTop, playDrawableRight, playDrawableBottom)
                // Press duration from DOWN; taps shorter than 50 ms on UP, or 100 ms on CANCEL,
                // are ignored. An UP after 200 ms with a 500 ms long-press timeout takes the tap
                // path.
                val eventTime = event.eventTime - event.downTime
                val longClickEventMagicNumber = when {
                    event.action == MotionEvent.ACTION_CANCEL -> 100
                    else -> 50
                }
                // YouTube links test the touch shifted 15dp one way; every item also tests it
                // shifted 15dp the other way.
                if ((isYoutubeVideoUrl && playRect.contains(event.x.toInt() + dipToPxInt(15), event.y.toInt() + dipToPxInt(15))) ||
                        (playRect.contains(event.x.toInt() - dipToPxInt(15), event.y.toInt() - dipToPxInt(15))) ) {
                    delegate?.playYoutubeVideo(message)
                    return true
                } else if (eventTime > longClickEventMagicNumber && eventTime < ViewConfiguration.getLongPressTimeout() && rect.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                    checkLinkPreviewMotionEvent(event, Rect(leftPadding, topPadding, leftPadding + baseItemWidth, topPadding + textLayout.height))
                    return true
                } else if (eventTime >= ViewConfiguration.getLongPressTimeout() && rect.contains(event.x.toInt() + dipToPxInt(5), event.y.toInt() + dipToPxInt(5))) {
                    // Fires only while the weakly held base view is still alive, then falls
                    // through to the base touch handling.
                    baseView?.get()?.let {
                        delegate?.itemsOnLongClickFunctionality(position, it)
                    }
                }
            }
        }
        if (event != null) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Resets all per-message state because the view is reused across messages; it must run before
     * measuring. Web links are added first, then phone and email patterns when the helper supplies
     * them.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, baseView: ConversationItemView, linkClickListener: LinkClickListener?) {
        isChannelConversation = message.isChannel
        this.position = position
        this.baseView = WeakReference(baseView)
        this.message = message
        // Clears the previous message's image; a new one arrives only through bitmapResult.
        bitmap = null
        mConversationAdapterHelper = conversationAdapterHelper

        text = SpannableString(message.msg)
        isVideoUrl = message.isVideoUrl
        isYoutubeVideoUrl = message.isYouTubeVideoUrl
        linkImageWidth = 0
        linkImageHeight = 0
        isSimpleImage = false
        heightForWhiteBackground = 0
        Linkify.addLinks(text, Linkify.WEB_URLS)

        val pattern = mConversationAdapterHelper?.getPhonePattern()
        if (pattern != null) {
            Linkify.addLinks(text, pattern, "tel:")
        }

        val emailPattern = mConversationAdapterHelper?.getEmailPattern()
        if (emailPattern != null) {
            Linkify.addLinks(text, emailPattern, "mailto:")
        }
        movementMethod = ConversationLinkMovementMethod.create(baseView, position, linkClickListener) as ConversationLinkMovementMethod
        setLinkInfo(message)
        mConversationAdapterHelper?.applyItemAlpha(message, baseView)

        // Outgoing messages get room for a drawable before the time and a slightly smaller right
        // padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = dipToPxInt(3)
            timeRightPadding = dipToPxInt(7)
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = dipToPxInt(9)
        }
    }

    /**
     * With withoutLoader true no loader or id is set, so setLinkInfo never requests an image and
     * the item shows text-only previews. The loader holds this item only weakly.
     */
    constructor(context: Context, withoutLoader: Boolean) : super(context) {
        if (!withoutLoader) {
            loader = ContactImageLoader()
            loader?.callbackRef = WeakReference(this)
            id = R.id.text_item_view_group
        }
    }
}
