/*
 * Hands out shared Paint and TextPaint objects for views that draw text, lines and outlines onto a
 * Canvas themselves. Each public getter checks its nullable field and, only while it is still
 * null, calls a private init function that builds the paint from app color resources, dimensions
 * or a text style. The getter then returns that same instance. The two color fields are resolved
 * from MainApplication.context as soon as the object is first touched, so that context must
 * already be usable by then. The two link-text getters also rewrite their text size on every call,
 * using the font scale stored in ZangiEngine's configuration service.
 */
package com.zalrebex.zangi.managers

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.spToPx

/**
 * Shared paints for custom-drawn views, each created on first request.
 */
object TextPaintHolder {
    /**
     * Each field stays null until its getter first runs, and nothing here sets one back to null.
     * After the first build, every caller gets the same object, so a change one caller makes to
     * it, such as size or color, is seen by all the others.
     */
    private var contactNamePaint: TextPaint? = null
    private var subTextPaint: TextPaint? = null
    private var whiteMediumPaint: TextPaint? = null
    private var whiteSmallPaint: TextPaint? = null
    private var accentSmallPaint: TextPaint? = null
    private var accentBodyPaint: TextPaint? = null
    private var whiteBodyPaint: TextPaint? = null
    private var accentCaptionPaint: TextPaint? = null
    private var dividerPaint: Paint? = null
    private var functionalPropertyPaint: TextPaint? = null
    private var functionalButtonPaint: TextPaint? = null
    private var functionalButtonAltPaint: TextPaint? = null
    private var linkLinePaint: Paint? = null
    private var subTextBoldPaint: TextPaint? = null
    private var tabIconPaint: TextPaint? = null
    private var blackMediumPaint: TextPaint? = null
    private var strokePaint: Paint? = null
    private var secondStrokePaint: Paint? = null
    private var callButtonPaint: TextPaint? = null
    private var largeHeadingPaint: TextPaint? = null
    private var mediumHeadingPaint: TextPaint? = null
    private var sectionHeadingPaint: TextPaint? = null
    private var subHeadingPaint: TextPaint? = null
    private var whiteTinyBoldPaint: TextPaint? = null
    private var callingPaint: Paint? = null
    private var whiteTinyPaint: TextPaint? = null
    private var blackLinkTextPaint: TextPaint? = null
    private var whiteLinkTextPaint: TextPaint? = null
    private var subscriptionTextPaint: TextPaint? = null
    private var bodyTextPaint: TextPaint? = null
    private var largeTitlePaint: TextPaint? = null
    private var linkBodyPaint: TextPaint? = null
    private var linkWhitePaint: TextPaint? = null
    private var callTamePaint: TextPaint? = null
    private var smallCaptionPaint: Paint? = null
    private var boldCaptionPaint: TextPaint? = null
    private var whiteBoldPaint: TextPaint? = null
    private var urlPaint: TextPaint? = null

    /**
     * Read once, during object initialization, into a plain Int. Paints that call
     * ContextCompat.getColor inside their own init read their color when they are built instead.
     */
    private val accentColor = ContextCompat.getColor(MainApplication.context, R.color.conversation_messages_text_color)
    private val whiteColor = ContextCompat.getColor(MainApplication.context, R.color.color_white)

    /**
     * Builds callButtonPaint, the paint getCallButtonPaint returns. Its color resource is the same
     * one used by both stroke paints and by the functional property and alt button paints.
     */
    private fun initAccentBodyPaint() {
        callButtonPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.contact_info_call_button_color)
            // The family name selects the medium-weight sans-serif font; NORMAL adds no bold or
            // italic on top of it.
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = dipToPx(12f)
        }
    }

    /**
     * Builds blackLinkTextPaint for getBlackLinkTextPaint. Its spToPx(16f) size only lasts until
     * that getter runs, because the getter overwrites textSize every time.
     */
    private fun initWhiteBodyPaint() {
        blackLinkTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            color = accentColor
            // linkColor is the value that link spans such as ClickableSpan copy into the paint in
            // updateDrawState. Plain text in this paint therefore uses accentColor, while link
            // spans drawn with it turn black.
            linkColor = ContextCompat.getColor(MainApplication.context, R.color.color_black)
        }
    }

    /**
     * White counterpart of blackLinkTextPaint. Both the text and the links are white, and
     * getWhiteLinkTextPaint likewise replaces the size on every call.
     */
    private fun initWhiteLinkTextPaint() {
        whiteLinkTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            color = whiteColor
            linkColor = ContextCompat.getColor(MainApplication.context, R.color.color_white)
        }
    }

    private fun initSubscriptionTextPaint() {
        subscriptionTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // The size goes through dipToPxInt and back to Float, unlike the other 14-unit sizes
            // here, which call dipToPx(14f) directly.
            textSize = dipToPxInt(14).toFloat()
            color = ContextCompat.getColor(MainApplication.context, R.color.my_subscription_text_color)
        }
    }

    private fun initBodyTextPaint() {
        bodyTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(16f)
            color = accentColor
        }
    }

    private fun initLargeTitlePaint() {
        largeTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(28f)
            color = accentColor
        }
    }

    /**
     * Has the same size, color and linkColor as blackLinkTextPaint, but getLinkTextPaint never
     * resizes it, so it keeps the spToPx(16f) size.
     */
    private fun initLinkBodyPaint() {
        linkBodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            linkColor = ContextCompat.getColor(MainApplication.context, R.color.color_black)
            color = accentColor
        }
    }


    /**
     * Same settings as whiteLinkTextPaint, but its getter leaves the initial spToPx(16f) size in
     * place.
     */
    private fun initLinkWhitePaint() {
        linkWhitePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            linkColor = ContextCompat.getColor(MainApplication.context, R.color.color_white)
            color = whiteColor
        }
    }

    /**
     * A plain Paint rather than a TextPaint, so it has no linkColor, and getSmallCaptionPaint
     * returns it typed as Paint.
     */
    private fun initSmallCaptionPaint() {
        smallCaptionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            textSize = dipToPx(13f)
        }
    }

    private fun initBoldCaptionPaint() {
        boldCaptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(14f)
            color = accentColor
            // Derives a bold style from the default family, whereas whiteBoldPaint and the other
            // bold paints use the ready-made Typeface.DEFAULT_BOLD.
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
    }

    private fun initWhiteBoldPaint() {
        whiteBoldPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(18f)
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white)
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initUrlPaint() {
        urlPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(12f)
            color = ContextCompat.getColor(MainApplication.context, R.color.link_url_text_color)
        }
    }

    private fun initSubTextPaint() {
        subTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(14f)
            color = ContextCompat.getColor(MainApplication.context, R.color.color_black_sub_text_color)
        }
    }

    private fun initCallTamePaint() {
        callTamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.call_tame_txt)
            textSize = dipToPx(14f)
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initWhiteMediumPaint() {
        whiteMediumPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white)
            textSize = dipToPx(19f)
        }
    }

    private fun initWhiteSmallPaint() {
        whiteSmallPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white)
            textSize = dipToPx(14f)
        }
    }

    private fun initAccentSmallPaint() {
        accentSmallPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(14f)
            color = accentColor
        }
    }

    private fun initAccentBodyPaint2() {
        accentBodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            color = accentColor
        }
    }

    private fun initWhiteBodyPaint2() {
        whiteBodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(16f)
            color = whiteColor
        }
    }

    private fun initAccentCaptionPaint() {
        accentCaptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(14f)
            color = accentColor
        }
    }

    /**
     * Built without ANTI_ALIAS_FLAG. It keeps Paint's default FILL style and a strokeWidth of 0,
     * so only its color is set.
     */
    private fun initDividerPaint() {
        dividerPaint = Paint().apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.divider_color)
        }
    }

    /**
     * Stores the new paint in strokePaint and also returns it; getStrokePaint ignores the return
     * value and reads the field.
     */
    private fun initStrokePaint(): Paint {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.contact_info_call_button_color)
            style = Paint.Style.STROKE
            // STROKE style with a width of dipToPx(2f) means shapes drawn with this paint show
            // only a 2-unit outline, not a filled area.
            strokeWidth = dipToPx(2f)
        }
        return strokePaint!!
    }

    /**
     * A separate instance with exactly the settings of strokePaint. A caller can change this one's
     * color or width without affecting anyone using strokePaint.
     */
    private fun initSecondStrokePaint(): Paint {
        secondStrokePaint = Paint().apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.contact_info_call_button_color)
            style = Paint.Style.STROKE
            strokeWidth = dipToPx(2f)
        }
        return secondStrokePaint!!
    }

    private fun initFunctionalPropertyPaint() {
        functionalPropertyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.contact_info_call_button_color)
            // Resources.getDimension returns the dimension already converted to pixels as a Float,
            // so no dipToPx or spToPx call is needed here.
            textSize = MainApplication.context.resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
        }
    }

    private fun initFunctionalButtonPaint() {
        functionalButtonPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            textSize = MainApplication.context.resources.getDimension(R.dimen.contact_info_functional_button_text_size)
            // FILL and LEFT are already Paint's defaults, so these two lines only make them
            // explicit.
            style = Paint.Style.FILL
            textAlign = Paint.Align.LEFT
            // Sets Paint's LINEAR_TEXT flag, which this paint alone among those here turns on.
            isLinearText = true
        }
    }

    private fun initFunctionalButtonAltPaint() {
        functionalButtonAltPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.contact_info_call_button_color)
            textSize = MainApplication.context.resources.getDimension(R.dimen.contact_info_functional_button_text_size)
        }
    }

    private fun initLinkLinePaint() {
        linkLinePaint = Paint().apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.link_item_line_color)
            // A width of 1 is in raw pixels and is not converted, so the line stays one pixel
            // thick at any screen density.
            strokeWidth = 1f
        }
    }

    private fun initSubTextBoldPaint() {
        subTextBoldPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.color_black_sub_text_color)
            textSize = dipToPx(14f)
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initTabIconPaint() {
        tabIconPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.tab_icon_active_color)
            textSize = dipToPx(14f)
        }
    }

    /**
     * Copies size, color and typeface from the ContactNameSemiBold style by applying it to a
     * throwaway TextView. Because the view is built on the application context, the style is
     * resolved against that context's theme.
     */
    private fun initContactNamePaint() {
        contactNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // Take size, color and typeface from the text appearance style
        val textView = TextView(MainApplication.context)
        TextViewCompat.setTextAppearance(textView, R.style.ContactNameSemiBold)
        contactNamePaint?.apply {
            // TextView.getTextSize returns pixels, which is the unit Paint.textSize expects.
            textSize = textView.textSize
            // currentTextColor is the color for the view's current, default state. Any other state
            // colors in the style's color list are not carried over.
            color = textView.currentTextColor
            typeface = textView.typeface
        }

    }

    private fun initLargeHeadingPaint() {
        largeHeadingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(30f)
            color = accentColor
        }
    }

    private fun initMediumHeadingPaint() {
        mediumHeadingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(26f)
            color = accentColor
        }
    }

    private fun initSectionHeadingPaint() {
        sectionHeadingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(24f)
            color = accentColor
        }
    }

    private fun initSubHeadingPaint() {
        subHeadingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = spToPx(20f)
            color = accentColor
        }
    }

    private fun initWhiteTinyBoldPaint() {
        whiteTinyBoldPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(10f)
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white)
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initBlackMediumPaint() {
        blackMediumPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(MainApplication.context, R.color.color_black)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = dipToPx(12f)
        }
    }

    private fun initCallingPaint() {
        // A plain Paint without ANTI_ALIAS_FLAG, yet it is given a text size, so it is typed as
        // Paint even though it is meant for text.
        callingPaint = Paint().apply {
            textSize = dipToPx(12f)
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white_calling_and_cancel)
        }
    }

    private fun initWhiteTinyPaint() {
        whiteTinyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dipToPx(12f)
            color = ContextCompat.getColor(MainApplication.context, R.color.color_white)
        }
    }

    /**
     * Every getter follows this shape: build on the first call, then return the shared instance.
     * The !! holds because the init function has just assigned this same field.
     */
    fun getSubTextPaint(): TextPaint {
        if (subTextPaint == null) initSubTextPaint()
        return subTextPaint!!
    }

    fun getWhiteMediumPaint(): TextPaint {
        if (whiteMediumPaint == null) initWhiteMediumPaint()
        return whiteMediumPaint!!
    }

    fun getWhiteSmallPaint(): TextPaint {
        if (whiteSmallPaint == null) initWhiteSmallPaint()
        return whiteSmallPaint!!
    }

    /**
     * Returns accentSmallPaint, which is accentColor at spToPx(14f).
     */
    fun getDescriptionPaint(): TextPaint {
        if (accentSmallPaint == null) initAccentSmallPaint()
        return accentSmallPaint!!
    }

    /**
     * Calls initAccentBodyPaint2; initAccentBodyPaint builds callButtonPaint instead.
     */
    fun getAccentBodyPaint(): TextPaint {
        if (accentBodyPaint == null) initAccentBodyPaint2()
        return accentBodyPaint!!
    }

    /**
     * Returns the white counterpart of getAccentBodyPaint, with the same spToPx(16f) size.
     */
    fun getOutgoingBodyPaint(): TextPaint {
        if (whiteBodyPaint == null) initWhiteBodyPaint2()
        return whiteBodyPaint!!
    }

    fun getAccentCaptionPaint(): TextPaint {
        if (accentCaptionPaint == null) initAccentCaptionPaint()
        return accentCaptionPaint!!
    }

    fun getDividerPaint(): Paint {
        if (dividerPaint == null) initDividerPaint()
        return dividerPaint!!
    }

    fun getFunctionalPropertyPaint(): TextPaint {
        if (functionalPropertyPaint == null) initFunctionalPropertyPaint()
        return functionalPropertyPaint!!
    }

    fun getFunctionalButtonPaint(): TextPaint {
        if (functionalButtonPaint == null) initFunctionalButtonPaint()
        return functionalButtonPaint!!
    }

    fun getFunctionalButtonAltPaint(): TextPaint {
        if (functionalButtonAltPaint == null) initFunctionalButtonAltPaint()
        return functionalButtonAltPaint!!
    }

    fun getLinkLinePaint(): Paint {
        if (linkLinePaint == null) initLinkLinePaint()
        return linkLinePaint!!
    }

    fun getSubTextBoldPaint(): TextPaint {
        if (subTextBoldPaint == null) initSubTextBoldPaint()
        return subTextBoldPaint!!
    }

    fun getTabIconPaint(): TextPaint {
        if (tabIconPaint == null) initTabIconPaint()
        return tabIconPaint!!
    }

    fun getContactNamePaint(): TextPaint {
        if (contactNamePaint == null) initContactNamePaint()
        return contactNamePaint!!
    }

    fun getBlackMediumPaint(): TextPaint {
        if (blackMediumPaint == null) initBlackMediumPaint()
        return blackMediumPaint!!
    }

    /**
     * Builds on first call through initStrokePaint, then returns the field, just like the getters
     * that use Unit-returning init functions.
     */
    fun getStrokePaint(): Paint {
        if (strokePaint == null) initStrokePaint()
        return strokePaint!!
    }

    fun getSecondStrokePaint(): Paint {
        if (secondStrokePaint == null) initSecondStrokePaint()
        return secondStrokePaint!!
    }

    /**
     * Calls initAccentBodyPaint, which is the init function that fills callButtonPaint.
     */
    fun getCallButtonPaint(): TextPaint {
        if (callButtonPaint == null) initAccentBodyPaint()
        return callButtonPaint!!
    }

    fun getLargeHeadingPaint(): TextPaint {
        if (largeHeadingPaint == null) initLargeHeadingPaint()
        return largeHeadingPaint!!
    }

    fun getMediumHeadingPaint(): TextPaint {
        if (mediumHeadingPaint == null) initMediumHeadingPaint()
        return mediumHeadingPaint!!
    }

    fun getSectionHeadingPaint(): TextPaint {
        if (sectionHeadingPaint == null) initSectionHeadingPaint()
        return sectionHeadingPaint!!
    }

    fun getSubHeadingPaint(): TextPaint {
        if (subHeadingPaint == null) initSubHeadingPaint()
        return subHeadingPaint!!
    }

    fun getWhiteTinyBoldPaint(): TextPaint {
        if (whiteTinyBoldPaint == null) initWhiteTinyBoldPaint()
        return whiteTinyBoldPaint!!
    }

    fun getCallingPaint(): Paint {
        if (callingPaint == null) initCallingPaint()
        return callingPaint!!
    }

    fun getWhiteTinyPaint(): TextPaint {
        if (whiteTinyPaint == null) initWhiteTinyPaint()
        return whiteTinyPaint!!
    }

    /**
     * Calls initWhiteBodyPaint, which is the function that builds this field. apply writes the
     * current message size into the shared instance on every call. A caller still holding the
     * paint from an earlier call therefore sees the new size too. For example, if dipToPx(16f)
     * yields 48 px and the stored scale is 1.25, textSize becomes 60 px.
     */
    fun getBlackLinkTextPaint(): TextPaint {
        if (blackLinkTextPaint == null) initWhiteBodyPaint()
        return blackLinkTextPaint!!.apply { textSize = messageTextSize() }
    }

    /**
     * Same resizing as getBlackLinkTextPaint, applied to the white link paint each time it is
     * requested.
     */
    fun getWhiteLinkTextPaint(): TextPaint {
        if (whiteLinkTextPaint == null) initWhiteLinkTextPaint()
        return whiteLinkTextPaint!!.apply { textSize = messageTextSize() }
    }

    /**
     * A chat message's text: 16 at the font scale that chat settings store (FONT_SCALE_SIZE, else the
     * scale the app started with), read on each request, so a size picked there shows in the next
     * chat drawn.
     */
    private fun messageTextSize(): Float = dipToPx(16f) * ZangiEngine.getInstance().configurationService
            .getFloat("FONT_SCALE_SIZE", MainApplication.context.resources.configuration.fontScale)

    /**
     * The first call builds the paint at its whole-pixel size from dipToPxInt; later calls return
     * that same instance.
     */
    fun getSubscriptionTextPaint(): TextPaint {
        if (subscriptionTextPaint == null) initSubscriptionTextPaint()
        return subscriptionTextPaint!!
    }

    fun getBodyTextPaint(): TextPaint {
        if (bodyTextPaint == null) initBodyTextPaint()
        return bodyTextPaint!!
    }

    fun getLargeTitlePaint(): TextPaint {
        if (largeTitlePaint == null) initLargeTitlePaint()
        return largeTitlePaint!!
    }

    /**
     * Unlike getBlackLinkTextPaint, this one returns the fixed spToPx(16f) size and never applies
     * the stored FONT_SCALE_SIZE.
     */
    fun getLinkTextPaint(): TextPaint {
        if (linkBodyPaint == null) initLinkBodyPaint()
        return linkBodyPaint!!
    }

    /**
     * White version of getLinkTextPaint; it is also never resized by the stored font scale.
     */
    fun getOutgoingLinkTextPaint(): TextPaint {
        if (linkWhitePaint == null) initLinkWhitePaint()
        return linkWhitePaint!!
    }

    fun getCallTamePaint(): TextPaint {
        if (callTamePaint == null) initCallTamePaint()
        return callTamePaint!!
    }

    /**
     * Typed as Paint, so callers cannot reach TextPaint members such as linkColor through it.
     */
    fun getSmallCaptionPaint(): Paint {
        if (smallCaptionPaint == null) initSmallCaptionPaint()
        return smallCaptionPaint!!
    }

    /**
     * Returns boldCaptionPaint, which is accentColor at spToPx(14f) in a bold style derived from
     * Typeface.DEFAULT.
     */
    fun getTitlePaint(): TextPaint {
        if (boldCaptionPaint == null) initBoldCaptionPaint()
        return boldCaptionPaint!!
    }

    fun getWhiteBoldPaint(): TextPaint {
        if (whiteBoldPaint == null) initWhiteBoldPaint()
        return whiteBoldPaint!!
    }

    /**
     * The only paint here that uses the link_url_text_color resource, at spToPx(12f) with the
     * default typeface.
     */
    fun getUrlPaint(): TextPaint {
        if (urlPaint == null) initUrlPaint()
        return urlPaint!!
    }
}
