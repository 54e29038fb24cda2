/*
 * Records voice messages with a MediaRecorder while a timer samples microphone amplitude, and
 * plays saved messages with a single MediaPlayer whose progress drives a wave or seek-bar view and
 * a duration label. startRecording stops any playback first, and a broadcast receiver registered
 * in the constructor stops both recording and playback. Playback state is spread over player,
 * progressTimer, paused, stopped, playPosition and currentPath. playFile, pausePlayback,
 * resumePlayback, seekPlayback and stopPlayback move it between states, and ProgressTimer's ticks
 * push the position into views held by weak reference. Play-state changes go out as broadcasts
 * with a conversation refresh.
 */
package com.zalrebex.zangi.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.services.impl.StoragePaths.FileStorageHelper;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.managers2.VoiceMessageController;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.SimpleTextView;
import com.zalrebex.zangi.utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class VoiceMessagePlayer implements VoiceMessageController {
    /**
     * The one player, reused across messages; null when nothing is loaded. It is released and
     * nulled by stopPlayback and by playFile before it loads a new file.
     */
    private MediaPlayer player;
    /**
     * Non-null only while sampling; startAmplitudeSampling creates a timer only when this is null,
     * so a second start keeps the existing timer.
     */
    private NamedTimer amplitudeTimer;
    private MediaRecorder recorder;
    private Context context;
    private String logTag = VoiceMessagePlayer.class.getCanonicalName();
    /**
     * Set on each startRecording, even when the recorder then fails, and never cleared here.
     */
    private String recordingPath = null;
    /**
     * Holds the name argument of playFile and seekPlayback, not the file path, and those methods
     * compare against it.
     */
    private String currentPath = "";
    /**
     * Reset to 0:00 when playFile loads, set to the current position on each tick and to the full
     * duration when ProgressTimer finishes.
     */
    private String durationText = "0:00";
    private RecorderState recordState = RecorderState.READY;
    private RecorderState playState = RecorderState.STOPED_PLAY;
    /**
     * False only between startRecording and stopRecording or handleInvite; getRecorder hides the
     * recorder while this is true.
     */
    private boolean idle = true;
    /**
     * Together with player.isPlaying, paused and stopped decide isPaused and isPlayingNow;
     * stopPlayback leaves stopped true and paused false, and pausePlayback does the reverse.
     */
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Milliseconds to seek to on resume, cast to int wherever it is used.
     */
    private float playPosition = 0;
    private Handler handler = null;
    private WeakReference<View> progressView = null;
    private WeakReference<View> textView = null;
    /**
     * Chooses whether onTick casts the text view to SimpleTextView or to TextView.
     */
    private boolean textIsSimple = false;
    private ProgressTimer progressTimer;
    /**
     * Samples clamped to 0..100, appended by the timer thread and read by getWaveform and
     * getAmplitudes; each recording start replaces it with a new list.
     */
    private List<Byte> amplitudes = new ArrayList<Byte>();

    public VoiceMessagePlayer(Context context) {
        this.context = context;
        // new Handler() binds to the constructing thread's looper, so the constructor needs a
        // looper thread, and stopAndRun's delayed callbacks run on that thread.
        this.handler = new Handler();
        registerInviteReceiver();
    }

    /**
     * player is checked for null before isPlaying is called; the flags let a paused or stopped
     * player count as not playing.
     */
    private synchronized boolean isPlayingNow() {
        return player != null && !paused && !stopped && player.isPlaying();
    }

    /**
     * The callback runs after stopRecording returns, whether or not stopping threw inside it.
     */
    private void stopThenRun(final Runnable callback) {
        stopRecording();
        callback.run();
    }

    /**
     * Acts only on a paused player that still has a progress timer. It seeks to playPosition,
     * which pausePlayback saved and seekPlayback may have moved, and points progress at the given
     * view.
     */
    private synchronized void resumePlayback(View progress) {
        if (player != null && isPaused() && progressTimer != null) {
            try {
                player.seekTo((int) playPosition);
                player.start();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e.getMessage());
            }
            progressView = new WeakReference<>(progress);
            progressTimer = new ProgressTimer(player, 33);
            progressTimer.start();
            setPlayState(RecorderState.IN_PLAY);
            paused = false;
            stopped = false;
        }
    }

    private void sendPlayStateBroadcast(Context context, boolean isPlaying) {
        // The action and extra names are literal strings that receivers must match exactly.
        Intent intent = new Intent("com.zalrebex.elloapp.VOICE_MSG_UPDATE");
        intent.putExtra("com.zalrebex.elloapp.VOICE_MSG_PLAY_STATE", isPlaying);
        try {
            context.sendBroadcast(intent);
            // The refresh runs only if sendBroadcast did not throw; an exception from either call
            // is logged the same way.
            ZangiConversationManager.INSTANCE.refreshConversation();
        } catch (Exception e) {
            Logger.error(logTag, "context dead ");
        }
    }

    private void notifyRecordState(Context context, RecorderState state) {
        // The state is posted to the conversation manager singleton rather than broadcast.
        ZangiConversationManager.INSTANCE.postStatusUpdate(state);
    }

    private void setRecordState(RecorderState rs) {
        recordState = rs;
    }

    /**
     * Each start begins a fresh sample list.
     */
    private void startAmplitudeSampling() {
        amplitudes = new ArrayList<>();
        if (amplitudeTimer == null) {
            amplitudeTimer = new NamedTimer("Typing timer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (recorder != null) {
                        try {
                            // The reading is divided by one hundredth of the visualizer's maximum,
                            // mapping it to about 0..100; if that maximum were 10000, the divisor
                            // is 100 and a reading of 4200 gives 42. A zero divisor throws, and
                            // the catch drops that sample.
                            byte value = (byte) (recorder.getMaxAmplitude() / (int) (VisualizerView.Companion.getMaxAmplitude() / 100.0f));
                            if (value > 100) {
                                value = 100;
                            } else if (value < 0) {
                                value = 0;
                            }
                            amplitudes.add(value);
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage());
                        }
                    }
                }
            };
            // The first sample is taken after 50 ms and then every 20 ms, about 50 samples per
            // second.
            amplitudeTimer.schedule(task, 50, 20);
        }
    }

    private void registerInviteReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInvite();
            }
        };
        IntentFilter filter = new IntentFilter("com.zalrebex.elloapp.CALLING_PHONE_NUMBER_FOR_LOGIN");
        context.registerReceiver(receiver, filter);
    }

    /**
     * cancel stops future runs, purge drops the cancelled task, and nulling lets the next
     * recording create a new timer.
     */
    private void stopAmplitudeSampling() {
        if (amplitudeTimer != null) {
            amplitudeTimer.cancel();
            amplitudeTimer.purge();
            amplitudeTimer = null;
        }
    }

    /**
     * Returns silently, with the state unchanged, when storage is unavailable.
     */
    private void startRecording() {
        if (!FileUtils.isStorageAvailable()) {
            return;
        }
        idle = false;
        stopPlayback();
        long time = System.currentTimeMillis();
        // If prepare or start fails below, the exception is printed and the recording is torn
        // down again.
        setRecordState(RecorderState.RECORDING);
        // The file is named voice_ followed by the current epoch milliseconds and .m4a, inside the
        // storage directory.
        recordingPath = FileStorageHelper.getStorageDirectory() + "voice_" + time + ".m4a";
        // MediaRecorder needs this order: source, then output format, then encoder and encoder
        // settings, then output file, then prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // This records mono AAC audio at a 48 kHz sample rate and 48 kbit/s in an MPEG-4
        // container.
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioChannels(1);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setOutputFile(recordingPath);
        try {
            recorder.prepare();
            startAmplitudeSampling();
            recorder.start();
            notifyRecordState(context, RecorderState.RECORDING);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopRecording();
        }
    }

    /**
     * State and idle are reset before the recorder is touched, so even a failed stop leaves the
     * object ready to record again.
     */
    private void stopRecording() {
        setRecordState(RecorderState.READY);
        idle = true;
        if (recorder != null) {
            try {
                stopAmplitudeSampling();
                // MediaRecorder.stop throws when too little has been recorded; the catch logs it
                // and then skips the STOP_RECORDING post, while release and nulling still run.
                recorder.stop();
                notifyRecordState(context, RecorderState.STOP_RECORDING);
            } catch (Exception e) {
                Logger.info(logTag, e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public MediaRecorder getRecorder() {
        // Returns null whenever idle is true, even if a recorder object still exists.
        return (!idle)? recorder : null;
    }

    @Override
    public boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false when the file is missing or could not be deleted.
        return file.delete();
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    @Override
    public void handleInvite() {
        Logger.debug(logTag, "!!!!!Handle Invite");
        idle = true;
        stopPlayback();
        stopAndRun(null);
    }

    @Override
    public int getFileDuration(String path) {
        int duration = 0;
        if (path != null) {
            MediaPlayer tempPlayer = new MediaPlayer();
            try {
                tempPlayer.setDataSource(path);
                tempPlayer.prepare();
                duration = tempPlayer.getDuration();
            } catch (Exception ex) {
                Logger.debug(logTag, ex.getMessage());
            } finally {
                tempPlayer.release();
            }
        }
        return duration;
    }

    @Override
    public void seekPlayback(String path, String name, View view, int position) {
        if (progressTimer != null && player != null) {
            if (getCurrentPath().equals(name)) {
                // While paused, only the target is stored; the next resume seeks there.
                if (isPaused()) {
                    playPosition = player.getDuration() * position / 100;
                } else {
                    pausePlayback();
                    playPosition = player.getDuration() * position / 100;
                    resumePlayback(view);
                }
            } else {
                // A different message is loaded into the same player and marked paused at the
                // target, so a later playFile with this name resumes from that point.
                try {
                    progressTimer.onFinish();
                    progressTimer.cancel();
                    player.stop();
                    player.reset();
                    player.setDataSource(path);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    stopped = false;
                    paused = true;
                    playPosition = player.getDuration() * position / 100;
                    setCurrentPath(name);
                    setPlayState(RecorderState.STOPED_PLAY);
                    sendPlayStateBroadcast(context, true);
                    if (!isPaused()) {
                        pausePlayback();
                        resumePlayback(view);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public RecorderState getRecordState() {
        return recordState;
    }

    @Override
    public synchronized boolean isPaused() {
        // True only for a loaded player left paused by pausePlayback or seekPlayback that is not
        // actually playing.
        return paused && !stopped && !player.isPlaying();
    }

    @Override
    public synchronized void pausePlayback() {
        // Does nothing unless the player is playing and a timer exists.
        if (player != null && isPlayingNow()) {
            if (progressTimer != null) {
                paused = true;
                stopped = false;
                progressTimer.cancel();
                try {
                    player.pause();
                } catch (IllegalStateException e) {
                    Logger.error(logTag, e.getMessage());
                }
                // The position is saved so resumePlayback can seek back to it.
                playPosition = player.getCurrentPosition();
                setPlayState(RecorderState.PAUSED);
            }
        }
    }

    @Override
    public RecorderState getPlayState() {
        return playState;
    }

    @Override
    public synchronized boolean startRecordingIfAllowed() {
        // Recording starts only when requestPermissions returns true. The method still returns
        // true even if startRecording then returns early because storage is unavailable.
        if (PermissionHelper.requestPermissions(NotificationHelper.getInstance().getCurrentActivity(), 1012, true, null)) {
            startRecording();
            return true;
        }
        return false;
    }

    @Override
    public synchronized void stopAndRun(final Runnable callback) {
        if (callback != null && handler != null) {
            // Clearing all pending messages first means only the latest request runs: with two
            // calls 100 ms apart, only the second callback runs, 200 ms after the second call. A
            // null callback stops at once and leaves pending requests in place.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> stopThenRun(callback), 200);
        } else {
            stopRecording();
        }
    }

    // Downsamples the recorded amplitudes into count buckets; a sample that straddles a bucket
    // boundary is split and its remainder starts the next bucket.
    @Override
    public byte[] getWaveform(int count) {
        double v = 0;
        double carry = 0;
        // For example, 5 samples into 2 buckets gives sampleSize 2.5: bucket 0 is samples 0 and 1
        // plus half of sample 2, divided by 2.5. With no samples the result is count zeros.
        double sampleSize = amplitudes.size() / (double) count;
        double next = sampleSize;
        boolean first = false;
        byte[] waveform = new byte[count];
        for (int k = 0, j = 0; k < amplitudes.size(); k++) {
            // After a bucket is written, the next one starts from the carried share of the
            // boundary sample.
            if (first) {
                v = carry;
            }
            if (k < next - 1) {
                v += amplitudes.get(k);
                first = false;
            } else {
                int rateLeft = (int) next;
                // rate is the fractional position of the bucket boundary within this sample; that
                // share goes to the current bucket and the rest is carried.
                double rate = next - rateLeft;
                v += amplitudes.get(k) * rate;
                carry = amplitudes.get(k) * (1 - rate);
                next += sampleSize;
                first = true;
            }
            if (first) {
                // The sum is divided by sampleSize rather than by a sample count, because boundary
                // samples are only partly included.
                waveform[j] = (byte) (v / sampleSize);
                j++;
                v = 0;
            }
        }
        return waveform;
    }

    @Override
    public void stopPlayback() {
        // Only a playing player is torn down. A paused one stays loaded, but the flags below mark
        // it stopped, so playFile for the same name restarts it from the beginning instead of
        // resuming.
        if (player != null && isPlayingNow()) {
            if (progressTimer != null) {
                // onFinish is called directly to reset the progress view and the label before the
                // timer is cancelled.
                progressTimer.onFinish();
                progressTimer.cancel();
                progressTimer = null;
                player.stop();
                player.reset();
                player.release();
                player = null;
                setPlayState(RecorderState.STOPED_PLAY);
                sendPlayStateBroadcast(context, false);
            }
        }
        paused = false;
        stopped = true;
        playPosition = 0;
    }

    @Override
    public void setCurrentPath(String path) {
        currentPath = path;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public void playFile(String path, String name, View view)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // For the same name, a playing message is paused and a paused one is resumed. Anything
        // else tears down the old player and loads the file from the start.
        if (player != null && progressTimer != null) {
            if (getCurrentPath().equals(name)) {
                if (isPlayingNow()) {
                    pausePlayback();
                    sendPlayStateBroadcast(context, false);
                    return;
                }
                if (isPaused()) {
                    resumePlayback(view);
                    return;
                }
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
            } else {
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
            }
            player.release();
            player = null;
        }
        playPosition = 0;
        durationText = "0:00";
        File file = new File(path);
        // A missing file returns with any old player already released, and currentPath still names
        // the previous message.
        if (!file.exists()) {
            return;
        }
        setCurrentPath(name);
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException ex) {
            // A failed setDataSource reports not playing and returns; a failure in prepare instead
            // throws to the caller.
            sendPlayStateBroadcast(context, false);
            Logger.debug(logTag, ex.getMessage());
            return;
        }
        player.setVolume(1.0f, 1.0f);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.prepare();
        player.seekTo((int) playPosition);
        progressView = new WeakReference<>(view);
        // The timer is created before start, and its constructor broadcasts the playing state.
        progressTimer = new ProgressTimer(player, 33);
        setPlayState(RecorderState.IN_PLAY);
        player.start();
        progressTimer.start();
        // On completion the player stays loaded with its flags unchanged, so a later playFile for
        // the same name finds it neither playing nor paused and reloads it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (progressTimer != null) {
                    progressTimer.onFinish();
                    progressTimer.cancel();
                }
            }
        });
        paused = false;
        stopped = false;
    }

    @Override
    public byte[] getAmplitudes() {
        // Copies the samples into a new array, a snapshot of the list at the time of the call.
        byte[] amps = new byte[amplitudes.size()];
        for (int j = 0; j < amplitudes.size(); j++) {
            amps[j] = amplitudes.get(j);
        }
        return amps;
    }

    @Override
    public String getRecordingPath() {
        return recordingPath;
    }

    @Override
    public int getPlaybackStatus(String path) {
        // Returns -1 when no player exists or when path equals the loaded name, and 0 when another
        // message is loaded.
        if (player != null) {
            if (currentPath != null && currentPath.equals(path)) {
                return -1;
            }
            return 0;
        }
        return -1;
    }

    @Override
    public void setTextView(View view, boolean isSimple) {
        textIsSimple = isSimple;
        textView = new WeakReference<>(view);
    }

    @Override
    public void setProgressView(View view) {
        progressView = new WeakReference<>(view);
    }

    public void setPlayState(RecorderState ps) {
        playState = ps;
    }

    /**
     * Counts down the file's duration, ticking every interval milliseconds; both callers use 33,
     * about 30 updates a second.
     */
    private class ProgressTimer extends CountDownTimer {
        private MediaPlayer player;

        ProgressTimer(MediaPlayer player, long interval) {
            super(player.getDuration(), interval);
            this.player = player;
            sendPlayStateBroadcast(context, true);
        }

        private int calcPercent(int max, int current) {
            // For example, max 40000 and current 10000 give 25; a zero max gives 0 instead of
            // dividing by zero.
            return (max == 0) ? 0 : current * 100 / max;
        }

        @Override
        public void onFinish() {
            // Sets the label to the full duration and resets progress to zero.
            durationText = TimeFormatter.formatDuration(player.getDuration());
            setPlayState(RecorderState.STOPED_PLAY);
            sendPlayStateBroadcast(context, false);
            if (progressView != null && progressView.get() != null) {
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(0.0f);
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(0);
                }
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Uses the player's real position rather than the countdown remainder, so progress
            // follows seeks.
            int maxTick = player.getDuration();
            int currentTick = player.getCurrentPosition();
            durationText = TimeFormatter.formatDuration(player.getCurrentPosition());

            if (progressView != null && progressView.get() != null) {
                // The duration label is updated only beside an AudioWaveView, not for a SeekBar.
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(calcPercent(maxTick, currentTick));
                    if (textView != null && textView.get() != null) {
                        Logger.info("onTick", durationText);
                        if (textIsSimple) {
                            ((SimpleTextView) textView.get()).setText(durationText);
                        } else if (textView != null) {
                            ((TextView) textView.get()).setText(durationText);
                        }
                    }
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(calcPercent(maxTick, currentTick));
                }
            }
        }
    }

    /**
     * Shared by both state fields: the record state uses READY and RECORDING, STOP_RECORDING is
     * only posted, and the play state uses IN_PLAY, PAUSED and STOPED_PLAY.
     */
    public enum RecorderState {
        RECORDING,
        STOP_RECORDING,
        READY,
        IN_PLAY,
        PAUSED,
        STOPED_PLAY
    }
}
