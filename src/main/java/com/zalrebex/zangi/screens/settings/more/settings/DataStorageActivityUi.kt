/*
 * Builds a data and storage settings screen in code, as a RelativeLayout holding two stacked
 * children: a vertical list of setting rows and a full-size container that hosts fragments. The
 * constructor builds the list first and the fragment container second, so the container is drawn
 * above the list. Tapping the cache, Wi-Fi or mobile-network row hides the list, shows the
 * container and asks the delegate to put a fragment into it; tapping the keep-media row asks the
 * delegate for a dialog instead. The keep-media label is read once from the settings store while
 * the row is built, and this class itself never shows the cache size text or hides the cache
 * spinner.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.managers.RtlUtils

/**
 * Root view of the screen. It fills the parent's width and takes its height from its children,
 * which are created and added in init.
 */
class DataStorageActivityUi(context: Context) : RelativeLayout(context) {
    var mainView: RelativeLayout? = null

    /**
     * Vertical list of the setting rows. It is set to GONE whenever a row opens a fragment, and
     * nothing in this class makes it visible again.
     */
    var containerViews: LinearLayout? = null
    /**
     * Host for the fragments that the delegate places. Its id is the container id passed to every
     * replaceFragment call.
     */
    var containerFragment: RelativeLayout? = null

    /**
     * Holds the autoload title and the mobile-network and Wi-Fi rows. It is created GONE, and
     * nothing here makes it visible.
     */
    var viaFiFiAndMobileNetworkLayout: RelativeLayout? = null
    var viaWiFi: TextView? = null
    var viMobileNetwork: TextView? = null
    var keepMedia: RelativeLayout? = null
    var keepMediaMode: TextView? = null
    /**
     * Cache row. It holds the title, the size text (initially GONE) and a spinner (initially
     * VISIBLE).
     */
    var cacheUsage: RelativeLayout? = null
    var cacheSize: TextView? = null
    var cacheProgress: ProgressBar? = null

    /**
     * Read once when the view is constructed. It only decides which side gets the wider padding in
     * the two information texts.
     */
    val isRTL: Boolean = RtlUtils.isRtl

    /**
     * If no delegate is set, tapping a row still hides the list and shows the container, but
     * nothing is placed in the container.
     */
    var delegate: Delegate? = null

    /**
     * Tells the delegate which page to open. The same container id is sent with all three values.
     */
    enum class DataStorageDestination {
        CASHEUSAGE, VIAWIFI, VIMOBILENETWORK
    }

    interface Delegate {
        fun keepMediaDialog()

        /**
         * The container is always R.id.container_cache_usage_fragment, whichever destination is
         * passed.
         */
        fun replaceFragment(container: Int, destination: DataStorageDestination)
    }

    /**
     * Order matters here. containerViews must exist before its row builders run, because they add
     * to it through safe calls that would quietly do nothing on null. The fragment container is
     * added last, so it sits above the list.
     */
    init {
        this.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        this.createContainerViews()
        this.createContainerFragment()
    }

    private fun createCacheUsage() {
        cacheUsage = RelativeLayout(context)
        cacheUsage!!.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        // Other views use this id, for example R.id.cache_container.
        cacheUsage?.id = R.id.cache_container
        // The row starts disabled, so touches do not trigger the click handler below until
        // something enables the row.
        cacheUsage?.isEnabled = false
        cacheUsage?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin))
        cacheUsage?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        cacheUsage?.setOnClickListener(object :
            View.OnClickListener {
            // Swaps which child is visible before the delegate call, so the fragment lands in a
            // container that is already visible.
            override fun onClick(v: View) {
                containerFragment!!.visibility = View.VISIBLE
                containerViews!!.visibility = View.GONE
                delegate?.replaceFragment(R.id.container_cache_usage_fragment, DataStorageDestination.CASHEUSAGE)
            }
        })
        val cacheTitle = TextView(context)
        val lpCacheTitle = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Start and end rules exist only from API 17 on. Older devices fall back to left and
        // right, which do not mirror in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpCacheTitle.addRule(ALIGN_PARENT_START)
        } else {
            lpCacheTitle.addRule(ALIGN_PARENT_LEFT)
        }
        // The size text is added after this title. RelativeLayout resolves anchor ids when it lays
        // out its children, so the order in which they are added does not affect this rule.
        lpCacheTitle.addRule(LEFT_OF, R.id.cache_size)
        cacheTitle.layoutParams = lpCacheTitle
        cacheTitle.id = R.id.cache
        cacheTitle.text = resources.getString(R.string.cache_usage)
        cacheTitle.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.color_black_text_color))
        cacheTitle.textSize = 16f
        cacheTitle.isSingleLine = true
        cacheTitle.ellipsize = TextUtils.TruncateAt.END
        cacheUsage?.addView(cacheTitle)

        cacheSize = TextView(context)
        val lpCacheSize = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Shares its top edge with the title, so the two texts start on the same line.
        lpCacheSize.addRule(ALIGN_TOP, R.id.cache)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpCacheSize.addRule(ALIGN_PARENT_END)
        } else {
            lpCacheSize.addRule(ALIGN_PARENT_RIGHT)
        }
        cacheSize?.layoutParams = lpCacheSize
        cacheSize?.gravity = Gravity.END
        cacheSize?.id = R.id.cache_size
        cacheSize?.setTextColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.app_main_color
            )
        )
        cacheSize?.textSize = 16f
        // Hidden at first; the spinner sits in its place until the size text is shown.
        cacheSize?.visibility = View.GONE
        cacheSize?.isSingleLine = true
        cacheSize?.ellipsize = TextUtils.TruncateAt.END
        cacheUsage?.addView(cacheSize)

        cacheProgress = ProgressBar(context)
        val lpCacheProgress = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpCacheProgress.addRule(ALIGN_PARENT_END)
        } else {
            lpCacheProgress.addRule(ALIGN_PARENT_RIGHT)
        }
        // Aligning both the top and the bottom to the title stretches the spinner to the title's
        // height, which keeps the row as tall as one line of text.
        lpCacheProgress.addRule(ALIGN_BOTTOM, R.id.cache)
        lpCacheProgress.addRule(ALIGN_TOP, R.id.cache)
        cacheProgress?.layoutParams = lpCacheProgress
        cacheProgress?.id = R.id.cache_progress
        cacheProgress?.visibility = View.VISIBLE
        cacheUsage?.addView(cacheProgress)
        // Added to the list after the first information text, so the cache row sits between the
        // two texts.
        containerViews?.addView(cacheUsage)
    }

    private fun createContainerFragment() {
        containerFragment = RelativeLayout(context)
        containerFragment?.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        // This id matches the container argument given to every replaceFragment call.
        containerFragment?.id = R.id.container_cache_usage_fragment
        // Visible from the start and MATCH_PARENT in both directions, so it overlaps the list
        // while the list is also showing.
        containerFragment?.visibility = View.VISIBLE
        this.addView(containerFragment)
    }

    private fun createContainerViews() {
        containerViews = LinearLayout(context)
        containerViews?.orientation = LinearLayout.VERTICAL
        val lpContainerMain = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        containerViews?.layoutParams = lpContainerMain
        // The list is a LinearLayout, so the rows appear in the order they are added: network
        // section (GONE), keep media, deletion info, cache row, cache details.
        this.createViaWiFiAndMobileNetworkLayout()
        this.createKeepMedia()

        // One variable is reused for both information texts; the second assignment replaces it
        // with a new TextView.
        var t = TextView(context)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        t.layoutParams = lp
        // setPadding takes left and right values, not start and end, so the wide and narrow
        // margins are swapped by hand for right-to-left layouts.
        if (this.isRTL) {
            t.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        } else {
            t.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        }
        t.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.settings_page_bg_color))
        t.text = resources.getString(R.string.data_delete_from_storage_info)
        t.textSize = 14f
        containerViews?.addView(t)

        // Inserts the cache row between the two information texts.
        this.createCacheUsage()
        t = TextView(context)
        t.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (this.isRTL) {
            t.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        } else {
            t.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        }
        t.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.settings_page_bg_color))
        t.text = resources.getString(R.string.detailed_information_about_cache)
        // Unlike the first text, this one gets the secondary settings color and keeps the default
        // text size.
        t.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.additional_text_color_in_settings_page))
        containerViews?.addView(t)

        // Attaches the finished list to the root. In init this happens before the fragment
        // container is added.
        this.addView(containerViews)
    }

    private fun createKeepMedia() {
        keepMedia = RelativeLayout(context)
        keepMedia!!.id = R.id.keep_media_container
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // This BELOW rule targets the network section. Once the row is added to the vertical list,
        // its position comes from the order in which rows are added.
        lp.addRule(BELOW, R.id.via_wi_fi_and_mobile_network)
        keepMedia?.layoutParams = lp
        keepMedia?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin))
        keepMedia?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Unlike the other rows, this one does not swap the list for the container; it only asks
        // the delegate to show a dialog.
        keepMedia?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                delegate?.keepMediaDialog()
            }
        })
        val keepMediaPage = TextView(context)
        keepMediaPage.id = R.id.keep_media
        val lpKeepMedia = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The label stays left of the current-mode text and is aligned with it on both its top and
        // bottom edges, so both sit on one line.
        lpKeepMedia.addRule(LEFT_OF, R.id.keep_media_current_mode)
        lpKeepMedia.addRule(ALIGN_BOTTOM, R.id.keep_media_current_mode)
        lpKeepMedia.addRule(ALIGN_TOP, R.id.keep_media_current_mode)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpKeepMedia.addRule(ALIGN_PARENT_START)
        } else {
            lpKeepMedia.addRule(ALIGN_PARENT_LEFT)
        }
        keepMediaPage.layoutParams = lpKeepMedia
        keepMediaPage.text = resources.getString(R.string.keep_media)
        keepMediaPage.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.primary_text_color_in_settings_page))
        keepMediaPage.textSize = 16f
        keepMediaPage.isSingleLine = true
        keepMedia?.addView(keepMediaPage)

        keepMediaMode = TextView(context)
        // Gets its id before the label's rules are resolved at layout time; the label anchors to
        // this id.
        keepMediaMode!!.id = R.id.keep_media_current_mode
        val keepMediap = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            keepMediap.addRule(ALIGN_PARENT_END)
        } else {
            keepMediap.addRule(ALIGN_PARENT_RIGHT)
        }
        keepMediaMode?.layoutParams = keepMediap
        keepMediaMode?.gravity = Gravity.END
        keepMediaMode?.setTextColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.app_main_color
            )
        )
        keepMediaMode?.textSize = 16f

        // Reads the stored keep-media value. If nothing is stored, it falls back to the THREE_DAY
        // value.
        val keepMediaS = ZangiEngine.getInstance().getSettingsStore()
            .getLong(
                "LIVE_DURATION_SETTINGS",
                LiveDuration.KeepMediaEnums.THREE_DAY.value
            )
        // Maps the stored number to a label by equality. For example, a stored value equal to
        // ONE_WEEK.value shows R.string.one_week. A value that matches none of the checks leaves
        // the mode text empty.
        if (keepMediaS == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            keepMediaMode?.text = resources.getString(R.string.three_days)
        } else if (keepMediaS == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            keepMediaMode?.text = resources.getString(R.string.one_week)
        } else if (keepMediaS == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            keepMediaMode?.text = resources.getString(R.string.one_month)
        } else if (keepMediaS == LiveDuration.KeepMediaEnums.FOREVER.value) {
            keepMediaMode?.text = resources.getString(R.string.forever)
        } else if (keepMediaS == LiveDuration.KeepMediaEnums.NEVER.value) {
            keepMediaMode?.text = resources.getString(R.string.forever)
        }

        keepMedia?.addView(keepMediaMode)
        containerViews?.addView(keepMedia)
    }

    /**
     * Builds the heading of the network section. It uses the main app color and the same top and
     * bottom padding.
     */
    private fun createViaWiFiAndMobileNetworkTitle() {
        val viTitle = TextView(context)
        viTitle.id = R.id.via_wi_fi_and_mobile_network_title
        val lpViTitle = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viTitle.layoutParams = lpViTitle
        viTitle.setTextColor(ContextCompat.getColor(MainApplication.context, R.color.app_main_color))
        val titlePadding =
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        viTitle.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), titlePadding, resources.getDimensionPixelOffset(
                R.dimen.settings_pages_right_margin_for_text), titlePadding)
        viTitle.textSize = 16f
        viTitle.text = resources.getString(R.string.autoload_media)
        viaFiFiAndMobileNetworkLayout?.addView(viTitle)
    }

    /**
     * Builds the Wi-Fi row. It is placed below the mobile-network row, so the section reads title,
     * mobile, Wi-Fi, even though this row is built last.
     */
    private fun createViaWiFi() {
        viaWiFi = TextView(context)
        val lpViaWiFi = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lpViaWiFi.addRule(BELOW, R.id.via_mobile_network)
        viaWiFi?.layoutParams = lpViaWiFi
        viaWiFi?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
        viaWiFi?.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.settings_page_bg_color
            )
        )
        viaWiFi?.text = resources.getString(R.string.via_wi_fi)
        viaWiFi?.textSize = 16f
        viaWiFi?.gravity = Gravity.CENTER_VERTICAL
        viaWiFi?.setTextColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.primary_text_color_in_settings_page
            )
        )
        // Works like the cache row: it shows the container, hides the list, then asks for the
        // Wi-Fi page.
        viaWiFi?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                containerFragment!!.visibility = View.VISIBLE
                containerViews!!.visibility = View.GONE
                delegate?.replaceFragment(R.id.container_cache_usage_fragment, DataStorageDestination.VIAWIFI)
            }
        })
        viaFiFiAndMobileNetworkLayout?.addView(viaWiFi)
    }

    private fun createViaMobileNetwork() {
        viMobileNetwork = TextView(context)
        // Needs an id because the Wi-Fi row anchors itself below this one.
        viMobileNetwork?.id = R.id.via_mobile_network
        val lpViMobileNetwork = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Sits under the section title, which is anchored by the title's id.
        lpViMobileNetwork.addRule(BELOW, R.id.via_wi_fi_and_mobile_network_title)
        viMobileNetwork?.layoutParams = lpViMobileNetwork
        viMobileNetwork?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        viMobileNetwork?.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.settings_page_bg_color
            )
        )
        viMobileNetwork?.text = resources.getString(R.string.via_mobile_network)
        viMobileNetwork?.textSize = 16f
        viMobileNetwork?.gravity = Gravity.CENTER_VERTICAL
        viMobileNetwork?.setTextColor(
            ContextCompat.getColor(
                MainApplication.context,
                R.color.primary_text_color_in_settings_page
            )
        )
        viMobileNetwork?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                containerFragment!!.visibility = View.VISIBLE
                containerViews!!.visibility = View.GONE
                // Same swap as the other fragment rows, with the VIMOBILENETWORK destination.
                delegate?.replaceFragment(R.id.container_cache_usage_fragment, DataStorageDestination.VIMOBILENETWORK)
            }
        })
        viaFiFiAndMobileNetworkLayout?.addView(viMobileNetwork)
    }

    private fun createViaWiFiAndMobileNetworkLayout() {
        viaFiFiAndMobileNetworkLayout = RelativeLayout(context)
        viaFiFiAndMobileNetworkLayout?.id = R.id.via_wi_fi_and_mobile_network
        val lpViaWiFiAndMobileNetwork = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viaFiFiAndMobileNetworkLayout?.layoutParams = lpViaWiFiAndMobileNetwork
        // Starts hidden, so the title and both network rows take no space and cannot be tapped
        // until the section is shown.
        viaFiFiAndMobileNetworkLayout?.visibility = View.GONE
        this.createViaWiFiAndMobileNetworkTitle()
        // The mobile-network row is added before the Wi-Fi row. The vertical placement still comes
        // from the BELOW rules, not from the order in which the rows are added.
        this.createViaMobileNetwork()
        this.createViaWiFi()
        containerViews?.addView(viaFiFiAndMobileNetworkLayout)
    }
}
