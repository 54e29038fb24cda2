/*
 * Tracks the messages picked in a chat's selection mode together with their adapter positions and
 * type codes, and reports the count and whether media is present to a listener. addMessage and
 * removeMessage keep three lists in step and notify after each change. clear() resets messages and
 * types but leaves positions for clearPositions(). Type codes are kept as a list with duplicates,
 * so removing one of two selected images still reports media. isEligibleForGroupNotice combines
 * the selection with the open conversation.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.TimeFormatter

/**
 * MessageSelection — class helper.
 *
 * Responsibilities:
 * - Only manage selection lists (messages + positions + message types) and forward counts and media availability to listener.
 */
class MessageSelection(private val allowMultiSelect: Boolean) {

    // Listener interface for updates
    interface SelectionListener {
        fun onCountChanged(count: Int)
        fun onMediaAvailabilityChanged(available: Boolean)
    }

    // Public listener hook.
    var listener: SelectionListener? = null

    // Backing storage
    private val selectedPositions = arrayListOf<Int>()
    private val messageTypes = arrayListOf<Int>()
    val messages = arrayListOf<ZangiMessage>()

    val positions: ArrayList<Int> get() = selectedPositions

    val isMultiSelect: Boolean
        get() = allowMultiSelect


    fun addMessage(message: ZangiMessage, position: Int) {
        // A negative position means no adapter row and is not recorded, but the message is still
        // added.
        if (position >= 0) selectedPositions.add(position)
        messages.add(message)
        addMessageType(message.getMessageType().value)
        listener?.onCountChanged(messages.size)
    }

    fun removeMessage(message: ZangiMessage, position: Int) {
        // remove on this Int list removes the first matching value, not an index, so position 5
        // removes the entry 5 wherever it sits.
        if (position >= 0) selectedPositions.remove(position)
        messages.remove(message)
        removeMessageType(message.getMessageType().value)
        listener?.onCountChanged(messages.size)
    }

    /**
     * Positions survive this call and are cleared separately by clearPositions(); the listener is
     * told count 0 and no media.
     */
    fun clear() {
        messages.clear()
        messageTypes.clear()
        listener?.onCountChanged(messages.size)
        listener?.onMediaAvailabilityChanged(false)
    }

    val isEmpty: Boolean
        get() = messages.isEmpty()

    fun clearPositions() {
        selectedPositions.clear()
    }


    /**
     * True only when no selected message is incoming, every one is recent per TimeFormatter, and
     * the open conversation is absent or not personal; an empty selection passes the first two
     * checks.
     */
    fun isEligibleForGroupNotice(): Boolean {
        val hasIncoming = messages.any { it.isIncoming }
        if (hasIncoming) return false

        if (!areAllTimesValid(messages)) return false

        val conv = ZangiConversationManager.getCurrentConversation()
        return conv == null || !conv.isPersonal
    }

    fun isTimeValid(message: ZangiMessage): Boolean {
        return TimeFormatter.isRecent(message.time)
    }

    private fun areAllTimesValid(list: List<ZangiMessage>): Boolean {
        for (msg in list) {
            if (!TimeFormatter.isRecent(msg.time)) {
                return false
            }
        }
        return true
    }


    /**
     * A null type code is skipped, so that message adds no media signal and triggers no media
     * callback.
     */
    private fun addMessageType(type: Int?) {
        type ?: return
        messageTypes.add(type)
        updateListenerState()
    }

    private fun removeMessageType(type: Int?) {
        type ?: return
        messageTypes.remove(type)
        updateListenerState()
    }

    /**
     * Media means any selected type among location, image, video, sticker, file or voice; for
     * example, a lone image selection reports true, and removing it reports false.
     */
    private fun updateListenerState() {
        val hasMedia =
            messageTypes.contains(MessageType.location.value) ||
            messageTypes.contains(MessageType.image.value) ||
            messageTypes.contains(MessageType.video.value) ||
            messageTypes.contains(MessageType.sticker.value) ||
            messageTypes.contains(MessageType.file.value) ||
            messageTypes.contains(MessageType.voice.value)

        listener?.onMediaAvailabilityChanged(hasMedia)
    }
}
