/*
 * An image span that makes a line as tall as its drawable and centres the text within that height.
 * It does this by rewriting the font metrics that ImageSpan passes to getSize.
 */
package com.zalrebex.zangi.core.model.sms

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import java.lang.ref.WeakReference

    class CenteredImageSpan(d: Drawable, source: String) : ImageSpan(d, source, 0) {

        private var extraSpace = 0
        private var initialDescent = 0
        private var drawableRef: WeakReference<Drawable>? = null

        /**
         * Uses the drawable held by drawableRef while it is still reachable, and otherwise falls
         * back to ImageSpan's drawable.
         */
        private val cachedDrawable: Drawable?
            get() {
                var d: Drawable? = if (drawableRef == null) null else drawableRef!!.get()
                if (d == null) {
                    d = drawable
                }

                return d
            }

        /**
         * The width is the drawable's right bound. When the drawable's bottom bound is at least
         * the text height, the surplus is split evenly above and below. For example, bottom 40,
         * ascent -24 and descent 6 give extraSpace 10, descent 11 and ascent -29. A shorter
         * drawable reuses the values from the last taller call, which start at 0.
         */
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fmi: Paint.FontMetricsInt?): Int {
            val d = cachedDrawable
            val rect = d!!.bounds

            if (fmi != null) {
                if (rect.bottom - (fmi.descent - fmi.ascent) >= 0) {
                    initialDescent = fmi.descent
                    extraSpace = rect.bottom - (fmi.descent - fmi.ascent)
                }
                fmi.descent = extraSpace / 2 + initialDescent
                fmi.bottom = extraSpace / 2 + initialDescent
                fmi.ascent = fmi.descent - rect.bottom
                fmi.top = fmi.descent - rect.bottom
            }

            return rect.right
        }
    }
