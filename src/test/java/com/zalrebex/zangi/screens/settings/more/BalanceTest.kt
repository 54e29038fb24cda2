/*
 * Holds one test of the More tab's balance screen, and in its companion two helpers that other
 * settings tests import: openFromMoreTab and find. openFromMoreTab selects the More tab and finds
 * its menu RecyclerView. It scrolls that list row by row until a row's text equals the wanted
 * title, taps that row and launches the activity the tap started. find is a depth-first search of
 * a view tree. The test seeds a back-end balance and checks how the screen shows it and its
 * purchase area.
 */
package com.zalrebex.zangi.screens.settings.more

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabAdapter
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The More tab's balance row: the balance screen and its purchase area. */
@RunWith(RobolectricTestRunner::class)
class BalanceTest {

    @Test
    fun theBalanceScreenShowsTheBackEndBalanceAndNoPurchaseGoesThrough() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_credit")
        // The balance 12.5 is expected back as "12.50 USD": two decimals, then the currency.
        BackendServer.setBalance(EngineStandIn.appAccount(), 12.5)
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        assertEquals("12.50 USD", credit.findViewById<TextView>(R.id.balance).text.toString())
        // No store takes the payment here: the screen says so instead of offering credit.
        assertEquals(View.VISIBLE, credit.findViewById<View>(R.id.iab_info_layout).visibility)
        assertEquals(credit.getString(R.string.iab_play_market), credit.findViewById<TextView>(R.id.iab_info_text).text.toString())
        assertEquals(View.GONE, credit.findViewById<View>(R.id.buy_credit_list).visibility)
    }

    companion object {
        /** Taps the More tab's row titled [title] and returns the activity it starts. */
        fun openFromMoreTab(home: FragmentActivity, title: Int): Activity {
            HomeActivity.tabLayout.getTabAt(3)!!.select()
            SignedInApp.settle()
            // The menu is the RecyclerView under the pager whose adapter is ScreenTabAdapter; the
            // cast fails if no such view is found.
            val menu = find(home.findViewById(R.id.pager)) { it is RecyclerView && it.adapter is ScreenTabAdapter } as RecyclerView
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            // The row's title is compared as text, so a resource id is resolved to the string the
            // row displays.
            val text = home.getString(title)
            // first throws if no row matches. Each position is scrolled to and idled for 100 ms so
            // the RecyclerView lays it out before its text is read; if the title is at position 5,
            // positions 0 to 4 are checked and rejected, and 5 is returned.
            val position = (0 until menu.adapter!!.itemCount).first {
                menu.scrollToPosition(it)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                (menu.findViewHolderForAdapterPosition(it)?.itemView as ScreenTabItem?)?.itemText?.text.toString() == text
            }
            // The matching row is still laid out from the last scroll, so its holder is present
            // for the click.
            menu.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            SignedInApp.settle()
            // The tap only records the intent; launch builds the activity from it.
            val screen = SignedInApp.launch<Activity>(shadowOf(home).nextStartedActivity)
            SignedInApp.settle(40)
            return screen
        }

        /**
         * Pre-order, depth-first search that returns the first match, the root itself if it
         * matches, or null if none does; callers cast the result with as, so a miss fails at the
         * cast.
         */
        fun find(view: View, match: (View) -> Boolean): View? {
            if (match(view)) return view
            // Returns as soon as one child's subtree yields a match, so later siblings are not
            // searched.
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
            return null
        }
    }
}
