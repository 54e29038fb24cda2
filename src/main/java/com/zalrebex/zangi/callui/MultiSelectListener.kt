package com.zalrebex.zangi.callui

/**
 * The conversation list's selection. getSelectedItems returns the live list: ConversationListAdapter
 * redraws its rows and then clears it to end the selection.
 */
interface MultiSelectListener {
    fun isSelected(key: String): Boolean

    fun hasSelectedItems(): Boolean

    fun getSelectedItems(): List<String>

    /** Returns true when jid is selected after the toggle. */
    fun toggleConversationSelection(jid: String): Boolean
}
