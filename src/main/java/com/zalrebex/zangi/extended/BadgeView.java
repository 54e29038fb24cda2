/*
 * A small TextView count bubble laid over a target view. With a target, applyTo wraps the target,
 * or the chosen tab of a TabLayout or TabWidget, in a FrameLayout and adds the badge there hidden;
 * with no target, init shows it right away. The public show, hide and toggle overloads all lead to
 * private versions that set visibility, the shown flags and optional animations. show also applies
 * the background and the layout for the current position and margins. increment and decrement
 * treat the text as an integer count.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.elloapp.R;
import com.google.android.material.tabs.TabLayout;

public class BadgeView extends TextView {

	private static final int DEFAULT_MARGIN_DIP = 1;
	private static final int DEFAULT_LR_PADDING_DIP = 5;
	private static final int DEFAULT_CORNER_RADIUS_DIP = 45;
	private static final int DEFAULT_POSITION = BadgeView.POSITION_TOP_RIGHT;
	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#F44336");
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

	private static final int TEXT_SIZE = 13;

	/**
	 * These fields are static and shared by every BadgeView. Creating any badge resets isShown to
	 * false and replaces both animations, and show or hide on one badge changes the isShown field
	 * for all. isShown() reports this badge's own state.
	 */
	private static Animation fadeIn;
	private static Animation fadeOut;

	public static boolean isShown;

	/**
	 * Per-instance state behind isShown() and toggle, set only by the private show and hide.
	 */
	private boolean shown;

	private Context context;
	/**
	 * After applyTo on a TabLayout or TabWidget, this holds the tab's view, or null, rather than
	 * the host that was passed in.
	 */
	private View target;
	private Drawable badgeBg;

	private int targetTabIndex;
	private int badgePosition;
	private int badgeMarginH;
	private int badgeMarginV;
	private int badgeColor;

	/**
	 * Position values handled by applyLayoutParams; any other value leaves the layout params
	 * without gravity or margins.
	 */
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;
	public static final int POSITION_CENTER_RIGHT = 6;

	public BadgeView(Context context) {
		this(context, (AttributeSet) null, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init receives a null target, so the badge shows itself at once; attrs is not passed to
		// init.
		init(context, null, 0);
	}

	public BadgeView(Context context, View target) {
		this(context, null, android.R.attr.textViewStyle, target, 0);
	}

	public BadgeView(Context context, View target, int tabIndex) {
		this(context, null, android.R.attr.textViewStyle, target, tabIndex);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle,
					 View target, int tabIndex) {
		super(context, attrs, defStyle);
		init(context, target, tabIndex);
	}

	public int decrement(int offset) {
		// There is no lower bound: text "1" with decrement(2) becomes "-1".
		return increment(-offset);
	}

	public int getBadgeBackgroundColor() {
		return badgeColor;
	}

	public int getBadgePosition() {
		return badgePosition;
	}

	public int getHorizontalBadgeMargin() {
		return badgeMarginH;
	}

	public View getTarget() {
		return target;
	}

	public int getVerticalBadgeMargin() {
		return badgeMarginV;
	}

	public void hide() {
		hide(false, null);
	}

	public void hide(Animation anim) {
		hide(true, anim);
	}

	public void hide(boolean animate) {
		hide(animate, fadeOut);
	}

	public int increment(int offset) {
		CharSequence text = getText();
		int i;
		if (text != null) {
			try {
				// Null or non-integer text, such as "9+", counts as 0, so increment(1) then shows
				// "1"; text "7" with increment(3) shows "10".
				i = Integer.parseInt(text.toString());
			} catch (NumberFormatException e) {
				i = 0;
			}
		} else {
			i = 0;
		}
		i = i + offset;
		setText(String.valueOf(i));
		return i;
	}

	/**
	 * Returns whether this badge was last shown or hidden, not this view's actual visibility.
	 */
	@Override
	public boolean isShown() {
		return shown;
	}

	/**
	 * The drawable is reloaded from tab_badge_bg, tinted with badgeColor and applied at once.
	 */
	public void setBadgeBackgroundColor(int badgeColor) {
		this.badgeColor = badgeColor;
		// mutate() gives this badge its own drawable state, so the tint does not spread to other
		// users of the same resource.
		badgeBg = getDefaultBackground().mutate();
		badgeBg.setColorFilter(badgeColor, PorterDuff.Mode.SRC_IN);
		setBackgroundDrawable(badgeBg);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		badgeMarginH = horizontal;
		badgeMarginV = vertical;
	}

	public void setBadgeMargin(int margin) {
		badgeMarginH = margin;
		badgeMarginV = margin;
	}

	public void setBadgePosition(int layoutPosition) {
		// Stored only; the next show applies it.
		badgePosition = layoutPosition;
	}

	public void show() {
		show(false, null, null);
	}

	public void show(boolean animate) {
		show(animate, fadeIn, null);
	}

	public void show(Animation anim, Animation hideAfterAnim) {
		// anim plays first, then hideAfterAnim when it ends; the badge stays VISIBLE and shown,
		// because hideAfterAnim changes neither.
		show(true, anim, hideAfterAnim);
	}

	public void toggle() {
		toggle(false, null, null);
	}

	public void toggle(Animation animIn, Animation animOut) {
		toggle(true, animIn, animOut);
	}

	public void toggle(boolean animate) {
		toggle(animate, fadeIn, fadeOut);
	}

	private int dipToPixels(int dip) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		// Truncates toward zero: 5dip at density 1.5 is 7.5, which gives 7 pixels.
		return (int) px;
	}

	private Drawable getDefaultBackground() {
		return getContext().getResources().getDrawable(R.drawable.tab_badge_bg);
	}

	private void init(Context context, View target, int tabIndex) {

		this.context = context;
		this.target = target;
		this.targetTabIndex = tabIndex;

		badgePosition = POSITION_CENTER;
		// DEFAULT_MARGIN_DIP * 10 is 10dip, which becomes 20 pixels at density 2.0 and is used for
		// both margins.
		badgeMarginH = dipToPixels(DEFAULT_MARGIN_DIP * 10);
		badgeMarginV = badgeMarginH;
		badgeColor = DEFAULT_BADGE_COLOR;

		setTypeface(Typeface.DEFAULT);

		int paddingPixels = dipToPixels(DEFAULT_LR_PADDING_DIP);
		setPadding(paddingPixels, 0, paddingPixels, 0);
		setTextColor(DEFAULT_TEXT_COLOR);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
		setGravity(Gravity.CENTER);

		// Both fades last 200ms; fadeIn decelerates from alpha 0 to 1, and fadeOut accelerates
		// from 1 to 0.
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(200);

		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(200);

		isShown = false;

		if (this.target != null) {
			applyTo(this.target);
		} else {
			show();
		}

	}

	private void applyLayoutParams() {

		// FrameLayout params, because applyTo places the badge inside a FrameLayout container.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		switch (badgePosition) {
			case POSITION_TOP_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				lp.setMargins(badgeMarginH, badgeMarginV, 0, 0);
				break;
			case POSITION_TOP_RIGHT:
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
				break;
			case POSITION_BOTTOM_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.setMargins(badgeMarginH, 0, 0, badgeMarginV);
				break;
			case POSITION_BOTTOM_RIGHT:
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				lp.setMargins(0, 0, badgeMarginH, badgeMarginV);
				break;
			// Centred, then pushed right by the vertical margin and up by 7dip; with default
			// margins that is 10dip to the right.
			case POSITION_CENTER:
				lp.gravity = Gravity.CENTER;
				lp.setMargins(badgeMarginV, 0, 0, dipToPixels(7));
				break;
			case POSITION_CENTER_RIGHT:
				lp.gravity = Gravity.CENTER | Gravity.RIGHT;
				// This right margin is 10 raw pixels, not converted from dip.
				lp.setMargins(0, 0, 10, 0);
				break;
			default:
				break;
		}

		setLayoutParams(lp);

	}

	private void applyTo(View target) {

		// The target's layout params are read before it is detached, so the container can take its
		// exact slot.
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		ViewParent parent = target.getParent();
		FrameLayout container = new FrameLayout(context);

		if (target instanceof TabLayout) {

			TabLayout parentView = (TabLayout) target;
			TabLayout.Tab targetTab = parentView.getTabAt(targetTabIndex);
			// With no tab at this index, or a tab that has no custom view, the container is
			// attached nowhere.
			target = targetTab != null ? targetTab.getCustomView() : null;
			this.target = target;

			// The tab's custom view is cast to ViewGroup, so it must be one.
			if (target != null)
				((ViewGroup) target).addView(container, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The badge starts GONE inside its container and appears only when show is called.
			setVisibility(View.GONE);
			container.addView(this);

		} else if (target instanceof TabWidget) {

			TabWidget parentView = (TabWidget) target;
			View targetTab = parentView.getChildTabViewAt(targetTabIndex);
			this.target = targetTab;

			// The child tab view is also cast to ViewGroup and must be one.
			if (targetTab != null)
				((ViewGroup) targetTab).addView(container, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			setVisibility(View.GONE);
			container.addView(this);

		} else {

			// target must already be attached to a ViewGroup parent; otherwise the cast or
			// indexOfChild fails.
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);

			group.removeView(target);
			// Re-adding at the same index with the saved params keeps the target's place and size
			// among its siblings.
			group.addView(container, index, lp);

			// The target goes in before the badge, so the badge is drawn on top of it.
			container.addView(target);

			setVisibility(View.GONE);
			container.addView(this);

			group.invalidate();
		}

	}

	private void hide(boolean animate, Animation anim) {
		// Visibility goes to GONE before any animation starts, and both the shared flag and the
		// per-instance flag are cleared.
		this.setVisibility(View.GONE);
		if (animate) {
			this.startAnimation(anim);
		}
		isShown = false;
		shown = false;
	}

	private void show(boolean animate, Animation anim,
					  final Animation hideAnim) {

		// A background that is already present, from setBadgeBackgroundColor or elsewhere, is
		// kept; otherwise the cached or default badge drawable is set.
		if (getBackground() == null) {
			if (badgeBg == null) {
				badgeBg = getDefaultBackground();
			}
			setBackgroundDrawable(badgeBg);
		}

		// This runs on every show, so position and margin changes made since the last show take
		// effect here.
		applyLayoutParams();

		if (animate) {
			if (anim != null && hideAnim != null) {
				// The listener stays on this animation object; a later show with no hideAnim does
				// not remove it.
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						startAnimation(hideAnim);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
			this.startAnimation(anim);
		}
		this.setVisibility(View.VISIBLE);
		isShown = true;
		shown = true;

	}

	/**
	 * Decides from this badge's own shown state. It animates only when the matching animation is
	 * non-null.
	 */
	private void toggle(boolean animate, Animation animIn, Animation animOut) {
		if (shown) {
			hide(animate && (animOut != null), animOut);
		} else {
			show(animate && (animIn != null), animIn, null);
		}
	}
}
