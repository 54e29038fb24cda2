package com.zalrebex.zangi.screens.phone.incall

import android.content.DialogInterface
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Call out from the unavailable screen with no credit: the engine refuses it, and the app offers to add credit. */
@RunWith(RobolectricTestRunner::class)
class CallOutNoCreditTest : UnavailableCall() {
    @Test
    fun aCallOutWithoutCreditOffersToAddCredit() {
        noCreditDialog("out_no_credit").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        SignedInApp.settle()
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(opened.toString(), opened.any { it.component?.className == BuyCreditActivity::class.java.name })
    }
}
