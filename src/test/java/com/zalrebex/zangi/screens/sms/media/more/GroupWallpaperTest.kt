package com.zalrebex.zangi.screens.sms.media.more

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Group info, chat background: a photo picked from the device's documents becomes that group's wallpaper, not every chat's. */
@RunWith(RobolectricTestRunner::class)
class GroupWallpaperTest : MediaChat() {
    @Test
    fun aPhotoPickedInGroupInfoBecomesThatGroupsWallpaper() {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        home = SignedInApp.signUp("ann_lee")
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        val group = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount())
        SignedInApp.settle()
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first()
        lay(chats.requireView().findViewById(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val infoView = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        val title = info.getString(R.string.chat_bg)
        find(infoView.requireView()) { it is LinearLayout && it.hasOnClickListeners() && find(it) { t -> t is TextView && t.text.toString() == title } != null }!!.performClick()
        val screen = SignedInApp.launch<ScreenChooseBackground>(shadowOf(info).nextStartedActivity)

        screen.findViewById<View>(R.id.openGalleryButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        val file = File(screen.filesDir, "sea.jpg").apply { writeBytes(jpeg()) }
        val uri = FileProvider.getUriForFile(screen, "com.zalrebex.elloapp.provider", file)
        shadowOf(screen.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        SignedInApp.settle()

        val storage = NotificationHelper.getInstance().getStorageService()
        val wallpaper = storage.getConversation(group)!!.backgroundPath!!
        assertTrue(File(wallpaper).length() > 0)
        assertNotEquals(wallpaper, storage.getGroupName("DEFAULT_BACKGROUND_PATH", ""))
    }

    private fun lay(list: RecyclerView): RecyclerView = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }
}
