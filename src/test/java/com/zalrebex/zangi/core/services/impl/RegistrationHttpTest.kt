/*
 * Runs an SMS sign-in through the app's HTTP client against the local back end. A code request
 * makes the server issue a PIN, and only that PIN yields an access token.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.host.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registration through the app's HTTP code: a PIN is sent by SMS and only that PIN signs the number in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationHttpTest {

    @Test
    fun thePinSentBySmsSignsTheNumberInAndAnyOtherIsRefused() {
        BackendServer.ensureStarted()
        val http = HttpServiceImpl.getInstance()
        val number = "37491234567"

        assertEquals("SMS", http.requestVerifyCodeForUser(number, "374", "en", "AM", false).body)
        val pin = BackendServer.lastPin(number)

        // Adds one and wraps, so PIN 9999 gives 10000 % 10000 = 0, formatted as 0000; the wrong
        // code stays four digits and differs from the real one.
        val wrong = http.checkVerifyCode(number, null, "%04d".format((pin.toInt() + 1) % 10000), false)
        assertFalse(wrong.isOk)

        val right = http.checkVerifyCode(number, null, pin, false)
        assertTrue(right.isOk)
        assertTrue(right.body!!.accessToken!!.isNotEmpty())
    }
}
