/*
 * Holds one member's permissions in a conversation: admin state and who may add members, edit the
 * name or edit the photo. It is built either empty or from a database cursor row. The cursor
 * constructor reads only the columns the row contains, and any absent column leaves that field at
 * its default.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor

import java.io.Serializable

class MemberConfiguration : Serializable {

    var id: Long = 0
    var memberId: String? = null
    /**
     * The permission fields default to ONLY_ADMINS and NONE, and keep those values after the empty
     * constructor or when the cursor lacks the column.
     */
    var addMember: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var adminState: AdminState? = AdminState.NONE
    var editName: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var editPhoto: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var conversationId: String? = null


    constructor() {}

    constructor(cursor: Cursor) {
        val idIndex = cursor.getColumnIndex("t_m_c_id")
        val addMemberIndex = cursor.getColumnIndex("t_m_c_add_member")
        val adminStateIndex = cursor.getColumnIndex("t_m_c_admin_state")
        val editNameIndex = cursor.getColumnIndex("t_m_c_edit_name")
        val editPhotoIndex = cursor.getColumnIndex("t_m_c_edit_photo")
        val memberIdIndex = cursor.getColumnIndex("t_m_c_member_id")
        val conversationIdIndex = cursor.getColumnIndex("t_m_c_group_id")

        // getColumnIndex returns -1 for a missing column, so each read is guarded. For example, a
        // stored 5 in t_m_c_edit_name becomes ALL_MEMBERS through MemberConfigeState.valueOf.
        if (idIndex > -1) {
            id = cursor.getLong(idIndex)
        }
        if (adminStateIndex > -1) {
            adminState = AdminState.valueOf(cursor.getInt(adminStateIndex))
        }
        if (addMemberIndex > -1) {
            addMember = MemberConfigeState.valueOf(cursor.getInt(addMemberIndex))
        }
        if (editNameIndex > -1) {
            editName = MemberConfigeState.valueOf(cursor.getInt(editNameIndex))
        }
        if (editPhotoIndex > -1) {
            editPhoto = MemberConfigeState.valueOf(cursor.getInt(editPhotoIndex))
        }
        if (memberIdIndex > -1) {
            memberId = cursor.getString(memberIdIndex)
        }
        if (conversationIdIndex > -1) {
            conversationId = cursor.getString(conversationIdIndex)
        }
    }


}
