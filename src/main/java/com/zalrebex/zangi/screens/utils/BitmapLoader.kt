/*
 * Builds rounded thumbnail bitmaps for image messages in grouped chat bubbles and hands each
 * result to a weakly held listener. loadBitmap first resolves the child message from the main
 * message or the messagesById map. When BitmapCache already holds the bitmap it delivers it at
 * once; otherwise it queues a LoadTask on a shared thread pool. The task fetches the message from
 * storage if needed, decodes the thumbnail file or scales a placeholder, sizes it from
 * screen-derived dimensions cached in the companion, caches it and posts the result to the main
 * thread. Cancellation is an atomic flag checked when the task starts, after the bitmap is built
 * and again on the main thread just before delivery.
 */
package com.zalrebex.zangi.screens.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.conversationAdapterItems.ImageLoadResult
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.utils.UiHelper
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BitmapLoader {

    /**
     * Only the most recently queued task is kept, so cancelTask reaches that task alone; earlier
     * tasks keep running and may still deliver their results.
     */
    private var currentTask: LoadTask? = null
    /**
     * Held weakly so this loader does not keep the listener alive; once the listener is collected,
     * results from both the task path and the cached path are dropped.
     */
    var listener: WeakReference<BitmapResultListener>? = null
    /**
     * Shared with every LoadTask, which fills it on the main thread after a successful load; it is
     * created on the first loadBitmap call and updated by the UPDATE_CHILDE_MESSAGE observer
     * registered in init.
     */
    var messagesById: HashMap<Long, ZangiMessage>? = null

    fun cancelTask() {
        currentTask?.cancel()
    }

    /**
     * Loads one child message's thumbnail off the main thread; message is null when loadBitmap
     * could not find it in memory, and run then fetches it from storage by messageById.
     */
    private class LoadTask(
        var message: ZangiMessage?,
        val messageById: Long,
        val bitmapCallBack: BitmapCallback,
        private val direction: Boolean,
        private val bothSides: Boolean,
        val position: Int,
        private val bubbleType: Int,
        private val mainMessage: ZangiMessage,
        val messagesMap: HashMap<Long, ZangiMessage>
    ) : Runnable {

        private var thread: Thread? = null
        /**
         * Set by cancel from any thread and read both on the worker and inside the main-thread
         * post, hence atomic.
         */
        private var cancelled = AtomicBoolean(false)
        /**
         * Records whether the thumbnail file was on disk; it is passed on in the result so the
         * caller can tell a real thumbnail from the placeholder.
         */
        private var thumbExist = true

        /**
         * Marks the task cancelled and interrupts the worker thread recorded in run, but only when
         * called off the main thread; any exception from this is swallowed.
         */
        fun cancel() {
            try {
                cancelled.set(true)
                val thread = thread
                if (thread != null && Looper.myLooper() != Looper.getMainLooper()) {
                    thread.interrupt()
                }
            }catch (e:Exception){

            }
        }

        // Target width and height of the thumbnail for the bubble type and its position in the group
        private fun sizeFor(): Pair<Int, Int> {
            // Example with maxWidth 810: bubble type 1 gives 810 by 550 in one direction and 550
            // by 810 in the other, while type 2 gives positions 0 and 1 a wide, tall or square
            // shape depending on direction and bothSides, and all later positions the square
            // thumbSize.
            return if (bubbleType == 1) {
                if (direction) {
                    Pair(computeMaxWidth(), computeThumbWidth())
                } else {
                    Pair(computeThumbHeight(), computeMaxHeight())
                }
            } else if (bubbleType == 2) {
                if ((position == 0) || (position == 1)) {
                    if (direction) {
                        if (bothSides) {
                            Pair(computeMaxWidth(), computeThumbSize())
                        } else {
                            Pair(computeThumbSize(), computeThumbSize())
                        }
                    } else {
                        if (bothSides) {
                            Pair(computeThumbSize(), computeThumbSize())
                        } else {
                            Pair(computeThumbSize(), computeMaxHeight())
                        }

                    }
                } else {
                    Pair(computeThumbSize(), computeThumbSize())
                }
            } else {
                // For any other type, only position 0 of an odd type gets a full-width or
                // full-height shape; even types and every later position are square.
                if (position == 0) {
                    if (direction) {
                        if (bubbleType % 2 != 0) {
                            Pair(computeMaxWidth(), computeThumbWidth())
                        } else {
                            Pair(computeThumbSize(), computeThumbSize())
                        }
                    } else {
                        if (bubbleType % 2 != 0) {
                            Pair(computeThumbSize(), computeMaxHeight())
                        } else {
                            Pair(computeThumbSize(), computeThumbSize())
                        }
                    }
                } else {
                    Pair(computeThumbSize(), computeThumbSize())
                }
            }
        }

        override fun run() {
            // A task cancelled while still queued exits before touching storage or the cache.
            if (cancelled.get()) return
            // On a pool thread, remember the thread for cancel and clear any interrupt flag left
            // over from an earlier task that ran on the same thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                thread = Thread.currentThread()
                Thread.interrupted()
            }
            var bitmap = null as Bitmap?
            if (message == null) {
                message =
                    NotificationHelper.getInstance().storageService.getMessageById(messageById)
                // The fetched message joins the main message's group and takes its chat, so later
                // lookups see it as part of the group.
                if (message != null) {
                    mainMessage.addGroupMessageItem(message!!)
                    message?.chat = mainMessage.chat
                }
            }
            // Message not found: the group's id string is rebuilt without messageById, each
            // remaining id written as id/id followed by a comma, e.g. ids 5 and 7 with messageById
            // 7 give 5/5,; the field is left unchanged when no other ids remain.
            if (message == null) {
                val groupIdList = StringBuilder()
                val messagesIdsList = mainMessage.messagesIdsList
                if (messagesIdsList != null) {
                    val list = messagesIdsList
                    val size = list.size
                    for (i in 0 until size) {
                        if (list[i] != messageById) {
                            groupIdList.append(list[i].toString())
                            groupIdList.append("/")
                            groupIdList.append(list[i])
                            groupIdList.append(",")
                        }
                    }
                }
                if (!TextUtils.isEmpty(groupIdList)) {
                    mainMessage.groupMessagesIds = groupIdList.toString()
                }
                // The caller is still notified, with a null bitmap and id -1, so it can settle
                // this position.
                MainApplication.getMainHandler().post {
                    val imageLoadResult =
                        ImageLoadResult(bitmap, message, position, message?.id ?: -1, null, false)
                    bitmapCallBack.onBitmapReady(imageLoadResult)
                }
            }else {
                val file = File(message!!.getThumbPath())
                thumbExist = file.exists()
                if (bitmap == null) {
                    val sizeFor = sizeFor()
                    val width = sizeFor.first
                    val height = sizeFor.second
                    // Both branches round the corners to the same width and height with
                    // getMarginDp(), so placeholder and real thumbnail share one shape.
                    if (thumbExist) {
                        val bitmapThumb = BitmapFactory.decodeFile(file.absolutePath)
                        bitmap = FileUtils.getRoundedCornerBitmap(
                            bitmapThumb,
                            width,
                            height,
                            getMarginDp()
                        )
                    } else {
                        // The placeholder from DrawableCache is stretched to the target size
                        // without filtering before rounding; the !! requires it to be loaded
                        // already.
                        val bitmapAlt = DrawableCache.instance.thumbnailBitmapAlt!!
                        bitmap = Bitmap.createScaledBitmap(bitmapAlt, width, height, false)
                        bitmap = FileUtils.getRoundedCornerBitmap(bitmap, width, height, getMarginDp())
                    }
                    // Cached under the message's msg id, the key loadBitmap checks on later calls,
                    // so a repeat load of this message is served synchronously.
                    if (bitmap != null) BitmapCache.putBitmap(message!!.getMsgId()!!, bitmap!!)
                }
                // Skips the post when cancelled during decoding; the bitmap stays cached either
                // way.
                if (cancelled.get()) return
                    MainApplication.getMainHandler().post {
                       if(cancelled.get()) return@post
                    // Recording the message here lets a later loadBitmap for the same id skip the
                    // storage lookup and reach the cache check.
                    messagesMap[messageById] = message!!
                    val loadResult = ImageLoadResult(bitmap,message!!, position, message!!.id, null, thumbExist)
                    bitmapCallBack.onBitmapReady(loadResult)
                }
            }
        }
    }


    /**
     * Forwards task results to the current listener if it is still alive.
     */
    private val bitmapCallback = object : BitmapCallback {
        override fun onBitmapReady(result: ImageLoadResult) {
            listener?.get()?.bitmapResult(result)
        }
    }

    /**
     * Three outcomes: an unknown message queues a task that fetches it, a known message with a
     * cached bitmap is delivered at once on the calling thread, and a known message without one
     * queues a task that decodes it. Each queued load first clears the cached sizes so they are
     * recomputed from the current screen size.
     */
    fun loadBitmap(
        messageById: Long,
        direction: Boolean,
        position: Int,
        bubbleType: Int,
        mainMessage: ZangiMessage,
        bothSides: Boolean
    ) {
        if (messagesById == null) messagesById = HashMap()
        var mes: ZangiMessage? = mainMessage
        // The main message serves as the child itself when the ids match; otherwise the child must
        // have been recorded earlier in messagesById.
        if (mes?.getId() != messageById) mes = messagesById!![messageById]
        if (mes == null) {
            resetCache()
            currentTask = LoadTask(
                null, messageById, bitmapCallback, direction,
                bothSides, position,
                bubbleType, mainMessage, messagesById!!
            )
            executor.execute(currentTask)
        } else {
            val bitmap = BitmapCache.getBitmap(mes.getMsgId()!!)
            // A cached bitmap is delivered synchronously, and a pending task for the same position
            // is cancelled so it cannot deliver a result later.
            if (bitmap != null) {
                if (currentTask?.position == position) cancelTask()
                val weakRef = listener?.get()
                // On this path the thumbExist flag comes from whether a temp copy named after the
                // msg id with .jpg exists, not from the thumb path the task reads.
                weakRef?.bitmapResult(
                    ImageLoadResult(
                        bitmap, mes, position, mes.id, null, File(StoragePaths.instance.getTempDirCopy() + mes.getMsgId() + ".jpg").exists()
                    )
                )
            } else {
                resetCache()
                currentTask = LoadTask(
                    mes, messageById, bitmapCallback, direction,
                    bothSides, position,
                    bubbleType, mainMessage, messagesById!!
                )
                executor.execute(currentTask)
            }
        }
    }

    companion object {
        private var screenSize: IntArray? = null
        var maxWidth: Int? = null
        private var thumbWidth: Int? = null
        private var thumbHeight: Int? = null
        private var maxHeight: Int? = null
        private var thumbSize: Int? = null
        private val marginDp: Int = dipToPxInt(7)
        private val paddingDp: Int = dipToPxInt(2)

        /**
         * Shared by all loaders: core size 10, maximum the larger of 10 and twice the processor
         * count minus one, e.g. 8 cores give 15. With an unbounded queue, tasks beyond the busy
         * core threads wait in the queue; rejections go to BitmapLoaderRejectedHandler.
         */
        private val executor: ThreadPoolExecutor =
            ThreadPoolExecutor(
                10,
                Math.max(
                    10,
                    Runtime.getRuntime().availableProcessors() * 2 - 1
                ), 500L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(), BitmapLoaderRejectedHandler.getInstance()
            )

        /**
         * Caches the screen size on first use; resetCache clears it so the next call asks UiHelper
         * again.
         */
        fun loadScreenSize(): IntArray {
            var s = screenSize
            if (s == null) {
                s = UiHelper.getScreenSize()
                screenSize = s
            }
            return s!!
        }

        /**
         * Three quarters of the shorter screen side, e.g. 1080 by 2340 gives 810; every other
         * dimension is derived from this value.
         */
        fun computeMaxWidth(): Int {
            var w = maxWidth
            if (w == null) {
                val size = loadScreenSize()
                w = Math.min(size[0], size[1]) * 75 / 100
                maxWidth = w
            }
            return w
        }

        /**
         * Half of maxWidth less half the padding, e.g. 810 with a 6 px padding gives 405 - 3 =
         * 402, and two such squares plus the padding add up to 810.
         */
        private fun computeThumbSize(): Int {
            var t = thumbSize
            if (t == null) {
                t = (computeMaxWidth() / 2) - (paddingDp / 2)
                thumbSize = t
            }
            return t
        }

        fun getMarginDp(): Int {
            return marginDp
        }

        /**
         * Eleven sixteenths of maxWidth, dividing first so the result rounds down: 810 / 16 = 50,
         * times 11 gives 550.
         */
        fun computeThumbWidth(): Int {
            var t = thumbWidth
            if (t == null) {
                t = (computeMaxWidth() / 16) * 11
                thumbWidth = t
            }
            return t
        }

        /**
         * Equal to maxWidth, so tall shapes get the same long side as wide ones.
         */
        fun computeMaxHeight(): Int {
            var h = maxHeight
            if (h == null) {
                h = computeMaxWidth()
                maxHeight = h
            }
            return h
        }

        fun computeThumbHeight(): Int {
            var h = thumbHeight
            if (h == null) {
                h = computeThumbWidth()
                thumbHeight = h
            }
            return h
        }
    }

    interface BitmapCallback {
        fun onBitmapReady(result: ImageLoadResult)
    }

    interface BitmapResultListener {
        fun bitmapResult(bitmapLoaderResult: ImageLoadResult)
    }

    /**
     * Clears the companion's size caches, which every loader shares, so the next computation
     * rereads the screen size.
     */
    fun resetCache() {
        screenSize = null
        maxWidth = null
        thumbWidth = null
        thumbHeight = null
        maxHeight = null
        thumbSize = null
    }

    /**
     * On each updated child message, replaces the map entry only when the positive id is already
     * present, so this observer never adds new entries.
     */
    init {
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationId.UPDATE_CHILDE_MESSAGE
        ) { `object` ->
            if (`object` is ZangiMessage) {
                val message = `object` as ZangiMessage
                if (message.getId() > 0 && messagesById != null && messagesById!![message.getId()] != null) {
                    messagesById!![message.getId()] = message
                }
            }
        }
    }
}
