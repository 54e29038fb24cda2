/*
 * Blocks and then unblocks one number through BlockNumberService. Each step is checked on both
 * sides: the back end's block list for the signed-in account and the service's local lookup. Each
 * call is followed by settle, so the work it queued runs before the assertions read its results.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.BlockNumberService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Blocking a number reaches the back end and the local block list; unblocking lifts both. */
@RunWith(RobolectricTestRunner::class)
class BlockNumberTest {

    @Test
    fun aBlockedNumberIsBlockedOnTheServerAndHereUntilUnblocked() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_lee")
        val service = BlockNumberService.getInstance()

        service.blockNumbers(listOf("12025550109"), AppUtils.getIdentityZipCode())
        SignedInApp.settle()
        assertEquals(listOf("12025550109"), BackendServer.blocked(EngineStandIn.appAccount()))
        assertNotNull(service.getBlockedNumber("12025550109"))

        service.unblockNumbers(listOf("12025550109"), AppUtils.getIdentityZipCode())
        SignedInApp.settle()
        // Unblocking the only number must leave an empty list on the server, not a list still
        // holding it.
        assertEquals(emptyList<String>(), BackendServer.blocked(EngineStandIn.appAccount()))
        assertNull(service.getBlockedNumber("12025550109"))
    }
}
