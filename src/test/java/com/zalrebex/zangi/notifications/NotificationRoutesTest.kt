/*
 * Drives NavigationManagerActivity with three intents while home is running: the contact-joined
 * notification's tap, the missed-call action and the home-page action. route plays the system's
 * part: it starts NavigationManagerActivity with the tap, takes the activity it started and, when
 * that is HomeActivity, delivers it to home through onNewIntent. Each check then looks at where
 * the route left the app: ContactInfoActivity naming Bob, the pager on page 1, or the home intent
 * itself.
 */
package com.zalrebex.zangi.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NavigationManagerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ContactInfoActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** NavigationManagerActivity's routes with home open: a contact's notification, missed calls, home. */
@RunWith(RobolectricTestRunner::class)
class NotificationRoutesTest {
    /**
     * Shadow of the application whose queue of started intents is read by both route and the test.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** Taps [tap] as the system would and hands home the intent that the route starts; returns it. */
    private fun route(home: HomeActivity, tap: Intent): Intent {
        // Drains the intents left by earlier steps so the next read returns what this tap started;
        // the loop body is empty because each nextStartedActivity call removes one intent.
        while (app.nextStartedActivity != null) Unit
        Robolectric.buildActivity(NavigationManagerActivity::class.java, tap).setup()
        SignedInApp.settle()
        val toHome = app.nextStartedActivity
        // Only intents bound for home are delivered; any other is just returned for the caller to
        // check.
        if (toHome.component?.className == HomeActivity::class.java.name) {
            ReflectionHelpers.callInstanceMethod<Any>(home, "onNewIntent", ClassParameter.from(Intent::class.java, toHome))
            SignedInApp.settle()
        }
        return toHome
    }

    @Test
    fun eachNotificationRouteOpensItsScreen() {
        EngineStandIn.reset()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Bob Stone", "+37491000001")
        val home = SignedInApp.signUp("ann_lee") as HomeActivity
        SignedInApp.settleUntil { ContactsSyncService.getContactByFullNumber("37491000001") != null }
        Push.newToken("push-token-1")
        Push.receive("status_zangi" to "NewUser", "from_zangi" to "37491000001")
        SignedInApp.settle()

        // the "joined" notification: Bob's contact info
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single requires exactly one notification whose ticker contains joined among all those
        // posted.
        val joined = shadowOf(manager).allNotifications.single { it.tickerText?.contains("joined") == true }
        route(home, shadowOf(joined.contentIntent).savedIntent)
        // The joined route hands home its intent, and home is expected to start the contact info
        // screen, which is read from the queue next.
        val info = app.nextStartedActivity
        assertEquals(ContactInfoActivity::class.java.name, info.component!!.className)
        val shown = SignedInApp.launch<ContactInfoActivity>(info)
        SignedInApp.settle()
        assertNotNull(find(shown.window.decorView) { it is TextView && it.text.toString() == "Bob Stone" })

        // missed calls: the recents tab
        route(home, Intent(home, NavigationManagerActivity::class.java).putExtra(AppConstants.zangiActionKey, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL))
        assertEquals(1, home.findViewById<ViewPager>(R.id.pager).currentItem)

        // home
        val toHome = route(home, Intent(home, NavigationManagerActivity::class.java).putExtra(AppConstants.zangiActionKey, NavigationManagerActivity.ACTION_SHOW_HOME_PAGE))
        // The home action's route returns its intent even though route has already delivered it to
        // home, so the target class can still be checked.
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)
    }
}
