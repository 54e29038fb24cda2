/*
 * A Button styled with a dark gray background, light gray text and size 16, which fades on touch.
 * Pressing plays alpha_anim_down; if the finger is still down when it ends,
 * alpha_anim_up_after_down follows, and release or cancel plays alpha_anim_up. The pressed flag,
 * set and cleared in dispatchTouchEvent, is what the down animation's end listener reads to make
 * this choice.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalrebex.elloapp.R;

public class ApplicationButton extends Button {
	
	private Resources resources;
	
	private boolean pressed = false;;
	
	private Animation animDown;
	private Animation animUp;
	private Animation animUp1;

	public ApplicationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// resources must be set before initAnim, which reads colours from it; each constructor
		// keeps this order.
		this.resources = context.getResources();
		initAnim();
	}

	public ApplicationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.resources = context.getResources();
		initAnim();
	}

	public ApplicationButton(Context context) {
		super(context);
		this.resources = context.getResources();
		initAnim();
	}
	
	private void initAnim() {
		
		setBackgroundColor(resources.getColor(R.color.color_dark_gray));
		setTextColor(resources.getColor(R.color.color_light_gray));
		// The single-argument setTextSize uses scaled pixels, so this is 16sp.
		setTextSize(16);
		
        animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            	
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // pressed is cleared on release, so a down animation that ends after release does
                // not start animUp1.
                if(pressed) {
                	startAnimation(animUp1);
                }
            }
        });
        animUp = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up);
        animUp1 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up_after_down);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			startAnimation(animDown);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        	pressed = false;
        	startAnimation(animUp);
        }
		// Calls super for every event, so the animations never block normal touch and click
		// handling.
		return super.dispatchTouchEvent(motionEvent);
	}

}
