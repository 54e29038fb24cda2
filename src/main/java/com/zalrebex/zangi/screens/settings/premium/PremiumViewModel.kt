/*
 * Drives the premium purchase through the billing client and opens the info links. A subscribe
 * click builds a new client and connects it. After an OK setup, the code queries the single
 * subscription product and launches the purchase flow on the main thread for the held activity.
 * Results arrive in onPurchasesUpdated, where each new purchase marks the user as premium,
 * notifies the listener and starts server verification. Without setActivity, the links open
 * nothing and the flow is never launched.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.lang.ref.WeakReference

class PremiumViewModel: ViewModel(), PremiumViewActions, PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null
    /**
     * Held weakly so that the view model, which outlives its activity across recreation, does not
     * keep the activity in memory.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var listener: PremiumPurchaseListener? = null

    override fun onSubscribeClick() {
        startBillingConnection()
    }

    override fun onPremiumInfoClick() {
        openUrl(ZangiWrapper.getUrlByType(ApiEndpoint.APP_PREMIUM.ordinal))
    }

    override fun onAppLinkClick() {
        openUrl(ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal))
    }

    override fun onTermsClick() {
        openUrl(ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal))
    }

    private fun startBillingConnection() {
        val context = activityRef?.get() ?: MainApplication.context
        val builder = BillingClient.newBuilder(context)

        builder.enablePendingPurchases()
        // Registers this view model as the purchase listener, so purchase results arrive in
        // onPurchasesUpdated.
        builder.setListener(this)

        billingClient = builder.build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup result other than OK ends the attempt without a message, and the user
                // has to click again.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryAndLaunchPurchase()
                }
            }

            override fun onBillingServiceDisconnected() {
                Logger.info("PremiumViewModel", "onBillingServiceDisconnected")
            }
        })
    }

    fun setActivity(activity: Activity?) {
        activityRef = WeakReference(activity)
    }

    fun queryAndLaunchPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("file.transfer.subscription")

        val builder = SkuDetailsParams.newBuilder()
        builder.setSkusList(skuList)
        builder.setType("subs")

        // The response code is ignored and only the first returned detail is used; an empty or
        // null list launches nothing.
        billingClient?.querySkuDetailsAsync(builder.build()) { _, skuDetailsList ->
            val skuDetails = if (skuDetailsList != null && skuDetailsList.size > 0) skuDetailsList[0] else null
            if (skuDetails != null) {
                val flowParamsBuilder = BillingFlowParams.newBuilder()
                flowParamsBuilder.setSkuDetails(skuDetails)

                val flowParams = flowParamsBuilder.build()

                // Posting to the main handler makes launchBillingFlow run on the main thread; if
                // the activity has been collected by then, nothing launches.
                MainApplication.mainHandler.post(object : Runnable {
                    override fun run() {
                        activityRef?.get()?.let { activity ->
                            billingClient?.launchBillingFlow(activity, flowParams)
                        }
                    }
                })
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Logger.info("PremiumViewModel", "onPurchasesUpdated")
        // Cancelled or failed results, and a null purchase list, are only logged.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only purchases that are purchased and not yet acknowledged pass; pending and
        // acknowledged ones are skipped.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            /*
             * Check the entitlement in server side through backend.
             */
            if (!purchase.isAcknowledged) {
                PremiumManager.setPremium(true)
                listener?.onPurchaseSucceeded()

                // Only the reference is dropped, and startBillingConnection creates a new client
                // on the next subscribe click.
                billingClient = null

                // A purchase without a product id passes an empty string. If the server does not
                // confirm the purchase, the task stores it for a later retry.
                val verifyTask = SubscriptionVerifyTask(purchase.packageName, purchase.purchaseToken, purchase.products.firstOrNull() ?: "")
                verifyTask.execute()
            }
        }
    }

    fun setListener(listener: PremiumPurchaseListener?) {
        this.listener = listener
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        val queryIntentActivities = activityRef?.get()?.packageManager

        // Nothing opens if the activity is gone. Failures, such as no app being able to handle the
        // URL, are logged and not thrown.
        try {
            activityRef?.get()?.startActivity(intent)
        } catch (e: Exception) {
            Logger.infoWithThrowable("PremiumViewModel.TAG", e.message, e)
        }
    }
}
