/*
 * Sends channel requests to the server and routes each reply to the handler that asked for it. A
 * send method builds a string map whose "id" is a fresh msgId and stores the handler in
 * complections under that msgId. It then either submits a PendingMessage to IncomingMessageHandler
 * or, for search, link check, room info and pagination, calls ZangiWrapper directly. The matching
 * response method, or errorRequest on failure, releases the pending entry, updates the local chat
 * database where the reply changes a channel, then calls the handler once and removes it. Some
 * handlers are posted to the main handler; the rest run on the responding thread.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.Signaling.SignalingChannelError
import com.zalrebex.zangi.core.Signaling.SignalingChannelInfo
import com.zalrebex.zangi.core.model.sms.Channel
import com.zalrebex.zangi.core.model.sms.ChannelAccessType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.pending.PendingMessageType
import com.zalrebex.zangi.core.pending.PendingType
import com.zalrebex.zangi.core.services.impl.IncomingMessageHandler
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Singleton holding the pending completion handlers and three process-wide flags. Every msgId is
 * "msgId" plus a request time in milliseconds, for example "msgId1700000000000". The time is
 * raised by one whenever it would repeat, so requests started in the same millisecond still get
 * distinct keys.
 */
object ChannelRoomManager {

    /**
     * Only changeChannel and the setter change this. It becomes true after a channel info reply
     * whose room has sensitive content 1 and a user status other than NO_MEMBER; every other
     * changeChannel call resets it to false.
     */
    private var isChannelInfoAndIMember = false
    /**
     * True from joinChannelByDeepLinkCase until either sendGetRoomInfo overload clears it;
     * responseGetChannelInfo does not reset it, so every info reply in between skips the
     * sensitive-content notice.
     */
    private var isDeepLink = false
    /**
     * showSensitiveMessage sets this after it posts a notice; while it is true, no further notice
     * is posted until setShowSensitiveContent clears it.
     */
    private var isShowSensitiveContent = false

    fun isShowSensitiveContent(): Boolean {
        return isShowSensitiveContent
    }

    fun setShowSensitiveContent(showSensitiveContent: Boolean) {
        isShowSensitiveContent = showSensitiveContent
    }


    fun isChannelInfoAndIMember(): Boolean {
        return isChannelInfoAndIMember
    }

    fun setChannelInfoAndIMember(channelInfoAndIMember: Boolean) {
        isChannelInfoAndIMember = channelInfoAndIMember
    }

    /**
     * Marks the next info response as coming from a deep link, so responseGetChannelInfo skips the
     * sensitive-content notice. A known channel has its conversation opened at once.
     * An unknown one is looked up on the server by nickname with an empty roomName.
     */
    fun joinChannelByDeepLinkCase(nickName: String) {
        // The flag below is set before either branch, so it also holds when the channel is found
        // locally and no info request is sent.
        val channel = ZangiEngine.getInstance().chatDatabase.getChannel(nickName)
        isDeepLink = true
        if (channel != null) {
            // The conversation is read by the channel's filedUid, not by the nickname.
            val conversation = ZangiEngine.getInstance().chatDatabase?.getConversation(channel.filedUid)
            // Posting to the main handler keeps the screen change on the UI thread, whichever
            // thread called this method.
            MainApplication.getMainHandler().post{
                ZangiConversationManager.openConversationScreen(conversation)
            }
        } else {
            val dictionary: HashMap<String, Any> = HashMap()
            val currentTimeMillis = nextRequestTime()
            val msgId: String = "msgId" + currentTimeMillis
            dictionary["id"] = msgId
            dictionary["roomName"] = ""
            dictionary["nickname"] = nickName
            // Whichever response finds this msgId calls this handler. responseGetChannelInfo
            // passes roomName, or "" when it is absent. errorRequest passes the error's roomName,
            // which may be null and then opens nothing.
            val complection: (Map<String, Any?>?) -> Unit = {
                val conversationName = it?.get("roomName")
                conversationName?.let {
                    val conversation = ZangiEngine.getInstance().chatDatabase?.getConversation(conversationName as String)
                    MainApplication.getMainHandler().post{
                        ZangiConversationManager.openConversationScreen(conversation)
                    }
                }
            }
            // The handler is stored before submitPending, so a reply that arrives at once already
            // finds it.
            complections[msgId] = complection
            // The request time serves as the PendingMessage time and is also the number inside
            // msgId.
            val pendingMessage = PendingMessage(dictionary, currentTimeMillis, msgId, true, PendingMessageType.getChannelInfo, PendingType.setting)
            IncomingMessageHandler.instance.submitPending(pendingMessage)
        }
    }

    /**
     * Completion handlers keyed by msgId. get, put and remove are synchronized on the map itself;
     * other HashMap methods are not. Each response first sets the entry to null and then removes
     * it. A stored null reads the same as a missing entry to the ?.let and null checks below.
     */
    private var complections: HashMap<String, ((Map<String, Any?>?) -> Unit)?> = object : HashMap<String, ((Map<String, Any?>?) -> Unit)?>() {
        @Synchronized
        override fun get(key: String): ((Map<String, Any?>?) -> Unit)? = super.get(key)

        @Synchronized
        override fun put(key: String, value: ((Map<String, Any?>?) -> Unit)?): ((Map<String, Any?>?) -> Unit)? = super.put(key, value)

        @Synchronized
        override fun remove(key: String): ((Map<String, Any?>?) -> Unit)? = super.remove(key)
    }

    /**
     * Error kinds for channel requests; declaration order fixes each ordinal, with NONE at 0.
     */
    enum class ChannelErrorsEnum {
        NONE,
        ROOM_NOT_FOUND,
        USER_BLOCKED,
        PERMISSION_DENIED,
        PARAMETER_MISMATCH,
        ROOM_IS_NOT_PAID,
        NOT_ENOUGH_BALANCE,
        INCORRECT_VERIFY_CODE,
        BILLING_ERROR,
        NICKNAME_IN_USE,
        INCORRECT_PASSWORD
    }

    /**
     * Builds the create-channel parameters from the conversation's channel. The channel type and
     * access type go in as ordinal strings under "isPrivate" and "isPaid". For example, a
     * channelType with ordinal 1 gives "isPrivate" = "1", and a null ordinal gives the string
     * "null" because toString is called on a nullable Int. The channel name goes under "subject".
     */
    private fun getChannelCreateModel(conversation: Conversation?, members: String, msgId: String, currency: String): HashMap<String, Any> {
        val dictionary: HashMap<String, Any> = HashMap()
        // Without a channel the map is empty and lacks even "id"; sendCreateChannelOnServer still
        // submits it when connected.
        val channel = conversation?.zangiGroup?.channel ?: return dictionary
        // The channel link is sent as "nickname", or "" when it is absent.
        val nickname = conversation.zangiGroup?.channel?.channelLink ?: ""
        val subject = conversation.zangiGroup?.channel?.channelType?.ordinal
        val description = conversation.zangiGroup?.channel?.channelDescription
        val isPaid = conversation.zangiGroup?.channel?.channelAccessType?.ordinal
        val amount = conversation.zangiGroup?.channel?.amount
        val name = conversation.zangiGroup?.channel?.channelName
        val roomName = conversation.zangiGroup?.filedUid
        dictionary["id"] = msgId
        dictionary["roomName"] = roomName ?: ""
        dictionary["nickname"] = nickname
        // The email is read from preferences under a fixed key and defaults to an empty string.
        dictionary["email"] = ZangiEngine.getInstance().preferences.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "")
        dictionary["subject"] = name ?: ""
        dictionary["description"] = description ?: ""
        dictionary["isPrivate"] = subject.toString()
        dictionary["members"] = members
        dictionary["admins"] = ""
        dictionary["isPaid"] = isPaid.toString()
        // A null amount becomes an empty string rather than "null".
        dictionary["amount"] = amount?.toString() ?: ""
        dictionary["currency"] = currency
        // A null sensitive flag is sent as "0".
        val isSensitive = conversation.zangiGroup?.channel?.isSensitiveContent ?:0
        dictionary["isSensitiveContent"] = isSensitive.toString()
        return dictionary
    }

    /**
     * A null or empty roomName returns without calling the handler, so the caller gets no reply at
     * all.
     */
    fun sendChannelValidate(roomName: String?, completionHandler: (Map<String, Any?>?) -> Unit) {
        if (roomName.isNullOrEmpty()) {
            return
        }
        val dictionary: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        dictionary["id"] = msgId
        dictionary["roomName"] = roomName
        // The account's identity email goes with validate, invite, leave, delete, join and kick
        // requests.
        dictionary["email"] = UserAccount.getIdentityEmail()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(dictionary, currentTimeMillis, msgId, true, PendingMessageType.validateChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * The validate reply passes nothing on: the handler is called with an empty map on the
     * responding thread.
     */
    fun responseChannelValidate(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        if (event.msgId != null) {
            complections[event.msgId!!]?.let { closure ->
                val resp: HashMap<String, Any?> = HashMap()
                closure(resp)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Channel searchController
    fun sendSearchChannel(str: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // Search goes straight through ZangiWrapper rather than the pending queue, so
        // responseChannelSearch receives the msgId as a separate argument and releases nothing.
        val dictionary: HashMap<String, Any> = HashMap()
        val msgId: String = "msgId" + nextRequestTime()
        dictionary["id"] = msgId
        dictionary["search"] = str
        complections[msgId] = completionHandler
        ZangiWrapper.sendSearchChannel(dictionary)
        Logger.info("ssssssssss", "sendSearchChannel msgId == $msgId")
    }

    /**
     * The handler gets the channel list, which may be null, under "channels", posted to the main
     * handler. The entry is removed at once, before the posted handler runs, so a repeated reply
     * finds nothing. A null msgId drops the reply.
     */
    fun responseChannelSearch(channelMessages: ArrayList<SignalingChannelInfo>?, msgId: String?) {
        if (msgId != null) {
            val model = HashMap<String, Any?>()
            model["channels"] = channelMessages

            complections[msgId]?.let { closure ->
                MainApplication.getMainHandler().post { closure(model) }
                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }


    fun responseCheckChannelLink(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        if (event.msgId != null) {
            val model: HashMap<String, Any?> = HashMap()
            // Availability is passed on as a string, or as null when the reply lacks it.
            model["availability"] = if (event.availability != null) event.availability.toString() else null
            model["nickname"] = event.nickname

            complections[event.msgId!!]?.let { closure ->
                MainApplication.getMainHandler().post { closure(model) }
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    /**
     * Sent directly like search; the link goes under "nickname", and the handler later gets
     * "availability" and "nickname" on the main thread.
     */
    fun sendCheckChannelLink(link: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        val dictionary: HashMap<String, Any> = HashMap()
        val msgId: String = "msgId" + nextRequestTime()
        dictionary["id"] = msgId
        dictionary["nickname"] = link
        complections[msgId] = completionHandler
        ZangiWrapper.sendCheckNickname(dictionary)
    }

    /**
     * A null channel answers the handler with null at once, on the caller's thread. Null fields of
     * the channel are sent as empty strings.
     */
    fun sendChanelEdit(channel: Channel?, completionHandler: (Map<String, Any?>?) -> Unit) {
        if (channel == null) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = channel.filedUid ?: ""
        params["nickname"] = channel.channelLink ?: ""
        params["subject"] = channel.channelName ?: ""
        params["description"] = channel.channelDescription ?: ""
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.editChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * The local channel changes only when the server reports error 0. The stored handler is
     * called with roomName and then removed.
     */
    fun responseEditChannel(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        val error = event.error
        if (error != null) {
            if (error == 0) {
                changeChannel(event, false)
            }
        }
        if (event.msgId != null) {
            // The handler runs on the responding thread, after any local change has been saved.
            val completion = complections[event.msgId!!]
            if (completion != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                completion(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Channel get memebers
    fun sendGetChannelMembers(roomName: String?, offset: Int, limit: Int, completionHandler: (Map<String, Any?>?) -> Unit) {
        // A null or empty roomName answers null at once. Offset and limit are sent as decimal
        // strings; for example, 20 and 50 become "20" and "50".
        if (roomName.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomName
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.membersChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * The handler gets owners, admins and members as the reply holds them, posted to the main
     * handler; no local data changes.
     */
    fun responseGetChannelMembers(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        val msgId = event.msgId
        if (msgId != null) {
            complections[msgId]?.let { closure ->
                val model: HashMap<String, Any?> = HashMap()
                model["owners"] = event.owners
                model["admins"] = event.admins
                model["members"] = event.members
                MainApplication.getMainHandler().post { closure(model) }
                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }

    fun sendInviteChannel(roomId: String?, members: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // An empty roomId returns without calling the handler; members are sent as one string, as
        // given.
        if (roomId.isNullOrEmpty()) {
            return
        }
        val dictionary: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        dictionary["id"] = msgId
        dictionary["roomName"] = roomId
        dictionary["members"] = members
        dictionary["email"] = UserAccount.getIdentityEmail()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(dictionary, currentTimeMillis, msgId, true, PendingMessageType.inviteChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * The handler gets an empty map on the responding thread.
     */
    fun responseInviteChannel(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        val msgId = event.msgId
        if (msgId != null) {
            complections[msgId]?.let { closure ->
                val params: HashMap<String, Any?> = HashMap()
                closure(params)
                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }

    //Channel leave
    fun sendLeaveChannel(pid: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // Leaving sends the account's username as the only member, or an empty string when none is
        // stored.
        val dictionary: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        dictionary["id"] = msgId
        dictionary["roomName"] = pid
        dictionary["email"] = UserAccount.getIdentityEmail()
        dictionary["members"] = UserAccount.getUsername() ?: ""
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(dictionary, currentTimeMillis, msgId, true, PendingMessageType.leaveChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * Local cleanup runs only when the reply has a msgId, and it runs before the handler. The
     * room's messages are removed, the channel's userStatus and unread count take the reply's
     * userStatus, and isConversationEmpty runs on the conversation. The handler then gets "status"
     * on the main thread.
     */
    fun responseLeaveChannel(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        val msgId = event.msgId
        if (msgId != null) {
            ZangiEngine.getInstance().chatDatabase.removeMessagesByNumber(event.roomName)
            // roomName is required from here on; !! throws on null.
            val conversation = ZangiEngine.getInstance().chatDatabase.getConversation(event.roomName!!)
            conversation?.zangiGroup?.channel?.userStatus = event.userStatus
            ZangiEngine.getInstance().chatDatabase.setUnreadCount(event.roomName, event.userStatus)
            ZangiEngine.getInstance().chatDatabase.isConversationEmpty(conversation)
            Logger.info("haaaaaaaaaaaaaaaayk", "   2..  " + event.userStatus.toString())
            complections[msgId]?.let { closure ->
                val params: HashMap<String, Any?> = HashMap()
                params["status"] = event.userStatus

                MainApplication.getMainHandler().post { closure(params) }

                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }

    //Channel Delete
    fun sendDeleteChannel(roomId: String?, completionHandler: (Map<String, Any?>?) -> Unit) {
        // A null or empty roomId answers null at once; otherwise the handler waits for
        // responseDeleteChannel or errorRequest.
        if (roomId.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomId
        params["email"] = UserAccount.getIdentityEmail()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.deleteChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)

    }

    /**
     * deleteChannel runs even when the reply has no msgId. The handler then gets the room under
     * "channelId", not "roomName".
     */
    fun responseDeleteChannel(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        deleteChannel(event.roomName)
        val msgId = event.msgId
        if (msgId != null) {
            complections[msgId]?.let { closure ->
                val params: HashMap<String, Any?> = HashMap()
                params["channelId"] = event.roomName
                closure(params)
                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }

    //Channel Create
    fun sendCreateChannelOnServer(conversation: Conversation?, members: String, currency: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // The time is taken before the connection check, so an offline attempt still advances
        // nextRequestTime.
        val id = nextRequestTime()
        val msgId = "msgId$id"
        val params = getChannelCreateModel(conversation, members, msgId, currency)

        val isConnected = checkConnection()
        if (isConnected) {
            complections[msgId] = completionHandler
            val pendingMessage = PendingMessage(params, id, msgId, true, PendingMessageType.createChanne, PendingType.setting)
            IncomingMessageHandler.instance.submitPending(pendingMessage)
        } else {
            // When offline, nothing is stored or submitted; the handler gets "connection" =
            // "error" at once, on the caller's thread.
            val resp: HashMap<String, Any> = HashMap()
            resp["connection"] = "error"
            completionHandler(resp)
        }
    }

    /**
     * The event may be null. Only a reply with a msgId builds the local channel, and
     * createdChannel runs before the handler gets "connection" = "connected" and the room name.
     */
    fun responseCreateChannelOnServer(event: SignalingChannelInfo?) {
        Logger.info("ssssssssssssss", "responseCreateChannelOnServer event?.msgId == ${event?.msgId} ")
        removeMessageFromPending(event)
        if (event?.msgId != null) {
            createdChannel(event)
            complections[event.msgId!!]?.let { closure ->
                val model: HashMap<String, Any> = HashMap()
                model["connection"] = "connected"
                model["roomName"] = event.roomName ?: ""
                closure(model)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Get Channel Info
    fun sendGetRoomInfo(roomId: String?) {
        // No handler is stored and nothing is queued, and the id is the plain current time without
        // the nextRequestTime bump. Clearing isDeepLink lets the following info reply post the
        // sensitive notice.
        if (roomId == null) {
            return
        }
        isDeepLink = false
        val id = System.currentTimeMillis()
        val params = HashMap<String, Any>()
        val msgId = "msgId$id"
        params["id"] = msgId
        params["roomName"] = roomId
        params["nickname"] = ""
        ZangiWrapper.sendGetRoomInfo(params)
    }

    /**
     * Sends when either a roomId or a non-empty nickname is given. For example, (null, "") sends
     * nothing and leaves isDeepLink as it was, while (null, "news") sends roomName "" with that
     * nickname.
     */
    fun sendGetRoomInfo(roomId: String?, nickName: String) {

        if (roomId != null || nickName.isNotEmpty()) {
            isDeepLink = false
            val id = System.currentTimeMillis()
            val params = HashMap<String, Any>()
            val msgId = "msgId$id"
            params["id"] = msgId
            params["roomName"] = roomId ?: ""
            params["nickname"] = nickName
            ZangiWrapper.sendGetRoomInfo(params)
        }
    }

    /**
     * Order matters here. The pending entry is released, then the reply is applied with isInfo
     * true so isChannelInfoAndIMember is recomputed. The notice check then reads the channel that
     * changeChannel has just updated. Only then does the handler run on the responding thread,
     * with roomName ("" when absent).
     */
    fun responseGetChannelInfo(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        changeChannel(event, true)
        if (!isDeepLink) {
            showSensitiveMessage(event)
        }
        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val dictionary: HashMap<String, Any?> = HashMap()
                dictionary["roomName"] = event.roomName ?: ""
                complection(dictionary)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Channel join
    fun sendChannelJoin(room: Conversation?, password: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // filedUid is read below with !!, so a channel reaching that point needs a filedUid as
        // well as the filedId checked here.
        val roomId = room?.zangiGroup?.channel?.filedId
        if (roomId == null) {
            completionHandler(null)
            return
        }

        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId: String = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = room?.zangiGroup?.channel?.filedUid!!
        params["nickname"] = room.zangiGroup?.channel?.channelLink ?: ""
        params["email"] = UserAccount.getIdentityEmail()
        params["password"] = password
        params["verifyCode"] = ""
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.joinChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * Joining applies the reply with isInfo false, which resets isChannelInfoAndIMember. The
     * handler gets "status" (0 when absent) and roomName on the main thread.
     */
    fun responseChannelJoin(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        val msgId = event.msgId
        if (msgId != null) {
            changeChannel(event, false)

            val completion = complections[msgId]
            if (completion != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["status"] = event.userStatus ?: 0
                params["roomName"] = event.roomName ?: ""
                MainApplication.getMainHandler().post {
                    completion(params)
                }
                complections[msgId] = null
                complections.remove(msgId)
            }
        }
    }

    //Channel kick Member
    fun sendChannelKickMember(roomName: String?, members: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        // A null or empty roomName answers null at once; members are passed through as one string.
        if (roomName.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomName
        params["members"] = members
        params["email"] = UserAccount.getIdentityEmail()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.kicChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * Kick, add-to-blacklist, remove-from-blacklist and role replies all give the handler only
     * roomName, on the responding thread, with no local change.
     */
    fun responseChannelKickMember(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    /**
     * The three blacklist requests share one shape: a null or empty roomName answers null at once.
     * The fetch sends only roomName, while add and delete also send the members string, each under
     * its own PendingMessageType.
     */
    fun sendGetChannelBlackList(roomName: String?, completionHandler: (Map<String, Any?>?) -> Unit) {
        if (roomName.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomName
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.blackListChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    fun sendAddMemberInBlackList(roomName: String?, members: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        if (roomName.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomName
        params["members"] = members
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.blockChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    fun sendDeleteMembersFromBlackList(roomName: String?, members: String, completionHandler: (Map<String, Any?>?) -> Unit) {
        if (roomName.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomName
        params["members"] = members
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.unBlockChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    /**
     * The handler gets "blockList" on the main thread; without a msgId nothing is released or
     * called.
     */
    fun responseGetChannelBlackList(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        event.msgId?.let { msgId ->
            complections[msgId]?.let { closure ->
                var params: HashMap<String, Any?> = HashMap()
                params["blockList"] = event.blockList

                MainApplication.getMainHandler().post { closure(params) }
                complections[msgId] = null
                complections.remove(msgId)
            }
        }


    }

    fun responseAddMemberInBlackList(event: SignalingChannelInfo) {
        removeMessageFromPending(event)
        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }

    }

    fun responseDeleteMembersFromBlackList(event: SignalingChannelInfo) {
        removeMessageFromPending(event)

        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Change Member Role
    fun sendChangeChannelMemberRole(roomId: String?, members: String, roleId: Int, completionHandler: (Map<String, Any?>?) -> Unit) {
        // roleId is sent as a decimal string, so 2 becomes "2"; a null or empty roomId answers
        // null at once.
        if (roomId.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomId
        params["members"] = members
        params["roleId"] = roleId.toString()
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.meberRolChannel, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    fun responseChannelMemberRole(event: SignalingChannelInfo) {
        removeMessageFromPending(event)

        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    //Check member
    fun sendCheckMember(roomId: String?, number: String?, completionHandler: (Map<String, Any?>?) -> Unit) {
        // Both roomId and number are required; if either is null or empty, the handler gets null
        // at once.
        if (roomId.isNullOrEmpty() || number.isNullOrEmpty()) {
            completionHandler(null)
            return
        }
        val params: HashMap<String, Any> = HashMap()
        val currentTimeMillis = nextRequestTime()
        val msgId = "msgId" + currentTimeMillis
        params["id"] = msgId
        params["roomName"] = roomId
        params["number"] = number
        complections[msgId] = completionHandler
        val pendingMessage = PendingMessage(params, currentTimeMillis, msgId, true, PendingMessageType.checkChannelMember, PendingType.setting)
        IncomingMessageHandler.instance.submitPending(pendingMessage)
    }

    fun responseCheckMember(event: SignalingChannelInfo) {
        removeMessageFromPending(event)

        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["roomName"] = event.roomName ?: ""
                params["number"] = event.number ?: ""
                // A missing userStatus becomes "", so the handler may see either a number or a
                // string under that key.
                params["userStatus"] = event.userStatus?: ""
                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }
    }

    /**
     * Sends without a handler or a pending entry. The id is the plain current time, a null
     * roomName is sent as "", and limit and syncTime go as decimal strings.
     */
    fun sendGetPaginationMessages(roomName: String?, limit: Int, syncTime: Long) {
        val params: HashMap<String, Any> = HashMap()
        val msgId: String = "msgId" + System.currentTimeMillis()
        params["id"] = msgId
        params["roomName"] = roomName ?: ""
        params["limit"] = limit.toString()
        params["syncTime"] = syncTime.toString()
        ZangiWrapper.sendGetMessages(params)
    }

    ////////////////////PRIVATE
    private fun checkConnection(): Boolean {
        // Only sendCreateChannelOnServer checks the connection; every other request is queued or
        // sent regardless.
        return ZangiEngine.getInstance().networkService.isConnected
    }

    /**
     * Holds the last value handed out by nextRequestTime; it never decreases.
     */
    private var lastRequestTime = 0L

    /**
     * Returns a strictly rising value, even within one millisecond or after the clock steps back.
     * With a last value of 1000, a call at 1000 gives 1001, a following call at 995 gives 1002,
     * and a later call at 1005 gives 1005. The lock keeps concurrent callers from getting the same
     * value.
     */
    @Synchronized
    private fun nextRequestTime(): Long {
        val now = System.currentTimeMillis()
        lastRequestTime = if (now > lastRequestTime) now else lastRequestTime + 1
        return lastRequestTime
    }

    /**
     * Plain timestamp without the nextRequestTime bump; createInfoMessage uses it for every info
     * message except the sensitive-content notice.
     */
    private fun messageID(): String {
        return "msgId${System.currentTimeMillis()}"
    }

    /**
     * Copies a channel reply into the local conversation. A conversation that is not found is
     * looked up again with findConversation(roomName, true). Every field assignment is a safe
     * call, so a missing conversation, group or channel skips them. The saves and the
     * GROUP_CHANGED notice still run with whatever was found, possibly null.
     */
    private fun changeChannel(room: SignalingChannelInfo, isInfo: Boolean) {
        var conversation = ZangiEngine.getInstance().chatDatabase.getConversation(room.roomName)
        if (conversation == null) {
            conversation = ZangiEngine.getInstance().chatDatabase.findConversation(room.roomName, true)
        }
        isChannelInfoAndIMember = if (isInfo){
            // userStatus is an Int compared with NO_MEMBER's ordinal, so the order of UserStatus
            // must match the numbers in replies.
            room.isSensitiveContent == 1 && room.userStatus != UserStatus.NO_MEMBER.ordinal
        } else {
            false
        }
        conversation?.zangiGroup?.channel?.userStatus = room.userStatus
        conversation?.zangiGroup?.channel?.channelName = room.subject
        conversation?.zangiGroup?.channel?.membersCount = room.memberCount
        conversation?.zangiGroup?.channel?.channelDescription = room.description
        conversation?.zangiGroup?.channel?.groupId = conversation?.zangiGroup?.filedId
        // channelId takes the channel's filedId, or -1 when there is none.
        conversation?.zangiGroup?.channelId = conversation?.zangiGroup?.channel?.filedId ?: -1
        conversation?.zangiGroup?.channel?.channelLink = room.deepLink
        // Only isPaid == 1 marks the channel PAID; 0, any other value or null gives FREE.
        conversation?.zangiGroup?.channel?.channelAccessType = if (room.isPaid != null && room.isPaid == 1) {
            ChannelAccessType.PAID
        } else {
            ChannelAccessType.FREE
        }
        conversation?.zangiGroup?.channel?.amount = room.amount
        conversation?.zangiGroup?.channel?.currency = room.currency
        conversation?.zangiGroup?.channel?.isSensitiveContent = room.isSensitiveContent
        conversation?.zangiGroup?.channel?.verified = room.isVerified
        // The subject also becomes the conversation's display name and the group's filedName.
        conversation?.displayName = room.subject
        conversation?.zangiGroup?.filedName = room.subject

        if (conversation != null) {
            // Each view-count entry updates the unread count stored under its key, and the
            // conversation keeps its own copy of the map. A null or empty map leaves both
            // unchanged.
            if (room.viewCountMap != null && room.viewCountMap!!.isNotEmpty()) {
                for ((key, value) in room.viewCountMap!!) {
                    ZangiEngine.getInstance().chatDatabase.updateUnreadCount(key, value)
                }
                conversation.viewCountMap = HashMap(room.viewCountMap!!)
            }
        }

        ZangiEngine.getInstance().chatDatabase.isConversationEmpty(conversation)
        ZangiEngine.getInstance().chatDatabase.saveGroup(conversation?.zangiGroup)
        ZangiEngine.getInstance().chatDatabase.saveChannel(conversation?.zangiGroup?.channel)
        NotificationCenter.postNotification(NotificationId.GROUP_CHANGED, conversation)
    }

    /**
     * Releases the pending entry by msgId; a null event or a null msgId does nothing.
     */
    private fun removeMessageFromPending(event: SignalingChannelInfo?) {
        Logger.info("ssssssssssssss", "removeMessageFromPending event?.msgId == ${event?.msgId}")
        event?.msgId?.let {
            IncomingMessageHandler.instance.pendingManager.releasePending(it)
        }
    }

    /**
     * Builds a local info message: an incoming, already seen group message in the room. It is
     * addressed to the username read from preferences (null by default) and stamped with the
     * current time.
     */
    private fun createInfoMessage(roomInfo: SignalingChannelInfo, type: MessageType): ZangiMessage {
        val message = ZangiMessage()
        message.to = ZangiEngine.getInstance().preferences.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        message.chat = roomInfo.roomName
        message.from = roomInfo.from
        message.msgInfo = roomInfo.msgInfo
        message.isIncoming = true
        message.isGroup = true
        message.status = MessageStatus.seen
        val currentTimeMillis = System.currentTimeMillis()
        message.messageType = type
        message.time = currentTimeMillis
        // the sensitive content notice always uses a fixed id
        if (type == MessageType.sensitiveContent) {
            message.msgId = MessageType.sensitiveContent.name
        } else {
            message.msgId = messageID()
        }
        return message
    }

    /**
     * Builds local records for a channel the server has just created. A new conversation gets a
     * fresh group and channel whose ids come from the conversation findConversation returned. An
     * existing one has its name, link and verified flag updated and is no longer pending creation.
     */
    private fun createdChannel(roomInfo: SignalingChannelInfo) {
        val roomName = roomInfo.roomName
        if (roomName.isNullOrEmpty()) {
            return
        }

        var conversation = ZangiEngine.getInstance().chatDatabase.getConversation(roomName)
        if (conversation == null) {
            conversation = ZangiEngine.getInstance().chatDatabase.findConversation(roomName, true)

            val group = ZangiGroup()

            group.filedUid = roomInfo.roomName
            // The ids come from the conversation that findConversation returned. If that is null,
            // they stay null and the new group is never attached to a conversation.
            group.filedId = conversation?.zangiGroup?.filedId

            val channel = Channel()
            channel.filedUid = roomInfo.roomName
            channel.filedId = conversation?.zangiGroup?.channel?.filedId
            channel.groupId = group.filedId
            channel.membersCount = roomInfo.memberCount
            channel.channelLink = roomInfo.deepLink
            channel.channelName = roomInfo.subject
            channel.isSensitiveContent = roomInfo.isSensitiveContent
            channel.verified = roomInfo.isVerified

            ZangiEngine.getInstance().chatDatabase.saveChannel(channel)

            group.channel = channel
            ZangiEngine.getInstance().chatDatabase.saveGroup(group)

            // These flags mark the conversation as a channel group, and lastUpdateDate takes the
            // current time.
            conversation?.zangiGroup = group
            conversation?.lastUpdateDate = System.currentTimeMillis()
            conversation?.isGroup = true
            conversation?.isChannel = true

            ZangiEngine.getInstance().chatDatabase.isConversationEmpty(conversation)
            // The new conversation is marked read through the messaging service.
            ZangiEngine.getInstance().messagingService.markConversationRead(conversation)
        } else {
            val zangiGroup = conversation.zangiGroup
            zangiGroup?.channel?.channelName = roomInfo.subject
            zangiGroup?.channel?.channelLink = roomInfo.deepLink
            zangiGroup?.channel?.verified = roomInfo.isVerified
            zangiGroup?.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED)
            conversation.zangiGroup = zangiGroup
            ZangiEngine.getInstance().chatDatabase.isConversationEmpty(conversation)
            ZangiEngine.getInstance().chatDatabase.saveGroup(zangiGroup)
            ZangiEngine.getInstance().chatDatabase.saveChannel(zangiGroup?.channel)
        }

        // After either branch, a sensitive channel first gets the fixed-id sensitive notice, then
        // every created channel gets a channel_create message. Each message is passed to
        // sendMessage and then to retryMessage.
        val sensitiveContent = conversation?.zangiGroup?.channel?.isSensitiveContent
        if (sensitiveContent != null && sensitiveContent == 1) {
            val sensitiveMessage = createInfoMessage(roomInfo, MessageType.sensitiveContent)
            ZangiEngine.getInstance().messagingService.sendMessage(sensitiveMessage)
            ZangiEngine.getInstance().messagingService.retryMessage(sensitiveMessage)
        }

        val message = createInfoMessage(roomInfo, MessageType.channel_create)
        ZangiEngine.getInstance().messagingService.sendMessage(message)
        ZangiEngine.getInstance().messagingService.retryMessage(message)
    }

    /**
     * Looks up the conversation by room, hands it to addConversation and posts
     * UPDATE_ALL_CONVERSATIONS with a null payload; a null roomName does nothing.
     */
    private fun deleteChannel(roomName: String?) {
        if (roomName == null) return
        val conversation = ZangiEngine.getInstance().chatDatabase.getConversation(roomName)
        ZangiEngine.getInstance().chatDatabase.addConversation(conversation)
        NotificationCenter.postNotification(NotificationId.UPDATE_ALL_CONVERSATIONS, null)
    }

    /**
     * Posts the sensitive-content notice at most once while isShowSensitiveContent stays false.
     * The room must have a name, and the stored channel must have a userStatus equal to
     * NO_MEMBER's ordinal and isSensitiveContent 1, so a user with any other status never gets the
     * notice here.
     */
    private fun showSensitiveMessage(roomInfo: SignalingChannelInfo) {
        val roomName = roomInfo.roomName
        if (roomName.isNullOrEmpty() || isShowSensitiveContent) {
            return
        }
        val conversation = ZangiEngine.getInstance().chatDatabase.getConversation(roomName)

        val userStatus = conversation?.zangiGroup?.channel?.userStatus
        if (userStatus != null) {
            if (userStatus == UserStatus.NO_MEMBER.ordinal) {
                val sensitiveContent = conversation?.zangiGroup?.channel?.isSensitiveContent
                if (sensitiveContent != null && sensitiveContent == 1) {
                    val sensitiveMessage = createInfoMessage(roomInfo, MessageType.sensitiveContent)
                    ZangiEngine.getInstance().messagingService.sendMessage(sensitiveMessage)
                    ZangiEngine.getInstance().messagingService.retryMessage(sensitiveMessage)
                    isShowSensitiveContent = true
                }
            }
        }
    }

    /**
     * Handles an error reply. The pending entry is released, and the handler, called on the
     * responding thread, gets "error", "roomName" and "request" from the event; no local data
     * changes.
     */
    fun errorRequest(event: SignalingChannelError) {
        if (event.msgId != null) {
            IncomingMessageHandler.instance.pendingManager.releasePending(event.msgId!!)
        }

        if (event.msgId != null) {
            val complection = complections[event.msgId!!]
            if (complection != null) {
                val params: HashMap<String, Any?> = HashMap()
                params["error"] = event.errorType
                params["roomName"] = event.roomName
                params["request"] = event.request

                complection(params)
                complections[event.msgId!!] = null
                complections.remove(event.msgId!!)
            }
        }

    }
}
