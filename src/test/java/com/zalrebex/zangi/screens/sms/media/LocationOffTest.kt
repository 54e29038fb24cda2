/*
 * Checks the attach panel with GPS off. The secure location setting is set so only the network
 * provider is allowed, and a panel button is tapped. The AlertDialog that appears is read first,
 * and every activity started so far is drained and checked for the map picker. Then the dialog's
 * positive button is clicked, and the next started intent must carry the location-settings action.
 */
package com.zalrebex.zangi.screens.sms.media

import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapAttachButton
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sending a place with the device's GPS off: no picker opens; the dialog's turn-on button leads to the location settings. */
@RunWith(RobolectricTestRunner::class)
class LocationOffTest : MediaChat() {
    @Test
    fun withGpsOffTheLocationButtonAsksToTurnItOn() {
        openChatWithBob()
        Settings.Secure.putString(home.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network")
        tapAttachButton(chat.bottomSheet!!, 3)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // generateSequence stops at the first null, so this collects every activity started so
        // far. Draining them here also means the check after the click sees only what the click
        // started.
        val started = generateSequence { shadowOf(home).nextStartedActivity }.toList()
        assertEquals(emptyList<String>(), started.mapNotNull { it.component?.className }.filter { it == MapLocationPicker::class.java.name })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle(1)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }
}
