/*
 * Turns a press on the mic button into a drag gesture that can lock or cancel recording, using a
 * ViewDragHelper on an invisible 26 dp touch handler view. onTouchEvent sends events to the
 * helper, and DragCallback limits the handler's position and copies its top onto the mic button
 * and its layout. Dragging upward far enough plays a lock animation and fires onLock once per
 * drag, and dragging sideways far enough fires onCancel once per drag. The counters and the locked
 * flag reset when the helper goes idle or reset() is called.
 */
package com.zalrebex.zangi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.utils.UiUtils;

import java.lang.ref.WeakReference;

public class CustomViewGroup extends RelativeLayout {

    /**
     * Static, so every instance shares these thresholds and each constructor overwrites them. For
     * a 1080x1920 screen size they become 360 (first entry / 3) and 384 (second entry / 5).
     */
    private static int CANCEL_DISTANCE = 500;
    private static int LOCK_DISTANCE = 500;
    /**
     * Frame of the lock animation past which the drag counts as locked.
     */
    private static final int LOCK_FRAME = 45;
    /**
     * Resting position of the mic button, captured in onMeasure; every slide-back and reset()
     * returns the views here.
     */
    private int mOriginalLeft = 0;
    private int mOriginalTop = 0;
    private boolean canDrag = true;
    private boolean locked = false;
    private View mMicButton;
    public View mMicButtonLayout;
    private View mTouchHandler;
    private View mCancleLayout;
    private androidx.customview.widget.ViewDragHelper mDragHelper;
    private LottieAnimationView mLockView;
    /**
     * Stay at 0 until onLock or onCancel fires, so each fires at most once per drag; cleared when
     * the drag state goes idle.
     */
    private int mLockCallCount = 0;
    private int mCancelCallCount = 0;
    private long mLastClickTime = 0;
    private boolean leftHandedMode = false;
    private boolean isRtl;


    private float mPreviousX;
    private float mPreviousY;

    /**
     * Last frame of the lock animation, used to map drag distance to frames.
     */
    private int mMaxFrame = 62;

    private DragEventListener mOnEventListener;

    public CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CANCEL_DISTANCE = UiHelper.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = UiHelper.getScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context) {
        super(context);
        CANCEL_DISTANCE = UiHelper.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = UiHelper.getScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CANCEL_DISTANCE = UiHelper.getScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = UiHelper.getScreenSize(getContext())[1] / 5;
    }

    public void setOnEventListener(DragEventListener l) {
        mOnEventListener = l;
    }

    /**
     * Records the mic button's laid-out position after each measure pass; if mMicButton is not set
     * yet, the exception is caught and the earlier values are kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            mOriginalLeft = mMicButton.getLeft();
            mOriginalTop = mMicButton.getTop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Relies on child order: index 0 must be the mic layout and index 1 the mic button. The
        // touch handler is added last, so it is the topmost child and the only view tryCaptureView
        // accepts.
        mDragHelper = androidx.customview.widget.ViewDragHelper.create(this, 1.0f, new DragCallback(this));
        mMicButtonLayout = getChildAt(0);
        mMicButton = getChildAt(1);

        mTouchHandler = new View(getContext());
        // This is the mic button's own LayoutParams object, so the 26 dp size is written to it as
        // well and both views hold the same instance.
        ViewGroup.LayoutParams layoutParams = mMicButton.getLayoutParams();
        layoutParams.width = UiHelper.dpToPx(26);
        layoutParams.height = UiHelper.dpToPx(26);
        mTouchHandler.setLayoutParams(layoutParams);
        addView(mTouchHandler);

        RtlUtils rtlUtils = RtlUtils.INSTANCE;
        leftHandedMode = rtlUtils.isSwitchToLeft();
        isRtl = rtlUtils.isRtl();
    }

    /**
     * While dragging is enabled every touch is routed to onTouchEvent, so children never receive
     * touches directly.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canDrag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During an active call, or when getCallStateManager reports true, the touch is consumed
        // without starting a press or drag.
        if ( CallSession.hasActiveCall() || ZangiEngine.getInstance().getCallService().getCallStateManager()) {
            return true;
        }

        androidx.core.view.MotionEventCompat.getActionMasked(event);
        float currentX = event.getX();
        float currentY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mOnEventListener.onRelease();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A second ACTION_DOWN within 300 ms of the last accepted one is rejected, and
            // mLastClickTime is left unchanged, so the window counts from the last accepted press.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
                return false;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            mOnEventListener.onPress();
        }

        // Lets the drag helper track the gesture, which drives the DragCallback methods below.
        mDragHelper.processTouchEvent(event);
        mPreviousX = currentX;
        mPreviousY = currentY;
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mDragHelper.continueSettling(true)) {
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean canDrag() {
        return canDrag;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    /**
     * Links ViewDragHelper to this view's state: clamps the handler, mirrors its movement onto the
     * mic views and triggers lock and cancel.
     */
    private final class DragCallback extends androidx.customview.widget.ViewDragHelper.Callback {

        DragCallback(CustomViewGroup dragView) {
            WeakReference<CustomViewGroup> dragViewWeakReference = new WeakReference<CustomViewGroup>(dragView);
        }

        /**
         * Restrict horizontal movement to one side of the original position.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // When isRtl equals leftHandedMode the handler may only move left of its rest
            // position, otherwise only right. With mOriginalLeft 400 and a requested left of 350,
            // the first case gives 350 and the second gives 400.
            if (isRtl == leftHandedMode) {
                return Math.min(mOriginalLeft, left);
            } else {
                return Math.max(left, mOriginalLeft);
            }
        }

        /**
         * Restrict vertical movement to up only.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps top within [-LOCK_DISTANCE, mOriginalTop]. With LOCK_DISTANCE 384 and
            // mOriginalTop 100, a top of 500 becomes 100 and a top of -500 becomes -384.
            int isLock = Math.max(top, -LOCK_DISTANCE);
            return Math.min(mOriginalTop, isLock);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the invisible handler can be grabbed; the mic button moves only because
            // onViewPositionChanged copies the handler's top.
            if (child == mTouchHandler) {
                return canDrag;
            } else {
                return false;
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // 0 is ViewDragHelper.STATE_IDLE, so lock and cancel can fire again on the next drag.
            if (state == 0) {
                mLockCallCount = 0;
                mCancelCallCount = 0;
                locked = false;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {

            // Only the vertical position is mirrored onto the mic views; horizontal movement shows
            // only through the cancel layout.
            mMicButton.setY(top);
            mMicButtonLayout.setY(top);
            if (mLockView != null) {
                if (locked) {
                    // While locked, the lock view is drawn 20 dp lower than the handler's offset.
                    mLockView.setTranslationY(top - mOriginalTop + UiHelper.dpToPx(20));
                } else {
                    mLockView.setTranslationY(top - mOriginalTop);
                }

                animateLockView(changedView, Math.abs(top - mOriginalTop));

                // Nested inside the lock-view check, so the cancel layout only follows the handler
                // when a lock view has been set.
                if (mCancleLayout != null) {
                    mCancleLayout.setTranslationX(left);
                }
            }
            // left is the handler's absolute left edge, not its offset from mOriginalLeft. Once it
            // exceeds CANCEL_DISTANCE, the handler slides home and onCancel fires once for this
            // drag.
            if (Math.abs(left) > CANCEL_DISTANCE && mCancelCallCount == 0) {

                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                invalidate();

                if (mOnEventListener != null) {
                    mOnEventListener.onCancel();
                }

                mCancelCallCount++;
            }

        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Any release sends the handler back to its rest position; computeScroll carries the
            // animation.
            mDragHelper.smoothSlideViewTo(releasedChild, mOriginalLeft, mOriginalTop);
            invalidate();
        }
    }

    /**
     * Maps vertical drag distance to a lock animation frame. With LOCK_DISTANCE 384 and mMaxFrame
     * 62, num is 6, so a 300 px drag gives frame 50. Once locked the mapping is reversed (62 -
     * 300/6 = 12).
     */
    private void animateLockView(View changedView, int delta_y_from_start_touch) {
        // Uses at least 1 so the division below never divides by zero when LOCK_DISTANCE is below
        // mMaxFrame.
        int num = LOCK_DISTANCE / mMaxFrame == 0 ? 1 : (LOCK_DISTANCE / mMaxFrame);
        int res = 0;
        if (locked) {
            res = mMaxFrame - (delta_y_from_start_touch / num);
        } else {
            res = delta_y_from_start_touch / num;
        }
        System.out.println("res = " + res);
        if (mLockView != null) {
            mLockView.setFrame(res);
        }

        // Past frame 45 the gesture locks: the handler slides home, onLock fires, and
        // mLockCallCount blocks a repeat until the drag goes idle.
        if (res > LOCK_FRAME && mLockCallCount == 0) {
            locked = true;
            mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
            if (mOnEventListener != null) {
                mOnEventListener.onLock();
            }
            invalidate();
            mLockCallCount++;
        }
    }

    public void scaleUpMicLayout() {
        // Scales the mic layout from its current scale to 3.4 with an overshoot.
        ObjectAnimator animator = UiUtils.createScaleAnimator(mMicButtonLayout, mMicButtonLayout.getScaleX(), 3.4f, 200);
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    public void scaleDownMicLayout() {
        if (mMicButtonLayout != null) {
            ObjectAnimator animator1 = UiUtils.createScaleAnimator(mMicButtonLayout, mMicButtonLayout.getScaleX(), 1f, 200);
            animator1.start();
        }
    }

    /**
     * Returns every view, counter and flag to its resting state, and turns dragging back on, so
     * the next press starts fresh.
     */
    public void reset() {

        mPreviousX = 0;
        mPreviousY = 0;
        mLockCallCount = 0;
        mCancelCallCount = 0;
        canDrag = true;
        locked = false;
        if (mLockView != null) {
            mLockView.setFrame(0);
            mLockView.cancelAnimation();
        }
        if (mMicButton != null) {
            mMicButton.setX(mOriginalLeft);
            mMicButton.setY(mOriginalTop);
        }
        if (mMicButtonLayout != null) {
            mMicButtonLayout.setX(mOriginalLeft);
            mMicButtonLayout.setY(mOriginalTop);
            mMicButtonLayout.setScaleX(1f);
            mMicButtonLayout.setScaleY(1f);
        }
        if (mTouchHandler != null) {
            mTouchHandler.setX(mOriginalLeft);
            mTouchHandler.setY(mOriginalTop);
        }
        if (mCancleLayout != null) {
            mCancleLayout.setTranslationX(0);
            mCancleLayout.setTranslationY(0);
        }
    }

    public void setLockView(LottieAnimationView lockView) {
        mLockView = lockView;

        // Taps are forwarded only when the animation is near its end (frame above 57), that is,
        // after a lock has played.
        mLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLockView.getFrame() > (mMaxFrame - 5)) {
                    mOnEventListener.onLockClick(mLockView);

                }
            }
        });
    }

    /**
     * Callbacks from the gesture: press and release come from raw touches, and lock and cancel
     * come from drag thresholds.
     */
    public interface DragEventListener {
        void onLock();

        void onLockClick(LottieAnimationView lockView);

        void onCancel();

        void onPress();

        void onRelease();
    }

    /**
     * The given view is shifted horizontally along with the handler during drags and cleared by
     * reset().
     */
    public void setCancelLayout(View view) {
        mCancleLayout = view;
    }

}
