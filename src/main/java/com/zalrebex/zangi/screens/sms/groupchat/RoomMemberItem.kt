/*
 * Holds one member row (role, number, name, type and mutable checked, loading and enabled flags)
 * and defines the order used to sort rows.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.utils.UserAccount

data class RoomMemberItem constructor(
    private val source: Any,
    val role: MemberRole,
    val number: String,
    val name: CharSequence,
    val type: String,
    var checked: Boolean,
    var loading: Boolean,
    var enabled: Boolean) : Comparable<RoomMemberItem> {
    // Order: empty numbers, own account, owner, then by role, then by name
    override operator fun compareTo(other: RoomMemberItem): Int {
        // The first matching rule decides, so your own account sorts before the owner.
        when {
            number.isEmpty() -> return -1
            other.number.isEmpty() -> return 1
            number == UserAccount.username -> return -1
            other.number == UserAccount.username -> return 1
            this.role == MemberRole.OWNER -> return -1
            other.role == MemberRole.OWNER -> return 1
            this.role < other.role -> return -1
            // Reached only when roles are equal, so names decide: "Ann" against "Bob" is negative,
            // and Ann comes first.
            this.role <= other.role -> return this.name.toString().compareTo(other.name.toString())
            else -> return 1
        }
    }
}
