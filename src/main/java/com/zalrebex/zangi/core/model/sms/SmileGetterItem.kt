package com.zalrebex.zangi.core.model.sms

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ImageSpan
import com.zalrebex.zangi.core.values.EmojiSource

/**
 * Draws the emoji named by an <img src="hex code point"> tag, so that text turned into HTML by
 * parseEmojisResult shows its emoji at one size. large picks the bigger size.
 */
class SmileGetterItem(private val resources: Resources, large: Boolean) : Html.ImageGetter {

    private val sizePx: Int = (resources.displayMetrics.density * (if (large) 30 else 20)).toInt().coerceAtLeast(1)

    override fun getDrawable(source: String?): Drawable? {
        val codePoint = source?.toIntOrNull(16) ?: return null
        return emojiDrawable(resources, String(Character.toChars(codePoint)), sizePx)
    }

    companion object {
        private const val VARIATION_SELECTOR = 0xFE0F

        private fun emojiDrawable(resources: Resources, emoji: String, sizePx: Int): Drawable {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = sizePx * 0.8f
            paint.textAlign = Paint.Align.CENTER
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val y = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(emoji, sizePx / 2f, y, paint)
            val drawable = BitmapDrawable(resources, bitmap)
            drawable.setBounds(0, 0, sizePx, sizePx)
            return drawable
        }

        /**
         * Writes text as HTML into builder, each emoji as an <img> tag named by its code point.
         * Returns whether any emoji was found.
         */
        @JvmStatic
        fun parseEmojisResult(text: String?, builder: StringBuilder): Boolean {
            if (text == null) return false
            var found = false
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                val n = Character.charCount(cp)
                when {
                    EmojiSource.isEmoji(cp) -> {
                        builder.append("<img src=\"").append(Integer.toHexString(cp)).append("\"/>")
                        found = true
                    }
                    cp == VARIATION_SELECTOR -> {}
                    cp == '\n'.code -> builder.append("<br>")
                    else -> builder.append(TextUtils.htmlEncode(String(Character.toChars(cp))))
                }
                i += n
            }
            return found
        }

        /**
         * Appends text to builder with each emoji drawn as an image span. Returns whether any emoji
         * was found.
         */
        @JvmStatic
        fun parseEmojisResult(text: String?, builder: SpannableStringBuilder, resources: Resources): Boolean {
            if (text == null) return false
            val sizePx = (resources.displayMetrics.density * 20).toInt().coerceAtLeast(1)
            var found = false
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                val n = Character.charCount(cp)
                val start = builder.length
                builder.append(text, i, i + n)
                if (EmojiSource.isEmoji(cp)) {
                    val span = ImageSpan(emojiDrawable(resources, String(Character.toChars(cp)), sizePx))
                    builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    found = true
                }
                i += n
            }
            return found
        }

        /**
         * The text as HTML with its emoji as <img> tags.
         */
        @JvmStatic
        fun parseEmojis(text: String?): String {
            val builder = StringBuilder()
            parseEmojisResult(text, builder)
            return builder.toString()
        }

        /**
         * How many chars the emoji at the end of text takes (with a trailing variation selector),
         * 0 when text does not end with one.
         */
        @JvmStatic
        fun getLastSmileLength(text: String?): Int {
            if (text.isNullOrEmpty()) return 0
            var end = text.length
            var length = 0
            if (text.codePointBefore(end) == VARIATION_SELECTOR) {
                end -= 1
                length = 1
                if (end == 0) return 0
            }
            val cp = text.codePointBefore(end)
            return if (EmojiSource.isEmoji(cp)) length + Character.charCount(cp) else 0
        }
    }
}
