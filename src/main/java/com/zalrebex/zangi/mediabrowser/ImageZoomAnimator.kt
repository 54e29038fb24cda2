/*
 * Plays the zoom-and-slide move between a thumbnail and the full-screen image browser, using an
 * overlay RoundImageView that is moved, resized and clipped while the real thumbnail is hidden.
 * The constructor reads geometry from the callback it delegates to, picks one AnimationState from
 * three flags and sets up a ViewAnimatorBuilder. start() must then be called to run it. The
 * animator's start and end callbacks swap visibility between overlay and thumbnail, fade the
 * browser background, and set the status bar and toolbar. When closing, they also close the
 * browser and post a notification.
 */
package com.zalrebex.zangi.mediabrowser

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.isAttachedToWindowCompat
import viewanimator.ViewAnimatorBuilder

/**
 * Every ViewAnimationCallback call made here goes to delegates through Kotlin class delegation.
 * closing decides what happens at animation end, while returning is read only during construction,
 * to pick RETURN and the initial scale.
 */
class ImageZoomAnimator(
    private val delegates: ViewAnimationCallback,
    private var closing: Boolean,
    private var dismissAfterMove: Boolean,
    returning: Boolean)
    : ViewAnimationCallback by delegates, Animator.AnimatorListener {

    companion object Launcher {
        /**
         * Sets closing, so the state becomes CLOSE, CLOSE_DOWN or CLOSE_DOWN_AFTER_MOVE depending
         * on whether the thumbnail is visible and on dismissAfterMove, and the browser is closed
         * at the end.
         */
        fun open(viewAnimationCallback: ViewAnimationCallback, dismissAfterMove: Boolean) {
            ImageZoomAnimator(viewAnimationCallback, true, dismissAfterMove, false).start()
        }

        /**
         * Plays RETURN: the overlay slides back to the vertical center, the background fades back
         * to opaque and the browser stays open.
         */
        fun openReturning(viewAnimationCallback: ViewAnimationCallback) {
            ImageZoomAnimator(viewAnimationCallback, false, true, true).start()
        }

        /**
         * Adds the browser fragment under its TAG on the back stack; nothing happens when
         * fragmentManager is null, and commitAllowingStateLoss lets the commit proceed even after
         * state was saved.
         */
        fun show(imageBrowser: GalleryBrowserFragment, fragmentManager: FragmentManager?, containerId: Int) {
            fragmentManager?.beginTransaction()?.apply {
                val tag = GalleryBrowserFragment.TAG
                addToBackStack(tag)
                add(containerId, imageBrowser, tag)
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * OPEN grows from the thumbnail to the centered image, CLOSE shrinks back onto it, the
     * CLOSE_DOWN variants slide the image off the bottom, and RETURN slides it back to center.
     */
    enum class AnimationState {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }

    /**
     * Lazy, but first read inside init, so getAnimationHolder runs during construction; when it
     * returns null, every value taken from it falls back to 0.
     */
    private val animatorView: AnimatorView? by lazy { getAnimationHolder() }
    private val targetRect = Rect()
    private val rootRect = Rect()
    /**
     * Stay 1 when there is no thumbnail bitmap, so the centering math works on a 1x1 image.
     */
    private var imageWidth = 1f
    private var imageHeight = 1f
    private var targetVisible = true
    /**
     * Starting background alpha in every state except OPEN.
     */
    private var initialScale = 1f
    private var animationState = AnimationState.OPEN
    private var duration = 200L
    /**
     * Property initializers run in declaration order before init, so rootView, activity and
     * imageView are ready when init reads them.
     */
    private val rootView: View = getRootView()
    private var cornerRadius = 0f
    private val animator: ViewAnimatorBuilder
    private val activity: Activity? = HomeActivity.getInstance()
    private var rootWidth = 0
    private var rootHeight = 0
    private val imageView: RoundImageView = getAnimatorView()
    private var startX = 0
    private var startY = 0
    private var fitHeight = 0
    private var fitWidth = 0
    private var sourceHeight = 0
    private var sourceWidth = 0
    private var bottomClip = 0f
    private var topClip = 0f

    init {
        cornerRadius = rootView.context.resources.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()

        rootView.getGlobalVisibleRect(rootRect)
        rootWidth = rootView.width
        rootHeight = rootView.height
        // True only when the holder view exists, is attached and part of it is on screen;
        // getGlobalVisibleRect also fills targetRect, which the clipping below relies on.
        targetVisible = animatorView?.view?.let {
            it.isAttachedToWindowCompat() && it.getGlobalVisibleRect(targetRect)
        } ?: false

        // Scales the thumbnail to fit inside the root by the smaller ratio, keeping its aspect: a
        // 500x500 bitmap in a 1080x1920 root has ratios 2.16 and 3.84 and becomes 1080x1080.
        getThumbnailBitmap()?.let {
            imageView.setImageBitmap(it)
            imageWidth = it.width.toFloat()
            imageHeight = it.height.toFloat()
            if(animatorView?.view == null) {
                val widthRatio = rootView.width / imageWidth
                val heightRatio = rootView.height / imageHeight
                if(widthRatio > heightRatio) {
                    imageWidth *= heightRatio
                    imageHeight *= heightRatio
                } else {
                    imageWidth *= widthRatio
                    imageHeight *= widthRatio
                }
            } else {
                val widthRatio = rootView.width / imageWidth
                val heightRatio = rootView.height / imageHeight
                if(widthRatio > heightRatio) {
                    imageWidth *= heightRatio
                    imageHeight *= heightRatio
                } else {
                    imageWidth *= widthRatio
                    imageHeight *= widthRatio
                }
            }
        }

        // Offset of the thumbnail inside its holder view, added to the view's screen position
        // below.
        startX = animatorView?.rect?.left ?: 0
        startY = animatorView?.rect?.top ?: 0
        val startEndX = animatorView?.rect?.right ?: 0
        val startEndY = animatorView?.rect?.bottom ?: 0
        initialScale = if (closing || returning) getInitialScale() else 1f

        // returning takes priority; CLOSE_DOWN_AFTER_MOVE needs dismissAfterMove and a hidden
        // thumbnail, a visible thumbnail gives CLOSE, and a hidden one without dismissAfterMove
        // gives CLOSE_DOWN.
        animationState = if (closing || returning) {
            when {
                returning -> AnimationState.RETURN
                dismissAfterMove && !targetVisible -> AnimationState.CLOSE_DOWN_AFTER_MOVE
                targetVisible -> AnimationState.CLOSE
                else -> AnimationState.CLOSE_DOWN
            }
        } else {
            AnimationState.OPEN
        }

        // fit is the overlay's starting size and source its end size: OPEN grows from the holder's
        // bitmap size to the fitted image, and the other states start at the fitted image, though
        // only CLOSE animates size.
        when(animationState) {
            AnimationState.OPEN -> {
                fitHeight = animatorView?.bitmap?.height ?: 0
                fitWidth = animatorView?.bitmap?.width ?: 0
                sourceHeight = imageHeight.toInt()
                sourceWidth = imageWidth.toInt()
            } else -> {
                fitHeight = imageHeight.toInt()
                fitWidth = imageWidth.toInt()
                sourceHeight = animatorView?.bitmap?.height ?: 0
                sourceWidth = animatorView?.bitmap?.width ?: 0
            }
        }
        val photoPosition = IntArray(2)
        // photoPosition stays at 0,0 when there is no holder view; with the holder top at y 220
        // and targetRect.top 300, exactly 56 dp below the root top, topClip is 80.
        animatorView?.view?.getLocationOnScreen(photoPosition)
        // Clip the part of the thumbnail hidden under the toolbar, or the part cut off below
        topClip = if (rootRect.top + dipToPxInt(56) == targetRect.top &&
            photoPosition[1] < targetRect.top) {
            (targetRect.top - photoPosition[1]).toFloat()
        } else {
            0f
        }
        // A 400 px tall bitmap with only 250 px visible gives bottomClip 150; a nonzero top clip
        // rules out a bottom clip.
        bottomClip = if (topClip == 0f &&
            targetRect.height() < (animatorView?.bitmap?.height ?: 0)) {
            ((animatorView?.bitmap?.height ?: 0) - targetRect.height()).toFloat()
        } else {
            0f
        }

        // Starting size of the overlay before any animation runs.
        imageView.layoutParams.apply {
            width = fitWidth
            height = fitHeight
        }
        // Runs for 200 ms, with this class as listener so onAnimationStart and onAnimationEnd wrap
        // the motion.
        animator = ViewAnimatorBuilder.animate(imageView).apply {
            setDuration(duration)
            addListener(this@ImageZoomAnimator)
        }
        when (animationState) {
            AnimationState.OPEN -> {
                // Screen x of the holder plus the thumbnail offset; y is taken relative to the
                // root's top so it lines up inside the root.
                imageView.translationX = photoPosition[0] + startX.toFloat()
                imageView.translationY = photoPosition[1] - rootRect.top + startY.toFloat()
                animator
                        .translationX((rootWidth - imageWidth) / 2f)
                        .translationY((rootHeight - imageHeight) / 2f)
                        .width(sourceWidth)
                        .height(sourceHeight)
                        .addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                            // Clip and rounding shrink with progress: topClip 80 is 40 halfway and
                            // 0 at the end, so the image ends uncropped with square corners.
                            imageView.setTopClip(topClip * (1f - it.animatedFraction))
                            imageView.setBottomClip(bottomClip * (1f - it.animatedFraction))
                            imageView.setCornerRadius(cornerRadius * (1f - it.animatedFraction))
                        })
            }
            AnimationState.CLOSE -> {
                // With dismissAfterMove the overlay keeps its current translationY and starts from
                // wherever it already is.
                if (!dismissAfterMove) {
                    imageView.translationY = (rootView.height - fitHeight) / 2f
                }
                imageView.translationX = (rootWidth - imageWidth) / 2f
                animator
                        .translationX(photoPosition[0] + startX.toFloat())
                        .translationY(photoPosition[1] - rootRect.top + startY.toFloat())
                        .width(sourceWidth)
                        .height(sourceHeight)
                        .addUpdateListener(ValueAnimator.AnimatorUpdateListener {
                            // Reverse of OPEN: clip and corners grow back to the thumbnail's
                            // values as the image lands on it.
                            imageView.setTopClip(topClip * it.animatedFraction)
                            imageView.setBottomClip(bottomClip * it.animatedFraction)
                            imageView.setCornerRadius(cornerRadius * it.animatedFraction)
                        })
            }
            AnimationState.CLOSE_DOWN -> {
                // Slides straight off the bottom edge without resizing, and FIT_CENTER keeps the
                // whole image visible in the fitted frame.
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.translationY = ((rootHeight - fitHeight) / 2).toFloat()
                imageView.translationX = (rootWidth - imageWidth) / 2f
                animator
                        .translationX((rootWidth - imageWidth) / 2f)
                        .translationY(rootView.bottom.toFloat())
            }
            AnimationState.CLOSE_DOWN_AFTER_MOVE -> {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Same as CLOSE_DOWN but keeps the overlay's current translationY.
                imageView.translationX = (rootWidth - imageWidth) / 2f
                animator
                        .translationX((rootWidth - imageWidth) / 2f)
                        .translationY(rootView.bottom.toFloat())
            }
            AnimationState.RETURN -> {
                // Moves only vertically, back to the centered position.
                imageView.translationX = (rootWidth - imageWidth) / 2f
                animator
                        .translationX((rootWidth - imageWidth) / 2f)
                        .translationY((rootHeight - fitHeight) / 2f)
            }
        }
    }

    /**
     * Nothing moves until this is called; both launchers call it right after construction.
     */
    fun start() {
        animator.start()
    }

    override fun onAnimationEnd(animation: Animator) {
        // The overlay is hidden after closeBrowser, and the thumbnail is made visible again below,
        // so only one copy remains.
        if (closing) {
            closeBrowser()
            imageView.visibility = View.GONE
            BrowserVisibility.visible = false
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.IMAGE_BROWSER_CLOSE_ANIMATION_END, null)
        } else {
            setToolbarVisibility(View.VISIBLE)
            // When not closing, the overlay stays up another 600 ms before it is hidden.
            imageView.postDelayed({
                imageView.visibility = View.GONE
                BrowserVisibility.visible = false
            }, 600)
        }
        // Undoes the INVISIBLE set in onAnimationStart, whatever the state.
        animatorView?.view?.visibility = View.VISIBLE
    }

    override fun onAnimationStart(animation: Animator) {
        if (closing) {
            setToolbarVisibility(View.INVISIBLE)
        }

        // Overlay shown and real thumbnail hidden so only one copy of the image is on screen
        // during the motion.
        imageView.visibility = View.VISIBLE
        animatorView?.view?.visibility = View.INVISIBLE

        when (animationState) {
            AnimationState.OPEN -> {
                // The background fades in from transparent, and the status bar turns black on API
                // 21+, where Window.statusBarColor exists.
                animateBackgroundAlpha(0f, 1f, duration)
                if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.window.statusBarColor = Color.BLACK
                }
            }
            // The background goes from initialScale back to fully opaque.
            AnimationState.RETURN -> animateBackgroundAlpha(initialScale, 1f, duration)
            else -> {
                // The background fades from initialScale to transparent, and the status bar color
                // resource is restored.
                animateBackgroundAlpha(initialScale, 0f, duration)
                if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar_color)
                }
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
