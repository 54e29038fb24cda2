/*
 * Wraps a call member, or no member, together with a section tag and a selection flag, and orders
 * items by their members.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

class MemberListItem(val member: ChatMember?) : Comparable<MemberListItem> {
    enum class SectionType(value: Int) {
        IN_CALL_SECTION(1),
        IN_CALL_ITEM(2),
        NOT_IN_CALL_SECTION(3),
        NOT_IN_CALL_ITEM(4)
    }

    private var section: SectionType? = null
    private var selected: Boolean = false

    fun getSection(): SectionType? = section

    fun setSection(section: SectionType?) {
        this.section = section
    }

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /**
     * When exactly one side has no member the result is 1 either way; two member-less items
     * compare equal only if they share the same section, otherwise ChatMember's own order decides.
     */
    override fun compareTo(other: MemberListItem): Int {
        val otherMember = other.member
        if (otherMember == null && this.member != null || otherMember != null && this.member == null) return 1
        else if (otherMember == null && this.member == null) return if (section === other.section) 0 else 1
        return this.member!!.compareTo(otherMember!!)
    }


}
