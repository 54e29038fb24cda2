package com.zalrebex.zangi.socios.layouts

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt

/**
 * Background screen whose rounded card starts 100dp below the top instead of at 30% of the height.
 */
open class SCAppBaseScreen constructor(context: Context) : SCBackgroundBaseScreen(context) {
    lateinit var toolBar: Toolbar
    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.setBackgroundColor(Color.YELLOW)
        addView(toolBar)
    }

    private fun getToolBarFrame(): Rect {
        var toolBarFrame = Rect();
        toolBarFrame.left = 0
        toolBarFrame.top = 0
        toolBarFrame.right = 0 + toolBar.width
        toolBarFrame.bottom = toolBarFrame.top + 100.dipToPxInt()

        return toolBarFrame
    }

    private fun createOptionsMenu() {
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after the base layout has computed bgFrame and changes only its top, so the logo,
        // laid out against the 30% value, is laid out again down to the new top.
        bgFrame.top = 100f.dipToPx()
        findViewById<View>(R.id.sc_logo_image_view_id).layout(0, 0, width, bgFrame.top.toInt())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    init {
        setId(R.id.sc_app_base_screen_id)
    }
}
