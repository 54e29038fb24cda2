/*
 * Builds the my-subscriptions screen as a RelativeLayout placed under the app bar. A heading text
 * view comes first, then a RecyclerView with a LinearLayoutManager. The recycler's BELOW rule
 * points at R.id.tv_my_subscription, so the heading must carry that id for the list to sit beneath
 * it. The recycler is public so the owner can attach an adapter after building the view.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dipToPxInt

class MyPremiumsFragmentView(context: Context) : RelativeLayout(context) {

    /**
     * Assigned in init, so it is ready as soon as the constructor returns.
     */
    lateinit var recycler: RecyclerView
    private lateinit var tvMySubscriptions: TextView

    init {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Takes effect only when the parent is a RelativeLayout that contains a view with
        // appbar_id.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.appbar_id)
        setLayoutParams(layoutParams)
        createTvMySubscriptions()

        createRecycler()
    }

    private fun createRecycler() {
        recycler = RecyclerView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.tv_my_subscription)
        // An 18dp margin on every side, matching the heading's left and top margins.
        layoutParams.setMargins(dipToPxInt(18), dipToPxInt(18), dipToPxInt(18), dipToPxInt(18))
        recycler.setLayoutParams(layoutParams)
        val layoutManager = LinearLayoutManager(context)
        recycler.setLayoutManager(layoutManager)
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        recycler.setHasFixedSize(true)
        this.addView(recycler)
    }

    private fun createTvMySubscriptions() {
        tvMySubscriptions = TextView(context)
        tvMySubscriptions.setId(R.id.tv_my_subscription)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = dipToPxInt(18)
        layoutParams.topMargin = dipToPxInt(18)
        tvMySubscriptions.setLayoutParams(layoutParams)
        tvMySubscriptions.setTextColor(ContextCompat.getColor(context, R.color.my_subscription_text_color))
        // The text is loaded through the application context, not this view's context.
        tvMySubscriptions.setText(MainApplication.getMainContext().getText(R.string.my_subscrption))
        tvMySubscriptions.textSize = 18f
        this.addView(tvMySubscriptions)


    }
}
