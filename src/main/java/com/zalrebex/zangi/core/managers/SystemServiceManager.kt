/*
 * Provides process-wide access to Android system services and wraps them in helpers for wake
 * locks, screen and network state, vibration, CPU figures, foreground detection, locale switching
 * and notification channels. Each service getter fetches its service from MainApplication.context
 * on first use and caches it in a private field, and every helper below goes through those getters
 * or cached fields. getNotificationManager is the hub for channels: it reads flags from the
 * "NOTIFICATION" shared preferences, deletes and recreates channels under new time-stamped ids
 * when a flag asks for it, and records the new ids back in those preferences. The power-lock
 * methods share one cached WakeLock, so acquire and release calls act on the same object.
 */
package com.zalrebex.zangi.core.managers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PreferenceUtils

import com.zalrebex.elloapp.R

import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale

object SystemServiceManager {
    /**
     * Built from the object's canonical class name and used as the log tag, and also as the tag of
     * the shared wake lock created in acquirePowerLock.
     */
    val TAG: String = SystemServiceManager::class.java.canonicalName

    /**
     * Cache fields behind the public getters below; each stays null until its getter is first read
     * and is then reused for the life of the process.
     */
    private var sActivityManager: ActivityManager? = null
    private var sPowerManager: PowerManager? = null
    private var sTelephonyManager: TelephonyManager? = null
    private var sSensorManager: SensorManager? = null
    private var sNotifManager: NotificationManager? = null

    private var sAudioManager: AudioManager? = null
    private var sConnectivityManager : ConnectivityManager? = null
    private var sVibratorManager : Vibrator? = null
    private var sKeyguardManager : KeyguardManager? = null
    /**
     * One wake lock shared by both acquirePowerLock overloads and releasePowerLock. Whichever
     * overload runs first decides its flags, and the other overload then reuses that same lock.
     */
    private var sPowerManagerLock:PowerManager.WakeLock? = null
    
    /**
     * Prefixes for notification channel ids. Real channel ids are a prefix plus a millisecond
     * timestamp, such as "SMS_NOTIFICATION" + 1234 giving "SMS_NOTIFICATION1234", so each
     * recreated channel gets an id it has not used before.
     */
    var STANDARD_NOTIFICATION = "APP_NOTIFICATION"
        private set
    var SMS_NOTIFICATION = "SMS_NOTIFICATION"
        private set
    var OFFLINE_SMS_NOTIFICATION = "OFFLINE_SMS_NOTIFICATION"
        private set
    var GROUP_NOTIFICATION = "GROUP_NOTIFICATION"
        private set
    var IN_CALL_NOTIFICATION = "APP_IN_CALL_NOTIFICATION"
        private set
    var IN_CALL_NOTIFICATION_FOR_GROUND = "IN_CALL_NOTIFICATION_FOR_GROUND"
        private set
    var IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND = "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND"
        private set
    var MISSESD_CALL_NOTIFICATION = "MISSESD_CALL_NOTIFICATION"
        private set
    /**
     * Message whose type chooseNotificationType reads when a channel's sound is set. The sound is
     * chosen from whatever value this field holds at the moment a channel is created, and later
     * changes do not affect channels that already exist.
     */
    var SMsgNotification: MsgNotification? = null

    /**
     * Same lazy pattern in every getter below: fetch the service on the first read and return the
     * cached instance afterwards. The result is nullable because the cast accepts a null service.
     */
    val activityManager: ActivityManager?
        get() {
            if (sActivityManager == null) {
                val context = MainApplication.context
                sActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            }
            return sActivityManager
        }

    val powerManager: PowerManager?
        get() {
            if (sPowerManager == null) {
                val context = MainApplication.context
                sPowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            }
            return sPowerManager
        }

    val telephonyManager: TelephonyManager?
        get() {
            if (sTelephonyManager == null) {
                val context = MainApplication.context
                sTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            }
            return sTelephonyManager
        }

    val sensorManager: SensorManager?
        get() {
            if (sSensorManager == null) {
                val context = MainApplication.context
                sSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            }
            return sSensorManager
        }

    val audioManager: AudioManager?
        get() {
            if (sAudioManager == null) {
                val context = MainApplication.context
                sAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            }
            return sAudioManager
        }

    val connectivityManager : ConnectivityManager?
        get() {
            if (sConnectivityManager == null) {
                val context = MainApplication.context
                sConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            }
            return sConnectivityManager
        }

    val vibratorManager : Vibrator?
        get() {
            if (sVibratorManager == null) {
                val context = MainApplication.context
                sVibratorManager = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            }
            return sVibratorManager
        }

    val keyguardManager : KeyguardManager?
        get() {
            if (sKeyguardManager == null) {
                val context = MainApplication.context
                sKeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            }
            return sKeyguardManager
        }

    /**
     * Assigns the same values the property initializers already set, so the ids are fixed once the
     * object is initialized.
     */
    init {
        IN_CALL_NOTIFICATION = "APP_IN_CALL_NOTIFICATION"
        IN_CALL_NOTIFICATION_FOR_GROUND = "IN_CALL_NOTIFICATION_FOR_GROUND"
        IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND = "IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND"
        STANDARD_NOTIFICATION = "APP_NOTIFICATION"
        SMS_NOTIFICATION = "SMS_NOTIFICATION"
        OFFLINE_SMS_NOTIFICATION = "OFFLINE_SMS_NOTIFICATION"
        GROUP_NOTIFICATION = "GROUP_NOTIFICATION"
        MISSESD_CALL_NOTIFICATION = "MISSESD_CALL_NOTIFICATION"
    }

    // Power management stuff
    fun acquirePartialWakeLock(timeout: Long): Boolean {
        // Creates a new wake lock on each call; it is not stored in any field, so it ends only
        // when its timeout runs out. Returns true once acquire is called, and returns false when
        // the power manager is null or any exception is thrown.
        try {
            val pm = powerManager
            if (pm != null) {
                // The current time in milliseconds, as a string, serves as the lock's tag.
                val tag = System.currentTimeMillis().toString()
                // On Lollipop and later the lock dims the screen on and wakes the device; on older
                // releases it is a partial CPU lock that also wakes the device and keeps the
                // screen on briefly after release.
                val wl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag)
                } else {
                    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag)
                }
    
                // A lock that was just created is not held yet, so this branch runs whenever
                // newWakeLock returns normally.
                if (!wl.isHeld) {
                    wl.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Exception in func acquirePartialWakeLock")
            return false
        }
        
        return false
    }
    
    /**
     * Does the same work as acquirePartialWakeLock, with identical flags and an identical timeout
     * path, and logs the same message when an exception is caught.
     */
    fun acquireFullWakeLock(timeout: Long): Boolean {
        try {
            val pm = powerManager
            if (pm != null) {
                val tag = System.currentTimeMillis().toString()
                val wl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag)
                } else {
                    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag)
                }
    
                if (!wl.isHeld) {
                    wl.acquire(timeout)
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Exception in func acquirePartialWakeLock")
            return false
        }

        return false
    }

    /**
     * Uses isInteractive on API levels above KITKAT_WATCH and the older isScreenOn below them.
     * Returns false when no power manager is available, so callers such as isAppInBackground treat
     * that case as screen off.
     */
    fun isDeviceScreenOn(): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager?.isInteractive ?: false
        } else {
            powerManager?.isScreenOn ?: false
        }
    }

    /**
     * Holds the CPU without a timeout until releasePowerLock runs. Returns false only when the
     * power manager is null; in every other case it returns true, whether the lock was newly
     * acquired or already held.
     */
    fun acquirePowerLock(): Boolean {
        if (sPowerManagerLock == null) { 
            val pm = powerManager
            if (pm == null) { 
                Logger.error(TAG, "Null Power manager from the system") 
                return false 
            } 
            sPowerManagerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG) 
            // Without reference counting, several acquire calls are undone by a single release.
            // The isHeld check below also skips acquiring again while the lock is held.
            sPowerManagerLock?.setReferenceCounted(false) 
        }
        
        if (sPowerManagerLock == null) { 
            return false 
        }
        
        // Synchronizes on the lock object itself so that the isHeld check and the acquire run as
        // one step against releasePowerLock.
        synchronized(sPowerManagerLock!!) { 
            if (sPowerManagerLock!!.isHeld == false) { 
                Logger.info(TAG, "acquirePowerLock()") 
                sPowerManagerLock!!.acquire() 
            }
        }
        
        return true
    }

    /**
     * Timed version of acquirePowerLock. When the lock is already held, the new timeout is not
     * applied because acquire is skipped.
     */
    fun acquirePowerLock(timeout: Long): Boolean {
        if (sPowerManagerLock == null) { 
            val pm = powerManager
            if (pm == null) { 
                Logger.error(TAG, "Null Power manager from the system") 
                return false 
            } 
    
            // These flags take effect only when this overload is the one that creates the shared
            // lock. If the untimed overload created it first, this call reuses that plain partial
            // lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sPowerManagerLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG)
            } else {
                sPowerManagerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE or PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG)
            }
    
            sPowerManagerLock?.setReferenceCounted(false) 
        }
        
        if (sPowerManagerLock == null) { 
            return false 
        }
        
        synchronized(sPowerManagerLock!!) { 
            if (sPowerManagerLock!!.isHeld == false) { 
                Logger.info(TAG, "acquirePowerLock()") 
                sPowerManagerLock!!.acquire(timeout)
            }
        }
        
        return true
    }
    
    /**
     * Returns true even when no lock was ever created. Because the lock is not reference counted,
     * one release frees it no matter how many acquire calls came before.
     */
    fun releasePowerLock(): Boolean {
        if (sPowerManagerLock == null) { 
            return true 
        }
        
        synchronized(sPowerManagerLock!!) { 
            if (sPowerManagerLock!!.isHeld == true) { 
                Logger.info(TAG, "releasePowerLock()") 
                sPowerManagerLock!!.release() 
            }
        }
        
        return true
    }
    
    /**
     * Runs one 500 ms vibration, using VibrationEffect on Oreo and later and the older duration
     * call below that. Does nothing when there is no vibrator service.
     */
    fun vibrateDevice() {
        val v = SystemServiceManager.vibratorManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v?.vibrate(500)
        }
    }
    
    /**
     * Multiplies the processor count by the maximum frequency of cpu0. When reading the file
     * throws IOException, the built-in fallback number is used in place of the frequency.
     */
    val computingPower: Int
        get() {
            val nrOfCPUs = nrOfCPUs
            var result = 1468006
            try {
                result = getCPUFreq()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
    
            // For example, 8 cores and a reading of 2000000 give 16000000. If the product is zero
            // or negative, for instance after Int overflow, the single frequency value is returned
            // instead.
            val res = nrOfCPUs * result
            return if (res > 0) res else result
        }
        
    val nrOfCPUs: Int
        get() {
            return Runtime.getRuntime().availableProcessors()
        }
    
    /**
     * Reads the first line of the cpu0 cpufreq sysfs file, which the Linux kernel reports in kHz,
     * and parses it as an Int.
     */
    @Throws(IOException::class)
    fun getCPUFreq(): Int {
        var freq: String?
        val reader = RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")
        // Only the first line is read, since this sysfs file holds a single number.
        freq = reader.readLine()
        reader.close()
        return Integer.parseInt(freq)
    }

    /**
     * Returns the cached NotificationManager. On Oreo and later it first makes sure every app
     * channel exists, then rebuilds any SMS, group or in-call channel whose sound or vibration
     * preference was marked as changed.
     */
    @SuppressLint("CommitPrefEdits")
    fun getNotificationManager() : NotificationManager? {
        val context = MainApplication.context

        // All "..._IS_EXIST" and "..._CHANGE" flags are read once here, before any branch below
        // writes to the preferences, so the branches act on the values as they were when the call
        // started.
        val notPref = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
        val isCahngeSmsSound = notPref.getBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val isCahngeGroupSound = notPref.getBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val isCahngeCallSound = notPref.getBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
        val isSmsChanelExist = notPref.getBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
        val isOfflineSmsChanelExist = notPref.getBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
        val isCallForgroundChanelExist = notPref.getBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false)
        val isCallChanelWhenAppIsBackGroundExist = notPref.getBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", false)
        val isMissedCallExist = notPref.getBoolean("MISSED_CALL_CHANEL_IS_EXIST", false)

        // Any of the branches below may run during this call and use the manager, so it is fetched
        // first.
        if (sNotifManager == null) {
            sNotifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }

        // Channels exist only on Oreo and later; on older releases the method returns the manager
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each "exists" block follows the same steps: mark the flag true, delete the channel
            // recorded under the old id, store a new time-stamped id, then create the channel.
            // Android does not let an app change a channel's sound or vibration after creation,
            // and recreating a channel under an id that was deleted brings back its old settings,
            // so a new id is needed each time.
            if (!isCallForgroundChanelExist) {
                Logger.error("NOTIFICATION_FOREGROUND", "create foreGround notification")
                val editor = notPref.edit()
                editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", true)
                // The old id comes from preferences; a channel is deleted only when the manager
                // still finds one under that id.
                deleteOldChanelWhenExist(notPref.getString("IN_CALL_NOTIFICATION_FOR_GROUND", ""), sNotifManager)
                val currentMillis = System.currentTimeMillis()
                // For example, a timestamp of 1234 yields the id
                // "IN_CALL_NOTIFICATION_FOR_GROUND1234", which is stored so the next rebuild can
                // delete it.
                val inCallNotificationId = IN_CALL_NOTIFICATION_FOR_GROUND + currentMillis
                editor.putString("IN_CALL_NOTIFICATION_FOR_GROUND", inCallNotificationId)
                editor.apply()
                createNewChanell(inCallNotificationId, "Call Notification ForeGround", sNotifManager, NotificationManager.IMPORTANCE_LOW, false)
            }

            // The local name inCallNotificationId here actually holds the missed-call channel id,
            // which is stored under "MISSED_CALL_CHANEL_ID".
            if (!isMissedCallExist) {
                val editor = notPref.edit()
                editor.putBoolean("MISSED_CALL_CHANEL_IS_EXIST", true)
                deleteOldChanelWhenExist(notPref.getString("MISSED_CALL_CHANEL_ID", ""), sNotifManager)
                val currentMillis = System.currentTimeMillis()
                val inCallNotificationId = MISSESD_CALL_NOTIFICATION + currentMillis
                editor.putString("MISSED_CALL_CHANEL_ID", inCallNotificationId)
                editor.apply()
                createNewChanell(inCallNotificationId, "Missed Call", sNotifManager, NotificationManager.IMPORTANCE_HIGH, false)
            }

            // Builds the high-importance call channel used while the app is in the background,
            // separate from the low-importance foreground call channel above.
            if (!isCallChanelWhenAppIsBackGroundExist) {
                val editor = notPref.edit()
                editor.putBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", true)
                deleteOldChanelWhenExist(notPref.getString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", ""), sNotifManager)
                val currentMillis = System.currentTimeMillis()
                val inCallNotificationId = IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND+ currentMillis
                editor.putString("IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND", inCallNotificationId)
                editor.apply()
                createNewChanell(inCallNotificationId, "Call Notification Background", sNotifManager, NotificationManager.IMPORTANCE_HIGH, false)
            }

            // In this block the new id is generated before the old channel is deleted. Order does
            // not matter here, because the two ids always differ by their timestamp.
            if (!isOfflineSmsChanelExist) {
                val editor = notPref.edit()
                editor.putBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                val currentMillis = System.currentTimeMillis()
                val notificationChannelId = OFFLINE_SMS_NOTIFICATION + currentMillis
                deleteOldChanelWhenExist(notPref.getString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", ""), sNotifManager)
                editor.putString("OFFLINE_SMS_NOTIFICATION_CHANEL_ID", notificationChannelId)
                editor.apply()
                // Only this channel is created with chageChannelProperties true, which gives it no
                // lights, no vibration and an empty sound.
                createNewChanell(notificationChannelId, "Offline Message Notification", sNotifManager, NotificationManager.IMPORTANCE_LOW, true)
            }

            // When the SMS channel is missing, the SMS, group and in-call channels are all rebuilt
            // together with one shared timestamp, and any pending sound-change flags are left for
            // a later call.
            if (!isSmsChanelExist) {
                val editor = notPref.edit()
                editor.putBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", true)
                val currentMillis = System.currentTimeMillis()
                // All three ids share one currentMillis value, so they differ only by their
                // prefix.
                val smsNotificationId = SMS_NOTIFICATION + currentMillis
                val groupNotificationId = GROUP_NOTIFICATION + currentMillis
                val inCallNotificationId = IN_CALL_NOTIFICATION + currentMillis
                val smsOldId = notPref.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                val groupOldId = notPref.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                val inCallOldId = notPref.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")
                // All three old channels are deleted before the new ids are saved and the new
                // channels are created.
                deleteOldChanelWhenExist(smsOldId, sNotifManager)
                deleteOldChanelWhenExist(groupOldId, sNotifManager)
                deleteOldChanelWhenExist(inCallOldId, sNotifManager)
                editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsNotificationId)
                editor.putString("GROUP_NOTIFICATION_CHANEL_ID", groupNotificationId)
                editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", inCallNotificationId)
                editor.apply()
                // Channel names shown to the user come from string resources, unlike the fixed
                // English names used above.
                val cs = context.getString(R.string.sms_notifications_channel_name)
                createNewChanell(smsNotificationId, cs, sNotifManager, NotificationManager.IMPORTANCE_HIGH, false)
                val gn = context.getString(R.string.group_notifications_channel_name)
                createNewChanell(groupNotificationId, gn, sNotifManager, NotificationManager.IMPORTANCE_HIGH, false)
                val ign = context.getString(R.string.in_call_notifications_channel_name)
                createNewChanell(inCallNotificationId, ign, sNotifManager, NotificationManager.IMPORTANCE_HIGH, false)
            } else {

                // Runs only when the SMS channel already exists. It clears the change flag,
                // deletes the current SMS channel and creates a new one whose sound and vibration
                // follow the user's message settings.
                if (isCahngeSmsSound) {
                    val editor = notPref.edit()
                    editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val notificationId = notPref.getString("SMS_NOTIFICATION_CHANEL_ID", "")
                    // Deletes the channel only when it is found, so a missing id is skipped
                    // without error.
                    sNotifManager?.getNotificationChannel(notificationId)?.let { sNotifManager?.deleteNotificationChannel(it.id) }
                    val currentMillis = System.currentTimeMillis()
                    val smsNotificationId = SMS_NOTIFICATION + currentMillis
                    editor.putString("SMS_NOTIFICATION_CHANEL_ID", smsNotificationId)
                    editor.apply()
                    val notificationAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    // The quick-chat setting lowers the channel to default importance, which on
                    // Android means sound without a heads-up popup.
                    var importance = NotificationManager.IMPORTANCE_HIGH
                    if (PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false)) {
                        importance = NotificationManager.IMPORTANCE_DEFAULT
                    }
                    val notificationChannel = NotificationChannel(smsNotificationId, context.getString(R.string.sms_notifications_channel_name), importance)
                    // Sound, light and vibration are set only when the media routing service is
                    // neither paused nor playing. Otherwise the channel is created with only its
                    // id, name and importance.
                    if (!ZangiEngine.getInstance().zangiMediaRoutingService.isPaused && !ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying) {
                        // The vibrate and sound preferences both default to true, so a user who
                        // never changed them gets vibration and a sound.
                        if (PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_VIBRATE", true)) {
                            notificationChannel.enableVibration(true)
                            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                        } else {
                            notificationChannel.enableVibration(false)
                        }

                        // Sound off also leaves lights unset, because lights are enabled only in
                        // the sound-on branch.
                        if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND", true)) {
                            notificationChannel.setSound(null, null)
                        } else {
                            notificationChannel.enableLights(true)
                            notificationChannel.lightColor = Color.BLUE
                            notificationChannel.setSound(chooseNotificationType(SMsgNotification), notificationAttributes)
                        }
                    }

                    // Creating the channel under the new id is what makes the new sound and
                    // vibration settings take effect.
                    sNotifManager?.createNotificationChannel(notificationChannel)
                }

                // Same rebuild as the SMS block, for the group channel. It uses the GROUP_VIBRATE
                // and GROUP_SOUND preferences and always keeps high importance.
                if (isCahngeGroupSound) {
                    val editor = notPref.edit()
                    editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val notificationId = notPref.getString("GROUP_NOTIFICATION_CHANEL_ID", "")
                    sNotifManager?.getNotificationChannel(notificationId)?.let { sNotifManager?.deleteNotificationChannel(it.id) }
                    val currentMillis = System.currentTimeMillis()
                    val smsNotificationId = GROUP_NOTIFICATION + currentMillis
                    editor.putString("GROUP_NOTIFICATION_CHANEL_ID", smsNotificationId)
                    editor.apply()
                    val notificationAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val notificationChannel = NotificationChannel(smsNotificationId, context.getString(R.string.group_notifications_channel_name), NotificationManager.IMPORTANCE_HIGH)
                    if (!ZangiEngine.getInstance().zangiMediaRoutingService.isPaused && !ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying) {
                        if (PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_VIBRATE", true)) {
                            notificationChannel.enableVibration(true)
                            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                        } else {
                            notificationChannel.enableVibration(false)
                        }

                        if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_SOUND", true)) {
                            notificationChannel.setSound(null, null)
                        } else {
                            notificationChannel.enableLights(true)
                            notificationChannel.lightColor = Color.BLUE
                            notificationChannel.setSound(chooseNotificationType(SMsgNotification), notificationAttributes)
                        }
                    }

                    sNotifManager?.createNotificationChannel(notificationChannel)
                }

                // Same rebuild, for the in-call channel. It uses the CALL_VIBRATE and CALL_SOUND
                // preferences and hides the notification on the lock screen.
                if (isCahngeCallSound) {
                    val editor = notPref.edit()
                    editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", false)
                    val notificationId = notPref.getString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", "")
                    sNotifManager?.getNotificationChannel(notificationId)?.let { sNotifManager?.deleteNotificationChannel(it.id) }
                    val currentMillis = System.currentTimeMillis()
                    val smsNotificationId = IN_CALL_NOTIFICATION + currentMillis
                    editor.putString("IN_CALL_APP_NOTIFICATION_CHANEL_ID", smsNotificationId)
                    editor.apply()
                    val notificationAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    var importance = NotificationManager.IMPORTANCE_HIGH
                    val channelName = context.getString(R.string.in_call_notifications_channel_name)
                    val notificationChannel = NotificationChannel(smsNotificationId, channelName, importance)
                    if (!ZangiEngine.getInstance().zangiMediaRoutingService.isPaused && !ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying) {
                        if (PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_VIBRATE", true)) {
                            notificationChannel.enableVibration(true)
                            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                        } else {
                            notificationChannel.enableVibration(false)
                        }

                        if (!PreferenceUtils.getBoolean("com.zalrebex.elloapp.CALL_SOUND", true)) {
                            notificationChannel.setSound(null, null)
                        } else {
                            notificationChannel.enableLights(true)
                            notificationChannel.lightColor = Color.BLUE
                            notificationChannel.setSound(chooseNotificationType(SMsgNotification), notificationAttributes)
                        }
                    }
                    // VISIBILITY_SECRET keeps this channel's notifications off the secure lock
                    // screen entirely.
                    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                    sNotifManager?.createNotificationChannel(notificationChannel)
                }
            }
        }

        // May be null if the system returned no notification service; in that case the channel
        // calls above do nothing because of the safe calls.
        return sNotifManager
    }

    /**
     * Builds and registers one channel. With chageChannelProperties false it turns on lights, the
     * fixed vibration pattern and a sound from chooseNotificationType; with true it turns lights
     * and vibration off and sets an empty sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNewChanell(
            channelId: String,
            channelName: String,
            notificationManager: NotificationManager?,
            importance: Int,
            chageChannelProperties: Boolean = false
    ) {
        val notificationAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        // The light colour is set in both cases but shows only when lights are enabled, that is,
        // when chageChannelProperties is false.
        notificationChannel.enableLights(!chageChannelProperties)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.enableVibration(!chageChannelProperties)
        if (!chageChannelProperties) {
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        } else {
            // The all-zero pattern goes together with vibration being disabled on the line above.
            notificationChannel.vibrationPattern = longArrayOf(0,0,0,0,0,0,0,0,0)
        }

        // As in getNotificationManager, the sound is set only while the media routing service is
        // neither paused nor playing. Otherwise the channel keeps the system's own sound default.
        if (!ZangiEngine.getInstance().zangiMediaRoutingService.isPaused && !ZangiEngine.getInstance().zangiMediaRoutingService.isPlaying) {
            if (!chageChannelProperties) {
                notificationChannel.setSound(chooseNotificationType(SMsgNotification), notificationAttributes)
            } else {
                // Sets an empty sound URI in place of the default tone for the quiet channel.
                notificationChannel.setSound(Uri.parse(""), notificationAttributes)
            }
        }

        notificationManager?.createNotificationChannel(notificationChannel)
    }
    
    /**
     * Chooses the channel sound: the system default notification tone or the bundled raw "sms"
     * resource, based on the message type and the two sound-type preferences.
     */
    private fun chooseNotificationType(SMsgNotification: MsgNotification?): Uri {
        // Read before the null check, so a null message returns this default URI.
        var soundUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val quickChatEnableKey = PreferenceUtils.getBoolean("com.zalrebex.elloapp.MESSAGE_SOUND_TYPE", false)
        val groupQuickChatEnableKey = PreferenceUtils.getBoolean("com.zalrebex.elloapp.GROUP_SOUND_TYPE", false)
    
        // With no message set there is nothing to decide the type from, so the default tone is
        // used.
        if (SMsgNotification == null) {
            return soundUrl
        }
    
        // Group case: when GROUP_SOUND_TYPE is true the default tone is kept and is replaced by
        // the bundled sound only when the default is null. When the preference is false, the
        // bundled sound is always used.
        if (SMsgNotification.isGroup) {
            if (groupQuickChatEnableKey) {
                if (soundUrl == null) {
                    return Uri.parse("android.resource://com.zalrebex.elloapp/" + R.raw.sms)
                }
            } else {
                soundUrl = Uri.parse("android.resource://com.zalrebex.elloapp/" + R.raw.sms)
            }
        } else {
            // Same rule for one-to-one messages, driven by MESSAGE_SOUND_TYPE. For example, when
            // that preference is false, the result is the bundled "sms" resource even though a
            // default tone exists.
            if (quickChatEnableKey) {
                if (soundUrl == null) {
                    soundUrl = Uri.parse("android.resource://com.zalrebex.elloapp/" + R.raw.sms)
                }
            } else {
                soundUrl = Uri.parse("android.resource://com.zalrebex.elloapp/" + R.raw.sms)
            }
        }
    
        return soundUrl
    }



    // Check network connection
    fun isNetworkConnected(): Boolean {
        // Uses the legacy activeNetworkInfo. It returns false when there is no connectivity
        // service, no active network, or an active network that is not connected.
        val connectivityManager = connectivityManager
        if (connectivityManager != null) {
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        return false
    }

    /**
     * Decides whether the app's package is out of the foreground. Any doubt counts as background:
     * a null activity manager, a screen that is off, or missing process data all return true.
     */
    fun isAppInBackground() : Boolean {
        val sActivityManager = activityManager
        if (sActivityManager == null) {
            Logger.error(TAG, "Activity manager is NULL")
            return true
        }

        // A screen that is off counts as background even when an app activity is on top.
        if (!isDeviceScreenOn()) {
            return true
        }

        // On API levels above KITKAT_WATCH the app checks foreground-importance processes; older
        // releases check the top task instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val mActivePackages = HashSet<String>()
            val processInfos = sActivityManager.runningAppProcesses
             processInfos?.let {
                 for (info in it) {
                     // Only processes with IMPORTANCE_FOREGROUND add their package lists, so
                     // visible or service importance levels do not count as foreground.
                     if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                         val list = info.pkgList
                         mActivePackages.addAll(list.toList())
                     }
                 }

                 // For example, if the only foreground process lists "com.other", the app's
                 // package is not in the set and the method returns true.
                 return !mActivePackages.contains(MainApplication.context.packageName)
             }

        } else {
            //noinspection deprecation
            val processInfo = sActivityManager.getRunningTasks(1)

            // Looks at the top task only; the result is false only when that task's base activity
            // belongs to the app's own package.
            processInfo?.let {
                if (it.isNotEmpty()) {

                    val pcn = it[0].baseActivity
                    Logger.info(TAG, "!!!!!Background baseActivity" + it[0].baseActivity)
                    pcn?.let {
                        if (MainApplication.context.packageName == pcn.packageName) {
                            return false
                        }
                    }
                    return true
                }

            }
            // Reached when the task list is null or empty.
            return true
        }

        // Reached on newer releases when runningAppProcesses is null.
        return true
    }

    /**
     * Reads Build.CPU_ABI through reflection rather than by direct reference. Any failure is
     * logged and "unknown" is returned.
     */
    fun getABI(): String {
        return try {
            // The field is static, so get takes null as its instance.
            val f = Build::class.java.getField("CPU_ABI")
            val value = f.get(null).toString()
            value
        } catch (e: Exception) {
            Logger.errorWithThrowable(TAG, e.message, e)
            "unknown"
        }
    }

    /**
     * Deletes every channel whose id contains the given text. Because ids are prefix plus
     * timestamp, passing a prefix removes each generation of that channel; for example,
     * "SMS_NOTIFICATION" also matches "OFFLINE_SMS_NOTIFICATION1234".
     */
    fun checkAllChannelsToDelete(containsKey:String) {
        if (sNotifManager == null) {
            sNotifManager = MainApplication.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
        val list: MutableList<NotificationChannel>? = sNotifManager?.getNotificationChannels()

        // A null or empty channel list leaves nothing to delete.
        if (list != null && list != null && list!!.isNotEmpty()) {
            var newList = list!!
            var i = 0
            var len = newList.size
            while (i < len) {
                var it = newList[i]
                val notId = it.id
                // Uses a substring match, not a prefix match, which is why the OFFLINE_SMS ids
                // also match the SMS prefix.
                if (notId.contains(containsKey)) {
                    sNotifManager?.deleteNotificationChannel(it!!.id)
                }
                i++
            }
        }
    }
    
    /**
     * Deletes a channel only when the manager finds one under oldId. An unknown id, or a null
     * manager, does nothing.
     */
    private fun deleteOldChanelWhenExist(oldId:String?, notificationManager: NotificationManager?) {
        notificationManager?.getNotificationChannel(oldId)?.let { notificationManager.deleteNotificationChannel(it.id) }
    }

    /**
     * Maps a language code to a Locale and applies it with the user's stored font scale. On N_MR1
     * and later it returns a new configuration context; on older releases it updates the given
     * context's resources and returns that same context.
     */
    fun setLocale(context: Context?, lCod: String):Context? {
        var lCod = lCod
        // "br" becomes Portuguese with region BR and "pt" becomes Portuguese with region PT; any
        // other code is used as a bare language, for example "de" gives Locale("de") with no
        // region.
        var locale = when (lCod) {
            "br" -> {
                lCod = "pt"
                Locale(lCod, "BR")
            }
            "pt" -> {
                Locale(lCod, "PT")
            }
            else -> {
                Locale(lCod)
            }
        }


        // The JVM default locale is changed even when context is null, in which case the method
        // returns null.
        Locale.setDefault(locale)
        var config: Configuration? = context?.resources?.configuration
        if (context != null && config != null) {
            config!!.locale = locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config!!.setLayoutDirection(locale)
            }


            // Font scale comes from the stored FONT_SCALE_SIZE value; if none is stored, the
            // configuration's current scale is kept.
            config!!.fontScale = context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE).getFloat("FONT_SCALE_SIZE", config.fontScale)

        }

        // On N_MR1 and later the method returns from inside this let, so the return at the end
        // runs only on older releases or when context or config is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context?.let { config?.let { it1 -> return context.createConfigurationContext(it1) } }
        } else {
            // On older releases the configuration is pushed into the existing resources in place.
            context?.resources?.updateConfiguration(config, null)
        }

        return context
    }

    /**
     * Reads this flag from the engine's preferences, defaulting to true when it was never written.
     */
    private fun isChangeCallNotificationChannes():Boolean {
        return ZangiEngine.getInstance().preferences.getBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", true)
    }

    /**
     * Writes the same flag read by isChangeCallNotificationChannes, passing true as the third
     * argument of putBoolean.
     */
    private fun setChangeCallNotificationChannes(flag:Boolean) {
        ZangiEngine.getInstance().preferences.putBoolean("IN_CALL_SHOW_LOOCK_SCREEN_4.7.2.2", flag, true)
    }
}
