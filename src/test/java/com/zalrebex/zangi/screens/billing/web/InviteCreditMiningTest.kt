package com.zalrebex.zangi.screens.billing.web

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Credit for an invite and the user's mining, HttpServiceImpl's calls that nothing in the app makes:
 * the back end approves no invite credit (the balance stays) and tells the mined credit.
 */
@RunWith(RobolectricTestRunner::class)
class InviteCreditMiningTest {

    @Test
    fun inviteCreditIsRefusedAndMiningIsRead() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_invite")
        val ann = EngineStandIn.appAccount()
        BackendServer.setBalance(ann, 2.0)
        val http = HttpServiceImpl.getInstance()

        val credit = http.addCreditAfterInvite("1", "USD", "bob_invite", "invite", false)
        assertFalse(credit.isOk)
        assertEquals("Payment not approved", credit.message)
        assertEquals(2.0, BackendServer.balance(ann), 0.0)

        val mining = http.getUserMining(false)
        assertTrue(mining.isOk)
        assertEquals("0", mining.body)
    }
}
