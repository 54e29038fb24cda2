/*
 * Helpers for dial pad tests. openDialPad signs up with Bob among the contacts, grants audio and
 * phone permissions, selects tab 1, clicks fabButton and launches ScreenDialerActivity from home's
 * next start. type presses keys for a number, dialAndChoose taps dialler_button and picks a row of
 * the CallTypeBottomSheet it opens, and texts and laidOut help those steps reach views that are
 * not drawn under Robolectric.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The dial pad as home's button opens it on the calls tab, and its keys. */
abstract class DialPad {

    /** Signs Ann up with Bob among her contacts and opens the dial pad from home. */
    protected fun openDialPad(): ScreenDialerActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val home = SignedInApp.signUpWithBob()
        // CALL_PHONE is granted along with RECORD_AUDIO so both are already held when a test
        // dials.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE)
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        home.findViewById<View>(R.id.fabButton).performClick()
        val pad = SignedInApp.launch<ScreenDialerActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        return pad
    }

    /**
     * Each digit clicks its key and '+' long-presses zero; for "+374" that is a long press on
     * button0, then clicks on 3, 7 and 4. Any other character makes getValue throw
     * NoSuchElementException.
     */
    protected fun type(pad: FragmentActivity, number: String) {
        val keys = mapOf('0' to R.id.button0, '1' to R.id.button1, '2' to R.id.button2, '3' to R.id.button3, '4' to R.id.button4,
            '5' to R.id.button5, '6' to R.id.button6, '7' to R.id.button7, '8' to R.id.button8, '9' to R.id.button9)
        for (c in number) {
            if (c == '+') pad.findViewById<View>(R.id.button0).performLongClick() else pad.findViewById<View>(keys.getValue(c)).performClick()
        }
        // The app settles once, after the last key, not after each key.
        SignedInApp.settle()
    }

    /** Taps the green button and picks the [index]th choice of the sheet it opens. */
    protected fun dialAndChoose(pad: FragmentActivity, index: Int) {
        pad.findViewById<View>(R.id.dialler_button).performClick()
        SignedInApp.settle()
        val sheet = pad.supportFragmentManager.fragments.filterIsInstance<CallTypeBottomSheet>().first()
        val list = sheet.requireView().findViewById<ListView>(R.id.call_type_list)
        // An unlaid ListView has no children, so getChildAt would return null; laying it out first
        // creates the rows that the click needs.
        laidOut(list)
        list.performItemClick(list.getChildAt(index), index, 0)
        SignedInApp.settle()
    }

    /**
     * Collects text depth-first, a view's own text before its children's; a layout holding
     * TextViews "a" and "b" gives ["a", "b"], and a view that is neither gives an empty list.
     */
    protected fun texts(v: View): List<String> =
        listOfNotNull((v as? TextView)?.text?.toString()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    protected fun <T : ViewGroup> laidOut(v: T): T = v.apply {
        // Both dimensions are EXACTLY, so the view measures to 1000 by 2000 pixels whatever its
        // layout params ask for.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }
}
