package com.zalrebex.zangi.screens.recent

import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Tapping a recent's row opens the caller's contact info. */
@RunWith(RobolectricTestRunner::class)
class RecentContactInfoTest : Recents() {
    @Test
    fun aRecentsRowOpensTheCallersContactInfo() {
        missedCallsFrom(BOB)
        row("Bob Stone").performClick()
        val info = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val shown = texts(info.window.decorView)
        assertTrue(shown.toString(), shown.contains("Bob Stone") && shown.any { it.replace(" ", "").contains(BOB.takeLast(6)) })
    }
}
