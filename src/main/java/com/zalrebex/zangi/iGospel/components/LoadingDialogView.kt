/*
 * Builds a loading row in code: a full-width container 100dp tall holding a 36dp progress spinner
 * and a loading label, both centered vertically. Each child gets its layout params when it is
 * created, and RelativeLayout places it from those.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPxInt

class LoadingDialogView(context: Context) : RelativeLayout(context) {
    private var itemsContainer : RelativeLayout? = null
    private var progressBar: ProgressBar? = null
    private var tvLoading: TextView? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createItemsContainer()
    }


    /**
     * itemsContainer is assigned before the two helpers run, because both add their view into it
     * through safe calls that would otherwise skip the add.
     */
    private fun createItemsContainer() {
        itemsContainer = RelativeLayout(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dipToPxInt(100))
        itemsContainer?.layoutParams = layoutParams
        createProgressBar()
        createTvLoading()

        addView(itemsContainer)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val progressLayoutParams = LayoutParams(dipToPxInt(36), dipToPxInt(36))
        progressLayoutParams.leftMargin = dipToPxInt(18)
        progressLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        progressBar?.layoutParams = progressLayoutParams
        itemsContainer?.addView(progressBar)
    }

    private fun createTvLoading() {
        tvLoading = TextView(context)
        val tvLoadingLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // 72dp clears the spinner, which spans 18–54dp, leaving an 18dp gap before the text.
        tvLoadingLayoutParams.leftMargin = dipToPxInt(72)
        tvLoadingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        tvLoading?.layoutParams = tvLoadingLayoutParams
        // The plain textSize setter takes scaled pixels, so this is 20sp.
        tvLoading?.textSize = 20f

        tvLoading?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        tvLoading?.text = "Loading Please Wait.."

        itemsContainer?.addView(tvLoading)
    }
}
