/*
 * Hosts a horizontal GIF strip below a lazily built overlay that shows either a loading animation
 * or a no-results message. update starts a fresh search when searchedText differs from the last
 * one. searchGipysWithText asks the Giphy presenter for one page, and its callback either attaches
 * the RecyclerView and appends the results or shows the no-results text. The adapter calls back
 * through updateSearch for further pages and through onGifLongPress for long presses, which go on
 * to delegate. lastSearchText, the adapter's page fields and the view visibilities are the shared
 * state these steps read and update.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.giphy.GifItem
import com.zalrebex.zangi.core.giphy.GiphyPresenter
import com.zalrebex.zangi.core.giphy.GiphyPresenterImpl
import com.zalrebex.zangi.utils.UiHelper

class GifLinearLayout(context: Context?) : LinearLayout(context), GifHorizontalPreviewAdapter.OnGifActionListener {

    /**
     * Starts empty; the adapter copies it at construction and does not see later changes.
     */
    private val list: MutableList<GifItem> = ArrayList()
    private val presenter: GiphyPresenter = GiphyPresenterImpl()

    private val loadingView: LottieAnimationView = LottieAnimationView(context)
    private val textView: TextView = TextView(context)
    /**
     * Attached to the layout only after the first non-empty result.
     */
    private val adapterView: RecyclerView? = context?.let { RecyclerView(it) }

    /**
     * Text of the last started search; it is compared with searchedText to skip repeated searches,
     * and reset to null on an empty result so the same text can be retried.
     */
    private var lastSearchText: String? = null
    var searchedText: String? = null
        set

    private var gifHorizonatalPreviewAdapter: GifHorizontalPreviewAdapter? = null

    var delegate: OnGifLongPressListener? = null
        set

    private var _noResult: RelativeLayout? = null
        /**
         * Built on first read and reused after that; it holds loadingView and textView, so the
         * first read is what puts them into the layout.
         */
        private get() {

            if (field == null) {
                field = RelativeLayout(context)
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                field!!.layoutParams = params
                field!!.setBackgroundColor(context.resources.getColor(R.color.color_black_trans_60))

                loadingView.setAnimation("loading.json")
                loadingView.loop(true)
                val loadingParams = RelativeLayout.LayoutParams(UiHelper.dpToPxInt(50),
                        UiHelper.dpToPxInt(50))
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                loadingView.layoutParams = loadingParams
                loadingView.visibility = View.GONE
                field!!.addView(loadingView)

                textView.text = resources.getString(R.string.no_results)
                textView.gravity = Gravity.CENTER
                textView.visibility = View.GONE
                val textParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                textParams.addRule((RelativeLayout.CENTER_IN_PARENT))
                textView.layoutParams = textParams
                field!!.addView(textView)
            }
            return field

        }

    override fun onGifLongPress(gifItem: GifItem) {
        delegate?.onGifLongPressFromGifLinearLayout(gifItem)
    }

    interface OnGifLongPressListener {
        fun onGifLongPressFromGifLinearLayout(gifItem: GifItem)
    }

    init {
        visibility = View.GONE
        this.setBackgroundColor(ContextCompat.getColor(context!!, R.color.color_white))
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiHelper.dpToPxInt(100))
        // The adapter starts with the empty list, and this view receives its page and long-press
        // callbacks.
        gifHorizonatalPreviewAdapter = GifHorizontalPreviewAdapter(list, context)
        gifHorizonatalPreviewAdapter?.listener = this

        // Configure the adapterview for the list of gifs.
        adapterView?.layoutManager = layoutManager
        adapterView?.layoutParams = params
        adapterView?.setHasFixedSize(true)
        adapterView?.adapter = gifHorizonatalPreviewAdapter

        // This first read of _noResult builds the overlay; the RecyclerView is added later by the
        // search callback.
        addView(_noResult)
    }

    /**
     * An offSet of -1 keeps the adapter's current page; any other value sets both page fields
     * before the request.
     */
    fun searchGipysWithText(text: String?, offSet: Int) {

        // A changed text drops the old results, while the same text appends to them, as when the
        // adapter requests the next page.
        val isSameText = lastSearchText == text
        if (!isSameText)
            gifHorizonatalPreviewAdapter?.clearResults()

        // Records searchedText, not the text argument; every caller here passes searchedText, so
        // the two are equal.
        lastSearchText = searchedText

        if (offSet != -1) {
            gifHorizonatalPreviewAdapter!!.lastRequestedPage = offSet
            gifHorizonatalPreviewAdapter!!.currentPage = offSet
        }

        // A null or empty searchedText is sent as an empty string, together with the adapter's
        // currentPage as the offset.
        presenter.searchGifs(searchedText?.takeIf {
            it.isNotEmpty()

        } ?: "", gifHorizonatalPreviewAdapter!!.currentPage) { results ->

            loadingView.visibility = View.GONE
            loadingView.cancelAnimation()
            // Non-empty results hide the overlay and attach the RecyclerView only once; a null or
            // empty result shows the no-results text and clears lastSearchText, so a later update
            // reruns the search.
            if (!results.isNullOrEmpty()) {
                textView.visibility = View.GONE
                _noResult!!.visibility = View.GONE
                if (adapterView?.parent == null)
                    addView(adapterView)
            } else {
                _noResult!!.visibility = View.VISIBLE
                textView.visibility = View.VISIBLE
                lastSearchText = null
            }
            // A null result adds nothing, and an empty list appends no items.
            results?.let { gifHorizonatalPreviewAdapter?.appendResults(it) }
        }
    }

    /**
     * Refreshes after searchedText changes; a null text becomes an empty string before the
     * comparison.
     */
    fun update() {

        if (searchedText == null) {
            searchedText = ""
        }

        if (lastSearchText == searchedText)
            return

        // Removes the strip and shows the overlay's loading animation until the search callback
        // replaces it.
        removeView(adapterView)
        _noResult!!.visibility = View.VISIBLE
        textView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        loadingView.playAnimation()

        // When tag is 0, the loading state is shown but no search is made.
        if (tag == 0) {
            return
        }

        // A fresh search always starts from offset 0.
        searchGipysWithText(searchedText, 0)
    }

    /**
     * The adapter passes currentPage + pageSize; the text is unchanged, so the existing results
     * are kept and the new page is appended.
     */
    override fun updateSearch(newPage: Int) {
        searchGipysWithText(searchedText, newPage)
    }
}
