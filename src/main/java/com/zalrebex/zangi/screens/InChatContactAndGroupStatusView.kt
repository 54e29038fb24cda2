/*
 * Draws a one-line status strip straight onto the canvas rather than through child views. The
 * strip shows either a centred phone-or-email text or a group-call line with a right-aligned join
 * label. Which of the two is drawn follows status, and each property setter calls invalidate so
 * that a change repaints at once. An optional hairline can be drawn along the top edge, over the
 * text.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder

@SuppressLint("ViewConstructor")
class InChatContactAndGroupStatusView(context: Context, chatStatus: ChatStatus) : FrameLayout(context) {

    private val paintJoin: TextPaint
    private val paintGroupProgress: TextPaint

    private val linePaint: Paint

    /**
     * When this is null no text is drawn, and only the optional top line can appear.
     */
    var status: ChatStatus? = null
        set(value) {
            field = value
            invalidate()
        }

    var phoneOrEmailText = ""
        set(value) {
            field = value
            invalidate()
        }

    var hasTopLine = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        paintJoin = TextPaintHolder.getCallButtonPaint()
        paintGroupProgress = TextPaintHolder.getBlackMediumPaint()
        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        status = chatStatus
        setBackgroundResource(R.color.color_white)
        linePaint.color = ContextCompat.getColor(context, R.color.color_light_gray)
        linePaint.strokeWidth = dipToPx(0.7f)
    }

    private fun drawGroupView(canvas: Canvas) {
        val viewW = width
        val viewH = height
        val rect = Rect()
        val rectJoin = Rect()
        val groupProgressText = MainApplication.context.getString(R.string.group_call_in_progress)
        val joinText = MainApplication.context.getString(R.string.join)
        val textWidth = groupProgressText.length

        paintGroupProgress.getTextBounds(groupProgressText, 0, textWidth, rect)

        paintJoin.getTextBounds(joinText, 0, joinText.length, rectJoin)

        // The baseline is placed so the text height is centred, treating the baseline as the
        // text's bottom. With viewH 48 and a join height of 14, (48 - 14) / 2 = 17, so the
        // baseline lands at 31. Both texts share this baseline, which is taken from the join text.
        val h1 = viewH - (viewH - rectJoin.height()) / 2
        // Right-aligns the join label with a 12dp margin, matching the 12dp left margin of the
        // progress text.
        val w = viewW - rectJoin.width() - dipToPxInt(12)

        canvas.drawText(
            groupProgressText,
            dipToPxInt(12).toFloat(),
            h1.toFloat(),
            paintGroupProgress
        )
        canvas.drawText(joinText, w.toFloat(), h1.toFloat(), paintJoin)
    }

    private fun drawSingleView(canvas: Canvas) {
        val viewW = width
        val viewH = height
        val rect = Rect()
        val textWidth = phoneOrEmailText.length
        paintJoin.getTextBounds(phoneOrEmailText, 0, textWidth, rect)
        val h1 = viewH - (viewH - rect.height()) / 2
        // Centres the text horizontally. For example, a 300px view and 100px of text give x = 100.
        val w = (viewW - rect.width()) / 2
        canvas.drawText(phoneOrEmailText, w.toFloat(), h1.toFloat(), paintJoin)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null)
            return
        when (status) {
            ChatStatus.SINGLE -> drawSingleView(canvas)
            ChatStatus.GROUP -> drawGroupView(canvas)
            null -> {}
        }
        // Without a top line only the status text is drawn; the white background is still painted
        // before onDraw.
        if (!hasTopLine) {
            return
        }
        // The line is drawn at half the stroke width so that its whole thickness stays inside the
        // view's top edge.
        canvas.drawLine(
            0f, linePaint.strokeWidth * 0.5f, width.toFloat(), linePaint.strokeWidth * 0.5f, linePaint
        )
    }

    enum class ChatStatus {
        SINGLE,
        GROUP
    }
}
