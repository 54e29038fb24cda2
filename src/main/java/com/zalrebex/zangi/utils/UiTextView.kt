/*
 * TextView subclass whose three constructors pass straight to the matching TextView constructors.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.MainApplication

class UiTextView : TextView {

    constructor(context: Context?) : super(context) {

    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }


    private fun setFont(context: Context?): Typeface {
        val typeface = Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")

        return  typeface
    }

    companion object {
        /**
         * Created once, when the class is initialized, from the main application context's assets,
         * so that context has to exist before the first UiTextView.
         */
        private var typeFace = Typeface.createFromAsset(MainApplication.getMainContext().assets, "NeoTechProRegular.ttf")
    }
}
