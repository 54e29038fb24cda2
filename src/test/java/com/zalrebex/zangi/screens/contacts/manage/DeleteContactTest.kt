/*
 * Deletes a saved contact through its edit form. addDan first saves the contact, and the test
 * checks that the backend holds the number. The form's delete layout is tapped and the alert is
 * confirmed, then the test waits for the form to finish. Afterwards the number must be gone from
 * the backend's saved numbers and the name gone from the listed contacts.
 */
package com.zalrebex.zangi.screens.contacts.manage

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A contact deleted from its edit form leaves the contacts list and the back end. */
@RunWith(RobolectricTestRunner::class)
class DeleteContactTest : ManagedContact() {
    @Test
    fun aContactDeletedFromItsFormLeavesTheListAndTheBackEnd() {
        addDan()
        // Checking the number is present first means the later absence proves a deletion, not a
        // save that never happened.
        assertTrue(BackendServer.savedNumbers(EngineStandIn.appAccount()).containsKey(DAN))
        val form = editForm("Dan Reed")
        form.findViewById<android.view.View>(R.id.delete_contact_layout_id).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The form finishing marks the end of the delete, so the checks run only after it.
        SignedInApp.settleUntil { form.isFinishing }

        assertTrue(form.isFinishing)
        assertFalse(BackendServer.savedNumbers(EngineStandIn.appAccount()).containsKey(DAN))
        // The listed names are passed as the message, so a failure shows what the list still
        // contained.
        assertFalse(listed().toString(), listed().contains("Dan Reed"))
    }
}
