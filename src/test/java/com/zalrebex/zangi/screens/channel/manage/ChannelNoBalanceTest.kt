/*
 * Checks that a paid channel refuses a subscriber without balance. The channel from bobsChannel
 * gets a price of 5.0, and a fresh account with no balance set opens it by link and taps
 * Subscribe. The test presses OK in the subscription dialog and waits for a new AlertDialog, then
 * presses that dialog's positive button. It then drains every started activity to look for the
 * credit purchase screen, and checks that the account never became a member.
 */
package com.zalrebex.zangi.screens.channel.manage

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.channel.join.ChannelJoin
import com.zalrebex.zangi.screens.sms.EnterValidationCodeDialogView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Subscribing to a paid channel without the balance for it is refused; the dialog's button leads to buying credit. */
@RunWith(RobolectricTestRunner::class)
class ChannelNoBalanceTest : ChannelJoin() {
    /**
     * Flattens a view tree depth first, each parent before its children, so lookups reach views
     * nested at any depth.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aPaidChannelWithoutBalanceLeadsToTheCreditScreen() {
        val uid = bobsChannel()
        EngineStandIn.setChannelPrice(uid, 5.0)
        val home = SignedInApp.signUp("ann_nobalance")
        val chat = openByLink(home)
        // Kept so the wait below cannot accept a dialog that was already showing before Subscribe
        // was tapped.
        val before = ShadowDialog.getLatestDialog()
        views(chat.requireView()).filterIsInstance<TextView>().first { it.isShown && it.text == "Subscribe" }.performClick()
        // OK is pressed with the password field left as it is; this test checks the balance
        // refusal, not the password.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EnterValidationCodeDialogView>().first().okButton.performClick()
        SignedInApp.settleUntil { ShadowDialog.getLatestDialog() !== before && ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        // nextStartedActivity returns null once the queue is empty, which ends the sequence. Every
        // started activity is therefore listed, not only the latest.
        val started = generateSequence { shadowOf(home.application).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), "com.zalrebex.zangi.BuyCreditActivity" in started)
        // The refusal must leave the channel's member map without the signed-in account.
        assertFalse(EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()))
    }
}
