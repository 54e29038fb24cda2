package com.zalrebex.zangi.screens.phone.incall

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A number that is no one's account, called as an app call from the dial pad: the back end says so. */
@RunWith(RobolectricTestRunner::class)
class DialPadNotAUserTest : DialPad() {
    @Test
    fun anAppCallToANumberWithNoAccountIsRefused() {
        val pad = openDialPad()
        type(pad, "+37491777888")
        dialAndChoose(pad, 0)
        SignedInApp.settleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(pad.getString(R.string.not_zangi_user), ShadowToast.getTextOfLatestToast())
    }
}

/** The number of an account that isn't among the contacts, typed on the dial pad and called as an app call: the back end knows it, so the contact is offline. */
@RunWith(RobolectricTestRunner::class)
class DialPadOfflineUserTest : DialPad() {
    @Test
    fun anAppCallToAnAccountOutsideTheContactsSaysItIsOffline() {
        val pad = openDialPad()
        BackendServer.register("37491555666", "Cy", "Dale")
        type(pad, "+37491555666")
        dialAndChoose(pad, 0)
        SignedInApp.settleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(pad.getString(R.string.contact_offline), ShadowToast.getTextOfLatestToast())
    }
}
