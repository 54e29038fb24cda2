/*
 * Builds the content view for a selection dialog whose rows depend on an AlertType. The init block
 * first fills items with localized labels, then one builder per type wraps them in a vertical
 * LinearLayout exposed as container. Most row types report a tap by passing the row's text to
 * DialogDelegate.onTextSelected, and the duration list also dismisses the current dialog. For the
 * cache type, rows are checkboxes that start checked and selectedItems tracks the checked labels;
 * once setPositiveButton has been called, each toggle rewrites that button's text with the summed
 * byte size of the checked media kinds taken from cacheSize. Row views depend on state set in a
 * fixed order: sizeItems before the checkbox rows, and within a row the checkbox and size views
 * before the label placed between them.
 */
package com.zalrebex.zangi.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.utils.ChatMessageUtils.getIdentityUsername

/**
 * Callers pass cacheSize as Any; only a ConversationSize yields sizes, and any other value gives
 * an empty size list and a zero total.
 */
class DataStorageDialog(
        private val context: Context, private val cacheSize: Any,
        val delegate: DialogDelegate, private val alertType: AlertType) {

    /**
     * Labels of the currently checked media kinds. It is set only for CACHE_USAGE_MEDIA_TYPE,
     * where it starts with all four labels to match checkboxes that start checked, and it stays
     * null for every other type.
     */
    var selectedItems: ArrayList<String>? = null
        private set
    /**
     * Stored by setPositiveButton; checkbox clicks update selectedItems and this button's text
     * only once it is set.
     */
    private var positiveButton: Button? = null

    /**
     * Formatted byte sizes in the same index order as the cache items: photos, videos, voice,
     * files.
     */
    private var sizeItems: List<String>? = null
    /**
     * Row labels from createItems, fixed in init before any builder runs, because every builder
     * iterates them.
     */
    private val items: List<String>
    /**
     * These hold the most recently created row views; createCheckBoxLabel reads their ids, so they
     * must be assigned for the current row before its label is built.
     */
    private lateinit var cacheSizeView: TextView
    private lateinit var checkBoxView: AppCompatCheckBox
    private lateinit var relativeLayout: RelativeLayout

    /**
     * Root view holding the rows; every AlertType branch in init assigns it, so it is non-null
     * after construction despite the nullable type.
     */
    var container: LinearLayout? = null
        private set

    /**
     * This class only ever calls onTextSelected; the other two methods have empty defaults, so an
     * implementer needs to override only onTextSelected.
     */
    interface DialogDelegate {
        fun onIndexSelected(index: Int) {}
        fun onListSelected(_strList: List<String>) {}
        fun onTextSelected(text: String)

    }

    enum class AlertType {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT,
        NOTIFICATION_PREVIEW,
        DELETE_CHANNEL_MESSAGE,
        CHANNEL_SUBSCRIPTION
    }

    init {
        items = createItems(context, alertType)

        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> buildDurationList(context)
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                sizeItems = createSizeItems()
                initMediaTypes(context)
            }
            AlertType.DELETE_USER_HISTORE -> buildBoldList(context)
            AlertType.DELETE_MESSAGE -> buildTextList(context)
            AlertType.SAME_CONTACT -> buildIndentedList(context)
            AlertType.NOTIFICATION_PREVIEW -> buildClickableList(context)
            // initLayout adds no rows, matching the empty list createItems returns for this type.
            AlertType.DELETE_CHANNEL_MESSAGE -> initLayout(context)
            AlertType.CHANNEL_SUBSCRIPTION -> buildPlainList(context)
        }
    }

    /**
     * Each call replaces checkBoxView, so the label built next for the same row anchors to this
     * checkbox's id. The box starts checked because initMediaTypes has already put every label in
     * selectedItems.
     */
    private fun createCheckBox(label: String): AppCompatCheckBox? {
        checkBoxView = AppCompatCheckBox(ContextThemeWrapper(MainApplication.context, R.style.CheckBoxStyle))
        checkBoxView.id = R.id.dialog_check_box
        val lp = RelativeLayout.LayoutParams(WRAP_CONTENT, dipToPxInt(50))

        // marginStart and the START/END rules exist from API 17; older versions fall back to the
        // left/right equivalents, here and in the other version checks below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = dipToPxInt(18)
        } else {
            lp.leftMargin = dipToPxInt(18)
        }
        checkBoxView.layoutParams = lp
        checkBoxView.isChecked = true

        // Toggles this row's label in selectedItems, then recomputes the total. For example, with
        // photos 2000, videos 5000, voice 300 and files 700 bytes, unchecking Videos drops the
        // total from 8000 to 3000, and the button text follows.
        checkBoxView.setOnClickListener {
            if (positiveButton != null) {
                if (selectedItems!!.contains(label)) {
                    selectedItems!!.remove(label)
                } else {
                    selectedItems!!.add(label)
                }
                val selectedSize = computeSelectedSize()
                val sizeStr = AppUtils.formatByteSize(selectedSize)
                val buttonLabel = context.getString(R.string.clear_cache).uppercase() + " (" + sizeStr + ")"
                positiveButton!!.text = buttonLabel
            }
        }

        return checkBoxView
    }

    /**
     * Creates only the empty styled container, with no rows.
     */
    private fun initLayout(context: Context) {
        container = LinearLayout(context)
        container?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container?.orientation = LinearLayout.VERTICAL
        container?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
    }

    /**
     * One 50dp single-line row per item with 25dp start padding; a tap passes the row's text to
     * the delegate without dismissing anything here.
     */
    private fun buildTextList(context: Context) {
        container = LinearLayout(context)
        container?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container?.orientation = LinearLayout.VERTICAL
        container?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in items) {
            val textView = TextView(context)
            val labelLayoutParams = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dipToPxInt(50))

            textView.setPadding(dipToPxInt(25), textView.paddingTop, textView.paddingRight, textView.paddingBottom)
            textView.layoutParams = labelLayoutParams
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 16f
            textView.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.primary_text_color_in_settings_page))
            textView.text = item
            textView.typeface = Typeface.SANS_SERIF
            textView.setOnClickListener { delegate.onTextSelected(textView.text.toString()) }

            container?.addView(textView)
        }
    }

    /**
     * Rows are 60dp, bold, in the app's main color and aligned to the end; since createItems
     * uppercases these labels, the delegate receives the uppercased text.
     */
    private fun buildBoldList(context: Context) {
        container = LinearLayout(context)
        container?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container?.orientation = LinearLayout.VERTICAL
        container?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in items) {
            val textView = TextView(context)
            val lp = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dipToPxInt(60))
            textView.layoutParams = lp
            textView.setPadding(dipToPxInt(25), 0, dipToPxInt(16), 0)
            textView.gravity = Gravity.CENTER_VERTICAL or Gravity.END
            textView.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.app_main_color))
            textView.text = item
            textView.typeface = Typeface.DEFAULT_BOLD
            textView.setOnClickListener { delegate.onTextSelected(textView.text.toString()) }

            container?.addView(textView)
        }
    }

    /**
     * Each item gets its own RelativeLayout row, so the view ids that all rows share resolve only
     * within that row. The loop index i picks the matching entry in sizeItems, which relies on
     * items and sizeItems having the same order.
     */
    private fun buildCheckBoxList() {
        container = LinearLayout(context)
        container!!.orientation = LinearLayout.VERTICAL
        container!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dipToPxInt(50))
        container!!.layoutParams = layoutParams
        var i = 0

        for (item in items) {
            relativeLayout = RelativeLayout(context)
            val lp = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT)
            relativeLayout.layoutParams = lp
            // Order matters: the label added third reads checkBoxView and cacheSizeView, which the
            // first two calls have just set for this row.
            relativeLayout.addView(createCheckBox(item))
            relativeLayout.addView(createCacheSizeView(i))
            relativeLayout.addView(createCheckBoxLabel(item))
            container!!.addView(relativeLayout)
            i++
        }
    }

    /**
     * Rows come from createClickableItemView: single-line, with a ripple background.
     */
    private fun buildClickableList(context: Context) {
        container = LinearLayout(context)
        container!!.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container!!.layoutParams = layoutParams
        container!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in items) {
            container!!.addView(createClickableItemView(item))
        }
    }

    /**
     * Same layout as buildClickableList, but rows come from createPlainItemView, which sets no
     * line limit, so longer text such as the channel description can wrap.
     */
    private fun buildPlainList(context: Context) {
        container = LinearLayout(context)
        container!!.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container!!.layoutParams = layoutParams
        container!!.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in items) {
            container!!.addView(createPlainItemView(item))
        }
    }

    /**
     * The RtlHardcoded warning is suppressed for the leftMargin fallback used below API 17. With
     * SAME_CONTACT, createItems returns an empty list, so this loop adds no rows.
     */
    @SuppressLint("RtlHardcoded")
    private fun buildIndentedList(context: Context) {
        container = LinearLayout(context)
        container?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container?.orientation = LinearLayout.VERTICAL
        container?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        for (item in items) {
            val textView = TextView(context)

            val labelLayoutParams = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dipToPxInt(50))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                labelLayoutParams.marginStart = dipToPxInt(25)
            } else {
                labelLayoutParams.leftMargin = dipToPxInt(25)
            }

            textView.layoutParams = labelLayoutParams
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 16f
            textView.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.primary_text_color_in_settings_page))
            textView.text = item
            textView.typeface = Typeface.SANS_SERIF
            textView.setOnClickListener { delegate.onTextSelected(textView.text.toString()) }

            container?.addView(textView)
        }
    }

    /**
     * Right-aligned size text for row i; sizeItems!![i] requires createSizeItems to have run and
     * produced an entry at that index.
     */
    private fun createCacheSizeView(i: Int): TextView? {
        cacheSizeView = TextView(context)
        cacheSizeView.id = R.id.dialog_data_storage_chashe_size_id
        val lp = RelativeLayout.LayoutParams(
                WRAP_CONTENT,
                dipToPxInt(50))
        lp.setMarginEndCompat(dipToPxInt(21))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        }

        cacheSizeView.layoutParams = lp
        cacheSizeView.gravity = Gravity.CENTER_VERTICAL
        cacheSizeView.maxLines = 1
        cacheSizeView.textSize = 14f
        cacheSizeView.setTextColor(context.resources.getColor(R.color.additional_text_color_in_settings_page))
        cacheSizeView.text = sizeItems!![i]
        cacheSizeView.typeface = Typeface.SANS_SERIF
        return cacheSizeView
    }

    /**
     * Placed after the checkbox (END_OF) and before the size text (START_OF), so a long label is
     * cut off with an ellipsis at its end instead of overlapping the size.
     */
    private fun createCheckBoxLabel(label: String): TextView? {
        val view = TextView(context)
        view.id = R.id.dialog_data_storage_text_id
        val labelLayoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, dipToPxInt(50))


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            labelLayoutParams.marginStart = dipToPxInt(12)
        } else {
            labelLayoutParams.leftMargin = dipToPxInt(12)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            labelLayoutParams.addRule(RelativeLayout.END_OF, checkBoxView.id)
        } else {
            labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, checkBoxView.id)

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            labelLayoutParams.addRule(RelativeLayout.START_OF, cacheSizeView.id)
        } else {
            labelLayoutParams.addRule(RelativeLayout.LEFT_OF, cacheSizeView.id)
        }

        view.layoutParams = labelLayoutParams
        view.gravity = Gravity.CENTER_VERTICAL
        view.maxLines = 1
        view.textSize = 15f
        view.ellipsize = TextUtils.TruncateAt.END
        view.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.primary_text_color_in_settings_page))
        view.text = label
        view.typeface = Typeface.SANS_SERIF
        return view
    }

    /**
     * Rows for the keep-media duration; the row whose label matches the saved setting gets a blue
     * check icon at its end.
     */
    private fun buildDurationList(context: Context) {
        container = LinearLayout(context)
        container?.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        container?.orientation = LinearLayout.VERTICAL
        container?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        // With no saved value the default is THREE_DAY's value, so the three-days row is marked.
        val savedDuration = ZangiEngine.getInstance().settings.getLong("LIVE_DURATION_SETTINGS", LiveDuration
                .KeepMediaEnums.THREE_DAY.value!!)
        // Turns the stored Long back into the same localized label createItems uses, so it can be
        // compared with each row's text below.
        val selectedItem = when (savedDuration) {
            LiveDuration.KeepMediaEnums.THREE_DAY.value -> {
                context.resources.getString(R.string.three_days)
            }
            LiveDuration.KeepMediaEnums.ONE_WEEK.value -> {
                context.resources.getString(R.string.one_week)
            }
            LiveDuration.KeepMediaEnums.ONE_MONTH.value -> {
                context.resources.getString(R.string.one_month)
            }
            LiveDuration.KeepMediaEnums.FOREVER.value -> {
                context.resources.getString(R.string.forever)
            }
            LiveDuration.KeepMediaEnums.NEVER.value -> {
                context.resources.getString(R.string.never)
            }
            else -> ""
        }

        for (item in items) {

            val layout = RelativeLayout(context)
            layout.layoutParams = LinearLayout.LayoutParams(
                    WRAP_CONTENT,
                    WRAP_CONTENT)

            val textView = TextView(context)

            val labelLayoutParams = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dipToPxInt(50))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                labelLayoutParams.marginStart = dipToPxInt(30)
            } else {
                labelLayoutParams.leftMargin = dipToPxInt(30)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
            } else {
                labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            }

            textView.layoutParams = labelLayoutParams
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.textSize = 18f
            textView.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_black))
            textView.text = item
            textView.typeface = Typeface.SANS_SERIF
            // Unlike the other lists, a tap here also dismisses the dialog through
            // AlertDialogHelper, after the delegate has received the chosen label.
            textView.setOnClickListener {
                delegate.onTextSelected(textView.text.toString())
                AlertDialogHelper.dismissCurrentDialog()
            }
            layout.addView(textView)
            // Matching uses string equality between localized labels, so both sides must come from
            // the same string resources.
            if (selectedItem == item) {
                val selectedView = ImageView(context)

                val selectParam = RelativeLayout.LayoutParams(dipToPxInt(50), dipToPxInt(50))
                selectParam.setMarginEndCompat(dipToPxInt(20))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    selectParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                } else {
                    selectParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                }

                selectedView.layoutParams = selectParam
                selectedView.setImageResource(R.drawable.ic_ig_check_blue_drawable)
                selectedView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                layout.addView(selectedView)
            }

            container?.addView(layout)
        }
    }

    /**
     * Selects all four media kinds, in the same order as items, before the rows are built, so each
     * checkbox can start checked.
     */
    private fun initMediaTypes(context: Context) {
        selectedItems = ArrayList()
        selectedItems!!.add(context.resources.getString(R.string.photos))
        selectedItems!!.add(context.resources.getString(R.string.videos))
        selectedItems!!.add(context.resources.getString(R.string.voice))
        selectedItems!!.add(context.resources.getString(R.string.files))

        buildCheckBoxList()
    }

    /**
     * For the cache type the text is set at once: the uppercased clear_cache string, then " (" +
     * formatted total + ")", with all four kinds counted at first. Other types only store the
     * button.
     */
    fun setPositiveButton(positiveButton: Button) {
        this.positiveButton = positiveButton
        if (alertType == AlertType.CACHE_USAGE_MEDIA_TYPE) {
            val selectedSize = computeSelectedSize()
            val sizeStr = AppUtils.formatByteSize(selectedSize)
            val buttonLabel = context.getString(R.string.clear_cache).uppercase() + " (" + sizeStr + ")"
            positiveButton.text = buttonLabel
        }
    }

    fun setNegativeButton(negativeButton: Button) {

    }

    /**
     * Called only for CACHE_USAGE_MEDIA_TYPE, where selectedItems is set. It sums the byte sizes
     * of the kinds named in selectedItems by matching each label against the localized strings.
     * For example, photos and voice selected with imagesSize 1200 and voiceSize 300 give 1500. It
     * returns 0 when cacheSize is not a ConversationSize.
     */
    private fun computeSelectedSize(): Long {
        var result: Long = 0
        if(cacheSize !is ConversationSize) {
            return result
        }
        val imagesSize = cacheSize.imagesSize
        val videosSize = cacheSize.videosSize
        val filesSize = cacheSize.filesSize
        val voiceSize = cacheSize.voiceSize

        for (item in selectedItems!!) {
            when {
                item == context.getString(R.string.photos) -> result += imagesSize
                item == context.getString(R.string.videos) -> result += videosSize
                item == context.getString(R.string.files) -> result += filesSize
                item == context.getString(R.string.voice) -> result += voiceSize
            }
        }

        return result
    }

    /**
     * Each padding value comes from a dimension resource and falls back to 0 if resources are
     * null; the delegate receives the item string captured here, not the view's current text.
     */
    private fun createClickableItemView(item: String): TextView {
        val view = TextView(context)
        view.id = R.id.dialog_data_storage_text_id
        val lp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_VERTICAL
        view.layoutParams = lp
        view.setPadding(MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0)
        view.setOnClickListener {
            delegate.onTextSelected(item)
        }
        view.isClickable = true
        view.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        view.gravity = Gravity.CENTER_VERTICAL
        view.maxLines = 1
        view.textSize = 16f
        view.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.def_text_color))
        view.text = item
        view.typeface = Typeface.SANS_SERIF
        return view
    }

    /**
     * Differs from createClickableItemView only in setting no maxLines, so the text may span
     * several lines.
     */
    private fun createPlainItemView(item: String): TextView {
        val view = TextView(context)
        view.id = R.id.dialog_data_storage_text_id
        val lp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_VERTICAL
        view.layoutParams = lp
        view.setPadding(MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0,
                MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0)
        view.setOnClickListener {
            delegate.onTextSelected(item)
        }
        view.isClickable = true
        view.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        view.gravity = Gravity.CENTER_VERTICAL
        view.textSize = 16f
        view.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.def_text_color))
        view.text = item
        view.typeface = Typeface.SANS_SERIF
        return view
    }

    /**
     * Builds the labels for each type in display order; the explicit indices match plain append
     * order. DELETE_CHANNEL_MESSAGE and SAME_CONTACT fall to the else branch and get an empty
     * list.
     */
    private fun createItems(context: Context, type: AlertType): List<String> {
        val items = ArrayList<String>()
        when (type) {
            AlertType.DATA_STORAGE_TIME -> {
                items.add(0, context.getString(R.string.never))
                items.add(1, context.getString(R.string.three_days))
                items.add(2, context.getString(R.string.one_week))
                items.add(3, context.getString(R.string.one_month))
                items.add(4, context.getString(R.string.forever))
            }
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                items.add(0, context.getString(R.string.photos))
                items.add(1, context.getString(R.string.videos))
                items.add(2, context.getString(R.string.voice))
                items.add(3, context.getString(R.string.files))
            }
            AlertType.DELETE_USER_HISTORE -> {
                items.add(0, context.getString(R.string.keep_history).uppercase())
                items.add(1, context.getString(R.string.delete_history).uppercase())
                items.add(2, context.getString(R.string.cancel).uppercase())
            }
            AlertType.DELETE_MESSAGE -> {
                items.add(0, context.getString(R.string.delete_for_me))
                // A missing current conversation, or one without a group, leaves zangiGroup null.
                val current = ZangiConversationManager.getCurrentConversation()
                val zangiGroup = current?.zangiGroup

                // Looks for a member equal to a ChatMember built from the current username with
                // the OWNER role.
                var isOwner = zangiGroup?.actualMembers?.contains(ChatMember(getIdentityUsername(), MemberRole.OWNER))

                // Null here means there is no group or no member list, and that case is treated as
                // an owner.
                if(isOwner == null) {
                    isOwner = true
                }

                // Outside a group, or for the group's owner, deleting everywhere is offered
                if (zangiGroup == null || isOwner) {
                    items.add(1, context.getString(R.string.delete_message_everywhere))
                }
            }
            AlertType.NOTIFICATION_PREVIEW -> {
                // The first row reflects the stored preview setting, which is true when never
                // saved; the on and off rows follow.
                val showPreview = BaseZangiFragment.getServiceHandler().getBoolean("com.zalrebex.elloapp.SHOW_PREVIEW", true)
                if (showPreview) {
                    items.add(0, context.getString(R.string.show_preview_default_on))
                } else {
                    items.add(0, context.getString(R.string.show_preview_default_off))
                }
                items.add(1, context.getString(R.string.on))
                items.add(2, context.getString(R.string.off))
            }
            AlertType.CHANNEL_SUBSCRIPTION -> {
                items.add(0, context.getString(R.string.channels_subscripe_dialog_description))
                items.add(1, context.getString(R.string.subscribe))
                items.add(2, context.getString(R.string.cancel))
            }

            else -> {}
        }

        return items
    }

    /**
     * Entries go in the order photos, videos, voice, files, matching createItems for the cache
     * type rather than the order in which the size fields are read. Any other cacheSize type
     * yields an empty list.
     */
    private fun createSizeItems(): List<String> {
        val items = ArrayList<String>()
        if(cacheSize is ConversationSize) {
            val imagesSize = cacheSize.imagesSize
            val videosSize = cacheSize.videosSize
            val filesSize = cacheSize.filesSize
            val voiceSize = cacheSize.voiceSize
            items.add(0, AppUtils.formatByteSize(imagesSize))
            items.add(1, AppUtils.formatByteSize(videosSize))
            items.add(2, AppUtils.formatByteSize(voiceSize))
            items.add(3, AppUtils.formatByteSize(filesSize))
        }
        return items
    }

}
