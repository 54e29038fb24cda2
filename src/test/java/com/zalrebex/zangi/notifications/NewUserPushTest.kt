/*
 * Puts Bob in the device contacts, signs up, and waits for the sync to see him, while he is not
 * yet an app contact. After a token push, a NewUser push naming his number is delivered through
 * Push. The test then expects one joined ticker, Bob Stone just joined, and exactly one app
 * contact with Bob's E.164 number.
 */
package com.zalrebex.zangi.notifications

import android.app.NotificationManager
import android.content.Context
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A NewUser push, handed to the app's messaging service as the platform would, marks the
 * device contact as an app user and posts the "contact joined" notification; the push wakes the engine.
 */
@RunWith(RobolectricTestRunner::class)
class NewUserPushTest {
    @Test
    fun aNewUserPushTellsThatAContactJoined() {
        EngineStandIn.reset()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Bob Stone", "+37491000001")
        SignedInApp.signUp("ann_lee")
        val contacts = ZangiEngine.getInstance().zangiContactService
        SignedInApp.settleUntil { ContactsSyncService.getContactByFullNumber("37491000001") != null }
        // This empty baseline shows that the push, not the sync, is what turns Bob into an app
        // contact.
        assertTrue(contacts.getZangiContacts().isEmpty())

        Push.newToken("push-token-1")
        SignedInApp.settle()
        Push.receive("status_zangi" to "NewUser", "from_zangi" to "37491000001")
        SignedInApp.settle()

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only tickers containing joined are compared, so other notifications posted meanwhile do
        // not affect the check.
        assertEquals(listOf("Bob Stone just joined"), shadowOf(manager).allNotifications.mapNotNull { it.tickerText?.toString() }.filter { "joined" in it })
        assertEquals("37491000001", contacts.getZangiContacts().single().getContactNumbers().single().getE164Number())
    }
}
