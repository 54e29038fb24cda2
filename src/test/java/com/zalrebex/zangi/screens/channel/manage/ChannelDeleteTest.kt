package com.zalrebex.zangi.screens.channel.manage

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.sms.BarButton
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The owner deletes its channel from the chat list (long press, the bar's delete, confirm): the server drops the channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelDeleteTest : OwnChannel() {
    @Test
    fun deletingAnOwnChannelFromTheChatListDeletesItOnTheServer() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_deleter")
        val uid = createChannel(home)
        // Back closes the channel chat that createChannel leaves open.
        home.onBackPressed()
        home.findViewById<ViewPager>(R.id.pager).currentItem = 0
        SignedInApp.settle()
        val rows = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first().requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)
        // Measuring and laying out at a fixed size makes the list create the rows searched next.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 2000)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { row -> views(row).any { (it as? TextView)?.text == "Daily News" } }.performLongClick()
        SignedInApp.settle()
        // The long press shows an ExtendedBar somewhere under the window's decor view. Its delete
        // item is found by the DELETE_MESSAGE_BUTTON tag.
        views(home.window.decorView).filterIsInstance<ExtendedBar>().first().getItemByTag(BarButton.DELETE_MESSAGE_BUTTON.value)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog's positive button confirms. The deletion on the server is awaited until
        // roomTitle returns null.
        SignedInApp.settleUntil { EngineStandIn.roomTitle(uid) == null }
        assertNull(EngineStandIn.roomTitle(uid))
    }
}
