/*
 * A text field that both constructors set up the same way: wrap-content size centered in a
 * RelativeLayout parent, 24 sp black text, multi-line input without suggestions, and horizontally
 * centered lines.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R

class WritingEditText : AppCompatEditText {

    /**
     * Plain public values that start at 0 and are never set by this class.
     */
    var firstScaleX : Float = 0f
    var firstScaleY : Float = 0f

    constructor(context: Context) : super(context) {

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layoutParams = params
        // The float overload of setTextSize is in sp, so the text is 24 sp.
        textSize = 24f
        // TYPE_CLASS_TEXT gives the class, and the multi-line and no-suggestion flags refine it.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * When the view is inflated from XML, the parent applies its own layout params after this
     * constructor, and those replace the ones set here.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layoutParams = params
        textSize = 24f
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
        gravity = Gravity.CENTER_HORIZONTAL
    }
}
