package com.zalrebex.zangi.screens.billing

import android.content.Context
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import com.zalrebex.zangi.screens.settings.premium.MyPremiumsFragment
import com.zalrebex.zangi.screens.settings.premium.PremiumFragment
import com.zalrebex.zangi.screens.settings.premium.PremiumViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * More tab, Premium: with no store on the device Subscribe buys nothing; a subscription that the
 * billing library hands back makes "My premiums" show, and the back end verifies its token.
 */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    @Test
    fun subscribeBuysNothingWithoutAStoreAndAHandedBackSubscriptionIsVerified() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_premium")
        val premium = openFromMoreTab(home, R.string.premium) as FragmentActivity
        (find(premium.window.decorView) { it is Button && it.text == premium.getString(R.string.subscribe) } as Button).performClick()
        SignedInApp.settle()
        val offer = premium.supportFragmentManager.fragments.single()
        assertTrue(offer is PremiumFragment)
        assertFalse(PremiumManager.isPremium())

        // The billing library hands back the user's subscription, as it does once the store's page is paid.
        BackendServer.setPaid(EngineStandIn.appAccount(), "sub-token-1")
        val purchase = Purchase("""{"packageName":"${premium.packageName}","productIds":["file.transfer.subscription"],"purchaseToken":"sub-token-1","purchaseState":0,"acknowledged":false}""", "")
        ViewModelProvider(offer)[PremiumViewModel::class.java].onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        SignedInApp.settle()
        assertTrue(premium.supportFragmentManager.fragments.single() is MyPremiumsFragment)
        assertTrue(PremiumManager.isPremium())
        // verified: nothing is kept back for another try
        val kept = RuntimeEnvironment.getApplication().getSharedPreferences("subscriptionDataSharedPreference", Context.MODE_PRIVATE)
        assertEquals(null, kept.getString("purchaseToken", null))
    }
}
