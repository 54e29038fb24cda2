/*
 * Checks the first-start slides. After MainActivity starts the nickname login, two Next clicks
 * reach the third slide, whose button reads Start. A third click removes the slides and shows the
 * nickname form.
 */
package com.zalrebex.zangi.screens.register

import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new user's first start shows the three getting-started slides; Next walks them, and Start opens the nickname sign-in. */
@RunWith(RobolectricTestRunner::class)
class GettingStartedTest {

    @Test
    fun nextWalksTheThreeSlidesToTheNicknameSignIn() {
        EngineStandIn.reset()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The started intent is taken from MainActivity's shadow and launched by hand, because
        // Robolectric records activity starts without running them.
        val login = SignedInApp.launch<LoginViaNikeNameActivity>(shadowOf(main).nextStartedActivityForResult.intent)
        SignedInApp.settle()
        val next = login.findViewById<TextView>(R.id.next_button_id)
        // Before any click, the nickname form fragment has not been added at all.
        assertNull(login.supportFragmentManager.findFragmentByTag(LoginViaNikeNameFragment.tag))
        repeat(2) {
            next.performClick()
            SignedInApp.settle()
        }
        // the third slide's Next reads Start
        assertEquals(login.getString(R.string.getting_starting_start_btn), next.text.toString())
        next.performClick()
        SignedInApp.settle()
        // After the third click, the slides fragment is gone and the form fragment is both added
        // and visible.
        assertNull(login.supportFragmentManager.findFragmentByTag(LoginViaNikeNameActivity.Screen.GETTING_STARTED.name))
        assertTrue(login.supportFragmentManager.findFragmentByTag(LoginViaNikeNameFragment.tag)!!.isVisible)
        assertNotNull((SignedInApp.fragmentView(login, LoginViaNikeNameFragment.tag) as LoginViaNikeNameView).nikeNameEditText)
    }
}
