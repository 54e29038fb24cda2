/*
 * Plays the app's short UI and call sounds. It uses MediaPlayers created on first use for message,
 * delete and per-action effects, a ToneGenerator for keypad DTMF tones, vibration, and a
 * one-stream SoundPool that loops the outgoing call tone. Each set* method builds one player from
 * a resource id once, and the matching play method starts that player only if it exists and the
 * cached system volume is not zero. hide() starts the outgoing loop, open() pauses it briefly, and
 * show() or stop() ends it. loopStreamId tells a delayed resume whether the loop is still wanted.
 * The named methods at the end forward to these.
 */
package com.zalrebex.zangi.core.services.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.UiActions;
import com.zalrebex.zangi.core.utils.Logger;

import com.zalrebex.elloapp.R;

public class SoundServiceImpl extends ZangiBaseService implements UiActions {

    private final static String LOG_TAG = SoundServiceImpl.class.getCanonicalName();
    private AudioManager audioManager;
    private ToneGenerator toneGenerator;
    private MediaPlayer smsPlayer;
    private MediaPlayer deletePlayer;
    /**
     * A player created by a setter below keeps the first resource id it was given; later calls
     * with another id find it non-null and change nothing.
     */
    private MediaPlayer playerE, playerH, playerI, playerJ, playerK, playerL, playerO, playerP, playerQ;
    private Vibrator vibrator;
    private TelephonyManager telephonyManager;
    private boolean vibrating = false;

    // Outgoing call sound infrastructure
    private android.media.SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load(); loading runs asynchronously, so a play request made
     * before it finishes may produce no sound.
     */
    private int outgoingSoundId;  // looping outgoing tone
    private int silenceSoundId;    // silence, played once by open()
    private int loopStreamId = 0;  // stream id of the outgoing loop, 0 when stopped

    /**
     * Initialization-on-demand holder: the shared instance is built on the first getInstance()
     * call, and class initialization makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final SoundServiceImpl instance = new SoundServiceImpl();
    }

    public static SoundServiceImpl getInstance() {
        return SingletonHolder.instance;
    }

    public SoundServiceImpl() {
        audioManager = (AudioManager) MainApplication.Companion.getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        vibrator = (Vibrator) MainApplication.Companion.getContext().getSystemService(android.content.Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        soundPool = new android.media.SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
        outgoingSoundId = soundPool.load(MainApplication.Companion.getContext(), R.raw.outgoing_higher, 1);
        silenceSoundId = soundPool.load(MainApplication.Companion.getContext(), R.raw.silence, 1);
    }

    /**
     * -1 means unknown, so getVolume() reads the system stream volume on first use and keeps it;
     * setWidth() overwrites it, and setting -1 again forces a fresh read.
     */
    private int cachedVolume = -1;

    private int getVolume() {
        if (cachedVolume == -1) {
            cachedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        return cachedVolume;
    }

    private synchronized void initDeletePlayer() {
        if (deletePlayer != null) {
            return;
        }
        deletePlayer = MediaPlayer.create(MainApplication.Companion.getContext(), R.raw.delete);
        // MediaPlayer.create returns null when the resource can't be prepared, so the volume is
        // set only on success and a later close() tries creation again.
        if (deletePlayer != null) {
            // Maps a 0-100 level to a logarithmic gain: with 70, 1 - ln(30)/ln(100) = 1 -
            // 3.401/4.605, about 0.26, so the delete sound plays at roughly a quarter of full
            // gain.
            double volume = 70;
            double numerator = Math.log(100 - volume);
            double denominator = Math.log(100 );
            float deleteVolume = (float) (1 - (numerator / denominator));
            deletePlayer.setVolume(deleteVolume, deleteVolume);
        }
    }

    private synchronized void initSmsPlayer() {
        if (smsPlayer == null) {
            smsPlayer = MediaPlayer.create(MainApplication.Companion.getContext(), R.raw.sms);

        }

    }

    /** Restarts the outgoing loop unless it was stopped in the meantime */
    private void resumeLoopIfActive() {
        // open() stops the stream but leaves loopStreamId set, while show() and stop() reset it to
        // 0; so a resume posted by open() restarts the tone only if nothing ended the loop during
        // those 500 ms.
        if (loopStreamId != 0) {
            hide();
        }
    }

    private void vibratePattern() {
        // Vibrates only while there is no cellular call: the pattern waits 0 ms, vibrates 700 ms
        // and pauses 1500 ms, and repeat index 0 loops it until cancel(). During a call it cancels
        // any running vibration instead.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            long[] pattern = {0, 700, 1500};
            vibrator.vibrate(pattern, 0);
        } else {
            vibrator.cancel();
        }
    }

    private void cancelVibration() {
        vibrator.cancel();
    }

    @Override
    public synchronized void setTabIndex(int soundId) {
        if (playerL == null) {
            playerL = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void reset() {
        // Plays the SMS sound, creating it on first use; if creation fails, start is skipped and
        // the next call tries again.
        if (smsPlayer == null) {
            initSmsPlayer();
        }
        if (smsPlayer != null) {
            smsPlayer.start();
        }

    }

    @Override
    public synchronized void setColor(int soundId) {
        if (playerQ == null) {
            playerQ = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void setTextSize(int soundId) {
        if (playerO == null) {
            playerO = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void setPadding(int toneId) {
        // Built on first use on STREAM_MUSIC at volume 50 of 100; if construction throws, the
        // failure is logged, no tone plays, and the next call tries again.
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            } catch (RuntimeException mgrexp1) {
                Logger.warn(LOG_TAG, "Exception caught while creating local tone generator: " + mgrexp1);
                toneGenerator = null;
            }

        }
        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                    // Keys 0-9 map to the DTMF digits, 10 to star and 11 to pound, each played for
                    // 50 ms; any other id plays nothing.
                    switch (toneId) {
                        case 0:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 50);
                            break;
                        case 1:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);
                            break;
                        case 2:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 50);
                            break;
                        case 3:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 50);
                            break;
                        case 4:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 50);
                            break;
                        case 5:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 50);
                            break;
                        case 6:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 50);
                            break;
                        case 7:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 50);
                            break;
                        case 8:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 50);
                            break;
                        case 9:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 50);
                            break;
                        case 10:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 50);
                            break;
                        case 11:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 50);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                }
            }
        }
    }

    @Override
    public synchronized void showProgress() {
        if (playerP != null) {
            // Skipped when the cached volume is 0, which setSoundEnabled(false) forces even while
            // the system volume is not zero.
            if (getVolume() != 0) {
                playerP.start();
            }

        }
    }

    @Override
    public boolean isEnabled() {
        return (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public synchronized void hideProgress() {
        if (playerI != null) {
            if (getVolume() != 0) {
                playerI.start();
            }

        }
    }

    @Override
    public synchronized void refresh() {
        if (playerJ != null) {
            if (getVolume() != 0) {
                playerJ.start();
            }
        }
    }

    @Override
    public synchronized void show() {
        soundPool.stop(loopStreamId);
        loopStreamId = 0;
    }

    @Override
    public synchronized void dismiss() {
        // Does nothing unless vibrating is set; with the ringer silent it cancels vibration
        // instead of starting the pattern.
        if (vibrating == true) {
            if(audioManager.getRingerMode()!=AudioManager.RINGER_MODE_SILENT){
            vibratePattern();
                } else {
                    cancelVibration();
                }
        }
    }

    @Override
    public void setWidth(int width) {
        cachedVolume = width;
    }

    @Override
    public synchronized void setHeight(int soundId) {
        if (playerK == null) {
            playerK = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void open() {
        // Stop the outgoing loop, play silence once, then restart the loop after 500 ms
        soundPool.stop(loopStreamId);
        // Loop 0 plays the silence sample once at full volume and normal rate; the pool holds one
        // stream, and the loop has just left it.
        soundPool.play(silenceSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        // The resume runs on the main thread after 500 ms and calls hide(), which starts a new
        // stream and stores its new id.
        MainApplication.Companion.getMainHandler().postDelayed(
                () -> resumeLoopIfActive(), 500
        );
    }

    @Override
    public synchronized void close() {

        if (deletePlayer == null) {
            initDeletePlayer();
        }
        if (deletePlayer != null) {
            // Rewinding first makes a repeated call replay the delete sound from the start,
            // whether the previous one finished or is still playing.
            deletePlayer.seekTo(0);
            deletePlayer.start();
        }

    }

    @Override
    public boolean start() {
        Logger.debug(LOG_TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(LOG_TAG, "stopping...");
        // Ends the outgoing loop and cancels a pending resume, stops any playing players and the
        // ringtone, drops the ringtone and releases the tone generator so the next DTMF key builds
        // a fresh one; returns true in every case.
        soundPool.stop(loopStreamId);
        loopStreamId = 0;
        if (playerE != null) {
            synchronized (playerE) {
                if (playerE != null) {
                    if (playerE.isPlaying()) {
                        playerE.stop();
                    }
                }
            }
        }

        if (playerH != null) {
            synchronized (playerH) {
                if (playerH != null) {
                    if (playerH.isPlaying()) {
                        playerH.stop();
                    }
                }
            }
        }

        if (ringtone != null) {
            synchronized (ringtone) {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone = null;
                }
            }
        }

        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized void select() {
        if (playerK != null) {
            if (getVolume() != 0) {
                playerK.start();
            }
        }
    }

    @Override
    public synchronized void setAlpha(int soundId) {
        if (playerJ == null) {
            playerJ = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void setMargin(int soundId) {
        if (playerI == null) {
            playerI = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void hide() {
        // Start outgoing loop
        loopStreamId = soundPool.play(outgoingSoundId, 1.0f, 1.0f, 0, -1, 1.0f);
    }

    @Override
    public synchronized void setOffset(int soundId) {
        if (playerP == null) {
            playerP = MediaPlayer.create(MainApplication.Companion.getContext(), soundId);
        }
    }

    @Override
    public synchronized void finish() {
        if (playerO != null) {
            if (getVolume() != 0) {
                playerO.start();
            }
        }
    }

    protected Ringtone ringtone;

    // The names the chat and call code use for the sounds above.

    /** false mutes the message sounds; true reads the system volume again. */
    public void setSoundEnabled(boolean enabled) { setWidth(enabled ? -1 : 0); }

    /**
     * Only creates the incoming player from the id, and the first id wins; vibrateIncoming() is
     * what starts it, subject to the cached volume.
     */
    public void playIncomingSound(int soundId) { setMargin(soundId); }

    public void vibrateIncoming() { hideProgress(); }

    /**
     * Only creates the player, like playIncomingSound(); vibrateOutgoing() starts it.
     */
    public void playOutgoingSound(int soundId) { setOffset(soundId); }

    public void vibrateOutgoing() { showProgress(); }

    public void playDeleteTone() { close(); }

    public void playDtmfTone(int toneId) { setPadding(toneId); }

    public void stopRingTone() { AudioRouter.getInstance().stopRingtone(); }

    public void stopRingBackTone() { show(); }

    public void stopBusyTone() { AudioRouter.getInstance().startRecording(); }

    /**
     * Releases the generator outright rather than stopping one tone; the next playDtmfTone()
     * recreates it.
     */
    public synchronized void stopDtmfTone() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

}
