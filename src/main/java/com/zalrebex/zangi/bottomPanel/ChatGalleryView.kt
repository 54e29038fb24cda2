package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.MediaGalleryLoader
import java.lang.ref.WeakReference

/**
 * The attach panel of the chat: a strip of the newest photos and videos to pick from, and buttons
 * for the full gallery, the camera, files, a location and a contact. While something is picked,
 * the send button sends it and the gallery button opens the picked items for editing.
 */
class ChatGalleryView(context: Context, viewHeight: Int) : LinearLayout(context), ConversationGalleryAdapter.SelectionListener {

    interface ChatGalleryListener {
        fun openEditGalleryActivity(bundle: Bundle)
        fun openFileGalleryActivity(bundle: Bundle)
        fun takePhotoVideoFunctionality()
        fun openNativeFiles()
        fun openLocationActivity()
        fun openSendContactActivity()
        fun sendSelectedFiles()
    }

    private var listener: ChatGalleryListener? = null
    private val recyclerView = RecyclerView(context)
    private val itemSize = viewHeight - dipToPxInt(80)
    private val adapter = ConversationGalleryAdapter(context, itemSize)
    private val sendButton = ImageView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        adapter.setLayoutManager(layoutManager)
        adapter.setListener(WeakReference(this))
        recyclerView.adapter = adapter
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, itemSize))

        val buttons = LinearLayout(context)
        buttons.orientation = HORIZONTAL
        buttons.gravity = Gravity.CENTER_VERTICAL
        addButton(buttons, R.drawable.ic_send_gallery) {
            // With items picked, they are opened for editing; otherwise the full gallery opens.
            if (GalleryTransferManager.getAllTransfers().isEmpty()) listener?.openFileGalleryActivity(galleryBundle())
            else listener?.openEditGalleryActivity(galleryBundle())
        }
        addButton(buttons, R.drawable.ic_send_camera) { listener?.takePhotoVideoFunctionality() }
        addButton(buttons, R.drawable.ic_send_file) { listener?.openNativeFiles() }
        addButton(buttons, R.drawable.ic_send_location) { listener?.openLocationActivity() }
        addButton(buttons, R.drawable.ic_send_contact) { listener?.openSendContactActivity() }
        sendButton.setImageResource(R.drawable.ic_send_blue)
        sendButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        sendButton.visibility = GONE
        sendButton.setOnClickListener { listener?.sendSelectedFiles() }
        buttons.addView(sendButton, LayoutParams(dipToPxInt(56), dipToPxInt(56)))
        addView(buttons, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        loadMedia()
    }

    private fun addButton(parent: LinearLayout, image: Int, click: () -> Unit) {
        val button = ImageView(context)
        button.setImageResource(image)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setOnClickListener { click() }
        parent.addView(button, LayoutParams(0, dipToPxInt(56), 1f))
    }

    /**
     * The newest media is read from the store off the main thread.
     */
    private fun loadMedia() {
        MainApplication.getExecutor().execute {
            val provider = MediaGalleryLoader.getInstance()
            provider.startLoading()
            val media: MutableList<GalleryObject> = ArrayList(provider.getMedia())
            MainApplication.getMainHandler().post { adapter.setItems(media) }
        }
    }

    /**
     * What the gallery and the editor need to send to the open chat.
     */
    private fun galleryBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("DESTINATION_NUMBER_KEY", ZangiConversationManager.getCurrentConversation()?.conversationJid)
        bundle.putBoolean("IS_FOR_GROUP", ZangiConversationManager.getCurrentConversation()?.isGroup == true)
        if (GalleryTransferManager.getAllTransfers().isNotEmpty()) bundle.putBoolean("HAVE_SELECTED_LIST", true)
        return bundle
    }

    fun setChatGalleryListener(listener: ChatGalleryListener) {
        this.listener = listener
    }

    /**
     * Whether the strip animates its items as they change.
     */
    fun setAnimation(animate: Boolean) {
        recyclerView.itemAnimator = if (animate) DefaultItemAnimator() else null
    }

    /**
     * The picked items, or null while nothing is picked.
     */
    fun getSelectedItems(): List<ImageVideoTransferModel>? {
        val selected = adapter.getSelectedItems()
        return if (selected.isEmpty()) null else ArrayList(selected)
    }

    /**
     * Drops the picked items. With cancel, their prepared copies are removed as well (the panel is
     * opened afresh); without it they stay, as they have just been handed on to be sent.
     */
    fun clearSelectedItems(cancel: Boolean) {
        if (cancel) GalleryTransferManager.cancelAll() else GalleryTransferManager.clearAll()
        MainApplication.getMainHandler().post {
            adapter.notifyDataSetChanged()
            sendButton.visibility = GONE
            if (cancel) loadMedia()
        }
    }

    override fun onSelectionChanged(selectedItems: ArrayList<ImageVideoTransferModel>) {
        sendButton.visibility = if (selectedItems.isEmpty()) GONE else VISIBLE
    }

    override fun onScroll(position: Int, selectionMode: Boolean) {
        recyclerView.smoothScrollToPosition(position)
    }
}
