/*
 * Lays out the whole group call screen in code as a FrameLayout, where later children are drawn
 * over earlier ones. A vertical column holds the call info, the member grid taking the leftover
 * height, and the control row. Over that column lie the mute banner, pinned to the top, and the
 * white full-screen members list, both hidden at first. The contact picker is created with
 * full-screen parameters and a white background but is not added to the frame here, so whoever
 * shows it adds it. The nested tabs expose their views so the fragment can wire them.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The group call screen: call info (title and duration) on top, the grid of members in the call,
 * and the call controls at the bottom. The members list, the "you were muted" banner and the
 * contact picker are laid over it when shown.
 */
class ConferenceCallFragmentView(context: Context) : FrameLayout(context) {

    /** Title line and running call time. */
    class CallInfoTab(context: Context) : LinearLayout(context) {
        val titleView = TextView(context)
        /**
         * Private; only updateCallTimerText writes to it.
         */
        private val timerView = TextView(context)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 16.dipToPxInt(), 0, 8.dipToPxInt())
            titleView.textSize = 18f
            addView(titleView)
            addView(timerView)
        }

        fun updateCallTimerText(text: String) {
            timerView.text = text
        }
    }

    /** The call buttons; the mute button shows the own microphone state ("1" muted, "0" not). */
    class CallControllerTab(context: Context) : LinearLayout(context) {
        val muteButton = button(R.string.mut_member)
        val speakerButton = button(R.string.calling_label_speaker)
        val addMemberButton = button(R.string.add_members_text)
        val membersButton = button(R.string.members_lowercase_text)
        val minimizeButton = button(R.string.titel_zangi)
        val hangupButton = button(R.string.end_group_call)
        /**
         * Starts false and changes only through changeMuteButton, so the fragment reads the state
         * here rather than from the label.
         */
        var isMuted = false
            private set

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            for (b in listOf(muteButton, speakerButton, addMemberButton, membersButton, minimizeButton, hangupButton)) {
                // Zero width with weight 1 gives each of the six buttons an equal share of the
                // row.
                addView(b, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }

        private fun button(textRes: Int) = TextView(context).apply {
            setText(textRes)
            gravity = Gravity.CENTER
            setPadding(4.dipToPxInt(), 12.dipToPxInt(), 4.dipToPxInt(), 12.dipToPxInt())
        }

        fun changeMuteButton(mute: String) {
            // Any string other than "1", including "0", counts as unmuted.
            isMuted = mute == "1"
            // While muted, the button shows the unmute text.
            muteButton.setText(if (isMuted) R.string.anmute_member else R.string.mut_member)
        }
    }

    /** The list of the call's members with its counter and the host's "mute all"; in host-change mode it picks the new host. */
    class MembersView(context: Context) : LinearLayout(context) {
        private val tvSubTitle = TextView(context)
        val muteAllButton = TextView(context).apply { setText(R.string.mute_all) }
        private val membersRecycler = RecyclerView(context)
        /**
         * Only stored here; the fragment sets it each time it shows or hides the list.
         */
        private var hostChanged = false

        init {
            orientation = VERTICAL
            setPadding(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 0)
            addView(tvSubTitle)
            addView(muteAllButton)
            membersRecycler.layoutManager = LinearLayoutManager(context)
            // The list fills whatever height the subtitle and mute-all rows leave.
            addView(membersRecycler, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        fun getTvSubTitle(): TextView = tvSubTitle

        fun getMembersRecycler(): RecyclerView = membersRecycler

        fun isHostChanged(): Boolean = hostChanged

        fun setHostChanged(hostChanged: Boolean) {
            this.hostChanged = hostChanged
        }
    }

    val callInfoTab = CallInfoTab(context)
    val inCallRecyclerView = RecyclerView(context)
    val callControllerTab = CallControllerTab(context)
    val membersView = MembersView(context)
    val muteUnmuteAlertView = TextView(context)
    val contactScreen = ContactScreenInCall(context)

    init {
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.addView(callInfoTab, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the grid all the height the info tab and the controls leave
        // over.
        content.addView(inCallRecyclerView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(callControllerTab, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        muteUnmuteAlertView.setText(R.string.anmute_member)
        muteUnmuteAlertView.gravity = Gravity.CENTER
        muteUnmuteAlertView.setPadding(0, 8.dipToPxInt(), 0, 8.dipToPxInt())
        muteUnmuteAlertView.visibility = View.GONE
        // Pinned to the top above the column, and hidden until shown.
        addView(muteUnmuteAlertView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // Opaque white, so the open list fully hides the call screen under it.
        membersView.setBackgroundColor(0xFFFFFFFF.toInt())
        membersView.visibility = View.GONE
        addView(membersView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        contactScreen.setBackgroundColor(0xFFFFFFFF.toInt())
        // Parameters are set now, so the picker can later be added to this frame without new ones.
        contactScreen.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
