package com.zalrebex.zangi.screens.channel

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The channel form's other choices: private (the server gives its link), 18+, and paid with a
 * monthly price set on the access screen, in the currency of the account's balance.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelFormsTest {
    @Test
    fun aPrivateAdultPaidChannelIsMadeAsChosen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_forms")
        val (form, screen) = NewChannel.open(home, "Night Owls", "After hours")
        screen.privateCheckBox.performClick()
        screen.checkBox18Content.performClick()
        SignedInApp.settle()
        val uid = NewChannel.confirm(home, form) { access ->
            access.paidCheckBox.performClick()
            access.priceEditText1.setText("3")
        }
        assertEquals("Night Owls", EngineStandIn.roomTitle(uid))
        assertTrue(EngineStandIn.roomLink(uid)!!.startsWith("private"))
        assertEquals(mapOf("isPrivate" to "1", "isSensitiveContent" to "1", "isPaid" to "1", "amount" to "3.0", "currency" to "USD"),
            listOf("isPrivate", "isSensitiveContent", "isPaid", "amount", "currency").associateWith { EngineStandIn.roomSetting(uid, it) })
    }
}
