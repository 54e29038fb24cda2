package com.zalrebex.zangi

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Test helper: a list's rows as a user sees them. */
object Rows {
    /** Lays [list] out on a 1000×2000 screen and returns its row that shows one of [texts] (whole or in part), if any. */
    fun showing(list: RecyclerView, vararg texts: String): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        fun shows(v: View): Boolean = (v as? TextView)?.text?.let { t -> texts.any { t.contains(it) } } == true ||
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it)) } } == true
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shows(it) }
    }
}
