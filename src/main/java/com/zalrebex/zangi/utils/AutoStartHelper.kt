/*
 * Shows a one-time style dialog that asks the user to allow autostart, and opens vendor settings
 * screens when asked to. The dialog appears only if needsAutostartPrompt finds a matching device
 * check and the AUTOSTART_ASK_AGAIN preference is still true. Its checkbox writes that preference
 * as soon as it is toggled, which turns the prompt off for later calls. The Settings button
 * dismisses the dialog, then tries screens for the matching device. Each open* method first asks
 * PackageManager whether an activity resolves, and returns whether it started one, so callers can
 * chain fallbacks.
 */
package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.services.impl.PreferencesService
import com.zalrebex.zangi.core.utils.Logger

class AutoStartHelper private constructor() {
    companion object {
        private  val className = AutoStartHelper::class.java.canonicalName!!

        /**
         * Always returns the one instance held by InstanceHolder; the JVM creates it when the
         * holder object is first initialized, so nothing is built until the first call.
         */
        fun getInstance(): AutoStartHelper {
            return InstanceHolder.getInstance()
        }
    }

    private object InstanceHolder {
        private val helper = AutoStartHelper()

        fun getInstance(): AutoStartHelper {
            return helper
        }
    }

    /**
     * A single shared listener; pressing OK only dismisses whatever dialog AlertDialogHelper
     * currently tracks.
     */
    private object OkClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            AlertDialogHelper.dismissCurrentDialog()
        }
    }

    private object DontShowAgainListener: CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Stores the negation of the checkbox: ticking it writes false, so
            // needsAutostartPrompt returns false from then on; unticking writes true again.
            PreferencesService.getInstance().setBooleanWithFlag("com.zalrebex.elloapp.AUTOSTART_ASK_AGAIN", !isChecked, true)
        }
    }

    private fun hasActivityFor(intent:Intent, context: Context): Boolean {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the same
        // set startActivity resolves implicit intents to. An empty list means startActivity would
        // throw ActivityNotFoundException, so callers skip the launch.
        return context.packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }

    private fun needsAutostartPrompt(): Boolean {
        // The preference defaults to true, so a matching device that never stored the flag is
        // prompted.
        return (DeviceManager.isAsus() || DeviceManager.isUlefone() || DeviceManager.isXiaomi() || DeviceManager.isHuawei() || DeviceManager.isMeizu()) && PreferencesService.getInstance().getBoolean("com.zalrebex.elloapp.AUTOSTART_ASK_AGAIN", true)
    }

    fun shouldPromptAutostart(): Boolean {
        return needsAutostartPrompt()
    }

    /**
     * Opens the system app-details page for this package. It returns false and logs when no
     * activity resolves, so it can serve as the last fallback in a chain.
     */
    fun openAppDetailsSettings(context: Context): Boolean {
        var opened = false
        val pkg = context.packageName
        val intent=Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", pkg,null)
        intent.data=uri
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK

        if (hasActivityFor(intent, context)) {
            context.startActivity(intent)
            opened = true
        } else {
            Logger.error(className,"intent is not available!")
        }
        return opened
    }

    fun openMiuiPermissionEditor(context:Context):Boolean {
        var opened = false

        val pkg = context.packageName
        val intent=Intent("miui.intent.action.APP_PERM_EDITOR")
        // Targets an explicit component in the security center package and passes our package name
        // in "extra_pkgname", so the editor opens on this app.
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        intent.putExtra("extra_pkgname",pkg)
        intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK

        if (hasActivityFor(intent,context)) {
            context.startActivity(intent)
            opened = true
        } else {
            Logger.error(className,"Intent is not available!")
        }
        return opened
    }

    fun openMiuiAppPermissions(context: Context):Boolean {
        var opened = false
        val pkg = context.packageName
        val intent=Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions" +
                ".AppPermissionsEditorActivity")
        intent.putExtra("extra_pkgname",pkg)
        intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK

        if (hasActivityFor(intent, context)) {
            context.startActivity(intent)
            opened = true
        } else {
            Logger.error(className,"Intent is not available!")
        }
        return opened
    }

    /**
     * Uses only an explicit component, with no action or NEW_TASK flag. The caller in this class
     * passes an Activity, so starting without a new task works.
     */
    fun openMiuiAutostartManager(context: Context): Boolean {
        var opened = false
        val intent=Intent()
        intent.setClassName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity")
        if (hasActivityFor(intent, context)) {
            context.startActivity(intent)
            opened = true
        } else {
            Logger.error(className,"Intent is not available!")
        }
        return opened
    }

    /**
     * A null activity shows nothing, because the dialog and later launches need it.
     */
    fun showAutostartDialog(activity: Activity?) {
        if (activity == null) {
            return
        }

        if(needsAutostartPrompt()) {
            val mContext = MainApplication.getAppContext()
            // The view is inflated from the application context with no parent, so the root layout
            // parameters from the XML are not applied.
            val alertDialogView = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_view, null)
            val okButton = alertDialogView.findViewById<Button>(R.id.ok)
            val settingsBtn = alertDialogView.findViewById<Button>(R.id.settings)
            val dontShowAgain = alertDialogView.findViewById<CheckBox>(R.id.dont_show_again)

            okButton.setOnClickListener(OkClickListener)

            settingsBtn.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Dismisses before launching so the dialog does not stay on top when the user
                    // returns. The first matching device check picks the branch. A device that
                    // matches only a check not listed below gets no screen.
                    AlertDialogHelper.dismissCurrentDialog()
                    try {
                        if (DeviceManager.isXiaomi()) {
                            var opened: Boolean = openMiuiAutostartManager(activity)
                            // Each fallback runs only while every earlier attempt returned false,
                            // and app details is the last resort.
                            if (opened == false) {
                                opened = openMiuiAppPermissions(activity)
                            }
                            if (opened == false) {
                                opened = openMiuiPermissionEditor(activity)
                            }
                            if (opened == false) {
                                openAppDetailsSettings(activity)
                            }

                        } else if (DeviceManager.isHuawei()) {
                            val intent = Intent()
                            // API 26 and above use the public notification-settings action with
                            // EXTRA_APP_PACKAGE. API 21 to 25 use the string action with
                            // "app_package" and "app_uid" extras. Older versions fall back to the
                            // app-details page through a "package:" URI.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                //for Android 8.0+
                                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                //for Lollipop to Nougat
                                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                intent.putExtra("app_package", activity.packageName)
                                intent.putExtra("app_uid", activity.applicationInfo.uid)
                            } else {
                                //for KitKat and versions below it
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse("package:" + activity.packageName)
                            }
                            // This launch and the two below are not checked against
                            // PackageManager. A missing component throws
                            // ActivityNotFoundException, which the catch below logs.
                            activity.startActivity(intent)
                        } else if (DeviceManager.isMeizu()) {
                            val intent = Intent()
                            intent.setClassName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity")
                            activity.startActivity(intent)

                        } else if (DeviceManager.isAsus()) {
                            val intent = Intent()
                            intent.setClassName("com.asus.mobilemanager","com.asus.mobilemanager.MainActivity")
                            activity.startActivity(intent)
                        }
                    } catch (e: Exception) {
                        // Catches any Exception, so a SecurityException from a non-exported
                        // component is also only logged.
                        Logger.error(className, "Couldnt open autostart permission Activity" + e.toString())
                    }
                }
            })

            dontShowAgain.setOnCheckedChangeListener(DontShowAgainListener)

            val resource = activity.resources
            val message = resource.getString(R.string.autostart_perm_message)

            AlertDialogHelper.showCustomViewDialog(activity, R.string.autostart_perm_title, message, alertDialogView, true)

            }
    }


}
