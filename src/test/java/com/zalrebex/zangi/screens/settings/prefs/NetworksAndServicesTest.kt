/*
 * Opens two deep links as if from outside the app, each one through the entry activity, then home,
 * then the screen home starts for it. The dialog each link shows is confirmed. The network is
 * left, then joined again by typing its token and pressing done. The service is picked from its
 * list and left from its details screen. Started intents come from the application's shadow, which
 * queues starts from every activity, so the helpers must drain or pop them in a fixed order.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.utils.SimpleTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Links to a virtual network and to a service: each is confirmed and joined, the network then left and joined again by its token, the service left from its details. */
@RunWith(RobolectricTestRunner::class)
class NetworksAndServicesTest {

    /**
     * This is a getter, so each use reads the current application's shadow instead of one captured
     * when the test object was built.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Drains the whole queue of started intents and keeps the last one aimed at the given class,
     * discarding every other intent. If none matches, last throws NoSuchElementException.
     */
    private fun started(activity: Class<*>): Intent =
        generateSequence { app.nextStartedActivity }.last { it.component?.className == activity.name }

    /** The link opened from outside the app: the entry activity, home, then the screen home opens for it. */
    private fun openLink(link: String): FragmentActivity {
        // The view intent is pinned to MainActivity by class name, so the link goes straight to
        // the entry activity without being resolved.
        SignedInApp.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name))
        SignedInApp.settle()
        // The helper skips any other intents the entry activity queued and launches the last one
        // meant for home.
        SignedInApp.launch<HomeActivity>(started(HomeActivity::class.java))
        SignedInApp.settle()
        return opened()
    }

    private fun opened(): FragmentActivity {
        // Pops the next queued intent as it comes, so call this only right after the step that
        // starts the wanted screen.
        val screen = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        return screen
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
    }

    @Test
    fun aNetworkAndAServiceAreJoinedByLinkAndLeft() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_nets")
        // Registers on the back end the network named by the link token below and a service titled
        // "Help Desk", so both links can resolve.
        BackendServer.createNetwork("acme2024", "acme", "Acme Net", "Acme")
        BackendServer.createService("desk77", "svc-1", "Help Desk")

        val network = openLink("zangi://resolve?networks=acme2024")
        confirm()
        val title = network.findViewById<TextView>(R.id.virtual_network_title)
        assertEquals("Acme Net", title.text.toString())
        // The leave row is visible only after the confirm, which shows the network was joined.
        assertEquals(View.VISIBLE, network.findViewById<View>(R.id.leave_virtual_network_layout).visibility)

        network.findViewById<View>(R.id.leave_virtual_network_layout).performClick()
        confirm()
        val token = network.findViewById<EditText>(R.id.network_edit_text)
        // Leaving shows the token field, which gives the way to join again.
        assertEquals(View.VISIBLE, token.visibility)
        token.setText("acme2024")
        shadowOf(network).clickMenuItem(R.id.done_button)
        SignedInApp.settle()
        // Once the token is typed and done is pressed, the field hides and the title comes back,
        // which shows the network was rejoined.
        assertEquals(View.GONE, token.visibility)
        assertEquals("Acme Net", title.text.toString())

        val services = openLink("zangi://resolve?services=desk77")
        confirm()
        val list = find(services.window.decorView) { it is RecyclerView } as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        // The list is laid out by hand so its rows exist as child views for find.
        list.layout(0, 0, 1000, 2000)
        (find(list) { it is SimpleTextView && it.text == "Help Desk" }!!.parent as View).performClick()
        // The tap above goes to the text view's parent row, and this line launches the details
        // screen that row starts.
        val details = opened()
        find(details.window.decorView) { it is TextView && it.text == details.getString(R.string.leave_service_dialog_tiltle) }!!.performClick()
        confirm()
        // After the leave is confirmed, the latest dialog's message must be the disconnect text
        // formatted with the service title.
        assertEquals(details.getString(R.string.diconnect_service_dialog_descc, "Help Desk"), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
