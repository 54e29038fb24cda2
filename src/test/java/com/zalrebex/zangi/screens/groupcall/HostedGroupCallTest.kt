/*
 * HostedGroupCall extends GroupInfo. hostedCall resets the engine, runs an optional setup hook,
 * signs up, creates the group "Friends" and taps Call in its info screen. It then launches the
 * CallingFragmentActivity intent and returns the conference fragment's view once the current
 * session is a group call. It sets uid and home, which bobJoins, touchLabel and the tests read, so
 * it must run first. Five test classes each drive one host action through hostedCall: mute one,
 * mute all, leave, add a member and hand over the host role. A sixth tries a group call while
 * another call is active. Each test checks the messages EngineStandIn.inbox holds or
 * ConferenceManager's state.
 */
package com.zalrebex.zangi.screens.groupcall

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.groupcall.ConferenceCallFragment
import com.zalrebex.zangi.screens.groupcall.ConferenceCallFragmentView
import com.zalrebex.zangi.screens.groupcall.MembersViewAdapter
import com.zalrebex.zangi.screens.groupcall.MembersViewRecyclerItemView
import com.zalrebex.zangi.screens.sms.groupchat.manage.GroupInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Ann calls her group "Friends" (Bob and her) from group info; the group call screen opens. */
abstract class HostedGroupCall : GroupInfo() {
    protected lateinit var uid: String
    protected lateinit var home: FragmentActivity

    protected fun hostedCall(setup: () -> Unit = {}): ConferenceCallFragmentView {
        // Every media source gets a 200 ms duration and no prepare delay, so sounds the call
        // screens play can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        EngineStandIn.reset()
        // setup runs after the reset and before sign-up, so whatever it registers is in place when
        // the app signs in; GroupCallAddMemberTest uses it for Carl.
        setup()
        home = SignedInApp.signUp("ann_host")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        uid = createGroup(home, "Friends")
        val info = openInfo(home)
        // The Call entry is the first clickable view whose subtree shows the call label, and first
        // throws if none matches.
        views(info.requireView()).first { it.hasOnClickListeners() && texts(it).contains(home.getString(R.string.call_from_message)) }.performClick()
        // Other activities may have started before this. The sequence drains the started-activity
        // queue up to the call screen's intent, and it throws if the queue empties first.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == CallingFragmentActivity::class.java.name }
        val screen = SignedInApp.launch<CallingFragmentActivity>(intent)
        // Waiting for a group session and then settling once more lets the fragment attach. single
        // throws unless there is exactly one ConferenceCallFragment.
        SignedInApp.settleUntil { CallSession.getCurrentSession()?.isGroupCall == true }
        SignedInApp.settle()
        return screen.supportFragmentManager.fragments.filterIsInstance<ConferenceCallFragment>().single().view!!
    }

    protected fun bobJoins() {
        // The engine reports Bob joining room uid. The wait ends only when ConferenceManager marks
        // him IN_CALL, and a missing map or entry fails through !!.
        EngineStandIn.joinGroupCall(bob, uid, "0")
        SignedInApp.settleUntil { ConferenceManager.callMembersMap!![bob]!!.callState == ChatMember.CallState.IN_CALL }
    }

    protected fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
    }

    /** The members list's row of the member, drawn, and touched on its label at the row's end. */
    protected fun touchLabel(call: ConferenceCallFragmentView, jid: String) {
        val rows = list(call.membersView.getMembersRecycler())
        // The adapter's item index is used as the child index, so the row must be among the
        // laid-out children. An index of -1 gives a null child, and the cast then fails.
        val index = (rows.adapter as MembersViewAdapter).items!!.indexOfFirst { it.member?.memberJid == jid }
        val row = rows.getChildAt(index) as MembersViewRecyclerItemView
        // Draws the row into a bitmap of its own size, so its draw pass has run before the touch
        // is sent.
        row.draw(Canvas(Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888)))
        val density = home.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        // The touch lands 40 dp in from the right edge and 38 dp down, converted to pixels. At
        // density 2 on a 720 px row that is x 640, y 76. Only ACTION_DOWN is sent.
        row.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.width - 40 * density, 38 * density, 0))
        SignedInApp.settle()
    }
}

/** Group call, mute one: Bob joins the call; Ann mutes him from the members list, and Bob is told. */
@RunWith(RobolectricTestRunner::class)
class GroupCallMuteTest : HostedGroupCall() {
    @Test
    fun theHostMutesAMemberInTheCall() {
        val call = hostedCall()
        bobJoins()
        // The members list is opened from the controller tab before touchLabel looks for Bob's
        // row.
        call.callControllerTab.membersButton.performClick()
        SignedInApp.settle()
        touchLabel(call, bob)
        // Touching Bob's label sends a per-member mute. Bob's message must name the room, Bob and
        // mute "1".
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "call_event_result_conf_mute" } }
        val mute = EngineStandIn.inbox(bob).first { it["kind"] == "call_event_result_conf_mute" }
        assertEquals(uid, mute["roomName"])
        assertEquals(bob, mute["member"])
        assertEquals("1", mute["mute"])
    }
}

/** Group call, mute all: Bob is in the call; Ann mutes all from the members list, and Bob is told. */
@RunWith(RobolectricTestRunner::class)
class GroupCallMuteAllTest : HostedGroupCall() {
    @Test
    fun theHostMutesAllMembers() {
        val call = hostedCall()
        bobJoins()
        call.callControllerTab.membersButton.performClick()
        SignedInApp.settle()
        // Mute-all carries the room and the mute flag but no member. Afterwards the participant
        // mute map also holds "1" for Bob.
        call.membersView.muteAllButton.performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "call_event_result_conf_mute_all" } }
        val mute = EngineStandIn.inbox(bob).first { it["kind"] == "call_event_result_conf_mute_all" }
        assertEquals(uid, mute["roomName"])
        assertEquals("1", mute["mute"])
        assertEquals("1", ConferenceManager.getParticipantMuteMap()!![bob])
    }
}

/** Group call, leave: Bob is in the call; Ann ends it for all rather than handing it on; Bob is told she left, and her call ends. */
@RunWith(RobolectricTestRunner::class)
class GroupCallLeaveTest : HostedGroupCall() {
    @Test
    fun theHostLeavesTheCall() {
        val call = hostedCall()
        bobJoins()
        call.callControllerTab.hangupButton.performClick()
        SignedInApp.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "leave" } }
        // The leave message must name Ann's own registered id. Her entry in the members map must
        // read LEAVE, and her session must end.
        val ann = AppUtils.getCurrentRegisteredUserId()
        val left = EngineStandIn.inbox(bob).first { it["kind"] == "leave" }
        assertEquals(uid, left["roomName"])
        assertEquals(ann, left["member"])
        assertEquals(ChatMember.CallState.LEAVE, ConferenceManager.callMembersMap!![ann]!!.callState)
        SignedInApp.settleUntil { CallSession.getCurrentSession() == null }
        assertEquals(null, CallSession.getCurrentSession())
    }
}

/** Group call, add: Ann picks her contact Carl, who uses the app, in the call's contact picker; Carl is rung into the call. */
@RunWith(RobolectricTestRunner::class)
class GroupCallAddMemberTest : HostedGroupCall() {
    @Test
    fun theHostAddsAContactToTheCall() {
        val carl = "37455000333"
        // Carl's device contact, backend account and engine sign-in go in through setup, so they
        // exist before Ann signs up.
        val call = hostedCall {
            BackendServer.ensureStarted()
            DeviceContactsProvider.install()
            DeviceContactsProvider.add("Carl Reed", "+$carl")
            BackendServer.register(carl, "Carl", "Reed")
            EngineStandIn.signIn(carl)
        }
        // The picker lists app contacts, so the test waits until the engine knows at least one.
        SignedInApp.settleUntil { ZangiEngine.getInstance().zangiContactService.getZangiContacts().isNotEmpty() }
        call.callControllerTab.addMemberButton.performClick()
        SignedInApp.settle()
        val rows = list(call.contactScreen.contactsRecyclerView)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("Carl Reed") }.performClick()
        call.contactScreen.confirmButton.performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(carl).any { it["kind"] == "conference" } }
        val ring = EngineStandIn.inbox(carl).first { it["kind"] == "conference" }
        assertEquals(uid, ring["roomName"])
        // The ring names the group's room and exactly one member, Carl.
        assertEquals(listOf(carl), ring["members"])
    }
}

/** Group call, change host: Bob is in the call; Ann ends it, keeps it going for Bob and picks him as its host; Bob is told, and Ann's call ends. */
@RunWith(RobolectricTestRunner::class)
class GroupCallChangeHostTest : HostedGroupCall() {
    @Test
    fun theHostHandsTheCallToAMemberWhenLeaving() {
        val call = hostedCall()
        bobJoins()
        call.callControllerTab.hangupButton.performClick()
        SignedInApp.settle()
        // The first confirm answers the hang-up dialog with POSITIVE, which keeps the call going
        // and asks for a new host. The second confirm, after Bob's row is tapped, picks him.
        confirm()
        val rows = list(call.membersView.getMembersRecycler())
        // The same item-to-child index mapping as touchLabel applies, so Bob's row must be laid
        // out.
        rows.getChildAt((rows.adapter as MembersViewAdapter).items!!.indexOfFirst { it.member?.memberJid == bob }).performClick()
        SignedInApp.settle()
        confirm()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "call_event_result_conf_change_initiator" } }
        val change = EngineStandIn.inbox(bob).first { it["kind"] == "call_event_result_conf_change_initiator" }
        assertEquals(uid, change["roomName"])
        assertEquals(bob, change["initiator"])
        // Besides the message, ConferenceManager's callInitiator must now hold Bob's jid.
        assertEquals(bob, ConferenceManager.callInitiator)
    }
}

/** Group info → Call while Bob's call rings: the app says the user is on another call and starts no group call. */
@RunWith(RobolectricTestRunner::class)
class GroupCallDuringAnotherCallTest : HostedGroupCall() {
    @Test
    fun aGroupCallIsNotStartedDuringAnotherCall() {
        // These are the same steps as hostedCall, but RECORD_AUDIO is not granted and no call
        // screen is launched. Bob's call starts first, and the test waits until CallSession counts
        // at least one active call.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        EngineStandIn.reset()
        home = SignedInApp.signUp("ann_busy")
        uid = createGroup(home, "Friends")
        val info = openInfo(home)
        EngineStandIn.call(bob, false)
        SignedInApp.settleUntil { CallSession.activeCallCount() > 0 }
        views(info.requireView()).first { it.hasOnClickListeners() && texts(it).contains(home.getString(R.string.call_from_message)) }.performClick()
        SignedInApp.settle()
        // No conference ring reaches Bob and no initiator is set, which shows no group call began.
        assertTrue(EngineStandIn.inbox(bob).none { it["kind"] == "conference" })
        assertEquals(null, ConferenceManager.callInitiator)
    }
}
