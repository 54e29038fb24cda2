package com.zalrebex.zangi.screens.contacts.manage

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.managers.ContactsManagerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A contact edited on its form, which opens on its names and numbers: the new name and an added number reach the list and the back end, the first number kept; a number taken off leaves them. */
@RunWith(RobolectricTestRunner::class)
class EditContactTest : ManagedContact() {
    @Test
    fun aContactEditedOnItsFormChangesInTheListAndTheBackEnd() {
        addDan()
        BackendServer.register(SECOND, "Sam", "Reed")
        val form = editForm("Dan Reed")
        val first = form.findViewById<EditText>(R.id.add_contact_first_name_id)
        assertEquals("Dan", first.text.toString())
        first.setText("Daniel")
        form.findViewById<View>(R.id.add_contact_add_phone_layout_id).performClick()
        SignedInApp.settle()
        val numbers = form.findViewById<RecyclerView>(R.id.add_contact_numbers_recycler_view)
        numbers.measure(0, 0); numbers.layout(0, 0, 1080, 800)
        val rows = views(numbers).filterIsInstance<EditText>().filter { it.id == R.id.number_adapter_contact_number }
        assertEquals("37491000005", rows.first().text.toString().filter { it.isDigit() })
        rows.last().setText("+$SECOND")
        shadowOf(form).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settleUntil { BackendServer.savedNumbers(EngineStandIn.appAccount())[SECOND]?.get("firstName") == "Daniel" }

        assertTrue(form.isFinishing)
        assertEquals("Daniel", BackendServer.savedNumbers(EngineStandIn.appAccount())[DAN]?.get("firstName"))
        assertEquals("Daniel", BackendServer.savedNumbers(EngineStandIn.appAccount())[SECOND]?.get("firstName"))
        assertTrue(listed().toString(), listed().contains("Daniel Reed"))

        // a number taken off the form leaves the contact and the back end; the other stays
        val again = editForm("Daniel Reed")
        val list = again.findViewById<RecyclerView>(R.id.add_contact_numbers_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 800)
        val second = views(list).first { row -> row.parent == list && views(row).any { it is EditText && it.text.filter { c -> c.isDigit() }.toString() == SECOND } }
        views(second).first { it.id == R.id.number_adapter_delete_button }.performClick()
        list.measure(0, 0); list.layout(0, 0, 1080, 800)
        // the kept number is checked with the back end again before the save counts it
        SignedInApp.settleUntil { views(list).none { it.id == R.id.lottie_progress_bar_id && it.visibility == View.VISIBLE } }
        shadowOf(again).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settleUntil { again.isFinishing }
        assertEquals(setOf(DAN), BackendServer.savedNumbers(EngineStandIn.appAccount()).keys)
        assertEquals(listOf(DAN), ContactsManagerHelper.getCurrentContact()!!.contactNumbers.map { it.fullNumber })
    }

    companion object {
        const val SECOND = "37491000006"
    }
}
