/*
 * Keeps outgoing signaling requests in an in-memory store backed by PendingDao, sends them through
 * ZangiWrapper when connected, and folds open entries into batches. Callers add entries with
 * enqueuePending, submitPending, sendBatchPendings or requeuePendings; each persists and stores
 * the entry, and a send attempt marks it blocked so merging leaves it alone. sendNextPending, also
 * run when the connection returns, merges open non-batch entries into one batch and sends the
 * first entry whose last try is older than the store's interval. Answers arrive through
 * completeMessage or releasePending, which delete matching entries and batch children from store
 * and storage and advance the queue when the front entry was answered. The store is guarded by the
 * lock on this queue object; that lock is reentrant, so sends that call back into sendNextPending
 * while holding it do not deadlock.
 */
package com.zalrebex.zangi.core.pending

import com.zalrebex.zangi.core.pending2.PendingDao
import com.zalrebex.zangi.core.services.impl.NetworkUtils.ConnectivityChecker
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference

class SignalingQueue : ConnectionListener {

    /**
     * The flusher holds the in-memory store. Its listener is a WeakReference to this queue, so the
     * flusher keeps no strong reference back to it.
     */
    private val pendingStore = PendingQueueFlusher().also { it.listener = WeakReference<ConnectionListener>(this) }

    /**
     * Returns whatever Gson builds for the target type taken from MapTypeToken. Channel commands
     * call it when an entry carries only its serialized string and no map.
     */
    private fun parseJsonMap(json: String): Map<String, Any>? {
        return Gson().fromJson<Map<String, Any>>(json, MapTypeToken().type)
    }

    /**
     * Sends a batch or lock batch as one map payload. When toPayload yields null, the entry leaves
     * the in-memory store but keeps its PendingDao record, and the next entry is tried at once, so
     * one unusable batch does not stall the queue.
     */
    private fun sendBatch(pending: PendingMessage) {
        val batchMap = pending.toPayload()
        if (batchMap == null) {
            removeFromStore(pending)
            sendNextPending()
            return
        }
        // Only the log line depends on the type. Both kinds go out through sendMessageBatch.
        if (pending.type === PendingType.batch) {
            if (PendingQueueConfig.isEnabled)
                Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send batch $batchMap")
        } else if (pending.type === PendingType.lockBatch) {
            if (PendingQueueConfig.isEnabled)
                Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send lock batch $batchMap")
        }
        // The engine reads the payload as a map of names to values, whatever their types.
        @Suppress("UNCHECKED_CAST")
        ZangiWrapper.sendMessageBatch(batchMap as HashMap<String, String>)
    }

    /**
     * Sends a single non-setting entry, chosen by messageType. Delivery and seen send the
     * serialized string. Their acknowledgements send only the messageId, and the string is only
     * logged.
     */
    private fun sendByType(pending: PendingMessage) {
        val data = pending.serialize()
        when (pending.messageType) {
            PendingMessageType.delivery -> {
                if (PendingQueueConfig.isEnabled)
                    Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send delivery $data")
                ZangiWrapper.sendDeliveryMessage(data)
            }
            PendingMessageType.deliveryAck -> {
                if (PendingQueueConfig.isEnabled)
                    Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send deliveryAck $data")
                ZangiWrapper.messageProcessEnd(pending.messageId)
            }
            PendingMessageType.seen -> {
                if (PendingQueueConfig.isEnabled)
                    Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send seen $data")
                ZangiWrapper.sendMessageSeen(data)
            }
            PendingMessageType.seenAck -> {
                if (PendingQueueConfig.isEnabled)
                    Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send seenAck $data")
                ZangiWrapper.messageSeenAck(pending.messageId)
            }
            // This branch and the default one log without checking PendingQueueConfig.isEnabled.
            // Sync sends the entry's map, not the serialized string.
            PendingMessageType.sync -> {
                Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send sync $data")
                ZangiWrapper.sendSyncChannel(pending.map)
            }
            else -> {
                Logger.info(PendingQueueConfig.queueName, "SIGNALING_EVENT -> send message $data")
                if (data == "") {
                    removeFromStore(pending)
                    sendNextPending()
                } else {
                    ZangiWrapper.sendMessage(data.toByteArray(Charsets.UTF_8), null)
                    pending.lastTryTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Routes an entry by kind: the batch flag first, then the setting type, then the per-message
     * type. After the attempt the entry is marked blocked and updated in PendingDao. From then on
     * collectReady and findUnsent skip it, so mergePending never folds an entry that was already
     * sent into a batch.
     */
    private fun sendPending(pending: PendingMessage) {
        if (!ConnectivityChecker.isConnected()) {
            if (PendingQueueConfig.isEnabled)
                Logger.error(PendingQueueConfig.queueName, "don't have internet connection can't send messages")
            // When offline, the whole in-memory queue is emptied. reloadFromStorage later rebuilds
            // it from PendingDao.
            synchronized(this) {
                pendingStore.clear()
            }
            return
        }
        if (pending.isBatch) {
            sendBatch(pending)
        } else if (pending.type === PendingType.setting) {
            sendSettingCommand(pending)
        } else {
            sendByType(pending)
        }
        // This runs even when the send path just removed the entry from the store, for example a
        // batch with a null payload, so its stored record still gets the blocked flag.
        if (!pending.isBlockBatch) {
            pending.isBlockBatch = true
            PendingDao.update(pending)
        }
    }

    /**
     * Sends conference and channel commands. An empty serialization is removed from the store
     * without advancing the queue, unlike the empty cases in sendBatch and sendByType. Conference
     * commands send the string as is. Channel commands use the entry's map when present, otherwise
     * they parse the string. If the string does not parse, completeMessage runs at once, which
     * deletes the message and may advance the queue.
     */
    private fun sendSettingCommand(pending: PendingMessage) {
        val data = pending.serialize()
        if (data == "") {
            removeFromStore(pending)
            return
        }
        when (pending.messageType) {
            PendingMessageType.muteMemberInConference -> ZangiWrapper.sendMuteConference(data)
            PendingMessageType.muteUnMuteAllMembersInConference -> ZangiWrapper.sendMuteAllConference(data)
            PendingMessageType.changeConferenceInitiator -> ZangiWrapper.sendChangeInitiatorConference(data)
            PendingMessageType.cancelMemberInConferenece -> ZangiWrapper.sendCancelMember(data)
            PendingMessageType.checkConferenceCallExist -> ZangiWrapper.sendConfCallExistenceInGroup(data)
            PendingMessageType.holdUnlholdInConference -> ZangiWrapper.sendHoldUnholdConference(data)
            PendingMessageType.createChanne -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendCreateChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendCreateChannel(pending.map!!)
            }
            PendingMessageType.getChannelInfo -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendGetRoomInfo(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendGetRoomInfo(pending.map!!)
            }
            // joinChannel calls completeMessage right after sending, so it leaves store and
            // storage without waiting for an answer. The other channel commands stay queued until
            // completeMessage or releasePending names them.
            PendingMessageType.joinChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map == null)
                        completeMessage(pending.messageId!!)
                    else ZangiWrapper.sendJoinChannel(map)
                } else
                    ZangiWrapper.sendJoinChannel(pending.map!!)
                completeMessage(pending.messageId!!)
            }
            PendingMessageType.leaveChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendLeaveChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendLeaveChannel(pending.map!!)
            }
            PendingMessageType.deleteChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendDeleteRoom(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendDeleteRoom(pending.map!!)
            }
            PendingMessageType.editChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendEditRoom(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendEditRoom(pending.map!!)
            }
            PendingMessageType.membersChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendGetRoomMembers(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendGetRoomMembers(pending.map!!)
            }
            PendingMessageType.blackListChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendGetBlockUserList(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendGetBlockUserList(pending.map!!)
            }
            PendingMessageType.blockChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendBlockChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendBlockChannel(pending.map!!)
            }
            PendingMessageType.unBlockChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendUnBlockChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendUnBlockChannel(pending.map!!)
            }
            PendingMessageType.kicChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendKickChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendKickChannel(pending.map!!)
            }
            PendingMessageType.meberRolChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendChangeRole(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendChangeRole(pending.map!!)
            }
            PendingMessageType.checkChannelMember -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendCheckMember(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendCheckMember(pending.map!!)
            }
            PendingMessageType.inviteChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendInviteChannel(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendInviteChannel(pending.map!!)
            }
            PendingMessageType.validateChannel -> {
                if (pending.map == null) {
                    val map = parseJsonMap(data)
                    if (map != null)
                        ZangiWrapper.sendValidate(map)
                    else
                        completeMessage(pending.messageId!!)
                } else
                    ZangiWrapper.sendValidate(pending.map!!)
            }
            // The other types are no setting commands; sendByType sends them.
            else -> {}
        }
    }

    /**
     * Points each child's parentId at the batch's pendingId. A child is written to PendingDao only
     * when that id changed, so running this again on the same batch costs no writes.
     */
    private fun notifyChildren(parent: PendingMessage) {
        for (child in parent.children) {
            if (child.parentId != parent.pendingId) {
                child.parentId = parent.pendingId
                PendingDao.update(child)
            }
        }
    }

    /**
     * Folds every open entry into one batch. For example, three unblocked messages a, b and c with
     * no open batch yield a new batch whose children are a, b and c. The three leave the in-memory
     * store, and the batch is updated in PendingDao and stored.
     */
    private fun mergePending() {
        val reachable = collectReady()
        val batch = getOrCreateBatch()
        // A lone ready entry is not worth batching unless a batch already has children. With one
        // ready entry and an empty batch, the method returns here, although getOrCreateBatch may
        // already have saved and stored that empty batch. findTimedOut's loop passes over batches
        // without children.
        if (reachable.size < 2 && batch.children.size == 0)
            return
        batch.addChildren(reachable)
        removeAllFromStore(reachable)
        PendingDao.update(batch)
        notifyChildren(batch)
        storeMessage(batch)
    }

    /**
     * Runs a full step under the queue lock: merge, then send one due entry. Nothing happens on an
     * empty store. The step may re-enter itself through sendBatch or sendByType when an entry
     * turns out empty.
     */
    private fun sendNextPending() {
        synchronized(this) {
            if (pendingStore.size() > 0) {
                mergePending()
                val timedOut = findTimedOut()
                if (timedOut != null)
                    sendPending(timedOut)
                else if (PendingQueueConfig.isEnabled)
                    Logger.info(PendingQueueConfig.queueName, "pending object's finish")
            }
        }
    }

    /**
     * Picks the target for merging in this order: the first open stored entry, then PendingDao's
     * first pending record, and only then a newly created batch.
     */
    private fun getOrCreateBatch(): PendingMessage {
        return findUnsent() ?: PendingDao.getFirstPending() ?: createBatch()
    }

    /**
     * Builds an open batch, persists it and stores it. Its messageId is "msgId" followed by the
     * creation time in milliseconds, for example "msgId1000" for time 1000. This is the id that
     * completeMessage later matches.
     */
    private fun createBatch(): PendingMessage {
        val batch = PendingMessage()
        batch.isInternal = true
        batch.time = System.currentTimeMillis()
        batch.messageId = "msgId" + batch.time
        batch.isBlockBatch = false
        batch.type = PendingType.batch
        PendingDao.save(batch)
        storeMessage(batch)
        return batch
    }

    /**
     * Builds a lock batch that is blocked from the start, so mergePending never adds children to
     * it. Only sendBatchPendings fills it.
     */
    private fun createLockBatch(): PendingMessage {
        val batch = PendingMessage()
        batch.isInternal = true
        batch.time = System.currentTimeMillis()
        batch.messageId = "msgId" + batch.time
        batch.isBlockBatch = true
        batch.type = PendingType.lockBatch
        PendingDao.save(batch)
        // Stored under the lock here because sendBatchPendings calls this method outside of it.
        // createBatch relies on the lock its caller in sendNextPending already holds.
        synchronized(this) { storeMessage(batch) }
        return batch
    }

    /**
     * Returns the first stored entry, in the store's iteration order, that is not blocked and has
     * a type other than none. It does not check the batch flag.
     */
    private fun findUnsent(): PendingMessage? {
        if (pendingStore.pendingById.size == 0)
            return null
        for (pm in pendingStore.pendingById.values) {
            if (!pm.isBlockBatch && pm.type !== PendingType.none)
                return pm
        }
        return null
    }

    /**
     * Looks for the first entry whose last try is strictly older than intervalMillis, skipping
     * batches that have no children. For example, with intervalMillis 5000 an entry last tried
     * 6000 ms ago is returned, and one tried 3000 ms ago is skipped.
     */
    private fun findTimedOut(): PendingMessage? {
        val now = System.currentTimeMillis()
        var found: PendingMessage? = null
        synchronized(this) {
            for (pm in pendingStore.pendingById.values) {
                if (now - pm.lastTryTime > pendingStore.intervalMillis && !(pm.isBatch && pm.children.size.toLong() == 0L)) {
                    found = pm
                    break
                }
            }
        }
        // The fallback uses >= rather than >. With intervalMillis 5000, a front entry last tried
        // exactly 5000 ms ago is returned here even though the loop passed over it. A null front
        // entry yields null.
        if (found == null) {
            val head = pendingStore.firstMessage
            return if (now - (head?.lastTryTime ?: 0L) >= pendingStore.intervalMillis) head else null
        }
        return found
    }

    /**
     * Returns the first non-batch entry in iteration order. If every entry is a batch it returns
     * the store's firstMessage, and null if the store is empty. completeMessage uses it to decide
     * whether an answer belongs to the front of the queue.
     */
    private fun findFirstNonBatch(): PendingMessage? {
        var result: PendingMessage? = pendingStore.firstMessage
        synchronized(this) {
            for (pm in pendingStore.pendingById.values) {
                if (!pm.isBatch) {
                    result = pm
                    break
                }
            }
        }
        return result
    }

    /**
     * Does nothing while offline. Otherwise it runs one send step, which is how entries stored
     * while offline are sent again.
     */
    override fun onConnectionChanged() {
        if (!ConnectivityChecker.isConnected())
            return
        sendNextPending()
    }

    /**
     * Collects entries that are neither batches nor blocked, meaning entries that have never been
     * tried. It does not lock; its only caller, mergePending, runs under sendNextPending's lock.
     */
    private fun collectReady(): ArrayList<PendingMessage> {
        val result = ArrayList<PendingMessage>()
        for (pm in pendingStore.pendingById.values) {
            if (!pm.isBatch && !pm.isBlockBatch)
                result.add(pm)
        }
        return result
    }

    private fun storeMessage(pending: PendingMessage) {
        pendingStore.enqueue(pending)
    }

    private fun storeAll(list: ArrayList<PendingMessage>) {
        for (pending in list)
            storeMessage(pending)
    }

    /**
     * Attaches each entry to the given batch and saves it to PendingDao. An entry without a
     * messageId is logged and skipped, because removal and lookup match children by messageId.
     */
    fun addToBatch(pendings: ArrayList<PendingMessage>, batchPending: PendingMessage) {
        for (pending in pendings) {
            if (pending.messageId == null) {
                if (PendingQueueConfig.isEnabled)
                    Logger.error(PendingQueueConfig.queueName, "MQ -> Critical Error -> messageId is NULL")
                continue
            }
            batchPending.addChild(pending)
            PendingDao.save(pending)
        }
    }

    private fun removeFromStore(pending: PendingMessage) {
        pendingStore.removeMessage(pending)
    }

    private fun removeAllFromStore(list: ArrayList<PendingMessage>) {
        for (pending in list)
            removeFromStore(pending)
    }

    /**
     * Sends a group of entries as one blocked lock batch. The order matters: children are saved
     * before the batch is updated, and their parentId is set before the send. When offline,
     * sendPending empties the in-memory store, including this batch, but the persisted records let
     * reloadFromStorage bring it back.
     */
    fun sendBatchPendings(pendings: ArrayList<PendingMessage>) {
        if (pendings.size == 0) return
        val batch = createLockBatch()
        addToBatch(pendings, batch)
        PendingDao.update(batch)
        notifyChildren(batch)
        sendPending(batch)
    }

    /**
     * A null entry is logged and dropped.
     */
    fun submitPending(pending: PendingMessage?) {
        if (pending == null) {
            if (PendingQueueConfig.isEnabled)
                Logger.error(PendingQueueConfig.queueName, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            return
        }
        // Blocked before sending so the entry is never merged into a batch. It is persisted and
        // enqueued whether or not it was sent. As in enqueuePending, the queue lock is held from
        // the send until the entry is stored, so an answer that comes at once finds and releases
        // it rather than leaving it for the flush timer to send again.
        pending.isBlockBatch = true
        synchronized(this) {
            if (ConnectivityChecker.isConnected())
                sendPending(pending)
            PendingDao.save(pending)
            storeMessage(pending)
        }
    }

    /**
     * A null entry is logged and dropped. Offline example: the first entry on an empty store is
     * blocked. A second entry sees a size of 1 and stays open, so a later mergePending can fold it
     * into a batch.
     */
    fun enqueuePending(pending: PendingMessage?) {
        if (pending == null) {
            if (PendingQueueConfig.isEnabled)
                Logger.error(PendingQueueConfig.queueName, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            return
        }
        // When connected, sendPending marks the entry blocked. When offline, only the first entry
        // of an empty queue is blocked, and later ones stay open for merging. The entry is stored
        // under the queue lock before an acknowledgement, taken under the same lock, can remove it.
        synchronized(this) {
            if (ConnectivityChecker.isConnected())
                sendPending(pending)
            else
                pending.isBlockBatch = pendingStore.size() == 0
            PendingDao.save(pending)
            storeMessage(pending)
        }
    }

    /**
     * Reopens entries, for example after a failed send. Each one is unblocked, saved and stored,
     * and then sendNextPending merges them. Two or more reopened entries therefore go out as
     * children of a single batch. An empty list does nothing.
     */
    fun requeuePendings(pendings: ArrayList<PendingMessage>) {
        if (pendings.size == 0) return
        for (pending in pendings)
            pending.isBlockBatch = false
        PendingDao.saveAll(pendings)
        synchronized(this) {
            storeAll(pendings)
        }
        sendNextPending()
    }

    /**
     * Orders entries by ascending time. sortedWith is stable, so entries with equal times keep the
     * order PendingDao.getAll returned them in.
     */
    class PendingComparator : Comparator<PendingMessage> {
        override fun compare(o1: PendingMessage, o2: PendingMessage): Int {
            return compareValues(o1.time, o2.time)
        }
    }

    /**
     * Collects what an answer for msgId refers to, without removing anything. If a stored batch
     * matches, the batch comes back with all its children that have an id, for example [B, x, y]
     * for batch B with children x and y. If a child matches, only that child comes back.
     */
    fun getMessagesById(msgId: String): ArrayList<PendingMessage> {
        val result = ArrayList<PendingMessage>()
        synchronized(this) {
            for (pm in pendingStore.pendingById.values) {
                if (pm.messageId == msgId) {
                    result.add(pm)
                    if (pm.isBatch) {
                        for (child in pm.children) {
                            if (child.messageId != null)
                                result.add(child)
                        }
                    }
                } else if (pm.isBatch) {
                    for (child in pm.children) {
                        if (child.messageId == msgId && child.messageId != null)
                            result.add(child)
                    }
                }
            }
        }
        return result
    }

    /**
     * Rebuilds the in-memory store from PendingDao in time order and then runs one send step. The
     * lock is released between clearing and reading storage, so an entry stored in that gap stays
     * in the store alongside the reloaded records.
     */
    fun reloadFromStorage() {
        synchronized(this) {
            pendingStore.clear()
        }
        val all = PendingDao.getAll()
        if (all.size > 0) {
            val sorted = all.sortedWith(PendingComparator())
            synchronized(this) {
                for (pending in sorted)
                    storeMessage(pending)
            }
        }
        sendNextPending()
    }

    /**
     * Consults persistent storage, not the in-memory store. It is true for entries that are
     * offline or already merged into a batch.
     */
    fun hasMessage(msgId: String): Boolean {
        return PendingDao.getByMessageId(msgId).size > 0
    }

    /**
     * Removes everything that matches msgId and returns what was removed, collected before
     * removal, including the children of a matching batch.
     */
    fun completeMessage(msgId: String): ArrayList<PendingMessage> {
        var result = ArrayList<PendingMessage>()
        // The front entry is read before removal. The queue advances only when the answer was for
        // that front entry; answers for entries further back leave the send order alone.
        val head = findFirstNonBatch()
        result = getMessagesById(msgId)
        removeMessageFromQueue(msgId)
        if (head?.messageId == msgId)
            sendNextPending()
        return result
    }

    /**
     * The answer to a queued request came: it leaves the queue as a completed message does.
     */
    fun releasePending(msgId: String) = completeMessage(msgId)

    /**
     * Deletes matching entries from PendingDao and from the in-memory store. A matching batch is
     * deleted together with all its children. A matching child is detached from its batch, and the
     * batch is deleted if it is left empty.
     */
    fun removeMessageFromQueue(msgId: String) {
        synchronized(this) {
            val toRemove = ArrayList<PendingMessage>()
            for (p in pendingStore.pendingById.values) {
                if (p.messageId == msgId) {
                    if (PendingQueueConfig.isEnabled)
                        Logger.info(PendingQueueConfig.queueName, "MQ -> removeMessageFromQueue remove ${p.messageId!!}")
                    toRemove.add(p)
                    PendingDao.deleteByMessageId(p.messageId)
                    if (p.isBatch) {
                        val children = ArrayList<PendingMessage>()
                        for (child in p.children) {
                            if (PendingQueueConfig.isEnabled)
                                Logger.info(PendingQueueConfig.queueName, "MQ -> removeMessageFromQueue remove from batch ${child.messageId!!}")
                            PendingDao.deleteByMessageId(child.messageId)
                            children.add(child)
                            toRemove.add(child)
                        }
                        // Children are detached after the loop over p.children, so that loop never
                        // changes the list it is walking.
                        for (child in children) {
                            p.detachChild(child)
                        }
                    }
                } else if (p.isBatch) {
                    val children = ArrayList<PendingMessage>()
                    for (child in p.children) {
                        if (child.messageId == msgId) {
                            if (PendingQueueConfig.isEnabled)
                                Logger.info(PendingQueueConfig.queueName, "MQ -> removeMessageFromQueue remove from batch ${child.messageId!!}")
                            PendingDao.deleteByMessageId(child.messageId)
                            children.add(child)
                        }
                    }
                    for (child in children)
                        p.detachChild(child)
                    // a batch left without children is dropped as well
                    if (p.children.size == 0) {
                        if (PendingQueueConfig.isEnabled) {
                            val bid = p.messageId!!
                            Logger.info(PendingQueueConfig.queueName, "MQ -> removeMessageFromQueue batch $bid")
                            PendingDao.deleteByMessageId(bid)
                            toRemove.add(p)
                        } else {
                            PendingDao.deleteByMessageId(p.messageId)
                            toRemove.add(p)
                        }
                    }
                }
            }
            // Entries are only collected during the walk over pendingById and are removed
            // afterwards, so the walk never changes the store it is iterating.
            for (p in toRemove) {
                removeFromStore(p)
            }
        }
        if (PendingQueueConfig.isEnabled)
            Logger.info(PendingQueueConfig.queueName, "MQ -> removeMessageFromQueue")
    }

    /**
     * Gson reads the target type from this subclass. Because the type argument is Any, Gson
     * chooses the result from the JSON itself, and a JSON object comes back as a map.
     */
    class MapTypeToken : TypeToken<Any>()

}
