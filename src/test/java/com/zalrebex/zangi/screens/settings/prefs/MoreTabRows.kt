package com.zalrebex.zangi.screens.settings.prefs

import android.os.Looper
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabAdapter
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Test helper: the More tab's settings rows, as a user scrolls to one and taps it. */
object MoreTabRows {

    /** The More tab's row list, the tab selected. */
    fun list(home: FragmentActivity): RecyclerView {
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        return find(home.findViewById(R.id.pager)) { it is RecyclerView && it.adapter is ScreenTabAdapter } as RecyclerView
    }

    /** The row titled [title], scrolled into view. */
    fun row(home: FragmentActivity, title: String): ScreenTabItem {
        val menu = list(home)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val position = (0 until menu.adapter!!.itemCount).first {
            menu.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (menu.findViewHolderForAdapterPosition(it)?.itemView as ScreenTabItem?)?.itemText?.text.toString() == title
        }
        return menu.findViewHolderForAdapterPosition(position)!!.itemView as ScreenTabItem
    }

    /** Taps the row titled [title]; what it starts is left to the caller. */
    fun tap(home: FragmentActivity, title: String) {
        row(home, title).performClick()
        SignedInApp.settle()
    }

    fun tap(home: FragmentActivity, title: Int) = tap(home, home.getString(title))

    /** Taps the row titled [title] and returns the settings screen it starts. */
    fun open(home: FragmentActivity, title: Int): FragmentActivity {
        tap(home, title)
        val screen = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return screen
    }

    /** Whether the switch [id] on [screen] is on. */
    fun switchOn(screen: FragmentActivity, id: Int) = screen.findViewById<SwitchCompat>(id).isChecked
}
