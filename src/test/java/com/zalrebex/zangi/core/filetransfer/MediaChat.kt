package com.zalrebex.zangi.core.filetransfer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Environment
import androidx.core.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.bottomPanel.ChatGalleryView
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Test helper: the app signed up as Ann with a 1:1 chat open with Bob, another account; media
 * messages go through the back end's file store, the messages through the engine.
 */
abstract class MediaChat {
    protected val bob = "37455000111"
    protected lateinit var home: FragmentActivity
    protected lateinit var chat: SmsConversationScreen

    protected fun openChatWithBob() {
        EngineStandIn.reset()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        home = SignedInApp.signUp("ann_lee")
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        ZangiConversationManager.openChat(bob, null, home)
        SignedInApp.settle()
        chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
    }

    /** Bob makes the group Club with the app in it; the app opens it from the chat list. Returns the group's id. */
    protected fun openGroupWithBob(): String {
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
        return group
    }

    /** The open chat's title → group info → the row titled [title]; returns the info screen. */
    protected fun tapGroupInfoRow(title: Int): GroupMembersActivity {
        ((chat.requireView() as ViewGroup).getChildAt(0) as ConversationTitleView).titleLayout!!.performClick()
        val info = SignedInApp.launch<GroupMembersActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val infoView = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        val text = info.getString(title)
        find(infoView.requireView()) { it is LinearLayout && it.hasOnClickListeners() && find(it) { t -> t is TextView && t.text.toString() == text } != null }!!.performClick()
        return info
    }

    protected fun lay(list: RecyclerView): RecyclerView = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /** Lays the open chat's list out on a 1000×2000 screen, lets it settle and returns it. */
    protected fun layOut(): RecyclerView = lay(find(chat.requireView()) { it is RecyclerView } as RecyclerView).also { SignedInApp.settle() }

    /** The chat's first link bubble, laid out. */
    protected fun linkBubble(): View = find(layOut()) { it is LinkItem }!!

    /** The user attaches a file from the device's picker; returns what Bob's inbox then holds. */
    protected fun pickAndSend(name: String, data: ByteArray): Map<String, Any> {
        val file = File(home.filesDir, name).apply { writeBytes(data) }
        tapAttachButton(chat.bottomSheet!!, 2)
        val picker = shadowOf(home).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(home, "com.zalrebex.elloapp.provider", file)
        shadowOf(home.contentResolver).registerInputStream(uri, file.inputStream())
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        SignedInApp.settle(60)
        return EngineStandIn.inbox(bob).single { it["kind"] == "message" }
    }

    protected fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}

/** Draws [view] and presses its drawn [icon] as a finger does, through the window (a view's drawn icons are hit-tested, not laid out). */
fun pressDrawn(view: View, icon: Drawable) {
    SignedInApp.settle()
    view.draw(android.graphics.Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + icon.bounds.exactCenterX()
    val y = at[1] + icon.bounds.exactCenterY()
    val now = SystemClock.uptimeMillis()
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0))
    SignedInApp.settle()
}

/** Taps the chat panel's attach icon, then the attach panel's button [button] (0 gallery, 1 camera, 2 file, 3 location, 4 contact). */
fun tapAttachButton(sheet: BottomSheet, button: Int) {
    pressDrawn(sheet, DrawableCache.plusActionDrawable!!)
    val panel = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is ChatGalleryView } as ViewGroup
    (panel.getChildAt(1) as ViewGroup).getChildAt(button).performClick()
    SignedInApp.settle()
}

/** Taps the chat panel's smile button, then the smiles panel's tab drawn with [tab] (DrawableCache's unselected gifs or sticker icon), if given. */
fun tapSmileTab(sheet: BottomSheet, tab: Drawable?) {
    pressDrawn(sheet, DrawableCache.emotionsButtonDrawable)
    if (tab != null) pressDrawn(sheet.chatSmilesView!!.bottomBar, tab)
}
