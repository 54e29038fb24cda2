/*
 * Builds the adapter for the premium list and fills it with one monthly plan whose texts come from
 * string resources.
 */
package com.zalrebex.zangi.screens.settings.premium

import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication

class MyPremiumsViewModel : ViewModel() {
    var adapter: MyPremiumsAdapter? = null
        private set

    fun setupAdapter() {
        adapter = MyPremiumsAdapter()

        buildPremiumItems()
    }

    private fun buildPremiumItems() {
        val item = PremiumItem()
        item.title = MainApplication.context.getString(R.string.premium_monthly)
        item.description = MainApplication.context.getString(R.string.premium_monthly_description)
        // The backslash keeps the dollar sign from starting a Kotlin string template, and this
        // price text is fixed rather than read from resources.
        item.price = "\$8.99"
        item.priceTime = MainApplication.context.getString(R.string.premium_monthly_price_time)

        val items = ArrayList<PremiumItem>()
        items.add(item)

        adapter?.setItems(items)
    }
}
