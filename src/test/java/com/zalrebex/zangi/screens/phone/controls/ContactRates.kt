package com.zalrebex.zangi.screens.phone.controls

import android.Manifest
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.contacts.ContactSteps
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Carl Hill, a device contact who is not a user; the back end prices calls to Armenia (+374). */
abstract class ContactRates {

    protected val app = RuntimeEnvironment.getApplication()

    /** Signs up with Carl at [number] among the contacts, opens his info from the contacts tab and taps his number's rates; returns the info screen. */
    protected fun tapRates(nickname: String, number: String): FragmentActivity {
        EngineStandIn.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        BackendServer.ensureStarted()
        BackendServer.setRate("AM", "374", "Armenia", 0.0512, 0.03)
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Carl Hill", number)
        val home = SignedInApp.signUp(nickname)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val info = ContactSteps.openInfo(home, "Carl Hill")
        find(info.window.decorView) { it is TextView && it.text == info.getString(R.string.rates_title) }!!.performClick()
        return info
    }
}
