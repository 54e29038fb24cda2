package com.zalrebex.zangi.screens.share

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.screens.ShareActivity
import com.zalrebex.zangi.screens.sms.ChatMessaging
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C31: another app shares a text; the app's forward list takes it to Bob, who receives just that. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest : ChatMessaging() {
    private val bob = "37491000001"
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that Android picks for [share] from the manifest, as another app's share does, then picks Bob in the forward list and sends. */
    private fun shareToBob(share: Intent) {
        share.component = app.packageManager.resolveActivity(share, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        share.migrateExtraStreamToClipData(app) // what the platform does to a share before it starts the activity
        val shareActivity = SignedInApp.launch<ShareActivity>(share)
        SignedInApp.settle()
        val forward = SignedInApp.launch<ForwardMessageActivity>(shadowOf(shareActivity).nextStartedActivity)
        SignedInApp.settle()
        rows(forward.findViewById<RecyclerView>(R.id.forward_list)).filterIsInstance<ForwardListItem>()
            .first { row -> views(row).filterIsInstance<TextView>().any { it.text.contains("Bob") } }.performClick()
        forward.findViewById<View>(R.id.sand_button).performClick()
        SignedInApp.settle()
    }

    private fun received() = EngineStandIn.inbox(bob).filter { it["kind"] == "message" }

    @Test
    fun aTextSharedFromAnotherAppReachesTheChosenChat() {
        SignedInApp.signUpWithBob()

        shareToBob(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        SignedInApp.settleUntil { received().isNotEmpty() }
        assertEquals(listOf("look at this"), received().map { it["msg"] })

    }
}
