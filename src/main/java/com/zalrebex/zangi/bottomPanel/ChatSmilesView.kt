/*
 * Builds the panel that takes the keyboard's place under the message input: a content frame that
 * stacks the emoji page (search field over an emoji grid) and the sticker page (tab strip over a
 * pager), with the bottom bar under it. Only one page shows at a time, picked by
 * updateViewsVisibility from the BottomBarState, and the sticker page reloads its packs each time
 * it is shown. Emoji taps go to the listener and into a recent list kept in SharedPreferences. The
 * sticker pager's adapter reports clicks, pack loads and scrolls back to this view, which passes
 * sticker clicks on to the same listener.
 */
package com.zalrebex.zangi.bottomPanel

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.values.EmojiSource
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.sms.SmilesTabHostStrip
import com.zalrebex.zangi.screens.sms.smile.base.SmileListItem
import com.zalrebex.zangi.screens.sms.smile.model.SmileItem
import com.zalrebex.zangi.screens.sms.smile.model.SmileType

/**
 * The panel under the message input that takes the keyboard's place: emoji (with the recently
 * used ones first and a search), stickers, and the bar that switches between them. Picks go to
 * the listener, which puts them into the chat.
 */
class ChatSmilesView private constructor(context: Context, private val listener: ChatSmilesListener, state: BottomBarState) : LinearLayout(context),
    BottomPanelPagerAdapter.BottomPanelListener {

    /**
     * It extends BottomBarDelegate, so one object answers both the panel and its bottom bar (see
     * the init block).
     */
    interface ChatSmilesListener : BottomBar.BottomBarDelegate {
        fun onEmojiSelected(symbol: String)
        fun onClearEmojiRecent()
        fun onStickerClick(name: String)
        fun sendGif(gif: GifItem)
        fun onGifLongPress(gifItem: GifItem?)
        fun openKeyPad(view: View)
        fun getBottomPadding(): Int
        fun getScreenWidth(): Int
    }

    /**
     * The panel takes the keyboard's height and the device width, so opening it in the keyboard's
     * place keeps the input where it was.
     */
    constructor(context: Context, keyboardHeight: Int, deviceWidth: Int, state: BottomBarState, listener: ChatSmilesListener) : this(context, listener, state) {
        layoutParams = ViewGroup.LayoutParams(deviceWidth, keyboardHeight)
    }

    /**
     * This constructor always starts on the emoji page and sets no layout params of its own.
     */
    constructor(activity: Activity, smileButtonListener: SmileButtonListener, choseSmilesListener: ChoseSmilesListener?, listener: ChatSmilesListener) : this(activity, listener, BottomBarState.SMILE) {
        this.smileButtonListener = smileButtonListener
        this.choseSmilesListener = choseSmilesListener
    }

    private var smileButtonListener: SmileButtonListener? = null
    private var choseSmilesListener: ChoseSmilesListener? = null
    private var animationListener: MusicVoicePlayerListener? = null

    /**
     * The bar exists from construction, so callers can reach it before the panel is attached.
     */
    val bottomBar = BottomBar(context)
    /**
     * Returns the panel itself, for callers that want it as a plain View.
     */
    val view: View get() = this

    /**
     * Whether the panel is open in place of the keyboard.
     */
    val isVisibleLayout: Boolean get() = visibility == VISIBLE

    /**
     * EmojiView's init reads the listener's screen width and the stored recent list, so the grid
     * is filled while this property is created.
     */
    private val emojiView = EmojiView(context)
    private val searchInput = EditText(context)
    private val stickerLayout = LinearLayout(context)
    private val stickerPager = ViewPager(context)
    private val stickerTabs = SmilesTabHostStrip(context)
    private val stickerAdapter = BottomPanelPagerAdapter(context)

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block must stay
     * below the views it wires up; placed above them, it would see them still null.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val content = FrameLayout(context)
        searchInput.setSingleLine()
        searchInput.setHint(R.string.search)
        // The panel stands in for the keyboard, so a tap on the search field asks the listener to
        // bring the keypad up for typing.
        searchInput.setOnClickListener { listener.openKeyPad(it) }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit refilters the grid; a null Editable counts as an empty query, which
                // brings back the full list.
                emojiView.filter(s?.toString() ?: "")
            }
        })
        val emojiLayout = LinearLayout(context)
        emojiLayout.orientation = VERTICAL
        emojiLayout.addView(searchInput, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the grid all the height left under the search field.
        emojiLayout.addView(emojiView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Both pages fill the same FrameLayout and overlap; only their visibility decides which
        // one is seen.
        content.addView(emojiLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        stickerLayout.orientation = VERTICAL
        // From here on, the adapter's sticker clicks, pack load requests and scroll reports come
        // back to this view.
        stickerAdapter.listener = this
        // View state is saved and restored by view id, so the pager needs an id that no other view
        // in the hierarchy uses.
        stickerPager.id = View.generateViewId()
        stickerLayout.addView(stickerTabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        stickerLayout.addView(stickerPager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(stickerLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // With weight 1, the content takes all the height the 48dp bar leaves over.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        bottomBar.bottomBarDelegate = listener
        bottomBar.bottomBarState = state
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, dipToPxInt(48)))
        // The starting state is applied at once; for STICKER this already loads the packs during
        // construction.
        updateViewsVisibility(state)
    }

    /**
     * The sheet hands the panel its height as a bare size, which reads as UNSPECIFIED: taken as
     * the exact height, so the bar stands at the panel's bottom and not below the bounds it gets.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the height mode changes: a height spec of 800 px in any mode becomes 800 px
        // EXACTLY, and the weighted content then gets 800 px minus the bar's 48dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY))
    }

    /**
     * A plain getBottomBar() would clash on the JVM with the bottomBar property's getter, so this
     * function is exported under another name.
     */
    @JvmName("bottomBarOfView")
    fun getBottomBar(): BottomBar = bottomBar

    fun getEmojiView(): EmojiView = emojiView

    fun setAnimationListener(listener: MusicVoicePlayerListener) {
        animationListener = listener
    }

    /**
     * Shows the page of state: emoji (with the search field in SEARCHEMOJI), stickers, or nothing
     * for GIF, whose results the sheet shows above the input.
     */
    fun updateViewsVisibility(state: BottomBarState) {
        // GIF, and any state other than SMILE and SEARCHEMOJI, hides the emoji page.
        emojiView.visibility = if (state == BottomBarState.SMILE || state == BottomBarState.SEARCHEMOJI) VISIBLE else GONE
        (emojiView.parent as View).visibility = emojiView.visibility
        searchInput.visibility = if (state == BottomBarState.SEARCHEMOJI) VISIBLE else GONE
        // Leaving search empties the field; the text watcher then runs filter(""), which puts the
        // recent emoji back in front. The emptiness check skips this rebuild when nothing was
        // typed.
        if (state != BottomBarState.SEARCHEMOJI && searchInput.text.isNotEmpty()) searchInput.setText("")
        // Entering search focuses the field, so typing goes there.
        if (state == BottomBarState.SEARCHEMOJI) searchInput.requestFocus()
        // Packs are reloaded before the sticker page becomes visible, so packs downloaded or
        // enabled since the last switch appear.
        if (state == BottomBarState.STICKER) loadStickers()
        stickerLayout.visibility = if (state == BottomBarState.STICKER) VISIBLE else GONE
    }

    /**
     * The recent tab comes first with an empty bucket, followed by each pack that is both
     * downloaded and enabled. A null list from the service leaves only the recent tab.
     */
    private fun loadStickers() {
        val items = ArrayList<SmileListItem>()
        items.add(SmileItem(SmileType.RECENT, StickerBucket()))
        for (bucket in BaseScreen.getStickerService().stickerList ?: emptyList()) {
            if (bucket.isDownloaded && bucket.isEnabled) items.add(SmileItem(SmileType.BUCKET, bucket))
        }
        stickerAdapter.replaceItems(items)
        // The adapter is attached only once. Later loads rely on replaceItems to update the pages,
        // and the tab strip is rebound each time so that its tabs match them.
        if (stickerPager.adapter == null) stickerPager.adapter = stickerAdapter
        stickerTabs.setViewPager(stickerPager, stickerAdapter)
    }

    /**
     * Lays the panel out again for a new screen width (after a rotation).
     */
    fun recreateView(deviceWidth: Int) {
        // Existing layout params keep their height and take the new width; without any, the panel
        // gets the new width and MATCH_PARENT height.
        layoutParams = layoutParams?.apply { width = deviceWidth } ?: ViewGroup.LayoutParams(deviceWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        // The emoji grid recomputes its column count from the new width.
        emojiView.updateColumns(deviceWidth)
        stickerAdapter.updateLayoutManager()
        requestLayout()
    }

    fun setViewsBottomPadding(padding: Int) {
        // Both pages get the same bottom padding.
        emojiView.setPadding(0, 0, 0, padding)
        stickerAdapter.setBottomPadding(padding)
    }

    /**
     * Opens or closes the panel.
     */
    fun visibility(show: Boolean) {
        // GONE rather than INVISIBLE, so the closed panel takes no space under the input.
        visibility = if (show) VISIBLE else GONE
    }

    /**
     * Detaching the adapter lets the pager release its pages. The constructor's listener is a val
     * and stays set.
     */
    fun onDestroy() {
        stickerPager.adapter = null
        animationListener = null
        smileButtonListener = null
        choseSmilesListener = null
    }

    override fun onStickerClick(name: String) {
        listener.onStickerClick(name)
    }

    override fun onBucketLoadRequested(position: Int, bucket: StickerBucket) {
        // Boxes are loaded only when the pager asks for a pack; every page is then redrawn,
        // because the adapter is told its whole data set changed.
        bucket.boxes = BaseScreen.getStickerService().getStickersByPack(bucket.id)
        stickerAdapter.notifyDataSetChanged()
    }

    /**
     * A dy of exactly 0 keeps the tabs shown.
     */
    override fun checkBottomTabScroll(dy: Float) {
        // The tabs slide away while the stickers scroll down and come back when they scroll up.
        stickerTabs.visibility = if (dy > 0) GONE else VISIBLE
    }

    override fun onScrollThresholdReached() {
        // Reaching the threshold brings the tabs back even if the last scroll hid them.
        stickerTabs.visibility = VISIBLE
    }

    /**
     * The padding comes from the outer listener, so the sticker pages use the same value the sheet
     * reports.
     */
    override fun getBottomPadding(): Int = listener.getBottomPadding()

    /**
     * The emoji grid: the recently used emoji first, then all the emoji. A tap hands the emoji to
     * the listener and moves it to the front of the recent ones, which are kept across runs.
     */
    inner class EmojiView(context: Context) : RecyclerView(context) {
        // Each pair's firstValue is the symbol shown in the grid, and its secondValue is the text
        // that filter matches against.
        private val all = EmojiSource().getEmojiPairs()
        // The list the adapter reads; refresh rebuilds it on every change of query or recent list.
        private val shown = ArrayList<String>()
        // The recent emoji are stored under RECENT_KEY as one string, joined by SEPARATOR.
        private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private var query = ""

        init {
            // The column count comes from the listener's width at creation; updateColumns changes
            // it after a rotation.
            layoutManager = GridLayoutManager(context, columnsFor(listener.getScreenWidth()))
            adapter = object : Adapter<ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                    val text = TextView(parent.context)
                    text.gravity = Gravity.CENTER
                    text.textSize = 26f
                    // Each cell is 44dp high, the same size columnsFor divides the width by, so
                    // cells come out roughly square.
                    text.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(44))
                    return object : ViewHolder(text) {}
                }

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    val symbol = shown[position]
                    (holder.itemView as TextView).text = symbol
                    // Each bind sets new listeners for the symbol now at this position, so a
                    // recycled cell never reports the emoji it showed before.
                    holder.itemView.setOnClickListener { onEmojiClick(symbol) }
                    holder.itemView.setOnLongClickListener {
                        // A long press on a recent emoji offers to clear the recent ones.
                        if (recent().contains(symbol)) listener.onClearEmojiRecent()
                        // The long press is consumed even on an emoji that is not recent.
                        true
                    }
                }

                override fun getItemCount(): Int = shown.size
            }
            refresh()
        }

        // The column count is the width divided by 44dp, and never less than 1. For example, 720
        // px at density 2 gives 720 / 88 = 8 columns; a width under 88 px still gives 1.
        private fun columnsFor(width: Int): Int = (width / dipToPxInt(44)).coerceAtLeast(1)

        fun updateColumns(width: Int) {
            (layoutManager as GridLayoutManager).spanCount = columnsFor(width)
        }

        // A missing key reads as an empty string, and empty pieces are dropped, so nothing stored
        // gives an empty list.
        private fun recent(): List<String> = prefs.getString(RECENT_KEY, "")!!.split(SEPARATOR).filter { it.isNotEmpty() }

        private fun onEmojiClick(symbol: String) {
            listener.onEmojiSelected(symbol)
            val recent = ArrayList(recent())
            // Removing before inserting moves a repeated pick to the front without a duplicate:
            // from [A, B, C], picking C gives [C, A, B].
            recent.remove(symbol)
            recent.add(0, symbol)
            // Only the first MAX_RECENT entries are kept, and apply() writes them in the
            // background. The grid is not rebuilt here; the new order shows at the next refresh.
            prefs.edit().putString(RECENT_KEY, recent.take(MAX_RECENT).joinToString(SEPARATOR)).apply()
        }

        /**
         * Shows only the emoji whose hex code holds text (all of them for an empty text).
         */
        fun filter(text: String) {
            // Surrounding spaces are trimmed and case is dropped: "  Abc " becomes "abc".
            query = text.trim().lowercase()
            refresh()
        }

        fun clearRecentEmoji() {
            // Removing the key empties the recent list; refresh then shows the plain list with no
            // recent emoji in front.
            prefs.edit().remove(RECENT_KEY).apply()
            refresh()
        }

        private fun refresh() {
            shown.clear()
            // With no query, the recent emoji lead, and each emoji from the source follows only if
            // it is not already shown, so none appears twice.
            if (query.isEmpty()) {
                shown.addAll(recent())
                for (pair in all) if (!shown.contains(pair.firstValue)) shown.add(pair.firstValue!!)
            } else {
                // While searching, matches appear in source order, and recent ones get no place in
                // front; a pair with a null secondValue never matches.
                for (pair in all) if (pair.secondValue?.contains(query) == true) shown.add(pair.firstValue!!)
            }
            // The whole grid is redrawn, since the list may have changed anywhere.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The recent list lives in its own preferences file, capped at MAX_RECENT entries.
     */
    companion object {
        private const val PREFS = "chat_smiles"
        private const val RECENT_KEY = "recent_emoji"
        private const val SEPARATOR = " "
        private const val MAX_RECENT = 24
    }
}
