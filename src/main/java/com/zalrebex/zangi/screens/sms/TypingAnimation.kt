package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.services.impl.ProfileService
import java.lang.ref.WeakReference

/**
 * The "typing" animation of a chat, and who is typing in it. Each START keeps a typer for a few
 * seconds (typing events are repeated while typing goes on); STOP, or silence, drops them. The
 * animation runs while anyone types, and the delegate hears when it starts, stops, and when the
 * typers change.
 */
class TypingAnimation(context: Context) : LottieAnimationView(context) {

    interface Delegate {
        fun startAnimatingTyping()
        fun stopAnimatingTyping()
        fun typingCountChanged()
    }

    interface Listener : Delegate

    enum class Event {
        START, STOP
    }

    var delegate: WeakReference<Delegate>? = null

    /**
     * The typers by number, with the time their typing lapses.
     */
    private val typers = LinkedHashMap<String, Long>()

    private val expireRunnable = Runnable { expire() }

    /**
     * Who is typing, as it reads under the chat's name: "Anna, Bob typing…".
     */
    val typingUsers: String
        get() {
            val names = typers.keys.map { ProfileService.profileDisplayName(ProfileService.getInstance().findProfile(it), it) }
            return (names.joinToString(", ") + " " + context.getString(R.string.subtitle_typing)).trim()
        }

    fun typingEvent(event: Event, data: TypingObject?) {
        val wasTyping = typers.isNotEmpty()
        val countBefore = typers.size
        when (event) {
            Event.START -> if (data != null) typers[data.from] = android.os.SystemClock.uptimeMillis() + TYPING_TIMEOUT
            Event.STOP -> if (data != null) typers.remove(data.from) else typers.clear()
        }
        update(wasTyping, countBefore)
    }

    private fun expire() {
        val wasTyping = typers.isNotEmpty()
        val countBefore = typers.size
        val now = android.os.SystemClock.uptimeMillis()
        typers.entries.removeAll { it.value <= now }
        update(wasTyping, countBefore)
    }

    private fun update(wasTyping: Boolean, countBefore: Int) {
        val handler = MainApplication.getMainHandler()
        handler.removeCallbacks(expireRunnable)
        if (typers.isEmpty()) {
            if (wasTyping) {
                cancelAnimation()
                visibility = View.GONE
                delegate?.get()?.stopAnimatingTyping()
            }
            return
        }
        handler.postDelayed(expireRunnable, typers.values.minOrNull()!! - android.os.SystemClock.uptimeMillis())
        if (!wasTyping) {
            visibility = View.VISIBLE
            repeatCount = INFINITE_REPEAT
            playAnimation()
            delegate?.get()?.startAnimatingTyping()
        } else if (countBefore != typers.size) {
            delegate?.get()?.typingCountChanged()
        }
    }

    companion object {
        private const val TYPING_TIMEOUT = 6000L
        private const val INFINITE_REPEAT = -1
    }
}
