/*
 * Resolves a display name for each chat member on a background thread, then posts
 * ContactsAdapterUpdater to the main handler so the adapter is built on the UI thread. Each member
 * becomes one pair of name and plus-prefixed JID appended to the results list, which both
 * runnables share through this loader.
 */
package com.zalrebex.zangi.screens.sms

import android.text.TextUtils
import android.util.Pair
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.utils.UiHelper

internal class ContactsFilterLoader(
    val outer: SmsConversationScreen,
    members: MutableList<ChatMember>?,
    results: java.util.ArrayList<Pair<String, String>>
) : Runnable {
    private val members: MutableList<ChatMember>? = members
    val results: java.util.ArrayList<Pair<String, String>> = results

    override fun run() {
        // Members must be non-null here. An empty list still posts the updater, which then builds
        // an empty adapter.
        val n = this.members!!.size
        var i = 0
        while (i < n) {
            val member = this.members[i]
            var user: String
            // This is a case-sensitive substring test against the screen's username, so the own
            // entry is labelled with the localized "me" text.
            if (member.memberJid.contains(outer.username, false)) {
                user = outer.getResources().getString(R.string.me_text)
            } else {
                val contact = ContactUtils.findContact(
                    member.memberJid, member.memberEmail
                )
                // Name lookup order is a matching contact's name, then the profile's first and
                // last name, then the member email, and finally an empty string.
                if (contact?.name == null) {
                    val profileServices = ProfileService.getInstance()
                        .findProfile(UiHelper.addPlusPrefix(member.memberJid))
                    user = if (profileServices == null || TextUtils.isEmpty(profileServices.getFirstName())) {
                        member.memberEmail ?: ""
                    } else {
                        profileServices.getFirstName() + " " + profileServices.getLastName()
                    }
                } else {
                    user = contact.name!!
                }
            }

            // Results are only appended to and never cleared here, so the caller's list is
            // expected to start empty.
            results.add(Pair(
                user,
                UiHelper.addPlusPrefix(member.memberJid)
            ))
            i++
        }

        MainApplication.getMainHandler().post(ContactsAdapterUpdater(this))
    }
}
