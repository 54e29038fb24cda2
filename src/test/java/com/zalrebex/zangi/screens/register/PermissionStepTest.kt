/*
 * Signs up a new nickname account without granting storage. It then walks the permission step, the
 * battery-optimization request and the profile step before reaching home. The test plays the
 * system's part: it grants the requested permissions in the application shadow, delivers the
 * permission result to the activity, answers the settings intent with RESULT_OK and forwards the
 * login's result to MainActivity.
 */
package com.zalrebex.zangi.screens.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A new account without storage access gets the permission step; granting it and the battery whitelist leads on to the profile. */
@RunWith(RobolectricTestRunner::class)
class PermissionStepTest {

    @Test
    fun storageAndBatteryStepsArePassedOnTheWayToTheProfile() {
        EngineStandIn.reset()
        val app = RuntimeEnvironment.getApplication()
        // A resolve info is registered for the battery-optimization intent on this package, so the
        // package manager finds a settings activity for it. The app's started intent is later
        // compared with this same intent.
        val batteryIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(batteryIntent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatterySettings" }
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toLogin = shadowOf(main).nextStartedActivityForResult
        val login = SignedInApp.launch<LoginViaNikeNameActivity>(toLogin.intent)
        login.gettingStartedEnded()
        SignedInApp.settle()
        val form = SignedInApp.fragmentView(login, LoginViaNikeNameFragment.tag) as LoginViaNikeNameView
        form.haveAccountButton!!.performClick()
        form.nikeNameEditText!!.setText("pia_lund")
        form.passwordEditText!!.setText("Secret1234")
        form.confirmPasswordEditText!!.setText("Secret1234")
        // The ?. call skips the checkbox when the form has none.
        form.checkBox?.isChecked = true
        form.floatingActionButton!!.performClick()
        SignedInApp.settle()
        (SignedInApp.fragmentView(login, LoginViaNikeNameActivity.Screen.Email.name) as EmailScreenViaNikeNameView).floatingActionButton!!.performClick()
        SignedInApp.settle()

        // The screen after the email step is the storage permission step, identified here by its
        // title.
        val step = SignedInApp.fragmentView(login, RegistrationPermissionFragment.tag) as RegistrationPermissionFragmentUI
        assertEquals(login.getString(R.string.permission_storage_title), step.titleTextView.text.toString())
        step.continueBtn.performClick()
        SignedInApp.settle()
        val asked = shadowOf(login).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Granting in the shadow makes later permission checks see the grant. The callback is
        // still called by hand, with one GRANTED code per requested permission, because no system
        // dialog runs here.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        SignedInApp.settle()

        val whitelist = shadowOf(login).nextStartedActivityForResult
        // Both the action and the package URI must match the registered intent.
        assertEquals(batteryIntent.action, whitelist.intent.action)
        assertEquals(batteryIntent.data, whitelist.intent.data)
        shadowOf(login).receiveResult(whitelist.intent, Activity.RESULT_OK, null)
        SignedInApp.settle()

        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Pia")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        // The login's result is handed back to MainActivity, which must then start HomeActivity.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        SignedInApp.settle()
        assertTrue(SignedInApp.launch<Activity>(shadowOf(main).nextStartedActivity) is HomeActivity)
    }
}
