/*
 * Splits the raw amplitude array evenly across as many bars as fit the padded width. Each bar is
 * scaled by the loudest sample in its slice and by an expansion factor animated on new data, and
 * bars left of the progress position take the played colour. Progress moves through setProgress,
 * which clamps it and reports it as not from the user, or through touch, which maps x to 0 to 100.
 * Touch works only once data has been set.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The waveform of a voice message: one bar per chunk of the recorded amplitudes, the played part
 * in the first colour and the rest in the wave colour. Dragging on it moves the progress
 * (0 to 100) and reports it to the OnProgressListener.
 */
public class AudioWaveView extends View {

    private static final float MAX_PROGRESS = 100f;

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private byte[] rawData;
    private int chunkWidth = 2;
    private int chunkSpacing = 1;
    private int minChunkHeight = 2;
    private int chunkHeight;
    private boolean expansionAnimated = true;
    /**
     * Scale from 0 to 1 applied to every bar height; it stays at 1 unless an expansion animation
     * is running.
     */
    private float expansion = 1f;
    private float progress;
    private OnProgressListener onProgressListener;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    /** For a layout that declares the view. */
    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playedPaint.setColor(Color.DKGRAY);
        wavePaint.setColor(Color.LTGRAY);
    }

    public void setChunkWidth(int width) {
        // Keeping the width at least 1 and the spacing at least 0 keeps the step in onDraw above
        // zero, so the division by it can't fail.
        chunkWidth = Math.max(1, width);
        invalidate();
    }

    public void setChunkSpacing(int spacing) {
        chunkSpacing = Math.max(0, spacing);
        invalidate();
    }

    public void setMinChunkHeight(int height) {
        minChunkHeight = height;
        invalidate();
    }

    /** The tallest bar; 0 uses the view's height. */
    public void setChunkHeight(int height) {
        chunkHeight = height;
        invalidate();
    }

    /** Whether the bars grow from the middle when new data is set. */
    public void setExpansionAnimated(boolean animated) {
        expansionAnimated = animated;
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        invalidate();
    }

    public void setWaveFisrtColor(int color) {
        playedPaint.setColor(color);
        invalidate();
    }

    public void setRawData(byte[] data) {
        rawData = data;
        if (expansionAnimated) {
            // Each call animates the expansion from 0 to 1 over 300 ms and redraws on every frame,
            // so the bars rise from their minimum height to full height.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
            animator.addUpdateListener(a -> {
                expansion = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            expansion = 1f;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    /** Moves the played part; reaching 100 tells the listener the end was reached. */
    public void setProgress(float value) {
        // Example: 120 becomes 100 and triggers onProgressFinished; -5 becomes 0.
        progress = Math.max(0f, Math.min(MAX_PROGRESS, value));
        invalidate();
        if (onProgressListener != null) {
            // Reported with fromUser false, so the interface's default onProgressChanged does not
            // forward it to onProgress.
            onProgressListener.onProgressChanged(progress, false);
            if (progress >= MAX_PROGRESS) {
                onProgressListener.onProgressFinished(progress);
            }
        }
    }

    public OnProgressListener getOnProgressListener() {
        return onProgressListener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        int step = chunkWidth + chunkSpacing;
        int count = width / step;
        if (count == 0) return;
        int maxHeight = chunkHeight > 0 ? Math.min(chunkHeight, height) : height;
        float centerY = getPaddingTop() + height / 2f;
        // Example: 100 px of content with 2 px bars and 1 px spacing gives 33 bars. At progress
        // 50, every bar whose left edge lies less than 50 px past the left padding is drawn in the
        // played colour.
        float playedX = getPaddingLeft() + width * progress / MAX_PROGRESS;
        for (int i = 0; i < count; i++) {
            float level = amplitudeAt(i, count);
            // minChunkHeight keeps silent bars visible, along with bars at the start of the
            // expansion.
            float barHeight = Math.max(minChunkHeight, level * maxHeight * expansion);
            float left = getPaddingLeft() + i * step;
            Paint paint = left < playedX ? playedPaint : wavePaint;
            canvas.drawRect(left, centerY - barHeight / 2f, left + chunkWidth, centerY + barHeight / 2f, paint);
        }
    }

    /** The loudest sample (recorded as 0 to 100) in the part of the data that bar index covers, from 0 to 1. */
    private float amplitudeAt(int index, int count) {
        if (rawData == null || rawData.length == 0) return 0f;
        // The product is computed in long so large arrays can't overflow int. Example: 10 samples
        // over 4 bars give the slices 0-2, 2-5, 5-7 and 7-10. With 3 samples over 5 bars,
        // neighbouring bars share a sample, because to is at least from plus one.
        int from = (int) ((long) index * rawData.length / count);
        int to = Math.max(from + 1, (int) ((long) (index + 1) * rawData.length / count));
        int max = 0;
        for (int i = from; i < to && i < rawData.length; i++) {
            // A byte of -128 gives 128, which the cap below turns into full height.
            max = Math.max(max, Math.abs((int) rawData[i]));
        }
        return Math.min(1f, max / 100f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rawData == null || !isEnabled()) return super.onTouchEvent(event);
        float value = toProgress(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // A press does not move the progress; it only reports where tracking starts.
                if (onProgressListener != null) onProgressListener.onProgressStarted(progress);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Unlike setProgress, a drag never fires onProgressFinished, even at 100.
                progress = value;
                invalidate();
                if (onProgressListener != null) onProgressListener.onProgressChanged(progress, true);
                return true;
            case MotionEvent.ACTION_UP:
                progress = value;
                invalidate();
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(progress, true);
                    onProgressListener.onStopTracking(progress);
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends tracking at the last dragged position.
                if (onProgressListener != null) onProgressListener.onStopTracking(progress);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float toProgress(float x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) return 0f;
        // Example: 10 px of left padding and 200 px of content width put x = 110 at 50. Touches
        // outside the content clamp to 0 or 100.
        return Math.max(0f, Math.min(MAX_PROGRESS, (x - getPaddingLeft()) * MAX_PROGRESS / width));
    }
}
