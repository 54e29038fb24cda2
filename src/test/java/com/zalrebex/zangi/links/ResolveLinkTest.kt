package com.zalrebex.zangi.links

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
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

/** zangi://resolve links open the virtual network's and the service's screens, which look up the token on the back end. */
@RunWith(RobolectricTestRunner::class)
class ResolveLinkTest {
    @Test
    fun networkAndServiceLinksOpenTheirScreensWithTheToken() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        // Both tokens are seeded on the back end before the links are opened, so the lookups the
        // links trigger can find them.
        BackendServer.createNetwork("net4242", "acme", "Acme Net", "Acme")
        BackendServer.createService("svc4242", "77", "Acme Help")
        val home = SignedInApp.signUp("link_user")

        openLink(home, "zangi://resolve?networks=net4242", "Acme Net")
        assertNotNull(shownText("Acme Net"))
        openLink(home, "zangi://resolve?services=svc4242", "Acme Help")
        assertNotNull(shownText("Acme Help"))
    }

    /** Android starts MainActivity for the link; the running home screen gets the intent MainActivity sends it; waits for [label]. */
    private fun openLink(home: FragmentActivity, link: String, label: String) {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // Each nextStartedActivity call takes the next queued intent, so this one is
        // MainActivity's and the one two lines down is what home starts.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        SignedInApp.launch<FragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settleUntil { shownText(label) != null }
    }

    /**
     * Returns the most recently shown dialog that is still showing and holds a TextView containing
     * part, or null; settleUntil polls it until it is non-null.
     */
    private fun shownText(part: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        dialog.isShowing && find(dialog.window!!.decorView) { it is TextView && it.text.contains(part) } != null
    }
}
