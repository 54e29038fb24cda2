package com.zalrebex.zangi.screens.contacts

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Test helper: the device's contacts as the app shows them. */
object ContactSteps {
    const val CARL = "37455000333"

    /** Contacts tab → the row named [name]: returns the contact's info screen. */
    fun openInfo(home: FragmentActivity, name: String): FragmentActivity {
        row(home, name).performClick()
        return SignedInApp.launch(shadowOf(home).nextStartedActivity)
    }

    /** Contacts tab, laid out on a 1000×2000 screen: returns the row named [name]. */
    fun row(home: FragmentActivity, name: String): View {
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row -> find(row) { it is TextView && it.text == name } != null }
    }

    /** Signs up as [nickname] with Carl Reed, an app user, among the device's contacts, and waits until the app knows him as one. */
    fun signUpWithCarl(nickname: String): FragmentActivity {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Carl Reed", "+$CARL")
        BackendServer.register(CARL, "Carl", "Reed")
        EngineStandIn.signIn(CARL)
        val home = SignedInApp.signUp(nickname)
        SignedInApp.settleUntil { ZangiEngine.getInstance().zangiContactService.getZangiContacts().isNotEmpty() }
        return home
    }
}
