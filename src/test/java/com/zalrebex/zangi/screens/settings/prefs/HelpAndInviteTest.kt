/*
 * Taps four More-tab rows in one signed-up session and checks what each one starts. The invite row
 * starts a chooser wrapping a send intent, and the about row starts a slide activity whose pager
 * advances. The FAQ row starts a view intent, and the how-to row starts a list that holds a known
 * answer. Each intent is popped from the home activity's shadow right after its tap, so the taps
 * must keep this order with nothing else started between them.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.WhyZangiFragmentActivity
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.utils.ui.WhyZangiFragmentActivityUI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** More tab: invite friends shares the invitation; about shows its slides; FAQ opens its page; how-to lists its answers. */
@RunWith(RobolectricTestRunner::class)
class HelpAndInviteTest {

    @Test
    fun inviteAboutFaqAndHowToOpenWhatTheyName() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_help")

        MoreTabRows.tap(home, R.string.title_invite_to_zangi)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val invitation = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, invitation.action)
        // The share text must equal the deep-link invitation string formatted with an empty
        // argument, so nothing is substituted into it.
        assertEquals(home.getString(R.string.invitation_from_deep_link_2, ""), invitation.getStringExtra(Intent.EXTRA_TEXT))

        MoreTabRows.tap(home, R.string.why_zangi_title)
        val about = SignedInApp.launch<WhyZangiFragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val slides = find(about.window.decorView) { it is WhyZangiFragmentActivityUI } as WhyZangiFragmentActivityUI
        slides.nextBtn!!.performClick()
        SignedInApp.settle()
        // A single tap on next moves the pager from slide 0 to slide 1, and previewBtn must then
        // be visible.
        assertEquals(1, slides.viewPager!!.currentItem)
        assertEquals(View.VISIBLE, slides.previewBtn!!.visibility)

        MoreTabRows.tap(home, R.string.faq_title)
        val faq = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, faq.action)
        // The expected address is the URL ZangiWrapper returns for the APPLICATION_LINK endpoint's
        // ordinal with "/faq" appended.
        assertEquals(ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal) + "/faq", faq.dataString)

        MoreTabRows.tap(home, R.string.how_to_use_zangi_text)
        val howTo = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val answers = find(howTo.window.decorView) { it is RecyclerView } as RecyclerView
        // The list is measured and laid out at 1000 by 2000 pixels by hand, because a RecyclerView
        // has no child rows for find to search until a layout pass binds them.
        answers.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        answers.layout(0, 0, 1000, 2000)
        assertNotNull(find(answers) { it is TextView && it.text == howTo.getString(R.string.what_is_your_zangi_number_text) })
    }
}
