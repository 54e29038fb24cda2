/*
 * Drives the app from a fresh sign-up to the my-account screen, edits the first and last name
 * there, then reads the stored profile back over HTTP as a second account registered straight on
 * the back end. The two halves share only the back end and the signed-in identity, so the settle
 * that follows the edit has to finish before the profile request is made.
 */
package com.zalrebex.zangi.screens.settings

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Home, settings, my account: a new name saved there is what another account reads. */
@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {

    @Test
    fun aNameSavedOnMyAccountReachesTheBackEnd() {
        EngineStandIn.reset()
        // The account starts as Ann Lee, so the later assertions for Bea Moss pass only if the
        // edit was saved.
        val home = SignedInApp.signUp("bea_moss", "Ann", "Lee")
        // Tab 3 is selected and the app settled first, because the next line looks for
        // ScreenTabMore among the home fragments, and first throws if it is not attached yet.
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = SignedInApp.launch<FragmentActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        SignedInApp.settle()
        // The account_id row is clicked before and after the names are typed, and only the second
        // click is followed by a settle, so any work it starts runs with the new names.
        account.findViewById<View>(R.id.account_id).performClick()
        account.findViewById<EditText>(R.id.edit_first_name).setText("Bea")
        account.findViewById<EditText>(R.id.edit_last_name).setText("Moss")
        account.findViewById<View>(R.id.account_id).performClick()
        SignedInApp.settle()

        val other = "37455123456"
        // Another number with its own token makes the request, so the profile is read as a
        // different account would see it.
        val token = BackendServer.register(other, "Carl", "Ray")
        // The query names the signed-in account by its identity display name, and the reply's body
        // node carries firstName and lastName.
        val url = ZangiWrapper.getUrlByType(ApiEndpoint.PROFILE_GET.ordinal) + "?username=" + AppUtils.getIdentityDisplayName()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty("x-access-number", other)
        connection.setRequestProperty("x-access-token", token)
        // getInputStream throws on an HTTP error status, so a refused request fails here rather
        // than at the assertions.
        val profile = ObjectMapper().readTree(connection.inputStream)["body"]
        assertEquals("Bea", profile["firstName"].asText())
        assertEquals("Moss", profile["lastName"].asText())
    }
}
