/*
 * Holds one candidate owner's identity, display name, role and a mutable loading flag. Ordering
 * compares only the name, case-sensitively, so "Zoe" sorts before "adam".
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole

data class SelectOwnerInfoItem(val number:String,
                               val email:String?,
                               val name:String,
                               val extId:String? = null,
                               val role:MemberRole,
                               var isLoading:Boolean = false): Comparable<SelectOwnerInfoItem> {
    override fun compareTo(other: SelectOwnerInfoItem): Int {
        return this.name.compareTo(other.name)
    }
}
