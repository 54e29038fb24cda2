package com.zalrebex.zangi.screens.phone.controls

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.screens.callout.CallOutDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Rates asked for a number in a country the back end has no rate for: the dialog shows no price and a toast says so. */
@RunWith(RobolectricTestRunner::class)
class CallOutNoRateTest : ContactRates() {
    @Test
    fun aNumberWithNoRateGetsTheServerErrorToast() {
        tapRates("no_rate", "+14155550123")
        val error = app.getString(R.string.not_connected_server_error)
        SignedInApp.settleUntil { ShadowToast.getTextOfLatestToast() == error }
        assertTrue(ShadowDialog.getLatestDialog() is CallOutDialog)
        assertEquals(error, ShadowToast.getTextOfLatestToast())
    }
}
