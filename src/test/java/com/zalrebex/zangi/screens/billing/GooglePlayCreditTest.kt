package com.zalrebex.zangi.screens.billing

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.billing.PlayStoreStandIn
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The credit screen's Google Play products: a purchase handed back from the store's buy page is
 * refused while the back end finds it unpaid and stays owned at the store; once it is paid, home's
 * revalidation at the next registration has it verified, the balance rises and the purchase is
 * consumed.
 */
@RunWith(RobolectricTestRunner::class)
class GooglePlayCreditTest {

    @Test
    fun aPlayPurchaseRaisesTheBalanceOnlyOnceTheBackEndFindsItPaid() {
        EngineStandIn.reset()
        PlayStoreStandIn.install()
        PlayStoreStandIn.addProduct("ello.inapp.consumable_1", "5 USD credit", 4.99, "USD")
        val home = SignedInApp.signUp("ann_play")
        val credit = openFromMoreTab(home, R.string.title_balance_more)
        val products = credit.findViewById<RecyclerView>(R.id.buy_credit_list)
        products.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        products.layout(0, 0, 1000, 400)
        val product = products.getChildAt(0).findViewById<Button>(R.id.buy_credit_button)
        assertEquals("5 USD credit", product.text.toString())
        product.performClick()
        SignedInApp.settle()

        val buyPage = shadowOf(credit).nextStartedActivityForResult
        shadowOf(credit).receiveResult(buyPage.intent, Activity.RESULT_OK, PlayStoreStandIn.buy(buyPage.intent))
        SignedInApp.settle()
        assertEquals(credit.getString(R.string.iab_purchase_something_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals("0.00 USD", credit.findViewById<TextView>(R.id.balance).text.toString())

        // The user leaves the credit screen; the purchase is now paid on the back end.
        credit.onBackPressed()
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(credit); callActivityOnStop(credit); callActivityOnDestroy(credit) }
        BackendServer.setPaid(EngineStandIn.appAccount(), PlayStoreStandIn.token("ello.inapp.consumable_1"))
        // The network comes back: the app registers again and home revalidates what the store still holds.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        SignedInApp.settleUntil { PlayStoreStandIn.token("ello.inapp.consumable_1") == null }
        SignedInApp.settle()
        assertEquals(home.getString(R.string.iab_purchase_earlier_purchase), ShadowToast.getTextOfLatestToast())
        assertNull(PlayStoreStandIn.token("ello.inapp.consumable_1"))
        assertEquals(4.99, BackendServer.balance(EngineStandIn.appAccount()), 0.001)
    }
}
