/*
 * `openTransfer` is shared by both tests. It opens the credit screen's balance transfer, fills in
 * the number and the amount, and presses Continue, leaving the confirm step ready. The first test
 * confirms with enough credit and checks both balances and Bob's chat message. The second confirms
 * with too little credit, sees no change, raises the balance and confirms again on the same
 * screen.
 */
package com.zalrebex.zangi.screens.billing

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the balance transfer from the credit screen and continues to its confirm step with the number and the amount. */
private fun openTransfer(home: FragmentActivity, to: String, amount: String): FragmentActivity {
    val credit = openFromMoreTab(home, R.string.title_balance_more)
    credit.findViewById<View>(R.id.balance_transfer).performClick()
    // The transfer screen is started for a result, so it is read from the for-result queue.
    val transfer = SignedInApp.launch<FragmentActivity>(shadowOf(credit).nextStartedActivityForResult.intent)
    SignedInApp.settle()
    // For n = 0 any EditText is accepted, and for n = 1 only one with the decimal flag. The amount
    // field is told apart by its input type.
    val fields = listOf(0, 1).map { n -> find(transfer.window.decorView) { it is EditText && (n == 0 || it.inputType and android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL != 0) } as EditText }
    fields[0].setText(to)
    fields[1].setText(amount)
    // `!!` fails if no Continue button is on the screen.
    find(transfer.window.decorView) { it is Button && it.text == transfer.getString(R.string.continue_txt) }!!.performClick()
    SignedInApp.settle()
    return transfer
}

/** The credit screen's balance transfer: credit moves to Bob on the back end and a chat message tells him. */
@RunWith(RobolectricTestRunner::class)
class BalanceTransferTest {

    @Test
    fun aTransferMovesCreditToBobAndMessagesHim() {
        val home = SignedInApp.signUpWithBob()
        val bob = "37491000001"
        BackendServer.setBalance(EngineStandIn.appAccount(), 10.0)
        BackendServer.setBalance(bob, 1.0)
        val transfer = openTransfer(home, bob, "2.5")
        shadowOf(transfer).clickMenuItem(R.id.confirm_item)
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }

        // 10.0 − 2.5 = 7.5 for the account, and 1.0 + 2.5 = 3.5 for Bob, within 0.001.
        assertEquals(7.5, BackendServer.balance(EngineStandIn.appAccount()), 0.001)
        assertEquals(3.5, BackendServer.balance(bob), 0.001)
        // The message text is the amount, then Bob's number, then the currency.
        assertEquals("2.5 $bob USD", EngineStandIn.inbox(bob).single { it["kind"] == "message" }["msg"])
        // A successful transfer closes the screen.
        assertTrue(transfer.isFinishing)
    }
}

/** A transfer the back end refuses (too little credit) can be confirmed again once the credit is there. */
@RunWith(RobolectricTestRunner::class)
class BalanceTransferRetryTest {

    @Test
    fun aRefusedTransferIsConfirmedAgainAndGoesThrough() {
        val home = SignedInApp.signUpWithBob()
        val bob = "37491000001"
        BackendServer.setBalance(EngineStandIn.appAccount(), 1.0)
        val transfer = openTransfer(home, bob, "2.5")
        shadowOf(transfer).clickMenuItem(R.id.confirm_item)
        // Only settles, since a refused transfer sends no message to wait for.
        SignedInApp.settle()
        // 1.0 is less than 2.5, so the balance stays unchanged.
        assertEquals(1.0, BackendServer.balance(EngineStandIn.appAccount()), 0.001)

        BackendServer.setBalance(EngineStandIn.appAccount(), 10.0)
        // The same screen confirms again; no new transfer is opened.
        shadowOf(transfer).clickMenuItem(R.id.confirm_item)
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "message" } }
        assertEquals(7.5, BackendServer.balance(EngineStandIn.appAccount()), 0.001)
        assertTrue(transfer.isFinishing)
    }
}
