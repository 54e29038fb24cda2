/*
 * Callback through which RatesFetchTask delivers a rates lookup result that may be null.
 */
package com.zalrebex.zangi.screens.callout

import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult

interface RatesListener {
    fun onRatesResult(result: ServiceResult<CallBackCallOutPriceName>?)
}
