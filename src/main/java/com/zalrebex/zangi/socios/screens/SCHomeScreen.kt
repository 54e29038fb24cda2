/*
 * Builds a screen with a heading label, a horizontally scrolling row of cards and a second label,
 * and positions them by hand. The three children are created and added in init. onMeasure sizes
 * them, and onLayout places them top to bottom, with each frame computed from the bottom edge of
 * the child above. The screen is also the collection's item provider: the collection calls getView
 * to create each card and onConfigureProperties to fill it from the list entry at that position.
 * Because each frame reads a neighbour's edge, the order of the layout calls matters.
 */
package com.zalrebex.zangi.socios.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.components.ZCardItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZItemViewProvider
import com.zalrebex.zangi.socios.components.ZItemViewType
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen

@SuppressLint("ViewConstructor")
class SCHomeScreen(context: Context) : SCAppBaseScreen(context), ZItemViewProvider {

    private lateinit var newMembersLabel: ZLabel
    private lateinit var collectionView:ZCollectionView<HomeCardItem>
    private lateinit var basedYourInterestLabel: ZLabel

    /**
     * Backs the card row: it is handed to ZCollectionView at construction and read by position
     * when binding. Any position passed to onConfigureProperties must therefore be below its size
     * (30 entries here), or list[position] throws.
     */
    private val list = listOf<HomeCardItem>(
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
        HomeCardItem("ggsgfsd", R.drawable.sc_default_button_drawable, ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW),
    )

    /**
     * The lateinit fields are assigned here, and measure and layout read them, so reading one
     * before this block runs throws. Creation order is also the order in which the children are
     * added.
     */
    init {
        createNewMembersLabel()
        createCollectionView()
        createBasedYourInterestLabel()
    }

    private fun createBasedYourInterestLabel() {
        basedYourInterestLabel = ZLabel(context)
        basedYourInterestLabel.id = R.id.sc_based_your_interest_id
        val text = resources.getString(R.string.sc_based_in_your_interests_text)
        basedYourInterestLabel.text = text
        basedYourInterestLabel.textSize = 16f.dipToPx()
        // A null from getFont makes the !! throw during construction, so the screen cannot be
        // built without this font.
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_extra_bold)!!
        basedYourInterestLabel.setTextStyle(typeface)
        addView(basedYourInterestLabel)
    }

    /**
     * Registers this screen as the item provider and lays items out horizontally, left to right
     * (reverseLayout is false).
     */
    private fun createCollectionView() {
        collectionView = ZCollectionView(context,list)
        collectionView.setDelegate(this)
        collectionView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addView(collectionView)
    }


    /**
     * Uses the same styling steps as the lower label; it is created first, so it is the first
     * child added.
     */
    private fun createNewMembersLabel() {
        newMembersLabel = ZLabel(context)
        newMembersLabel.id = R.id.sc_new_members_id
        val text = resources.getString(R.string.sc_new_members_text)
        newMembersLabel.text = text
        newMembersLabel.textSize = 16f.dipToPx()
        val typeface = ResourcesCompat.getFont(context, R.font.sc_muli_extra_bold)!!
        newMembersLabel.setTextStyle(typeface)
        addView(newMembersLabel)
    }

    /**
     * Places the lower label 20 dp below the collection's bottom, so the collection must already
     * be laid out in this pass. Width and height are the label's current size.
     */
    private fun getBasedYourInterestsLabelFrame(): Rect {
        val frame = Rect()
        frame.left = 16.dipToPxInt()
        frame.top = collectionView.bottom + 20.dipToPxInt()
        frame.right = frame.left + basedYourInterestLabel.width
        frame.bottom = frame.top + basedYourInterestLabel.height
        return frame
    }

    /**
     * Spans the screen width minus a 16 dp margin on each side and starts exactly at the heading's
     * bottom, with no gap. For example, if 16.dipToPxInt() gives 32 on a 1080-pixel-wide screen,
     * the frame runs from 32 to 1048.
     */
    private fun getCollectionViewFrame(): Rect {
        val frame = Rect()
        frame.left = 16.dipToPxInt()
        frame.top = newMembersLabel.bottom
        frame.right = width - 16.dipToPxInt()
        frame.bottom = frame.top + collectionView.height
        return frame
    }

    /**
     * Anchors the heading 24 dp below the top of bgFrame, which comes from the base screen; the
     * sum is truncated with toInt().
     */
    private fun getNewMembersLabelFrame(): Rect {
        val frame = Rect()
        frame.left = 16.dipToPxInt()
        frame.top = (bgFrame.top + 24.dipToPxInt()).toInt()
        frame.right = frame.left + newMembersLabel.width
        frame.bottom = frame.top + newMembersLabel.height
        return frame
    }

    /**
     * viewType is not consulted: every item gets a ZCardItemView 100 dp wide whose height fills
     * the row, which is measured at 176 dp.
     */
    override fun getView(viewType: Int): View? {
        val view = ZCardItemView(context)
        view.layoutParams = FrameLayout.LayoutParams(100.dipToPxInt(), FrameLayout.LayoutParams.MATCH_PARENT)
        return view
    }

    /**
     * Views of any other type are left untouched. Only the name comes from the list entry; the
     * description text, icon and final flag are the same for every card.
     */
    override fun onConfigureProperties(itemView: View, position: Int) {
        if (itemView is ZCardItemView){
            itemView.configure(list[position].name, "description", R.drawable.sc_ic_information_circle_black, false)
        }
    }

    /**
     * super.onLayout runs first. The three frames are then computed and applied one at a time,
     * because each getter reads an edge of the child placed just before it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val newMembersLabelFrame = getNewMembersLabelFrame()
        this.newMembersLabel.layout(newMembersLabelFrame)

        val collectionViewFrame = getCollectionViewFrame()
        this.collectionView.layout(collectionViewFrame)

        val basedYourInterestsLabelFrame = getBasedYourInterestsLabelFrame()
        this.basedYourInterestLabel.layout(basedYourInterestsLabelFrame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        newMembersLabel.measure(115.dipToPxInt(), 20.dipToPxInt())
        // The collection takes the parent's width spec unchanged and an exact 176 dp height; the
        // cards' MATCH_PARENT height resolves against this.
        collectionView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(176.dipToPxInt(), View.MeasureSpec.EXACTLY))
        basedYourInterestLabel.measure(170.dipToPxInt(), 20.dipToPxInt())
        // The reported size comes only from the incoming specs via resolveDefaultSize, not from
        // the children's measured sizes.
        setMeasuredDimension(resolveDefaultSize(widthMeasureSpec),resolveDefaultSize(heightMeasureSpec))
    }
}
