package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.utils.LetterTileDrawer;
import com.zalrebex.zangi.utils.UiHelper;

/**
 * Base of the call screens (outgoing call, call in progress): ends the call, closes the screen,
 * shows the other side's picture and name, and passes state to the calling activity.
 */
public class BaseCallFragment extends BaseZangiFragment {

    /** How long the last call state stays readable before a delayed close, in ms. */
    private static final long CLOSE_DELAY_MS = 1500;

    public ZangiEngine getEngine() {
        return ZangiEngine.getInstance();
    }

    public ZangiEngine getAppInstance() {
        return getEngine();
    }

    /** State the calling activity reads back when it rebuilds its screen. */
    public Bundle getActivityArgs2() {
        return getEngine().getScreenService().getSavedState();
    }

    /** Ends the current call and closes the screen. Returns false when the hang-up failed. */
    public boolean hangUpCall() {
        CallSession session = CallSession.getCurrentSession();
        if (session != null && !session.hangUp()) {
            return false;
        }
        closeCallScreen(true);
        return true;
    }

    /** Closes the screen, after a short pause when delayed so the last state can be read. */
    public void closeCallScreen(boolean delayed) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        if (delayed) {
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (!activity.isFinishing()) activity.finish();
            }, CLOSE_DELAY_MS);
        } else {
            activity.finish();
        }
    }

    /** Closes the screen unless another call is still active. */
    public void finishIfNoActiveCalls() {
        if (!CallSession.hasActiveCall()) {
            closeCallScreen(false);
        }
    }

    public void closeCall3() {
        closeCallScreen(false);
    }

    public void closeVideoCall3() {
        closeCallScreen(false);
    }

    /**
     * Shows the contact's picture (or its initials) and name. Returns true when the contact has a
     * picture of its own.
     */
    public boolean loadContactAvatar(Contact contact, ImageView avatarView, ImageView backgroundView, View backgroundLayer,
                                     TextView nameView, String name, int avatarVersion, boolean blurBackground, String key) {
        Bitmap avatar = contact != null ? contact.getAvatar(avatarVersion) : null;
        boolean hasPicture = avatar != null;
        if (!TextUtils.isEmpty(name) && nameView != null) {
            nameView.setText(name);
        }
        if (avatar == null) {
            String letters = TextUtils.isEmpty(name) ? "" : name;
            avatar = new LetterTileDrawer(getMainContext(), true).getLetterTile(letters, key == null ? 0 : key.hashCode(), UiHelper.dpToPxInt(120));
        }
        if (avatarView != null) {
            avatarView.setImageBitmap(UiHelper.toCircleBitmapNoScale(avatar));
        }
        if (backgroundView != null) {
            backgroundView.setImageBitmap(avatar);
            backgroundView.setAlpha(blurBackground ? 0.5f : 1f);
        }
        if (backgroundLayer != null) {
            backgroundLayer.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
        }
        return hasPicture;
    }

    /** Shrinks the text until it fits on one line of the view's width. */
    public void fitTextSize(TextView view, float textSize) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0) return;
        float size = textSize;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        while (size > 1 && view.getPaint().measureText(view.getText().toString()) > width) {
            size -= 1;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /** The loudspeaker was switched on or off: the screen stays on while the phone is held away. */
    public void onSpeakerModeChanged(boolean speakerOn) {
        Activity activity = getActivity();
        if (activity != null) {
            if (speakerOn) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
}
