/*
 * Checks that a subscriber who deletes a channel from the chat list leaves it, and that the
 * channel stays. Bob's channel comes from ChannelJoin.bobsChannel. The app's account opens it
 * through the link handler and subscribes, repeating openByLink's steps inline, then closes the
 * host and returns to the chat list. Deleting there must take only the app's account out of the
 * members, leaving Bob.
 */
package com.zalrebex.zangi.screens.channel.manage

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NativeContactsHandlerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.channel.join.ChannelJoin
import com.zalrebex.zangi.screens.sms.BarButton
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A subscriber deletes a channel from the chat list (long press, the bar's delete, confirm): the app leaves it on the server. */
@RunWith(RobolectricTestRunner::class)
class ChannelLeaveTest : ChannelJoin() {
    /**
     * Same walk as ChannelJoin's views, which is private there and so not callable from this
     * subclass.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun deletingASubscribedChannelFromTheChatListLeavesIt() {
        val uid = bobsChannel()
        val home = SignedInApp.signUp("ann_leave")
        // The link handler activity is built directly with a view intent for the link name
        // dailynews.
        Robolectric.buildActivity(NativeContactsHandlerActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/dl/dailynews"))).setup()
        var opened: Intent? = null
        // Started intents are drained from the application's shadow until one targets
        // EmptyActivity. Intents for other activities are consumed and dropped.
        SignedInApp.settleUntil {
            opened = generateSequence { shadowOf(home.application).nextStartedActivity }.firstOrNull { it.component?.className == EmptyActivity::class.java.name }
            opened != null
        }
        // EmptyActivity hosts the channel chat, which shows a Subscribe text while the app's
        // account is not a member.
        val host = SignedInApp.launch<EmptyActivity>(opened!!)
        SignedInApp.settle()
        val chat = host.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        views(chat.requireView()).filterIsInstance<TextView>().first { it.isShown && it.text == "Subscribe" }.performClick()
        // Joining is awaited by the chat's bottom sheet becoming visible.
        SignedInApp.settleUntil { chat.bottomSheet!!.visibility == View.VISIBLE }
        // Finishing the host leaves home to search the chat list.
        host.finish()

        home.findViewById<ViewPager>(R.id.pager).currentItem = 0
        SignedInApp.settle()
        val rows = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first().requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)
        // The list is measured and laid out at a fixed size so it creates the rows searched next.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 2000)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { row -> views(row).any { (it as? TextView)?.text == "Daily News" } }.performLongClick()
        SignedInApp.settle()
        // The long press brings up an ExtendedBar, and its delete item is found by the
        // DELETE_MESSAGE_BUTTON tag.
        views(home.window.decorView).filterIsInstance<ExtendedBar>().first().getItemByTag(BarButton.DELETE_MESSAGE_BUTTON.value)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Leaving is asynchronous, so the test waits for the app's account to drop out of the
        // member map.
        SignedInApp.settleUntil { !EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()) }
        assertFalse(EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()))
        // Bob, the owner, remains as the only member, so the channel itself was not deleted.
        assertEquals(setOf(bob), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
