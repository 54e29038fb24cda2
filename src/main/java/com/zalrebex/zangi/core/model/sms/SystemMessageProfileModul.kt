/*
 * Turns notification messages into single-chat text messages from the sender named in their JSON
 * msgInfo, then makes sure a local profile exists for that sender. getSystemMessageProfile parses
 * the info with Gson, rewrites the message fields and calls systemMessageProfileCreateOrUpdate,
 * which creates the profile or refreshes its name and avatar through ProfileService.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.google.gson.Gson

object SystemMessageProfileModul {

    private fun systemMessageProfileCreateOrUpdate(number: String, info: SystemMessageInfo) {
        val profile = ZangiEngine.getInstance().profileManager.findProfile(number)
        val systemImage = info.image
        val bucket = systemImage?.bucket ?: ""
        val key = systemImage?.key ?: ""

        // A missing profile is saved even without an image, but an existing one is only touched
        // when the info carries an image.
        if (profile == null) {
            val newModel = Profile()
            newModel.firstName = info.label
            newModel.lastName = ""

            ZangiEngine.getInstance().profileManager.saveContact(newModel, number)

            if (systemImage != null) {
                // Path joins bucket and key with '*', e.g. bucket b and key k give b*k.
                newModel.path = "$bucket*$key"

                ProfileService.getInstance().uploadProfileImageFromUrl(newModel, number, "avatar", bucket, key, systemImage.filename)
            }

        } else if (systemImage != null) {
            // The current avatar is kept when the filename matches and either no image is set or
            // setBooleanField succeeds; then only a changed label is saved, otherwise the path and
            // name are updated and the avatar is uploaded again.
            if (profile.img == systemImage.filename && (profile.img == null || ProfileService.getInstance().setBooleanField(profile.key, true))) {
                if (!profile.firstName.equals(info.label)) {
                    profile.firstName = info.label

                    ProfileService.getInstance().addProfile(profile, number)
                }
            } else {
                profile.path = "$bucket*$key"
                profile.firstName = info.label

                ProfileService.getInstance().addProfile(profile, number)

                ProfileService.getInstance().uploadProfileImageFromUrl(profile, number, "avatar", bucket, key, systemImage.filename)
            }
        }
    }

    fun getSystemMessageProfile(msg: ZangiMessage): ZangiMessage {
        if (msg.messageType !== MessageType.notification) return msg
        val msgInfo = msg.msgInfo
        val info = Gson().fromJson(msgInfo, SystemMessageInfo::class.java)
        if (info != null) {
            var number: String? = info.number
            if (number != null) {
                // A leading '+' is dropped, so +123 becomes 123 for from, alias, chat and the
                // profile lookup.
                if (number.startsWith("+")) {
                    number = number.substring(1)
                }

                msg.from = number
                msg.alias = number
                msg.msgInfo = "NOTIFICATION"
                msg.chat = msg.from ?: ""
                msg.conversationType = MessageConversationType.SINGLE_CHAT
                msg.firstName = info.label
                msg.messageType = MessageType.text
                if (info.verified != null) {
                    val verified = info.verified!!
                    msg.verified = verified
                }
                systemMessageProfileCreateOrUpdate(number, info)
            }
        }
        return msg
    }
}
