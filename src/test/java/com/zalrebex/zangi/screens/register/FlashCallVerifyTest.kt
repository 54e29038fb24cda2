package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.time.Duration

/**
 * Flash call: the back end's verification call to the number lands in the phone's call log; the
 * PIN screen takes the caller's number as the code, with nothing typed, and the account signs in;
 * Continue on the success screen that follows ends the registration.
 */
@RunWith(RobolectricTestRunner::class)
class FlashCallVerifyTest {

    /** The phone's call log: the calls that rang it, newest last. */
    private val calls = mutableListOf<Array<Any?>>()

    @Test
    fun theCallersNumberInTheCallLogSignsIn() {
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(arrayOf("number", "normalized_number", "type", "date")).apply { calls.reversed().forEach { addRow(it) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        EngineStandIn.reset()
        val home = SignedInApp.signUp("eva_ross")
        val registration = RegisterSteps.enterNumber(RegisterSteps.openAccount(home), "91000013")
        AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()

        SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.PIN_CODE.name).findViewById<View>(R.id.send_audio_pin_btn).performClick()
        SignedInApp.settleUntil { BackendServer.lastCaller("37491000013") != null }
        val caller = BackendServer.lastCaller("37491000013")
        calls += arrayOf<Any?>(caller, caller, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis())
        // the screen reads the call log every 5 s
        SignedInApp.settleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            EngineStandIn.isRegistered() && EngineStandIn.appAccount() == "37491000013"
        }
        assertEquals("37491000013", EngineStandIn.appAccount())
        // the automatic-PIN success screen, and its Continue ends the registration signed in
        val success = SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.AUTO_PIN_SUCCESS_SCREEN.name)
        (success as RegistrationPermissionFragmentUI).continueBtn.performClick()
        SignedInApp.settleUntil { registration.isFinishing && EngineStandIn.isRegistered() }
        assertTrue(registration.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(registration).resultCode)
        assertEquals("37491000013", EngineStandIn.appAccount())
    }
}
