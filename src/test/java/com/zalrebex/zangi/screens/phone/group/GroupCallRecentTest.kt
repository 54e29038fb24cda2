/*
 * GroupRecents gives four group-call tests one shared setup. ringingGroupCall signs up with Bob,
 * has EngineStandIn create "Friends" with Bob and the app's account, waits until the group service
 * knows it, drains old activity starts and has Bob call the group, so that the next start is the
 * incoming call screen. missedGroupCall hangs that call up unanswered, waits for a recent entry,
 * selects tab 1 and stores the ScreenTabRecent in recents, which the inherited helpers row, views
 * and texts then search. Each test then clicks a row, taps Join, answers the call or drives the
 * telephony state, and reads Bob's engine inbox for what the app sent.
 */
package com.zalrebex.zangi.screens.phone.group

import android.Manifest
import android.telephony.TelephonyManager
import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.groupcall.ConferenceCallFragment
import com.zalrebex.zangi.screens.groupcall.MembersViewAdapter
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.screens.recent.Recents
import com.zalrebex.zangi.screens.recent.ScreenTabRecent
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.zangi.utils.SimpleTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Bob starts the call of his group "Friends", which rings Ann; she lets it ring until he hangs up on her, and opens recents. */
abstract class GroupRecents : Recents() {
    /**
     * This is set only by ringingGroupCall; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var uid: String

    /** Bob's group call rings on Ann's call screen; returns the call's id and the screen. */
    protected fun ringingGroupCall(): Pair<String, CallingFragmentActivity> {
        // Gives every media data source a 200 ms duration and no preparation delay, so that the
        // ringing sound can be prepared under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        home = SignedInApp.signUpWithBob()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        uid = EngineStandIn.createGroup(BOB, "Friends", EngineStandIn.appAccount())
        // The call is addressed by the group's uid, so the app must have the group before the call
        // arrives.
        SignedInApp.settleUntil { ZangiEngine.getInstance().groupService.getGroup(uid) != null }
        // count() consumes every queued start, so the start awaited next is the call screen and
        // not one left from sign-up.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        // The callee joins BOB and uid with a slash; the join test later finds the app's own leg
        // in the same form, appAccount + "/" + uid.
        val id = EngineStandIn.call("$BOB/$uid", false)
        // The peek leaves the intent queued so the next line can take it.
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val screen = SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        return id to screen
    }

    protected fun missedGroupCall() {
        // The call is hung up while it is still ringing, so it becomes a missed call that recents
        // then lists.
        EngineStandIn.hangup(ringingGroupCall().first)
        SignedInApp.settleUntil { RecentServiceImpl.getInstance().recents.isNotEmpty() }
        // Index 1 selects the tab whose fragment is the ScreenTabRecent picked up below; single()
        // fails if there is none or more than one.
        HomeActivity.tabLayout.getTabAt(1)!!.select()
        SignedInApp.settle()
        recents = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabRecent>().single()
    }
}

/** The group call's row in recents opens the group's info. */
@RunWith(RobolectricTestRunner::class)
class GroupRecentInfoTest : GroupRecents() {
    @Test
    fun aGroupCallsRecentOpensTheGroupsInfo() {
        missedGroupCall()
        row("Friends").performClick()
        // The loop drains home's starts until the GroupMembersActivity intent; first throws if
        // that intent never came.
        val intent = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == GroupMembersActivity::class.java.name }
        val info = SignedInApp.launch<GroupMembersActivity>(intent)
        SignedInApp.settle()
        val fragment = info.supportFragmentManager.fragments.filterIsInstance<GroupInfoFragmentView>().first()
        // The group name is looked for among SimpleTextView views rather than through texts.
        assertTrue(views(fragment.requireView()).filterIsInstance<SimpleTextView>().any { it.text == "Friends" })
        assertTrue(texts(fragment.requireView()).contains("Bob Stone"))
    }
}

/** The row's Join asks the group's call, which Bob is still in, whether it runs; Ann's leg joins it and her call screen lists its members. */
@RunWith(RobolectricTestRunner::class)
class GroupCallJoinTest : GroupRecents() {
    @Test
    fun joinFromRecentsReachesTheGroupsCall() {
        missedGroupCall()
        val app = RuntimeEnvironment.getApplication()
        // The starts left over from the missed call are drained, so the one awaited after Join is
        // Join's own.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        (row("Friends") as RecentItemView).joinLayout.performClick()
        // Join only proceeds after asking the group's call whether it still runs; that ask lands
        // in Bob's inbox as this kind.
        SignedInApp.settleUntil { EngineStandIn.inbox(BOB).any { it["kind"] == "call_event_conf_call_existing_ack" } }
        val ask = EngineStandIn.inbox(BOB).first { it["kind"] == "call_event_conf_call_existing_ack" }
        assertEquals(uid, ask["roomName"])
        // The value must equal the Double 1.0; an Int 1 would not pass this assertEquals.
        assertEquals(1.0, ask["join"])

        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val screen = SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
        // callMembersMap can be null before the conference starts, so the check is null-safe until
        // Bob's entry reaches IN_CALL.
        SignedInApp.settleUntil { ConferenceManager.callMembersMap?.get(BOB)?.callState == ChatMember.CallState.IN_CALL }
        assertEquals("answered", EngineStandIn.callState(EngineStandIn.lastCallTo(EngineStandIn.appAccount() + "/" + uid)))
        val call = screen.supportFragmentManager.fragments.filterIsInstance<ConferenceCallFragment>().single().view!!
        call.callControllerTab.membersButton.performClick()
        SignedInApp.settle()
        // The members list fills only after the members button is clicked and the app settles.
        val rows = call.membersView.getMembersRecycler().adapter as MembersViewAdapter
        assertTrue(rows.items!!.any { it.member?.memberJid == BOB })
    }
}

/** Group call, hold: in a group call Ann answered, the phone's own call is taken; the call is held and the group's call is told. */
@RunWith(RobolectricTestRunner::class)
class GroupCallHoldTest : GroupRecents() {
    @Test
    fun aPhoneCallTakenDuringAGroupCallHoldsIt() {
        val (id, screen) = ringingGroupCall()
        // On this ringing group call the button with this id answers, as the next assertion
        // checks.
        screen.findViewById<View>(R.id.retry_keypad_button_image).performClick()
        SignedInApp.settle()
        assertEquals("answered", EngineStandIn.callState(id))
        val phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        // RINGING followed by OFFHOOK makes the phone's own call look picked up to the telephony
        // listeners.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001")
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+15550001")
        SignedInApp.settleUntil { EngineStandIn.inbox(BOB).any { it["hold"] == true } }
        assertEquals(uid, EngineStandIn.inbox(BOB).first { it["hold"] == true }["roomName"])
    }
}

/** Join while another call rings: the app says the user is on another call and asks the group's call nothing. */
@RunWith(RobolectricTestRunner::class)
class GroupCallJoinBusyTest : GroupRecents() {
    @Test
    fun joinDuringAnotherCallIsRefused() {
        missedGroupCall()
        // Bob calls the app directly, so another call rings when Join is tapped.
        EngineStandIn.call(BOB, false)
        SignedInApp.settle()
        (row("Friends") as RecentItemView).joinLayout.performClick()
        SignedInApp.settle()
        assertEquals(home.getString(R.string.is_on_anoter_call), ShadowToast.getTextOfLatestToast())
        // Besides the toast, Bob's inbox must hold no ask, so the refusal happens before anything
        // is sent.
        assertTrue(EngineStandIn.inbox(BOB).none { it["kind"] == "call_event_conf_call_existing_ack" })
    }
}
