package com.zalrebex.zangi.screens.sms.media

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** A photo sent in a group is in the group's shared media (group info); a tap there opens it full screen. */
@RunWith(RobolectricTestRunner::class)
class SharedMediaTest : MediaChat() {
    @Test
    fun aPhotoSentInAGroupIsInItsSharedMediaAndOpensFromThere() {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        home = SignedInApp.signUp("ann_lee")
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount())
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        lay(chats.requireView().findViewById(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        pickAndSend("beach.jpg", jpeg())

        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val infoView = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        val sharedMedia = info.getString(R.string.shared_media_text)
        find(infoView.requireView()) { it is LinearLayout && it.hasOnClickListeners() && find(it) { t -> t is TextView && t.text.toString() == sharedMedia } != null }!!.performClick()
        val shared = SignedInApp.launch<SharedMediaActivity>(shadowOf(info).nextStartedActivity)
        SignedInApp.settle()
        val grid = lay(shared.findViewById(R.id.items_tumbnails_recycle))
        assertEquals(1, grid.adapter!!.itemCount)
        grid.getChildAt(0).performClick()
        assertEquals(ApplicationGalleryBrowser::class.java.name, shadowOf(shared).nextStartedActivity.component!!.className)
    }

    private fun lay(list: RecyclerView): RecyclerView = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }
}
