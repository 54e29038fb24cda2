/*
 * Holds the AudioRecord and AudioTrack handed in through setAudioRecords and setAudioTracks, and
 * tears down all call audio in releaseAudioTracks. That method stops and frees both objects and
 * clears the references. It then stops the ring, ringback, busy and DTMF tones and recorder
 * playback, calls CallSession.closeAllActiveSessions and cancels vibration.
 */
package com.zalrebex.zangi.core.managers

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Vibrator

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.Logger

object AudioRecordManager {
    private var mAudioRecord: AudioRecord? = null
    private var mAudioTrack: AudioTrack? = null

    fun releaseAudioTracks() {
        // 3 = recording, 1 = stopped
        if (mAudioRecord != null && mAudioRecord!!.recordingState == 3) {
            mAudioRecord?.stop()
        }
        // This check runs after the stop above, so a recorder that was recording is released too;
        // in any other state it is only dropped.
        if (mAudioRecord != null && mAudioRecord!!.recordingState == 1) {
            mAudioRecord?.release()
        }
        this.mAudioRecord = null
        // 1 = play state stopped
        if (mAudioTrack == null || mAudioTrack!!.playState != 1) {
            // Reached when the track is null, where the safe call does nothing, or when it does
            // not already report the stopped state; release follows either way.
            mAudioTrack?.stop()
        }
        mAudioTrack?.release()
        this.mAudioTrack = null
        val engine = ZangiEngine.getInstance()
        engine.getSoundService().stopRingTone()
        engine.getSoundService().stopRingBackTone()
        engine.getAudioRecorder().stopPlayback()
        engine.getSoundService().stopBusyTone()
        engine.getSoundService().stopDtmfTone()
        CallSession.closeAllActiveSessions()
        val vibrator = MainApplication.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.cancel()
        Logger.debug(SystemServiceManager.TAG, "SESSIONS RELEASED")
    }

    fun setAudioRecords(_mAudioRecord: AudioRecord) {
        mAudioRecord = _mAudioRecord
    }

    fun setAudioTracks(_mAudioTrack: AudioTrack) {
        mAudioTrack = _mAudioTrack
    }
}
