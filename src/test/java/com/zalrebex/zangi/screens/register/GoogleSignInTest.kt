package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Google sign-in on LoginActivity, which the system starts by its explicit intent: the Google button opens
 * Google's sign-in, whose answer (the account and its id token, played here) registers the account
 * with the back end; the profile step shows Google's name and the run ends signed in.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {

    /** What Google's sign-in screen hands back: the account, built by play-services-auth from its stored form, and a success status. */
    private fun googleAnswer(email: String, given: String, family: String): Intent {
        val claims = JSONObject().put("email", email).put("given_name", given).put("family_name", family).toString()
        val idToken = "e30." + Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + "."
        val stored = JSONObject().put("id", "1001").put("tokenId", idToken).put("email", email).put("displayName", "$given $family")
            .put("givenName", given).put("familyName", family).put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
            .put("obfuscatedIdentifier", "1001").put("grantedScopes", org.json.JSONArray().put("email"))
        return Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(stored.toString())).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    @Test
    fun aGoogleAccountSignsInWithItsName() {
        val login = RegisterSteps.openLogin()

        RegisterSteps.tapSignInButton(login, 70)
        val google = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, googleAnswer("gus.hale@gmail.test", "Gus", "Hale"))
        SignedInApp.settle()

        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        assertEquals("Gus", profile.findViewById<EditText>(R.id.edit_first_name).text.toString())
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        RegisterSteps.skipToEnd(login)
        assertTrue(login.isFinishing)
        val number = AppUtils.getIdentityDisplayName()!!
        assertEquals("gus.hale@gmail.test", BackendServer.email(number))
        assertEquals(number, EngineStandIn.appAccount())
    }
}
