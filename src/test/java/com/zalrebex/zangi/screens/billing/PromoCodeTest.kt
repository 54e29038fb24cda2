/*
 * Sets the balance to 1.0 and adds a 5.0 charge card. `charge` opens the promo screen from the
 * credit screen, enters the code and presses Done, returning the promo screen whether or not it
 * closed. The first use closes it and raises the balance, which a freshly opened credit screen
 * shows. The second use of the same code keeps the screen open and shows a refusal toast.
 */
package com.zalrebex.zangi.screens.billing

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The credit screen's promo code: a valid charge card raises the balance once; used again it is refused. */
@RunWith(RobolectricTestRunner::class)
class PromoCodeTest {

    @Test
    fun aChargeCardRaisesTheBalanceOnceAndIsRefusedWhenUsedAgain() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_promo")
        BackendServer.setBalance(EngineStandIn.appAccount(), 1.0)
        // The card is worth 5.0, so one use takes the balance from 1.0 to 6.00.
        BackendServer.addChargeCard("CARD-5", 5.0)
        val credit = openFromMoreTab(home, R.string.title_balance_more)

        // A closing promo screen is the sign that the code was accepted.
        assertTrue(charge(credit, "CARD-5").isFinishing)
        // back on the credit screen (opened anew, as resuming it reloads the balance)
        assertEquals("6.00 USD", openFromMoreTab(home, R.string.title_balance_more).findViewById<TextView>(R.id.balance).text.toString())

        // The same credit screen instance opens the promo screen a second time.
        val again = charge(credit, "CARD-5")
        assertFalse(again.isFinishing)
        // The refusal is checked by its exact toast text.
        assertEquals("Invalid or used card", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The returned screen lets the caller check whether it finished.
     */
    private fun charge(credit: android.app.Activity, code: String): FragmentActivity {
        credit.findViewById<View>(R.id.promo_code).performClick()
        val promo = SignedInApp.launch<FragmentActivity>(shadowOf(credit).nextStartedActivity)
        SignedInApp.settle()
        (find(promo.window.decorView) { it is EditText } as EditText).setText(code)
        find(promo.window.decorView) { it is Button && it.text == promo.getString(R.string.done_btn) }!!.performClick()
        SignedInApp.settle()
        return promo
    }
}
