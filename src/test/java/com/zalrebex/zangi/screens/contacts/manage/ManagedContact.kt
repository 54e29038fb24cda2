/*
 * Base for contact-management tests. addDan resets the engine, starts the backend, registers DAN,
 * signs up, opens tab 2 and saves Dan Reed through the AddContact form, and it sets home. listed
 * lays out the contacts list and reads its texts. editForm uses that layout to find and tap a row,
 * then goes from the info screen to the edit form. addDan must run before the other helpers,
 * because they read home.
 */
package com.zalrebex.zangi.screens.contacts.manage

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Ann adds Dan Reed (+37491000005, an app user) on the app's own form; a test then opens him again from the contacts tab. */
abstract class ManagedContact {
    protected lateinit var home: FragmentActivity

    protected fun addDan() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        // The number is registered on the backend before sign-up, so the contact saved below
        // matches an existing account.
        BackendServer.register(DAN, "Daniel", "R")
        home = SignedInApp.signUp("ann_lee")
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
        // A RecyclerView creates no rows until it is measured and laid out, so this binds the
        // number row whose field is filled next.
        numbers.measure(0, 0); numbers.layout(0, 0, 1080, 400)
        // The field gets DAN with a leading plus, for example +37491000005.
        numbers.findViewById<EditText>(R.id.number_adapter_contact_number).setText("+$DAN")
        shadowOf(form).clickMenuItem(R.id.confirm_contact)
        SignedInApp.settle()
    }

    /** The contacts tab's rows' texts. */
    protected fun listed(): List<String> {
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        // Exact specs give the list a fixed 1000×2000 px size, so it binds only the rows that fit,
        // and contacts below that height are not in the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return texts(list)
    }

    /** Taps [name] in the contacts tab, then the info screen's edit button: returns the form it opens. */
    protected fun editForm(name: String): AddContact {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        // It is called for its layout side effect, so the children exist before a row is picked.
        // first throws if no row contains name.
        listed()
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> texts(row).contains(name) }.performClick()
        val info = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        views(info.window.decorView).first { it is TextView && it.text == info.getString(R.string.edit_contact) }.performClick()
        val form = SignedInApp.launch<AddContact>(shadowOf(info).nextStartedActivity)
        SignedInApp.settle()
        return form
    }

    protected fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    protected fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    companion object {
        const val DAN = "37491000005"
    }
}
