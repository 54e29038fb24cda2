/*
 * Builds the frame of an incoming card row in code and gives each part a resource id, so the
 * adapter can find the parts by id. Inside the vertical frame, a hidden header comes first. A
 * relative layout follows it, holding the avatar at its bottom and, to the end of that avatar, a
 * second relative layout. That inner layout holds the small tail at its bottom and the main card
 * to the end of the tail.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * The frame of an incoming card row (used by system invite messages): a day header, then the
 * sender's avatar (when avatars are shown) beside the card with its small bubble tail. The card
 * content is added by the adapter into the main card.
 */
class IncomingMessagesContainer(context: Context, showAvatar: Boolean) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Day header, hidden until the adapter fills and shows it.
        val groupText = TextView(context)
        groupText.id = R.id.incoming_messages_group_text
        groupText.visibility = View.GONE
        addView(groupText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })

        // Holds the avatar and the card; the side padding keeps the card off the screen edges.
        val cloudLayout = RelativeLayout(context)
        cloudLayout.id = R.id.incoming_messages_cloud_layout
        cloudLayout.setPadding(8.dipToPxInt(), 2.dipToPxInt(), 8.dipToPxInt(), 2.dipToPxInt())
        addView(cloudLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val avatar = AvatarImageView(context)
        avatar.id = R.id.incoming_messages_contact_avatar
        avatar.avatarSizeType = AvatarSizeType.SMALL
        // Fixed at construction, so a container built without an avatar never shows one.
        avatar.visibility = if (showAvatar) View.VISIBLE else View.GONE
        val avatarParams = RelativeLayout.LayoutParams(36.dipToPxInt(), 36.dipToPxInt())
        avatarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        cloudLayout.addView(avatar, avatarParams)

        // Groups the tail and the main card so they move together beside the avatar.
        val cardRelative = RelativeLayout(context)
        cardRelative.id = R.id.incoming_messages_card_relative
        val cardParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Anchored by id, so the avatar must have its id before this rule is added.
        cardParams.addRule(RelativeLayout.END_OF, avatar.id)
        cardParams.marginStart = 6.dipToPxInt()
        cloudLayout.addView(cardRelative, cardParams)

        // An 8dp square tail pinned to the card's bottom.
        val smallBubble = View(context)
        smallBubble.id = R.id.incoming_messages_small_bubble
        val bubbleParams = RelativeLayout.LayoutParams(8.dipToPxInt(), 8.dipToPxInt())
        bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        cardRelative.addView(smallBubble, bubbleParams)

        // CardView from API 21 and a plain RelativeLayout below it, both under the same id, so
        // callers can count only on a ViewGroup.
        val mainCard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CardView(context) else RelativeLayout(context)
        mainCard.id = R.id.incoming_messages_main_card
        val mainParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The main card starts after the tail, so the tail sits at its bottom start corner.
        mainParams.addRule(RelativeLayout.END_OF, smallBubble.id)
        cardRelative.addView(mainCard, mainParams)
    }
}
