package com.zalrebex.zangi.addcontact

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** A contact added on the app's own screen is stored, its app number sent to the back end, and listed. */
@RunWith(RobolectricTestRunner::class)
class AddContactTest {

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()

    @Test
    fun aContactAddedFromTheContactsTabReachesTheServerAndTheList() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        BackendServer.register("37491000005", "Daniel", "R")
        val home = SignedInApp.signUp("ann_lee")
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        home.findViewById<View>(R.id.fabButton).performClick()

        val form = SignedInApp.launch<AddContact>(shadowOf(home).nextStartedActivityForResult.intent)
        form.findViewById<EditText>(R.id.add_contact_first_name_id).setText("Dan")
        form.findViewById<EditText>(R.id.add_contact_last_name_id).setText("Reed")
        form.findViewById<View>(R.id.add_contact_add_phone_layout_id).performClick()
        SignedInApp.settle()
        val numbers = form.findViewById<RecyclerView>(R.id.add_contact_numbers_recycler_view)
        numbers.measure(0, 0); numbers.layout(0, 0, 1080, 400)
        numbers.findViewById<EditText>(R.id.number_adapter_contact_number).setText("+37491000005")
        shadowOf(form).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settle()

        val saved = BackendServer.savedNumbers(EngineStandIn.appAccount())
        assertEquals("Dan", saved["37491000005"]?.get("firstName"))
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertTrue(texts(list).contains("Dan Reed"))
    }
}
