/*
 * Runs the introductory walkthrough: a three-page ViewPager of child fragments, a Lottie animation
 * whose progress follows the swipe, a page indicator and previous/next buttons. onCreateView
 * builds the views, plays a short intro animation, wires the adapter and the page-change listener,
 * and then swaps in a reflection-built scroller, so viewPager must be assigned before
 * setupViewPagerScroller runs. While a page is dragged, onPageScrolled feeds
 * updateAnimationProgress, and each newly selected page reconfigures the buttons. Pressing next on
 * the last page hands control to the RegistrationFlowCallbacks listener through
 * gettingStartedEnded.
 */
package com.zalrebex.zangi.screens.register

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.lerp
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ui.GettingStartedScreenUI
import com.zalrebex.zangi.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.zangi.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedThirdPageUI
import com.rd.PageIndicatorView
import java.lang.reflect.Field

class GettingStartedFragment : BaseZangiFragment(), View.OnClickListener {

    /**
     * Lottie progress values at page boundaries: entry i is where the animation rests on page i,
     * and entry i+1 is reached as the swipe toward the next page completes. The intro animator
     * ends at the first entry, 0.20, so the animation starts where page 0 expects it.
     */
    private val pageOffsets = floatArrayOf(
        0.20f,
        0.40f,
        0.60f,
        0.80f,
        1.00f
    )

    /**
     * Multiplier applied to the pager's scroll duration; larger values make scrolling slower.
     */
    private val scrollSpeedFactor = 1

    // Core views
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: GettingStartedPagerAdapter
    private lateinit var pageIndicator: PageIndicatorView
    private lateinit var previousButton: TextView
    private lateinit var nextButton: TextView
    private lateinit var lottieAnimationView: LottieAnimationView

    // Callbacks
    private var registrationCallbacks: RegistrationCallbacks? = null
    /**
     * Told when the user taps the start button on the last page; while null, that tap does
     * nothing.
     */
    private var gettingStartedListener: RegistrationFlowCallbacks? = null

    fun setRegistrationCallbacks(callbacks: RegistrationCallbacks?) {
        this.registrationCallbacks = callbacks
    }

    fun setGettingStartedListener(listener: RegistrationFlowCallbacks?) {
        this.gettingStartedListener = listener
    }

    /**
     * ViewPager reports position as the left-hand page and positionOffset in 0..1 toward the next
     * one; lerp blends the two matching pageOffsets entries, so swiping from page 1 to page 2
     * moves between 0.40 and 0.60.
     */
    private fun updateAnimationProgress(position: Int, positionOffset: Float) {
        val currentProgress = pageOffsets[position]
        val nextProgress = pageOffsets[position + 1]
        val scrollProgress = lerp(currentProgress, nextProgress, positionOffset)
        lottieAnimationView!!.progress = scrollProgress
    }

    /**
     * Update previous / next / start button visibility and labels.
     */
    private fun updateNavigationButtons(position: Int) {
        // Both buttons are made visible first, so that moving off page 0 brings the previous
        // button back.
        previousButton!!.visibility = View.VISIBLE
        nextButton!!.visibility = View.VISIBLE

        // Default cleanups
        nextButton!!.text = ""
        previousButton!!.text = ""

        // Hide the previous button on the first page
        if (position == 0) {
            previousButton!!.visibility = View.INVISIBLE
        }

        // Last page shows "Start" instead of arrow
        if (position == pagerAdapter!!.count - 1) {
            // Last page: drop the arrow drawable and show the bold start label, truncated with an
            // ellipsis if it does not fit.
            nextButton!!.ellipsize = TextUtils.TruncateAt.END
            nextButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            nextButton!!.text = getString(R.string.getting_starting_start_btn)
            nextButton!!.gravity = Gravity.CENTER_VERTICAL
            nextButton!!.typeface = Typeface.DEFAULT_BOLD
        } else {
            // Other pages restore the arrow drawable, undoing the last-page look when the user
            // swipes back.
            nextButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
            nextButton!!.text = ""
        }
    }

    /**
     * Replace the ViewPager's scroller with one whose scroll duration is scaled by scrollSpeedFactor.
     */
    private fun setupViewPagerScroller() {
        try {
            // mScroller and sInterpolator are private ViewPager internals reached by reflection;
            // if either is missing or inaccessible, the catch blocks leave the default scroller in
            // place.
            val scrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true

            val interpolatorField: Field = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            // Reuses ViewPager's own interpolator so only the duration changes; with
            // scrollSpeedFactor at 1 a 250 ms scroll stays 250 ms, while a factor of 3 would make
            // it 750 ms.
            val customScroller = object : Scroller(
                context,
                interpolatorField.get(null) as Interpolator
            ) {
                override fun startScroll(
                    startX: Int,
                    startY: Int,
                    dx: Int,
                    dy: Int,
                    duration: Int
                ) {
                    super.startScroll(
                        startX,
                        startY,
                        dx,
                        dy,
                        duration * scrollSpeedFactor
                    )
                }
            }

            // Installs the scroller on the viewPager instance assigned in onCreateView, which is
            // why this runs after that assignment.
            scrollerField.set(viewPager, customScroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    /**
     * Handles the previous and next buttons.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_button_id -> {
                val current: Int = viewPager!!.getCurrentItem()
                // On the last page the button acts as start and ends the walkthrough instead of
                // paging.
                if (current == pagerAdapter!!.count - 1) {
                    // Last page → "Start"
                    gettingStartedListener?.gettingStartedEnded()
                } else {
                    if (viewPager!!.currentItem < pagerAdapter!!.count) {
                        viewPager!!.currentItem = viewPager!!.currentItem + 1
                    }
                }
            }

            R.id.preview_button_id -> {
                if (viewPager!!.currentItem > 0) {
                    viewPager!!.currentItem = viewPager!!.currentItem - 1
                }
            }

            else -> {}
        }
    }

    /**
     * View creation.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = GettingStartedScreenUI(
            context!!,
            isTablet(context!!)
        )

        // Animation view
        lottieAnimationView = rootView.animationView!!
        // Its progress is driven only from code here, by the intro animator and by swipes.
        lottieAnimationView!!.setAnimation("new_getting_started.json")

        // Plays the first segment, 0 to 0.2 over one second, ending at page 0's pageOffsets value.
        val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                lottieAnimationView!!.progress = animation.animatedValue as Float
            }
        })
        animator.start()

        // ViewPager + adapter
        pagerAdapter = GettingStartedPagerAdapter(childFragmentManager)
        viewPager = rootView.viewPager!!
        viewPager!!.setAdapter(pagerAdapter)
        // A limit of 3 with three pages keeps every page fragment alive, so swiping back and forth
        // does not rebuild them.
        viewPager!!.setOffscreenPageLimit(3)

        // Page change listener
        viewPager!!.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Runs on every scroll frame, tying animation progress to the finger position
                // rather than to time.
                updateAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                updateNavigationButtons(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // no-op
            }
        })

        // Indicator
        pageIndicator = rootView.pageIndicator!!
        // The count of 3 matches the adapter's getCount; setViewPager then lets the indicator
        // follow page changes.
        pageIndicator!!.setCount(3)
        pageIndicator!!.setSelection(0)
        pageIndicator!!.setViewPager(viewPager)

        // Bottom buttons
        previousButton = rootView.previewBtn!!
        nextButton = rootView.nextBtn!!
        previousButton!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)

        // Scroller tweak
        setupViewPagerScroller()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // ---------------------------------------------------------------------
    // Adapter
    // ---------------------------------------------------------------------
    inner class GettingStartedPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Each call builds a fresh fragment whose index is set through the factory, not
            // through fragment arguments.
            return GettingStartedPageFragment.PageFactory.create(position)
        }

        override fun getCount(): Int {
            // Must agree with the indicator count, the three page UIs chosen in
            // GettingStartedPageFragment and the pageOffsets entries read per page.
            return 3 // number of pages
        }
    }

    /**
     * Child page fragment inside the ViewPager.
     */
    class GettingStartedPageFragment : Fragment() {

        /**
         * Chooses which page UI is built: 0, 1 and 2 map to the first, second and third page
         * layouts.
         */
        private var pageIndex = 0
        private lateinit var learnMoreButton: TextView

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val context = if (getContext() != null) getContext() else MainApplication.Companion.getAppContext()
            if (savedInstanceState != null) {
                // After recreation the fragment is rebuilt without create, so the value saved
                // under page_index restores the index; the current value serves as the default.
                pageIndex = savedInstanceState.getInt("page_index", pageIndex)
            }
            val view = when (pageIndex) {
                0 -> GettingStartedFirstPageUI(context!!)
                1 ->  GettingSartedSecondPageUi(context!!)
                2 ->  GettingStartedThirdPageUI(context!!)
                else -> null
            }

            // The result is used without a null check, so each page UI needs a view with
            // learn_more_button; it is hidden on every page.
            learnMoreButton = view!!.findViewById(R.id.learn_more_button)
            learnMoreButton!!.visibility = View.GONE

            return view
        }

        /**
         * The index is set when the fragment is built through create and is kept in the saved
         * instance state across recreation; otherwise it stays 0.
         */
        private fun setPageIndex(pageIndex: Int) {
            this.pageIndex = pageIndex
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putInt("page_index", pageIndex)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object PageFactory {
            /**
             * Sets the index on the new instance before the pager adds it, so onCreateView builds
             * the matching page.
             */
            fun create(pageIndex: Int): GettingStartedPageFragment {
                val gettingStartedPageFragment =  GettingStartedPageFragment()
                gettingStartedPageFragment.setPageIndex(pageIndex)
                return gettingStartedPageFragment
            }
        }
    }
}
