/*
 * Base for the recents tests. missedCallsFrom signs Ann up, has each caller ring and hang up, and
 * opens the recents tab, which sets home and recents. rows, row and texts read the list through
 * those fields, so missedCallsFrom must run first in each test.
 */
package com.zalrebex.zangi.screens.recent

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Recents made as a user gets them: Ann signs up with Bob among her contacts, and callers ring her and hang up unanswered. */
abstract class Recents {
    /**
     * Set by missedCallsFrom; reading it before that call throws.
     */
    protected lateinit var home: FragmentActivity
    protected lateinit var recents: ScreenTabRecent

    /** Each of [callers] (Bob, or an account made here) calls Ann and hangs up; then the recents tab is opened. */
    protected fun missedCallsFrom(vararg callers: String) {
        // Every media file reports 200 ms of length with no preparation delay, so the player can
        // prepare the ringing sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        home = SignedInApp.signUpWithBob()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        for ((i, caller) in callers.withIndex()) {
            // Any caller other than BOB is registered and signed in first, always under the name
            // Carl Moss.
            if (caller != BOB) {
                BackendServer.register(caller, "Carl", "Moss")
                EngineStandIn.signIn(caller)
            }
            val id = EngineStandIn.call(caller, false)
            // The incoming call screen is started on the application; this waits for it before
            // launching it.
            SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
            SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
            SignedInApp.settle()
            EngineStandIn.hangup(id)
            // Each call must be stored before the next: after caller i (0-based) the store holds
            // more than i entries, so two calls from BOB need 2 stored entries even though they
            // show as one row.
            SignedInApp.settleUntil { RecentServiceImpl.getInstance().recents.size > i }
        }
        // Tab 1 hosts ScreenTabRecent; single fails if there is not exactly one.
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        recents = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabRecent>().single()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    /** The rows the recents list shows, laid out as on a phone. */
    protected fun rows(): List<View> {
        // Without measure and layout, RecyclerView creates no children; a 1080×1920 exact size
        // lays out the rows that fit.
        val list = views(recents.requireView()).filterIsInstance<RecyclerView>().first()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Only laid-out children are returned, so rows below the 1920 height would not be counted.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Substring match on any text in the row; first throws if no row matches.
     */
    protected fun row(text: String): View = rows().first { row -> texts(row).any { it.contains(text) } }

    protected fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Pre-order flattening of the tree, the root first.
     */
    protected fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    companion object {
        const val BOB = "37491000001"
        const val CARL = "37491000009"
    }
}
