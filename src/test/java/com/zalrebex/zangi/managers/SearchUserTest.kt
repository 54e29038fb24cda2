/*
 * Registers Eve with a nickname on the back end but not on the device, then searches for that
 * nickname from the contacts tab. The test taps the row's add text and checks that Eve's number is
 * saved on the server with her first name. Clearing the query afterwards must show Eve Hall in the
 * normal contact list.
 */
package com.zalrebex.zangi.managers

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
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

/** A user found by nickname on the server is added to the contacts. */
@RunWith(RobolectricTestRunner::class)
class SearchUserTest {

    /**
     * Returns the view and all its descendants, parent before children, so callers can filter by
     * type and text.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun aUserFoundByNicknameIsAddedToTheContacts() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        BackendServer.register("37491000007", "Eve", "Hall")
        BackendServer.setNickname("37491000007", "eve_hall")
        val home = SignedInApp.signUp("ann_lee")
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()

        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("eve_hall", false)
        SignedInApp.settle()
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // The row is found by its localized add label rather than an id; first throws if the
        // search produced no row with that label.
        views(list).filterIsInstance<TextView>().first { it.text == home.getString(R.string.add_text) }.performClick()
        SignedInApp.settle()

        val saved = BackendServer.savedNumbers(EngineStandIn.appAccount())
        assertEquals("Eve", saved["37491000007"]?.get("firstName"))
        (search.actionView as SearchView).setQuery("", false)
        SignedInApp.settle()
        // The list is laid out again after the query changes, since its rows are bound only on
        // layout.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertTrue(views(list).any { it is TextView && it.text.toString() == "Eve Hall" })
    }
}
