/*
 * Reuses OutgoingCall.ringingCall to call BOB, lets the engine answer and hangs up with the call
 * screen's button. It reaches the home activity through the context of the static
 * HomeActivity.tabLayout, selects tab 1 and lays out the recents list. It then checks that some
 * TextView shows BOB's last six digits or the name Bob.
 */
package com.zalrebex.zangi.screens.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.recent.ScreenTabRecent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A call made and hung up is written to the call log and shows in the recents tab. */
@RunWith(RobolectricTestRunner::class)
class CallRecentsTest : OutgoingCall() {
    @Test
    fun aCallMadeAndHungUpShowsInTheRecentsTab() {
        val (id, screen) = ringingCall("caller_recents", false)
        EngineStandIn.answer(id)
        SignedInApp.settle()
        screen.findViewById<View>(R.id.view_call_trying_imageButton_hang).performClick()
        SignedInApp.settle()

        // The call screen is a separate activity, so home is taken from the tab layout's context.
        // The cast fails if that context is not a FragmentActivity.
        val home = HomeActivity.tabLayout.context as FragmentActivity
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        val recents = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabRecent>().single()
        val list = views(recents.requireView()).filterIsInstance<RecyclerView>().first()
        // Zero specs are UNSPECIFIED. Laying the list out at 1080×1920 makes it bind its rows
        // before the text is read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val shown = views(list).filterIsInstance<TextView>().map { it.text.toString() }
        // Either match passes; for BOB 37491000222, takeLast(6) is "000222". On failure the
        // message prints every text found.
        assertTrue(shown.toString(), shown.any { it.contains(BOB.takeLast(6)) || it.contains("Bob") })
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
