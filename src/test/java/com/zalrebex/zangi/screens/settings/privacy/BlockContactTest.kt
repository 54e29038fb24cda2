/*
 * Holds the shared steps of the blocked-contacts tests: sign up with Bob, open privacy settings
 * from the More tab, open the blocked list and pick the first contact in the block picker.
 * BlockContactTest blocks Bob and checks that both the back end and the list show him. It then
 * sends him a text that must not reach his inbox and confirms the dialog that follows to unblock
 * him. BlockPickerTest picks the same first contact twice, and the second pick must empty both the
 * list and the back end's record.
 */
package com.zalrebex.zangi.screens.settings.privacy

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Privacy settings, blocked contacts: a contact picked there is blocked until the chat's blocked dialog lifts it. */
abstract class BlockContacts {

    /**
     * The list is laid out before it is read, since its children exist only after a layout pass.
     * Each child is cast to TextView, so a row of another view type would throw
     * ClassCastException.
     */
    protected fun rows(activity: Activity): List<String> {
        val list = find(activity.window.decorView) { it is RecyclerView } as RecyclerView
        lay(list)
        // childCount counts only laid-out children, so rows below the 2000-pixel height would not
        // be returned.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1000, 2000)
    }

    /**
     * The first TextView whose text equals the string is clicked, and the !! throws if no such
     * view is shown.
     */
    private fun tap(activity: Activity, text: Int) =
        find(activity.window.decorView) { it is TextView && it.text == activity.getString(text) }!!.performClick()

    /** Ann signed up with Bob, an app user, among her contacts; More, privacy settings, blocked contacts. */
    protected fun openBlockedContacts(): FragmentActivity {
        val home = SignedInApp.signUpWithBob()
        val privacy = openFromMoreTab(home, R.string.privacy_settings)
        tap(privacy, R.string.block_contact_header)
        // The blocked list is started by the privacy screen, so its intent is taken from that
        // activity's shadow, not from home's.
        val blocked = SignedInApp.launch<FragmentActivity>(shadowOf(privacy).nextStartedActivity)
        SignedInApp.settle()
        return blocked
    }

    /** Opens the block picker from the blocked list, taps its first contact and confirms. */
    protected fun pickFirstContact(blocked: FragmentActivity) {
        tap(blocked, R.string.add_block_list_text)
        SignedInApp.pickFirstInPicker(blocked)
    }
}

@RunWith(RobolectricTestRunner::class)
class BlockContactTest : BlockContacts() {
    @Test
    fun aContactBlockedFromPrivacySettingsIsListedUntilUnblocked() {
        val blocked = openBlockedContacts()
        // Home is fetched here because Bob's chat is opened from it later.
        val home = HomeActivity.getInstance()
        pickFirstContact(blocked)
        // The test waits for a first row, because the block reaches the list only after the pick
        // has been handled.
        SignedInApp.settleUntil { rows(blocked).isNotEmpty() }
        // Bob's number must be the only entry the back end lists as blocked for this account.
        assertEquals(listOf("37491000001"), BackendServer.blocked(EngineStandIn.appAccount()))
        assertEquals(listOf("37491000001"), rows(blocked))

        // A text to Bob is held back, and the dialog shown for it lifts the block.
        ZangiConversationManager.openChat("37491000001", null, home)
        SignedInApp.settle()
        // last() takes the most recently added conversation fragment, the one openChat has just
        // put in place.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        chat.bottomSheet!!.messageInput!!.setText("hi bob")
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settle()
        // Bob's inbox must hold no entry of kind "message", which shows the text was held back.
        assertEquals(emptyList<Any>(), EngineStandIn.inbox("37491000001").filter { it["kind"] == "message" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog lifts the block, so the test waits until the list is empty.
        SignedInApp.settleUntil { rows(blocked).isEmpty() }
        assertEquals(emptyList<String>(), BackendServer.blocked(EngineStandIn.appAccount()))
        assertEquals(emptyList<String>(), rows(blocked))
    }
}

/** The picker shows a blocked contact checked, so unchecking it there lifts the block. */
@RunWith(RobolectricTestRunner::class)
class BlockPickerTest : BlockContacts() {
    @Test
    fun unpickingABlockedContactInThePickerUnblocksIt() {
        val blocked = openBlockedContacts()
        pickFirstContact(blocked)
        SignedInApp.settleUntil { rows(blocked).isNotEmpty() }
        // Picking the same first contact a second time must toggle it off, so the list empties and
        // the back end drops it.
        pickFirstContact(blocked)
        SignedInApp.settleUntil { rows(blocked).isEmpty() }
        assertEquals(emptyList<String>(), BackendServer.blocked(EngineStandIn.appAccount()))
    }
}
