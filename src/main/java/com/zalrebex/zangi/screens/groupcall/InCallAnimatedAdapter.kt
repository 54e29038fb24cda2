/*
 * Shows call members in a RecyclerView and plays a one-time entrance slide for each member whose
 * animType asks for one. Every item view is built with the constructor's width and height, and
 * onBindViewHolder gives it the item count, position, member and listener before choosing the
 * animation. After playing, the member's animType is set to NONE, so later rebinds of that member
 * show it without motion.
 */
package com.zalrebex.zangi.screens.groupcall

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class InCallAnimatedAdapter(
        private val mContext: Context,
        private val width: Int,
        private val height: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Passed through to each item view and held weakly, so the adapter does not keep the listener
     * alive.
     */
    var listener: WeakReference<InCallListener>? = null
    /**
     * Replacing this list does not notify the adapter; a null list shows no items.
     */
    var members: MutableList<ChatMember>? = null

    private fun animateFromBottom(view: InCallRecyclerItemView) {
        // The view is reset and made fully transparent before the animators start, and the fader
        // brings alpha from 0 to 1 over the same 400 ms as the slide.
        view.translationY = 0f
        view.alpha = 0f
        val set = AnimatorSet()
        val mover = ObjectAnimator.ofFloat(view, "translationY", view.y + 1000, 0f)

        mover.startDelay = 0
        mover.duration = 400
        val fader = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(mover.duration)
        set.playTogether(mover, fader)
        set.start()
    }

    private fun animateFromLeft(view: InCallRecyclerItemView) {
        val set = AnimatorSet()
        val mover = ObjectAnimator.ofFloat(view, "translationX", -1000.0f, 0.0f)
        mover.startDelay = 0
        mover.duration = 400
        set.playTogether(mover)
        set.start()
    }

    private fun animateFromRight(view: InCallRecyclerItemView) {
        val set = AnimatorSet()
        val mover = ObjectAnimator.ofFloat(view, "translationX", view.x + 1000, 0f)
        mover.startDelay = 0
        mover.duration = 400
        set.playTogether(mover)
        set.start()
    }

    private fun animateFromTop(view: InCallRecyclerItemView) {
        view.translationY = 0f
        view.alpha = 0f
        val set = AnimatorSet()
        val mover = ObjectAnimator.ofFloat(view, "translationY", -1000.0f, 0.0f)
        mover.startDelay = 0
        // The drop from the top takes 600 ms when exactly four members are listed and 400 ms
        // otherwise; the fade uses the same duration.
        mover.duration = if (members?.size == 4) 600 else 400
        val fader = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(mover.duration)
        set.playTogether(mover, fader)
        set.start()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder.itemView as InCallRecyclerItemView
        v.configItem(itemCount, position, members!![position], listener)
        when (members!![position].animType) {
            ChatMember.AnimationType.TOP_ANIMATION -> {
                animateFromTop(v)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.BOTTOM_ANIMATION -> {
                animateFromBottom(v)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            // LEFT_ANIMATION starts the view 1000 px plus its x to the right and slides it left to
            // rest; RIGHT_ANIMATION starts it 1000 px to the left.
            ChatMember.AnimationType.LEFT_ANIMATION -> {
                animateFromRight(v)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.RIGHT_ANIMATION -> {
                animateFromLeft(v)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.NONE, null -> {
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            else -> {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = InCallRecyclerItemView(mContext, width, height)
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return if (members != null) members!!.size else 0
    }
}
