/*
 * Shows one conversation's cache usage row: its size, name and avatar. bindSize shows a progress
 * indicator until a size arrives, then formats the total and finds the conversation, first in the
 * map passed in and otherwise from the database, before handing it to bindConversation for the
 * name and picture.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.screens.AvatarImageView

import java.util.HashMap

class ConversationCacheViewHolder(
    itemView: CacheItemView,
    private val conversations: HashMap<String, Conversation>?
) : RecyclerView.ViewHolder(itemView) {
    private val avatar = itemView.avatar
    private val userName = itemView.userName
    private val cacheSize = itemView.cacheSize
    private val progress = itemView.progress
    private val groupIcon = itemView.groupIcon

    /**
     * A null size means the size is not known yet. Once a size is given, the conversations map
     * must be non-null, or the !! throws.
     */
    fun bindSize(_context: Context, size: ConversationSize?) {
        if (size == null) {
            cacheSize?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
        } else {
            cacheSize?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
            cacheSize?.text = AppUtils.formatByteSize(size.getTotal())

            if (conversations!![size.jid] == null) {
                bindConversation(
                    ZangiEngine.getInstance().dbHelper.conversationForJid(size.jid),
                    avatar,
                    userName,
                    groupIcon
                )
            } else {
                bindConversation(conversations[size.jid], avatar, userName, groupIcon)
            }
        }
    }

    /**
     * A missing or system conversation gets the default app icon. Otherwise a matching contact
     * supplies the avatar; without one, group conversations show the group icon and load a group
     * avatar by jid. The avatar argument is used only for the default icon, while loading always
     * targets this holder's own avatar.
     */
    fun bindConversation(
        conversation: Conversation?,
        avatar: AvatarImageView?,
        userName: TextView?,
        groupIcon: AvatarImageView?
    ) {
        userName?.text = conversation?.name
        if (conversation == null || conversation.isSystemMessage) {
            groupIcon?.visibility = View.GONE
            avatar?.setImageResource(R.drawable.zangi_icon)
            return
        }

        val contact = ContactChangeNotifier.instance.findContact(
            conversation.conversationJid,
            conversation.displayEmail
        )
        if (contact != null) {
            this.avatar?.loadAvatar(contact.identifire)
            groupIcon?.visibility = View.GONE
        } else {
            if (conversation.isGroup) {
                groupIcon?.visibility = View.VISIBLE
                this.avatar?.loadAvatar(conversation.conversationJid, true)
            } else {
                groupIcon?.visibility = View.GONE
                this.avatar?.loadAvatar(conversation.conversationJid, false)
            }
        }
    }
}
