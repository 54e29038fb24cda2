/*
 * Adds a roaming number on the back end, then reopens the list after each save so it reflects the
 * stored state. From the row's dialog it activates, edits and deletes the number, with items 0, 1
 * and 2 picked by position. `save` fills a screen's spinner and number field, presses Save and
 * checks that the screen closed. `rows` lays out the RecyclerView so its rows exist.
 */
package com.zalrebex.zangi.screens.billing

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.RoamingRecyclerItem
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** More tab, "my free roamings": a number is added, activated, edited and deleted on the back end. */
@RunWith(RobolectricTestRunner::class)
class RoamingNumbersTest {

    @Test
    fun aRoamingNumberIsAddedActivatedEditedAndDeleted() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_roaming")
        var roaming = openFromMoreTab(home, R.string.my_free_Roamings)
        // A new account starts with no roaming numbers.
        assertEquals(0, rows(roaming).size)
        roaming.findViewById<View>(R.id.new_number_layout).performClick()
        // The type of `launch` is inferred from `save`'s parameter; the country is chosen only
        // when adding.
        save(SignedInApp.launch(shadowOf(roaming).nextStartedActivity), "91123456", country = "Armenia (+374)")

        // Reopened, since the list is read anew to show what was saved.
        roaming = openFromMoreTab(home, R.string.my_free_Roamings)
        val row = rows(roaming).single()
        assertEquals("Armenia", row.roamingCountry!!.text.toString())
        // A number that has not been activated has its check image GONE.
        assertEquals(View.GONE, row.checkImage!!.visibility)
        choose(row, 0) // activate
        // Activation takes effect in the open list without reopening it.
        assertEquals(View.VISIBLE, rows(roaming).single().checkImage!!.visibility)

        choose(rows(roaming).single(), 1) // edit
        val edit = SignedInApp.launch<FragmentActivity>(shadowOf(roaming).nextStartedActivity)
        SignedInApp.settle()
        // The edit screen opens prefilled with the saved number.
        assertEquals("91123456", (find(edit.window.decorView) { it is EditText } as EditText).text.toString())
        save(edit, "91999999")

        roaming = openFromMoreTab(home, R.string.my_free_Roamings)
        val edited = rows(roaming).single()
        // Only digits are compared. The Armenia prefix 374 plus 91999999 gives 37491999999.
        assertEquals("37491999999", edited.roamingNumber!!.text.toString().filter { it.isDigit() })
        // Editing the number keeps it active.
        assertEquals(View.VISIBLE, edited.checkImage!!.visibility)
        choose(edited, 2) // delete
        assertEquals(0, rows(roaming).size)
        // A freshly opened list is also empty, so the deletion reached the back end.
        assertEquals(0, rows(openFromMoreTab(home, R.string.my_free_Roamings)).size)
    }

    private fun save(screen: FragmentActivity, number: String, country: String? = null) {
        SignedInApp.settle()
        val spinner = find(screen.window.decorView) { it is Spinner } as Spinner
        // The spinner item must equal the given text exactly; `first` throws if no item does.
        if (country != null) spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItem(it) == country })
        (find(screen.window.decorView) { it is EditText } as EditText).setText(number)
        find(screen.window.decorView) { it is Button && it.text == screen.getString(R.string.save) }!!.performClick()
        SignedInApp.settle()
        // Saving closes the screen.
        assertTrue(screen.isFinishing)
    }

    private fun choose(row: View, item: Int) {
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        SignedInApp.settle()
    }

    private fun rows(screen: android.app.Activity): List<RoamingRecyclerItem> {
        val list = screen.findViewById<RecyclerView>(R.id.roaming_recycler_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // The cast fails if any child isn't a RoamingRecyclerItem.
        return (0 until list.childCount).map { list.getChildAt(it) as RoamingRecyclerItem }
    }
}
