/*
 * Signs up with a second party and receives a message so the chats' database exists, then takes
 * sign out with the delete-history choice from my account. The test then waits in order: first for
 * the database file to vanish, then for a restart intent to MainActivity, and last it reads the
 * settings file directly to check the sign-in state left behind.
 */
package com.zalrebex.zangi.screens.settings.account

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** My account, sign out, delete history: the chats' database is gone and the app restarts with no account to sign in with. */
@RunWith(RobolectricTestRunner::class)
class SignOutDeleteHistoryTest {

    /**
     * The search is depth-first: the view itself, then each child in order. The first TextView
     * whose text equals text exactly is returned, or null if none matches.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun deletingHistoryWipesTheChatsAndTheSignIn() {
        val home = SignedInApp.signUpWithBob()
        // The message comes from 37491000001, and the wait ends only once a conversation under
        // that number is stored, which also creates the database file.
        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "hello ann")
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation("37491000001") != null }
        val context = RuntimeEnvironment.getApplication()
        val database = context.getDatabasePath(ZangiDatabaseHelper.obtain(context)!!.databaseName)
        assertTrue(database.exists())

        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val app = shadowOf(context)
        val account = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        account.findViewById<View>(R.id.sign_out_btn).performClick()
        // The upper-cased delete_history string is searched because findText compares text
        // exactly, and the !! fails if the dialog shows no such label.
        findText(AlertDialogHelper.getCurrentDialog().window!!.decorView, account.getString(R.string.delete_history).uppercase())!!.performClick()
        SignedInApp.settleUntil { !database.exists() }

        assertFalse(database.exists())
        assertFalse(EngineStandIn.isRegistered())
        var restart: Intent? = null
        SignedInApp.settleUntil {
            // Each poll drains every recorded start until nextStartedActivity returns null and
            // keeps the last one aimed at MainActivity. Once set, restart is not cleared, because
            // let assigns it only on a match.
            generateSequence { app.nextStartedActivity }.lastOrNull { it.component?.className == MainActivity::class.java.name }?.let { restart = it }
            restart != null
        }
        // Infix and binds tighter than !=, so this tests the CLEAR_TASK bit of the flags.
        assertTrue(restart!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // the app's process ends here; the next start reads the settings that sign-in left, now cleared
        val settings = context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)
        // The defaults false and "" mean a removed key also counts as cleared.
        assertFalse(settings.getBoolean("continue", false))
        assertEquals("", settings.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""))
    }
}
