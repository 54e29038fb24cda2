/*
 * Builds the hobbies step of the registration flow: a title label above a three-column grid of
 * seven hobby cards, plus the inherited skip button. The grid's ZCollectionView calls back into
 * this class through ZItemViewProvider. getView creates a view for each type, and
 * onConfigureProperties binds it from list by position. Clicking a card stores that card's
 * horizontal center in posX, then swaps the item for a ZOther-type entry, and
 * onConfigureProperties passes posX to it when binding. onMeasure and onLayout size and place the
 * label and grid by hand inside the base layout.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.socios.components.ValueListener
import com.zalrebex.zangi.socios.components.ZCardItemView
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZImageItemView
import com.zalrebex.zangi.socios.components.ZItemViewProvider
import com.zalrebex.zangi.socios.components.ZItemViewType
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.components.ZOtherView
import com.zalrebex.zangi.socios.layouts.SCRegistrationBaseLayout

class SCHobbiesScreen(context: Context) : SCRegistrationBaseLayout(context), ZItemViewProvider {
    private lateinit var collectionView: ZCollectionView<HomeCardItem>
    /**
     * Pixel x of the last clicked card's center, relative to the recycler; read whenever a
     * ZOtherView is bound.
     */
    private var posX : Int = 0
    private lateinit var titleLabel: ZLabel
    private var position: Int = -1
    /**
     * Card data in display order. The span lookup and onConfigureProperties both index it by
     * adapter position, so it has to match the collection's items.
     */
    val list: MutableList<HomeCardItem> = arrayListOf(
        HomeCardItem(resources.getString(R.string.sc_going_out_hobbies_text), R.drawable.sc_ic_going_out_green),
        HomeCardItem(resources.getString(R.string.sc_shopping_hobbies_text), R.drawable.sc_ic_shopping_green),
        HomeCardItem(resources.getString(R.string.sc_traveling_hobbies_text), R.drawable.sc_ic_traveling_green),
        HomeCardItem(resources.getString(R.string.sc_relaxing_hobbies_text), R.drawable.sc_ic_relaxing_green),
        HomeCardItem(resources.getString(R.string.sc_sport_hobbies_text), R.drawable.sc_ic_sport_green),
        HomeCardItem(resources.getString(R.string.sc_education_hobbies_text), R.drawable.sc_ic_education_green),
        HomeCardItem(resources.getString(R.string.sc_other_hobbies_text), R.drawable.sc_ic_other_green)
    )

    /**
     * Every lateinit view is created here, so onMeasure and onLayout can rely on it existing.
     */
    init {
        id = R.id.sc_hobbies_screen_id
        createTitleLabel()
        createCollectionView()
        initNextBtn()
        initSkipBtn()
    }

    private fun createCollectionView() {
        collectionView = ZCollectionView(this.context, list)
        collectionView.setDelegate(this)
        collectionView.setOnItemClickListener(object: ValueListener{
            // value is the clicked adapter position. That item's view must be laid out, because
            // findViewByPosition returns null otherwise and the !! throws. Example: left 40 and
            // width 120 give posX 40 + 120/2 = 100.
            override fun onValueChanged(value: Int) {
                // horizontal center of the clicked item
                posX = (collectionView.recyclerView?.layoutManager?.findViewByPosition(value)?.left)!! + ((collectionView.recyclerView?.layoutManager?.findViewByPosition(value)?.width)!!/2)
                // posX is set before this call, so when the replacement ZOther item is bound,
                // onConfigureProperties passes the center of the card just clicked.
                collectionView.adapter.updateItem(value, HomeCardItem("hl", R.drawable.default_contact_avatar, ZItemViewType.TYPE_OF_ZOTHER_VIEW))

                Toast.makeText(context, "clicked $value", Toast.LENGTH_SHORT).show()
            }

        })

        collectionView.id = R.id.sc_collection_view_id
        val layoutManager = GridLayoutManager(this.context, 3)
        // ZOther and ZImage items fill all 3 columns of a row; any other type takes one column, so
        // three such cards share a row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                val spanCount = when(list[position].type){
                    ZItemViewType.TYPE_OF_ZOTHER_VIEW -> 3
                    ZItemViewType.TYPE_OF_ZIMAGE_ITEM_VIEW -> 3
                    else -> 1
                }
                return spanCount
            }
        }
        collectionView.setLayoutManager(layoutManager)
        addView(collectionView)
    }

    private fun createTitleLabel() {
        titleLabel = ZLabel(this.context)
        titleLabel.id = R.id.sc_title_label_id
        titleLabel.setTextSize(dipToPx(28f))
        val typeface = ResourcesCompat.getFont(this.context, R.font.sc_muli_extra_bold)!!
        titleLabel.typeface = typeface
        val str = resources.getString(R.string.sc_hobbies_text)
        titleLabel.text = str
        titleLabel.setTextColor(ContextCompat.getColor(this.context, R.color.sc_title_text_white_color))
        addView(titleLabel)
    }

    fun configure(text: String, position: Int){

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The frames read bgFrame and nextBtn.top from the base layout, so they are computed after
        // super.onLayout has run.
        val titleLabelFrame = getTitleLabelFrame()
        titleLabel.layout(titleLabelFrame)

        val collectionViewFrame = getCollectionViewFrame()
        collectionView.layout(collectionViewFrame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The label is measured with fixed 150 by 50 dp values, and the grid with the parent's
        // width spec and a fixed 380 dp value.
        titleLabel.measure(dipToPxInt(150), dipToPxInt(50))

        collectionView.measure(widthMeasureSpec, dipToPxInt(380))

        setMeasuredDimension(resolveDefaultSize(widthMeasureSpec), resolveDefaultSize(heightMeasureSpec))
    }

    private fun getCollectionViewFrame(): Rect{
        val frame = Rect()
        frame.left = 0
        // The grid runs from 2 dp below the base background's top down to 20 dp above the next
        // button, starting at the left edge.
        frame.top = (bgFrame.top + dipToPxInt(2)).toInt()
        frame.right = frame.left + collectionView.width
        frame.bottom = nextBtn.top - dipToPxInt(20)
        return frame
    }

    private fun getTitleLabelFrame(): Rect{
        val frame = Rect()
        frame.left = dipToPxInt(36)
        // Puts the label's vertical center at 16% of the screen height: height 2000 and label
        // height 100 give top 320 - 50 = 270.
        frame.top = ((height * 0.16f) - 0.5f * titleLabel.height).toInt()
        frame.right = frame.left + titleLabel.width
        frame.bottom = frame.top + titleLabel.height
        return frame
    }

    private fun initNextBtn() {

    }

    private fun initSkipBtn() {
        // Only the inherited skip button is customised here, with its id, localized text and a 16
        // dp text size.
        skipBtn.id = R.id.sc_skin_btn_id
        val skipText = resources.getString(R.string.sc_skip_text)
        skipBtn.setText(skipText)
        skipBtn.setTextSize(dipToPx(16f))
    }

    /**
     * Maps the adapter's viewType, an ordinal of ZItemViewType, to a new view with a fixed row
     * height. An unmatched type yields a plain View with null layout params.
     */
    override fun getView(viewType: Int): View {
        var view = View(this.context)
        var params: ViewGroup.LayoutParams? = null
        if (viewType == ZItemViewType.TYPE_OF_ZIMAGE_ITEM_VIEW.ordinal) {
            view = ZImageItemView(this.context)
            // The icon gets 24 dp of extra padding on every side inside an item 90 dp tall.
            view.generalImage.setPadding(view.generalImage.paddingLeft + dipToPxInt(24), view.generalImage.paddingTop + dipToPxInt(24), view.generalImage.paddingRight + dipToPxInt(24), view.generalImage.paddingBottom + dipToPxInt(24))
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dipToPxInt(90))
            view.setPadding(dipToPxInt(15), view.top, dipToPxInt(15), view.bottom)
        }
        if (viewType == ZItemViewType.TYPE_OF_ZOTHER_VIEW.ordinal) {
            view = ZOtherView(this.context)
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(250))
        }
        if (viewType == ZItemViewType.TYPE_OF_ZCARD_ITEM_VIEW.ordinal) {
            view = ZCardItemView(this.context)
            params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(120))
        }
        view.layoutParams = params
        return view
    }

    /**
     * Binding follows the list item's type, and the is checks skip a view of any other class; card
     * items get no binding here.
     */
    override fun onConfigureProperties(itemView: View, position: Int) {
        when(list[position].type){
            ZItemViewType.TYPE_OF_ZIMAGE_ITEM_VIEW -> {
                if (itemView is ZImageItemView){
                    itemView.configure(list[position].name, list[position].imageRes, ResourcesCompat.getFont(this.context, R.font.sc_muli_regular)!!)
                }
            }
            ZItemViewType.TYPE_OF_ZOTHER_VIEW -> {
                if (itemView is ZOtherView){
                    itemView.configure(posX)

                }
            }
            else -> {}
        }

    }
}
