/*
 * Sets the account's back-end balance to 3.25, opens the credit screen from the More tab and taps
 * "about credit". It launches the activity that tap starts and checks that the line beginning with
 * the credit label reads "<label> 3.25 USD".
 */
package com.zalrebex.zangi.screens.billing

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The credit screen's "about credit": the balance that the back end holds for the account. */
@RunWith(RobolectricTestRunner::class)
class AboutCreditTest {

    @Test
    fun aboutCreditShowsTheBackEndBalance() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_about")
        // The balance is set on the back end before the credit screen opens, so the screen loads
        // it from there.
        BackendServer.setBalance(EngineStandIn.appAccount(), 3.25)
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        credit.findViewById<View>(R.id.about_credit).performClick()
        val about = SignedInApp.launch<FragmentActivity>(shadowOf(credit).nextStartedActivity)
        SignedInApp.settle()
        val label = about.getString(R.string.credit) + ":"
        // The line is located by its label prefix rather than by id; the cast fails if no such
        // TextView exists.
        val text = find(about.window.decorView) { it is TextView && it.text.startsWith(label) } as TextView
        assertEquals("$label 3.25 USD", text.text.toString())
    }
}
