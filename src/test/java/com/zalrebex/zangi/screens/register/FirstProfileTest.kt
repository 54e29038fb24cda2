/*
 * Signs up with a first and last name. It waits until the back end's profile has the first name,
 * then checks both names there. Finally it opens home's More tab and checks the account line joins
 * them with one space.
 */
package com.zalrebex.zangi.screens.register

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The name given on the profile step at first login reaches the back end, and home's More tab shows it. */
@RunWith(RobolectricTestRunner::class)
class FirstProfileTest {

    @Test
    fun theNameGivenAtFirstLoginReachesTheBackEndAndHome() {
        // Clears the engine's state so an earlier test's account does not answer here.
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ida_ek", "Ida", "Ek")
        val number = AppUtils.getIdentityDisplayName()!!
        // The profile reaches the back end after sign-up, so this polls for the first name.
        SignedInApp.settleUntil { BackendServer.profile(number)["firstName"] == "Ida" }
        assertEquals("Ida", BackendServer.profile(number)["firstName"])
        assertEquals("Ek", BackendServer.profile(number)["lastName"])
        // Tab 3 hosts ScreenTabMore.
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        val more = home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView()
        // First name, one space, then last name: "Ida" and "Ek" give "Ida Ek".
        assertEquals("Ida Ek", more.findViewById<TextView>(R.id.account_id).text.toString())
    }
}
