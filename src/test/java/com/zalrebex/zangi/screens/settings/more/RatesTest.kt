/*
 * Seeds one country's rate in the back end, then opens the balance screen through
 * BalanceTest.openFromMoreTab and taps its rates link. It reads the first entry of the rates
 * list's adapter, and the expected string pins the row's format.
 */
package com.zalrebex.zangi.screens.settings.more

import android.app.Activity
import android.view.View
import android.widget.ListView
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

/** The balance screen's "see our rates": each country's call price as the back end gives it. */
@RunWith(RobolectricTestRunner::class)
class RatesTest {

    @Test
    fun theRatesScreenShowsACountrysCallPriceFromTheBackEnd() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_rates")
        // Of the two prices, 0.12 and 0.05, the row shows 0.05 first, each with four decimals:
        // "0.0500 / 0.1200 USD".
        BackendServer.setRate("AM", "374", "Armenia", 0.12, 0.05)
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        credit.findViewById<View>(R.id.see_our_rates).performClick()
        val rates = SignedInApp.launch<Activity>(shadowOf(credit).nextStartedActivity)
        SignedInApp.settle()
        val list = find(rates.window.decorView) { it is ListView } as ListView
        // The adapter's item itself is the row text, so it is compared directly with the expected
        // string.
        assertEquals("Armenia +374\n0.0500 / 0.1200 USD", list.adapter.getItem(0))
    }
}
