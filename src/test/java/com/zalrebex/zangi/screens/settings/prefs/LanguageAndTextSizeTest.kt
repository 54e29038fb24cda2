/*
 * Picks a larger text size from the More tab and expects home to be replaced by a new activity
 * with larger rows. Then it picks a language in the chooser and expects home to restart in that
 * locale. After the size change, the test fetches the rebuilt home through
 * HomeActivity.getInstance(). Later taps go to that instance and not to the replaced first home.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** More tab: the text size picked there rebuilds the screen with larger rows; a language picked there restarts home in it. */
@RunWith(RobolectricTestRunner::class)
class LanguageAndTextSizeTest {

    @Test
    fun aLargerTextSizeAndAnotherLanguageApplyToTheRebuiltScreens() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_lang")
        val title = home.getString(R.string.chat_settings)
        // This is the row's text size before any scale is chosen, the baseline for the check after
        // the new size.
        assertEquals(17, MoreTabRows.row(home, title).itemText!!.textSize)

        MoreTabRows.tap(home, R.string.font_scale_size_alert_title)
        val sizes = ShadowDialog.getLatestDialog() as AlertDialog
        // The label check pins index 3 to the 130% entry, so the click below picks that size and
        // not a neighbour.
        assertEquals("130%", sizes.listView.adapter.getItem(3))
        shadowOf(sizes.listView).performItemClick(3)
        SignedInApp.settle()
        val rebuilt = HomeActivity.getInstance()
        // The size change recreates home, which makes the old reference stale, so a different
        // instance must now be current.
        assertNotSame(home, rebuilt)
        assertEquals(22, MoreTabRows.row(rebuilt, title).itemText!!.textSize)

        MoreTabRows.tap(rebuilt, R.string.zangi_language)
        val chooser = SignedInApp.launch<FragmentActivity>(shadowOf(rebuilt).nextStartedActivity)
        SignedInApp.settle()
        val languages = find(chooser.window.decorView) { it is RecyclerView } as RecyclerView
        languages.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        languages.layout(0, 0, 1000, 2000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        find(languages) { it is TextView && it.text == "Русский" }!!.performClick()
        val restart = shadowOf(chooser).nextStartedActivity
        // The restart intent must carry FLAG_ACTIVITY_CLEAR_TASK, so home is launched anew from it
        // rather than resumed.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val russian = SignedInApp.launch<HomeActivity>(restart)
        SignedInApp.settle()
        // The first locale of the restarted home's configuration must have the language code "ru".
        assertEquals("ru", russian.resources.configuration.locales[0].language)
    }
}
