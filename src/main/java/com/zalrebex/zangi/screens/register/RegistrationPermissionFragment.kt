/*
 * Runs one permission screen of registration. onCreateView binds the views, reads the serialized
 * "reg_permisison_id" argument into registrationStep and permissionType, and fills in the storage
 * texts when they apply. The continue button's listener uses those two fields to move on at once,
 * ask for contacts or storage permission, or, after storage on API 23 and up, ask for exemption
 * from battery optimization. The actions it starts lead on to showNextScreen, which goes through
 * the host activity when a registration step was given and through screenNavigator otherwise. The
 * exemption request returns through onActivityResult.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.UiUtils

/**
 * Permission step of registration, and on RegistrationActivity its automatic-PIN success screen.
 * Its navigator and presenter are set from outside through setScreenNavigator and setPresenter;
 * RegistrationActivity sets neither and is reached as the fragment's RegistrationNavigator.
 */
class RegistrationPermissionFragment : BaseZangiFragment() {
    private var fragmentUi: RegistrationPermissionFragmentUI? = null
    private var presenter: RegistrationCallbacks? = null
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var imageView: ImageView? = null
    /**
     * Marks the battery-optimization request so onActivityResult can tell its result from other
     * results.
     */
    private val requestCode = 9417

    /**
     * This class calls it only on API 23 and up, where the settings action and
     * isIgnoringBatteryOptimizations exist.
     */
    @SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimizations() {
        // Falls back to a fixed package name when the fragment has no context or reports an empty
        // package name.
        val packageName = context?.takeIf { !TextUtils.isEmpty(it.packageName) }
            ?.packageName ?: "com.zalrebex.zangi"
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName")
        )
        // The checks use MainApplication's context, so they do not depend on the fragment's
        // context, which may be null above.
        val context = MainApplication.getContext()
        val packageManager: PackageManager = context.packageManager
        val powerManager: PowerManager = context.getSystemService(PowerManager::class.java)
        // If the app is already exempt, or no activity can handle the exemption request, the flow
        // goes straight to the next screen instead of starting an intent that would fail or do
        // nothing.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)
            || intent.resolveActivity(packageManager) == null
        ) {
            showNextScreen()
        } else {
            // The user's answer comes back in onActivityResult under requestCode.
            startActivityForResult(intent, requestCode)
        }
    }

    private var continueButton: TextView? = null
    /**
     * Used only when no RegistrationStep was given; if it is never set, showNextScreen does
     * nothing on that path.
     */
    private var screenNavigator: RegistrationFlowCallbacks? = null
    /**
     * Set in onCreateView; STORAGE_PERMISSION is the only value the click listener acts on.
     */
    private var permissionType: LoginViaNikeNameActivity.Screen? = null
    /** The step that RegistrationActivity hands in; null on the other hosts. */
    private var registrationStep: RegistrationActivity.RegistrationStep? = null
    private var cache: HashMap<*, *>? = null

    /**
     * The screen after this one: on RegistrationActivity, where a completed registration goes
     * (HTTP_REGISTRATION_OK routes on by the permissions still missing), else the profile step.
     */
    private fun showNextScreen() {
        // Because of the as? cast, a host that is not a RegistrationNavigator is not moved on.
        if (registrationStep != null) {
            (activity as? RegistrationNavigator)?.show(RegistrationActivity.RegistrationStep.HTTP_REGISTRATION_OK)
        } else {
            screenNavigator?.showScreen(LoginViaNikeNameActivity.Screen.ADD_PROFILE)
        }
    }

    /**
     * Both checks run on one click: the registration step selects the first branch, and
     * permissionType, which is also set for STORAGE_PERMISSION_SCREEN, selects the storage branch.
     * For AUTO_PIN_SUCCESS_SCREEN permissionType is null, so only showNextScreen runs. For
     * STORAGE_PERMISSION_SCREEN neither of the first branches matches, so the storage request
     * runs.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener {
        if (registrationStep == RegistrationActivity.RegistrationStep.AUTO_PIN_SUCCESS_SCREEN) {
            showNextScreen()
        } else if (registrationStep == RegistrationActivity.RegistrationStep.CONTACTS_PERMISSION_SCREEN) {
            // When the call returns true the flow moves on right away. Otherwise it moves on from
            // the callback, which does not read allGranted, so a refusal still leads to the next
            // screen.
            val hasPermission = PermissionUtils.requestPermissionsWithRationale(context, 1006,
                object : PermissionUtils.PermissionCallback {
                    override fun onResult(results: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        showNextScreen()
                    }
                })
            if (hasPermission) showNextScreen()
        }
        permissionType?.let { type ->
            when (type) {
                LoginViaNikeNameActivity.Screen.STORAGE_PERMISSION -> {
                    val hasPermission = PermissionUtils.requestPermissionsWithRationale(
                        context,
                        1007,
                        object : PermissionUtils.PermissionCallback {
                            override fun onResult(
                                results: ArrayList<Pair<String, Boolean>>?,
                                allGranted: Boolean
                            ) {
                                // Below API 23 no exemption is asked for and the flow goes
                                // straight on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestIgnoreBatteryOptimizations()
                                } else {
                                    showNextScreen()
                                }
                            }
                        })
                    if (hasPermission) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestIgnoreBatteryOptimizations()
                        } else {
                            showNextScreen()
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Before onCreateView binds the views they are null, and this call changes nothing.
     */
    fun setPermissionInfo(title: String, iconId: Int, description: String) {
        titleView?.text = title
        imageView?.setImageResource(iconId)
        descriptionView?.text = description
    }

    fun getScreenNavigator() = screenNavigator

    fun setPresenter(presenter: RegistrationCallbacks?) {
        this.presenter = presenter
    }

    fun setScreenNavigator(screenNavigator: RegistrationFlowCallbacks?) {
        this.screenNavigator = screenNavigator
    }

    /**
     * Any result for this request code moves on to the next screen, whatever the resultCode. Declining
     * the exemption still lets registration go on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            showNextScreen()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached context the UI is built on the application context.
        fragmentUi = if (context != null) {
            RegistrationPermissionFragmentUI(context!!)
        } else {
            RegistrationPermissionFragmentUI(MainApplication.getContext())
        }

        continueButton = fragmentUi?.continueBtn
        titleView = fragmentUi?.titleTextView
        descriptionView = fragmentUi?.permissionDesc
        imageView = fragmentUi?.imageView

        continueButton?.setOnClickListener(clickListener)
        UiUtils.setTextViewTint(
            continueButton,
            activity,
            R.color.app_main_color,
            R.color.app_main_color_transparent_50
        )
        val arguments = arguments
        if (arguments != null) {
            // LoginViaNikeNameActivity hands its Screen, RegistrationActivity its RegistrationStep,
            // whose storage step is the same screen. Without a known argument the default texts stay.
            val permissionId = arguments.getSerializable("reg_permisison_id")
            // A Screen value fails this cast and leaves registrationStep null, which later sends
            // showNextScreen through screenNavigator.
            registrationStep = permissionId as? RegistrationActivity.RegistrationStep
            // For example, STORAGE_PERMISSION_SCREEN maps to Screen.STORAGE_PERMISSION, while
            // AUTO_PIN_SUCCESS_SCREEN fails the Screen cast and gives null.
            permissionType = if (registrationStep == RegistrationActivity.RegistrationStep.STORAGE_PERMISSION_SCREEN)
                LoginViaNikeNameActivity.Screen.STORAGE_PERMISSION else permissionId as? LoginViaNikeNameActivity.Screen
            if (permissionType != null) {
                when (permissionType) {
                    LoginViaNikeNameActivity.Screen.STORAGE_PERMISSION -> {
                        val title = resources.getString(R.string.permission_storage_title)
                        val description = resources.getString(R.string.permission_storage)
                        setPermissionInfo(title, R.drawable.ic_storage_permission, description)
                    }
                    else -> {}
                }
            }
        }
        return fragmentUi
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After every layout change, including the first, the root's y is set again to the UI's
        // heightView.
        fragmentUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                fragmentUi?.let {
                    it.y = fragmentUi?.heightView!!.toFloat()
                }
            }
        })
    }

    /**
     * Does nothing while cache is null.
     */
    fun clearCache() {
        cache?.clear()
    }

    /**
     * Empties cache when the view is torn down, while the fragment's other fields keep their
     * references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {
        val tag: String = "RegistrationPermissionsFragment"
    }
}
