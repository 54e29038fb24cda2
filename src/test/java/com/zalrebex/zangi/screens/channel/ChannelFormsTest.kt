package com.zalrebex.zangi.screens.channel

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.iGospel.fragments.IGCreateChannelFragment
import com.zalrebex.zangi.iGospel.screens.IGPaidChannelScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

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
        // the form is as tall as its rows: the last check box row is not cut off
        assertEquals((0 until screen.childCount).maxOf { screen.getChildAt(it).bottom }, screen.height)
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

/** A paid channel whose price is only a decimal point is refused on the access screen with the price alert. */
@RunWith(RobolectricTestRunner::class)
class ChannelPointPriceTest {
    @Test
    fun aPriceOfOnlyAPointShowsThePriceAlert() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_point")
        val (form, screen) = NewChannel.open(home, "Night Owls", "After hours")
        screen.privateCheckBox.performClick()
        SignedInApp.settle()
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settle()
        val access = form.supportFragmentManager.fragments.filterIsInstance<IGCreateChannelFragment>().first().requireView() as IGPaidChannelScreen
        access.paidCheckBox.performClick()
        access.priceEditText1.setText(".")
        form.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.confirm_button, 0)
        SignedInApp.settle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(home.getString(R.string.error_message_chanel_empty_paind), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
