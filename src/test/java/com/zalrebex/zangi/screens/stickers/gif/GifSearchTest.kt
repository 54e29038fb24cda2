package com.zalrebex.zangi.screens.stickers.gif

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.filetransfer.tapSmileTab
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A GIF found by the GIF search (a service on this machine, the app's GIPHY_BASE_URL setting) is sent to Bob. */
@RunWith(RobolectricTestRunner::class)
class GifSearchTest {
    @Test
    fun aGifFoundBySearchIsSentToTheChat() {
        val home = SignedInApp.signUpWithBob()
        ZangiEngine.getInstance().configurationService.putString("GIPHY_BASE_URL", "http://127.0.0.1:" + BackendServer.port() + "/gifs", true)
        BackendServer.addGif("cat1", "happy cat", ONE_PIXEL_GIF, 1, 1)
        ZangiConversationManager.openChat("37491000001", null, home)
        SignedInApp.settle()
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last().bottomSheet!!
        tapSmileTab(sheet, DrawableCache.unselectedGifsDrawable)
        sheet.messageInput!!.performClick()
        sheet.messageInput!!.setText("cat")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        // the results list joins the layout once the search has answered
        SignedInApp.settleUntil { find(sheet.gifsLinearLayout) { it is RecyclerView } != null }
        val results = find(sheet.gifsLinearLayout) { it is RecyclerView } as RecyclerView
        fun gifImage(): View? {
            results.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            results.layout(0, 0, 1000, 300)
            val row = results.getChildAt(0) as? ViewGroup ?: return null
            val views = (0 until row.childCount).map { row.getChildAt(it) }
            // the gif is ready once its loading wheel is gone
            if (views.any { it is LottieAnimationView && it.visibility == View.VISIBLE }) return null
            return views.filterIsInstance<ImageView>().firstOrNull { it !is LottieAnimationView && it.visibility == View.VISIBLE && it.hasOnClickListeners() }
        }
        SignedInApp.settleUntil { gifImage() != null }
        gifImage()!!.performClick()

        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["kind"] == "message" } }
        val sent = EngineStandIn.inbox("37491000001").filter { it["kind"] == "message" }
        assertTrue(sent.toString(), sent.single().toString().contains("cat1"))
    }

    companion object {
        /** A GIF of one white pixel. */
        val ONE_PIXEL_GIF = byteArrayOf(
            0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, 0x80.toByte(), 0x00, 0x00, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0x00, 0x00, 0x00, 0x21, 0xF9.toByte(), 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00, 0x3B
        )
    }
}
