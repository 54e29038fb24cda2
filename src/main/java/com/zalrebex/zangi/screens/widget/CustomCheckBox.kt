/*
 * Draws a square checkbox as one cached bitmap at the view's top-left corner, sized widthHeight on
 * both sides whatever the parent allows; assigning isCheked picks the bitmap and redraws.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache

open class CustomCheckBox(context: Context) : View(context) {

    var hasBackGround = false
    var checkBoxDrawable: Bitmap? = null

    var isCheked = false
        set(value) {
            // With hasBackGround set, the selected-enabled bitmap is shown for both states; set
            // hasBackGround before isCheked, because it is read only here.
            if (hasBackGround) {
                checkBoxDrawable = DrawableCache.selectedEnableCheckBoxBitmap
            } else {
                checkBoxDrawable = if (value) DrawableCache.selectedCheckBoxBitmap else DrawableCache.checkboxUncheckedBitmap
            }
            field = value
            invalidate()
        }
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var widthHeight = dipToPxInt(25)

    override fun onDraw(canvas: Canvas?) {
        checkBoxDrawable?.let {
            canvas?.drawBitmap(it, 0f, 0f, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthHeight, widthHeight)
    }
}
