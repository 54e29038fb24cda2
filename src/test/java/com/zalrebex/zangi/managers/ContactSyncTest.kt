/*
 * Seeds two device contacts, only one of which is registered on the back end, then signs up and
 * opens the contacts tab. It checks that the sync uploads both contacts and that the app-users
 * filter lists only the registered one, Bob Stone.
 */
package com.zalrebex.zangi.managers

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device's contacts are synced with the back end, which tells which of them use the app. */
@RunWith(RobolectricTestRunner::class)
class ContactSyncTest {

    /**
     * Collects the text of every TextView in the tree, depth first, so a row's name is found
     * however deeply the layout nests it.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()

    @Test
    fun deviceContactsAreStoredOnTheServerAndAppUsersShowInTheContactsTab() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Bob Stone", "+37491000001")
        DeviceContactsProvider.add("Cat Moss", "+37491000002")
        BackendServer.register("37491000001", "Bob", "Stone")

        val home = SignedInApp.signUp("ann_lee")
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()

        val stored = BackendServer.contacts(EngineStandIn.appAccount())
        // The expected order, Bob then Cat, is the order in which the contacts were added to the
        // device.
        assertEquals(listOf("Bob", "Cat"), stored.map { it["firstName"] })

        shadowOf(home).clickMenuItem(R.id.zangi_all)
        SignedInApp.settle()
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 1080 by 1920 to bind its visible rows before they are read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val shown = texts(list)
        assertTrue(shown.contains("Bob Stone"))
        assertFalse(shown.contains("Cat Moss"))
    }
}
