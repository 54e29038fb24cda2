/*
 * Shows how much storage each conversation uses as a vertical list, or an empty-state text when
 * there are no entries. Data can arrive before the view exists: the setters only store it then,
 * and onCreateView hands the stored values to the adapter it creates. After that, setter calls
 * update the adapter directly. If sizes are known but no conversation map was supplied,
 * onCreateView builds the map itself by looking up each entry's jid in storage.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.CacheSettingsAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.SimpleTextView
import java.util.HashMap

class CacheUsageFragment : BaseZangiFragment() {
    private var cacheUi: CacheFragmentUi? = null
    private var recyclerView: RecyclerView? = null
    private var emptyCacheInfo: SimpleTextView? = null
    private var adapter: CacheSettingsAdapter? = null
    private var conversationSizes: List<ConversationSize>? = null
    private var fastMode: Boolean? = false
    private var conversations: HashMap<String, Conversation>? = null

    /**
     * Before onCreateView has created the adapter, this only records the list for later use;
     * afterwards it also pushes the list to the adapter and either switches to the empty-state
     * text (for zero entries) or refreshes the list.
     */
    fun setConversationSizes(conversationSizes: List<ConversationSize>?) {
        this.conversationSizes = conversationSizes
        if (adapter != null) {
            adapter!!.conversationSizes = conversationSizes
            if (conversationSizes!!.size == 0) {
                showEmptyCacheInfo()
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Follows the same deferral as setConversationSizes: the map is kept for onCreateView and
     * replaces the adapter's map once one exists, but no refresh is triggered here.
     */
    fun setConversations(conversations: HashMap<String, Conversation>?) {
        this.conversations = conversations
        if (adapter != null) adapter!!.conversationsMap = conversations
    }

    /**
     * The null checks let this run without effect before the view is built, and it simply hides
     * the list and shows the empty-state text.
     */
    fun showEmptyCacheInfo() {
        if (recyclerView != null) recyclerView!!.visibility = View.GONE
        if (emptyCacheInfo != null) emptyCacheInfo!!.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val context = this.getContext()
        // Jids that storage cannot resolve are skipped, so three size entries with one unknown jid
        // give a map of two conversations.
        if (conversations == null && conversationSizes != null) {
            conversations = HashMap()
            for (c in conversationSizes!!) {
                val mc = ZangiEngine.getInstance().storageService.getConversation(c?.jid)
                if (mc != null && conversations != null) conversations!![c!!.jid] = mc
            }
        }
        // Both branches do the same setup, and the else branch falls back to the application
        // context when the fragment has none.
        if (context != null) {
            fastMode = RtlUtils.isRtl
            cacheUi = CacheFragmentUi(context)
            adapter = CacheSettingsAdapter(context, activity, conversations, fastMode)
        } else {
            fastMode = RtlUtils.isRtl
            cacheUi = CacheFragmentUi(MainApplication.getContext())
            adapter = CacheSettingsAdapter(
                    MainApplication.getContext(),
                    activity,
                    conversations,
                    fastMode
            )
        }
        recyclerView = cacheUi?.recyclerView
        emptyCacheInfo = cacheUi?.emptyCacheInfo
        recyclerView?.adapter = adapter

        // Sizes set before the view existed go straight to the adapter. Otherwise the sizes are
        // loaded through setConversationSizes, which also reaches the adapter because it now
        // exists.
        if (conversationSizes != null) {
            if (conversationSizes!!.size == 0) showEmptyCacheInfo() else adapter!!.conversationSizes = conversationSizes
        } else {
            setConversationSizes(ConversationSize.getList())
            if (conversationSizes!!.size == 0) {
                showEmptyCacheInfo()
            } else
            adapter!!.conversationSizes = conversationSizes
        }
        // The layout manager is attached here because the RecyclerView does not lay out any items
        // without one.
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        return cacheUi
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, so the cache heading is restored whenever this
        // fragment returns to the front.
        activity!!.setTitle(R.string.cache_usage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
