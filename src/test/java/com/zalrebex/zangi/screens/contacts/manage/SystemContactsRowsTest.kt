package com.zalrebex.zangi.screens.contacts.manage

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NativeContactsHandlerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's rows on Bob's card in the system Contacts app (as its sync adapter writes them: the
 * action and the number in DATA3) start what they name: chat, free call, video call, paid call.
 */
@RunWith(RobolectricTestRunner::class)
class SystemContactsRowsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachOfTheAppsRowsOpensTheChatOrStartsItsCall() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val home = SignedInApp.signUpWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

        tap("chat", R.string.message_from_message)
        assertEquals(BOB, home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().single().conversation2!!.conversationJid)

        assertEquals("audio", callFrom("audio", R.string.free_call))
        assertEquals("video", callFrom("video", R.string.video_call))
        // a paid call goes out on Ann's credit
        BackendServer.setBalance(EngineStandIn.appAccount(), 5.0)
        assertEquals("audio", callFrom("out", R.string.call_out))

        // without the contacts permission the paid-call row hands the row to the home screen
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app).clearNextStartedActivities()
        val row = tap("out", R.string.call_out)
        val handoff = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, handoff?.component?.className)
        assertEquals("vnd.android.cursor.item/vnd.com.Elloapp.out" to row.toString(), handoff.getStringExtra("intentType") to handoff.getStringExtra("uriData"))
    }

    /** Android starts the app's handler for the row of [kind] on Bob's card; returns the row. */
    private fun tap(kind: String, label: Int): Uri {
        val resolver = app.contentResolver
        val raw = resolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID), "${Data.MIMETYPE} = ? AND ${Phone.NUMBER} = ?", arrayOf(Phone.CONTENT_ITEM_TYPE, "+$BOB"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        val mime = "vnd.android.cursor.item/vnd.com.Elloapp.$kind"
        val row = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, raw); put(Data.MIMETYPE, mime); put(Data.DATA3, app.getString(label) + " +" + BOB)
        })
        Robolectric.buildActivity(NativeContactsHandlerActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(row, mime)).setup()
        SignedInApp.settle()
        return row!!
    }

    /** Taps the row, follows the call screen it starts and returns the media of the call ringing at Bob; Bob declines. */
    private fun callFrom(kind: String, label: Int): String? {
        val before = EngineStandIn.lastCallTo(BOB)
        tap(kind, label)
        val screen = Robolectric.buildActivity(CallingFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB).let { it != before && EngineStandIn.callState(it) == "ringing" } }
        val id = EngineStandIn.lastCallTo(BOB)
        assertEquals("ringing", EngineStandIn.callState(id))
        EngineStandIn.decline(id)
        SignedInApp.settleUntil { screen.get().isFinishing }
        screen.pause().stop().destroy()
        return EngineStandIn.callMedia(id)
    }

    companion object {
        const val BOB = "37491000001"
    }
}
