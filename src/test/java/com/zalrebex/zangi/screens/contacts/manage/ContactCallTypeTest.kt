/*
 * Checks each option of the call-type sheet that opens from a contact row in the dialer. The test
 * grants audio and camera permissions, selects the home tab at index 1, taps the floating button
 * and launches the dialer that it starts. Typing a partial number filters the dialer's contacts
 * down to Bob's row, and a tap on that row opens the sheet. The first two options must each place
 * a call of the matching media to BOB; Bob declines each call so its screen finishes. The third
 * option must open a conversation whose jid is BOB.
 */
package com.zalrebex.zangi.screens.contacts.manage

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Bob's row in the dialer's contact list offers a call, a video call and a chat; each choice starts what it names. */
@RunWith(RobolectricTestRunner::class)
class ContactCallTypeTest {
    /**
     * The application is shared by every shadow lookup below, so each started intent is read from
     * the same queue.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set during the test and read by bobsRow and choose, so it must be assigned before those are
     * called.
     */
    private lateinit var dialer: FragmentActivity

    @Test
    fun eachChoiceOfTheContactsSheetStartsWhatItNames() {
        // Gives every media source a 200 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare any sound played during the calls.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val home = SignedInApp.signUpWithBob()
        // Both permissions are granted up front, so neither the audio nor the video option stops
        // to request them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        // The floating button only starts the dialer; the intent has to be launched by hand to get
        // an activity instance.
        home.findViewById<View>(R.id.fabButton).performClick()
        dialer = SignedInApp.launch(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        // A prefix of BOB; the dialer filters its contact list by the typed digits, leaving a row
        // that can be found by name.
        dialer.findViewById<EditText>(R.id.screen_tab_dialer_editText_number).setText("3749100")
        SignedInApp.settle()
        // This first tap precedes the per-option taps in choose, which each re-tap the row to open
        // the sheet again.
        bobsRow().performClick()
        SignedInApp.settle()

        // The options run in list order: index 0 gives an audio call, index 1 a video call, and
        // index 2, chosen without call(), opens the chat.
        assertEquals("audio", call(0))
        assertEquals("video", call(1))
        choose(2)
        // The chat option starts its own intent, which is launched as an EmptyActivity hosting the
        // conversation fragment.
        val host = SignedInApp.launch<EmptyActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        val chat = host.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().single()
        // The conversation must be keyed by BOB's jid, not by the partial number typed in the
        // field.
        assertEquals(BOB, chat.conversation2!!.conversationJid)
    }

    private fun bobsRow(): View {
        val list = dialer.findViewById<RecyclerView>(R.id.recycler_contacts)
        // Exact 1080×1920 measure and layout make the RecyclerView bind its visible rows so they
        // can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row -> texts(row).contains("Bob Stone") }
    }

    /** A tap on Bob's row, whose number the field shows, opens the sheet; its [position] is chosen. */
    private fun choose(position: Int) {
        // Moves the clock a second forward before each tap, so repeated taps on the row are spaced
        // apart in time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        bobsRow().performClick()
        SignedInApp.settle()
        val sheet = dialer.supportFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().single()
        val options = sheet.requireView().findViewById<ListView>(R.id.call_type_list)
        // performItemClick needs a row view, so one is built from the adapter at the same position
        // and passed with the position as its id.
        options.performItemClick(options.adapter.getView(position, null, options), position, position.toLong())
        SignedInApp.settle()
    }

    /** Chooses [position], follows the call screen it starts, and returns the media of the call ringing at Bob; Bob declines. */
    private fun call(position: Int): String? {
        // The call placed last before the tap, so the wait below can tell the new call apart from
        // earlier ones.
        val before = EngineStandIn.lastCallTo(BOB)
        choose(position)
        // setup() runs create, start and resume on the calling screen built from the started
        // intent.
        val screen = Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Waits for a call different from the earlier one to reach the ringing state at BOB.
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB).let { it != before && EngineStandIn.callState(it) == "ringing" } }
        val id = EngineStandIn.lastCallTo(BOB)
        assertEquals("ringing", EngineStandIn.callState(id))
        // Declining from Bob's side ends the call, which should finish the calling screen.
        EngineStandIn.decline(id)
        SignedInApp.settleUntil { screen.get().isFinishing }
        // Finishes the remaining lifecycle steps, so the screen is fully destroyed before the next
        // option is tried.
        screen.pause().stop().destroy()
        return EngineStandIn.callMedia(id)
    }

    /**
     * Collects the text of every TextView under a view, depth first; a row matches when any of
     * them equals the name.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    companion object {
        const val BOB = "37491000001"
    }
}
