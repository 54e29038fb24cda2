/*
 * Two missed calls from the same caller must merge into one recents row that shows a count in the
 * missed colour. Tapping that row must start a contact info screen naming the caller and showing
 * the number.
 */
package com.zalrebex.zangi.screens.recent

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bob's two missed calls show as one row counting them, in the missed colour; tapping the row opens the caller's contact info. */
@RunWith(RobolectricTestRunner::class)
class RecentContactInfoTest : Recents() {
    @Test
    fun aRecentsRowOpensTheCallersContactInfo() {
        missedCallsFrom(BOB, BOB)
        // Two calls from BOB yield one row, not two.
        assertEquals(1, rows().size)
        // The count text is matched exactly, leading space included: " (2)" for two calls.
        val count = views(row("Bob Stone")).filterIsInstance<TextView>().single { it.text.toString() == " (2)" }
        assertEquals(ContextCompat.getColor(home, R.color.screen_recent_missed_text_color), count.currentTextColor)

        row("Bob Stone").performClick()
        // The tap starts an activity on home; it is launched from that recorded intent.
        val info = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val shown = texts(info.window.decorView)
        // Spaces are stripped and only BOB's last six characters compared, so the displayed number
        // can carry separators or a different prefix.
        assertTrue(shown.toString(), shown.contains("Bob Stone") && shown.any { it.replace(" ", "").contains(BOB.takeLast(6)) })
    }
}
