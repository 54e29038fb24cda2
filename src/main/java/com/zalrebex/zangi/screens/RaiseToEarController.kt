/*
 * Detects a raise-to-ear gesture from motion and proximity sensors and uses it to drive voice
 * message playback and recording. RaiseToEarController registers itself for accelerometer,
 * gravity, linear-acceleration and proximity events; each event updates the gravity and motion
 * vectors, advances a counter-based gesture state machine, and then dispatches to handleNear or
 * onFar. Near, after a completed gesture with the phone upright, switches playback to the earpiece
 * or starts a sensor-triggered recording; far undoes this. sensorPaused marks that a near action
 * is in effect and gates both onFar and stopRaiseToEar. Sensor listeners are registered only in
 * startRaiseToEar, after both callbacks are stored, which handleNear and onFar dereference with
 * !!.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.callui.ChatEventsListener
import com.zalrebex.zangi.callui.ChatFilterHelper
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.ActivityTracker
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.navigation.VoiceMessagePlayer
import com.zalrebex.zangi.utils.UiHelper
import kotlin.math.abs

class RaiseToEarController : SensorEventListener {
    companion object {
        private val TAG = RaiseToEarController::class.java.canonicalName
        /**
         * Sampling period in microseconds for the three motion sensors: 30,000 µs is about 33
         * samples per second. Proximity uses SENSOR_DELAY_NORMAL instead.
         */
        private var proximityDelay: Int = 1000 * 30
    }

    /**
     * Compared with isRecordProcess(); the sensor only starts or stops recording when it returns
     * NONE.
     */
    enum class RecordLock {
        LOCK, PROCESS, NONE
    }

    enum class RecordTrigger {
        SENSOR, CLICK, NONE
    }

    private var sensorManager: SensorManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var presenterListener: ChatFilterHelper? = null
    private var recordStateListener: ChatEventsListener? = null
    private var proximitySensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var linearAccelSensor: Sensor? = null
    private var gravitySensor: Sensor? = null
    private var isActive = false
    /**
     * -100 is the sentinel for no reading yet. Only the first proximity value is stored, so
     * hasProximityChanged turns true once any later reading differs from it and is never reset.
     * isNear is computed only from then on.
     */
    private var lastProximityReading = -100f
    private var hasProximityChanged = false
    private var isNear = false
    private var lastSensorTimestamp = 0L
    /**
     * Counts strong against-gravity samples from 0 up to 6; 6 means a full raise gesture.
     * stageCounter counts strong along-gravity samples up to 6, and strikeCount counts weak
     * samples, which reset both at 10.
     */
    private var gestureStage = 0
    private var lastMotionProjection = 0f
    private var stageCounter = 0
    private var strikeCount = 0
    private var lastGestureTime = 0L
    private var isPhoneUpright = false
    private var sensorPaused = false
    private var farFlagPending = false
    private var nearFlagPending = false
    private val gravityValues = FloatArray(3)
    private val filteredAcceleration = FloatArray(3)
    private val linearAcceleration = FloatArray(3)

    /**
     * If no SensorManager is available, every sensor field stays null and startRaiseToEar returns
     * at once.
     */
    init {
        sensorManager = SystemServiceManager.sensorManager
        val powerManager = SystemServiceManager.powerManager
        wakeLock = powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity")
        vibrator = SystemServiceManager.vibratorManager
        if (sensorManager != null) initialize()
    }

    private fun initialize() = setupSensors()

    /**
     * Does nothing unless a near action set sensorPaused and recording is not locked, so far
     * readings with nothing to undo are ignored.
     */
    private fun onFar() {
        if (recordStateListener!!.isLocked || !sensorPaused) return
        if (wakeLock != null && wakeLock!!.isHeld) wakeLock!!.release()
        sensorPaused = false

        // While playing, routes audio back to the speaker and pauses playback, rather than
        // continuing through the loudspeaker.
        if (BaseZangiFragment.getCallScreenState().playState == VoiceMessagePlayer.RecorderState.IN_PLAY) {
            Logger.warn(TAG, "far() PLAYING")
            setAudioRoute(true)
            sensorPaused = false
            presenterListener?.pausePlaybackUi()
            BaseZangiFragment.getCallScreenState().pausePlayback()
            presenterListener?.resetGestureUi()
            sensorPaused = false
        } else if (recordStateListener?.isRecordProcess() == RecordLock.NONE) {
            if (BaseZangiFragment.getCallScreenState().recordState == VoiceMessagePlayer.RecorderState.RECORDING) {
                Logger.warn(TAG, "far() RECORDING")
                sensorPaused = false

                // After 350 ms the recording is stopped; it is sent if its duration converts to at
                // least one second, otherwise the file is deleted.
                Handler().postDelayed({
                    BaseZangiFragment.getCallScreenState().stopAndRun(null)
                    if (UiHelper.msToSeconds(BaseZangiFragment.getCallScreenState().getFileDuration(BaseZangiFragment.getCallScreenState().recordingPath)) >= 1) {
                        presenterListener?.stopRecordingAndSend()
                    } else {
                        BaseZangiFragment.getCallScreenState().deleteFile(BaseZangiFragment.getCallScreenState().recordingPath)
                    }
                }, 350)
                sensorPaused = false
                vibrate()
            }
        }
    }

    /**
     * Any of these lookups may return null; startRaiseToEar checks which combination is present.
     * Failures while registering the call-state listener are swallowed.
     */
    private fun setupSensors() {
        proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        accelerometerSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        linearAccelSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
        try {
            val telephonyListener = PhoneStateListener()
            SystemServiceManager.telephonyManager?.listen(telephonyListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (_: Throwable) {
        }
    }

    /**
     * For example, a sensor with maximumRange 5 that reports 5 counts as far, and one reporting 0
     * counts as near. A sensor whose range is 3 and reports 3 is also far.
     */
    private fun isNearDistance(distance: Float): Boolean = distance < 5f && distance != proximitySensor!!.maximumRange

    /**
     * Called with 6 so that only a completed gesture triggers playback or recording. If the
     * activity tracker throws, the app is treated as being in the foreground.
     */
    private fun handleNear(expectedStage: Int) {
        try {
            val activityTracker = ActivityTracker.getInstance(MainApplication.getMainContext())
            if (activityTracker.isInBackground) return
        } catch (e: Exception) { }
        if (recordStateListener!!.isLocked) return
        // During an active call, the wake lock is taken for 20 minutes (1,200,000 ms) and
        // sensorPaused is set without any gesture check. If wakeLock is null, the comparison is
        // false and this branch is skipped.
        if (CallSession.hasActiveCall() && wakeLock?.isHeld == false) {
            wakeLock?.takeIf { !it.isHeld }?.acquire(20 * 60 * 1000L)
            sensorPaused = true
            return
        }
        if (gestureStage != expectedStage || !isPhoneUpright || !isNear) return

        if (BaseZangiFragment.getCallScreenState().playState == VoiceMessagePlayer.RecorderState.IN_PLAY) {
            Logger.warn(TAG, "near() PLAYING")
            setAudioRoute(false)
            // The screen-off wake lock is only taken once the proximity reading has actually
            // changed from its first value.
            if (hasProximityChanged) {
                wakeLock?.takeIf { !it.isHeld }?.acquire(20 * 60 * 1000L)
            }
            sensorPaused = true
            presenterListener?.showNearUi()
        } else if (recordStateListener!!.isRecordProcess() == RecordLock.NONE && BaseZangiFragment.getCallScreenState().recordState != VoiceMessagePlayer.RecorderState.RECORDING) {
            Logger.warn(TAG, "near() RECORDING")
            sensorPaused = true
            presenterListener?.showNearUi()
            presenterListener?.startRecording(RecordTrigger.SENSOR)
            // Vibration and the wake lock only follow when the recording actually starts.
            if (BaseZangiFragment.getCallScreenState().startRecordingIfAllowed()) {
                vibrate()
                if (hasProximityChanged) {
                    wakeLock?.takeIf { !it.isHeld }?.acquire(20 * 60 * 1000L)
                }
            }
        }
    }

    /**
     * proximitySensor is not null-checked here; startRaiseToEar returns early when it is null.
     */
    private fun registerListeners(listener: SensorEventListener) {
        gravitySensor?.let { sensorManager!!.registerListener(listener, it, proximityDelay) }
        linearAccelSensor?.let { sensorManager!!.registerListener(listener, it, proximityDelay) }
        accelerometerSensor?.let { sensorManager!!.registerListener(listener, it, proximityDelay) }
        sensorManager!!.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Returns silently when no activity is available. false disables the speakerphone and sets the
     * wired-headset flag, so playback moves away from the loudspeaker.
     */
    private fun setAudioRoute(speaker: Boolean) {
        val audioManager = ZangiConversationManager.activityRef?.get()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.mode = AudioManager.MODE_NORMAL
        if (speaker) {
            audioManager.isWiredHeadsetOn = false
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.isWiredHeadsetOn = true
        }
    }

    private fun unregisterListeners(listener: SensorEventListener) {
        linearAccelSensor?.let { sensorManager!!.unregisterListener(listener, it) }
        gravitySensor?.let { sensorManager!!.unregisterListener(listener, it) }
        accelerometerSensor?.let { sensorManager!!.unregisterListener(listener, it) }
        sensorManager!!.unregisterListener(listener, proximitySensor)
    }

    fun isSensorPaused() = sensorPaused

    /**
     * Needs proximity plus either an accelerometer or both gravity and linear acceleration. The
     * callbacks are replaced on every call, but state is reset and listeners registered only when
     * inactive, so repeated calls never double-register. Proximity history is kept across
     * restarts.
     */
    fun startRaiseToEar(presenterListener: ChatFilterHelper, chatRecordStateListener: ChatEventsListener) {
        if ((accelerometerSensor == null && (gravitySensor == null || linearAccelSensor == null)) || proximitySensor == null) return
        Logger.warn(TAG, "startRaiseToEarSensors")
        this.presenterListener = presenterListener
        this.recordStateListener = chatRecordStateListener
        if (!isActive) {
            gravityValues[0] = 0f; gravityValues[1] = 0f; gravityValues[2] = 0f
            linearAcceleration[0] = 0f; linearAcceleration[1] = 0f; linearAcceleration[2] = 0f
            filteredAcceleration[0] = 0f; filteredAcceleration[1] = 0f; filteredAcceleration[2] = 0f
            lastSensorTimestamp = 0L
            lastMotionProjection = 0f
            stageCounter = 0
            strikeCount = 0
            gestureStage = 0
            registerListeners(this)
            isActive = true
        }
    }

    /**
     * Any exception from the vibrator is logged and swallowed.
     */
    fun vibrate() {
        try {
            vibrator?.vibrate(50)
        } catch (e: Exception) {
            Logger.error(TAG, e.toString())
        }
    }

    /**
     * Ignored while sensorPaused, so listeners keep running until a far reading undoes the near
     * action and clears the flag.
     */
    fun stopRaiseToEar() {
        if (!isActive || (accelerometerSensor == null && (gravitySensor == null || linearAccelSensor == null)) || proximitySensor == null || sensorPaused) {
            return
        }
        Logger.warn(TAG, "stopRaiseToEarSensors")
        isActive = false
        isPhoneUpright = false
        isNear = false
        farFlagPending = false
        nearFlagPending = false
        unregisterListeners(this)
        if (hasProximityChanged) {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        if (event.sensor == proximitySensor) {
            if (lastProximityReading == -100f) {
                lastProximityReading = event.values[0]
            } else if (lastProximityReading != event.values[0]) {
                hasProximityChanged = true
            }
            if (hasProximityChanged) {
                isNear = isNearDistance(event.values[0])
            }
        } else if (event.sensor == accelerometerSensor) {
            // Low-pass filter separating gravity from raw accelerometer readings
            val filterFactor: Double = if (lastSensorTimestamp == 0L) {
                0.98
            } else {
                // Event timestamps are in nanoseconds, so dt is in seconds. For example, dt = 0.03
                // gives factor 1/1.03 ≈ 0.971, so each new sample contributes about 2.9% to
                // gravity.
                val dt = (event.timestamp - lastSensorTimestamp).toDouble() / 1_000_000_000.0
                1.0 / (1.0 + dt)
            }
            lastSensorTimestamp = event.timestamp
            val hp = 1.0 - filterFactor
            gravityValues[0] = (gravityValues[0] * filterFactor + event.values[0] * hp).toFloat()
            gravityValues[1] = (gravityValues[1] * filterFactor + event.values[1] * hp).toFloat()
            gravityValues[2] = (gravityValues[2] * filterFactor + event.values[2] * hp).toFloat()
            // A further smoothed gravity estimate, 80% gravity and 20% raw. It feeds only the
            // upright check below.
            filteredAcceleration[0] = gravityValues[0] * 0.8f + event.values[0] * 0.19999999f
            filteredAcceleration[1] = gravityValues[1] * 0.8f + event.values[1] * 0.19999999f
            filteredAcceleration[2] = gravityValues[2] * 0.8f + event.values[2] * 0.19999999f
            linearAcceleration[0] = event.values[0] - gravityValues[0]
            linearAcceleration[1] = event.values[1] - gravityValues[1]
            linearAcceleration[2] = event.values[2] - gravityValues[2]
        } else if (event.sensor == linearAccelSensor) {
            linearAcceleration[0] = event.values[0]
            linearAcceleration[1] = event.values[1]
            linearAcceleration[2] = event.values[2]
        } else if (event.sensor == gravitySensor) {
            // With a gravity sensor, its reading replaces the estimate directly in both arrays.
            gravityValues[0] = event.values[0]
            filteredAcceleration[0] = gravityValues[0]
            gravityValues[1] = event.values[1]
            filteredAcceleration[1] = gravityValues[1]
            gravityValues[2] = event.values[2]
            filteredAcceleration[2] = gravityValues[2]
        }

        if (event.sensor == linearAccelSensor || event.sensor == gravitySensor || event.sensor == accelerometerSensor) {
            // Raise gesture: motion along gravity first, then against it, tracked by the projection sign
            val currentProjection = gravityValues[0] * linearAcceleration[0] +
                    gravityValues[1] * linearAcceleration[1] +
                    gravityValues[2] * linearAcceleration[2]

            // Both the current and the previous projection must share a sign, so one stray sample
            // cannot advance a stage. A strong positive value (>15) at stage 0 while not near
            // raises stageCounter toward 6, and reaching 6 clears strikes.
            if (gestureStage != 6 && currentProjection > 0f && lastMotionProjection > 0f) {
                if (currentProjection > 15f && gestureStage == 0) {
                    if (stageCounter < 6 && !isNear) {
                        stageCounter++
                        if (stageCounter == 6) strikeCount = 0
                    }
                } else {
                    // Any weak positive sample before stageCounter reaches 6 resets everything.
                    // For example, three strong samples followed by one of 10 leave all counters
                    // at 0.
                    if (currentProjection < 15f) strikeCount++
                    if (strikeCount == 10 || stageCounter != 6 || gestureStage != 0) {
                        gestureStage = 0
                        stageCounter = 0
                        strikeCount = 0
                    }
                }
            } else if (gestureStage != 6 && currentProjection < 0f && lastMotionProjection < 0f) {
                // Once six strong along-gravity samples are seen, six samples below -15 complete
                // the gesture, and the time of completion is recorded for the timeout below.
                if (stageCounter == 6 && currentProjection < -15f) {
                    if (gestureStage < 6) {
                        gestureStage++
                        if (gestureStage == 6) {
                            stageCounter = 0
                            strikeCount = 0
                            lastGestureTime = System.currentTimeMillis()
                        }
                    }
                } else {
                    if (currentProjection > -15f) strikeCount++
                    if (strikeCount == 10 || stageCounter != 6 || gestureStage != 0) {
                        stageCounter = 0
                        gestureStage = 0
                        strikeCount = 0
                    }
                }
            }
            lastMotionProjection = currentProjection
            // Roughly upright and tilted sideways, in m/s². For example, (3, 5, 2) passes, while
            // lying flat at (0, 0, 9.8) fails on both y and x.
            isPhoneUpright = filteredAcceleration[1] > 2.5 && abs(filteredAcceleration[2]) < 4.0 && abs(filteredAcceleration[0]) > 1.5
        }

        // Each near event tries to act on a completed gesture and then clears the counters, so a
        // new raise is needed after every near reading.
        if (isNear) {
            handleNear(6)
            if (farFlagPending) {
                nearFlagPending = true
                farFlagPending = true
                nearFlagPending = false
            }
            gestureStage = 0
            stageCounter = 0
            strikeCount = 0
        } else if (!isNear) {
            // Runs on every far event, but onFar returns at once unless a near action is in
            // effect.
            onFar()
            when {
                farFlagPending -> farFlagPending = false
                nearFlagPending -> nearFlagPending = false
            }
        }

        // A completed gesture expires if no near reading follows within 1000 ms. abs keeps a
        // backwards clock change from blocking the reset.
        if (lastGestureTime != 0L && gestureStage == 6) {
            val elapsed = abs(System.currentTimeMillis() - lastGestureTime)
            if (elapsed > 1000) {
                gestureStage = 0
                stageCounter = 0
                strikeCount = 0
                lastGestureTime = 0L
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
