/*
 * Drives a countdown shown in a TextView. Each tick writes the remaining whole seconds. On finish
 * it writes 00:00 through the optional format and passes the stored owner to the subclass's
 * onTimeout.
 */
package com.zalrebex.zangi;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.zangi.core.utils.Logger;

abstract public class VerifyPageCountDownTimer extends CountDownTimer {

    /**
     * Passed back unchanged to onTimeout when the countdown ends.
     */
    private Object owner;
    private TextView timerView;
    private String textFormat;

    public VerifyPageCountDownTimer(Object owner, long millisInFuture, long countDownInterval, TextView view, String textFormat) {
        super(millisInFuture, countDownInterval);
        this.timerView = view;
        this.textFormat = textFormat;
        this.owner = owner;
    }

    @Override public void onFinish() {
        // textFormat needs one %s slot for the time; when it is null the bare 00:00 is shown.
        String time = textFormat != null ? String.format(textFormat, "00:00") : "00:00";
        timerView.setText(time);
        Logger.info("TIMER_TEXT = ", timerView.getText().toString());
        this.onTimeout(owner);
    }

    @Override public void onTick(long millisUntilFinished) {
        // Ticks show the bare count without textFormat. Integer division truncates, so 4999 ms
        // remaining shows 4.
        timerView.setText(String.valueOf(millisUntilFinished / 1000));
        Logger.info("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + timerView.getText().toString());
        Logger.info("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = millisUntilFinished / 1000 = " + millisUntilFinished / 1000);
    }

    abstract public void onTimeout(Object owner);

}
