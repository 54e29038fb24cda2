/*
 * A sign-up with two numbers already registered on the back end, followed by two contact forms.
 * The first form is opened from the Contacts tab's button, and the second from the dial pad's
 * suggestion row. Both forms are driven like a user through their views and their confirm menu
 * item. Results are checked where they land: the back end's saved numbers and avatar store, the
 * engine's contact list, and the home list. Each step calls SignedInApp.settle so the work the
 * click queued has run before the next view is looked up.
 */
package com.zalrebex.zangi.addcontact

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.media.ShadowDeviceBitmapFactory
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.photo.PhotoSteps
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * A contact added on the app's own screen, with a photo from the gallery, cropped: it is stored, its app number sent to the
 * back end with the 250×250 avatar, and listed. Then a number typed on the dial pad and its "Create new contact" row open
 * the form with that number, and the contact saved from it reaches the back end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceBitmapFactory::class, ShadowDeviceBitmapFactory.RegionDecoder::class])
class AddContactTest {

    /**
     * Collects every TextView's text, depth first and in child order; an EditText counts too, so
     * typed values appear beside labels. A view that is neither a TextView nor a group adds
     * nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()

    /**
     * measure(0, 0) passes an unspecified spec, and the fixed 1080×1920 layout then makes a
     * RecyclerView create its rows, which findViewById and getChildAt need.
     */
    private fun <T : View> laidOut(v: T): T = v.apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    @Test
    fun aContactAddedFromTheContactsTabReachesTheServerAndTheList() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        // Registering these two numbers makes them app users, so saving them as contacts sends
        // them to the back end.
        BackendServer.register("37491000005", "Daniel", "R")
        BackendServer.register("37491000007", "Eve", "S")
        val home = SignedInApp.signUp("ann_lee")
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        home.findViewById<View>(R.id.fabButton).performClick()

        // The Contacts tab's button starts the form for a result; the form is launched from that
        // intent, as Android would.
        val form = SignedInApp.launch<AddContact>(shadowOf(home).nextStartedActivityForResult.intent)
        form.findViewById<EditText>(R.id.add_contact_first_name_id).setText("Dan")
        form.findViewById<EditText>(R.id.add_contact_last_name_id).setText("Reed")
        form.findViewById<View>(R.id.add_contact_avatar_layout).performClick()
        // Option 1 of the photo dialog leads to the gallery; the picked blue photo is then
        // cropped.
        PhotoSteps.chooseInDialog(1)
        PhotoSteps.pickInGallery(form, PhotoSteps.photo(File(form.filesDir, "DCIM/dan.jpg"), Color.BLUE))
        PhotoSteps.crop(form)
        form.findViewById<View>(R.id.add_contact_add_phone_layout_id).performClick()
        SignedInApp.settle()
        // The numbers list gets its first row only after the add click has settled, so it is laid
        // out here before the row's field is found.
        val numbers = laidOut(form.findViewById<RecyclerView>(R.id.add_contact_numbers_recycler_view))
        numbers.findViewById<EditText>(R.id.number_adapter_contact_number).setText("+37491000005")
        // an email row: the typed address stays in it when another row is added (no email is stored for the app's own contacts)
        form.findViewById<View>(R.id.add_contact_add_email_layout_id).performClick()
        SignedInApp.settle()
        val emails = laidOut(form.findViewById<RecyclerView>(R.id.add_contact_email_recycler_view))
        ((emails.getChildAt(0) as ViewGroup).getChildAt(2) as EditText).setText("dan@reed.example")
        form.findViewById<View>(R.id.add_contact_add_email_layout_id).performClick()
        SignedInApp.settle()
        // Each row shows its label and its address, so two rows give four texts: the first keeps
        // the typed address and the new one is empty.
        assertEquals(listOf("Home", "dan@reed.example", "Home", ""), texts(laidOut(emails)))
        shadowOf(form).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settle()

        // The number was typed with a plus, but it is looked up here without it.
        val saved = BackendServer.savedNumbers(EngineStandIn.appAccount())
        assertEquals("Dan", saved["37491000005"]?.get("firstName"))
        val list = laidOut(home.findViewById<RecyclerView>(R.id.rv_contacts))
        assertTrue(texts(list).contains("Dan Reed"))
        // single fails unless exactly one contact is named "Dan Reed"; its identifire is the
        // folder of its avatar in the store.
        val id = ZangiEngine.getInstance().contactService.getContactList().single { it.getName() == "Dan Reed" }.identifire
        // The avatar uploads on the app's own threads, so this polls for up to 40 seconds until
        // the file is stored.
        SignedInApp.settleUntil { BackendServer.storedFile("ellocontactavatar", "$id/image.png") != null }
        val avatar = BackendServer.storedFile("ellocontactavatar", "$id/image.png")!!
        // The stored avatar must decode to 250×250 whatever the picked photo's size.
        assertEquals(250 to 250, BitmapFactory.decodeByteArray(avatar, 0, avatar.size).let { it.width to it.height })

        // the dial pad: a typed number, then its "Create new contact" row
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        home.findViewById<View>(R.id.fabButton).performClick()
        // On tab 1 the same button starts the dial pad, not for a result.
        val pad = SignedInApp.launch<ScreenDialerActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        pad.findViewById<EditText>(R.id.screen_tab_dialer_editText_number).setText("+37491000007")
        // Settling lets the typed number refresh the suggestions before they are laid out.
        SignedInApp.settle()
        val suggestions = laidOut(pad.findViewById<RecyclerView>(R.id.recycler_contacts))
        (0 until suggestions.childCount).map { suggestions.getChildAt(it) }.single { texts(it).contains(pad.getString(R.string.create_new_contact)) }.performClick()
        // The "Create new contact" row starts a new form whose numbers list already holds the
        // typed number.
        val newForm = SignedInApp.launch<AddContact>(shadowOf(pad).nextStartedActivity)
        SignedInApp.settle()
        val typed = laidOut(newForm.findViewById<RecyclerView>(R.id.add_contact_numbers_recycler_view))
        assertEquals("+37491000007", typed.findViewById<EditText>(R.id.number_adapter_contact_number).text.toString())
        newForm.findViewById<EditText>(R.id.add_contact_first_name_id).setText("Eve")
        shadowOf(newForm).clickMenuItem(R.id.confirm_contact)
        // The save reaches the back end on the app's threads, so the test waits for it before
        // asserting.
        SignedInApp.settleUntil { BackendServer.savedNumbers(EngineStandIn.appAccount())["37491000007"] != null }
        assertEquals("Eve", BackendServer.savedNumbers(EngineStandIn.appAccount())["37491000007"]?.get("firstName"))
    }
}
