/*
 * Keeps a process-wide, in-memory set of conversations indexed by jid, by numeric id and by
 * display email, plus a list ordered newest first by lastUpdateDate. Every read or write of these
 * maps and the list happens while holding one lock. The add paths only accept conversations with a
 * non-null jid and a non-negative id, and they never replace a jid that is already cached. An
 * update copies fields into the cached object, so every index keeps the same instance.
 */
package com.zalrebex.zangi.core.services.impl

import android.text.TextUtils

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger

object ConversationsCache {

    private val conversationsByJid = HashMap<String, Conversation>()
    /**
     * Filled only for conversations that have a non-empty displayEmail when they are added.
     */
    private val conversationsByDisplayEmail = HashMap<String, Conversation>()
    private val conversationsById = HashMap<Long, Conversation>()
    /**
     * Resorted after every add and every successful update.
     */
    private var conversationList: ArrayList<Conversation> = ArrayList()
    private val lock = Any()

    /**
     * Returns a copy, so callers can iterate it without the lock while the cache keeps changing.
     */
    val conversations: List<Conversation>
        get() = synchronized(lock) {
            ArrayList(conversationList)
        }


    /**
     * Sums unreadMsgCount over all cached conversations, so counts of 2, 0 and 5 give 7.
     */
    fun getTotalUnreadCount(): Int {
        var count = 0

        synchronized(lock) {
            for (conversation in conversationList) {
                count += conversation.unreadMsgCount
            }
        }
        return count
    }

    /**
     * An unknown jid gives 0, the same as a conversation with no unread messages.
     */
    fun getUnreadCount(jid: String): Int {
        synchronized(lock) {
            val conversation = conversationsByJid[jid]
            return conversation?.unreadMsgCount ?: 0
        }
    }

    fun getConversationById(id: Long): Conversation? {
        synchronized(lock) {
            return conversationsById[id]
        }
    }

    fun containsJid(jid: String): Boolean {
        synchronized(lock) {
            return conversationsByJid[jid] != null
        }
    }

    fun getZangiGroupConversations(): List<Conversation> {
        val list: List<Conversation>
        synchronized(lock) {
            list = conversationList.filter {
                it.zangiGroup != null
            }
        }
        return list
    }

    fun getConversationByJid(jid: String): Conversation? {
        synchronized(lock) {
            return conversationsByJid[jid]
        }
    }

    /**
     * Both add paths reject conversations that fail this check, so every cached entry has a jid
     * and an id of 0 or more.
     */
    fun isValidConversation(conversation: Conversation): Boolean {
        return conversation.conversationJid != null && conversation.conversationFildId >= 0
    }

    /**
     * Uses the jid index first and falls back to the id index only when the jid is null; callers
     * must hold the lock.
     */
    private fun findCached(conversation: Conversation): Conversation? {
        return if (conversation.conversationJid != null)
            conversationsByJid[conversation.conversationJid!!]
        else if (conversation.conversationFildId >= 0)
            conversationsById[conversation.conversationFildId]
        else null
    }

    fun addConversation(conversation: Conversation) {
        if (!isValidConversation(conversation)) {
            Logger.error(
                ConversationsCacheTag.getTag(),
                "can't add conversation to cache, conversationId is null"
            )
            return
        }
        synchronized(lock) {
            // If the jid is already present, all indexes stay unchanged and the instance added
            // first remains cached, but the list is resorted either way.
            if (conversationsByJid[conversation.conversationJid!!] == null) {
                conversationsById[conversation.conversationFildId] = conversation
                conversationsByJid[conversation.conversationJid!!] = conversation
                val dispalyEmail = conversation.displayEmail
                if (!TextUtils.isEmpty(dispalyEmail)) {
                    conversationsByDisplayEmail[dispalyEmail!!] = conversation
                }
                conversationList.add(conversation)
            }
            sortList()
        }
    }

    fun addOrUpdateConversation(conversation: Conversation) {
        if (!isValidConversation(conversation)) {
            Logger.error(
                ConversationsCacheTag.getTag(),
                "can't addOrUpdateConversation conversation to cache, conversationId is null"
            )
            return
        }
        // The jid check and the following add or update take the lock separately rather than as
        // one step.
        if (!containsJid(conversation.conversationJid!!)) {
            addConversation(conversation)
        } else {
            updateConversation(conversation)
        }
    }

    /**
     * Each item takes the lock and resorts the list on its own, and invalid items are logged and
     * skipped.
     */
    fun addConversations(list: List<Conversation>) {
        for (conversation in list) {
            addConversation(conversation)
        }
    }


    /**
     * Copies fields into the cached instance instead of replacing it, and adds nothing when no
     * cached match exists.
     */
    fun updateConversation(conversation: Conversation) {
        synchronized(lock) {
            val c = findCached(conversation)
            if (c != null) {
                copyFields(c, conversation)
                sortList()
            } else {
                Logger.error(
                    ConversationsCacheTag.getTag(),
                    "can't update conversation to cache, conversation in map is null"
                )
                return
            }
        }
    }

    /**
     * Uses the cached instance to drop it from the list and from the id and email maps, then
     * removes the jid key; an unknown jid changes nothing.
     */
    fun removeByJid(jid: String) {
        synchronized(lock) {
            conversationsByJid[jid]?.let { c ->
                conversationList.remove(c)
                conversationsById.remove(c.conversationFildId)
                c.displayEmail?.let { email ->
                    conversationsByDisplayEmail.remove(email)
                }
            }
            conversationsByJid.remove(jid)
        }
    }

    fun clearAll() {
        synchronized(lock) {
            conversationsById.clear()
            conversationsByJid.clear()
            conversationsByDisplayEmail.clear()
            conversationList.clear()
        }
    }

    /**
     * conversationJid and conversationFildId are not copied, so the lookup keys of the target stay
     * as they were.
     */
    private fun copyFields(target: Conversation, source: Conversation) {
        target.incompleteText = source.incompleteText
        target.backgroundPath = source.backgroundPath
        target.lastMessageId = source.lastMessageId
        target.lastUpdateDate = source.lastUpdateDate
        target.groupId = source.groupId
        target.zangiGroup = source.zangiGroup
        target.zangiMessages = source.zangiMessages
        target.isSystemMessage = source.isSystemMessage
        target.displayEmail = source.displayEmail
        target.isComplete = source.isComplete
        target.isPinned = source.isPinned
        target.pinnedDate = source.pinnedDate
        target.isFromServer = source.isFromServer
        target.isNew = source.isNew
        target.isGroupCall = source.isGroupCall
        target.unreadMsgCount = source.unreadMsgCount
        target.displayDate = source.displayDate
        target.currentMute = source.currentMute
        target.isOutgoingSMS = source.isOutgoingSMS
        target.lastMessage = source.lastMessage
        target.lastMessageSpanable = source.lastMessageSpanable
    }

    /**
     * Callers hold the lock. The sort is stable, so conversations with equal dates keep their
     * relative order.
     */
    private fun sortList() {
        conversationList.sortWith(ConversationComparator)
    }

    /**
     * Compares c2's date against c1's, which reverses the usual order so that later dates sort
     * first: with dates 10 and 20, the conversation dated 20 comes before the one dated 10.
     */
    private object ConversationComparator : Comparator<Conversation> {
        override fun compare(c1: Conversation, c2: Conversation): Int {
            val date1 = c2.lastUpdateDate
            val date2 = c1.lastUpdateDate
            return when {
                date1 < date2 -> -1
                date1 == date2 -> 0
                else -> 1
            }
        }
    }
}
