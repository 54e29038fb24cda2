/*
 * Signs up, confirms through another account's profile request that the back end knows the new
 * number, runs the full reset, and waits until the app's database file is gone before asking
 * again. The test relies on profileStatus reading "SUCCESS" before the reset and "FAILED" after.
 */
package com.zalrebex.zangi.screens.settings.account

import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.utils.UiHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** The full account reset (UiHelper's public call with full=true, which no screen makes): the back end forgets the account and the app its data. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {

    /** What another account reads of [number]'s profile. */
    private fun profileStatus(number: String): String {
        // The same number is registered on every call, both of this test's calls included, and
        // each call uses the token its own registration returns.
        val other = "37455123456"
        val token = BackendServer.register(other, "Carl", "Ray")
        val connection = URL(ZangiWrapper.getUrlByType(ApiEndpoint.PROFILE_GET.ordinal) + "?username=" + number).openConnection() as HttpURLConnection
        connection.setRequestProperty("x-access-number", other)
        connection.setRequestProperty("x-access-token", token)
        return ObjectMapper().readTree(connection.inputStream)["status"].asText()
    }

    @Test
    fun aFullResetDeletesTheAccountOnTheBackEnd() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_gone")
        val number = EngineStandIn.appAccount()
        val context = RuntimeEnvironment.getApplication()
        // The database path is resolved while the account exists, so the wait below only polls
        // File.exists() on it.
        val database = context.getDatabasePath(ZangiDatabaseHelper.obtain(context)!!.databaseName)
        assertEquals("SUCCESS", profileStatus(number))

        UiHelper.requestPermissionAndReset(home, true, null)
        // The second back-end check runs only after the local wipe has removed the file.
        SignedInApp.settleUntil { !database.exists() }

        assertEquals("FAILED", profileStatus(number))
        assertFalse(database.exists())
    }
}
