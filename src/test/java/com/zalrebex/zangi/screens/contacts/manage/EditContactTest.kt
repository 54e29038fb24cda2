package com.zalrebex.zangi.screens.contacts.manage

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A contact edited on its form, which opens on its names and numbers: the new name and an added number reach the list and the back end, the first number kept. */
@RunWith(RobolectricTestRunner::class)
class EditContactTest : ManagedContact() {
    @Test
    fun aContactEditedOnItsFormChangesInTheListAndTheBackEnd() {
        addDan()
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
    }

    companion object {
        const val SECOND = "37491000006"
    }
}
