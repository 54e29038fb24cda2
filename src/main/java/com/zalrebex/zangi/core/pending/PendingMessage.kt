/*
 * Models one queued outgoing item that is either a single JSON map or a batch whose children are
 * other pending items, and turns it into JSON text or a payload map. A row read from a cursor
 * rebuilds its children through PendingDao by parent id; otherwise its stored JSON text is parsed
 * into map. serialize and toPayload both assign a time-based messageId when none is set, and
 * buildPayload merges the child maps into one transport message. equals also matches through
 * children, and addChild relies on that to skip duplicates.
 */
package com.zalrebex.zangi.core.pending

import android.database.Cursor
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.pending2.PendingDao
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class PendingMessage {
    var pendingId = -1
        internal set
    var time: Long = 0
    var messageId: String? = null
    var isInternal = true
    var type: PendingType = PendingType.batch
    var children = ArrayList<PendingMessage>()
        private set
    var parentId = -1
    var isBlockBatch = true
    var messageType = PendingMessageType.message
    var lastTryTime: Long = 0

    /**
     * message caches the serialized JSON text and map holds the parsed form; serialize returns
     * message first whenever it is non-empty.
     */
    var message: String? = null
    var map: HashMap<String, Any?>? = null

    companion object {
        private val mapper: ObjectMapper = ObjectMapper()

        init {
            mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
        }
    }

    constructor()

    constructor(cursor: Cursor) {
        pendingId = cursor.getInt(cursor.getColumnIndex("pending_id"))
        time = cursor.getLong(cursor.getColumnIndex("pending_time"))
        message =
            cursor.getString(cursor.getColumnIndex("pending_message"))
        isBlockBatch =
            cursor.getInt(cursor.getColumnIndex("pending_is_block_batch")) == 1
        isInternal =
            cursor.getInt(cursor.getColumnIndex("pending_is_internal")) == 1
        messageId =
            cursor.getString(cursor.getColumnIndex("pending_message_id"))
        // A stored code that PendingType does not know falls back to none instead of failing; the
        // message type below falls back to message the same way.
        type = PendingType[cursor.getInt(
            cursor.getColumnIndex(
                "pending_type")
        )]?:PendingType.none
        parentId = cursor.getInt(cursor.getColumnIndex("pending_parent_id"))
        messageType = PendingMessageType[cursor.getInt(cursor.getColumnIndex("pending_message_type"))]?:PendingMessageType.message
        // For a batch with stored children the cached text is dropped, so serialize rebuilds it
        // from the children. For a non-batch, a non-empty stored message is returned unchanged by
        // serialize and is then parsed into map.
        if (isBatch) {
            val children = PendingDao.getByParentId(pendingId)

            if (children.size > 0) {
                message = null
                for (pendingMessage in children) {
                    addChild(pendingMessage)
                }
            }
        } else if (serialize() != "") {
            map = JsonUtils.jsonToMap(message)
        }
    }

    constructor(map: Map<String, Any?>, time: Long, msgId: String, isInternal: Boolean, messageType: PendingMessageType, type: PendingType = PendingType.none) {
        this.map = HashMap(map)
        this.time = time
        this.messageId = msgId
        this.isInternal = isInternal
        this.type = type
        this.messageType = messageType
    }

    /**
     * Needs messageId to be set already, which serialize and toPayload ensure before they call it.
     */
    private fun buildPayload(): HashMap<String, Any?> {
        val json = HashMap<String, Any?>()
        json["to"] = ""
        if (type == PendingType.lockBatch)
            json["msgType"] = MessageType.fromType(MessageType.transport_locked) as Any
        else
            json["msgType"] = MessageType.fromType(MessageType.transport) as Any
        json["msgId"] = messageId!!

        val messages = ArrayList<HashMap<String, Any?>>()
        val statuses = ArrayList<HashMap<String, Any?>>()
        var pendingMessage: PendingMessage
        if (children.size > 0) {
            if (children.size > 1) {
                // Sorts the stored children in place by time ascending, so messages and statuses
                // keep send order.
                children.sortWith(compareBy { it.time })
            }
            for (pendingMessageForMap in children) {
                pendingMessage = pendingMessageForMap

                // A child without a parsed map is parsed from its message; it is skipped when its
                // serialized text is empty or the JSON cannot become a map.
                if (pendingMessage.map == null) {
                    if (pendingMessage.serialize() != "")
                        pendingMessage.map = JsonUtils.jsonToMap(pendingMessage.message) ?: continue
                    else
                        continue
                }

                val map = pendingMessage.map
                // Children of type message go into messages, and every other PendingMessageType
                // goes into statuses.
                if ( pendingMessage.messageType == PendingMessageType.message)
                    messages.add(map!!)
                else
                    statuses.add(map!!)

                // The recipient comes from the first child in time order whose map has a to value;
                // later children never replace it.
                if (type == PendingType.lockBatch) {
                    if (json["to"] as String == "")
                        json["to"] = map["to"] ?: ""
                }
            }
        }

        // msgInfo is encoded to a JSON string and stored as a string value, so serialize output
        // holds JSON nested inside a string. Example: two message children give a two-entry
        // messages list and an empty statuses list.
        val msgInfo = HashMap<String, Any>()
        msgInfo["messages"] = messages
        msgInfo["statuses"] = statuses
        json["msgInfo"] = JsonUtils.toJson(msgInfo) ?: ""

        return json
    }

    private fun removeChild(child: PendingMessage) {
        val index = children.indexOf(child)
        children.removeAt(index)
    }

    /**
     * Batch payloads are rebuilt on each call, because message is only written for none and
     * setting. A missing messageId is made from the current time: time 42 gives msgId42.
     */
    fun serialize(): String {
        if (message != null && message != "") {
            return message ?: ""
        }

        if (messageId == null) {
            time = System.currentTimeMillis()
            messageId = "msgId" +  time
        }

        if (type == PendingType.none || type == PendingType.setting) {
            message = JsonUtils.toJson(map) ?: ""
            return message ?: ""
        }

        return JsonUtils.toJson(buildPayload()) ?: ""
    }

    /**
     * Equal when messageId, messageType and type all match, or when either item has a child
     * matching the other on those three fields. An item without a messageId is never equal to
     * anything.
     */
    override fun equals(other: Any?): Boolean {
        val obj = other as? PendingMessage ?: return false
        val msgId = messageId ?: return false
        val oMsgId = obj.messageId ?: return false
        if (oMsgId == msgId && obj.messageType == messageType && obj.type == type) {
            return true
        }

        if (children.size > 0) {
            var child: PendingMessage
            for (pendingChild in children) {
                child = pendingChild

                if (child.messageId == obj.messageId && obj.messageType == child.messageType && obj.type == child.type) {
                    return true
                }
            }
        }
        if (obj.children.size > 0) {
            var child: PendingMessage
            for (objChild in obj.children) {
                child = objChild

                if (messageId == child.messageId && messageType == child.messageType && type == child.type) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns null for a non-batch without a map. For none and setting it returns the map object
     * itself, not a copy; batches get a freshly built payload.
     */
    fun toPayload(): HashMap<String, Any?>? {
        if (map != null || isBatch) {
            if (messageId == null) {
                time = System.currentTimeMillis()
                messageId = "msgId" + time
            }
            return if (type == PendingType.none || type == PendingType.setting)
                map
            else
                buildPayload()
        }
        return null
    }

    fun addChild(pending: PendingMessage) {
        // contains uses equals, so a child with the same id, messageType and type as an existing
        // one is not added twice.
        if (!children.contains(pending))
            children.add(pending)
    }

    /**
     * Children without a messageId are logged and skipped, since equals would never match them.
     */
    fun addChildren(pendings: ArrayList<PendingMessage>) {
        for (pending in pendings) {
            if (pending.messageId == null) {
                Logger.error(PendingQueueConfig.queueName, "MQ -> Critical Error -> messageId is NULL")
                continue
            }
            addChild(pending)
        }
    }

    val isBatch: Boolean
        get() = type == PendingType.batch || type == PendingType.lockBatch

    /**
     * Clearing message drops the cached text, so the next serialize reflects the remaining
     * children.
     */
    fun detachChild(child: PendingMessage?) {
        if (child == null) return
        removeChild(child)
        message = null
    }
}
