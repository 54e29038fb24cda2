/*
 * Tests sending a place and opening a received one in a single chat. Fine-location permission, the
 * location service, the GPS provider and the secure setting are all switched on before the attach
 * tap, so the picker activity starts. A simulated GPS fix is sent with the picker's button and
 * read back from the contact's engine inbox. The contact's reply is then found in the laid-out
 * list and tapped, and the geo intent the map screen starts is checked.
 */
package com.zalrebex.zangi.screens.sms.media

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapAttachButton
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.LocationItem
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.ScreenMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The attach panel's location sends where the device is; a place from the contact, tapped, opens in the device's map app. */
@RunWith(RobolectricTestRunner::class)
class LocationTest : MediaChat() {
    @Test
    fun theDevicesPlaceIsSentAndAReceivedPlaceOpensInTheMapApp() {
        openChatWithBob()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = home.getSystemService(LocationManager::class.java)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Settings.Secure.putString(home.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps")

        tapAttachButton(chat.bottomSheet!!, 3)
        val picker = SignedInApp.launch<MapLocationPicker>(shadowOf(home).nextStartedActivity)
        // The fix carries the current time, with latitude 40.18 and longitude 44.51; these
        // reappear in the sent message body.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.18; longitude = 44.51; time = System.currentTimeMillis() })
        SignedInApp.settle()
        (find(picker.window.decorView) { it is Button } as Button).performClick()
        SignedInApp.settle()
        // single throws unless the inbox holds exactly one entry of kind message, so a duplicate
        // send also fails here.
        val sent = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        // The body joins latitude and longitude with an asterisk, so 40.18 and 44.51 give
        // 40.18*44.51.
        assertEquals("LOCATION" to "40.18*44.51", sent["msgType"] to sent["msgInfo"])

        EngineStandIn.sendLocation(bob, EngineStandIn.appAccount(), 55.75, 37.625)
        SignedInApp.settle()
        val list = find(chat.requireView()) { it is RecyclerView } as RecyclerView
        // Robolectric does not lay views out on its own. Measuring and laying out at 1000×2000
        // makes the RecyclerView create its child rows so they can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // last() picks the newest place row, the received one, because the place sent earlier is
        // also a LocationItem.
        val place = list.let { l -> (0 until l.childCount).mapNotNull { find(l.getChildAt(it)) { v -> v is LocationItem } }.last() }
        find(place) { it is ImageView && it.hasOnClickListeners() }!!.performClick()
        val map = SignedInApp.launch<ScreenMap>(shadowOf(home).nextStartedActivity)
        val geo = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, geo.action)
        // Both coordinates carry six decimals, so 55.75 becomes 55.750000 and 37.625 becomes
        // 37.625000, once as the geo point and once as the query.
        assertEquals("geo:55.750000,37.625000?q=55.750000,37.625000", geo.dataString)
    }
}
