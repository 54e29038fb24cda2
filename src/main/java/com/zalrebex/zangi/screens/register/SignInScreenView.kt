/*
 * The view paints most of the sign-in screen directly on the canvas: a title, a wrapped
 * description, email and Google button backgrounds with centred labels, and a previous-info link,
 * while the logo is a real ImageView child laid out near the bottom. Text bounds are measured once
 * in init, onMeasure rebuilds the description layout, and dispatchDraw positions everything
 * relative to the vertical centre. onTouchEvent hit-tests the drawable bounds and text coordinates
 * recorded during the last draw and reports hits to the SignInScreenListener delegate, so nothing
 * responds to touches until the view has been drawn once.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.utils.UiUtils

@SuppressLint("ViewConstructor")
class SignInScreenView(context: Context, val delegate: SignInScreenListener): FrameLayout(context) {
    /**
     * Both buttons share this 296x44dp size, and the description wraps to buttonWith minus 30dp.
     */
    private val buttonWith: Int = dipToPxInt(296)
    private val buttonHeight: Int = dipToPxInt(44)

    /**
     * Filled once in init with text bounds; only their width and height are used, for centring.
     */
    private var tvSignInRect: Rect = Rect()
    private var tvPreviousInfoRect: Rect = Rect()
    private val emailRect: Rect = Rect()
    private val googleButtonRect: Rect = Rect()

    private val titlePaint: TextPaint = TextPaintHolder.getLargeTitlePaint()
    private val descriptionPaint: TextPaint = TextPaintHolder.getAccentCaptionPaint()
    private val emailPaint: TextPaint = TextPaintHolder.getWhiteSmallPaint()
    private val previousInfoPaint: TextPaint = TextPaintHolder.getTabIconPaint()
    /**
     * The one paint owned by this view; its colour and 14dp size are set in init.
     */
    private val googleTextPaint: TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    private val titleText: String = MainApplication.context.getString(R.string.signi_in_page_title)
    private val previousInfoText: String = MainApplication.context.getString(R.string.previous_info_from_login)
    private val emailButtonText: String = MainApplication.context.getString( R.string.email)
    private val googleButtonText: String = MainApplication.context.getString(R.string.sign_in_with_google)

    /**
     * Built in onMeasure; dispatchDraw skips the description while it is null.
     */
    private var staticLayout: StaticLayout? = null
    private var isPreviousInfoTextSingleLine: Boolean = true

    private var toolBarHeight = 0
    private var emailDrawable: Drawable? = null
    private var googleButtonDrawable: Drawable? = null
    private var googleDrawable: Drawable? = null

    private var iconImageView: ImageView? = null

    /**
     * Written in dispatchDraw and read by onTouchEvent, so both stay 0 until the first draw.
     */
    private var previousInfoLeft = 0
    private var previousInfoTop = 0

    init {
        val height = UiUtils.getActionBarHeight(context)
        // Falls back to 56dp when the action bar height comes back as 0.
        toolBarHeight = if (height == 0) dipToPxInt(56) else height
        googleTextPaint.color = ContextCompat.getColor(MainApplication.context, R.color.tab_icon_active_color)
        googleTextPaint.textSize = dipToPx(14f)

        emailDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        googleButtonDrawable = ContextCompat.getDrawable(context, R.drawable.email_btn_shape)
        googleDrawable = ContextCompat.getDrawable(context, R.drawable.ic_google_btn)

        titlePaint.getTextBounds(titleText, 0, titleText.length, tvSignInRect)
        emailPaint.getTextBounds(emailButtonText, 0, emailButtonText.length, emailRect)
        googleTextPaint.getTextBounds(googleButtonText, 0, googleButtonText.length, googleButtonRect)
        previousInfoPaint.getTextBounds(previousInfoText, 0, previousInfoText.length, tvPreviousInfoRect)

        createIconImageView()
    }

    private fun createIconImageView() {
        val icon = ImageView(context)
        iconImageView = icon
        iconImageView?.setImageResource(R.drawable.main_logo)
        // As a child the logo is painted by super.dispatchDraw, after and above the canvas
        // drawing, and is positioned in onLayout.
        addView(icon)
    }

    private fun createStaticLayout(text: String, width: Int) {
        // Centre-aligned, with spacing multiplier 1.0, no extra spacing and no font padding.
        staticLayout = StaticLayout(text, 0, text.length, descriptionPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false)
    }

    private fun drawDescription(canvas: Canvas, y: Float) {
        // Top of the description is the centre minus 16dp minus two button heights; at density 2
        // with height 1600px that gives 800 - 32 - 176 = 592px.
        val yPos = (height / 2f) - dipToPxInt(16) - buttonHeight * 2
        val xPos = (width - staticLayout!!.width) / 2
        // save and restore keep the translation from shifting the buttons drawn afterwards.
        canvas.save()
        canvas.translate(xPos.toFloat(), yPos)
        staticLayout?.draw(canvas)
        canvas.restore()
    }

    private fun drawEmailButton(canvas: Canvas) {
        if (emailDrawable != null) {
            // The email button's top sits 12dp above the centre, e.g. 800 + 64 - 88 = 776px at
            // density 2, leaving a 16dp gap above the Google button at 896px.
            val yPos = (height / 2) + dipToPxInt(32) - buttonHeight
            val xPos = (width - this.buttonWith) / 2
            // These bounds double as the email hit area in onTouchEvent.
            emailDrawable?.setBounds(xPos, yPos, xPos + this.buttonWith, yPos + this.buttonHeight)
            emailDrawable?.draw(canvas)
            // Baseline equals top plus half the free space plus the text height, centring the
            // measured glyph box vertically.
            val textY = yPos + (buttonHeight - emailRect.height()) / 2 + emailRect.height()
            val textXPos = (width - emailRect.width()) / 2
            canvas.drawText(emailButtonText, textXPos.toFloat(), textY.toFloat(), emailPaint)
        }
    }

    private fun drawGoogleButton(canvas: Canvas) {
        if (googleButtonDrawable != null) {
            val yPos = (height / 2) + dipToPxInt(32) + dipToPxInt( 16)
            val xPos = (width - this.buttonWith) / 2
            googleButtonDrawable?.setBounds(xPos, yPos, xPos + this.buttonWith, yPos + this.buttonHeight)
            googleButtonDrawable?.draw(canvas)
            // Baseline is the button's vertical centre plus half the text height, raised by 2dp.
            val textY = (yPos + buttonHeight / 2) + googleButtonRect.height() / 2 - dipToPxInt(2)
            val textXPos = (width - googleButtonRect.width()) / 2
            canvas.drawText(googleButtonText, textXPos.toFloat(), textY.toFloat(), googleTextPaint)

            // A 24dp square icon placed 12dp left of where the label starts and centred vertically
            // in the button.
            val icX = textXPos - dipToPxInt( 12) - dipToPxInt(24)
            val icY = yPos +(buttonHeight - dipToPxInt(24))/2
            googleDrawable?.setBounds(icX, icY, icX + dipToPxInt(24), icY + dipToPxInt(24))
            googleDrawable?.draw(canvas)
        }
    }

    /**
     * A 164x92dp box centred horizontally, its bottom 42dp above the view's bottom; width 1080px
     * at density 2 gives left 376, right 704, and with height 1600px bottom 1516 and top 1332.
     */
    private fun getIconImageRect(): Rect {
        val rect = Rect()
        val xPos = (width - dipToPxInt(164))/2
        rect.left = xPos
        rect.right = xPos + dipToPxInt(164)
        rect.bottom = this.height - dipToPxInt(42)
        rect.top = rect.bottom - dipToPxInt(92)
        return rect
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.let {
            // The title baseline sits 16dp above the description's top.
            val yPos = (height / 2f) - dipToPxInt(16) - buttonHeight * 2 - dipToPxInt( 16)
            val xPos = (width - tvSignInRect.width()) / 2
            canvas.drawText(titleText, xPos.toFloat(), yPos , titlePaint)

            if (staticLayout != null) {
                drawDescription(it, yPos)
            }

            drawEmailButton(it)
            drawGoogleButton(it)

            // The baseline is placed one text height plus half the toolbar height above the bottom
            // edge.
            previousInfoTop = this.height - tvPreviousInfoRect.height() - (toolBarHeight/2)
            previousInfoLeft = (this.width - tvPreviousInfoRect.width()) / 2
            canvas.drawText(previousInfoText, previousInfoLeft.toFloat(), previousInfoTop.toFloat(), previousInfoPaint)
        }
        // Called after the custom drawing so the logo child paints over it.
        super.dispatchDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super runs first, then the logo's position from getIconImageRect replaces whatever
        // FrameLayout gave it.
        super.onLayout(changed, left, top, right, bottom)
        val imgRect = getIconImageRect()
        iconImageView?.layout(imgRect.left, imgRect.top, imgRect.right, imgRect.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Rebuilt on every measure pass at a width of 266dp.
        createStaticLayout(MainApplication.context.getString(R.string.sign_in_page_description), buttonWith - dipToPxInt(30))
        iconImageView?.measure(dipToPxInt(164), dipToPxInt( 92))
        // Takes the full size offered by the parent, whatever the measure mode.
        setMeasuredDimension(width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)
        // Only ACTION_DOWN is tested, with the Google area checked before the email area; a hit is
        // consumed at once.
        if (event.action == MotionEvent.ACTION_DOWN) {
            googleButtonDrawable?.let {
                if (it.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    delegate.startGoogleSignIn()
                    return true
                }
            }
            emailDrawable?.let {
                if (it.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    delegate.showEmailScreen()
                    return true
                }
            }

            // Touch area around the previous-info text: 20dp extra on the top and sides, 10dp below
            val dx = dipToPxInt(10)
            val dx2 = dx*2
            // The rectangle is built from the position recorded in the last dispatchDraw.
            val rect = Rect()
            rect.left = previousInfoLeft - dx2
            rect.right = previousInfoLeft + dx2 + tvPreviousInfoRect.width()
            rect.top = previousInfoTop - dx2
            rect.bottom = previousInfoTop + dx + tvPreviousInfoRect.height()
            if (rect.contains(event.x.toInt(), event.y.toInt())) {
                delegate.showPhoneScreen()
                return true
            }
        }
        // Other actions and touches outside all three areas fall back to FrameLayout's default
        // handling.
        return super.onTouchEvent(event)
    }
}
