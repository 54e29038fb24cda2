/*
 * Opens the no-credit dialog through UnavailableCall's noCreditDialog and presses its negative
 * button, then waits until another dialog has replaced it. It clicks the first item of that
 * AlertDialog's list, drains starts until an ACTION_CHOOSER, and checks that the intent it wraps
 * is an ACTION_SEND with the invitation subject and a nonempty text.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The no-credit dialog's Invite offers to send an invitation, and sharing it hands the app's link to the chosen app. */
@RunWith(RobolectricTestRunner::class)
class CallOutInviteTest : UnavailableCall() {
    @Test
    fun inviteOnTheNoCreditDialogSharesAnInvitation() {
        val credit = noCreditDialog("out_invite")
        credit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Identity (!==) is used, so only a different dialog instance ends the wait.
        SignedInApp.settleUntil { ShadowDialog.getLatestDialog() !== credit }
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick needs a row view; the list is not laid out, so row 0 is built from the
        // adapter and clicked at position 0 with id 0.
        options.listView.performItemClick(options.listView.adapter.getView(0, null, options.listView), 0, 0)
        SignedInApp.settle()
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real share intent in EXTRA_INTENT; the !! makes a missing one fail
        // at once.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(app.getString(R.string.send_invitation_by_email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.isNotEmpty())
    }
}
