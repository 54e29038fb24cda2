/*
 * A channel record filled either through setters or from a database cursor row, where every ch_
 * column is optional and a missing one leaves the field's default. Numeric type codes become
 * ChannelType and ChannelAccessType values. The nickname falls back to the last path segment of
 * the channel link.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor

import java.io.Serializable

    class Channel : Serializable {
        /**
         * -1 marks an id that was not loaded from a cursor, and the no-argument constructor keeps
         * it; groupId below follows the same rule.
         */
        var filedId: Long? = -1L
        var filedUid: String? = null
        var groupId: Long? = -1L
        var channelName: String? = null
        var channelType: ChannelType? = null
        var channelAccessType: ChannelAccessType? = null
        var channelLink: String? = null
        var channelDescription: String? = null
        var amount: Double? = null
        var membersCount: Int? = null
        var members: String? = null
        var userStatus: Int? = null
        var remoteAvatarUrl: String? = null
        get() {
            return field
        }
        /**
         * Reads fall back to the part of channelLink after its last '/', so "a/b/news" gives
         * "news". A link with no '/' gives the whole link, and a null link gives null.
         */
        var nickName: String? = null
        get() {
            if (field.isNullOrEmpty()) {
                return channelLink?.split("/")?.last()
            }
            return field
        }
        var currency: String? = null
        var isVerified: Int? = null
        var isSensitiveContent: Int? = null

        // Property forms of the two flags above, as Kotlin callers write them.
        var verified: Int?
            @JvmName("verified") get() = isVerified
            @JvmName("verified") set(value) { isVerified = value }
        var sensitiveContent: Int?
            @JvmName("sensitiveContent") get() = isSensitiveContent
            @JvmName("sensitiveContent") set(value) { isSensitiveContent = value }

        constructor() {

        }

        /**
         * getColumnIndex returns -1 for a column the query did not select, so each field is read
         * only when its index is above -1.
         */
        constructor(cursor: Cursor) {
            var chIdX = cursor.getColumnIndex("ch_id")
            var chUidX = cursor.getColumnIndex("ch_uid")
            var gChIdX = cursor.getColumnIndex("ch_group_id")
            var chNameX = cursor.getColumnIndex("ch_name")
            var chTypeX = cursor.getColumnIndex("ch_type")
            var chAccessTypeX = cursor.getColumnIndex("ch_access_type")
            var chLinkX = cursor.getColumnIndex("ch_link")
            var chDescriptionX = cursor.getColumnIndex("ch_description")
            var accessPriceX = cursor.getColumnIndex("ch_access_price")
            var chMembersCount = cursor.getColumnIndex("ch_members_count")
            var chMembers = cursor.getColumnIndex("ch_members")
            var userStatus = cursor.getColumnIndex("ch_user_status")
            var currencyX = cursor.getColumnIndex("ch_currency")
            var isSensitiveContentX = cursor.getColumnIndex("ch_is_sensitive_content")
            var isVerifiedX = cursor.getColumnIndex("ch_is_verified")

            if (chIdX > -1) filedId = cursor.getLong(chIdX)
            if (chUidX > -1) filedUid = cursor.getString(chUidX)
            if (gChIdX > -1) groupId = cursor.getLong(gChIdX)
            if (chNameX > -1) channelName = cursor.getString(chNameX)
            // Code 0 is PUBLIC, 1 is PRIVATE, and any other value is NONE.
            if (chTypeX > -1) {
                if (cursor.getInt(chTypeX) == 0) {
                    channelType = ChannelType.PUBLIC
                } else if (cursor.getInt(chTypeX) == 1) {
                    channelType = ChannelType.PRIVATE
                } else {
                    channelType = ChannelType.NONE
                }
            }

            // Access uses the same scheme: 0 is FREE, 1 is PAID, and anything else is NONE.
            if (chAccessTypeX > -1) {
                if (cursor.getInt(chAccessTypeX) == 0) {
                    channelAccessType = ChannelAccessType.FREE
                } else if (cursor.getInt(chAccessTypeX) == 1) {
                    channelAccessType = ChannelAccessType.PAID
                } else {
                    channelAccessType = ChannelAccessType.NONE
                }
            }

            if (chLinkX > -1) channelLink = cursor.getString(chLinkX)
            if (chDescriptionX > -1) channelDescription = cursor.getString(chDescriptionX)
            if (accessPriceX > -1) amount = cursor.getDouble(accessPriceX)
            if (chMembersCount > -1) membersCount = cursor.getInt(chMembersCount)
            if (chMembers > -1) members = cursor.getString(chMembers)
            if (userStatus > -1) this.userStatus = cursor.getInt(userStatus)
            // This runs after the link is read, so the nickname is stored from the link's last
            // segment. With no link column, channelLink stays null and nickName is left unset.
            channelLink?.let {
                nickName = it.split("/").last()
            }
            if (currencyX > -1) currency = cursor.getString(currencyX)
            if (isSensitiveContentX > -1) isSensitiveContent = cursor.getInt(isSensitiveContentX)
            if (isVerifiedX > -1) isVerified = cursor.getInt(isVerifiedX)
        }
    }
