/*
 * Opens the credit screen's free-minutes page and presses the invite button found by its text. It
 * then reads the share intent wrapped in the chooser that the tap starts. Only the presence of the
 * link fragment in the shared text is checked.
 */
package com.zalrebex.zangi.screens.billing

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The credit screen's "my free minutes": minutes are earned by invitation, so it shares the account's invitation link. */
@RunWith(RobolectricTestRunner::class)
class FreeMinutesTest {

    @Test
    fun freeMinutesShareTheInvitationLinkFromTheBackEnd() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_minutes")
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        credit.findViewById<View>(R.id.my_free_minutes).performClick()
        val minutes = SignedInApp.launch<FragmentActivity>(shadowOf(credit).nextStartedActivity)
        SignedInApp.settle()
        val invite = find(minutes.window.decorView) { it is Button && it.text == minutes.getString(R.string.get_free_title) }!!
        // The tap opens a chooser; settling lets it be started before it is read.
        invite.performClick()
        SignedInApp.settle()
        val chooser = shadowOf(minutes).nextStartedActivity
        // A chooser carries the real share intent as its EXTRA_INTENT extra.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Checks only that this fragment appears somewhere in the text, not the whole message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/APPLICATION_LINK/i/"))
    }
}
