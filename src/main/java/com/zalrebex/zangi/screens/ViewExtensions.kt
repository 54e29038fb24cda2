/*
 * Extension helpers that use the newer platform API when SDK_INT is high enough and an older
 * equivalent otherwise, so callers need no version checks of their own.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat

fun View.isAttachedToWindowCompat() : Boolean
{
    return if (SDK_INT >= Build.VERSION_CODES.KITKAT)
        isAttachedToWindow
    else
        ViewCompat.isAttachedToWindow(this)
}

fun RelativeLayout.LayoutParams.safeAlignParentEnd()
{
    if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        addRule(RelativeLayout.ALIGN_PARENT_END)
    else
        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
}

/**
 * Below API 17 the value goes into rightMargin, which matches end only in left-to-right layouts.
 */
fun ViewGroup.MarginLayoutParams.setMarginEndCompat(rightMargin : Int)
{
    if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        setMarginEnd(rightMargin)
    else
        this.rightMargin = rightMargin
}

