/*
 * Runs an onboarding screen: a ViewPager of three fragment pages, each with a learn-more link,
 * under a Lottie animation whose progress tracks the pager's scroll position. onCreate builds the
 * view tree, plays a short intro from progress 0 to 0.2, wires the adapter and a page-change
 * listener, then binds the page indicator and the previous, next and close buttons to onClick.
 * Scroll callbacks feed setAnimationProgress and selection callbacks feed updateButtonState, so
 * the views those use must be assigned in onCreate. The pager's scroller is swapped last, by
 * reflection.
 */
package com.zalrebex.zangi

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.zangi.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedThirdPageUI
import com.zalrebex.zangi.utils.ui.WhyZangiFragmentActivityUI
import com.rd.PageIndicatorView

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {

    private lateinit var mLottieAnimationView: LottieAnimationView
    private lateinit var mViewPager: ViewPager
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView
    private lateinit var mCloseButton: ImageView
    private lateinit var mPagerIndicator: PageIndicatorView

    private lateinit var mPagerAdapter: OnboardingPagerAdapter

    /**
     * Animation progress at rest on each page: page i sits at ANIMATION_TIMES[i], and a swipe from
     * page i toward i + 1 moves between entries i and i + 1.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)
    /**
     * Multiplier on every page-switch scroll duration, applied in setViewPagerScroller; 1 leaves
     * the duration as ViewPager computes it.
     */
    private val ANIMATION_SPEED_FACTOR = 1

    /**
     * Called from onPageScrolled with the left-hand page and the fraction scrolled past it; e.g.
     * page 1, offset 0.25 gives lerp(0.4, 0.6, 0.25) = 0.45. page + 1 must stay inside
     * ANIMATION_TIMES.
     */
    private fun setAnimationProgress(page: Int, offset: Float) {
        mLottieAnimationView.progress = lerp(ANIMATION_TIMES[page], ANIMATION_TIMES[page + 1], offset)
    }

    // Replaces the ViewPager's private scroller to scale the page-switch duration
    private fun setViewPagerScroller() {
        // Reads ViewPager's private mScroller and sInterpolator fields; if either is absent or
        // inaccessible the exception is caught and the pager keeps its own scroller.
        try {
            val viewpager =  ViewPager::class.java.getDeclaredField("mScroller")
            viewpager.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            // Reuses the pager's static interpolator, hence get(null), so only the duration
            // changes and the easing curve stays the same.
            val scroller = object : Scroller(this, interpolator.get(null) as Interpolator) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * ANIMATION_SPEED_FACTOR)
                }
            }

            viewpager.set(mViewPager, scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    /**
     * Hides both buttons first, then shows next on page 0 and both next and previous on pages 1
     * and 2.
     */
    private fun updateButtonState(page: Int) {
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE

        when (page) {
            0 -> mNextButton.visibility = View.VISIBLE
            1, 2 -> {
                mNextButton.visibility = View.VISIBLE
                mPreviousButton.visibility = View.VISIBLE
            }
            3 -> mPreviousButton.visibility = View.VISIBLE
        }
    }

    /**
     * Treats the screen as a tablet when the size bits of its configuration, isolated with
     * SCREENLAYOUT_SIZE_MASK, match either size class tested here; a null context throws at the
     * !!.
     */
    fun isTablet(context: Context?): Boolean {
        val xlarge = context!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == 4
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    class OnboardingPageFragment : androidx.fragment.app.Fragment() {

        /**
         * Restored from the arguments in onCreateView and read again by the learn-more click
         * listener to choose the link.
         */
        private var pageIndex: Int = 0
        private lateinit var learnMoreButton: TextView
        private var packageManager: PackageManager? = null

        companion object {
            /**
             * pageIndex is kept in the fragment arguments, so a page the system recreates keeps it.
             */
            fun newInstance(pageIndex: Int): OnboardingPageFragment {
                val fragment = OnboardingPageFragment()
                fragment.arguments = Bundle().apply { putInt("pageIndex", pageIndex) }
                return fragment
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            packageManager = context?.packageManager
            // Missing arguments fall back to page 0.
            pageIndex = arguments?.getInt("pageIndex") ?: 0

            // Indices outside 0..2 throw, so the adapter must not report more than three pages.
            val view = when (pageIndex) {
                0 -> GettingStartedFirstPageUI(context!!)
                1 -> GettingSartedSecondPageUi(context!!)
                2 -> GettingStartedThirdPageUI(context!!)
                else -> throw NullPointerException()
            }

            learnMoreButton = view.findViewById(R.id.learn_more_button)
            learnMoreButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Each page appends its own feature path to the base application link that
                    // ZangiWrapper returns.
                    val baseLink = ZangiWrapper.getUrlByType(ApiEndpoint.APPLICATION_LINK.ordinal)

                    val url = when (pageIndex) {
                        0 /* privacy */ -> Uri.parse(baseLink + "/features/security")
                        1 /* data usage */-> Uri.parse(baseLink + "/features/bandwidth-usage")
                        2 /* voice video */-> Uri.parse(baseLink + "/features/free-voice-and-video-chat")
                        else -> null
                    }

                    // Launches only when some activity resolves the intent, since startActivity
                    // would otherwise throw ActivityNotFoundException; a null packageManager also
                    // skips the launch.
                    val urlIntent = Intent(Intent.ACTION_VIEW, url)
                    val activities = packageManager?.queryIntentActivities(urlIntent, 0)
                    val isIntentSafe = activities?.isNotEmpty() ?: false
                    if (isIntentSafe) {
                        startActivity(urlIntent)
                    }
                }
            })

            return view
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * Builds each page through newInstance(position), so pager positions 0 to PAGE_COUNT - 1 map
     * straight to fragment page indices.
     */
    inner class OnboardingPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return OnboardingPageFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    /**
     * Next and previous step currentItem by one; the check keeps previous from going below 0, and
     * ViewPager clamps any requested item past the last page.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.close_button -> finish()
            R.id.next_button_id -> if (mViewPager.currentItem < mPagerAdapter.count) {
                mViewPager.currentItem = mViewPager.currentItem + 1
            }
            R.id.preview_button_id -> if (mViewPager.currentItem > 0) {
                mViewPager.currentItem = mViewPager.currentItem - 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activityUi = WhyZangiFragmentActivityUI(this, isTablet(this))
        setContentView(activityUi)

        mLottieAnimationView = activityUi.animationView!!
        mLottieAnimationView.setAnimation("new_getting_started.json")

        // The intro runs progress from 0 to 0.2 in one second, ending at ANIMATION_TIMES[0], the
        // rest point for page 0.
        val valueAnimator = ValueAnimator.ofFloat(0f, 0.2f)
            .setDuration(1000)
        valueAnimator.addUpdateListener(
            ValueAnimator.AnimatorUpdateListener { animation -> mLottieAnimationView.progress = animation.animatedValue as Float }
        )
        valueAnimator.start()

        mPagerAdapter = OnboardingPagerAdapter(supportFragmentManager)
        mViewPager = activityUi.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // Keeps every page's fragment alive while swiping between the three pages.
        mViewPager.offscreenPageLimit = PAGE_COUNT
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(page: Int, offset: Float, offsetPixels: Int) {
                setAnimationProgress(page, offset)
            }

            override fun onPageSelected(page: Int) {
                updateButtonState(page)
            }

        })

        // Count and selection are set before setViewPager, after which the indicator follows the
        // pager.
        mPagerIndicator = activityUi.pageIndicator!!
        mPagerIndicator.setCount(PAGE_COUNT)
        mPagerIndicator.setSelection(0)
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = activityUi.closeImageView!!
        mPreviousButton = activityUi.previewBtn!!
        mNextButton = activityUi.nextBtn!!
        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Runs after the adapter is set and only swaps the scroller object the pager uses for
        // later page switches.
        setViewPagerScroller()
    }

    companion object {
        private const val PAGE_COUNT = 3
    }
}
