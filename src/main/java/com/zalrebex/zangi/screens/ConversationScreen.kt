/*
 * Builds a conversation's view tree in code, as a stack of full-size and edge-anchored children
 * inside one FrameLayout. The list sits at the bottom of the stack, and every other child starts
 * hidden. Callers reach the hidden children through the getters and switch them on and off. The
 * only layout change the class makes itself is in changeRefreshLayoutTopMargin, which pushes the
 * list down while the pinned bar shows and must be called again after that bar's visibility
 * changes.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.iGospel.components.IGPinnedItemView

/**
 * The body of a conversation: the message list (pulled down to load older messages), the pinned
 * message bar above it, and the overlays the screen shows over it: new-message note, scroll
 * button, search progress, mention list and the bar shown when the user was removed from a group.
 * isChannel says whether it shows a channel; isPreload marks the copy built ahead of time.
 */
class ConversationScreen(context: Context, val isChannel: Boolean, val isPreload: Boolean) : FrameLayout(context) {

    enum class BackgroundType {
        NO_BG, DEF_BG, CUSTOM_BG
    }

    /**
     * stackFromEnd fills the list from the bottom. A short conversation sits at the lower edge,
     * and the newest messages stay at the bottom.
     */
    val linearLayoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
    val recyclerView = RecyclerView(context)
    val refreshLayout = SwipeRefreshLayout(context)
    val searchMsgProgressLayout = FrameLayout(context)

    private val pinnedView = IGPinnedItemView(context)
    private val mKickBottomLayout = LinearLayout(context)
    private val mInfoNewMessage = TextView(context)
    private val scrollButton = ImageView(context)
    private val contactFilterListView = RecyclerView(context)
    private val transparentLayer = View(context)

    /**
     * Children are drawn in the order they are added, later ones on top. The list comes first and
     * the touch-blocking layer comes last, so that layer covers everything else.
     */
    init {
        recyclerView.layoutManager = linearLayoutManager
        // The list is nested in the SwipeRefreshLayout so that a pull-down at its top starts a
        // refresh.
        refreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(refreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        pinnedView.visibility = View.GONE
        // The pinned bar is 56dp tall, overlays the list's top edge and starts hidden.
        addView(pinnedView, LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt(), Gravity.TOP))

        contactFilterListView.layoutManager = LinearLayoutManager(context)
        contactFilterListView.setBackgroundColor(Color.WHITE)
        contactFilterListView.visibility = View.GONE
        // This list is anchored to the bottom with a wrap-content height and a white background,
        // so the messages behind it don't show through.
        addView(contactFilterListView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        mInfoNewMessage.setText(R.string.new_message)
        mInfoNewMessage.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        mInfoNewMessage.setTextColor(Color.WHITE)
        mInfoNewMessage.gravity = Gravity.CENTER
        mInfoNewMessage.visibility = View.GONE
        addView(mInfoNewMessage, LayoutParams(LayoutParams.WRAP_CONTENT, 32.dipToPxInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        scrollButton.setImageResource(android.R.drawable.arrow_down_float)
        scrollButton.visibility = View.GONE
        // This scrolls to the last item. With 20 items it goes to position 19; with no adapter the
        // fallback of 1 gives position 0.
        scrollButton.setOnClickListener { recyclerView.scrollToPosition((recyclerView.adapter?.itemCount ?: 1) - 1) }
        val scrollParams = LayoutParams(44.dipToPxInt(), 44.dipToPxInt(), Gravity.BOTTOM or Gravity.END)
        // The button sits 16dp in from the bottom and right edges.
        scrollParams.setMargins(0, 0, 16.dipToPxInt(), 16.dipToPxInt())
        addView(scrollButton, scrollParams)

        searchMsgProgressLayout.addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        searchMsgProgressLayout.visibility = View.GONE
        // The progress overlay fills the whole screen, with its spinner centred over the list.
        addView(searchMsgProgressLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        mKickBottomLayout.gravity = Gravity.CENTER
        mKickBottomLayout.setBackgroundColor(Color.WHITE)
        mKickBottomLayout.addView(TextView(context).apply { setText(R.string.kick_dialog_message) })
        mKickBottomLayout.visibility = View.GONE
        addView(mKickBottomLayout, LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt(), Gravity.BOTTOM))

        // Alpha 128 makes the white half-transparent. isClickable makes the layer consume touches,
        // so the list beneath gets none while the layer is visible.
        transparentLayer.setBackgroundColor(Color.argb(128, 255, 255, 255))
        transparentLayer.isClickable = true
        transparentLayer.visibility = View.GONE
        addView(transparentLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getPinnedView(): IGPinnedItemView = pinnedView

    /** Moves the list below the pinned bar while that bar shows, back to the top otherwise. */
    fun changeRefreshLayoutTopMargin() {
        val params = refreshLayout.layoutParams as LayoutParams
        // The margin equals the pinned bar's height in pixels when the bar is visible, and 0
        // otherwise. For example, 56dp at density 2 gives 112px.
        params.topMargin = if (pinnedView.visibility == View.VISIBLE) pinnedView.layoutParams.height else 0
        // Reassigning layoutParams is what requests the new layout; changing the field alone would
        // not move the list.
        refreshLayout.layoutParams = params
    }

    fun getMKickBottomLayout(): LinearLayout = mKickBottomLayout

    fun getInfoNewMessage(): TextView = mInfoNewMessage

    /**
     * This returns the same view as getInfoNewMessage.
     */
    fun getMInfoNewMessage(): TextView = mInfoNewMessage

    fun getScrollButton(): ImageView = scrollButton

    fun getContactFilterListView(): RecyclerView = contactFilterListView

    /** A see-through layer over the list that takes the touches while the screen is disabled. */
    fun showTransparentLayerOnBackground(show: Boolean) {
        transparentLayer.visibility = if (show) View.VISIBLE else View.GONE
    }
}
