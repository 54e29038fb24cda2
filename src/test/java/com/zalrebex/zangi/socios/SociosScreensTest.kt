/*
 * Shows each onboarding view on a bare Robolectric activity and checks the behavior it has alone:
 * the login form's rule for enabling continue, the gender choice and its callback, a hobby tap,
 * and the home feed's cards and layout. show sets the view as the activity's content and idles the
 * main looper, so inflation, layout and posted work are done before any assertion. JUnit builds a
 * new test instance for each method, so each test gets its own host activity.
 */
package com.zalrebex.zangi.socios

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.socios.components.Gender
import com.zalrebex.zangi.socios.components.ZCardItemView
import com.zalrebex.zangi.socios.components.ZImageItemView
import com.zalrebex.zangi.socios.components.ZOtherView
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.screens.ActionCallback
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.socios.screens.SCHomeScreen
import com.zalrebex.zangi.socios.screens.SCLoginScreen
import com.zalrebex.zangi.socios.screens.SCSelectGenderScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.lang.ref.WeakReference

/** The onboarding screens, each shown on an activity as a host screen would, and worked. Nothing in the app shows them. */
@RunWith(RobolectricTestRunner::class)
class SociosScreensTest {
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun <T : View> show(screen: T): T {
        host.setContentView(screen)
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test
    fun theLoginScreenEnablesContinueOnlyForAFilledMatchingForm() {
        val screen = show(SCLoginScreen(host))
        val continueBtn = screen.findViewById<View>(R.id.sc_continue_btn_id)
        // With every field empty, continue starts disabled, and a repeat that differs from the
        // password keeps it disabled.
        assertFalse(continueBtn.isEnabled)
        screen.findViewById<ZTextField>(R.id.sc_user_name_field_id).setText("ann")
        screen.findViewById<ZTextField>(R.id.sc_password_field_id).setText("Secret1")
        screen.findViewById<ZTextField>(R.id.sc_repeat_password_field_id).setText("Secret2")
        assertFalse(continueBtn.isEnabled)
        screen.findViewById<ZTextField>(R.id.sc_repeat_password_field_id).setText("Secret1")
        // Continue is enabled only once the repeat equals the password.
        assertTrue(continueBtn.isEnabled)

        // "have an account": the repeat field goes, the form is cleared, name and password suffice
        screen.findViewById<View>(R.id.sc_have_account_btn_id).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.sc_repeat_password_field_id).visibility)
        // This check runs before any text is typed again, so it shows the switch itself resets the
        // button and not only the fields' text.
        assertFalse(continueBtn.isEnabled)
        screen.findViewById<ZTextField>(R.id.sc_user_name_field_id).setText("ann")
        screen.findViewById<ZTextField>(R.id.sc_password_field_id).setText("Secret1")
        assertTrue(continueBtn.isEnabled)
    }

    @Test
    fun theGenderScreenChecksTheTappedGenderAndReportsIt() {
        val screen = show(SCSelectGenderScreen(host))
        var actions = 0
        val callback = object : ActionCallback { override fun onAction() { actions++ } }
        // delegate holds a WeakReference, so the local callback keeps the object reachable while
        // the click runs.
        screen.delegate = WeakReference(callback)
        screen.findViewById<ZImageItemView>(R.id.sc_woman_image_view_id).performClick()
        assertEquals(Gender.WOMAN, screen.checkedItemGenderType)
        assertTrue(screen.findViewById<ZImageItemView>(R.id.sc_woman_image_view_id).isChecked)
        assertFalse(screen.findViewById<ZImageItemView>(R.id.sc_man_image_view_id).isChecked)
        // One tap gives exactly one action, so a listener that fires twice fails here.
        assertEquals(1, actions)
    }

    @Test
    fun aTappedHobbyTurnsIntoItsPanel() {
        val screen = show(SCHobbiesScreen(host))
        // The collection view holds its RecyclerView as its first child.
        val grid = screen.findViewById<ViewGroup>(R.id.sc_collection_view_id).getChildAt(0) as RecyclerView
        assertEquals(host.getString(R.string.sc_going_out_hobbies_text), (grid.getChildAt(0) as ZImageItemView).textLabel.text.toString())
        grid.getChildAt(1).performClick()
        // Idling again runs whatever the click posted before the toast and the item view are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("clicked 1", ShadowToast.getTextOfLatestToast())
        // The view holder is looked up by adapter position rather than by child index, because the
        // tapped item is now bound to a view of another type.
        assertTrue(grid.findViewHolderForAdapterPosition(1)!!.itemView is ZOtherView)
    }

    @Test
    fun theHomeFeedShowsItsMemberCards() {
        val screen = show(SCHomeScreen(host))
        // The cards sit beside the new-members header, so the search starts at its parent and
        // keeps the one child group whose first child is a RecyclerView; single fails if there is
        // none or there are several.
        val cards = screen.findViewById<ViewGroup>(R.id.sc_new_members_id).parent as ViewGroup
        val feed = (0 until cards.childCount).map { cards.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .map { it.getChildAt(0) }.filterIsInstance<RecyclerView>().single()
        val first = feed.getChildAt(0) as ZCardItemView
        assertTrue(feed.childCount > 1)
        // Only the TextView children of the first card are compared, in child order.
        assertEquals(listOf("ggsgfsd", "description"), (0 until first.childCount).map { first.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() })
        // the logo ends where the card starts, 100dp down
        assertEquals((100 * host.resources.displayMetrics.density).toInt(), screen.findViewById<View>(R.id.sc_logo_image_view_id).bottom)
    }
}
