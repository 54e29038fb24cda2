/*
 * Signs up with Bob, adds Dana Ray to the device contacts and waits until the engine's contact
 * list holds her. It then taps the invite label on her row, waits for a dialog and picks its first
 * option. The app must start a chooser around an ACTION_SEND intent, and that intent's text must
 * contain the link ZangiWrapper gives for APPLICATION_LINK.
 */
package com.zalrebex.zangi.screens.contacts.manage

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Invite label of a contact who has not got the app offers to invite by mail: the share sheet carries the app's link. */
@RunWith(RobolectricTestRunner::class)
class InviteContactTest {
    @Test
    fun aContactsInviteOpensTheShareSheetWithTheAppsLink() {
        val home = SignedInApp.signUpWithBob()
        DeviceContactsProvider.add("Dana Ray", "+37491000077")
        // The row exists only once the engine has read the device contact, so the wait tests the
        // contact list instead of settling for a fixed time.
        SignedInApp.settleUntil { ZangiEngine.getInstance().contactService.getContactList().any { it.getName() == "Dana Ray" } }
        val dana = ContactSteps.row(home, "Dana Ray")
        // find walks the row's views, and the !! fails the test if no TextView shows the invite
        // string.
        find(dana) { it is TextView && it.text == home.getString(R.string.invite) }!!.performClick()
        SignedInApp.settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a view for the position, so getView(0, ...) builds one from the
        // adapter and the first option's listener runs as if tapped.
        options.performItemClick(options.adapter.getView(0, null, options), 0, 0)
        val chooser = shadowOf(home.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent in EXTRA_INTENT, and the !! fails the test if
        // it is absent.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val link = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
    }
}
