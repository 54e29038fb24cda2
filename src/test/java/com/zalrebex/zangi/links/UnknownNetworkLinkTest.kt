package com.zalrebex.zangi.links

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A network link whose token the back end does not know: the network's screen says so instead of offering to join. */
@RunWith(RobolectricTestRunner::class)
class UnknownNetworkLinkTest {
    @Test
    fun aNetworkLinkWithAnUnknownTokenShowsTheNetworkError() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        val home = SignedInApp.signUp("link_user")
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("zangi://resolve?networks=nosuch1"))).setup()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        SignedInApp.launch<FragmentActivity>(shadowOf(app).nextStartedActivity)
        // The expected text is read from the app's resources, and the check requires an exact
        // match inside the latest dialog once it shows.
        val error = app.getString(R.string.virtual_network_error)
        SignedInApp.settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == error })
    }
}
