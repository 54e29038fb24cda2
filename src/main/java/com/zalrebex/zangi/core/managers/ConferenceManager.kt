package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.SignalingEventType
import com.zalrebex.zangi.core.Signaling.SignalingMessageFromConference
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.pending.PendingType
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The group call of the moment: its room, its host and its members with their call and mute
 * states. Commands to the other members (mute, host change, removal, hold, existence check) go
 * through the pending queue as setting commands; the engine's answers come back through
 * onCommandResult. The call screen hears of changes through its UI listener.
 */
object ConferenceManager {
    private const val TAG = "ConferenceManager"

    @JvmField
    var callInitiator: String? = null

    @JvmField
    var isInitiateByMy: Boolean = false

    /** The call's members by jid. */
    @JvmField
    var callMembersMap: LinkedHashMap<String, ChatMember>? = null

    /** "1" muted, "0" not, by member jid. */
    private val muteMap = HashMap<String, String>()

    /** The members by the stream id the engine gives them. */
    private val membersIdsMap = HashMap<Int, String>()

    private var roomName: String? = null
    private var callId: String? = null
    private var uiListener: WeakReference<ConferenceCallUiListener>? = null

    @JvmStatic
    fun getCallMembersMap(): LinkedHashMap<String, ChatMember>? = callMembersMap

    @JvmStatic
    fun getParticipantMuteMap(): HashMap<String, String>? = muteMap

    @JvmStatic
    fun isInitiateByMy(): Boolean = isInitiateByMy

    @JvmStatic
    fun getCallInitiator(): String? = callInitiator

    @JvmStatic
    fun getMembersIdsMap(): Map<Int, String> = membersIdsMap

    @JvmStatic
    fun getRoomName(): String? = roomName

    @JvmStatic
    fun setRoomName(name: String?) {
        roomName = name
    }

    fun setUiListener(listener: WeakReference<ConferenceCallUiListener>?) {
        uiListener = listener
    }

    fun removeUiListener() {
        uiListener = null
    }

    private fun me(): String = AppUtils.getCurrentRegisteredUserId() ?: ""

    /**
     * Sends a setting command about the room's call; the answer carries the same msgId.
     */
    private fun command(type: PendingMessageType, values: Map<String, Any?>) {
        val time = System.currentTimeMillis()
        val msgId = "msgId$time"
        val map = HashMap<String, Any?>(values)
        map["msgId"] = msgId
        map["roomName"] = roomName
        map["callId"] = callId
        map["from"] = me()
        IncomingMessageHandler.submitPending(PendingMessage(map, time, msgId, false, type, PendingType.setting))
    }

    private fun membersOf(group: ZangiGroup): LinkedHashMap<String, ChatMember> {
        val members = LinkedHashMap<String, ChatMember>()
        for (member in group.actualMembers) {
            member.callState = if (member.memberJid == me()) ChatMember.CallState.IN_CALL else ChatMember.CallState.CALLING
            members[member.memberJid] = member
        }
        return members
    }

    // Starting and joining

    /**
     * Starts a call in the group, hosted by the user; the engine rings the other members, and the
     * group call screen opens.
     */
    @JvmStatic
    fun startCall(group: ZangiGroup, isGroupCall: Boolean) {
        roomName = group.filedUid
        callId = UUID.randomUUID().toString()
        callInitiator = me()
        isInitiateByMy = true
        callMembersMap = membersOf(group)
        muteMap.clear()
        ZangiWrapper.sendCreateConference(roomName + "/" + callId, isGroupCall)
        uiListener?.get()?.inCallMembersChange()
        ZangiEngine.getInstance().signallingService.signalingManager?.openConferenceCallScreen(-1)
    }

    /**
     * Joins the group's running call: the engine is asked whether it still runs, and puts the
     * user's leg into it if so (onJoined).
     */
    @JvmStatic
    fun joinCall(roomUid: String?, callId: String?) {
        roomName = roomUid
        this.callId = callId
        isInitiateByMy = false
        command(PendingMessageType.checkConferenceCallExist, mapOf("join" to 1))
    }

    /**
     * The engine has put the user's leg into the call that joinCall asked for: the group's members
     * make the call's list, and the group call screen opens.
     */
    fun onJoined() {
        // the group of the room's chat holds its members (a group read on its own has none)
        val group = ZangiEngine.getInstance().chatDatabase.getConversation(roomName)?.zangiGroup ?: return
        callMembersMap = membersOf(group)
        muteMap.clear()
        ZangiEngine.getInstance().signallingService.signalingManager?.openConferenceCallScreen(-1)
    }

    /**
     * Makes a group of the numbers, has it created on the server, and starts its call.
     */
    @JvmStatic
    fun createGroup(numbers: List<ContactNumber>, name: String?) {
        val group = ZangiGroup()
        group.createGroupChat(numbers, name ?: "", "", false)
        val database = ZangiEngine.getInstance().chatDatabase
        val conversation = database.createGroupConversation(group.filedUid, false)
        group.filedId = conversation.zangiGroup?.filedId
        database.isGroupActive(group)
        conversation.zangiGroup = group
        ZangiEngine.getInstance().messagingService.closeConversation(conversation)
        startCall(group, true)
    }

    @JvmStatic
    fun createGroupNameByChatMembers(members: List<ChatMember>?): String =
            members.orEmpty().joinToString(", ") { ContactNumber.getNumberName(it.memberJid, null) ?: it.memberJid }

    fun getGroupNameByContactsNumber(numbers: Collection<ContactNumber>): String =
            numbers.joinToString(", ") { number ->
                val jid = number.fullNumber ?: number.number ?: ""
                ContactNumber.getNumberName(jid, null) ?: jid
            }

    // Commands of the call

    @JvmStatic
    fun muteMember(sessionId: String?, mute: String, jid: String?) {
        if (jid == null) return
        muteMap[jid] = mute
        command(PendingMessageType.muteMemberInConference, mapOf("member" to jid, "mute" to mute))
    }

    @JvmStatic
    fun muteUnMuteAllMembers(sessionId: String?, mute: String) {
        callMembersMap?.keys?.filter { it != me() }?.forEach { muteMap[it] = mute }
        command(PendingMessageType.muteUnMuteAllMembersInConference, mapOf("mute" to mute))
    }

    @JvmStatic
    fun changeHost(sessionId: String?, jid: String?) {
        callInitiator = jid
        isInitiateByMy = jid == me()
        command(PendingMessageType.changeConferenceInitiator, mapOf("initiator" to jid))
        uiListener?.get()?.inCallMembersChange()
    }

    @JvmStatic
    fun cancelMember(jid: String?, sessionId: String?) {
        if (jid == null) return
        callMembersMap?.remove(jid)
        command(PendingMessageType.cancelMemberInConferenece, mapOf("member" to jid))
        uiListener?.get()?.inCallMembersChange()
    }

    /**
     * The member's state in the call changed; the call screen shows it.
     */
    @JvmStatic
    fun changeMemberCallStatus(jid: String?, state: ChatMember.CallState) {
        if (jid == null) return
        callMembersMap?.get(jid)?.callState = state
        uiListener?.get()?.updateCallStatus(jid, state)
    }

    @JvmStatic
    fun addMember(jid: String?, sessionId: String?) {
        if (jid != null) addMembers(arrayListOf(jid), sessionId)
    }

    /**
     * Rings the numbers into the call.
     */
    @JvmStatic
    fun addMembers(numbers: List<String>, sessionId: String?) {
        val members = callMembersMap ?: LinkedHashMap<String, ChatMember>().also { callMembersMap = it }
        for (number in numbers) {
            val member = members[number] ?: ChatMember().also { it.memberJid = number }
            member.callState = ChatMember.CallState.CALLING
            members[number] = member
        }
        val body = HashMap<String, Any?>()
        body["roomName"] = roomName
        body["callId"] = callId
        body["members"] = numbers
        ZangiWrapper.sendAddConfMember(JsonUtils.mapToJsonString(body))
        uiListener?.get()?.inCallMembersChange()
    }

    fun holdUnholdConference(sessionId: String?, hold: Boolean, remoteUser: String?) {
        command(PendingMessageType.holdUnlholdInConference, mapOf("hold" to hold, "member" to remoteUser))
        uiListener?.get()?.changeHold(me(), hold)
    }

    // Groups that change

    /**
     * A message came for a group the app did not know: the engine is asked whether the group
     * has a call running.
     */
    fun checkGroupExist(message: Any?, group: ZangiGroup) = checkConferenceCallId(group)

    /**
     * The group of the running call changed: its members that are new to the call are listed as
     * not in it yet.
     */
    fun checkRecentUpdate(group: ZangiGroup) {
        val members = callMembersMap ?: return
        if (group.filedUid != roomName) return
        for (member in group.actualMembers) {
            if (!members.containsKey(member.memberJid)) {
                member.callState = ChatMember.CallState.LEAVE
                members[member.memberJid] = member
            }
        }
        uiListener?.get()?.inCallMembersChange()
    }

    /**
     * Asks the engine whether the group has a call running.
     */
    fun checkConferenceCallId(group: ZangiGroup) {
        val saved = roomName
        roomName = group.filedUid
        command(PendingMessageType.checkConferenceCallExist, emptyMap())
        if (callMembersMap != null) roomName = saved
    }

    /**
     * A member's change in the room's call, as the engine tells it: a member who joins is in the
     * call, with the mute state the engine gives. The call screen hears of it on the main thread.
     */
    fun onConferenceEvent(type: SignalingEventType, event: SignalingMessageFromConference) {
        val member = event.member ?: return
        when (type) {
            SignalingEventType.group_call_event_join -> {
                val mute = event.mute
                runOnMainThread {
                    mute?.let { muteMap[member] = it }
                    changeMemberCallStatus(member, ChatMember.CallState.IN_CALL)
                }
            }
            else -> Logger.info(TAG, "conference event $type of $member")
        }
    }

    /**
     * The engine's answer to a command: the command leaves the queue, and the call's state and
     * screen follow the answer, on the main thread, where the screen's own changes run.
     */
    fun onCommandResult(type: SignalingEventType, answer: Map<String, Any?>) {
        answer["msgId"]?.toString()?.let { IncomingMessageHandler.pendingManager.releasePending(it) }
        runOnMainThread { showCommandResult(type, answer) }
    }

    private fun showCommandResult(type: SignalingEventType, answer: Map<String, Any?>) {
        val listener = uiListener?.get()
        val member = answer["member"]?.toString()
        when (type) {
            SignalingEventType.call_event_result_conf_mute -> if (member != null) listener?.changeMute(member, answer["mute"]?.toString())
            SignalingEventType.call_event_result_conf_mute_all,
            SignalingEventType.call_event_result_conf_change_initiator,
            SignalingEventType.call_event_result_conf_cancel -> listener?.inCallMembersChange()
            SignalingEventType.call_event_conf_call_existing_ack -> Logger.info(TAG, "call of ${answer["roomName"]} checked")
            else -> Logger.info(TAG, "not a conference answer: $type")
        }
    }
}
