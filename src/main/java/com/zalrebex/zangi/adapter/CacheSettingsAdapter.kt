/*
 * Drives the storage-usage list: row 0 shows the combined media size of all conversations, row 1 a
 * fixed messages header, and each later row one ConversationSize. Tapping the top row or a
 * conversation row opens a media-type dialog. The chosen types are zeroed on the size records, and
 * matching messages are deleted through the engine's storage service on a background thread. A
 * conversation-changed notification is then posted, and the reloaded size list is pushed back on
 * the UI thread. conversationSizes feeds the rows and totals, while conversationsMap maps each
 * size's jid to the conversation whose media is deleted.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DataStorageDialog
import kotlin.concurrent.thread

/**
 * activity may be null; clearing still runs then, but the reloaded sizes are never assigned back
 * on the UI thread.
 */
class CacheSettingsAdapter(
    val context: Context,
    val activity: Activity?,
    conversationsMap: HashMap<String, Conversation>?,
    isSelectable: Boolean?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types follow position, not data: getItemViewType maps 0 to footerViewType, 1 to
     * subViewType and anything else to cacheViewType.
     */
    private val footerViewType = 1
    private val subViewType = 2
    private val cacheViewType = 3
    private var isSelectable: Boolean? = false
    /**
     * Never read as null: the getter replaces a null backing value with an empty map, and the
     * setter ignores null, so a null constructor argument leaves that empty map in place.
     */
    var conversationsMap: HashMap<String, Conversation>? = null
        get() {
            if (field == null) {
                conversationsMap = HashMap()
            }
            return field
        }
        set(conversationsMap) {
            if (conversationsMap != null) field = conversationsMap
        }
    private val viewContext: Context? = context
    /**
     * Reading never yields null and assigning null keeps the old list. Assigning a non-empty list
     * refreshes every row, but an empty one triggers no notification, so callers that may end with
     * an empty list must notify themselves.
     */
    var conversationSizes: List<ConversationSize>? = null
        get() {
            if (field == null) {
                conversationSizes = ArrayList()
            }
            return field
        }
        set(conversationSizes) {
            if (conversationSizes != null) field = conversationSizes
            if (field!!.size > 0) notifyDataSetChanged()
        }

    init {
        this.isSelectable = isSelectable
        this.conversationsMap = conversationsMap
        ContactAvatarLoader(context, R.drawable.chat_default_avatar)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolderByType(holder, position)
    }

    /**
     * The casts hold only because createViewHolderForType builds the matching holder class for
     * each view type.
     */
    private fun bindHolderByType(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = holder.itemViewType
        if (itemViewType == footerViewType) {
            bindFooter(holder as FooterViewHolder)
        } else if (itemViewType == subViewType) {
            bindSubHeader(holder as SubTextViewHolder)
        } else {
            bindCacheItem(holder as ConversationCacheViewHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createViewHolderForType(parent, viewType)
    }

    /**
     * The parent group is not used; each view is built from viewContext and receives isSelectable.
     */
    private fun createViewHolderForType(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == footerViewType) {
            createFooterViewHolder(viewGroup)
        } else if (viewType == subViewType) {
            createSubViewHolder(viewGroup)
        } else createCacheViewHolder(viewGroup)

    }

    private fun createFooterViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        val view = FooterView(viewContext!!, isSelectable)
        return FooterViewHolder(view)
    }

    private fun createSubViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        val view = SubView(viewContext!!, isSelectable)
        return SubTextViewHolder(view)
    }

    private fun createCacheViewHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        val view = CacheItemView(viewContext!!, isSelectable)
        return ConversationCacheViewHolder(view, conversationsMap)
    }

    /**
     * Example: three size entries give five rows, with the footer at 0, the header at 1 and the
     * entries at 2 to 4.
     */
    override fun getItemCount(): Int {
        val realItemViewSize = if (conversationSizes != null) conversationSizes!!.size else conversationsMap!!.size
        // the first two rows are the total footer and the messages header
        return realItemViewSize + 2
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return footerViewType
        } else if (position == 1) {
            return subViewType
        }
        return cacheViewType
    }

    /**
     * Rows are offset by the two fixed rows, so position 5 reads conversationSizes[3].
     */
    private fun bindCacheItem(holder: ConversationCacheViewHolder, position: Int) {
        val conversationSize = conversationSizes!![position - 2]
        bindCacheItemClick(holder, conversationSize)
        holder.bindSize(viewContext!!, conversationSize)
    }

    /**
     * Sums each entry's total; for example totals of 1024 and 2048 give 3072 bytes, which
     * AppUtils.formatByteSize turns into the shown text. The click listener is reattached on every
     * bind so it carries the current sums.
     */
    private fun bindFooter(holder: FooterViewHolder) {
        var calcSize = ""
        if (conversationSizes != null) {
            var totalSize = 0L
            for (conversationSize in conversationSizes!!) {
                totalSize += conversationSize.total
            }
            calcSize = AppUtils.formatByteSize(totalSize)
        }
        setFooterClickListener(holder)
        holder.bindCache(calcSize)
    }

    private fun bindSubHeader(holder: SubTextViewHolder) {
        val text = viewContext!!.resources.getString(R.string.indicator_messages)
        holder.bindText(text)
    }

    /**
     * Builds one ConversationSize holding the summed image, video, file and voice sizes across all
     * entries, captured at bind time, so the dialog shows the totals as of the last bind.
     */
    private fun setFooterClickListener(holder: FooterViewHolder) {
        var allImagesSize = 0L
        var allVideosSize = 0L
        var allFilesSize = 0L
        var allVoiceSize = 0L
        for (conversationSize in conversationSizes!!) {
            allImagesSize += conversationSize.imagesSize
            allVideosSize += conversationSize.videosSize
            allFilesSize += conversationSize.filesSize
            allVoiceSize += conversationSize.voiceSize
        }
        val size = ConversationSize(
            allImagesSize,
            allVideosSize,
            allFilesSize,
            allVoiceSize
        )
        holder.itemView.setOnClickListener {
            AlertDialogHelper.showTypedDialog(
                context,
                size,
                DataStorageDialog.AlertType.CACHE_USAGE_MEDIA_TYPE,
                object : DataStorageDialog.DialogDelegate {
                    // Runs on a background thread because it deletes stored messages. It walks
                    // ConversationSize.getList() rather than the adapter's list, skipping any
                    // entry whose jid has no conversation in conversationsMap or whose
                    // conversationJid is null.
                    override fun onListSelected(_strList: List<String>) {
                        thread {
                            for (newSize in ConversationSize.getList()) {
                                val conversationJid =
                                    conversationsMap?.get(newSize.jid)?.conversationJid ?: continue
                                // Each selected label is compared with the localized photos,
                                // videos, files and voice strings; a match zeroes that size field
                                // and deletes that conversation's messages of the matching
                                // MessageType, while an unmatched label does nothing.
                                for (strItem in _strList) {
                                    if (strItem == context.getString(R.string.photos)) {
                                        newSize.imagesSize = 0L
                                        clearConversationMedia(
                                            conversationJid!!,
                                            MessageType.image.value
                                        )
                                    } else if (strItem == context.getString(R.string.videos)) {
                                        newSize.videosSize = 0L
                                        clearConversationMedia(
                                            conversationJid!!,
                                            MessageType.video.value
                                        )
                                    } else if (strItem == context.getString(R.string.files)) {
                                        newSize.filesSize = 0L
                                        clearConversationMedia(
                                            conversationJid!!,
                                            MessageType.file.value
                                        )
                                    } else if (strItem == context.getString(R.string.voice)) {
                                        newSize.voiceSize = 0L
                                        clearConversationMedia(
                                            conversationJid!!,
                                            MessageType.voice.value
                                        )
                                    }
                                }
                                // The zeroed record is handed to updateConversationSize before the
                                // change is broadcast.
                                ConversationSize.updateConversationSize(newSize)
                                val engine = ZangiEngine.getInstance()
                                val conversation = engine.getStorageService().findConversation(conversationJid)
                                // If storage finds no conversation for the jid, it is loaded and
                                // registered with the service handler before the broadcast.
                                if (conversation == null) openConversation(conversationJid!!)
                                broadcastConversationChanged(conversationJid!!)
                            }
                            // Reloaded only after every entry is processed, then assigned on the
                            // UI thread, where the setter notifies only if the list is non-empty.
                            val sizes = ConversationSize.getList()
                            activity?.runOnUiThread(Runnable {
                                conversationSizes = sizes
                                if (activity is DataStorageActivity) {
                                    activity.caches = conversationSizes
                                }
                            })
                        }
                    }

                    override fun onTextSelected(text: String) {

                    }
                })
        }
    }

    private fun bindCacheItemClick(
        holder: ConversationCacheViewHolder,
        size: ConversationSize
    ) {
        // The jid lookup happens at click time, so a row whose size has no mapped conversation
        // ignores taps.
        holder.itemView.setOnClickListener {
            val conversationJid = conversationsMap?.get(size.jid)?.conversationJid ?: return@setOnClickListener
            AlertDialogHelper.showTypedDialog(
                context,
                size,
                DataStorageDialog.AlertType.CACHE_USAGE_MEDIA_TYPE,
                object : DataStorageDialog.DialogDelegate {
                    override fun onListSelected(_strList: List<String>) {
                        // Same clearing as the footer path, but limited to this row's conversation
                        // and mutating the bound size record directly.
                        thread {
                            for (strItem in _strList) {
                                if (strItem == context.getString(R.string.photos)) {
                                    size.imagesSize = 0L
                                    clearConversationMedia(
                                        conversationJid!!,
                                        MessageType.image.value
                                    )
                                } else if (strItem == context.getString(R.string.videos)) {
                                    size.videosSize = 0L
                                    clearConversationMedia(
                                        conversationJid!!,
                                        MessageType.video.value
                                    )
                                } else if (strItem == context.getString(R.string.files)) {
                                    size.filesSize = 0L
                                    clearConversationMedia(
                                        conversationJid!!,
                                        MessageType.file.value
                                    )
                                } else if (strItem == context.getString(R.string.voice)) {
                                    size.voiceSize = 0L
                                    clearConversationMedia(
                                        conversationJid!!,
                                        MessageType.voice.value
                                    )
                                }
                            }
                            // Here the missing conversation is opened before the size is stored,
                            // the reverse of the footer path; both still precede the broadcast.
                            val mEngine = ZangiEngine.getInstance()
                            val conversation = mEngine.getStorageService().findConversation(conversationJid)
                            if (conversation == null) openConversation(conversationJid!!)
                            ConversationSize.updateConversationSize(size)
                            broadcastConversationChanged(conversationJid!!)
                            activity?.runOnUiThread {
                                conversationSizes = ConversationSize.getList()
                                // Called explicitly so the rows refresh even when the reloaded
                                // list is empty and the setter skips its own notification.
                                notifyDataSetChanged()
                                if (activity is DataStorageActivity) {
                                    activity.caches = conversationSizes
                                }
                            }
                        }
                    }

                    override fun onTextSelected(text: String) {

                    }
                }
            )
        }
    }

    /**
     * Deletes every message of the given type across all conversations: getMessageIdsByType yields
     * message ids, each passed to deleteMessage with true.
     */
    private fun clearAllMedia(type: Int) {
        val engine = ZangiEngine.getInstance()
        val conversationJids = engine.getStorageService().getMessageIdsByType(type)
        for (jid in conversationJids) {
            val mEngine = ZangiEngine.getInstance()
            mEngine.getStorageService().deleteMessage(jid, true)
        }
    }

    /**
     * A null jid widens the deletion to every conversation through clearAllMedia; otherwise only
     * this conversation's messages of the given type are deleted one by one.
     */
    private fun clearConversationMedia(jid: String?, type: Int) {
        if (jid == null) {
            clearAllMedia(type)
            return
        }
        val engine = ZangiEngine.getInstance()
        val caches = engine.getStorageService().getConversationMessageIdsByType(jid, type)
        for (cache in caches) {
            val zangiEngine = ZangiEngine.getInstance()
            zangiEngine.getStorageService().deleteMessage(cache, true)
        }
    }

    /**
     * Fetches the conversation through NotificationHelper's storage service and registers it with
     * the fragment service handler.
     */
    private fun openConversation(jid: String) {
        val engine = NotificationHelper.getInstance()
        val conversation = engine.getStorageService().getConversationByJid(jid)
        BaseZangiFragment.getServiceHandler().addConversation(conversation)
    }

    /**
     * Listeners read the jid from this intent extra to know which conversation changed.
     */
    private fun broadcastConversationChanged(jid: String) {
        val intent = Intent()
        intent.putExtra("com.zalrebex.elloapp.c_jid", jid)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent)
    }
}
