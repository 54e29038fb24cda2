/*
 * Runs the group-call screen as a ViewModel. It reads the member roster and mute flags from
 * ConferenceManager, mirrors them into an in-call grid adapter, a members list adapter and a
 * horizontal adapter of contacts picked for adding, and sends mute, cancel, add and host-change
 * commands back with the active CallSession's id. init must run first: it captures the context and
 * session, builds the in-call adapter and starts a one-second timer that posts the call time to
 * the main thread. Later callbacks mostly patch rows found through layout managers, so rows that
 * are scrolled off-screen keep their old text until the next rebuild.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ContactsAdapter
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.media.audio.AudioControl
import com.zalrebex.zangi.core.media.audio.CallAudioCallbacks
import com.zalrebex.zangi.core.media.audio.MediaStateListener
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.groupcall.MemberListItem.SectionType
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.MediaFileUtils
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.jsoup.internal.StringUtil
import com.zalrebex.zangi.NotificationHelper

/**
 * One object implements all the listener and audio-callback interfaces. Adapters and the contact
 * screen are handed WeakReference(this), so their events arrive at the overrides below, and this
 * class's own views, context and session are likewise held weakly.
 */
class GroupCallPresenter constructor() : ViewModel(), InCallListener, CallEventsListener, AudioControl, CallAudioCallbacks, MediaStateListener {

    /**
     * Contract the hosting fragment fulfils. The presenter calls updateMembersCount but never uses
     * the LayoutManager it returns.
     */
    interface ConferenceCallView {
        fun showMessage(resId: Int)
        fun updateMembersCount(count: Int): RecyclerView.LayoutManager?
        fun refreshView()
        fun hangupConferenceCall()
        /**
         * Root fragment view; the presenter reaches callInfoTab, membersView, contactScreen,
         * inCallRecyclerView, callControllerTab and muteUnmuteAlertView through it, and any of
         * them may be null.
         */
        val view: ConferenceCallFragmentView?
        fun showContactsList()
        fun setScreenVisible(visible: Boolean)
        fun setHorizontalListVisibility(visibility: Int, isVisible: Boolean)
    }

    /**
     * Held weakly, so every access goes through get() and quietly does nothing once the screen has
     * been collected.
     */
    private var view: WeakReference<ConferenceCallView>? = null
    @SuppressLint("StaticFieldLeak")
    private var context: WeakReference<Context>? = null
    private var inCallAdapter: InCallAnimatedAdapter? = null
    /**
     * Holds elapsed milliseconds since the session's startTime. The timer task writes it each
     * second and getCallDuration reads it back.
     */
    private var callStartTime: Long = 0
    private var membersAdapter: MembersViewAdapter? = null
    private var contactsAdapter: ContactsAdapter? = null
    private var groupAdapter: HorizontalMembersAdapter? = null
    /**
     * A non-null timer means startCallTimer has run with a current session. onCallEnded takes a
     * null timer to mean no call is running. cancel does not reset the field to null.
     */
    private var timer: NamedTimer? = null
    private var signalSession: WeakReference<CallSession>? = null
    /**
     * Seeded in init and kept current by the headset callbacks. onVideoToggled reads it to decide
     * whether to hide the screen.
     */
    private var headsetConnected = false
    private var inCallMembers: List<ChatMember>? = null
    /**
     * Kept so that a later mute command from the initiator can dismiss a pending unmute prompt
     * before showing a new one.
     */
    private var muteDialog: AlertDialog? = null
    /**
     * Full members list from the last rebuild. onNumberChanged filters from it and restores it
     * when the query is cleared, so it must be reassigned whenever the adapter gets a fresh list.
     */
    private var items: List<MemberListItem> = ArrayList()

    /**
     * Insertion-ordered map from the chosen number, email or member jid to its wrapper. A contact
     * with several numbers can sit under more than one key, and onHangUp looks keys up by wrapper
     * value to learn which number was picked.
     */
    private val selectedContacts: HashMap<String, ContactWrapper> = LinkedHashMap()
    /**
     * Contact id to checked state, handed to ContactsAdapter.setCheckedIds. A null contact id is
     * stored under key 0L.
     */
    private var contactInCallMap = HashMap<Long, Boolean>()
    fun setViewRef(view: WeakReference<ConferenceCallView>?) {
        this.view = view
    }

    fun getViewRef(): WeakReference<ConferenceCallView>? {
        return this.view
    }

    fun setMembersAdapter(membersAdapter: MembersViewAdapter?) {
        this.membersAdapter = membersAdapter
    }

    fun getMembersAdapter(): MembersViewAdapter? {
        return this.membersAdapter
    }

    /**
     * Returns the elapsed duration in milliseconds that the timer last stored, not a start time.
     */
    fun getCallDuration(): Long {
        return callStartTime
    }

    fun setCallStartTime(callStartTime: Long) {
        this.callStartTime = callStartTime
    }

    fun getInCallAdapter(): InCallAnimatedAdapter? {
        return inCallAdapter
    }

    /**
     * Must run before any callback: it sets the context, the session and the in-call adapter that
     * almost every other method reads.
     */
    fun init(context: Context, conferenceId: Int, conferenceCreator: Int) {
        val mediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
        // Captures the wired-headset state at entry. After that only onHeadsetConnected and
        // onHeadsetDisconnected change it.
        headsetConnected = mediaRoutingService.zangiHeadsetObservable.isConnected()
        signalSession = WeakReference(CallSession.findActiveSession())
        // The roster map may be absent, and filterAndSortMembers returns null for an empty
        // collection, so inCallMembers and the adapter's list can both end up null.
        inCallMembers = if (ConferenceManager.getCallMembersMap() != null) {
            filterAndSortMembers(ConferenceManager.getCallMembersMap()!!.values)
        } else {
            ArrayList()
        }
        this.context = WeakReference(context)
        this.inCallAdapter = InCallAnimatedAdapter(context, conferenceId, conferenceCreator)
        // The adapter gets a weak listener, so it does not keep this ViewModel reachable.
        inCallAdapter?.listener = WeakReference(this)
        inCallAdapter?.members = inCallMembers?.toMutableList()
        // The timer starts last, so that the first tick, which runs at once, finds the view
        // reference set if the fragment set it before init.
        startCallTimer()
    }

    private fun startCallTimer() {
        // Without a current session no timer is made, and the field stays null. onCallEnded then
        // shows the contacts list instead of leaving.
        val currentSession: CallSession = CallSession.getCurrentSession() ?: return
        if (timer != null) {
            return
        }
        timer = NamedTimer("Timer In Call")

        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the timer's thread. The result is only meaningful if the session's
                // startTime was taken from the same elapsedRealtime clock.
                setCallStartTime(SystemClock.elapsedRealtime() - currentSession.startTime)
                // Minutes and the leftover seconds. For example, 125000 ms gives 2 minutes and 125
                // − 120 = 5 seconds, so "02:05". Past 99 minutes the minutes field grows to three
                // digits, as in 6000000 ms giving "100:00".
                val formatted = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(getCallDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(getCallDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(getCallDuration()))
                )

                // Views may only be touched on the main thread, so the text update is posted
                // through the main handler. It is dropped if the view is gone by then.
                MainApplication.mainHandler.post(Runnable {
                    val conferenceCallView: ConferenceCallFragmentView? = getViewRef()?.get()?.view
                    conferenceCallView?.callInfoTab?.updateCallTimerText(formatted)
                })
            }
        }
        // First run with no delay, then every 1000 ms, for as long as the timer is not cancelled.
        timer?.schedule(task, 0L, 1000L)
    }

    /**
     * True if any in-call adapter member matches the target by jid, by email, or by jid against
     * the target parsed with the user's country code and without a plus. Used to refuse adding
     * someone already in the call.
     */
    private fun hasMemberWithJid(targetJid: String): Boolean {
        val members = inCallAdapter?.members
        if (members != null && members.size > 0) {
            for (member in members) {
                if (member.memberJid.equals(targetJid) ||
                    member.memberEmail.equals(targetJid) ||
                    member.memberJid.equals(AppUtils.parsePhoneNumberWithoutPlus(targetJid, AppUtils.getCountryCode(), false))
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Picks the "you are already in" message when the target equals the current user id, either as
     * given or once parsed without the plus. Otherwise it picks the "contact is in this call"
     * message.
     */
    private fun showInCallMessage(numberOrEmail: String) {
        val resId = if (numberOrEmail == AppUtils.getCurrentRegisteredUserId() ||
            AppUtils.parsePhoneNumberWithoutPlus(numberOrEmail, AppUtils.getCountryCode(), false) == AppUtils.getCurrentRegisteredUserId()
        ) {
            R.string.you_are_already_in_this_call
        } else {
            R.string.contact_is_in_this_call
        }
        view?.get()?.showMessage(resId)
    }

    @SuppressLint("SetTextI18n")
    private fun buildItems(): List<MemberListItem> {
        val result: MutableList<MemberListItem> = ArrayList()
        val copy: MutableList<ChatMember> = ArrayList()
        val conferenceManager = ConferenceManager
        if (conferenceManager.getCallMembersMap() != null && conferenceManager.getCallMembersMap()!!.size > 0) {
            copy.addAll(conferenceManager.getCallMembersMap()!!.values)
        }

        val header = MemberListItem(null)
        header.setSection(SectionType.IN_CALL_SECTION)
        result.add(header)

        var hasNotInCall = false
        var inCallCount = 0
        val iterator = copy.iterator()
        while (iterator.hasNext()) {
            val chatMember = iterator.next()
            val viewItem = MemberListItem(chatMember)
            val callState = chatMember.callState
            if (callState != null) {
                when (callState) {
                    ChatMember.CallState.CALLING, ChatMember.CallState.RINGING, ChatMember.CallState.IN_CALL -> {
                        viewItem.setSection(SectionType.IN_CALL_ITEM)
                        // The current user goes to index 1, straight after the header. When the
                        // list holds only the header so far, appending also lands at index 1.
                        // Example: [header, A] becomes [header, me, A]. sortItems starts at index
                        // 2, so this slot stays fixed.
                        if (chatMember.memberJid.equals(AppUtils.getCurrentRegisteredUserId()) && result.size > 1) {
                            result.add(1, viewItem)
                        } else {
                            result.add(viewItem)
                        }
                        inCallCount++
                        continue
                    }

                    else -> {}
                }
            }

            if (!hasNotInCall) {
                hasNotInCall = true
                val notInCallHeader = MemberListItem(null)
                notInCallHeader.setSection(SectionType.NOT_IN_CALL_SECTION)
                result.add(notInCallHeader)
            }

            viewItem.setSection(SectionType.NOT_IN_CALL_ITEM)
            result.add(viewItem)
        }

        // Subtitle shows in-call count over roster size. With 3 of 5 members calling, ringing or
        // in call it reads "3 / 5".
        view?.get()?.view?.membersView?.getTvSubTitle()?.text = "$inCallCount / ${copy.size}"
        // The adapter's mode is set to the in-call count.
        membersAdapter?.mode = inCallCount
        return sortItems(result)
    }

    private fun leaveCall() {
        // With no active session nothing is sent, and the timer keeps running.
        val session: CallSession = CallSession.findActiveSession() ?: return
        val conferenceManager = ConferenceManager
        val member = conferenceManager.getCallMembersMap()?.get(AppUtils.getCurrentRegisteredUserId())
        // If the user's roster entry is missing or not yet IN_CALL (still calling or ringing), the
        // call is rejected rather than hung up.
        if (member?.callState != ChatMember.CallState.IN_CALL) {
            session.rejectCall()
        } else if (session.isInFakeCallState()) {
            session.hangUpFakeCall()
        } else {
            session.hangUp()
        }
        val callerId = AppUtils.getCurrentRegisteredUserId()
        // The user's own roster state is set to LEAVE whichever of the three paths was taken.
        conferenceManager.changeMemberCallStatus(callerId, ChatMember.CallState.LEAVE)
        timer?.cancel()
    }

    private fun removeMember(memberJid: String?) {
        if (inCallAdapter != null) {
            // When the jid is not in the in-call list, only the members list is rebuilt.
            val index = findMemberIndex(memberJid)
            if (index != -1) {
                if (inCallAdapter?.members?.size != null) {
                    // A snapshot taken before the removal gives the differ the old list to animate
                    // from.
                    val oldMembers: MutableList<ChatMember> = ArrayList()
                    val adapterMembers = inCallAdapter?.members
                    adapterMembers?.let { oldMembers.addAll(it) }
                    inCallAdapter?.members?.removeAt(index)
                    // Filtering again drops LEAVE and DECLINE entries and moves the current user
                    // back into place. It returns null once the list is empty, in which case the
                    // emptied list stays and no animation runs.
                    val sortedMembers = filterAndSortMembers(inCallAdapter?.members)
                    if (sortedMembers != null) {
                        inCallAdapter?.members = sortedMembers.toMutableList()
                        val differ = InCallMembersDiffer.instance
                        val rv = view?.get()?.view?.inCallRecyclerView
                        // Animates from the removed index over the new list, then commits. Both
                        // rely on the same shared differ instance.
                        differ.animateChanges(oldMembers, sortedMembers, rv, index)
                        differ.commit()
                    }
                    val viewHolder = view?.get()
                    // The count passed is the size after removal and filtering, or 0 when the list
                    // is gone.
                    viewHolder?.updateMembersCount(inCallAdapter?.members?.size ?: 0)
                }
            }
        }
        refreshMembersList()
    }

    /**
     * First index whose jid equals the given one exactly, with no normalising. Returns -1 when
     * there is no match or no list.
     */
    private fun findMemberIndex(jid: String?): Int {
        val members = inCallAdapter?.members
        if (members == null) {
            return -1
        }
        for (index in 0 until members.size) {
            val member = members[index]
            if (member.memberJid.equals(jid)) {
                return index
            }
        }
        return -1
    }

    private fun scrollToLastSelected() {
        // Last index of the horizontal list, or 0 when it is empty or missing.
        val position = if (groupAdapter?.getContacts() != null && groupAdapter?.getContacts()!!.size > 0) {
            groupAdapter?.getContacts()!!.size - 1
        } else {
            0
        }
        groupAdapter?.notifyItemChanged(position)
        val layoutManager = view?.get()?.view?.contactScreen?.horizontalRecyclerView?.layoutManager
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 2)
    }

    // Bubble sort from index 2: in-call items come before the not-in-call section, each group ordered by name
    private fun sortItems(list: List<MemberListItem>): List<MemberListItem> {
        // Works on an array copy, so the caller's list is never reordered. Items at indices 0 and
        // 1 are never compared, so the header and the row at index 1 keep their places.
        val realList = list.toTypedArray<MemberListItem>()
        for (i in 2 until realList.count()) {
            var j = 2
            while (j < realList.count()) {
                // Stops each pass one short of the end, so j + 1 stays in bounds.
                if (j + 1 == realList.count()) break
                if (realList[j].getSection() == SectionType.IN_CALL_ITEM && realList[j].getSection() == realList[j + 1].getSection()) {
                    // Names compare with String.compareTo, which is case-sensitive and goes by
                    // code point, so "Zed" sorts before "adam". The !! holds because only item
                    // sections, never headers, carry a member.
                    val value1 = realList[j].member!!.displayName.toString()
                    val value2 = realList[j + 1].member!!.displayName.toString()
                    if (value1.compareTo(value2) > 0) {
                        val memberListItem = realList[j]
                        realList[j] = realList[j + 1]
                        realList[j + 1] = memberListItem
                    }
                } else if (realList[j].getSection() == SectionType.NOT_IN_CALL_ITEM && realList[j].getSection() == realList[j + 1].getSection()) {
                    val value1 = realList[j].member!!.displayName.toString()
                    val value2 = realList[j + 1].member!!.displayName.toString()
                    if (value1.compareTo(value2) > 0) {
                        val memberListItem = realList[j]
                        realList[j] = realList[j + 1]
                        realList[j + 1] = memberListItem
                    }
                } else if (realList[j].getSection() == SectionType.NOT_IN_CALL_ITEM && realList[j + 1].getSection() == SectionType.IN_CALL_ITEM) {
                    val memberListItem = realList[j]
                    realList[j] = realList[j + 1]
                    realList[j + 1] = memberListItem
                } else if (realList[j].getSection() == SectionType.NOT_IN_CALL_ITEM && realList[j + 1].getSection() == SectionType.NOT_IN_CALL_SECTION) {
                    val memberListItem = realList[j]
                    realList[j] = realList[j + 1]
                    realList[j + 1] = memberListItem
                } else if (realList[j].getSection() == SectionType.NOT_IN_CALL_SECTION && realList[j + 1].getSection() == SectionType.IN_CALL_ITEM) {
                    val memberListItem = realList[j]
                    realList[j] = realList[j + 1]
                    realList[j + 1] = memberListItem
                }
                j++
            }
        }
        return realList.toList()
    }

    /**
     * Keeps members whose state is not null, LEAVE or DECLINE. A null or empty input gives null,
     * but a non-empty input where every member is filtered out gives an empty list.
     */
    private fun filterAndSortMembers(callMembers: Collection<ChatMember>?): List<ChatMember>? {
        var tmpList: MutableList<ChatMember>? = null
        if (!callMembers.isNullOrEmpty()) {
            val members: MutableList<ChatMember> = ArrayList()

            for (member in callMembers) {
                if (member.callState != ChatMember.CallState.LEAVE &&
                    member.callState != ChatMember.CallState.DECLINE &&
                    member.callState != null
                ) {
                    members.add(member)
                }
            }

            if (members.size == 1) {
                val only: MutableList<ChatMember> = ArrayList()
                only.addAll(members)
                return only
            } else {
                // The identity compared against jids is AppUtils.getIdentityDisplayName(null).
                val id = AppUtils.getIdentityDisplayName(null)
                tmpList = ArrayList()

                // With two members, the pair is reversed unless the first one's jid equals the
                // identity. [A, me] becomes [me, A], [me, A] stays, and two non-matching members
                // come back reversed.
                if (members.size == 2) {
                    if (members[0].memberJid != id) {
                        tmpList.add(members[1])
                        tmpList.add(members[0])
                    } else {
                        tmpList.addAll(members)
                    }
                } else {
                    // With three or more, a member matching the identity is swapped into index 1.
                    // [A, B, me] becomes [A, me, B], and [me, A, B] becomes [A, me, B]. Index 1 is
                    // skipped so a match already there stays put.
                    for (index in 0 until members.size) {
                        if (members[index].memberJid == id && index != 1) {
                            val tmp = members[1]
                            members[1] = members[index]
                            members[index] = tmp
                        }
                    }
                    tmpList.addAll(members)
                }
            }
        }
        return tmpList
    }

    /**
     * Reacts to one member's state change, either by rebuilding the in-call grid when the member
     * is unknown or by patching that member's visible row.
     */
    private fun updateInCallMember(callerId: String?, state: ChatMember.CallState) {
        if (inCallAdapter?.members == null) {
            return
        }
        val index = findMemberIndex(callerId)
        if (index == -1) {
            // An unknown member that is leaving needs no grid rebuild. For any other state the
            // whole list is rebuilt from the roster, because a new member may have appeared.
            if (state != ChatMember.CallState.LEAVE) {
                if (ConferenceManager.getCallMembersMap() != null) {
                    if (inCallAdapter != null) {
                        inCallAdapter?.members =
                            filterAndSortMembers(ConferenceManager.getCallMembersMap()!!.values)?.toMutableList()
                    }
                    val adapter = inCallAdapter
                    if (adapter != null) {
                        val count = adapter.itemCount
                        val viewHolder = view?.get()
                        viewHolder?.updateMembersCount(count)
                    }
                    inCallAdapter?.notifyDataSetChanged()
                }
            }
            // The members list is rebuilt whenever the member was not found, including on LEAVE.
            refreshMembersList()
        } else {
            val inCallRecyclerView = view?.get()?.view?.inCallRecyclerView
            val layoutManager = inCallRecyclerView?.layoutManager
            // Only a row that is currently laid out is changed. Off-screen rows pick up the state
            // when they are bound again.
            val child = layoutManager?.findViewByPosition(index)
            if (child != null) {
                val view = child as InCallRecyclerItemView
                // The last state is recorded even on held rows, before the hold check returns.
                view.setLastState(state)
                // Held rows keep their on-hold caption, and the members list entry is not updated
                // either.
                if (view.isHold()) {
                    return
                }
                // RINGING shows the ringing text, IN_CALL clears the caption, and every other
                // state, including LEAVE and DECLINE, shows "calling".
                when (state) {
                    ChatMember.CallState.RINGING -> view.getAvatarAndName()
                        .setCallingText(MainApplication.context.getString(R.string.ringing_txt))
                    ChatMember.CallState.IN_CALL -> view.getAvatarAndName().setCallingText("")
                    else -> view.getAvatarAndName().setCallingText(MainApplication.context.getString(R.string.calling))
                }
            }
            updateMemberCallStatus(callerId, state)
        }
    }

    private fun refreshMembersList() {
        val membersView = view?.get()?.view?.membersView
        // Skipped while the members view reports a host change, so the host-selection list built
        // in onCallEnded is not overwritten by a rebuild.
        if (membersAdapter != null && membersView != null && !membersView.isHostChanged()) {
            // The old list is copied before the adapter's list is replaced, so the updater can
            // diff old against new.
            val oldList = membersAdapter?.items?.toMutableList()
            val newList = buildItems()
            items = newList
            membersAdapter?.items = newList
            val membersRecycler = view?.get()?.view?.membersView?.getMembersRecycler()
            MembersListUpdater.updateMembersList(oldList, newList, membersRecycler)
        }
    }

    private fun updateMemberCallStatus(memberJid: String?, state: ChatMember.CallState) {
        if (membersAdapter == null) return
        val recyclerView = view?.get()?.view?.membersView?.getMembersRecycler() ?: return
        val items = membersAdapter?.items ?: return
        var memberIndex = -1
        // Has no break, so with duplicate jids the last match wins.
        for (i in 0 until items.size) {
            val item = items[i]
            if (item.member != null && item.member?.memberJid == memberJid) {
                memberIndex = i
            }
        }

        if (memberIndex == -1) return
        val layoutManager = recyclerView.layoutManager ?: return

        val child = layoutManager.findViewByPosition(memberIndex) ?: return

        val itemView = child as MembersViewRecyclerItemView

        when (state) {
            ChatMember.CallState.IN_CALL -> {
                itemView.setCallStatus(MainApplication.context.getString(R.string.in_call))

                val mute = ConferenceManager.getParticipantMuteMap()?.get(memberJid)
                // A mute value of "1", or no entry, shows the mic-off icon. Any other value shows
                // mic on.
                if (mute != null && mute != "1") {
                    itemView.setCallStatusDrawableResId(R.drawable.ic_mic_on)
                } else {
                    itemView.setCallStatusDrawableResId(R.drawable.ic_mic_off)
                }

                // The call initiator gets a mute or unmute label on every in-call row. Other users
                // get one only on their own row, and an empty label elsewhere.
                if (ConferenceManager.isInitiateByMy()) {
                    if (mute != null && mute != "1") {
                        itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.mut_member))
                    } else {
                        itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.anmute_member))
                    }
                } else if (memberJid == AppUtils.getCurrentRegisteredUserId()) {
                    if (mute != null && mute != "1") {
                        itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.mut_member))
                    } else {
                        itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.anmute_member))
                    }
                } else {
                    itemView.setMuteOrUnMute("")
                }
            }
            // Members still ringing or being called show no mic icon and offer cancel instead.
            ChatMember.CallState.RINGING -> {
                itemView.setCallStatusDrawableResId(null)
                itemView.setCallStatus(MainApplication.context.getString(R.string.ringing_txt))
                itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.cancel))
            }
            ChatMember.CallState.CALLING -> {
                itemView.setCallStatusDrawableResId(null)
                itemView.setCallStatus(MainApplication.context.getString(R.string.calling))
                itemView.setMuteOrUnMute(MainApplication.context.getString(R.string.cancel))
            }
            else -> {}
        }
    }

    /**
     * Repaints mic icons and mute labels on the visible rows after the mute map has changed.
     */
    private fun refreshMuteStatus() {
        membersAdapter ?: return
        val recyclerView = view?.get()?.view?.membersView?.getMembersRecycler() ?: return
        val items = membersAdapter?.items ?: return
        val layoutManager = recyclerView.layoutManager ?: return
        for (i in 0 until items.size) {
            val item = items[i]
            if (item.member == null) continue

            val childAtPosition = layoutManager.findViewByPosition(i)
            // A user who is not the initiator sees only icons on other members' rows: mic state
            // for IN_CALL members and no icon for everyone else.
            if (!ConferenceManager.isInitiateByMy() && item.member?.memberJid != AppUtils.getCurrentRegisteredUserId()) {
                if (item.member?.callState == ChatMember.CallState.IN_CALL) {
                    if (childAtPosition != null) {
                        val mute =
                            ConferenceManager.getParticipantMuteMap()?.get(item.member?.memberJid)
                        if (mute != null && mute != "1") {
                            (childAtPosition as MembersViewRecyclerItemView).setCallStatusDrawableResId(
                                R.drawable.ic_mic_on
                            )
                        } else {
                            (childAtPosition as MembersViewRecyclerItemView).setCallStatusDrawableResId(
                                R.drawable.ic_mic_off
                            )
                        }
                    }
                } else if (childAtPosition != null) {
                    (childAtPosition as MembersViewRecyclerItemView).setCallStatusDrawableResId(null)
                }
            } else if (childAtPosition != null) {
                val mute =
                    ConferenceManager.getParticipantMuteMap()?.get(item.member?.memberJid)
                val view = childAtPosition as MembersViewRecyclerItemView
                // Own row, or any row for the initiator: repainted only while the member is
                // IN_CALL. An absent mute entry clears both the icon and the label.
                if (mute != view.getMuteOrUnMute() && item.member?.callState == ChatMember.CallState.IN_CALL) {
                    var muteOrUnMute: String? = ""
                    if (ConferenceManager.getParticipantMuteMap()?.get(item.member?.memberJid) != null) {
                        if (ConferenceManager.getParticipantMuteMap()
                                ?.get(item.member?.memberJid) == "1"
                        ) {
                            view.setCallStatusDrawableResId(R.drawable.ic_mic_off)
                            muteOrUnMute = MainApplication.context.getString(R.string.anmute_member)
                        } else {
                            view.setCallStatusDrawableResId(R.drawable.ic_mic_on)
                            muteOrUnMute = MainApplication.context.getString(R.string.mut_member)
                        }
                    } else {
                        view.setCallStatusDrawableResId(null)
                    }
                    view.setMuteOrUnMute(muteOrUnMute ?: "")
                }
            }
        }
    }

    override fun onSpeakerToggled() {
        // Builds a new members adapter, falling back to the application context once the screen
        // context is gone, and fills it with a freshly built list.
        membersAdapter = if (context?.get() != null) {
            MembersViewAdapter(context?.get()!!)
        } else {
            MembersViewAdapter(MainApplication.context)
        }
        membersAdapter?.listener = WeakReference(this)
        items = buildItems()
        membersAdapter?.items = items
        // Shows the members list with the flag false, unlike the host-selection flow in
        // onCallEnded, which passes true.
        view?.get()?.setHorizontalListVisibility(View.VISIBLE, false)
    }

    override fun onHoldToggled() {
        // Closes every conversation screen and opens HomeActivity through the engine's storage.
        ZangiConversationManager.closeAllScreens()
        (ZangiEngine.getInstance() as NotificationHelper).getStorage()
            .openActivity(HomeActivity::class.java, Intent(), null)
    }

    /**
     * The position indexes the members adapter's items, and rows for section headers have no
     * member, so they return early.
     */
    override fun onMemberMuteChanged(position: Int, mode: String) {
        val adapter = membersAdapter
        adapter ?: return
        val memberItem = adapter.items?.get(position) ?: return
        val member = memberItem.member ?: return
        val selectedJid = member.memberJid
        // For the current user's own row, the local output mute and the server are handled by
        // onMemberLeft, and the controller button is synced. Other members get a server-side mute
        // command.
        if (selectedJid == AppUtils.getCurrentRegisteredUserId()) {
            onMemberLeft(mode)
            val callControllerTab = view?.get()?.view?.callControllerTab
            callControllerTab?.changeMuteButton(mode)
        } else {
            ConferenceManager.muteMember(signalSession?.get()?.sessionId, mode, selectedJid)
        }
        // The local map is written after the command, so the next refresh shows the new mode.
        ConferenceManager.getParticipantMuteMap()?.put(selectedJid, mode)
    }

    /**
     * mode must be a numeric string, since parseInt throws otherwise. Output is muted only for 1.
     */
    override fun onMemberLeft(mode: String) {
        val muteCommand = Integer.parseInt(mode)
        // Both steps go through the weakly held session. If it is gone, output is left alone and a
        // null session id is passed on.
        signalSession?.get()?.setOutputMuted(muteCommand == 1)
        ConferenceManager.muteMember(
            signalSession?.get()?.sessionId,
            mode,
            AppUtils.getCurrentRegisteredUserId()
        )
    }

    /**
     * Resets the add-contacts picker. It empties the chips, removes the contact screen from the
     * container and forgets selections and checked ids. onHangUp calls it after sending additions.
     */
    override fun onCallStarted() {
        val mainContainer = view?.get()?.view
        val contactScreen = view?.get()?.view?.contactScreen
        groupAdapter?.getContacts()?.clear()
        mainContainer?.removeView(contactScreen)
        selectedContacts.clear()
        contactInCallMap.clear()
    }

    override fun onCallConnected() {}

    override fun onCallHeld() {}

    /**
     * Opens the add-contacts picker over the fragment and seeds it with the members currently in
     * the call.
     */
    override fun onCallMuted() {
        val fragmentView = view?.get()?.view
        val contactScreen = fragmentView?.contactScreen
        contactScreen?.horizontalRecyclerView?.visibility = View.GONE
        contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
        contactScreen?.setDelegate(WeakReference(this))
        // Adds the contact screen to the fragment view. onCallStarted removes it again, and adding
        // a view that still has a parent throws in Android.
        fragmentView?.addView(contactScreen)
        contactsAdapter =
            ContactsAdapter(context?.get(), ContactsTabFragment.ContactsScreenType.GROUP_CALL, this)
        contactScreen?.contactsRecyclerView?.adapter = contactsAdapter
        // An empty filter string lists all contacts at first.
        contactsAdapter?.getFilter()?.filter("")
        groupAdapter = HorizontalMembersAdapter(context?.get() ?: MainApplication.context)
        val copy: MutableList<ContactWrapper> = ArrayList()
        val callMembers =
            ConferenceManager.getCallMembersMap()?.values
        callMembers?.forEach { chatMember ->
            if (chatMember.callState != null && chatMember.callState != ChatMember.CallState.DECLINE && chatMember.callState != ChatMember.CallState.LEAVE) {
                val id = chatMember.memberJid
                val contactWrapper = ContactWrapper()
                contactWrapper.isInCall = true
                val contact =
                    ContactChangeNotifier.instance.findContact(
                        chatMember.memberJid,
                        chatMember.memberEmail
                    )
                if (contact != null) {
                    contactWrapper.contactObj = contact
                    // Members found in the address book are marked checked in the contacts list. A
                    // null id is stored under 0L.
                    contactInCallMap[contact.id ?: 0L] = true
                } else {
                    // Members not in the address book get a synthetic Contact whose display number
                    // is the jid and whose group is the room name.
                    val contactNumber = MediaFileUtils.createContactNumber(
                        AppUtils.getNumberFromJid(id), chatMember.memberEmail
                    )
                    val contact1 = Contact()
                    contact1.displayNumber = id
                    contact1.group = ConferenceManager.getRoomName()
                    contact1.addContactNumberObject(contactNumber)
                    contactWrapper.contactObj = contact1
                }
                // Seeded members are keyed by their jid in the selection map.
                selectedContacts[id] = contactWrapper
                copy.add(contactWrapper)
            }
        }
        if (copy.size > 0) {
            view?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility = View.VISIBLE
        }
        contactsAdapter?.setCheckedIds(contactInCallMap)
        // Shows seeded count over the cap. With 3 active members it reads "3 / 4".
        val text = copy.size.toString() + " / " + MAX_RECORD_COUNT
        contactScreen?.tvSubTitle?.text = text
        groupAdapter?.setContacts(copy)
        groupAdapter?.attachListener(WeakReference(this))
        contactScreen?.horizontalRecyclerView?.adapter = groupAdapter
    }

    override fun onCallUnmuted() {}

    /**
     * Cycles audio output by the current route. Speaker on turns the speaker off, calls
     * setVideoMuted(true) and keeps the screen on. Bluetooth on switches to the speaker. Bluetooth
     * connected but idle tries to start Bluetooth, and falls back to the speaker. With none of
     * these routes active, nothing happens.
     */
    override fun onVideoToggled() {
        val callSession = CallSession.getCurrentSession()
        if (ZangiEngine.getInstance().zangiMediaRoutingService.isSpeakerOn()) {
            callSession?.setVideoMuted(true)
            ZangiEngine.getInstance().zangiMediaRoutingService.turnOffSpeaker()
            view?.get()?.setScreenVisible(true)
        } else if (ZangiEngine.getInstance().zangiMediaRoutingService.isBluetoothOn()) {
            callSession?.setVideoMuted(false)
            ZangiEngine.getInstance().zangiMediaRoutingService.turnOnSpeaker()
        } else if (ZangiEngine.getInstance().zangiMediaRoutingService.isBluetoothConnected()) {
            if (ZangiEngine.getInstance().zangiMediaRoutingService.setBluetoothOnWithStart()) {
                callSession?.setVideoMuted(false)
            } else {
                ZangiEngine.getInstance().zangiMediaRoutingService.turnOnSpeaker()
                // When Bluetooth fails to start, the screen is hidden only when no wired headset
                // is plugged in.
                if (!headsetConnected) {
                    view?.get()?.setScreenVisible(false)
                }
            }
        }
    }

    override fun onSpeakerClicked() {}

    override fun onVideoRequested(position: Int) {
        val adapter = membersAdapter
        adapter ?: return
        val memberItem = adapter.items?.get(position) ?: return
        val chatMember = memberItem.member ?: return
        // Sends a cancel command to the conference for the member at this list position.
        ConferenceManager.cancelMember(chatMember.memberJid, signalSession?.get()?.sessionId)
    }

    /**
     * Unmutes everyone: every member's entry is set to "0", the all-members command is sent, rows
     * are repainted, own output is unmuted and the mute button is synced. onConferenceReady does
     * the same with "1".
     */
    override fun onAddMemberClicked() {
        val memberItems = membersAdapter?.items
        if (memberItems != null && memberItems.isNotEmpty()) {
            for (memberListItem in memberItems) {
                if (memberListItem.member == null) continue
                ConferenceManager.getParticipantMuteMap()
                    ?.put(memberListItem.member!!.memberJid, "0")
            }
        }
        ConferenceManager.muteUnMuteAllMembers(signalSession?.get()?.sessionId, "0")
        refreshMuteStatus()
        signalSession?.get()?.setOutputMuted(false)
        view?.get()?.view?.callControllerTab?.changeMuteButton("0")
    }

    /**
     * Sends the numbers of newly picked contacts to the conference, then resets the picker through
     * onCallStarted.
     */
    override fun onHangUp() {
        view?.get()?.refreshView()
        val adapter = groupAdapter
        if (adapter?.getContacts() != null) {
            val numbers: MutableList<String> = ArrayList()

            for (contactWrapper in adapter.getContacts()) {
                // Chips seeded from the current roster are skipped, so only new additions are
                // sent.
                if (contactWrapper.isInCall) continue

                val contact = contactWrapper.contactObj
                if (contact != null) {
                    if (contact.getContactNumbers().size == 1) {
                        // A contact with one number sends its full number with every '+' removed,
                        // so "+123" becomes "123".
                        var fullNumber = contact.getFirstContactNumber()!!.fullNumber!!
                        if (fullNumber.startsWith("+")) {
                            fullNumber = fullNumber.replace("+", "")
                        }
                        numbers.add(fullNumber)
                    } else {
                        // A contact with several numbers sends the key or keys it was stored under
                        // in selectedContacts, which is the number picked in the dialog of
                        // onMemberRemoved.
                        for (entry in selectedContacts.entries) {
                            if (entry.value == contactWrapper) {
                                numbers.add(entry.key)
                            }
                        }
                    }
                }
            }

            // No request is sent when nothing new was picked.
            if (numbers.size > 0) {
                ConferenceManager.addMembers(numbers, signalSession?.get()?.sessionId)
            }
        }
        onCallStarted()
    }

    override fun onBackPressed() {
        Toast.makeText(
            context?.get(), "cameraBtnClick", Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Filters the contacts list by the typed text and switches between the list and the not-found
     * item once filtering reports a count.
     */
    override fun onNameChanged(name: String) {
        val listener = Filter.FilterListener { count ->
            if (count == 0) {
                // The typed text is written into the not-found item. onKeypadShown later reads it
                // back as the identifier to add.
                getViewRef()?.get()?.view?.contactScreen?.notFoundContactItem?.textView?.text = name
                getViewRef()?.get()?.view?.contactScreen?.contactsRecyclerView?.visibility =
                    View.GONE
                getViewRef()?.get()?.view?.contactScreen?.notFoundContactItem?.visibility =
                    View.VISIBLE
            } else {
                if (getViewRef()?.get()?.view?.contactScreen?.notFoundContactItem != null && getViewRef()?.get()?.view?.contactScreen?.notFoundContactItem!!
                        .getVisibility() == View.VISIBLE
                ) {
                    getViewRef()?.get()?.view?.contactScreen?.notFoundContactItem?.visibility =
                        View.GONE
                }
                if (getViewRef()?.get()?.view?.contactScreen?.contactsRecyclerView != null && getViewRef()!!.get()!!.view!!
                        .contactScreen!!.contactsRecyclerView!!.visibility == View.GONE
                ) {
                    getViewRef()?.get()?.view?.contactScreen?.contactsRecyclerView?.visibility =
                        View.VISIBLE
                }
            }
        }
        contactsAdapter?.getFilter()?.filter(name, listener)
    }

    /**
     * Adds the identifier typed into the not-found item. It runs the cap check, the in-call check,
     * a toggle-off if already picked, then a database lookup and, failing that, a background
     * lookup.
     */
    override fun onKeypadShown() {
        view?.get()?.refreshView()
        val contacts = groupAdapter?.getContacts()
        // The cap is tested with ==, so it blocks only when exactly MAX_RECORD_COUNT chips are
        // shown.
        if (contacts != null && contacts.size == MAX_RECORD_COUNT) {
            val limitText = MainApplication.context.getString(R.string.group_members_limit, MAX_RECORD_COUNT)
            view?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
            onNameChanged("")
            Toast.makeText(
                context?.get(), limitText, Toast
                    .LENGTH_SHORT
            ).show()
            return
        }
        val jid = view?.get()?.view?.contactScreen?.notFoundContactItem?.textView?.text?.toString()
        if (hasMemberWithJid(jid ?: "")) {
            view?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
            onNameChanged("")
            showInCallMessage(jid ?: "")
            return
        }
        if (groupAdapter?.getContacts() != null) {
            for (wrapper in groupAdapter?.getContacts()!!) {
                if (wrapper.contactObj == null) continue

                val contact = wrapper.contactObj
                for (number in contact?.getContactNumbers()!!) {
                    val parsedJid = AppUtils.parsePhoneNumberWithoutPlus(jid, AppUtils.getCountryCode(), false)
                    val formattedJid =
                        AppUtils.formatPhoneNumber(jid, AppUtils.getCountryCode(), false)

                    // A chip matches on its raw number, the parsed or formatted form of the typed
                    // text, or its email. A match removes that chip, so entering an already picked
                    // number deselects it.
                    if (number.number == jid || number.number == parsedJid
                        || number.number == formattedJid ||
                        number.email == jid
                    ) {
                        groupAdapter?.getContacts()?.remove(wrapper)
                        view?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
                        onNameChanged(" ")
                        // Returning right after the removal ends the iteration at once, so the
                        // list is never iterated again after being changed.
                        return
                    }
                }
            }
        }
        val normId = jid
        if (!normId.isNullOrEmpty()) {
            var normId1 = normId
            // Spaces are stripped only from text that has both "@" and a space, so "name @host"
            // becomes "name@host". Numbers keep their spaces.
            if (normId.contains("@") && normId.contains(" ")) {
                normId1 = normId.replace(" ", "")
            }

            val number =
                ZangiEngine.getInstance().getChatDatabase().getContactNumber(normId1)
            if (number == null) {
                val number1 = AppUtils.parsePhoneNumberWithoutPlus(normId1, AppUtils.getCountryCode(), false)
                // Unparseable input without "@" is refused. The toast says invalid number for an
                // all-digit string and invalid email otherwise. Anything with "@" goes on to the
                // lookup.
                if (number1 == null && !normId1.contains("@")) {
                    if (StringUtil.isNumeric(normId1)) {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.context.getString(R.string.invalid_number),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.context.getString(R.string.invalid_email),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    view?.get()?.view?.contactScreen?.progressLayout?.visibility = View.VISIBLE
                    // The lookup runs on a new thread while the progress layout is shown. The
                    // presenter is handed to it along with the parsed and raw identifiers.
                    Thread(
                        NumberLookup(
                            this,
                            number1,
                            normId1
                        )
                    ).start()
                }
            } else if (number.isZangi == 1) {
                val contact = number.getFirstContact()
                if (contact != null) {
                    val contactWrapper = ContactWrapper()
                    contactWrapper.contactObj = contact
                    contactWrapper.notFinded = ""
                    view?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
                    onNameChanged(" ")
                    groupAdapter?.getContacts()?.add(contactWrapper)
                    groupAdapter?.notifyDataSetChanged()
                } else {
                    addNewContact(number, normId1)
                }
            } else if (StringUtil.isNumeric(normId1)) {
                Toast.makeText(
                    context?.get(),
                    MainApplication.context.getString(R.string.invalid_number),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    context?.get(),
                    MainApplication.context.getString(R.string.invalid_email),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Wraps a ContactNumber that has no linked contact in a new Contact, links the two both ways,
     * uses normId as the display number, then clears the search and adds the chip.
     */
    fun addNewContact(number: ContactNumber, normId: String) {
        val selectedContact = ContactWrapper()
        val contactNumber = Contact()
        contactNumber.addContactNumberObject(number)
        contactNumber.addContactNumberObject(number)
        number.addContactObject(contactNumber)
        contactNumber.displayNumber = normId
        selectedContact.contactObj = contactNumber
        selectedContact.notFinded = ""
        view?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
        onNameChanged("")
        groupAdapter?.getContacts()?.add(selectedContact)
        scrollToLastSelected()
    }

    override fun onKeypadHidden() {}

    /**
     * A tap on a row in the contacts list. A single number is toggled directly, and several
     * numbers open a chooser first. Numbers already in the call only show the in-call message.
     */
    override fun onMemberRemoved(position: Int) {
        val contact: ContactWrapper? = contactsAdapter?.getItem(position) as ContactWrapper?
        if (contact != null && contact.contactObj != null) {
            val numbers = LinkedList(contact.contactObj?.getContactNumbers()!!)
            if (numbers.size == 1) {
                var `object` = numbers[0].fullNumber
                // The number used is the full number, then the plain number, then an empty string
                // when both are missing.
                `object` = if (!`object`.isNullOrEmpty()) {
                    numbers[0].fullNumber
                } else if (!numbers[0].number
                        .isNullOrEmpty()) {
                    numbers[0].number
                } else {
                    ""
                }

                if (!hasMemberWithJid(`object`!!)) {
                    toggleContactSelection(contact, position, `object`)
                } else {
                    showInCallMessage(`object`)
                }
            } else if (numbers.size > 1) {
                val dialogAdapter = AledtDialogAdapter(
                    context?.get(), contact.contactObj,
                    AledtDialogAdapter.ListType.ZANGI_CONTACTS
                )
                val builder = AlertDialogHelper.createAlertBuilder(context?.get())
                builder.setTitle(R.string.choose_number)
                // The picked dialog entry goes through the same full-then-plain fallback and
                // in-call check as the single-number path.
                builder.setAdapter(dialogAdapter) {
                        dialog, item ->
                    val contactNumber = dialogAdapter.items?.get(item)
                    var number: String =
                        contactNumber?.fullNumber ?: ""
                    number = if (number.isNullOrEmpty()) {
                        if (!contactNumber?.number.isNullOrEmpty()) contactNumber?.number ?: "" else ""
                    } else {
                        contactNumber?.fullNumber ?:""
                    }

                    if (!hasMemberWithJid(number)) {
                        toggleContactSelection(contact, position, number)
                    } else {
                        showInCallMessage(number)
                    }
                }

                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
                // The dialog width is fixed at 310 dp and its height wraps content. This is
                // applied after show so that the window exists.
                dialog.window!!.setLayout(
                    UiHelper.dpToPxInt(310),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                AlertDialogHelper.dismissCurrentDialog(dialog)
            }
        }
    }

    /**
     * Decides whether this tap selects or deselects the contact under the given number, then syncs
     * the chips, the checked ids and the visibility of the horizontal list.
     */
    private fun toggleContactSelection(
        contact: ContactWrapper,
        position: Int,
        jidToRemove: String
    ) {
        val contactId = contact.contactObj!!.id
        var needSelect: Boolean
        // The toggle-off path applies only when the contact has a checked entry and this exact
        // number is already selected.
        if (contactInCallMap.containsKey(contactId) && selectedContacts.containsKey(jidToRemove)) {
            val isInCall = if (contactInCallMap[contactId] != null) contactInCallMap[contactId]!! else false
            if (isInCall) {
                val contacts = groupAdapter?.getContacts()
                if (contacts != null) {
                    for (item in contacts) {
                        // A contact that is checked and whose chip was seeded from the live roster
                        // cannot be deselected here.
                        if (item.contactObj == contact.contactObj && item.isInCall) {
                            return
                        }
                    }
                }
            }
            needSelect = !isInCall
            var contactCount = 0
            // Counts how many selections belong to this contact id. The checked flag is updated
            // only when exactly one does, so a contact picked under two numbers keeps its check.
            for (item in selectedContacts.values) {
                if (item.contactObj!!.id == contactId) {
                    contactCount++
                }
            }

            if (contactCount == 1) {
                contactInCallMap[contactId ?: 0L] = needSelect
            }
        } else {
            val contacts = groupAdapter?.getContacts()
            // On a new selection the contact is marked checked unless the chip list is already
            // full.
            if (contacts == null || contacts.size != MAX_RECORD_COUNT) {
                contactInCallMap[contactId ?: 0L] = true
            }
            needSelect = true
        }

        if (needSelect) {
            val contacts = groupAdapter?.getContacts()
            // The cap is checked again before adding, because the new-selection branch sets
            // needSelect even when the list is full.
            if (contacts != null && contacts.size == MAX_RECORD_COUNT) {
                val limitText = MainApplication.context.getString(R.string.group_members_limit, MAX_RECORD_COUNT)
                Toast.makeText(
                    context?.get(),
                    limitText,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            selectedContacts[jidToRemove] = contact
            groupAdapter?.getContacts()?.add(contact)
            scrollToLastSelected()
        } else {
            if (selectedContacts.containsKey(jidToRemove)) selectedContacts.remove(jidToRemove)
            groupAdapter?.getContacts()?.remove(contact)
            groupAdapter?.notifyDataSetChanged()
        }

        // Clearing the recycled view pool makes rows rebind with the new checked ids rather than
        // reuse stale holders.
        view?.get()?.view?.contactScreen?.contactsRecyclerView?.recycledViewPool?.clear()
        contactsAdapter?.setCheckedIds(contactInCallMap)
        contactsAdapter?.notifyItemChanged(position)

        val horizontalRecyclerView = view?.get()?.view?.contactScreen?.horizontalRecyclerView
        // The chip list and its divider are shown when there is at least one chip and hidden when
        // there is none. Visibility is set only when it actually changes.
        if (groupAdapter?.getContacts() != null && !groupAdapter!!.getContacts().isEmpty()) {
            if (horizontalRecyclerView?.visibility != View.VISIBLE) {
                horizontalRecyclerView?.visibility = View.VISIBLE
                view?.get()?.view?.contactScreen?.horizontalRecyclerDivider?.visibility = View.VISIBLE
            }
        } else {
            if (horizontalRecyclerView?.visibility != View.GONE) {
                horizontalRecyclerView?.visibility = View.GONE
                view?.get()?.view?.contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
            }
        }
    }

    /**
     * Asks for confirmation, then hands the host role to the tapped member, leaves the call,
     * closes the screen and posts a recent-item update carrying the call id.
     */
    override fun onMemberClicked(position: Int) {
        val confirmClick = DialogInterface.OnClickListener { dialog, which ->
            val memberItem = getMembersAdapter()?.items?.get(position) ?: return@OnClickListener
            val session = CallSession.findActiveSession()
            if (session != null) {
                ConferenceManager.changeHost(session.sessionId, memberItem.member!!.memberJid)
                // A fake-call state needs its own hang-up call. Otherwise a normal hang-up is
                // used.
                if (session.isInFakeCallState()) {
                    session.hangUpFakeCall()
                } else {
                    session.hangUp()
                }
                getViewRef()?.get()?.hangupConferenceCall()
                val intent = Intent()
                intent.putExtra("callId", session.callId)
                NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.UPDATE_RECENT_ITEM, intent)
            }
        }
        AlertDialogHelper.showTwoButtonDialog(
            context?.get(),
            R.string.alert2_title_when_host_change,
            R.string.alert2_message_when_host_change,
            R.string.confirm,
            R.string.cancel,
            confirmClick,
            null,
            true
        )
    }

    override fun onCallReset() {}

    override fun onCallError() {}

    override fun onReconnecting() {
        view?.get()?.setHorizontalListVisibility(View.GONE, false)
    }

    /**
     * Ends the call for this user. An initiator with other members in the call is first offered a
     * choice between picking a new host and ending the call.
     */
    override fun onCallEnded() {
        // A null timer means no session was current at init, so the contacts list is shown
        // instead.
        if (timer == null) {
            view?.get()?.showContactsList()
            return
        }

        val conferenceManager = ConferenceManager
        if (conferenceManager.getCallInitiator() == AppUtils.getCurrentRegisteredUserId()) {
            // The prompt appears only when more than one in-call member is left. An initiator
            // alone leaves straight away.
            val membersCount: Int? = inCallAdapter?.members?.size
            if (membersCount != null && membersCount > 1) {
                // The "left" button builds a members list of everyone except the current user, all
                // pre-selected as host candidates. It shows that list with the flag true, and
                // rebuilds are suspended while the members view reports a host change.
                val positive = DialogInterface.OnClickListener { dialog, id ->
                    setMembersAdapter(
                        if (context?.get() != null) {
                            MembersViewAdapter(context?.get()!!)
                        } else {
                            MembersViewAdapter(MainApplication.context)
                        }
                    )
                    getMembersAdapter()?.listener = WeakReference(this)

                    val inCallMembers: MutableList<MemberListItem> = ArrayList()
                    if (inCallAdapter?.members != null) {
                        for (member in inCallAdapter?.members!!) {
                            if (member.memberJid != AppUtils.getCurrentRegisteredUserId()) {
                                val item = MemberListItem(member)
                                item.setSection(SectionType.IN_CALL_ITEM)
                                item.setSelected(true)
                                inCallMembers.add(item)
                            }
                        }
                    }

                    items = inCallMembers
                    getMembersAdapter()?.items = inCallMembers
                    getViewRef()?.get()?.setHorizontalListVisibility(View.VISIBLE, true)
                }
                // The "end group call" button leaves the call directly.
                val negative = DialogInterface.OnClickListener { dialog, id -> leaveCall() }

                AlertDialogHelper.showTwoButtonDialog(
                    context?.get(),
                    R.string.alert1_title_when_host_change,
                    R.string.alert1_message_when_host_change,
                    R.string.left,
                    R.string.end_group_call,
                    positive,
                    negative,
                    true
                )
                return
            }
        }

        leaveCall()
    }

    override fun onDataReceived(memberIds: ByteArray) {
        // Each byte is a member id looked up in the ids map. Byte.toInt sign-extends, so bytes
        // above 127 become negative keys. Unknown ids are skipped.
        for (memberId in memberIds) {
            val memberJid = ConferenceManager.getMembersIdsMap()[memberId.toInt()] ?: continue
            // The voice animation runs only when more than one member is listed, and only on the
            // matching row if it is visible.
            if (inCallAdapter?.members != null && inCallAdapter?.members!!.size > 1) {
                for (position in 0 until inCallAdapter?.members!!.size) {
                    val member = inCallAdapter?.members!![position]
                    if (member.memberJid == memberJid) {
                        val layoutManager = view?.get()?.view?.inCallRecyclerView?.layoutManager
                        val row = layoutManager?.findViewByPosition(position)
                        if (row != null) {
                            (row as InCallRecyclerItemView).getAvatarAndName()
                                .startVoiceAnimation()
                        }
                        break
                    }
                }
            }
        }
    }

    override fun onHeadsetDisconnected() {
        headsetConnected = false
    }

    override fun onHeadsetConnected() {
        headsetConnected = true
    }

    override fun onPeerJoined(jid: String) {
        // Removes the member with this jid from the in-call list.
        removeMember(jid)
    }

    /**
     * Mutes everyone: every member's entry is set to "1", the all-members command is sent, rows
     * are repainted, own output is muted and the button is synced.
     */
    override fun onConferenceReady() {
        val memberItems = membersAdapter?.items
        if (memberItems != null && memberItems.isNotEmpty()) {
            for (memberListItem in memberItems) {
                if (memberListItem.member == null) continue
                ConferenceManager.getParticipantMuteMap()
                    ?.put(memberListItem.member!!.memberJid, "1")
            }
        }
        ConferenceManager.muteUnMuteAllMembers(signalSession?.get()?.sessionId, "1")
        refreshMuteStatus()
        signalSession?.get()?.setOutputMuted(true)
        view?.get()?.view?.callControllerTab?.changeMuteButton("1")
    }

    override fun onCallStateChanged(jid: String, state: ChatMember.CallState) {
        updateInCallMember(jid, state)
    }

    /**
     * Rebuilds the in-call grid from the whole roster, animates from index 0 and refreshes the
     * members list. The refresh is skipped when filtering gives null.
     */
    override fun onCallEndedRemote() {
        val members: MutableList<ChatMember> = ArrayList()

        val conferenceManager = ConferenceManager
        if (conferenceManager.getCallMembersMap() != null) {
            members.addAll(conferenceManager.getCallMembersMap()!!.values)
        }
        val old: MutableList<ChatMember> = ArrayList()
        if (inCallAdapter?.members != null) {
            old.addAll(inCallAdapter?.members!!)
        }
        val list = filterAndSortMembers(members)
        inCallAdapter?.members = list?.toMutableList()
        val adapter = inCallAdapter
        if (adapter != null) {
            val count = adapter.itemCount
            val viewHolder = view?.get()
            viewHolder?.updateMembersCount(count)
        }
        list?.let {
            val differ = InCallMembersDiffer.instance
            val rv = view?.get()?.view?.inCallRecyclerView
            differ.animateChanges(old, it, rv, 0)
            differ.refresh()
            refreshMembersList()
        }
    }

    override fun onRemoteHangup(jid: String?) {
        removeMember(jid)
    }

    override fun changeHold(jid: String, hold: Boolean) {
        updateHoldState(jid, hold)
    }

    /**
     * Sets the hold caption and flag on the member's visible row. The flag makes
     * updateInCallMember leave that row's caption alone.
     */
    fun updateHoldState(from: String, isHold: Boolean) {
        val index = findMemberIndex(from)
        if (index == -1) return
        val layoutManager = view?.get()?.view?.inCallRecyclerView?.layoutManager
        val itemView = layoutManager?.findViewByPosition(index) ?: return
        val row = itemView as InCallRecyclerItemView
        if (isHold) {
            row.getAvatarAndName()
                .setCallingText(MainApplication.context.getString(R.string.call_on_hold))
        } else {
            row.getAvatarAndName().setCallingText("")
        }
        row.setHold(isHold)
    }

    override fun changeMute(jid: String, mode: String) {
        // Routing goes by mode, which is compared with user ids. If mode equals the current user's
        // id, nothing happens. If it equals neither that id nor the initiator's, rows are
        // repainted. If it equals the initiator's id, the else branch applies the initiator's
        // command.
        if (mode == AppUtils.getCurrentRegisteredUserId() || mode != ConferenceManager.getCallInitiator()) {
            if (mode == AppUtils.getCurrentRegisteredUserId() || mode == ConferenceManager.getCallInitiator()) {
                return
            }
            refreshMuteStatus()
        } else {
            // The initiator's command is read from the current user's entry in the participant
            // mute map, not from mode. "1" mutes and "0" asks before unmuting. A missing entry
            // or missing session changes nothing but the icons.
            val routingActive: Boolean? = signalSession?.get()?.isRoutingActive
            val number = ConferenceManager.getParticipantMuteMap()
                ?.get(AppUtils.getCurrentRegisteredUserId())
            // Any pending unmute prompt is closed first, so at most one is ever shown.
            muteDialog?.dismiss()
            if (routingActive != null && number != null) {
                if (number == "1") {
                    muteDialog?.dismiss()
                    // The mute alert banner is shown only while routing is inactive. Output is
                    // muted in both cases.
                    if (!routingActive) {
                        view?.get()?.view?.muteUnmuteAlertView?.visibility = View.VISIBLE
                    }
                    signalSession?.get()?.setOutputMuted(true)
                    view?.get()?.view?.callControllerTab?.changeMuteButton("1")
                } else if (routingActive && number == "0") {
                    val confirmClick =
                        DialogInterface.OnClickListener { dialog, position ->
                            val muteUnmuteAlertView = getViewRef()?.get()?.view?.muteUnmuteAlertView
                            if (muteUnmuteAlertView != null && muteUnmuteAlertView.visibility == View.VISIBLE) {
                                getViewRef()?.get()?.view?.muteUnmuteAlertView?.visibility = View.GONE
                            }
                            // Confirming unmutes local output, records "0" for the user and syncs
                            // the button. The banner is hidden if it is showing.
                            signalSession?.get()?.setOutputMuted(false)
                            ConferenceManager.getParticipantMuteMap()
                                ?.put(AppUtils.getCurrentRegisteredUserId(), "0")
                            getViewRef()?.get()?.view?.callControllerTab?.changeMuteButton("0")
                        }
                    val cancelClick =
                        DialogInterface.OnClickListener { dialog, position ->
                            onMemberLeft("1")
                            ConferenceManager.getParticipantMuteMap()
                                ?.put(AppUtils.getCurrentRegisteredUserId(), "1")
                            refreshMuteStatus()
                        }
                    val builder = AlertDialogHelper.createAlertBuilder(context?.get())
                    builder?.setTitle(R.string.unmute_alert_title)
                    builder?.setMessage(R.string.unmute_alert_message)
                    builder?.setCancelable(true)
                    if (builder != null) {
                        builder.setPositiveButton(
                            MainApplication.context.getString(R.string.confirm).uppercase(Locale.ROOT),
                            confirmClick
                        )
                    }
                    if (builder != null) {
                        builder.setNegativeButton(
                            MainApplication.context.getString(R.string.cancel).uppercase(Locale.ROOT),
                            cancelClick
                        )
                    }
                    muteDialog = builder?.create()
                    muteDialog?.setOnDismissListener { }
                    muteDialog?.show()
                    muteDialog?.window!!.setLayout(
                        AlertDialogHelper.getDialogWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            refreshMuteStatus()
        }
    }

    override fun onMuteToggled() {}

    override fun onCleared() {
        // Cancels the call timer when the ViewModel is cleared, so the timer task stops.
        timer?.cancel()
        super.onCleared()
    }

    override fun onMemberAdded(member: ChatMember?) {
        if (member != null) {
            // Sends a cancel command to the conference for the given member. A null member is
            // ignored.
            ConferenceManager.cancelMember(member.memberJid, signalSession?.get()?.sessionId)
        }
    }

    override fun onMemberMuteRequested(position: Int) {
        val inCallUser = membersAdapter?.items?.get(position)
        if (inCallUser?.member != null) {
            // Sends an add command for the jid of the member at this position in the members list.
            ConferenceManager.addMember(inCallUser.member!!.memberJid, signalSession?.get()?.sessionId)
        }
    }

    /**
     * Filters the members list by display name or number. The match is a case-sensitive substring
     * test, and header rows are dropped from a filtered result.
     */
    override fun onNumberChanged(number: String?) {
        if (number.isNullOrEmpty()) {
            // An empty or null query restores the full list kept in items.
            membersAdapter?.items = items
        } else {
            val list: MutableList<MemberListItem> = ArrayList()
            for (item in items) {
                if (item.member != null &&
                    (item.member!!.displayName.contains(number, false) ||
                            item.member!!.number.contains(number, false))
                ) {
                    list.add(item)
                }
            }
            membersAdapter?.items = list
        }
    }

    companion object {
        /**
         * Cap on picked chips. It is tested for equality in onKeypadShown and
         * toggleContactSelection and shown as the denominator of the picker subtitle.
         */
        private const val MAX_RECORD_COUNT = 4
    }
}
