/*
 * Renders one video message, or a group of grouped video messages, as a grid of GroupMessageItem
 * tiles inside a chat bubble, with an optional linkified caption and a time label. updateItem is
 * the entry point: it resets the tiles, reads the orientations, creates one tile per message and
 * asks BitmapLoader for each bitmap. bitmapResult then fills a tile, or drops it when the result
 * belongs to a recycled message. onMeasure and onLayout place the tiles from firstIsHorizontal,
 * secondIsHorizontal and messagesCount, sharing imageRect and previousImageLeft/Top between
 * helpers, and then position the caption and date. Transfer progress arrives from
 * FileTransferProgress through onProgressChanged onto the main thread, and touches go to the
 * caption, a long press, tile controls or the media viewer delegate.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.zangi.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.TextPaintHolder
import com.zalrebex.zangi.mediabrowser.ImageAnimatorView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.BitmapLoader
import com.zalrebex.zangi.screens.utils.BitmapLoader.BitmapResultListener
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ConversationAdapterHelper
import com.zalrebex.zangi.utils.TextLayoutHelper
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

/**
 * Each tile is keyed in itemsMap by its slot index: slot 0 is the message itself and slots 1..n
 * are its grouped messages.
 */
class VideoItem(context: Context, z: Boolean) : BaseItem(context), BitmapResultListener, FileTransferManagerProgressModel {
	/**
	 * Image sizes come from the smaller screen side. For a 1080x1920 screen, width = 1080*75/100 =
	 * 810 and height = 810/16*11 = 50*11 = 550, because the integer division drops the remainder.
	 */
	private val intActivitySizes = UiHelper.getScreenSize()
	var horizontalImageWidth = ((intActivitySizes[0]).coerceAtMost(intActivitySizes[1])) * 75 / 100
	var horizontalImageHeight = horizontalImageWidth / 16 * 11
	/**
	 * A vertical tile swaps the horizontal sizes, giving 550 wide by 810 high in the same example.
	 */
	val verticalImageWidth = horizontalImageHeight
	val verticalImageHeight = horizontalImageWidth

	private var linkDescriptionText: Spannable? = null
	private var descriptionLayout: StaticLayout? = null

	private var descriptionLeft = 0f
	private var descriptionTop = 0f

    private var descriptionPaint: TextPaint = TextPaintHolder.getAccentBodyPaint()
    private var descriptionPaintOutGoing: TextPaint = TextPaintHolder.getOutgoingBodyPaint()
	/**
	 * Side of a small square tile: half the horizontal width less 1dp, so two squares plus the
	 * imagesPadding gap fit in one row. A width of 810 gives 405 minus 1dp in pixels.
	 */
	private var bitmapMinWidthHeight = horizontalImageWidth / 2 - dipToPxInt(1)

	/**
	 * Insertion-ordered, so layoutViews walks tiles in slot order. The index loops below read keys
	 * 0 until size.
	 */
	private var itemsMap: LinkedHashMap<Int, GroupMessageItem> = LinkedHashMap()
	/**
	 * Top-left of the tile placed last. layoutRemainedMessageItem reads it to decide whether the
	 * next square goes to its right or starts a new row.
	 */
	private var previousImageLeft = 0
	private var previousImageTop = 0

	/**
	 * Number of tiles in the grid, set to groupMessagesCount + 1 and lowered by bitmapResult when
	 * a slot is dropped. Its parity chooses between a full-size first tile and a first row of two
	 * squares.
	 */
	private var messagesCount = 1
	private var firstIsHorizontal = false
	private var secondIsHorizontal = false

	/**
	 * Scratch rectangle reused by every layout helper. layoutRemainedMessageItem adds to its top,
	 * so it carries state from one tile to the next within a layout pass.
	 */
	private var imageRect = Rect()
	private var itemView: GroupMessageItem? = null

	private var descRect = Rect()

	/**
	 * This view's offset in its parent, stored by onLayout and added to the caption position for
	 * drawing and hit testing.
	 */
	private var parentTop = 0
	private var parentLeft = 0

	/**
	 * Adapter position, passed back in every delegate callback.
	 */
	private var position = -1

	private var loader: BitmapLoader? = null
	/**
	 * Bitmap and animator view of the tile opened last, handed to the media viewer through the
	 * delegate and getCurrentAnimationView.
	 */
	private var clickedBitmap: Bitmap? = null
	private var currentAnimatorView: ImageAnimatorView? = null

	/**
	 * Accepts a loader result only if it belongs to the message now shown. A grouped message
	 * carries its parent's id in parentId, and when parentId is below 1 the result's own id is
	 * compared instead. A result loaded for a recycled row fails the test.
	 */
	private fun checkMsgId(zangiMessage: ZangiMessage?): Boolean {
		if (zangiMessage == null) {
			return false
		} else {
			var dbId = zangiMessage.parentId
			if (dbId < 1) {
				dbId = zangiMessage.id
			}

			return message != null && message!!.id == dbId
		}
    }

	/**
	 * True for HORIZONTAL or SQUARE ratios, so square videos are laid out like landscape ones.
	 */
	private fun isHorizontal(aspectRatio: Int): Boolean {
		var thisAspectRatio = aspectRatio
		// an unknown aspect ratio is treated as 0
		if (aspectRatio == -1) {
			thisAspectRatio = 0
		}
		return (thisAspectRatio != ZangiMessage.VERTICAL) && (thisAspectRatio == ZangiMessage.HORIZONTAL || thisAspectRatio == ZangiMessage.SQUARE)
	}

	/**
	 * Handles a tap already known to be inside the tile's frame. Nothing happens until the tile's
	 * bitmap has loaded. A hit on the control area (framePositionInParent) acts on the transfer
	 * status, and a hit elsewhere in the frame opens the media viewer. Returns whether the tap was
	 * consumed.
	 */
	private fun itemClick(event: MotionEvent, item: GroupMessageItem): Boolean {
		if (isShowFaildIcon()) return false
		clickedBitmap = item.bitmap
		if (clickedBitmap != null) {
			val contains = item.framePositionInParent.contains(event.x.toInt(), event.y.toInt())
			if (contains) {
				when (item.status) {
					// faildMediaWithDb acts on this.message, the bubble's main message.
					MediaStatus.CANCEL -> {
						faildMediaWithDb(item.message)
                    }
					// Retry control: incoming messages and own messages sent from another device
					// are downloaded again, and the rest are re-uploaded to the bubble's chat.
					MediaStatus.UPDOWN -> {
						val message = item.message
						if (message!!.isIncoming || item.message?.isMyMessageFromOtherDevice == true) {
							downloadMessage(message)
						} else {
							uploadMessage(item.message!!, this.message!!.chat!!)
						}
                    }
					MediaStatus.GIF -> {
					}
					else -> {
						val bitmap = clickedBitmap
						val frame = item.frame
						currentAnimatorView = ImageAnimatorView(bitmap, this, frame, item.message!!.id)
						delegate?.mediaImageClick(position, baseView!!.get()!!, message!!, this, item.message!!.msgId!!)
                    }
				}
			} else if (item.frame.contains(event.x.toInt(), event.y.toInt())) {
				currentAnimatorView = ImageAnimatorView(clickedBitmap, this, item.frame, message!!.id)
				delegate?.mediaImageClick(position, baseView!!.get()!!, message!!, this, item.message!!.msgId!!)
			} else {
				return false
			}
			return true
		}
		return false
	}

	/**
	 * Retries a failed download only while connected. A video over the size limit while
	 * networkService.status is 0 first asks for confirmation, and then only the dialog's positive
	 * button resends it. Otherwise the status moves to downloading and progress tracking is
	 * registered.
	 */
	private fun downloadMessage(msg: ZangiMessage) {
		if (msg.isMessageTransferStatusFaild) {
			val engine = ZangiEngine.getInstance()
			if (engine.connectionService.isConnected()) {
				if (msg.messageType == MessageType.video) {
					val engine = ZangiEngine.getInstance()
					val networkService = engine.networkService
					// videos larger than 20 MB ask for confirmation first
					if (networkService.status == 0 && msg.fileSize > 20971520) {
						downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, msg)
						return
					}
				}
				ZangiEngine.getInstance().messagingService.resendMessage(msg)
				msg.changeTransferStatus(MessageTransferStatus.transferDownloading)
				addProgressModelIfNeeded()
			} else {
				BaseZangiFragment.showCustomToastRes(MainApplication.mainContext, R.string.not_connected_system_error)
			}
		}
	}

	/**
	 * Retries a failed upload: marks the message as sending and registers progress on the calling
	 * thread, then hands the message to setMessageText on a background thread.
	 */
	private fun uploadMessage(msg: ZangiMessage, chatId: String) {
		if (msg.isMessageTransferStatusFaild) {
			val engine = ZangiEngine.getInstance()
			if (engine.connectionService.isConnected()) {
				msg.changeTransferStatus(MessageTransferStatus.transferSending)
				addProgressModelIfNeeded()
				runOnBackgroundThread {
					ZangiEngine.getInstance().messagingService.setMessageText(msg, chatId, msg.to)
				}
			} else {
				BaseZangiFragment.showCustomToastRes(MainApplication.mainContext, R.string.not_connected_system_error)
			}
		}
	}

	/**
	 * True only for an incoming message in a failed transfer state other than transferFailed and
	 * transferFaildByLowDataUsage. While it is true, itemClick ignores taps.
	 */
	fun isShowFaildIcon(): Boolean {
		if (message == null) return false
		return if (message!!.isMessageTransferStatusFaild && message!!.isIncoming) {
			message!!.transferStatus != MessageTransferStatus.transferFailed && message!!.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
		} else false
	}

	/**
	 * Cancels the transfer of the bubble's message, persists the changed message, then refreshes
	 * the tiles so they show the failed or idle state. Returns early when no message is bound.
	 */
	fun faildMediaWithDb(message: ZangiMessage?) {
		if (this.message == null) {
			return
		}
		cancelTransfer(this.message)
		ZangiEngine.getInstance().storageService.updateMessage(this.message)

		addProgressModelIfNeeded()
	}

	/**
	 * Two-button dialog with title as its title and msgId as its text resource. Only the download
	 * button has a listener, which resends the message.
	 */
	private fun downloadLargeFile(msgId: Int, title: Int, msg: ZangiMessage) {
		val mediaRunPositiveButtonClickListener = DialogInterface.OnClickListener { _, _ -> ZangiEngine.getInstance().messagingService.resendMessage(msg) }
		AlertDialogHelper.showTwoButtonDialog(context, title, msgId, R.string.later_txt, R.string.download_button_txt, null, mediaRunPositiveButtonClickListener, true)
	}

	/**
	 * The UI update is posted to mainHandler. A progress of 1 or more marks the message done and
	 * hides the tile's progress, and smaller values update it. Calls are ignored once the message
	 * is in a failed state or when no base fragment exists.
	 */
	override fun onProgressChanged(progress: Double) {
		if (BaseZangiFragment.getBaseFragment() != null && message != null && (message!!.isMessageTransferStatusFaild == false)) {
			Logger.info("BaseMediaView", "MEDIA_PROGRESS = $id, progress = $progress")
			MainApplication.mainHandler.post {
				if (progress >= 1) {
					message!!.transferStatus = MessageTransferStatus.transferDone
					hideMediaProgress(message!!.msgId!!)
				} else {
					setMediaProgress(progress, message!!.msgId!!)
				}
			}
		}
	}

	/**
	 * Registers this view as the transfer listener only while the message is compressing, sending,
	 * going to cloud or downloading, then shows the current progress at once. For any other status
	 * it shows the failed view or hides progress instead. It runs after state changes and on
	 * attach, paired with removeProgressModel on detach.
	 */
	fun addProgressModelIfNeeded() {
		if (message == null) {
			return
		}
		val transferStatus = message!!.transferStatus
		if (transferStatus != MessageTransferStatus.transferCompress && transferStatus != MessageTransferStatus.transferSending && transferStatus != MessageTransferStatus.transferCloud && transferStatus != MessageTransferStatus.transferDownloading) {
			if (message!!.isMessageTransferStatusFaild) {
				failedMediaOnlyView(message!!.msgId)
			} else {
				hideMediaProgress(message!!.msgId!!)
			}
			return
		}
		// No registration without a base fragment; onProgressChanged checks the same condition.
		if (BaseZangiFragment.getBaseFragment() == null) {
			return
		}
		FileTransferProgress.addProgressModel(message!!.msgId, this)
		val progress = FileTransferProgress.getProgress(message!!.msgId)
		setMediaProgress(progress, message!!.msgId!!)
	}

	/**
	 * Unregisters by msgId, so a detached view stops receiving progress.
	 */
	fun removeProgressModel() {
		if (message == null) {
			return
		}
		FileTransferProgress.removeProgressModel(message!!.msgId)
	}

	/**
	 * Creates the loader once per view and gives it this listener through a WeakReference. Then it
	 * adds tile 0 for the message and one tile per id in messagesIdsList at slots 1..n, starting
	 * an asynchronous bitmap load for each. The tiles get their messages later, through
	 * bitmapResult.
	 */
	private fun createViews(adapterHelper: ConversationAdapterHelper, message: ZangiMessage, baseView: ConversationItemView) {
		if (loader == null) {
			loader = BitmapLoader()
			loader!!.listener = WeakReference<BitmapResultListener>(this)
		}
		adapterHelper.applyItemAlpha(message, baseView)
		itemsMap[0] = GroupMessageItem(context, 0)
		addView(itemsMap.get(0))
		loader!!.loadBitmap(message.id, firstIsHorizontal, 0, messagesCount, message, secondIsHorizontal)
		val messageIdsList = message.messagesIdsList
		val messageIdsListSize = messageIdsList?.size ?: 0
		if (!(messageIdsList != null && messageIdsList.isNotEmpty())) {
			return
		}
		for (i in 0 until messageIdsListSize) {
			itemsMap[i + 1] = GroupMessageItem(context, i + 1)
			addView(itemsMap[i + 1])
			loader!!.loadBitmap(messageIdsList[i], firstIsHorizontal, i + 1, messagesCount, message, secondIsHorizontal)
		}

	}

	override fun bitmapResult(bitmapLoaderResult: ImageLoadResult) {
		if (checkMsgId(bitmapLoaderResult?.message)) {
			itemsMap[bitmapLoaderResult?.index]?.updateGroupMessage(bitmapLoaderResult)
			// A slot learns its message only here, so the compression state is applied again.
			if (bitmapLoaderResult.index == 0) setCompressingState(message!!.msgId!!)
		} else {
			// the result belongs to another message, so drop its slot
			itemsMap.remove(bitmapLoaderResult?.index)
			// Shrinking the count changes the grid shape, so layout is requested again.
			messagesCount--
			requestLayout()
		}
	}

	/**
	 * Attaching re-registers progress and detaching unregisters it, so only rows on screen listen.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		addProgressModelIfNeeded()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		removeProgressModel()
	}

	/**
	 * Returns the animator view for a media db id, reusing the cached one when its dbId matches
	 * and otherwise building one from the tile with that dbId. When no tile matches, the
	 * previously cached view, possibly null, is returned.
	 */
	fun getCurrentAnimationView(dbId: Long): ImageAnimatorView? {
		if (currentAnimatorView != null && currentAnimatorView!!.dbId == dbId) {
			return currentAnimatorView
		}
		for (i in itemsMap.keys) {
			val item = itemsMap[i]
			if (item == null) {
				continue
			}
			if (item.dbId == dbId) {
				currentAnimatorView = ImageAnimatorView(itemsMap[i]?.bitmap, this, itemsMap[i]?.frame, dbId)
				break
			}
		}
		return currentAnimatorView
	}

	/**
	 * Finds the tile showing msgId and, while its status is transferCompress, shows the
	 * compression caption on it; for any other status it clears the caption. The date label is
	 * hidden only when the compressing tile is the bubble's main message, and any other status
	 * shows it again.
	 */
	fun setCompressingState(msgId: String) {
		val size = itemsMap.size
		for (i in 0 until size) {
			val item = itemsMap[i]
			if (item?.message == null) {
				continue
			}
			if (item.message?.msgId == msgId) {
				val transferStatus = item?.message?.transferStatus

				if (transferStatus == MessageTransferStatus.transferCompress) {
					if (this.message?.msgId == msgId) {
						messageDate.visibility = GONE
					}
					itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
				} else {
					itemsMap[i]!!.infoMediaText = ""
					messageDate.visibility = VISIBLE
				}
				break
			}
		}
	}

	/**
	 * Forwards progress to the tile whose message has msgId, restoring the compression caption
	 * while compressing. Tiles whose message has not loaded yet are skipped.
	 */
	fun setMediaProgress(progress: Double, msgId: String) {
		val size = itemsMap.keys.size
		for (i in 0 until size) {
			val item = itemsMap[i]
			if (item?.message == null) {
				continue
			}
			if (item.message?.msgId == msgId) {
				val transferStatus = item.message?.transferStatus
				if (transferStatus == MessageTransferStatus.transferCompress) {
					itemsMap[i]!!.infoMediaText = resources.getString(R.string.video_message_compression_status)
				}
				itemsMap[i]!!.setMediaProgress(itemsMap[i]!!.message!!, progress)
				break
			}
		}
	}

	/**
	 * Hides progress on the first matching tile only.
	 */
	fun hideMediaProgress(msgId: String) {
		val size = itemsMap.keys.size
		for (i in 0 until size) {
			val item = itemsMap[i]
			if (item?.message == null) {
				continue
			}
			if (item.message?.msgId == msgId) {
				itemsMap[i]!!.hideMediaProgress(itemsMap[i]!!.message!!, false)
				break
			}
		}
	}

	/**
	 * Shows the failed state on the tile with msgId; an empty or null id is ignored.
	 */
	fun failedMediaOnlyView(msgId: String?) {
		if (android.text.TextUtils.isEmpty(msgId)) {
			return
		}
		val size = itemsMap.keys.size
		for (i in 0 until size) {
			val item = itemsMap[i]
			if (item?.message == null) {
				continue
			}
			if (itemsMap[i]!!.message?.msgId == msgId) {
				itemsMap[i]!!.failedMedia(itemsMap[i]!!.message!!)
				break
			}
		}
	}

	/**
	 * Binds the view to a message each time the adapter reuses it. Old tiles are removed and
	 * pending loads cancelled before the orientations and messagesCount are set, because
	 * createViews and the measure code read them. Compression state, caption and progress follow
	 * once the tiles exist.
	 */
	fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, islastMessage: Boolean, baseView: ConversationItemView, searchKey: String?) {
		isChannelConversation = message.isChannel
		this.message = message
		this.baseView = WeakReference(baseView)
		isLastMessage = islastMessage
		this.position = position
		for (entity in itemsMap.entries) {
			this.removeView(entity.value)
		}
		itemsMap.clear()
		loader?.cancelTask()
		val aspectRatioList = message.aspectRatioList
		// secondIsHorizontal comes from the first grouped message's ratio and keeps its previous
		// value when the list is empty or null.
		if (aspectRatioList != null && aspectRatioList.isEmpty() == false) {
			secondIsHorizontal = isHorizontal(aspectRatioList[0])
		}
		firstIsHorizontal = isHorizontal(message.aspectRatio)
		messagesCount = message.groupMessagesCount + 1
		createViews(conversationAdapterHelper, message, baseView)
		setCompressingState(message.msgId!!)
		configureLinkInfo(message, conversationAdapterHelper, searchKey)
		addProgressModelIfNeeded()
	}

	/**
	 * Builds the caption from the message text: smileys converted and trimmed, search matches
	 * highlighted, web URLs linkified and email matches linked with a mailto: scheme. Empty or
	 * null text clears the caption, which removes it from measuring, layout, drawing and touch
	 * handling.
	 */
	private fun configureLinkInfo(m: ZangiMessage, adapterHelper: ConversationAdapterHelper, searchKey: String?) {
		val msg = m.msg
		if (msg == null || msg?.isEmpty() as Boolean) {
			linkDescriptionText = null
			return
		}
        val descriptionText: CharSequence?
        descriptionText = if (adapterHelper.convertSmiles(m.msgId!!, m.msg!!) != null) {
            adapterHelper.convertSmiles(m.msgId!!, m.msg!!)?.let { it.trim() }
		} else {
			""
        }
        val s = UiHelper.highlightText(descriptionText, searchKey)
        Linkify.addLinks(s, Linkify.WEB_URLS)
        adapterHelper.getPhonePattern()
		if (adapterHelper.getEmailPattern() != null) {
			Linkify.addLinks(s, adapterHelper.getEmailPattern()!!, "mailto:")
		}
        linkDescriptionText = s

	}

	/**
	 * descriptionLeft and descriptionTop are relative to this view, so the parent offset is added,
	 * and the canvas is translated so the layout draws from its own origin.
	 */
	override fun drawText(canvas: Canvas?) {
		if (canvas == null) return
		val top = descriptionTop + parentTop
		val left = descriptionLeft + parentLeft
		if (!TextUtils.isEmpty(linkDescriptionText)) {
			canvas.save()
			canvas.translate(left, top)
			descriptionLayout?.draw(canvas)
			canvas.restore()
		}
	}

	/**
	 * Sizes the bubble. A single tile gets the full horizontal or vertical size through exact
	 * specs, while several tiles are summed row by row in measureViews and take the full
	 * horizontal width. A caption adds 10dp plus its height and paddings, and the date then loses
	 * its background. Without a caption the date is measured with background padding so it can sit
	 * over the image.
	 */
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		if (message != null) {
			// Outgoing messages keep 3dp before the time for its drawable and 7dp on the right;
			// incoming ones keep none and 9dp.
			if (!message!!.isIncoming) {
				timeRightDrawableLeftPadding = dipToPxInt(3)
				timeRightPadding = dipToPxInt(7)
			} else {
				timeRightDrawableLeftPadding = 0
				timeRightPadding = dipToPxInt(9)
			}
		}
		// The height starts as the outer padding, and the branches below add image heights to it.
		baseItemHeight = imagesPadding * 2
		if (horizontalImageWidth == 0) {
			horizontalImageWidth = (ZangiEngine.getInstance().configurationService.screenWidth).coerceAtMost(ZangiEngine.getInstance().configurationService.colorDepth) * 75 / 100
		}
		if (itemsMap.size > 0) {
			if (itemsMap.size == 1) {
				if (firstIsHorizontal) {
					baseItemHeight = horizontalImageHeight
					baseItemWidth = horizontalImageWidth
				} else {
					baseItemHeight = verticalImageHeight
					baseItemWidth = verticalImageWidth
				}
				itemsMap[0]!!.measure(MeasureSpec.makeMeasureSpec(baseItemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(baseItemHeight, MeasureSpec.EXACTLY))
				baseItemWidth += imagesPadding * 2
				baseItemHeight += imagesPadding * 2
			} else {
				measureViews()
				// measureViews has already added the row heights; the width adds padding on both
				// sides.
				baseItemWidth = horizontalImageWidth + imagesPadding * 2
			}
		}
		val widthPaint = messageDate.textWidthPaint + timeRightDrawableLeftPadding + dipToPxInt(2)
		messageDate.measure(MeasureSpec.makeMeasureSpec(widthPaint, MeasureSpec.AT_MOST) + chanelStatusMargin, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
		if (!TextUtils.isEmpty(linkDescriptionText)) {
			baseItemHeight += dipToPxInt(10)
			if (message != null && message!!.isIncoming) {
				// The caption wraps to the bubble width minus its side paddings and uses the
				// incoming or outgoing paint.
				descriptionLayout = TextLayoutHelper.createBidiLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding, linkDescriptionText!!, descriptionPaint)
			} else {
                descriptionLayout = TextLayoutHelper.createBidiLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding, linkDescriptionText!!, descriptionPaintOutGoing)
			}
			baseItemHeight += if (messageDate.measuredWidth + (descriptionLayout?.width ?: 0) + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
				descriptionTopPadding + (descriptionLayout?.height ?: 0) + descriptionBottomPadding
			} else {
				descriptionTopPadding + (descriptionLayout?.height ?: 0) + descriptionBottomPadding
			}
			messageDate.setCanShowBackground(false)

			messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dipToPxInt(2), MeasureSpec.AT_MOST) + chanelStatusMargin, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
		} else {
			messageDate.setCanShowBackground(true)
			messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding, MeasureSpec.AT_MOST) + chanelStatusMargin, MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint + dateBackgroundTopBottomPadding * 2, MeasureSpec.EXACTLY))
		}
		itemView?.measure(baseItemWidth, baseItemHeight)
		this.setMeasuredDimension(baseItemWidth, baseItemHeight)
	}

	/**
	 * Tiles from slot 2 on are squares. Height is added once per row of two squares: at even slots
	 * when the first tile is horizontal, at odd slots otherwise. Each row adds one square side
	 * plus the gap, less 1px of overlap. With 4 tiles and a horizontal first tile, slot 0 adds the
	 * first row and slot 2 adds the second.
	 */
	private fun measureRemainedMessageItem(item: GroupMessageItem?, i: Int) {
		if (firstIsHorizontal && i % 2 == 0 || !firstIsHorizontal && i % 2 != 0) {
			baseItemHeight += bitmapMinWidthHeight + imagesPadding - 1
		}
		item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
	}

	/**
	 * The first tile adds the first row's height. With two tiles, two horizontal ones stack as
	 * wide strips, two vertical ones stand side by side at full vertical height, and a mixed pair
	 * becomes two squares. With more tiles, an odd count gives a full-size first tile and an even
	 * count a square, so later squares fill rows of two.
	 */
	private fun measureFirstMessageItem(item: GroupMessageItem?) {
		if (messagesCount == 2) {
			if (firstIsHorizontal && secondIsHorizontal) {
				baseItemHeight += verticalImageHeight
				item?.measure(horizontalImageWidth, bitmapMinWidthHeight)
			} else if (!firstIsHorizontal && !secondIsHorizontal) {
				baseItemHeight += verticalImageHeight
				item?.measure(bitmapMinWidthHeight, verticalImageHeight)
			} else {
				baseItemHeight += bitmapMinWidthHeight
				item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
			}
		} else {
			if (firstIsHorizontal) {
				if (messagesCount % 2 == 0) {
					baseItemHeight += bitmapMinWidthHeight
					item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
				} else {
					baseItemHeight += horizontalImageHeight
					item?.measure(horizontalImageWidth, horizontalImageHeight)
				}
			} else {
				if (messagesCount % 2 == 0) {
					baseItemHeight += bitmapMinWidthHeight
					item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
				} else {
					baseItemHeight += verticalImageHeight
					item?.measure(bitmapMinWidthHeight, verticalImageHeight)
				}
			}
		}
	}

	/**
	 * Sizes mirror measureFirstMessageItem. No height is added, because the first tile's row
	 * already counts it.
	 */
	private fun measureSecondMessageItem(item: GroupMessageItem?) {
		if (messagesCount == 2) {
			if (firstIsHorizontal && secondIsHorizontal) {
				item?.measure(horizontalImageWidth, verticalImageHeight / 2 - imagesPadding)
			} else if (!firstIsHorizontal && !secondIsHorizontal) {
				item?.measure(bitmapMinWidthHeight, verticalImageHeight)
			} else {
				item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
			}
		} else {
			item?.measure(bitmapMinWidthHeight, bitmapMinWidthHeight)
		}
	}

	/**
	 * Only the first nine slots are measured.
	 */
	private fun measureViews() {
		val size = itemsMap.keys.size
		for (i in 0 until size) {
			if (i < 9) {
				val item = itemsMap[i]
				when (i) {
					0 -> measureFirstMessageItem(item)
					1 -> measureSecondMessageItem(item)
					else -> measureRemainedMessageItem(item, i)
				}
			}
		}
	}

	/**
	 * Places a square after the previous one. If the previous square sat at the left edge, this
	 * one goes right on the same row, at left = 2*imagesPadding + side - 1; otherwise it starts a
	 * new row below. With a vertical first tile and an odd count, slot 2 goes right under slot 1,
	 * beside the tall first tile; with an even count it starts a new row at the left.
	 */
	private fun layoutRemainedMessageItem(i: Int) {
		if (firstIsHorizontal) {
			if (previousImageLeft == imagesPadding) {
				imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
				imageRect.top = previousImageTop
			} else {
				imageRect.left = imagesPadding
				imageRect.top += imagesPadding + bitmapMinWidthHeight - 1
			}
			imageRect.right = imageRect.left + bitmapMinWidthHeight
			imageRect.bottom = imageRect.top + bitmapMinWidthHeight
			previousImageLeft = imageRect.left
			previousImageTop = imageRect.top
		} else {
			if (i == 2) {
				if (messagesCount % 2 != 0) {
					imageRect.left = bitmapMinWidthHeight + imagesPadding * 2 - 1
					imageRect.top = previousImageTop + bitmapMinWidthHeight + imagesPadding - 1
				} else {
					imageRect.left = imagesPadding
					imageRect.top = previousImageTop + bitmapMinWidthHeight + imageRect.left - 1
				}
			} else {
				if (previousImageLeft == imagesPadding) {
					imageRect.left = imagesPadding * 2 + bitmapMinWidthHeight - 1
					imageRect.top = previousImageTop
				} else {
					imageRect.left = imagesPadding
					imageRect.top += imagesPadding + bitmapMinWidthHeight - 1
				}
			}
			imageRect.right = imageRect.left + bitmapMinWidthHeight
			imageRect.bottom = imageRect.top + bitmapMinWidthHeight
			previousImageLeft = imageRect.left
			previousImageTop = imageRect.top
		}
	}

	/**
	 * Places the second tile for each case sized in measureSecondMessageItem. Two horizontal tiles
	 * put it under the first strip, and a horizontal first tile with an odd count puts it at the
	 * left below the big tile. Otherwise it goes right of the first tile at left = side +
	 * 2*imagesPadding - 1, and the mixed two-tile case leaves out that 1px overlap.
	 */
	private fun layoutSecondMessageItem() {
		if (messagesCount == 2) {
			if (firstIsHorizontal && secondIsHorizontal) {
				imageRect.left = imagesPadding
				imageRect.top = bitmapMinWidthHeight + imagesPadding * 2 - 1
				imageRect.right = imageRect.left + horizontalImageWidth
				imageRect.bottom = imageRect.top + bitmapMinWidthHeight
			} else if (!firstIsHorizontal && !secondIsHorizontal) {
				imageRect.left = bitmapMinWidthHeight + imagesPadding * 2 - 1
				imageRect.top = imagesPadding
				imageRect.right = imageRect.left + bitmapMinWidthHeight
				imageRect.bottom = imageRect.top + verticalImageHeight
			} else {
				imageRect.left = bitmapMinWidthHeight + imagesPadding * 2
				imageRect.top = imagesPadding
				imageRect.right = imageRect.left + bitmapMinWidthHeight
				imageRect.bottom = imageRect.top + bitmapMinWidthHeight
			}
		} else {
			if (firstIsHorizontal) {
				if (messagesCount % 2 != 0) {
					imageRect.left = imagesPadding
					imageRect.top = horizontalImageHeight + imagesPadding * 2 - 1
					imageRect.right = imageRect.left + bitmapMinWidthHeight
					imageRect.bottom = imageRect.top + bitmapMinWidthHeight
				} else {
					imageRect.left = bitmapMinWidthHeight + imagesPadding * 2 - 1
					imageRect.top = imagesPadding
					imageRect.right = imageRect.left + bitmapMinWidthHeight
					imageRect.bottom = imageRect.top + bitmapMinWidthHeight
				}
			} else {
				imageRect.left = bitmapMinWidthHeight + imagesPadding * 2 - 1
				imageRect.top = imagesPadding
				imageRect.right = imageRect.left + bitmapMinWidthHeight
				imageRect.bottom = imageRect.top + bitmapMinWidthHeight
			}
		}
		previousImageLeft = imageRect.left
		previousImageTop = imageRect.top
	}

	/**
	 * The first tile is anchored at the padding, and only its size varies, matching
	 * measureFirstMessageItem.
	 */
	private fun layoutFirstMessageItem() {
		imageRect.left = imagesPadding
		imageRect.top = imagesPadding
		if (messagesCount == 2) {
			if (firstIsHorizontal && secondIsHorizontal) {
				imageRect.right = horizontalImageWidth + imagesPadding
				imageRect.bottom = bitmapMinWidthHeight + imagesPadding
			} else if (!firstIsHorizontal && !secondIsHorizontal) {
				imageRect.right = bitmapMinWidthHeight + imagesPadding
				imageRect.bottom = verticalImageHeight + imagesPadding
			} else {
				imageRect.right = bitmapMinWidthHeight + imagesPadding
				imageRect.bottom = bitmapMinWidthHeight + imagesPadding
			}
		} else {
			if (firstIsHorizontal) {
				if (messagesCount % 2 != 0) {
					imageRect.right = horizontalImageWidth + imagesPadding
					imageRect.bottom = horizontalImageHeight + imagesPadding
				} else {
					imageRect.right = bitmapMinWidthHeight + imagesPadding
					imageRect.bottom = bitmapMinWidthHeight + imagesPadding
				}
			} else {
				if (messagesCount % 2 != 0) {
					imageRect.right = bitmapMinWidthHeight + imagesPadding
					imageRect.bottom = verticalImageHeight + imagesPadding
				} else {
					imageRect.right = bitmapMinWidthHeight + imagesPadding
					imageRect.bottom = bitmapMinWidthHeight + imagesPadding
				}
			}
		}
	}

	/**
	 * Lays tiles out in slot order, so slots 0 and 1 set imageRect and previousImageLeft/Top
	 * before the later squares read them. itemView is left holding the last tile placed.
	 */
	private fun layoutViews() {
		for (i in itemsMap.keys) {
			itemView = itemsMap[i]!!
			if (itemsMap.size == 1) {
				imageRect.left = imagesPadding
				imageRect.top = imagesPadding
				if (firstIsHorizontal) {
					imageRect.right = horizontalImageWidth + imagesPadding
					imageRect.bottom = horizontalImageHeight + imagesPadding
				} else {
					imageRect.right = verticalImageWidth + imagesPadding
					imageRect.bottom = verticalImageHeight + imagesPadding
				}
			} else {
				when (i) {
					0 -> layoutFirstMessageItem()
					1 -> layoutSecondMessageItem()
					else -> layoutRemainedMessageItem(i)
				}
			}
			itemView!!.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom)
		}
	}

	/**
	 * Routes touches. Except for cancels and releases in selection mode, a touch inside the
	 * caption goes to the base link handling. Down and move events are accepted so the release
	 * arrives. A release held past the long-press timeout calls the long-click delegate, and
	 * otherwise the tile under the finger gets itemClick.
	 */
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		if (event == null) {
			return true
		}

		if (event.action != MotionEvent.ACTION_CANCEL && !(event.action == MotionEvent.ACTION_UP && baseView!!.get()!!.isInSelectedMode)) {
			if (!TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
				val left = (descriptionLeft + parentLeft).toInt()
				val top = (descriptionTop + parentTop).toInt()
				val right = left + baseItemWidth
				val bottom = top + descriptionLayout!!.height
				// bounds is in parent coordinates for the hit test, while the descRect passed on
				// is relative to this view.
				bounds.set(left, top, right, bottom)

				if (bounds.contains(event.x.toInt(), event.y.toInt())) {
					descRect = Rect(descriptionLeft.toInt(), descriptionTop.toInt(), (descriptionLeft + baseItemWidth).toInt(), (descriptionTop + (descriptionLayout?.height ?: 0)).toInt())
					return super.onTouchEvent(event, position, descRect, descriptionLayout, linkDescriptionText)
				}
			}

			if (event.action != MotionEvent.ACTION_CANCEL && event.action != MotionEvent.ACTION_UP) {
				return true
			}
			if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
				delegate?.itemsOnLongClickFunctionality(position, baseView?.get()!!)
				return true
			}
			// With tiles present, a tap outside every tile frame is not consumed.
			if (itemsMap.size > 0) {
				val size = itemsMap.size
				for (i in 0 until size) {
					if (itemsMap[i]?.frame?.contains(event.x.toInt(), event.y.toInt()) == true) {
						itemClick(event, itemsMap[i]!!)
						return true
					}
				}
				return false
			}
			return super.onTouchEvent(event)
		}

		// cancelled touches and taps in selection mode act as a click on the whole item
		if (event.eventTime - event.downTime > if (event.action == MotionEvent.ACTION_CANCEL) 100 else 50) {
			delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
			return true
		}
		return false
	}

	/**
	 * Stores the parent offset for drawText and touch handling, then lays out the tiles. The
	 * caption goes above the date at the bottom of the bubble: top = baseItemHeight - bottom
	 * padding - caption height - date height.
	 */
	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		parentTop = top
		parentLeft = left
		layoutViews()

		if (!TextUtils.isEmpty(linkDescriptionText) && descriptionLayout != null) {
			descriptionLeft = descriptionLeftPadding.toFloat()
			descriptionTop = (baseItemHeight - descriptionBottomPadding - descriptionLayout!!.height - messageDate.measuredHeight).toFloat()
		}

		// With a background the date floats 5dp inside the bottom-right corner over the image;
		// without one it uses the time paddings under the caption.
		if (messageDate.canShowBackground) {
			val y = measuredHeight - messageDate.measuredHeight - dipToPxInt(5)
			val x = measuredWidth - messageDate.measuredWidth - dipToPxInt(5)
			messageDate.layout(x, y, x + messageDate.measuredWidth, y + messageDate.measuredHeight)
		} else {
			val y = measuredHeight - messageDate.measuredHeight - timeBottomPadding
			val x = measuredWidth - messageDate.measuredWidth - timeRightPadding
			messageDate.layout(x, y, x + messageDate.measuredWidth, y + messageDate.measuredHeight)
		}
		// Keeps the date drawn above the tiles.
		messageDate.bringToFront()
	}

	/**
	 * Pixel paddings, converted from dp once and shared by all instances.
	 */
	companion object {
		private val descriptionLeftPadding = dipToPxInt(11)
		private val descriptionTopPadding = dipToPxInt(6)
		private val descriptionRightPadding = dipToPxInt(11)
		private var descriptionBottomPadding = dipToPxInt(4)

		private val imagesPadding = dipToPxInt(2)
	}
}
