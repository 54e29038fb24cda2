/*
 * Draws a bar of three centred tab icons (smiles, gifs, stickers) plus delete and search icons at
 * the edges, and turns touches on them into tab changes. onLayout works out one rectangle per icon
 * from the view's size. onDraw picks the selected or unselected drawable for each icon from
 * bottomBarState and paints it into its rectangle. onTouchEvent hit-tests those same rectangles,
 * updates the state, tells the delegate and calls invalidate(). The drawables and the divider
 * paint live in the companion object, so every bar shares them.
 */
package com.zalrebex.zangi.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache

class BottomBar(context: Context) : ViewGroup(context) {

    /**
     * Told about tab changes and delete presses; when null, touches still change the state but
     * nobody is notified.
     */
    var bottomBarDelegate: BottomBarDelegate? = null

    /**
     * Setting this from outside does not call invalidate(), so the icons keep their old look until
     * the next redraw.
     */
    var bottomBarState = BottomBarState.SMILE
    /**
     * Set only in onDraw and true only for SMILE; it starts false, so delete and search touches
     * are ignored until the first draw.
     */
    private var showDeleteAndSearchButton = false
    /**
     * Width from the last onLayout, used as the divider length; it stays 0 before layout.
     */
    private var viewWidth = 0

    enum class BottomBarState {
        SMILE, GIF, STICKER, SEARCHEMOJI
    }

    /**
     * Empty until onLayout fills them, so contains() misses every touch before layout.
     */
    private val smilesDrawableFrame = Rect()
    private val searchDrawableFrame = Rect()
    private val gifsDrawableFrame = Rect()
    private val stickerDrawableFrame = Rect()
    private val deleteDrawableFrame = Rect()

    companion object {
        // Currently shown drawables, shared by all bars
        private var gifsDrawable: Drawable? = null
        private var smilesDrawable: Drawable? = null
        private var stickerDrawable: Drawable? = null
        private var searchDrawable: Drawable? = null

        // These are read once when the companion initialises; because the same Drawable objects
        // are shared, onDraw sets their bounds again before every draw call.
        private val unselectedSmilesDrawable = DrawableCache.unselectedSmilesDrawable
        private val selectedSmilesDrawable = DrawableCache.selectedSmilesDrawable
        private val unselectedGifsDrawable = DrawableCache.unselectedGifsDrawable
        private val selectedGifsDrawable = DrawableCache.selectedGifsDrawable
        private val unselectedStickerDrawable = DrawableCache.unselectedStickerDrawable
        private val selectedStickerDrawable = DrawableCache.selectedStickerDrawable
        private val unselectedSearchDrawable = DrawableCache.unselectedSearchDrawable
        private val selectedSearchDrawable = DrawableCache.selectedSearchDrawable
        private val deleteDrawable = DrawableCache.deleteDrawable

        // Pixel sizes computed once; the gap between neighbouring tab icons is drawablePadding.
        private val drawablesSize = dipToPxInt(32)
        private val drawablePadding = dipToPxInt(12)
        // Shared paint whose colour and stroke width are set again by the init of every bar.
        private var linePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    }

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        setWillNotDraw(false)
        linePaint.color = ContextCompat.getColor(MainApplication.getInstance(), R.color.conversationview_unread_message_divider_line_color)
        linePaint.strokeWidth = 0.4f
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }

        // A hairline along the top edge of the bar.
        canvas.drawLine(0f, 0f, viewWidth.toFloat(), 0.4f, linePaint)

        when (bottomBarState) {
            BottomBarState.SMILE -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = selectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = true
            }
            BottomBarState.GIF -> {
                gifsDrawable = selectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.STICKER -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = selectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.SEARCHEMOJI -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = selectedSearchDrawable
                showDeleteAndSearchButton = false
            }
        }

        // The gifs icon is skipped when the flag is off, and onTouchEvent checks the same flag.
        if (AppConstants.isGifsEnabled) {
            gifsDrawable?.bounds = gifsDrawableFrame
            gifsDrawable?.draw(canvas)
        }

        smilesDrawable?.bounds = smilesDrawableFrame
        smilesDrawable?.draw(canvas)

        stickerDrawable?.bounds = stickerDrawableFrame
        stickerDrawable?.draw(canvas)

        // Delete and search only appear on the smiles tab.
        if (showDeleteAndSearchButton) {
            deleteDrawable.bounds = deleteDrawableFrame
            deleteDrawable.draw(canvas)
            searchDrawable?.bounds = searchDrawableFrame
            searchDrawable?.draw(canvas)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentW = r - l
        // Example: width 1080, drawablesSize 96 and drawablePadding 36 give gifs 492..588, smiles
        // 360..456, stickers 624..720, delete 936..1032 and search 48..144.
        val gifsLeft = parentW / 2
        viewWidth = parentW

        //FOR GIFS
        gifsDrawableFrame.left = gifsLeft - drawablesSize / 2
        // Uses the bar's own height; a height of 150 gives a top of (150 - 96) / 2 = 27.
        gifsDrawableFrame.top = (b - t - drawablesSize) / 2
        gifsDrawableFrame.right = gifsDrawableFrame.left + drawablesSize
        gifsDrawableFrame.bottom = gifsDrawableFrame.top + drawablesSize

        //FOR SMILES
        smilesDrawableFrame.left = gifsDrawableFrame.left - drawablesSize - drawablePadding
        smilesDrawableFrame.top = gifsDrawableFrame.top
        smilesDrawableFrame.right = smilesDrawableFrame.left + drawablesSize
        smilesDrawableFrame.bottom = gifsDrawableFrame.bottom

        //FOR STICKERS
        stickerDrawableFrame.left = gifsDrawableFrame.right + drawablePadding
        stickerDrawableFrame.top = gifsDrawableFrame.top
        stickerDrawableFrame.right = stickerDrawableFrame.left + drawablesSize
        stickerDrawableFrame.bottom = gifsDrawableFrame.bottom

        //FOR DELETE
        deleteDrawableFrame.left = parentW - drawablesSize - drawablesSize / 2
        deleteDrawableFrame.top = gifsDrawableFrame.top
        deleteDrawableFrame.right = deleteDrawableFrame.left + drawablesSize
        deleteDrawableFrame.bottom = gifsDrawableFrame.bottom

        //FOR SEARCH
        searchDrawableFrame.left = drawablesSize / 2
        searchDrawableFrame.top = gifsDrawableFrame.top
        searchDrawableFrame.right = searchDrawableFrame.left + drawablesSize
        searchDrawableFrame.bottom = gifsDrawableFrame.bottom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        // Each check runs for every action (down, move, up), so one tap can call stateClick more
        // than once, and a drag across the icons switches tabs as it goes.
        if (AppConstants.isGifsEnabled && gifsDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.GIF
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (smilesDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.SMILE
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (stickerDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.STICKER
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        // Limited to ACTION_DOWN so that each press calls deleteClick only once.
        if (event.action == MotionEvent.ACTION_DOWN && showDeleteAndSearchButton && deleteDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarDelegate?.deleteClick()
        }

        // Uses the visibility from the last draw, so search reacts only while the smiles tab is
        // showing.
        if (showDeleteAndSearchButton && searchDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
            bottomBarState = BottomBarState.SEARCHEMOJI
            invalidate()
            bottomBarDelegate?.stateClick()
        }

        // Always consumes the event, so the move and up events of the gesture keep arriving here.
        return true
    }

    /**
     * stateClick gets no argument, so implementers read bottomBarState to learn which tab was
     * chosen.
     */
    interface BottomBarDelegate {
        fun stateClick()
        fun deleteClick()
    }
}
