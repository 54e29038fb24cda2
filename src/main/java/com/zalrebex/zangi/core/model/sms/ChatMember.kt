/*
 * A chat member of a group, built from a member cursor row or from a "jid|email" string. The phone
 * number comes from the jid with the messaging domain removed. The display name is resolved lazily
 * from contacts, the user's own account and ProfileService. Equality, hashing and ordering all
 * work on the jid with its server domain stripped, so the same user under different domains counts
 * as one member in sets and sorts.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import android.text.TextUtils

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.fasterxml.jackson.annotation.JsonIgnore

import com.zalrebex.elloapp.R

import java.io.Serializable

    class ChatMember : Serializable, Comparable<ChatMember> {

        /**
         * Cache behind number, filled on first read and not serialized.
         */
        @JsonIgnore
        @Transient
        private var _number: String? = null

        var memberJid = ""
        /**
         * ADMIN is kept by the no-argument constructor, and by the string constructor when it
         * receives an empty string.
         */
        var memberType = MemberRole.ADMIN
        var groupUid: String? = null
        var groupId: Long = 0
        var id: Long = 0
        var memberConfiguration: MemberConfiguration? = null
        var memberEmail: String? = null
        var animType: AnimationType? = null

        // Function forms of the members above, as Kotlin callers write them.
        @JvmName("memberJidValue") fun getMemberJid(): String = memberJid
        @JvmName("memberEmailValue") fun getMemberEmail(): String? = memberEmail


        @JsonIgnore
        @Transient
        var userJidl: String? = null
            private set

        @get:JsonIgnore
        val number: String
            get() {
                if (_number == null) {
                    this._number = this.memberJid.replace("@msg.messenger.example", "")
                }
                return this._number!!
            }

        @JsonIgnore
        var displayName: CharSequence = ""
            get() {
                // An empty field means the name is not resolved yet. A contact name is returned
                // without being stored, so it is looked up again on each read, while the other
                // results are stored. The user's own number shows the "you" string, placed after
                // the profile name when there is one. Anyone else is named by ProfileService from
                // the profile, with the email as fallback, or "+number" when the email is empty or
                // email is disabled.
                if (field == "") {
                    val c = ContactChangeNotifier.getContact(number, memberEmail)
                    if (c?.getName() != null) {
                        return c.getName() ?: ""
                    }

                    val username = UserAccount.username
                    val p = ZangiEngine.getInstance().getProfileService().getProfile(number)
                    val isMyNumber = username == number
                    if (isMyNumber) {
                        if (p == null || p.displayName.isNullOrEmpty()) {
                            field = MainApplication.getMainContext().resources.getString(R.string.you)
                        } else {
                            field = p.displayName + " " + MainApplication.getMainContext().resources.getString(R.string.you)
                        }
                    } else {
                        var email = memberEmail
                        if (email.isNullOrEmpty() || !AppConstants.isEmailEnabled) {
                            email = "+$number"
                        }
                        val groupDisplayName = ProfileService.profileDisplayName(p, email)
                        field = groupDisplayName
                    }
                }
                return field
            }

        enum class CallState {
            CALLING, RINGING, IN_CALL, DECLINE, LEAVE
        }

        @JsonIgnore
        var callState: CallState? = null

        /**
         * Every column except the configuration id is read without an index check. The
         * configuration is loaded through MemberConfigurationDao only when its column is present.
         */
        constructor(c: Cursor) {
            val mid = c.getLong(c.getColumnIndex("m_id"))
            val jid = c.getString(c.getColumnIndex("m_chatjid"))
            val memberEmail = c.getString(c.getColumnIndex("m_chatemail"))
            val groupId = c.getLong(c.getColumnIndex("m_member_group_id"))
            val groupUid = c.getString(c.getColumnIndex("m_member_chat_uid"))
            val memberType = c.getInt(c.getColumnIndex("m_memberrole"))
            val memberJidl = c.getString(c.getColumnIndex("m_memberjid"))
            val configurationId = c.getColumnIndex("m_member_configuration_id")

            this.memberJid = jid
            this.memberEmail = memberEmail
            this.id = mid
            this.groupId = groupId
            this.groupUid = groupUid
            this.memberType = MemberRole.valueOf(memberType)
            this.userJidl = memberJidl
            if (configurationId > -1) {
                this.memberConfiguration = MemberConfigurationDao.getById(c.getLong(configurationId))
            }
        }

        constructor() {}

        /**
         * Splits on '|' and drops trailing empty parts, so "123@x|" yields only the jid. With no
         * email part, the email comes from the contact found for the whole string, taking the
         * nickname before the email. An empty input returns before the type is stored.
         */
        constructor(jidAndEmail: String?, type: MemberRole) {
            if (TextUtils.isEmpty(jidAndEmail)) {
                return
            }
            val parts = jidAndEmail!!.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
            memberJid = parts[0]
            if (parts.size > 1) {
                memberEmail = parts[1]
            } else {
                val contact = ZangiEngine.getInstance().getContactService().getContactNumber(jidAndEmail)
                contact?.let {
                    if (!TextUtils.isEmpty(it.nickName)) {
                        memberEmail = it.nickName
                    } else {
                        memberEmail = it.email
                    }
                }
            }
            this.memberType = type
        }

        /**
         * True when the jids match exactly or match after stripServerDomain. Otherwise it falls
         * back to Any.equals, which compares identity.
         */
        @JsonIgnore
        override fun equals(other: Any?): Boolean {

            val rightSideMember = other as ChatMember

            if (this.memberJid == rightSideMember.memberJid) return true

            if (AppUtils.stripServerDomain(this.memberJid) != AppUtils.stripServerDomain(rightSideMember.memberJid)) {
                return super.equals(other)
            }
            return true
        }

        @JsonIgnore
        override fun hashCode(): Int {
            // Hashed on the jid without its server domain, the one thing equals compares.
            return AppUtils.stripServerDomain(this.memberJid).hashCode()
        }

        @JsonIgnore
        override fun toString(): String {
            return "\nChatMember {\nuserJidl = '$userJidl',\n memberJid = '$memberJid',\n memberType = $memberType,\n groupUid = '$groupUid',\n groupId = $groupId,\n id = $id\n}"
        }

        @JsonIgnore
        override fun compareTo(other: ChatMember): Int {
            // This returns 0 under the same rule as equals; otherwise the jids without their server
            // domain are ordered as strings.
            if (this.memberJid == other.memberJid) return 0
            return compareValues(AppUtils.stripServerDomain(this.memberJid), AppUtils.stripServerDomain(other.memberJid))
        }

        enum class AnimationType {
            NONE, RIGHT_ANIMATION, LEFT_ANIMATION, TOP_ANIMATION, BOTTOM_ANIMATION
        }
    }
