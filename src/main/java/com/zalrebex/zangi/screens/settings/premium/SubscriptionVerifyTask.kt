/*
 * Asks the server, off the main thread, whether a subscription purchase is valid, and keeps
 * unconfirmed purchases in shared preferences for retries. The three-string constructor verifies a
 * fresh purchase. The restore constructor reloads the stored purchase and runs it, or clears
 * everything once the window has passed. onPostExecute clears the stored data on success and
 * writes it back otherwise.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.os.AsyncTask
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl

class SubscriptionVerifyTask(): AsyncTask<Void, Void, Boolean>() {
    private lateinit var packageName: String
    private lateinit var purchaseToken: String
    private lateinit var productId: String

    /**
     * The task starts itself from here, so this constructor must be called on the main thread, as
     * AsyncTask requires.
     */
    constructor(restore: Boolean) : this() {
        if (restore) {
            val preferences = MainApplication.context.getSharedPreferences("subscriptionDataSharedPreference", Context.MODE_PRIVATE)
            packageName = preferences.getString("packageName", "") ?: ""
            purchaseToken = preferences.getString("purchaseToken", "") ?: ""
            productId = preferences.getString("productId", "") ?: ""

            // A missing time reads as 0. For example, with a purchase stored at T, checking at T
            // plus two days gives 172,800,000 ms, below 259,200,000, so the task runs; at four
            // days the data is cleared instead.
            val subscriptionTime = preferences.getLong("subscriptionTime", 0)
            val currentTime = System.currentTimeMillis()
            // A stored purchase is verified again only within three days of its first attempt
            if (packageName.isNotEmpty() && purchaseToken.isNotEmpty() && productId.isNotEmpty() && currentTime - subscriptionTime < 3 * 24 * 60 * 60 * 1000) {
                this.execute()
            } else {
                ZangiEngine.getInstance().settingsStore.putBoolean("RELOAD_SUBSCRIPTION_DATA", false, false)
                preferences.edit().clear().apply()
            }
        }
    }

    constructor(packageName: String, purchaseToken: String, productId: String) : this() {
        this.packageName = packageName
        this.purchaseToken = purchaseToken
        this.productId = productId
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        // The server call takes the product id before the purchase token. A null or failed
        // response counts as unverified.
        val response = HttpServiceImpl.getInstance().verifySubscription(packageName, productId, purchaseToken, null, null)
        if (response != null && response.isOk) {
            return response.body as Boolean
        }

        return false
    }

    override fun onPostExecute(result: Boolean?) {
        val preferences = MainApplication.context.getSharedPreferences("subscriptionDataSharedPreference", Context.MODE_PRIVATE)
        // The reload flag is set first and reset below only when the server has confirmed the
        // purchase.
        ZangiEngine.getInstance().settingsStore.putBoolean("RELOAD_SUBSCRIPTION_DATA", true, true)
        if (result == true) {
            ZangiEngine.getInstance().settingsStore.putBoolean("RELOAD_SUBSCRIPTION_DATA", false, false)
            preferences.edit().clear().apply()
            return
        }

        // Keep the purchase so that verification can be retried later
        preferences.edit().putString("packageName", packageName).apply()
        preferences.edit().putString("purchaseToken", purchaseToken).apply()
        preferences.edit().putString("productId", productId).apply()
        // A stored non-zero time is kept, so only the first failure records the current time.
        val subscriptionTime = if (preferences.getLong("subscriptionTime", 0) != 0L) {
            preferences.getLong("subscriptionTime", 0)
        } else {
            System.currentTimeMillis()
        }
        preferences.edit().putLong("subscriptionTime", subscriptionTime).apply()
    }
}
