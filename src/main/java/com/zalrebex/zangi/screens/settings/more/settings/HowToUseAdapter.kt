/*
 * Shows a fixed, scrollable how-to guide as a RecyclerView of plain TextViews and ImageViews that
 * are built in code. The constructor stores the context and then builds the whole list through
 * createItems, which reads string resources, so the context has to be set first. getItemViewType
 * maps each item's HowToItemType to its ordinal, and onCreateViewHolder builds a bare view for
 * that ordinal. onBindViewHolder casts holder.itemView back to that view class and fills it in.
 * Image rows load their drawable off the main thread and use the view's tag to drop results meant
 * for an earlier binding.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.utils.runOffMainThread
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ItemViewHolder

class HowToUseAdapter(
    context: Context,
) : RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Set from the constructor argument in init; used for resources in createItems and to
     * construct the row views.
     */
    lateinit var context: Context

    /**
     * Filled in init, and its order is the on-screen order; getItemCount, getItemViewType and
     * onBindViewHolder all index it by adapter position.
     */
    lateinit var list: List<HowToItem>

    init {
        // Must come before createItems, which reads context.resources; reading an unset lateinit
        // throws UninitializedPropertyAccessException.
        this.context = context
        list = createItems()
    }

    /**
     * Produces 21 items in display order: five intro items (bold 20 sp headings and regular 17 sp
     * body text), then four methods of four items each, namely a method heading, a bold title, a
     * body paragraph and an image.
     */
    private fun createItems(): List<HowToItem> {
        val result = mutableListOf<HowToItem>()
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            text = context.resources.getString(R.string.what_is_your_zangi_number_text)
            bold = true
            textSize = 20f
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.you_dont_need_to_provide_your_personal_mobile_number_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.where_to_find_your_zangi_number_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.you_can_always_find_your_zangi_number_text)
        })

        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.connecting_with_friends_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.method_1_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_share_zangi_number_text)
            bold = true
            textSize = 20f
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.go_to_settings_your_zangi_number_text)
        })
        // Image items only set imageRes; text, bold and textSize keep their defaults, and
        // onBindViewHolder reads only imageRes for this type.
        result.add(HowToItem().apply {
            type = HowToItemType.IMAGE_TYPE
            imageRes = R.drawable.how_to_use_app_image_3
        })

        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.method_2_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_connect_with_friends_text)
            bold = true
            textSize = 20f
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.go_to_contacts_tap_on_invite_friends_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.IMAGE_TYPE
            imageRes = R.drawable.how_to_use_app_image_5
        })

        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.method_3_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_call_your_friend_by_dialing_their_zangi_number_text)
            bold = true
            textSize = 20f
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.if_you_know_your_friends_zangi_number_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.IMAGE_TYPE
            imageRes = R.drawable.how_to_use_app_image_1
        })

        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = true
            textSize = 20f
            text = context.resources.getString(R.string.method_4_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            text = context.resources.getString(R.string.how_to_call_a_zangi_number_by_adding_the_number_text)
            bold = true
            textSize = 20f
        })
        result.add(HowToItem().apply {
            type = HowToItemType.TEXT_TYPE
            bold = false
            textSize = 17f
            text = context.resources.getString(R.string.go_to_contacts_tap_on_the_contacts_name_to_open_their_contact_info_text)
        })
        result.add(HowToItem().apply {
            type = HowToItemType.IMAGE_TYPE
            imageRes = R.drawable.how_to_use_app_image_4
        })
        return result
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The view type decides which cast below is valid: onCreateViewHolder made an ImageView
        // for ordinal 0 (IMAGE_TYPE) and a TextView for ordinal 1 (TEXT_TYPE).
        val viewType = getItemViewType(position)
        when (viewType) {
            HowToItemType.IMAGE_TYPE.ordinal -> {
                val imageView = holder.itemView as ImageView
                // Decode the drawable in the background, then set it on the main thread
                val imageRes = list[position].imageRes
                // Clearing first keeps a recycled view from showing the previous row's picture
                // while the new one loads.
                imageView.setImageDrawable(null)
                // The tag records which resource this binding wants. Example: a view is bound to
                // how_to_use_app_image_3, then rebound to image_5 before the first load ends. Its
                // tag is now image_5, so the first callback sees a mismatch and drops its
                // drawable.
                imageView.tag = imageRes
                runOffMainThread {
                    val drawable = ContextCompat.getDrawable(context, imageRes)
                    runOnMainThread {
                        if (imageView.tag == imageRes) {
                            imageView.setImageDrawable(drawable)
                        }
                    }
                }
            }
            HowToItemType.TEXT_TYPE.ordinal -> {
                val textView = holder.itemView as TextView
                // Color, size and typeface are set on every bind because a recycled TextView keeps
                // whatever the previous row applied. Without the else branch below, a body
                // paragraph would stay bold after reusing a heading's view.
                textView.setTextColor(Color.BLACK)
                textView.text = list[position].text
                // The TextView.textSize setter takes scaled pixels, so 20f and 17f are sp values.
                textView.textSize = list[position].textSize
                if (list[position].bold) {
                    textView.typeface = Typeface.DEFAULT_BOLD
                } else {
                    textView.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * Builds row views in code with no layout inflation; viewType is the ordinal returned by
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            HowToItemType.IMAGE_TYPE.ordinal -> {
                val imageView = ImageView(context)
                // Image rows are full width with a fixed height of dipToPxInt(705), so every
                // picture gets the same box, plus dipToPxInt(10) of space below.
                val layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dipToPxInt(705))
                layoutParams.bottomMargin = dipToPxInt(10)
                imageView.layoutParams = layoutParams
                ItemViewHolder(imageView)
            }
            HowToItemType.TEXT_TYPE.ordinal -> {
                val textView = TextView(context)
                // Turning off single-line mode lets long paragraphs wrap over several lines
                // instead of being cut.
                textView.isSingleLine = false
                textView.setEms(18)
                val layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.bottomMargin = dipToPxInt(6)
                layoutParams.topMargin = dipToPxInt(16)
                layoutParams.leftMargin = dipToPxInt(8)
                layoutParams.rightMargin = dipToPxInt(8)
                layoutParams.gravity = Gravity.LEFT
                textView.layoutParams = layoutParams

                ItemViewHolder(textView)
            }
            else -> super.createViewHolder(parent, viewType) as ItemViewHolder
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returns the ordinal, so IMAGE_TYPE maps to 0 and TEXT_TYPE to 1. Reordering the enum changes
     * these numbers, but creation and binding stay consistent because both compare against
     * ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        val type = list[position].type
        return when(type) {
            HowToItemType.IMAGE_TYPE -> HowToItemType.IMAGE_TYPE.ordinal
            HowToItemType.TEXT_TYPE -> HowToItemType.TEXT_TYPE.ordinal
            else -> super.getItemViewType(position)
        }

    }

}
