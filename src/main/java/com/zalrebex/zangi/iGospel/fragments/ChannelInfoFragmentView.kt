/*
 * Builds the channel info screen in code and drives it. onCreateView reads the current
 * conversation and assembles a CoordinatorLayout with a collapsing header over a scrolling list of
 * action rows. It then starts the avatar load and the enter animation. Member lists open as
 * fragments stacked over this screen, and handleBackPressed pops those before it collapses the
 * header and finishes the activity. The internal top-level functions below let helpers outside the
 * class reach its views, limits and avatar result.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity
import kotlin.jvm.internal.Ref

/**
 * The channel info screen: the channel picture and name in a collapsing header, and below it the
 * channel's member lists (subscribers, administrators, black list) and leaving the channel (or,
 * for its owner, deleting it). The list opens with the header sliding down, and Back collapses it
 * before the activity closes.
 */
class ChannelInfoFragmentView : BaseZangiFragment() {
    /**
     * These three are set in onCreateView. The top-level accessors below read them, so calling
     * those before the view exists throws.
     */
    internal lateinit var appBarLayout: AppBarLayout
    internal lateinit var nestedScrollView: NestedScrollView
    internal lateinit var avatarImageView: ImageView
    private var conversation: Conversation? = null
    /**
     * Set once Back starts the collapse and never cleared, since the activity finishes when that
     * animation ends.
     */
    private var animationStarted = false

    /**
     * Kept as a Lazy as well as a delegated property so that both can be handed to the enter
     * animation's listener. The pixel value is worked out on first read.
     */
    private val enterMarginLazy: Lazy<Int> = lazy { dipToPxInt(100) }
    private val enterMargin: Int by enterMarginLazy
    private val headerHeight = dipToPxInt(260)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context nothing is built and null is returned.
        val context = context ?: return null
        // The conversation is read once here. The title, the rows and the owner check all use this
        // copy, and RoomManager.conversation is pointed at it too.
        conversation = ZangiConversationManager.getCurrentConversation()
        RoomManager.conversation = conversation

        val root = RelativeLayout(context)
        // A clickable root takes every touch that reaches it, so taps on empty space do not fall
        // through to views beneath this screen.
        root.isClickable = true
        val coordinatorLayout = CoordinatorLayout(context)
        root.addView(coordinatorLayout, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        appBarLayout = AppBarLayout(context)
        coordinatorLayout.addView(appBarLayout, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val collapsingToolbarLayout = CollapsingToolbarLayout(context)
        // Falls back to the group's filedName when there is no displayName; if both are missing
        // the title stays null.
        collapsingToolbarLayout.title = conversation?.displayName ?: conversation?.zangiGroup?.filedName
        // The child is added before its layout params are read, because AppBarLayout gives it its
        // own LayoutParams type, which the scroll flags below are set on. Scroll plus
        // exit-until-collapsed lets the header scroll away until only the pinned toolbar's height
        // remains.
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        avatarImageView = ImageView(context)
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        val imageParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
        imageParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        collapsingToolbarLayout.addView(avatarImageView, imageParams)

        val toolbar = Toolbar(context)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { handleBackPressed() }
        val toolbarParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(55))
        toolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        collapsingToolbarLayout.addView(toolbar, toolbarParams)

        nestedScrollView = NestedScrollView(context)
        nestedScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val scrollParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This behavior lays the scroll view out below the app bar and passes its nested scrolls
        // to the app bar, which is what collapses the header.
        scrollParams.behavior = AppBarLayout.ScrollingViewBehavior()
        coordinatorLayout.addView(nestedScrollView, scrollParams)

        val rows = LinearLayout(context)
        rows.orientation = LinearLayout.VERTICAL
        nestedScrollView.addView(rows, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Each row opens a member list fragment with its screenType: 1 for subscribers, 0 for
        // administrators and 2 for the black list.
        rows.addView(createRow(R.string.ig_subscribers_text) { openMembers(MemberListFragment(), 1) })
        rows.addView(createRow(R.string.ig_administrators_text) { openMembers(MemberListFragment(), 0) })
        // Owners get edit, black list and delete, while everyone else gets only leave. Without a
        // loaded conversation isOwner is false.
        if (isOwner()) {
            rows.addView(createRow(R.string.group_info_edit) { openEdit() })
            rows.addView(createRow(R.string.ig_black_list_text) { openMembers(BlackListFragment(), 2) })
            rows.addView(createRow(R.string.delete_channel) { confirmLeave(true) })
        } else {
            rows.addView(createRow(R.string.leave_group_text) { confirmLeave(false) })
        }

        loadAvatar()
        // Posted so it runs after the first layout, when the app bar has its sizes.
        root.post { startEnterAnimation() }
        return root
    }

    private fun createRow(titleRes: Int, onClick: () -> Unit): View {
        val row = TextView(context)
        row.setText(titleRes)
        row.gravity = Gravity.CENTER_VERTICAL
        row.minHeight = dipToPxInt(52)
        row.setPadding(dipToPxInt(18), 0, dipToPxInt(18), 0)
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        row.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_black))
        row.setOnClickListener { onClick() }
        return row
    }

    /**
     * Compares the current user's role in the group to OWNER. Any missing link in the chain gives
     * false.
     */
    private fun isOwner(): Boolean = conversation?.zangiGroup?.me?.memberType == MemberRole.OWNER

    /** The channel's title, link and description, edited on the group edit screen. */
    private fun openEdit() {
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.AddMemberMode.GROUP_EDIT)
        intent.putExtra("conversation", conversation)
        startActivity(intent)
    }

    private fun openMembers(fragment: Fragment, screenType: Int) {
        val bundle = Bundle()
        bundle.putInt("screenType", screenType)
        fragment.arguments = bundle
        // The fragment is added over this screen rather than replacing it, and put on the back
        // stack so handleBackPressed pops it first. With no activity nothing opens.
        activity?.supportFragmentManager?.beginTransaction()?.let {
            // Slides in from the left on open and out to the right when popped, with no animation
            // for the other two transitions.
            it.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
            it.add(R.id.main_layout_general, fragment)
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * After confirmation the owner deletes the channel, anyone else leaves it; either way the
     * screen closes once the server has answered.
     */
    private fun confirmLeave(delete: Boolean) {
        val context = context ?: return
        // Without a context or a conversation jid the dialog is not shown.
        val jid = conversation?.conversationJid ?: return
        AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setMessage(if (delete) R.string.delete_channel else R.string.leave_group_text)
                .setNegativeButton(R.string.cancel, CancelClickListener)
                .setPositiveButton(R.string.confirm) { dialog, _ ->
                    dialog.dismiss()
                    // The server's answer map is ignored. Whatever it holds, the activity
                    // finishes, unless it is already gone.
                    val onDone: (Map<String, Any?>?) -> Unit = { activity?.finish() }
                    if (delete) ChannelRoomManager.sendDeleteChannel(jid, onDone) else ChannelRoomManager.sendLeaveChannel(jid, onDone)
                }
                .show()
    }

    private fun loadAvatar() {
        // Without a group uid nothing loads and the header keeps its app colour background.
        val uid = conversation?.zangiGroup?.filedUid ?: return
        // The load runs on a new thread, off the main thread, and is given this fragment and the
        // uid.
        Thread(AvatarFileLoader(this, uid, Ref.ObjectRef())).start()
    }

    /** The header slides down from collapsed while the list fades and slides in. */
    private fun startEnterAnimation() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 230
        // The per-frame work lives in AppBarOffsetUpdateListener. It gets the Lazy, the property
        // reference for enterMargin and this fragment.
        animator.addUpdateListener(AppBarOffsetUpdateListener(enterMarginLazy, ::enterMargin, this))
        animator.start()
    }

    /**
     * An open member list is closed first; otherwise the header collapses and the activity
     * finishes.
     */
    fun handleBackPressed() {
        val fragmentManager = activity?.supportFragmentManager
        // When a member list is stacked, popping it is all Back does.
        if (fragmentManager != null && fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return
        }
        // Repeated Back presses are ignored while the header is closing.
        if (animationStarted) return
        animationStarted = true
        val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = 230
        // The listener starts from the header's offset and bottom edge as they are read here,
        // before the animation runs. Without a behavior the offset is taken as 0.
        animator.addUpdateListener(AppBarUpdateListener(behavior?.topAndBottomOffset ?: 0, appBarLayout.bottom, this))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // onAnimationEnd also runs when the animator is cancelled, so the activity
                // finishes either way.
                activity?.finish()
            }
        })
        animator.start()
    }
}

/** How far the header moves up when fully collapsed. */
internal fun getChannelLimit(view: ChannelInfoFragmentView): Int = view.appBarLayout.totalScrollRange

/** The header's offset when fully open. */
internal fun getMemberLimit(view: ChannelInfoFragmentView): Int = 0

internal fun getAppBarLayout(view: ChannelInfoFragmentView): AppBarLayout = view.appBarLayout

internal fun getNestedScrollView(view: ChannelInfoFragmentView): NestedScrollView = view.nestedScrollView

/** The largest side, in pixels, that the header picture is decoded at: the screen width. */
internal fun getAdminLimit(view: ChannelInfoFragmentView): Int = Resources.getSystem().displayMetrics.widthPixels

/**
 * Returns the runtime simple name, so a subclass reports its own name.
 */
internal fun getClassName(view: ChannelInfoFragmentView): String = view.javaClass.simpleName

/** Shows a loaded channel picture in the header; an original photo fills it. */
internal fun applyAvatarResult(view: ChannelInfoFragmentView, isOriginal: Boolean, bitmap: Bitmap) {
    // A result that arrives after the fragment's view is gone, or before it exists, is dropped.
    if (view.view == null) return
    // CENTER does not scale, so a picture that is not the original photo is shown at its own size
    // instead of being stretched to fill the header.
    view.avatarImageView.scaleType = if (isOriginal) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.CENTER
    view.avatarImageView.setImageBitmap(bitmap)
}
