package com.zalrebex.zangi.emojies

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ImageSpan
import android.util.LruCache
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.values.EmojiSource

/**
 * Draws the emoji of a text as image spans of one size, so they line up with the text around
 * them whatever fonts the device has.
 */
object Emoji {

    private const val VARIATION_SELECTOR = 0xFE0F

    /**
     * Emoji bitmaps by code point and size, since the same few are drawn again on every keystroke.
     */
    private val bitmapCache = LruCache<String, Bitmap>(200)

    /**
     * An image span that centres its emoji on the line of the given font metrics.
     */
    private class EmojiSpan(drawable: Drawable, private val fontMetrics: Paint.FontMetricsInt?, private val size: Int) : ImageSpan(drawable) {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null) {
                val metrics = fontMetrics ?: paint.fontMetricsInt
                fm.ascent = metrics.ascent
                fm.descent = metrics.descent
                fm.top = metrics.top
                fm.bottom = metrics.bottom
            }
            return size
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val drawable = drawable
            canvas.save()
            // Centred between the line's top and bottom.
            val transY = top + (bottom - top - drawable.bounds.height()) / 2
            canvas.translate(x, transY.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }
    }

    private fun emojiDrawable(emoji: String, codePoint: Int, size: Int): Drawable {
        val key = "$codePoint:$size"
        var bitmap = bitmapCache.get(key)
        if (bitmap == null) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = size * 0.8f
            paint.textAlign = Paint.Align.CENTER
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(emoji, size / 2f, y, paint)
            bitmapCache.put(key, bitmap)
        }
        val drawable = BitmapDrawable(MainApplication.getMainContext().resources, bitmap)
        drawable.setBounds(0, 0, size, size)
        return drawable
    }

    /**
     * Puts an emoji span of the given size over every emoji of text. A Spannable text is changed
     * in place unless createNew is set; any other text is copied. Images already in the text (from
     * Html.fromHtml) are resized to the same size.
     */
    @JvmStatic
    fun replaceEmoji(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence {
        if (text == null) return ""
        val spannable: Spannable = if (!createNew && text is Spannable) text else SpannableStringBuilder(text)
        val safeSize = if (size > 0) size else 1
        for (old in spannable.getSpans(0, spannable.length, EmojiSpan::class.java)) {
            spannable.removeSpan(old)
        }
        for (image in spannable.getSpans(0, spannable.length, ImageSpan::class.java)) {
            image.drawable?.setBounds(0, 0, safeSize, safeSize)
        }
        var i = 0
        while (i < spannable.length) {
            val cp = Character.codePointAt(spannable, i)
            val n = Character.charCount(cp)
            if (EmojiSource.isEmoji(cp)) {
                var end = i + n
                // A trailing variation selector belongs to the emoji before it.
                if (end < spannable.length && Character.codePointAt(spannable, end) == VARIATION_SELECTOR) {
                    end += 1
                }
                val emoji = String(Character.toChars(cp))
                spannable.setSpan(EmojiSpan(emojiDrawable(emoji, cp, safeSize), fontMetrics, safeSize), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = end
            } else {
                i += n
            }
        }
        return spannable
    }

    /**
     * The same as replaceEmoji, for text that may already hold emoji images.
     */
    @JvmStatic
    fun replaceEmojis(text: CharSequence?, fontMetrics: Paint.FontMetricsInt?, size: Int, createNew: Boolean): CharSequence {
        return replaceEmoji(text, fontMetrics, size, createNew)
    }
}
