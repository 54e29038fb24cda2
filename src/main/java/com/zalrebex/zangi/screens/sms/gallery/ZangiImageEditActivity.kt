/*
 * Lets the user review a set of selected photos and videos before they are sent to a conversation,
 * and crop, rotate, draw on or add text to the photos. The selection is held in mSelectedItems,
 * loaded from GalleryTransferManager, and shared with a ViewPager adapter for full pages and a
 * RecyclerView adapter for thumbnails; the pager's current item and mRecyclerViewLastPosition say
 * which item is being edited. Edit modes are tracked by isInCropState, isInDrawState and
 * isInWriteTextState: entering draw or text cancels the other, and cropping cancels text mode,
 * while setTouchListenerMode decides whether touches go to mTouchListener or to the CropImageView.
 * Strokes and text are collected as DrawingAction objects and baked into a new file in the temp
 * directory by SaveEditedImageTask, which then resets that item's transfer model. Confirming moves
 * edited files to the incoming directory and hands the whole list to one of two AsyncTasks that
 * create and send the messages.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.HighlightView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditPagerAdapter
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter
import com.zalrebex.zangi.screens.sms.gallery.imageedit.MonitoredActivity
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.sms.gallery.selection.GallerySelectionController
import com.zalrebex.zangi.screens.sms.gallery.selection.GalleryUpdateEvent
import com.zalrebex.zangi.utils.UiHelper
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Serves as the GallerySelectionController and GalleryScreen for the edit screen, and as the
 * delegate that ImageEditActivityUi calls with button clicks (clickFunctionality), palette colours
 * and paging changes.
 */
class ZangiImageEditActivity : MonitoredActivity(), GallerySelectionController, ImageEditActivityUi.Delegate, GalleryScreen {
    /**
     * When true, onDestroy deletes every selected file whose path lies in the temp copy directory;
     * it is cleared whenever the selection must outlive this instance: opening the gallery, saving
     * instance state and confirming the send.
     */
    private var needToDelete = true
    /**
     * Strokes and text placed on the current photo since the last save, in order;
     * SaveEditedImageTask draws them onto the bitmap and clears this same list, and backStep pops
     * the last one. It is restored from a Parcelable list, so it can be null after recreation.
     */
    private var drawingActionList: MutableList<DrawingAction>? = ArrayList()

    /**
     * Set on the first touch of a stroke in draw mode; while true, leaving draw or crop mode saves
     * the page first, and onPause strips the overlay views.
     */
    private var needToSave = false
    var isInDrawState = false
    var isInWriteTextState = false
    /**
     * Blocks further rotate taps until CropHighlighter has installed the highlight for the rotated
     * image.
     */
    private var isRotateInProgress = false
    private val onPageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Each scroll step asks the pager adapter to pause video at the given position, so
                // a video does not keep playing while it slides off screen.
                viewParAdapter?.pauseVideo(position, getMyViewPager())
        }

        override fun onPageSelected(position: Int) {
            iconsVisibility(position)
            // Keeps thumbnails two ahead visible when moving forward and two behind when moving
            // back; for example going from page 1 to page 2 with 6 items scrolls the strip to
            // index 4.
            if(mRecyclerViewLastPosition < position) {
                if(position + 2 <= mSelectedItems.size) {
                    uiView?.mRecyclerView?.smoothScrollToPosition(position + 2)
                }
            } else {
                if(position > 1) {
                    uiView?.mRecyclerView?.smoothScrollToPosition(position - 2)
                }
            }

            // This field is the position that remove_btn, onSaveInstanceState and onResume treat
            // as the current item.
            mRecyclerViewLastPosition = position
            imageEditRecyclerAdapter?.setSelectedPosition(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }
    /**
     * Both adapters are built in onCreate over mSelectedItems itself, so any change to that list
     * needs a notify call on them.
     */
    var viewParAdapter : ImageEditPagerAdapter? = null
    var imageEditRecyclerAdapter :ImageEditRecyclerAdapter? = null
    private var menuActionBar: Menu? = null


    private var drawingLayout: RelativeLayout? = null
    private var dView: DrawingImageView? = null

    var destinationNumber: String? = null
    /**
     * Text box of the current text session; its content, colour and position become a TEXT
     * DrawingAction when text is done.
     */
    private var writingEditText: WritingEditText? = null

    /**
     * Bitmap the crop works on, taken from the image view when cropping starts and replaced by the
     * rotated bitmap on each rotate.
     */
    private var bitmap: Bitmap? = null
    /**
     * Crop rectangle in bitmap pixels; null means addHighlightView builds the default next time.
     * It survives recreation only while cropping.
     */
    private var cropRect: RectF? = null
    private var cropView: HighlightView? = null
    private var imageView: CropImageView? = null
    private var isInCropState = false
    /**
     * Copy of the image view's rotation, refreshed after rotate and cancel, and restored from
     * state while cropping.
     */
    var rotationAngel = 0
    /**
     * Created as the activity is constructed on the main thread, so anything posted to it runs on
     * the UI thread; createHighlightView relies on that to reach the views from a background job.
     */
    private val handler = Handler()
    private var uiView: ImageEditActivityUi? = null

    fun getIsInDrawState(): Boolean {
        return isInDrawState
    }

    override fun getMaxSelectionCount(): Int {
        return UiHelper.getAvatarRadius()
    }

    fun getMyRecyclerView(): RecyclerView? = uiView?.mRecyclerView

    fun getMyViewPager(): ViewPager? = uiView?.mViewPager

    /**
     * Finds the page's view by the tag VIEW_PAGE plus the pager's current index, e.g.
     * "view_page_name2" for the third page, then its drawing_layout; the non-null cast throws if
     * no such page is attached.
     */
    private fun getDrawingLayout(): RelativeLayout {
        return uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
    }

    /**
     * Ordered selection shown in both the pager and the thumbnails; its indexes match pager
     * positions and the order in GalleryTransferManager.
     */
    private val mSelectedItems = ArrayList<ImageVideoTransferModel>();



    var isForGroup = false

    /**
     * Handles the gallery button, which reopens the gallery on the same selection, and the remove
     * button, which drops the current item.
     */
    var mClickListener = View.OnClickListener { v ->
        val id = v.id
        if (id == R.id.gallery_button) {
            // Cleared so the temp copies survive while the gallery screen, which receives this
            // same selection through GalleryTransferManager, is open.
            needToDelete = false
            val bundle = Bundle()
            // The destination and group flag come from the messaging service's current
            // conversation, not from destinationNumber.
            bundle.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().getMessagingService().getCurrentConversation().conversationJid)
            bundle.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().getMessagingService().getCurrentConversation().isGroup)
            if (!mSelectedItems.isEmpty())
                bundle.putBoolean("HAVE_SELECTED_LIST", true)
            GalleryTransferManager.clearAll()
            GalleryTransferManager.addTransfers(mSelectedItems)
            // VIDEO_PICKER_REQUEST_CODE holds the same value as PHOTO_PICKER_REQUEST_CODE, so
            // onActivityResult reloads the selection when the gallery returns RESULT_OK.
            screenService.openGalleryActivity(this, GalleryRequests.GalleryDestinationType.SELECT_IMAGE_AND_VIDEO, VIDEO_PICKER_REQUEST_CODE, bundle)
        } else if (id == R.id.remove_btn) {
            // The item is removed from the shared manager first and then the same object from the
            // local list, keeping both aligned by index.
            val galleryTransferBean = GalleryTransferManager.removeTransferAt(mRecyclerViewLastPosition)
            mSelectedItems.remove(galleryTransferBean)
            when (galleryTransferBean?.galleryObject?.type) {
                ListItemType.PHOTO_ENTRY -> {
                    val photoEntry = galleryTransferBean!!.galleryObject as PhotoEntry
                    // Only files that were copied into the temp directory are deleted; files at
                    // their own location are left alone.
                    if (photoEntry.path.contains(StoragePaths.Instance.tempDirCopy)) File(photoEntry.path).delete()
                }
                else -> {
                    val videoEntry = galleryTransferBean!!.galleryObject as VideoEntry
                    if (videoEntry.path.contains(StoragePaths.Instance.tempDirCopy)) File(videoEntry.path).delete()
                }
            }

            // Removing the last item leaves the screen through onBackPressed; the notify calls
            // below still run on the emptied list.
            if (mSelectedItems.isEmpty())
                onBackPressed()

            viewParAdapter?.notifyDataSetChanged()
            imageEditRecyclerAdapter?.notifyItemRemoved(mRecyclerViewLastPosition)
            // Rebinds every thumbnail from the removed index to the end so their positions shift;
            // removing index 1 of 4 items rebinds indexes 1 and 2 of the 3 left.
            imageEditRecyclerAdapter?.notifyItemRangeChanged(mRecyclerViewLastPosition, mSelectedItems.size - mRecyclerViewLastPosition)
            isVisiblityGalleryButton()
        }
    }

    /**
     * Chooses how setTouchListenerMode routes touches: crop lets the CropImageView handle them,
     * while draw and text send the layout's touches to mTouchListener.
     */
    enum class EditMode {
        CropMode,
        DrawMode,
        TEXT_MODE,
    }

    /**
     * Cuts the crop highlight's rectangle out of the bitmap taken when cropping started, resets
     * the image view's rotation and highlights, then saves the cut bitmap through saveEditImage.
     * If the highlight has no rectangle an empty Rect is used.
     */
    private fun onSaveBtnClicked() {
        if (cropView != null && bitmap != null) {
            val r = cropView!!.cropRect ?: Rect()
            val croppedImage = Bitmap.createBitmap(bitmap!!, r.left, r.top, r.width(), r.height())
            imageView?.resetRotationAngel()

            if (croppedImage != null) {
                imageView?.setImageRotateBitmapResetBase(true)
                imageView?.highlightViews?.clear()
            }
            saveEditImage(croppedImage, false)
        }
    }

    /**
     * Saves the current page's image with the pending drawing actions baked in and returns the
     * running task, or null when no drawing layout is found. With croppedImage null the task
     * decodes the item's file itself.
     */
    private fun saveEditImage(croppedImage: Bitmap?, asPng: Boolean): AsyncTask<Any, Void, Any>? {
        // Reuses the layout held from the last mode switch if there is one; otherwise looks up the
        // current page's drawing_layout.
        if (drawingLayout == null) drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())?.findViewById<View>(R.id.drawing_layout) as? RelativeLayout
        return drawingLayout?.let {
            val imageView = it.findViewById<View>(R.id.image_view) as ImageView?
            val childCount = it.childCount
            // Overlay views after the first child, one per stroke or text box, are removed now,
            // since their content is redrawn from drawingActionList onto the bitmap.
            if (childCount > 1)
                it.removeViews(1, childCount - 1)

            // The pager's current item selects which entry of mSelectedItems is rewritten; the
            // activity goes to params[0] as the Context and the page's image view to params[1].
            SaveEditedImageTask(this, croppedImage, asPng,
                    childCount,
                    uiView?.mViewPager?.currentItem ?: -1,
                    drawingActionList ?: mutableListOf(),
                    mSelectedItems,
                    imageEditRecyclerAdapter!!)
                    .execute(this, imageView)
        }
    }


    /**
     * Runs one save of an edited photo: in the background it draws the actions onto the bitmap and
     * writes a new file, then on the UI thread it shows the result and refreshes the thumbnail.
     * The progress dialog is shown from the constructor, so the task must be built on the UI
     * thread, and it is dismissed in onPostExecute.
     */
    private class SaveEditedImageTask (context: Context, private var bitmap: Bitmap?, private var asPng: Boolean?,
                                             childCount: Int, private var itemIndex: Int, private val drawingActions: MutableList<DrawingAction>, private val selectedItems: List<ImageVideoTransferModel>,
                                             private val recyclerAdapter: ImageEditRecyclerAdapter, private val writingText: WritingEditText? = null,
                                             private val textLayout: RelativeLayout? = null) : AsyncTask<Any, Void, Any>() {

        private val progressDialog: ProgressDialog
        private var savedPath: String? = null
        /**
         * Starts as the bitmap passed in, and stays null until decoded when the caller passes
         * none.
         */
        private var editBitmap: Bitmap? = bitmap


        init {
            progressDialog = ProgressDialog.show(context, null, context.resources.getString(R.string.please_wait), true, false)
        }

        override fun doInBackground(vararg params: Any): Any? {
            // Videos skip all of this; the task then only sets the view's bitmap and refreshes the
            // thumbnail.
            if (selectedItems[itemIndex] is ImageTransferModel) {
                val photoEntry = selectedItems[itemIndex].galleryObject as PhotoEntry
                if (editBitmap == null) {
                    try {
                        // A previous edit's file is the base when one exists, so successive edits
                        // stack; decoding is bounded by maxImageSize, 1920.
                        editBitmap = FileUtils.decodeBitmap(if (!TextUtils.isEmpty(photoEntry.editedPath)) photoEntry.editedPath else photoEntry.path, ImageFileHelper.maxImageSize)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The file could not be decoded: the item keeps its paths.
                    if (editBitmap == null) return params[1]
                }
                // Canvas drawing needs a mutable bitmap, so an immutable one is copied first.
                if (editBitmap != null && !editBitmap!!.isMutable) editBitmap = FileUtils.toMutableBitmap(editBitmap!!)
                if (drawingActions.size > 0) {
                    editBitmap = DrawingImageView.drawByCanvasOnBitmap(params[0] as Context, editBitmap, drawingActions)
                    // This list is the activity's own drawingActionList, so clearing it here
                    // empties it for the next edit.
                    drawingActions.clear()
                }
                val imagePath = photoEntry.path
                val path = imagePath.substring(imagePath.lastIndexOf("/") + 1)
                // The name comes from photoEntry.path's last segment: a name already containing
                // the edit tag is reused and its file overwritten, any other name is replaced by a
                // new one from buildFileName.
                val newName = if (!path.contains(ImageFileHelper.zangiEditTag)) ImageFileHelper.buildFileName() else path
                // PNG is used only when asPng is true; a null flag counts as false.
                savedPath = ImageFileHelper.saveBitmap(editBitmap, newName, asPng ?: false)
                val imageTransferBean = selectedItems[itemIndex] as ImageTransferModel
                // The transfer model is reset so it is built again for the new file: removed flag
                // cleared, URL pointed at the saved file, old transfer bean dropped and a fresh
                // msgId made from the current time.
                imageTransferBean._remove()
                imageTransferBean.removed = false
                imageTransferBean.imageUrl = savedPath
                imageTransferBean.transferBean = null
                (imageTransferBean.galleryObject as PhotoEntry).editedPath = savedPath
                imageTransferBean.msgId = "msgId" + System.currentTimeMillis()
                // Starts building the new transfer bean; SendEachFileTask later calls prepare,
                // which completes or waits for this work.
                imageTransferBean.prepareAsync()
            }
            return params[1]
        }

        override fun onPostExecute(result: Any) {
            super.onPostExecute(result)
            // A text save passes the text box and its layout, whose overlay views are removed only
            // now, after the text has been drawn onto the bitmap.
            if (writingText != null) {
                val layoutChildCount = textLayout?.childCount ?: 0
                if (layoutChildCount > 1) {
                    textLayout?.removeViews(1, layoutChildCount - 1)
                }
            }
            (result as ImageView).setImageBitmap(editBitmap)
            // Only this task's own field is updated; the activity's bitmap field is untouched.
            bitmap = editBitmap
            recyclerAdapter.refreshItem(itemIndex)
            progressDialog.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // ProgressDialog.show in init has already displayed the dialog; this shows it again if
            // it was dismissed in between.
            progressDialog.show()

        }
    }


    /**
     * Sends the whole selection on MainApplication.executor with destinationNumber as the task's
     * first string; the UI's sendAsSingleMessage flag picks which of the two tasks below runs.
     */
    private fun sendAllItem() {
        if (uiView?.sendAsSingleMessage == true) {
            SingleMessageSendTask(mSelectedItems, isForGroup, this).executeOnExecutor(MainApplication.executor, destinationNumber)
        } else {
            SendEachFileTask(mSelectedItems, isForGroup, this).executeOnExecutor(MainApplication.executor, destinationNumber)
        }
    }

    /**
     * Sends each selected item as its own file transfer through its prepared transfer bean,
     * skipping with a toast any whose file is gone, then clears GalleryTransferManager. It keeps
     * running after the activity has finished, holding the list and the context.
     */
    private inner class SendEachFileTask internal constructor(private val items: List<ImageVideoTransferModel>, isForGroup: Boolean, private val context: Context) : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg strings: String): Void? {
            for (imageTransferBean in items) {
                // The bean that prepareAsync makes may not exist yet: prepare makes it now (or
                // waits for the running one), and a later prepareAsync finds it and does nothing.
                imageTransferBean.prepare()
                val fileTransferBean = imageTransferBean.transferBean
                val fileUrl = fileTransferBean?.fileUrl
                if (!File(fileUrl).exists()) {
                    runOnUiThread { Toast.makeText(context, context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show() }
                    continue
                }
                // Each sent item carries the msgId of the pending forward message, if any, as its
                // reply id.
                val pendingForwardMessage = ZangiConversationManager.pendingForwardMessage
                imageTransferBean.replyId = pendingForwardMessage?.msgId
                imageTransferBean.createMessageToDBAndSendFile()
            }
            // Cleared once every item has been handled, skipped ones included.
            GalleryTransferManager.clearAll()
            return null
        }
    }

    /**
     * Builds one image or video message per item through MessagingService and passes it with the
     * pending forward message to replaceMessage. Image paths prefer the edited file, and only
     * images are checked for a missing file.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class SingleMessageSendTask internal constructor(private val items: List<ImageVideoTransferModel>, private val isForGroup: Boolean, private val context: Context) : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg strings: String): Void? {
            for (imageTransferBean in items) {
                if (imageTransferBean is ImageTransferModel) {
                    val photoEntry = imageTransferBean.galleryObject as PhotoEntry
                    var pathString: String? = ""
                    pathString = if (!TextUtils.isEmpty(photoEntry.editedPath))
                        photoEntry.editedPath
                    else
                        photoEntry.path

                    val message = MessagingService.createImageMessage(strings[0], UserAccount.getIdentityEmail(), pathString, photoEntry.getDescription(), isForGroup)
                    if (!File(message.filePath).exists()) {
                        runOnUiThread { Toast.makeText(context, context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show() }
                        continue
                    }
                    NotificationHelper.getInstance().messagingService.replaceMessage(message, ZangiConversationManager.pendingForwardMessage)
                } else {
                    val videoEntry = imageTransferBean.galleryObject as VideoEntry
                    val message = MessagingService.createVideoMessage(strings[0], UserAccount.getIdentityEmail(), videoEntry.path, videoEntry.getDescription(), isForGroup)
                    NotificationHelper.getInstance().messagingService.replaceMessage(message, ZangiConversationManager.pendingForwardMessage)
                }
            }
            return null
        }
    }

    /**
     * Hides the soft keyboard for the given view's window; the no-argument version further down
     * uses the focused view instead.
     */
    fun hideKeyPad(view: View?) {
        if (view == null) return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Leaves crop mode without applying it: detaches crop touches, restores the screen and turns
     * the image by 360 minus its angle, so 270 degrees gets a further 90 to come full circle. The
     * crop rectangle is dropped so the next crop starts from the default.
     */
    private fun cancelCrop() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        changeViewsVisibilityFromCrop(false, true)
        if (imageView == null || imageView!!.rotationAngel != 0) {
            imageView?.rotateBitmap(360 - (imageView?.rotationAngel?:0))
        }
        rotationAngel = imageView?.rotationAngel?:0
        cropRect = null
        isInCropState = false
    }

    /**
     * Leaves text mode and throws away the text box and any unsaved overlays: views after the page
     * layout's first child are removed and the action list cleared, so nothing is saved.
     */
    private fun cancelWriteText() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        isInWriteTextState = false
        menuActionBar?.findItem(R.id.text_item)?.setIcon(R.drawable.ic_baseline_title_24)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout?
        val childCount = drawingLayout?.childCount ?: 0
        if (childCount > 1)
            drawingLayout?.removeViews(1, childCount - 1)
        drawingActionList?.clear()
        needToSave = false

        supportActionBar?.show()
        hideKeyPad()
        changeViewsVisibilityFromDraw(isInWriteTextState)
    }

    /**
     * Leaves draw mode and throws away the strokes not yet saved in the same way as
     * cancelWriteText, but without hiding the keyboard.
     */
    private fun cancelDraw() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        isInDrawState = false
        menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.unselected_menu_item_draw)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
        val childCount = drawingLayout!!.childCount
        if (childCount > 1) {
            drawingLayout!!.removeViews(1, childCount - 1)
        }
        drawingActionList?.clear()
        needToSave = false
        supportActionBar?.show()
        changeViewsVisibilityFromDraw(isInDrawState)
    }

    /**
     * Switches the screen between crop (hide true) and normal. Entering crop disables paging,
     * shows the edit and rotate buttons, hides the bottom bar and, when animate is true, slides
     * the thumbnails away and hides the action bar; unsaved strokes are saved at that point.
     */
    private fun changeViewsVisibilityFromCrop(hide: Boolean, animate: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!hide)
        if (hide) {
            if (animate) {
                val anim = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
                startViewAnimation(anim, hide)
                supportActionBar?.hide()
            }
            menuActionBar?.findItem(R.id.back_item)?.setVisible(false)
            menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.ic_brush)
            uiView?.drawButtonsMenu?.setVisibility(View.VISIBLE)
            uiView?.rotateImageBtn?.setVisibility(View.VISIBLE)
            uiView?.bottomBar?.setVisibility(View.GONE)
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
        } else {
            supportActionBar?.show()
            val anim = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(anim, hide)
            uiView?.mDrawButtonsMenu?.setVisibility(View.GONE)
            uiView?.rotateImageBtn?.setVisibility(View.GONE)
            uiView?.bottomBar?.setVisibility(View.VISIBLE)

            // Leaving crop removes the highlight rectangle from the image view.
            imageView?.removeHighlightView()
        }
        // Image margins follow the mode, so the crop buttons get room at the bottom.
        setCropViewLayoutParams(hide)
        uiView?.mColorPaletteSeekBar?.setVisibility(View.GONE)
        uiView?.mStrokeWidthSeekBar?.setVisibility(View.GONE)
        uiView?.mStrokeWidthShow?.setVisibility(View.GONE)
    }

    /**
     * Switches the screen between draw or text mode (hide true) and normal; the stroke width
     * controls appear only in draw mode, and in text mode the text box takes focus. Leaving the
     * mode saves unsaved strokes through saveEditImage.
     */
    private fun changeViewsVisibilityFromDraw(hide: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!hide)
        if (hide) {
            uiView?.colorPaletteSeekBar?.setVisibility(View.VISIBLE)
            if (!isInWriteTextState) {
                uiView?.strokeWidthSeekBar?.setVisibility(View.VISIBLE)
                uiView?.strokeWidthShow?.setVisibility(View.VISIBLE)
            } else {
                writingEditText?.requestFocus()
                uiView?.strokeWidthSeekBar?.setVisibility(View.GONE)
                uiView?.strokeWidthShow?.setVisibility(View.GONE)
            }
            uiView?.drawButtonsMenu?.setVisibility(View.VISIBLE)
            uiView?.bottomBar?.setVisibility(View.GONE)
            // Seeds the colour and width controls from the current paint so they show what the
            // next stroke will use; -1 is passed when there is no paint.
            uiView?.setColorChange(uiView?.drawPaint?.color ?: Color.WHITE)
            uiView?.setStrokeWidthChange(uiView?.drawPaint?.strokeWidth?.toInt() ?: -1)
            val anim = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
            startViewAnimation(anim, hide)
        } else {
            uiView?.mColorPaletteSeekBar?.setVisibility(View.GONE)
            uiView?.mStrokeWidthSeekBar?.setVisibility(View.GONE)
            uiView?.mStrokeWidthShow?.setVisibility(View.GONE)

            uiView?.mDrawButtonsMenu?.setVisibility(View.GONE)
            uiView?.bottomBar?.setVisibility(View.VISIBLE)
            val anim = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(anim, hide)
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
            menuActionBar?.findItem(R.id.back_item)?.setVisible(false)
        }
    }

    /**
     * Runs one animation on the thumbnail strip, the gallery button and the current page's
     * description field. When showing, the views turn visible as it starts; when hiding, they turn
     * gone only when it ends, so the slide-out is seen.
     */
    private fun startViewAnimation(animation: Animation, hide: Boolean) {
        val view = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
        var descriptionEditText: EditText? = null
        if (view != null) {
            descriptionEditText = view.findViewById<View>(R.id.description_edit_text) as EditText
        }
        val finalDescriptionEditText = descriptionEditText
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (!hide) {
                    uiView?.mRecyclerView?.setVisibility(View.VISIBLE)
                    isVisiblityGalleryButton()
                    finalDescriptionEditText?.setVisibility(View.VISIBLE)
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (hide) {
                    uiView?.mRecyclerView?.setVisibility(View.GONE)
                    uiView?.galleryButton?.setVisibility(View.GONE)
                    finalDescriptionEditText?.setVisibility(View.GONE)

                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        uiView?.mRecyclerView?.startAnimation(animation)
        uiView?.galleryButton?.startAnimation(animation)
        finalDescriptionEditText?.startAnimation(animation)

    }

    /**
     * In edit state, after layout, gives the image a 60dp bottom margin only when it is taller
     * than the screen height minus 60dp, e.g. on a 2000px screen at 3x density the limit is
     * 1820px; otherwise every margin is zero. The image stays centred horizontally either way.
     */
    private fun setCropViewLayoutParams(isInEditState: Boolean) {
        if (isInEditState) {
            // Posted so that the image's height is measured before it is compared.
            imageView?.post {
                val lp = ViewGroup.MarginLayoutParams(imageView?.getLayoutParams())
                val display = windowManager.defaultDisplay
                val metrics = Point()
                display.getSize(metrics)
                if ((imageView?.getHeight()?:0) > metrics.y - UiHelper.dpToPxInt(60))
                    lp.setMargins(UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(60))
                val layoutParams = RelativeLayout.LayoutParams(lp)
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                imageView?.setLayoutParams(layoutParams)
            }
        } else {
            val lp = ViewGroup.MarginLayoutParams(imageView?.getLayoutParams())
            lp.setMargins(UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(0), UiHelper.dpToPxInt(0))
            val layoutParams = RelativeLayout.LayoutParams(lp)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            imageView?.setLayoutParams(layoutParams)
        }
    }

    /**
     * Sets or clears the given flag bits on the window; clearing ANDs with the inverted bits, so
     * other flags keep their values.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Enters crop mode for the current page: routes touches to the CropImageView, leaves draw
     * state and cancels text mode, takes the displayed bitmap as crop source, then builds the
     * highlight. asAction decides whether the strip slides away; the image's drawable must be a
     * BitmapDrawable for the cast.
     */
    fun startCropping(asAction: Boolean) {
        setTouchListenerMode(EditMode.CropMode)
        val imageDrawable = imageView?.drawable
        val bitmapDrawable = if (imageDrawable != null) {
            imageView!!.drawable as BitmapDrawable
        } else {
            null
        }
        isInDrawState = false
        if (isInWriteTextState) {
            cancelWriteText()
            menuActionBar?.findItem(R.id.text_item)?.setIcon(R.drawable.ic_baseline_title_24)
        }
        isInCropState = true
        // Crop coordinates refer to this bitmap; it is null when the view shows nothing, and
        // createHighlightView then does nothing.
        bitmap = bitmapDrawable?.bitmap
        changeViewsVisibilityFromCrop(true, asAction)
        createHighlightView()
    }

    /**
     * Looks up the current page's drawing layout and image view again, since the page may have
     * changed, and points both fields at them. Draw and text call setOnTouchEvent(false, true) and
     * give the layout mTouchListener; crop calls setOnTouchEvent(true, false) and removes the
     * layout's listener.
     */
    private fun setTouchListenerMode(mode: EditMode) {
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout?
        imageView = drawingLayout?.findViewById<View>(R.id.image_view) as CropImageView?
        when (mode) {
            EditMode.DrawMode -> {
                imageView?.setOnTouchEvent(false, true)
                drawingLayout?.setOnTouchListener(mTouchListener)
            }
            EditMode.TEXT_MODE -> {
                imageView?.setOnTouchEvent(false, true)
                drawingLayout?.setOnTouchListener(mTouchListener)
            }
            EditMode.CropMode -> {
                imageView?.setOnTouchEvent(true, false)
                drawingLayout?.setOnTouchListener(null)
            }
        }
    }

    /**
     * Builds the crop rectangle on the image once its zoom has been reset. The background job
     * waits on a latch until the UI thread has reset zoom and centred the image, then
     * CropHighlighter posts creation of the highlight back to the UI thread. Nothing happens if
     * the activity is finishing or no bitmap was taken.
     */
    private fun createHighlightView() {
        if (isFinishing) {
            return
        }

        if (bitmap == null) return
        imageView?.setImageRotateBitmapResetBase(true)

        CropImageView.startBackgroundJob(this, Runnable {
            // The latch holds the background job until the posted reset has run, so the highlight
            // is placed against the reset view.
            val latch = CountDownLatch(1)
            handler.post(Runnable {
                if (imageView?.scale == 1F) {
                    imageView?.resetZoom()
                    imageView?.center()
                }
                latch.countDown()
            })
            try {
                latch.await()
            } catch (e: InterruptedException) {
                // An interrupt while waiting is rethrown as an unchecked exception.
                throw RuntimeException(e)
            }
            CropHighlighter()
                    .scheduleHighlightUpdate()
        }, handler)
    }

    fun back() {
    }

    /**
     * Adds one HighlightView for cropRect on the UI thread and, when the image view holds exactly
     * one, makes it the focused crop view.
     */
    private inner class CropHighlighter {

        fun scheduleHighlightUpdate() {
            handler.post {
                addHighlightView()
                imageView?.invalidate()
                if (imageView != null) {
                    val highlightViews = imageView?.highlightViews
                    if (highlightViews != null && highlightViews.size == 1) {
                        cropView = imageView!!.highlightViews[0]
                        cropView?.setFocus(true)
                        // Cleared here so the next rotate tap is accepted only after the new
                        // highlight exists.
                        isRotateInProgress = false
                    }
                }
            }
        }


        /**
         * With no crop rect held, the default is centred at four fifths of each side using integer
         * division: a 1000x800 bitmap gives width 800, height 640 and origin (100, 80), so
         * RectF(100, 80, 900, 720). A rect restored from state or set by rotation is reused as is.
         */
        private fun addHighlightView() {
            if (bitmap == null) return
            val hv = HighlightView(imageView)
            val imageWidth: Int = bitmap?.width ?: 0
            val imageHeight: Int = bitmap?.height ?: 0
            val imageRect = Rect(0, 0, imageWidth, imageHeight)
            if (cropRect == null) {
                val width = imageWidth * 4 / 5
                val height = imageHeight * 4 / 5
                val x = (imageWidth - width) / 2
                val y = (imageHeight - height) / 2
                cropRect = RectF(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())
            }
            hv.initialize(imageView?.unrotatedMatrix, imageRect, cropRect, false)
            imageView?.add(hv)
        }

    }

    /**
     * Back in draw mode only discards the strokes; otherwise it plays the close sound, posts the
     * IMAGE_VIDEO_EDIT_ACTIVITY notification and sets RESULT_OK with an empty intent before the
     * default back handling.
     */
    override fun onBackPressed() {
        if (isInDrawState) {
            cancelDraw()
        } else {
            NotificationHelper.getInstance().getSoundPlayer().playSound(R.raw.close_panel)
            NotificationHelper.getInstance().getSoundPlayer().stopSound()
            val data = Intent()
            NotificationCenter.postNotification(NotificationCenter.NotificationId.IMAGE_VIDEO_EDIT_ACTIVITY, data)
            setResult(Activity.RESULT_OK, data)
            super.onBackPressed()
        }
    }


    /**
     * Builds the UI and window flags, restores or loads the selection, then creates the adapters
     * and reapplies any mode that was active. The items always come from GalleryTransferManager;
     * saved state or intent extras supply only the destination, the group flag and the edit state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiView = ImageEditActivityUi(this)
        uiView?.setDelegate(this)
        setContentView(uiView)
        if (supportActionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                supportActionBar?.setBackgroundDrawable(null)
            else
                supportActionBar?.setBackgroundDrawable(null)
        }

        // On API 19 and 20 the status bar is made translucent; from API 21 that flag is cleared
        // and a semi-transparent status bar colour is set instead, while from 19 on the layout
        // extends under the status bar.
        if (Build.VERSION.SDK_INT in 19..20) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = ContextCompat.getColor(MainApplication.appContext, R.color.color_black_transparent_40)
        }

        val intent = intent
        if (Build.VERSION.SDK_INT >= 16) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        if (savedInstanceState != null) {
            destinationNumber = savedInstanceState.getString("DESTINATION_NUMBER_KEY")
            isForGroup = savedInstanceState.getBoolean("IS_FOR_GROUP", false)
            // The restored position seeds mRecyclerViewLastPosition, which onResume passes to the
            // pager adapter for an active mode.
            mRecyclerViewLastPosition = savedInstanceState.getInt(CURRENT_VIEW_POSITION)
            isInDrawState = savedInstanceState.getBoolean(IN_DRAW_STATE)
            isInWriteTextState = savedInstanceState.getBoolean(IN_WRITE_TEXT_STATE)
            needToSave = savedInstanceState.getBoolean(NEED_TO_SAVE)
            drawingActionList = savedInstanceState.getParcelableArrayList(DRAWING_ACTION_LIST)
            uiView?.drawPaint?.setColor(savedInstanceState.getInt(STROKE_COLOR))
            isInCropState = savedInstanceState.getBoolean(IN_CROP_STATE)
            if (isInCropState) {
                // Rotation and crop rectangle are stored only while cropping, so they are read
                // only then.
                cropRect = savedInstanceState.getParcelable(CROP_RECT)
                rotationAngel = savedInstanceState.getInt(IMAGE_VIEW_ROTATION)
            }
            // Items are taken from GalleryTransferManager, which outlives the activity, not from
            // the bundle.
            mSelectedItems.addAll(GalleryTransferManager.getAllTransfers())
        } else if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                destinationNumber = bundle.getString("DESTINATION_NUMBER_KEY")
                isForGroup = bundle.getBoolean("IS_FOR_GROUP", false)
                mSelectedItems.addAll(GalleryTransferManager.getAllTransfers())
            }
        }

        // Only the first item is checked here; a missing file is marked so iconsVisibility hides
        // the edit tools.
        if (!mSelectedItems.isEmpty() && mSelectedItems[0] is ImageTransferModel) {
            checkFirstItemHasBitmap()
        }

        viewParAdapter = ImageEditPagerAdapter(mSelectedItems, this, mTouchListener)
        imageEditRecyclerAdapter = ImageEditRecyclerAdapter(this, mSelectedItems, -111)
        uiView?.mRecyclerView?.setAdapter(imageEditRecyclerAdapter)
        uiView?.mViewPager?.setAdapter(viewParAdapter)
        // Keeps up to three pages on each side of the current one attached.
        uiView?.mViewPager?.setOffscreenPageLimit(3)
        uiView?.mViewPager?.addOnPageChangeListener(onPageChangeListener)
        uiView?.galleryButton?.setOnClickListener(mClickListener)

        // A restored mode gets its controls shown and paging disabled here; the pager adapter is
        // told about it in onResume.
        if (isInDrawState) {
            uiView?.colorPaletteSeekBar?.setVisibility(View.VISIBLE)
            uiView?.strokeWidthSeekBar?.setVisibility(View.VISIBLE)
            uiView?.strokeWidthShow?.setVisibility(View.VISIBLE)

            uiView?.drawButtonsMenu?.setVisibility(View.VISIBLE)
            uiView?.bottomBar?.setVisibility(View.GONE)

            uiView?.mRecyclerView?.setVisibility(View.GONE)
            uiView?.galleryButton?.setVisibility(View.GONE)
            uiView?.mViewPager?.setPagingEnabled(false)
        } else if (isInWriteTextState) {
            uiView?.colorPaletteSeekBar?.setVisibility(View.VISIBLE)
            uiView?.strokeWidthSeekBar?.setVisibility(View.GONE)
            uiView?.strokeWidthShow?.setVisibility(View.GONE)

            uiView?.drawButtonsMenu?.setVisibility(View.VISIBLE)
            uiView?.bottomBar?.setVisibility(View.GONE)

            uiView?.mRecyclerView?.setVisibility(View.GONE)
            uiView?.galleryButton?.setVisibility(View.GONE)
            uiView?.mViewPager?.setPagingEnabled(false)
        } else if (isInCropState) {
            uiView?.mRecyclerView?.setVisibility(View.GONE)
            uiView?.galleryButton?.setVisibility(View.GONE)
            supportActionBar?.hide()

        }
    }

    /**
     * Inflates the menu and sets the icons of a restored mode; the undo item shows while actions
     * are pending. Tool visibility is set from the item at position 0.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_and_send_file_menu, menu)
        menuActionBar = menu
        if (drawingActionList != null && drawingActionList!!.size > 0) {
            menuActionBar?.findItem(R.id.back_item)?.setVisible(true)
        }
        if (isInDrawState) {
            menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.selected_menu_item_draw)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else if (isInWriteTextState) {
            menuActionBar?.findItem(R.id.text_item)?.setIcon(R.drawable.selected_menu_item_text)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        iconsVisibility(0)
        return super.onCreateOptionsMenu(menu)
    }

    private var mRecyclerViewLastPosition = 0

    /**
     * Deletes the temp-directory copies of all selected items unless needToDelete was cleared;
     * files outside the temp copy directory are never deleted here.
     */
    override fun onDestroy() {
        if(needToDelete) {
            for (galleryTransferBean in mSelectedItems) {
                when (galleryTransferBean.galleryObject) {
                    is PhotoEntry -> {
                        val photoEntry = galleryTransferBean.galleryObject as PhotoEntry
                        if (photoEntry.path.contains(StoragePaths.Instance.tempDirCopy)) File(photoEntry.path).delete()
                    }
                    else -> {
                        val videoEntry = galleryTransferBean.galleryObject as VideoEntry
                        if (videoEntry.path.contains(StoragePaths.Instance.tempDirCopy)) File(videoEntry.path).delete()
                    }
                }
            }
        }
        super.onDestroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                hideKeyPad()

                onBackPressed()
            }
            R.id.back_item -> backStep(item)
            R.id.crop_item -> startCropping(true)
            R.id.draw_item ->

                if (isInDrawState) {
                    // Tapping draw again ends draw mode, discarding unsaved strokes.
                    cancelDraw()
                } else {
                    // Resets zoom on the UI thread after this handler returns, so drawing starts
                    // on an unscaled image; the steps below run before it.
                    handler.post {
                        if (imageView?.scale == 1F) {
                            imageView?.resetScale()
                            imageView?.center()
                        }
                        val latch = CountDownLatch(1)
                        latch.countDown()
                    }
                    // Text and draw exclude each other: text is cancelled before draw starts, and
                    // draw before text further down.
                    if (isInWriteTextState) {
                        cancelWriteText()
                        menuActionBar?.findItem(R.id.text_item)?.setIcon(R.drawable.ic_baseline_title_24)
                    }
                    setTouchListenerMode(EditMode.DrawMode)
                    isInDrawState = true
                    item.setIcon(R.drawable.selected_menu_item_draw)
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    changeViewsVisibilityFromDraw(isInDrawState)
                }
            R.id.text_item ->

                if (isInWriteTextState) {
                    cancelWriteText()
                } else {
                    if (isInDrawState) {
                        cancelDraw()
                        menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.unselected_menu_item_draw)
                    }
                    setTouchListenerMode(EditMode.TEXT_MODE)
                    isInWriteTextState = true
                    item.setIcon(R.drawable.selected_menu_item_text)
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    // The pinch listener and detector are created once and reused; the listener is
                    // reset for each new text box so its scale starts fresh.
                    if (mScaleListener == null) mScaleListener = PinchZoomListener()
                    else mScaleListener!!.reset()
                    // The new text box is added to the layout found by setTouchListenerMode, after
                    // its existing children.
                    writingEditText = createWritingEditText(drawingLayout)
                    mScaleListener!!.setZoomedView(writingEditText!!)
                    if (mScaleDetector == null) mScaleDetector = ScaleGestureDetector(this@ZangiImageEditActivity, mScaleListener)
                    changeViewsVisibilityFromDraw(isInWriteTextState)
                }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * While strokes are unsaved, the overlay views are removed from the page; the strokes stay in
     * drawingActionList, which onResume hands to the pager adapter when it is not empty.
     */
    override fun onPause() {
        super.onPause()
        if (needToSave) {
            drawingLayout = getDrawingLayout()
            val childCount = drawingLayout?.childCount ?: 0
            if (childCount > 1) {
                drawingLayout?.removeViews(1, childCount - 1)
            }
        }
    }

    /**
     * Re-applies the edit state through the pager adapter at the saved position, then rebuilds the
     * pages with notifyDataSetChanged.
     */
    override fun onResume() {
        super.onResume()
        if (!drawingActionList.isNullOrEmpty()) viewParAdapter?.setDrawingActions(drawingActionList)
        if (isInDrawState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setDrawMode(isInDrawState)
        }
        if (isInWriteTextState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setEditEnabled(isInWriteTextState)
        }
        if (isInCropState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setCropRequested(isInCropState)
        }
        isVisiblityGalleryButton()
        viewParAdapter?.notifyDataSetChanged()
    }

    /**
     * Clears needToDelete so that a destroy for recreation keeps the temp files, which the next
     * instance reads back from GalleryTransferManager. The cast needs drawingActionList to be an
     * ArrayList, stored as Parcelable items.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        needToDelete = false
        outState.putString("DESTINATION_NUMBER_KEY", destinationNumber)
        outState.putBoolean("IS_FOR_GROUP", isForGroup)
        outState.putInt(CURRENT_VIEW_POSITION, mRecyclerViewLastPosition)
        outState.putBoolean(IN_DRAW_STATE, isInDrawState)
        outState.putBoolean(IN_WRITE_TEXT_STATE, isInWriteTextState)
        outState.putBoolean(NEED_TO_SAVE, needToSave)
        outState.putInt(STROKE_COLOR, uiView?.drawPaint?.color ?: Color.WHITE)
        outState.putParcelableArrayList(DRAWING_ACTION_LIST, drawingActionList as ArrayList<out Parcelable>?)
        outState.putBoolean(IN_CROP_STATE, isInCropState)
        if (isInCropState) {
            outState.putInt(IMAGE_VIEW_ROTATION, imageView?.rotationAngel ?: 0)
            outState.putParcelable(CROP_RECT, cropRect)
        }
    }

    override fun setActionBarTitle(titleRes: Int) {

    }

    fun setActionBarTitle(_title: CharSequence) {

    }

    /**
     * Handles the UI's button clicks; done and cancel act on whichever mode is active, checking
     * draw first, then text, then crop.
     */
    override fun clickFunctionality(id: Int) {
        when (id) {
            R.id.done_draw_btn -> {
                // Finishing draw just leaves the mode; the strokes are saved inside
                // changeViewsVisibilityFromDraw because needToSave is set.
                if (isInDrawState) {
                    isInDrawState = false
                    menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.unselected_menu_item_draw)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    changeViewsVisibilityFromDraw(isInDrawState)
                } else if (isInWriteTextState) {
                    isInWriteTextState = false
                    menuActionBar?.findItem(R.id.text_item)?.setIcon(R.drawable.ic_baseline_title_24)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    changeViewsVisibilityFromDraw(isInWriteTextState)
                    drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                            ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout

                    // An empty or missing text box is discarded with a toast instead of being
                    // saved.
                    if (writingEditText != null) {
                        if (!writingEditText!!.getText().isNullOrEmpty()) {
                            val text = writingEditText!!.getText().toString()
                            val width = writingEditText!!.width
                            val height = writingEditText!!.height
                            val textColor = writingEditText!!.paint.color
                            val textSize = writingEditText!!.getTextSize()
                            // Records the text with the box's size, colour and current text size
                            // before that size is changed below.
                            val drawingAction = DrawingAction(text, width, height, textColor, textSize, DrawingAction.Type.TEXT)
                            // The size from the pinch scale, e.g. 36 for scale 1.5, is set on the
                            // box only after the action has been recorded.
                            writingEditText!!.setTextSize(calculateWritingTextSize())
                            writingEditText!!.clearFocus()
                            writingEditText!!.setBackgroundResource(android.R.color.transparent)
                            drawingAction.editText = writingEditText
                            drawingAction.layoutWidth = drawingLayout?.width ?: 0
                            drawingAction.layoutHeight = drawingLayout?.height ?: 0
                            // The drawn text starts at the box's position plus its padding, in the
                            // layout's coordinates; the layout's size is kept with it so the
                            // position can be scaled to the bitmap.
                            drawingAction.textX = writingEditText!!.x + writingEditText!!.paddingLeft
                            drawingAction.textY = writingEditText!!.y + writingEditText!!.paddingTop
                            drawingActionList?.add(drawingAction)
                            val isKeepAspectRatio = false
                            val itemPosition = uiView?.mViewPager?.getCurrentItem() ?: -1


                            // Saves with no bitmap, so the task decodes the current file and draws
                            // the text onto it; passing the text box and its layout lets
                            // onPostExecute remove them afterwards.
                            SaveEditedImageTask(this, null, isKeepAspectRatio,
                                    0,
                                    itemPosition,
                                    drawingActionList ?: mutableListOf(),
                                    mSelectedItems,
                                    imageEditRecyclerAdapter!!, writingEditText, drawingLayout).execute(this, imageView)

                        } else {
                            cancelWriteText()
                            BaseZangiFragment.showCustomToastText(this, "please write text and save")
                        }
                    } else {
                        cancelWriteText()
                        BaseZangiFragment.showCustomToastText(this, "please write text and save")
                    }

                } else {
                    // With neither draw nor text active, done applies the crop and leaves crop
                    // mode.
                    onSaveBtnClicked()
                    changeViewsVisibilityFromCrop(false, true)
                    cropRect = null
                    isInCropState = false
                }
                // Every done path ends by detaching the edit touch handling.
                imageView?.setOnTouchEvent(false, false)
                drawingLayout?.setOnTouchListener(null)
            }
            R.id.cancel_draw_btn -> {
                if (isInDrawState) {
                    cancelDraw()
                } else if (isInWriteTextState) {
                    cancelWriteText()
                } else {
                    cancelCrop()
                }
            }
            R.id.rotate_btn -> {
                if (isRotateInProgress)
                    return
                isRotateInProgress = true
                imageView?.removeHighlightView()
                bitmap = imageView?.rotateBitmap(-90)
                rotationAngel = imageView?.rotationAngel ?:0
                setCropViewLayoutParams(true)
                // Maps the crop rectangle into the rotated bitmap, whose height is the old width
                // W: the new left is the old top and the new top is W minus the old right, with
                // width and height swapped. With W 400, rect (40, 30, 360, 270) becomes (30, 40,
                // 270, 360); both tops are truncated to whole pixels.
                val cropTop = (cropRect?.top ?: 0.0f).toInt().toFloat()
                val cropRight = (bitmap?.height ?: 0).toFloat() - (cropRect?.right ?: 0.0f)
                val cropBottom = cropTop + (cropRect?.height() ?: 0.0f)
                val cropLeft = (cropRight).toInt().toFloat()
                val r = RectF(cropTop, cropLeft, cropBottom, cropLeft + (cropRect?.width() ?: 0.0f))
                cropRect = r
                createHighlightView()
            }
            R.id.bottom_bar_confirm -> {
                // Disabled first so a second tap cannot start another send while this one runs.
                uiView?.tvConfirm?.setClickable(false)
                // Cleared so onDestroy after finish keeps the files that the send tasks still
                // read.
                needToDelete = false
                for (object1 in mSelectedItems) {
                    if (object1 is ImageTransferModel) {
                        if (needToDelete) {
                            needToDelete = false
                        }
                        if (isInDrawState && needToSave) {
                            // The save is waited for, so that the edited file is moved and sent
                            // below, with its strokes, rather than raced by the send.
                            saveEditImage(null, true)?.get()
                            isInDrawState = false
                            needToSave = false
                        }

                        val photoEntry = object1.galleryObject as PhotoEntry
                        // Only edited files, whose path carries the Zangi_Editor tag, are moved;
                        // untouched photos are sent from their own path.
                        if(!TextUtils.isEmpty(photoEntry.editedPath) && photoEntry.editedPath!!.contains(ZANGI_EDIT)) {
                            val imagePath = photoEntry.editedPath!!
                            // Keeps just the file name, e.g. "/tmp/Zangi_Editor1.jpg" gives
                            // "Zangi_Editor1.jpg", which is then placed in the incoming copy
                            // directory.
                            val path = imagePath.substring(photoEntry.editedPath!!.lastIndexOf("/") + 1)
                            val newPath = StoragePaths.Instance.incomingDirCopy + path
                            val oldPath = photoEntry.editedPath
                            // The transfer model is pointed at the incoming-dir path first, then
                            // the file is copied there and the temp file deleted, and only then
                            // prepared, so that it reads the whole copy. If the copy fails, the
                            // temp file stays, the model is pointed back at it and the stack
                            // trace is printed.
                            object1._remove()
                            object1.removed = false
                            object1.imageUrl = newPath
                            object1.transferBean = null
                            photoEntry.editedPath = newPath
                            object1.msgId = "msgId" + System.currentTimeMillis()
                            val oldFile = File(oldPath)

                            try {
                                FileUtils.copyFile(oldFile, File(newPath))
                                oldFile.delete()
                            } catch (e: IOException) {
                                object1.imageUrl = oldPath
                                photoEntry.editedPath = oldPath
                                e.printStackTrace()
                            }
                            object1.prepareAsync()

                        }
                    }
                }
                // Sending runs in the background after finish; message search is turned back on
                // for the conversation screen if one is held.
                sendAllItem()
                val conversationScreen = ZangiConversationManager.getConversationScreen()
                conversationScreen?.get()?.setMessageSearchEnabled(true);
                setResult(RESULT_OK)
                finish()
            }
            R.id.bottom_bar_cancle -> {
                hideKeyPad()
                onBackPressed()
            }


        }


    }

    /**
     * Maps the pinch scale to a text size around 24: 24 plus or minus the scale's distance from 1
     * as a share of 24, which equals 24 times the scale, so 1.5 gives 36 and 0.5 gives 12. Returns
     * 0 when there is no text box or no pinch listener.
     */
    private fun calculateWritingTextSize(): Float {
        val scale = mScaleListener?.scale
        return if (writingEditText != null && scale != null) {
            if (scale == 1f) 24f
            else {
                if (scale > 1) (24 + (scale - 1f) * 100 * 24 / 100)
                else (24 - (1 - scale) * 100 * 24 / 100)
            }
        } else 0.toFloat()
    }

    fun goBackFirstScreen() {

    }

    fun isContainsGalleryObject(objectType: GalleryObject): Boolean {
            return false
    }

    fun clearAllSelectedItems() {

    }

    fun getAllSelectedItemsCount(): Int {
        return 0
    }

    fun getSelectedImagesCount(): Int {
        return 0
    }

    fun getSelectedImages(): List<ImageVideoTransferModel>? {
        return null
    }

    fun getSelectedVideosCount(): Int {
        return 0
    }

    override fun getSelectedVideos(): List<VideoTransferModel>? {
        return null
    }

    override fun addSelectedImage(_photoEntry: PhotoEntry): Boolean {
        return false
    }

    override fun addSelectedVideo(_videoEntry: VideoEntry): Boolean {
        return false
    }

    override fun removeSelectedImage(_photoEntry: GalleryObject) {}

    override fun removeSelectedVideo(_videoEntry: VideoEntry) {}

    override fun setBottomSelectionViewVisibility(visible: Boolean) {

    }

    fun setDestinationType(_destinationType: GalleryRequests.GalleryDestinationType) {

    }

    override fun getDestinationType(): GalleryRequests.GalleryDestinationType? {
        return null
    }

    override fun registerUpdateEvent(_listener: GalleryUpdateEvent) {

    }

    override fun unregisterUpdateEvent(_listener: GalleryUpdateEvent) {

    }

    /**
     * Applies a palette colour to the text box only in text mode, and returns true only in that
     * case.
     */
    override fun changeColor(color: Int): Boolean {
        if (isInWriteTextState) writingEditText?.setTextColor(color);
        return isInWriteTextState
    }

    override fun setPagingEnable(enable: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(enable);
    }

    override fun show(_workType: GalleryRequests.GalleryOpenRequest, _additionalArgs: HashMap<GalleryRequests.GalleryArgKey, Any>) {

    }

    /**
     * Hides the keyboard for whichever view has focus; nothing happens when no view does.
     */
    private fun hideKeyPad() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }



    /**
     * When the gallery returns RESULT_OK, the selection is reloaded from GalleryTransferManager,
     * which the gallery changed, and both adapters get the list and are refreshed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {

            mSelectedItems.clear()
            mSelectedItems.addAll(GalleryTransferManager.getAllTransfers());
            imageEditRecyclerAdapter?.setItems(mSelectedItems)
            viewParAdapter?.setItems(mSelectedItems)

            imageEditRecyclerAdapter?.notifyDataSetChanged()
            viewParAdapter?.notifyDataSetChanged()
            isVisiblityGalleryButton()
        }
    }

    /**
     * Adds a new text box as the last child of the layout; a null layout leaves it unattached.
     */
    private fun createWritingEditText(layout: RelativeLayout?): WritingEditText {
        val writingEditText = WritingEditText(this)
        layout?.addView(writingEditText)
        return writingEditText
    }

    /**
     * Handles touches on a page's drawing layout while in draw or text mode and consumes them; in
     * any other mode it returns false so the touch passes on. In text mode it feeds the pinch
     * detector and drags the text box; in draw mode each stroke gets its own DrawingImageView.
     */
    private val mTouchListener = View.OnTouchListener { view, event ->
        if (isInDrawState || isInWriteTextState) {
            if (isInWriteTextState) {
                // The pinch detector sees every event in text mode, alongside the drag handling
                // below.
                mScaleDetector?.onTouchEvent(event)
            }
            if (isInWriteTextState) {
                when(event.getActionMasked()) {
                    MotionEvent.ACTION_DOWN -> {
                        val pointerIndex = event.actionIndex
                        val x = event.getX(pointerIndex)
                        val y = event.getY(pointerIndex)

                        mLastTouchX = x
                        mLastTouchY = y

                        // Save the ID of this pointer
                        mActivePointerId = event.getPointerId(0)
                    }
                    // Moves the box by the pointer's change since the last event, so going from
                    // (100, 200) to (110, 195) shifts it 10 right and 5 up.
                    MotionEvent.ACTION_MOVE -> {
                        // Find the index of the active pointer and fetch its position
                        val pointerIndex = event.findPointerIndex(mActivePointerId)
                        val x = event.getX(pointerIndex)
                        val y = event.getY(pointerIndex)

                        // Calculate the distance moved
                        val dx = x - mLastTouchX
                        val dy = y - mLastTouchY

                        writingEditText!!.setX(writingEditText!!.getX() + dx)
                        writingEditText!!.setY(writingEditText!!.getY() + dy)

                        // Remember this touch position for the next move event
                        mLastTouchX = x
                        mLastTouchY = y
                    }
                    MotionEvent.ACTION_UP -> {
                        mActivePointerId = INVALID_POINTER_ID
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        mActivePointerId = INVALID_POINTER_ID
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        // Extract the index of the pointer that left the touch sensor
                        val pointerIndex = event.actionIndex
                        val pointerId = event.getPointerId(pointerIndex)
                        if (pointerId == mActivePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            val newPointerIndex = if (pointerIndex == 0) 1 else 0
                            mLastTouchX = event.getX(newPointerIndex)
                            mLastTouchY = event.getY(newPointerIndex)
                            mActivePointerId = event.getPointerId(newPointerIndex)
                        }
                    }
                    else -> {
                    }
                }
            } else {
                val eventX = event.x
                val eventY = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A stroke hides the controls and action bar so the whole page can be
                        // drawn on.
                        uiView?.mColorPaletteSeekBar?.setVisibility(View.GONE)
                        uiView?.mStrokeWidthSeekBar?.setVisibility(View.GONE)
                        uiView?.mStrokeWidthShow?.setVisibility(View.GONE)
                        uiView?.mDrawButtonsMenu?.setVisibility(View.GONE)
                        supportActionBar?.hide()

                        if (isInDrawState) {
                            // Each stroke marks unsaved work and draws into a new view added over
                            // the layout, so undo can take back one stroke by removing one view.
                            needToSave = true
                            drawingLayout = view as RelativeLayout
                            dView = createDrawingView(drawingLayout!!)
                            dView?.touch_start(eventX, eventY)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> if (isInDrawState) {
                        dView?.touch_move(eventX, eventY)
                    }
                    MotionEvent.ACTION_UP -> {
                        uiView?.colorPaletteSeekBar?.setVisibility(View.VISIBLE)
                        uiView?.strokeWidthSeekBar?.setVisibility(View.VISIBLE)
                        uiView?.strokeWidthShow?.setVisibility(View.VISIBLE)
                        uiView?.drawButtonsMenu?.setVisibility(View.VISIBLE)
                        uiView?.bottomBar?.setVisibility(View.GONE)
                        supportActionBar?.show()

                        // The finished path is recorded with the view's size and the current paint
                        // colour and width so it can be replayed onto the bitmap; the undo item
                        // appears with the first recorded action.
                        if (isInDrawState && drawingActionList != null) {
                            drawingActionList?.add(DrawingAction(dView?.touch_up(), dView?.width
                            ?: 0, dView?.height
                            ?: 0, uiView?.drawPaint?.color
                            ?: Color.WHITE, uiView?.drawPaint?.strokeWidth ?: 0f, DrawingAction.Type.DRAW))
                            if (drawingActionList != null && drawingActionList!!.size == 1) {
                                menuActionBar?.findItem(R.id.back_item)?.setVisible(true)
                            }
                        }
                    }
                }
            }
            return@OnTouchListener true
        }
        false
    }


    /**
     * Undoes the last stroke in draw mode by removing the layout's last child and the last action;
     * the first child is never removed, e.g. 3 children lose index 2 and 1 child loses nothing.
     * With no actions left the undo item hides and needToSave is cleared.
     */
    private fun backStep(item: MenuItem) {
        if (!isInDrawState) return
        drawingLayout =  uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.getCurrentItem())
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
        var childCount = drawingLayout!!.childCount
        childCount--
        if (childCount > 0) {
            drawingLayout!!.removeViewAt(childCount)
            // An empty list makes removeAt throw; the exception is printed and the undo carries
            // on.
            try {
                drawingActionList?.removeAt(drawingActionList!!.size - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (drawingActionList != null && drawingActionList!!.size == 0) {
                item.setVisible(false)
                needToSave = false
            }
        }
    }

    /**
     * Each stroke view matches the layout's current size and shares the UI's paint.
     */
    private fun createDrawingView(layout: RelativeLayout): DrawingImageView {
        val dView = DrawingImageView(this, uiView?.drawPaint, ViewGroup.LayoutParams(layout.width, layout.height))
        layout.addView(dView)
        return dView
    }

    /**
     * Shows the gallery button only outside every edit mode and when the thumbnail count is not
     * 30.
     */
    private fun isVisiblityGalleryButton() {
        if (imageEditRecyclerAdapter!!.itemCount != 30 && !isInCropState && !isInDrawState && !isInWriteTextState) {
            uiView?.galleryButton?.setVisibility(View.VISIBLE)
        } else {
            uiView?.galleryButton?.setVisibility(View.GONE)
        }
    }

    /**
     * Marks the first item's gallery object as missing when its file is not on disk; nothing is
     * set when it exists.
     */
    private fun checkFirstItemHasBitmap() {
        val selectObject = mSelectedItems[0].galleryObject
        if (selectObject is PhotoEntry) {
            val bool = File(selectObject.path).exists()
            if (!bool) selectObject.setFileExist(false)
        } else if (selectObject is VideoEntry) {
            val bool = File(selectObject.path).exists()
            if (!bool) selectObject.setFileExist(false)
        }
    }

    /**
     * Sets the toolbar tools for the item at the given position when no edit mode is active:
     * photos with an existing file get crop, draw and text, videos never do. A missing file also
     * hides the thumbnails and the gallery button.
     */
    private fun iconsVisibility(position: Int) {
        if (!mSelectedItems.isEmpty() && !isInDrawState && !isInCropState && !isInWriteTextState) {
            val selectedItem = mSelectedItems[position]
            if (selectedItem.galleryObject is PhotoEntry) {
                if (!(selectedItem.galleryObject as PhotoEntry).isFileExist) {
                    menuActionBar?.findItem(R.id.crop_item)?.setVisible(false)
                    menuActionBar?.findItem(R.id.draw_item)?.setVisible(false)
                    menuActionBar?.findItem(R.id.text_item)?.setVisible(false)
                    uiView?.galleryButton?.setVisibility(View.GONE)
                    uiView?.mRecyclerView?.setVisibility(View.GONE)
                } else {
                    menuActionBar?.findItem(R.id.crop_item)?.setVisible(true)
                    menuActionBar?.findItem(R.id.draw_item)?.setVisible(true)
                    menuActionBar?.findItem(R.id.text_item)?.setVisible(true)
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.setVisibility(View.VISIBLE)

                }
            } else if (selectedItem.galleryObject is VideoEntry) {
                menuActionBar?.findItem(R.id.crop_item)?.setVisible(false)
                menuActionBar?.findItem(R.id.draw_item)?.setVisible(false)
                menuActionBar?.findItem(R.id.text_item)?.setVisible(false)
                if (!(selectedItem.galleryObject as VideoEntry).isFileExist) {
                    uiView?.galleryButton?.setVisibility(View.GONE)
                    uiView?.mRecyclerView?.setVisibility(View.GONE)
                } else {
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Holds the state keys, request codes and the helpers that SaveEditedImageTask uses to name
     * and write edited files.
     */
    companion object ImageFileHelper {
        private val TAG = ZangiImageEditActivity::class.java.canonicalName
        private var IMAGE_VIEW_ROTATION = "IMAGE_VIEW_ROTATION"
        private var CROP_RECT = "CROP_RECT"
        private var ZANGI_EDIT = "Zangi_Editor"
        private var IMAGE_MAX_SIZE = 1920
        private var CURRENT_VIEW_POSITION = "CURRENT_VIEW_POSITION"
        private var DRAWING_ACTION_LIST = "DRAWING_ACTION_LIST"
        private var STROKE_COLOR = "STROKE_COLOR"
        private var IN_DRAW_STATE = "IN_DRAW_STATE"
        private var IN_WRITE_TEXT_STATE = "IN_WRITE_TEXT_STATE"
        private var IN_CROP_STATE = "IN_CROP_STATE"
        private var NEED_TO_SAVE = "NEED_TO_SAVE"
        private var PHOTO_PICKER_REQUEST_CODE = 1001
        private var VIDEO_PICKER_REQUEST_CODE = 1001
        private var VIEW_PAGE = "view_page_name"

        val zangiEditTag: String
            get() = ZANGI_EDIT

        val maxImageSize: Int
            get() = IMAGE_MAX_SIZE

        val viewPageTag: String
            get() = VIEW_PAGE

        /**
         * Names an edited file from the edit tag and the current milliseconds minus their first
         * three digits and their last digit; a 13-digit time keeps its 4th to 12th digits, so the
         * name is the tag, nine digits and ".jpg".
         */
        private fun buildFileName(): String {
            val time = System.currentTimeMillis().toString()
            return zangiEditTag + time.substring(3, time.length - 1) + ".jpg"
        }

        /**
         * Writes the bitmap into the temp copy directory under fileName, replacing any file of
         * that name, and returns the full path; a null bitmap or an IOException gives null.
         */
        private fun saveBitmap(bitmap: Bitmap?, fileName: String, asPng: Boolean): String? {
            return if (bitmap != null) {
                val paths = StoragePaths.Instance
                val tempFile = File(paths.tempDirCopy + fileName)
                try {
                    if (tempFile.exists()) tempFile.delete()
                    FileUtils.saveBitmap(paths.tempDirCopy + fileName, bitmap, asPng)
                    paths.tempDirCopy + fileName
                } catch (e: IOException) {
                    null
                }

            } else
                null
        }
    }

    /**
     * Created with the first text box and kept for the activity's lifetime.
     */
    private var mScaleListener: PinchZoomListener? = null
    private var mScaleDetector: ScaleGestureDetector? = null
    /**
     * Last pointer position of the drag, used to work out each move's offset.
     */
    var mLastTouchX = 0f
    var mLastTouchY = 0f

    val INVALID_POINTER_ID = -1
    /**
     * Pointer tracked while dragging the text box; INVALID_POINTER_ID when no finger is down.
     */
    var mActivePointerId = INVALID_POINTER_ID

}
