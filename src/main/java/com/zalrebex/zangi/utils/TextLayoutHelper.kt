/*
 * Builds StaticLayouts for message text. Two builders align a paragraph by its detected base
 * direction. createWrappedLayout first measures the text, then turns each soft line break into an
 * explicit "\n" in a copy. It then lays that copy out through buildEllipsizedLayout, which caps
 * the line count and ends cut text with an ellipsis. A failure inside buildStaticLayout yields
 * null, which the !! in createWrappedLayout turns into an exception.
 */
package com.zalrebex.zangi.utils

import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.text.Bidi

object TextLayoutHelper {

    private fun buildStaticLayout(
            charSequence: CharSequence,
            textLength: Int,
            textPaint: TextPaint,
            width: Int,
            alignment: Layout.Alignment,
            spacingMult: Float,
            spacingAdd: Float,
            includeFont: Boolean,
            ellipsize: TextUtils.TruncateAt,
            ellipsizeWidth: Int,
            maxLines: Int
    ): StaticLayout? {
        // Any exception from layout building is turned into a null return.
        return try {
            if (maxLines == 1) {
                // With one line allowed, the text is first shortened to ellipsizeWidth with an
                // ending "…", then laid out.
                val text = TextUtils.ellipsize(charSequence, textPaint, ellipsizeWidth.toFloat(), TextUtils.TruncateAt.END)
                StaticLayout(text, 0, text.length, textPaint, width, alignment, spacingMult, spacingAdd, includeFont)
            } else {
                var staticLayout: StaticLayout?
                if (Build.VERSION.SDK_INT >= 23) {
                    // Builder.setLineSpacing takes (add, mult), so the argument order is reversed
                    // on purpose. Ellipsizing is turned off here because truncation is done by
                    // hand below.
                    val builder: StaticLayout.Builder = StaticLayout.Builder.obtain(charSequence, 0, charSequence.length, textPaint, width)
                            .setAlignment(alignment).setLineSpacing(spacingAdd, spacingMult).setIncludePad(includeFont).setEllipsize(null).setEllipsizedWidth(ellipsizeWidth).setBreakStrategy(StaticLayout.BREAK_STRATEGY_HIGH_QUALITY).setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NORMAL)
                    staticLayout = builder.build()
                } else {
                    staticLayout = StaticLayout(charSequence, textPaint, width, alignment, spacingMult, spacingAdd, includeFont)
                }
                if (staticLayout.lineCount <= maxLines) {
                    staticLayout
                } else {
                    // cutSubstring is the index of the last allowed line. For a left-aligned line
                    // (lineLeft 0) the offset is taken at the line's width, which is its visual
                    // end. For a line starting away from the left edge it is taken at lineLeft.
                    // The text is cut one character before that offset and "…" is appended, so the
                    // result ends on the last allowed line. Math.max guards an offset of 0.
                    val cutSubstring = maxLines - 1;
                    val lineLeft = staticLayout.getLineLeft(cutSubstring)
                    val offset = if (lineLeft != 0.0f) staticLayout.getOffsetForHorizontal(cutSubstring, lineLeft) else staticLayout.getOffsetForHorizontal(cutSubstring, staticLayout.getLineWidth(cutSubstring))
                    val chars: CharSequence = charSequence.subSequence(0, Math.max(0, offset - 1))
                    val text = SpannableStringBuilder(chars)
                    text.append('\u2026')
                    StaticLayout(text, textPaint, width, alignment, spacingMult, spacingAdd, includeFont)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun buildEllipsizedLayout(
            charSequence: CharSequence,
            textPaint: TextPaint,
            width: Int,
            alignment: Layout.Alignment,
            spacingMult: Float,
            spacingAdd: Float,
            includeFont: Boolean,
            ellipsize: TextUtils.TruncateAt,
            ellipsizeWidth: Int,
            maxLines: Int
    ): StaticLayout? {
        return buildStaticLayout(charSequence, charSequence.length, textPaint, width, alignment, spacingMult, spacingAdd, includeFont, ellipsize, ellipsizeWidth, maxLines)
    }

    fun createBidiLayout(width: Int, text: Spannable, textPaint: TextPaint): StaticLayout {
        // Bidi base level 0 means a left-to-right paragraph, or one with no strong characters
        // given the left-to-right default. Any other level, for example text starting with a
        // Hebrew letter, switches to ALIGN_OPPOSITE.
        return if (Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0)
                StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        else
                StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
    }

    fun createBidiLayoutFromText(width: Int, text: String, textPaint: TextPaint): StaticLayout {
        return if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0)
                StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        else
                StaticLayout(text, 0, text.length, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
    }

    /**
     * localMaxWidth starts at maxWidth and becomes masMaxWidth once any processed line looks
     * right-to-left, meaning it has a nonzero left edge or an RTL character at its start or end.
     */
    fun createWrappedLayout(text: CharSequence, paint: TextPaint, maxWidth: Int, masMaxWidth: Int, maxLines: Int, maxLinesForStaticLayout: Int): StaticLayout {
        var localMaxWidth = maxWidth
        val str = SpannableStringBuilder(text)
        // The first measurement always uses masMaxWidth, so the breaks baked into str follow that
        // width.
        var textLayout = StaticLayout(text, paint, masMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        var linesAdded = 0
        for (i in 0 until maxLines) {
            val directions = textLayout.getLineDirections(i)
            val isRTL = textLayout.getLineLeft(i) != 0.0f || textLayout.isRtlCharAt(textLayout.getLineStart(i)) || textLayout.isRtlCharAt(textLayout.getLineEnd(i))
            if (isRTL) localMaxWidth = masMaxWidth
            val end = textLayout.getLineEnd(i)
            var replaced = false
            if (end != text.length) {
                val pos = end - 1 + linesAdded
                // A break at a space swaps the space for "\n". An existing "\n" is kept. A break
                // inside a word gets a new "\n" inserted after its last character.
                if (str.get(pos) == ' ') {
                    replaced = true
                    str.replace(pos, pos + 1, "\n")
                } else if (str.get(pos) == '\n') {
                    replaced = true
                }
                if (!replaced) {
                    str.insert(pos + 1, "\n")
                    linesAdded++
                }
            } else {
                break
            }
            // The loop stops at the layout's last line, or after maxLinesForStaticLayout lines
            // have been given explicit breaks.
            if (i == textLayout.lineCount - 1 || i == maxLinesForStaticLayout - 1) {
                break
            }
        }
        // The final layout uses spacingAdd 1.0 and lets buildStaticLayout cut to
        // maxLinesForStaticLayout with an ellipsis.
        textLayout = buildEllipsizedLayout(str, paint, localMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false, TextUtils.TruncateAt.END, localMaxWidth, maxLinesForStaticLayout)!!
        return textLayout
    }

}
