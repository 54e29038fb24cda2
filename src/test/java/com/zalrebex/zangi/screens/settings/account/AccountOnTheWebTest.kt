/*
 * Signs up, opens my account from the More tab, taps the recent-calls row and inspects the intent
 * it starts instead of following it. Each expected value is read back from the app itself: the
 * APPLICATION_LINK endpoint, the identity's zip code, the account number and the stored password,
 * so the test holds whatever those values turn out to be.
 */
package com.zalrebex.zangi.screens.settings.account

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** My account, my recent calls: the browser opens the web account's sign-in with my number, country and password. */
@RunWith(RobolectricTestRunner::class)
class AccountOnTheWebTest {

    @Test
    fun myRecentCallsOpenTheWebAccountSignedIn() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_web")
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val account = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()

        account.findViewById<View>(R.id.my_recent_calls).performClick()
        // Under Robolectric the view intent is only recorded, so no browser runs and the test
        // reads it as data.
        val browser = shadowOf(account).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val page: Uri = browser.data!!
        // clearQuery keeps only the base for this comparison, so base plus
        // "/en/home/login?username=..." is compared as base plus "/en/home/login".
        assertEquals(ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal) + "/en/home/login", page.buildUpon().clearQuery().build().toString())
        val country = AppUtils.getIdentityZipCode()
        // The username is the account without its leading country code: with zip "374" and account
        // "37491000001" it must be "91000001".
        assertEquals(EngineStandIn.appAccount().substring(country.length), page.getQueryParameter("username"))
        assertEquals(country, page.getQueryParameter("country"))
        // The stored password is read with a default of "". If none is stored, an absent parameter
        // gives null and the assertion fails.
        assertEquals(ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""), page.getQueryParameter("password"))
        assertEquals("recents", page.getQueryParameter("uri_string"))
    }
}
