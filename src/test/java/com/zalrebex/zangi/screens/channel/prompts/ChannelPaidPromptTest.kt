/*
 * Covers a paid channel joined with enough balance. The channel's price is set to 5.0 and the
 * subscribing account's balance to 12.0. The account then opens the channel by link and taps
 * Subscribe. In the dialog that appears, it types the password into etText and presses OK. The
 * test waits for membership, then checks that the price was taken from the balance.
 */
package com.zalrebex.zangi.screens.channel.prompts

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.channel.join.ChannelJoin
import com.zalrebex.zangi.screens.sms.EnterValidationCodeDialogView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Subscribe on a paid channel asks for the password in the subscription dialog; its Subscribe joins and pays the price. */
@RunWith(RobolectricTestRunner::class)
class ChannelPaidPromptTest : ChannelJoin() {
    /**
     * Depth-first flattening of a view tree, so the dialog's custom form view can be found inside
     * the window's decor view.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aPaidChannelJoinsThroughItsSubscriptionDialog() {
        val uid = bobsChannel()
        EngineStandIn.setChannelPrice(uid, 5.0)
        val home = SignedInApp.signUp("ann_paying")
        // The balance is set after signUp, because appAccount refers to the account that signUp
        // creates.
        BackendServer.setBalance(EngineStandIn.appAccount(), 12.0)
        val chat = openByLink(home)
        views(chat.requireView()).filterIsInstance<TextView>().first { it.isShown && it.text == "Subscribe" }.performClick()
        SignedInApp.settle()
        // The form is looked up through the latest dialog's decor view, since the dialog's content
        // is not part of the chat fragment's views.
        val form = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EnterValidationCodeDialogView>().first()
        form.etText.setText("secret1")
        form.okButton.performClick()
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()) }
        // 12.0 minus the price 5.0 leaves 7.0; the 0.001 delta allows for double rounding.
        assertEquals(7.0, BackendServer.balance(EngineStandIn.appAccount()), 0.001)
    }
}
