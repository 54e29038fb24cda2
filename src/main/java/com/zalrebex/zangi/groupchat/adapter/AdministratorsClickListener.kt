/*
 * Receives taps on a member row's dot button, with position, member and button view.
 */
package com.zalrebex.zangi.groupchat.adapter

import android.view.View
import com.zalrebex.zangi.core.model.sms.ChatMember

interface AdministratorsClickListener {
    fun onDotButtonClicked(position: Int, chatMember: ChatMember, view: View)
}
