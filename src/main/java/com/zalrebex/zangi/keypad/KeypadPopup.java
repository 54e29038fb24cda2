/*
 * Detects the soft keyboard height by showing a zero-width, full-height popup that resizes with
 * the soft input, then measuring it on every global layout pass. Each pass runs measureKeypad,
 * which subtracts the popup's visible frame bottom from the display height and passes the result
 * and the orientation to the listener set through setListener. showKeypad only shows the popup
 * once the activity's content view has a window token. dismissKeypad clears the listener before
 * closing.
 */
package com.zalrebex.zangi.keypad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.zalrebex.elloapp.R;

public class KeypadPopup extends PopupWindow {

    private Activity activity;
    private int portraitKeypadHeight;
    private int landscapeKeypadHeight;
    private KeypadHeightListener listener;
    private View contentView;
    private View keypadView;

    public KeypadPopup(Activity activity, View whichView) {
        super(activity);

        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keypadView = inflater.inflate(R.layout.hidden_popupwindow_for_keypad, null, false);
        setContentView(keypadView);


        // ADJUST_RESIZE makes the popup's window shrink when the keyboard opens, so its visible
        // frame ends where the keyboard begins.
        setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // The activity's root content view serves as the anchor for showAtLocation and as the
        // source of the window token.
        contentView = activity.findViewById(android.R.id.content);

        setWidth(0);
        setHeight(LayoutParams.MATCH_PARENT);

        // A global layout pass fires whenever the resized popup is laid out again, so every
        // keyboard open, close or size change is measured.
        keypadView.getViewTreeObserver().addOnGlobalLayoutListener(() -> KeypadPopup.this.onLayoutChanged());
    }

    //returns the orientation of the screen
    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    //measures the height of keypad and notifies the listener
    private void measureKeypad() {
        //cur screen dimensions
        Point dimensions = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(dimensions);

        //rectangular area in window
        Rect rect = new Rect();
        keypadView.getWindowVisibleDisplayFrame(rect);

        int orientation = getOrientation();
        // For example, a display height of 1920 with a frame bottom of 1100 gives a keyboard
        // height of 820.
        int keypadHeight = dimensions.y - rect.bottom;// subtraction of screen by bottom of the rect to get keypad height

        // A zero height is reported without overwriting the stored per-orientation heights.
        if (keypadHeight == 0) notifyListener(0, orientation);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeypadHeight = keypadHeight;
            notifyListener(keypadHeight, orientation);
        } else {
            landscapeKeypadHeight = keypadHeight;
            notifyListener(keypadHeight, orientation);
        }
    }

    private void onLayoutChanged() {
        if (keypadView != null) measureKeypad();
    }


    private void notifyListener(int keypadHeight, int orientation) {
        if (listener != null) listener.onKeypadHeightChanged(keypadHeight, orientation);
    }

    public void dismissKeypad() {
        // The listener is cleared first, so any layout pass during or after dismissal reports
        // nothing.
        listener = null;
        dismiss();
    }

    public void setListener(KeypadHeightListener listener) {
        this.listener = listener;
    }

    public void showKeypad() {
        if (!isShowing()) {
            // Without a window token nothing is shown and nothing is reported, so the caller must
            // call again once the activity's window is attached.
            if (contentView.getWindowToken() != null) {
                setBackgroundDrawable(new ColorDrawable(0));
                showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }
}
