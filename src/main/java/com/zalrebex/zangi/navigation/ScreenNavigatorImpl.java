/*
 * Implements the app's ScreenNavigator service by building intents and starting activities from
 * the application context or from a supplied activity or fragment. Most screen-opening entry
 * points funnel into openActivityAnimated. It picks the host activity for the requested class,
 * copies the caller's extras and flags, and passes the class along as an extra. After each launch
 * the class's canonical name is written into a four-slot ring by showToast, and getStringById
 * reads it back by how many steps ago it was recorded. Gallery and image-editor launches first go
 * through PermissionHelper and either launch at once or from a permission callback.
 */
package com.zalrebex.zangi.navigation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TimingLogger;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ZangiBaseService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.UserAccount;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.managers2.ScreenNavigator;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests.GalleryDestinationType;
import com.zalrebex.zangi.utils.DeviceInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends ZangiBaseService, which supplies the getConfigurationService call used by the
 * call-screen timer.
 */
public class ScreenNavigatorImpl extends ZangiBaseService implements ScreenNavigator {
    private static final String TAG = "ScreenNavigatorImpl";
    /**
     * Index of the most recently written slot in screenStack; -1 means nothing has been recorded,
     * and after the first write it stays within 0..3.
     */
    private int currentIndex = -1;
    /**
     * Ring of the last four recorded screen names; slots stay null until first written, and
     * getStringById turns a null slot into an empty string.
     */
    private String[] screenStack = {null, null, null, null};
    /**
     * The single Bundle handed out by getSavedState; every caller receives this same instance.
     */
    Bundle extras = new Bundle();
    /**
     * Flag written by setFullscreen and returned by isTablet.
     */
    boolean active = false;

    @Override
    public void setRegistrationCallback(RegistrationActivity.RegistrationStep step) {
        // The step argument is not read; the login screen opens without it, unlike
        // setLoginCallback, which passes its step as an extra.
        Intent intent = new Intent(MainApplication.Companion.getContext(), LoginViaNikeNameActivity.class);
        Activity mainActivity = NotificationHelper.getInstance().getCurrentActivity();
        if (null != mainActivity) {
        //noinspection ConstantConditions
            mainActivity.startActivityForResult(intent, 4854);
        } else {
            // Starting an activity from the application context instead of an activity requires
            // FLAG_ACTIVITY_NEW_TASK on Android.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.Companion.getContext().startActivity(intent);
        }
    }

    @Override
    public void openFragment(final Activity activity, final Fragment fragment, final int requestCode, final Bundle bundle) {
        Activity mainActivity = NotificationHelper.getInstance().getMainActivity();
        // The editor launch appears twice: it runs directly when requestPermissions returns true,
        // and from this callback only when a later result reports success.
        final PermissionHelper.PermissionSuccessCallback callback = (list, success) -> {
            if (success) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                // With a null fragment the activity receives onActivityResult for requestCode;
                // otherwise the fragment receives it.
                if (fragment == null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            }
        };
        if (PermissionHelper.requestPermissions(mainActivity, 1007, true, callback)) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            if (fragment == null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public boolean isScreenOpen(Class<?> fragmentActivityClass, String id) {
        // Opens fragmentActivityClass without animation, with id as the only extra; the result is
        // openActivityAnimated's, which is always true.
        Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
        intent.putExtra("id", id);
        return openActivityAnimated(fragmentActivityClass, intent, null, false);
    }

    @Override
    public boolean openActivity(Class<?> fragmentActivityClass, Intent fragmentIntent, Activity activity) {
        Context currentContext = MainApplication.Companion.getContext();
        Intent intent;
        // Home gets its own activity, conversations are opened in place, and every other class is
        // hosted by BaseFragmentActivity.
        if (fragmentActivityClass.equals(HomeActivity.class)) {
            intent = new Intent(currentContext, HomeActivity.class);
        } else if (fragmentActivityClass.equals(SmsConversationScreen.class)){
            // Conversations go to ZangiConversationManager and are recorded in history without
            // starting an activity here, so the extras copy below never runs for them.
            ZangiConversationManager.INSTANCE.openConversationFromIntent(fragmentIntent, null, null);
            showToast(fragmentActivityClass.getCanonicalName());
            return true;
        } else {
            intent = new Intent(currentContext, BaseFragmentActivity.class);
        }
        // Caller flags are copied only together with extras, so an intent that has flags but no
        // extras contributes neither.
        if (fragmentIntent.getExtras() != null) {
            intent.putExtras(fragmentIntent.getExtras());
            intent.addFlags(fragmentIntent.getFlags());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The requested class travels as a serializable extra so the host activity receives which
        // screen was asked for.
        intent.putExtra("com.zalrebex.elloapp.FragmentName", fragmentActivityClass);
        Logger.info(TAG, "Show fragment!!!!!" + fragmentActivityClass.getCanonicalName());
        MainApplication.Companion.getContext().startActivity(intent);
        showToast(fragmentActivityClass.getCanonicalName());
        return true;
    }

    @Override
    public void openGalleryFragment(Fragment fragment, GalleryDestinationType destinationType, int requestCode, Bundle bundle) {
        Activity currentActivity = fragment.getActivity();
        Intent intent = createGalleryIntent(currentActivity, destinationType, bundle);
        // A null intent means the permission request in createGalleryIntent returned false;
        // nothing is started and the fragment gets no result.
        if (intent == null) return;
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void openGalleryActivity(Activity currentActivity, GalleryDestinationType destinationType, int requestCode, Bundle bundle) {
        Intent intent = createGalleryIntent(currentActivity, destinationType, bundle);
        if (intent == null) return;
        currentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isKeyboardVisible() {
        // Launches the call screen with a new-task, clear-top intent and returns true once the
        // launch is issued, or false if any step threw.
        Intent callIntent = new Intent(MainApplication.Companion.getContext(), CallingFragmentActivity.class);
        try {
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntent.putExtras(new Bundle());
            Logger.info(TAG, "!!!!!showCallScreen ");
            // A call screen that is in its busy state is finished before the new launch.
            if(CallingFragmentActivity.getInstance() != null && CallingFragmentActivity.getInstance().isBusyScreen()) {
                CallingFragmentActivity.getInstance().finish();
            }
            // The intent is also stored in a static field of CallingFragmentActivity before either
            // launch path runs.
            CallingFragmentActivity.intent = callIntent;
            if (CallingFragmentActivity.getInstance() != null) {
                MainApplication.Companion.getContext().startActivity(callIntent);
            } else {
                // With no call screen instance, the launch goes through a PendingIntent with
                // request code 98765 and flags 0 instead of a direct startActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.Companion.getContext(), 98765, callIntent, 0);
                pendingIntent.send();
                if(DeviceInfo.isXiaomiDevice()){
                    // If the call screen still hasn't appeared after 5 seconds, flag the permission check
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Both conditions must hold, no call screen instance and a call still
                            // active in CallSession, before the configuration flag is set to
                            // false.
                            if(CallingFragmentActivity.getInstance() == null && CallSession.getActiveCall() != null){
                                Logger.info(TAG,"tag");
                                getConfigurationService().setBoolean("com.zalrebex.elloapp.XIA0MI_PERMISSION_CHECK", false);
                            }
                            // Cancelling inside the task ends the timer's background thread after
                            // its single run.
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 5000L);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
            return false;
        }

    }

    @Override
    public boolean canStartActivityForResult(Class<?> fragmentActivityClass, Activity activity, Intent fragmentIntent, int requestCode) {
        // The class argument is not used; fragmentIntent is started unchanged, and the result only
        // says whether an activity was there to start it.
        if (activity != null) {
            activity.startActivityForResult(fragmentIntent, requestCode);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void showToast(String currentActivity) {
        // Record the screen in the circular history unless it is already the current one
        if (!this.getStringById(0).equals(currentActivity)) {
            // Pre-increment picks the next slot. From -1 the first name goes into slot 0. After
            // slot 3, ++ gives 4, which writes slot 0, and the next line folds currentIndex back
            // to 0, overwriting the oldest entry.
            screenStack[++currentIndex % screenStack.length] = currentActivity;
            currentIndex %= screenStack.length;
        }
    }

    @Override
    public boolean openActivityAnimated(Class<?> fragmentActivityClass, Intent fragmentIntent, Activity activity, Boolean isAnimated) {
        // TimingLogger writes its splits in dumpToLog only when the AAA tag is loggable at verbose
        // level.
        TimingLogger timings = new TimingLogger("AAA", "pf -> showFragment");
        timings.addSplit("A");
        Logger.info(TAG, "!!!!! Showing " + fragmentActivityClass);
        Logger.info(TAG, "Current Screen!!!!!" + this.getStringById(0));
        Context currentContext = MainApplication.Companion.getContext();
        Intent intent;
        if (fragmentActivityClass.equals(HomeActivity.class)) {
            intent = new Intent(currentContext, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When both instances exist, only a log line results; no activity is finished here.
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.info(TAG, "BaseActivity finished!!!!!");
            }
        } else if (fragmentActivityClass.equals(SmsConversationScreen.class)){
            timings.addSplit("B");
            // Conversations are routed through EmptyActivity. While a call screen instance exists,
            // PREVIOUS_IS_TOP is added, and CLEAR_TOP is added too when no HomeActivity instance
            // is alive.
            intent = new Intent(currentContext, EmptyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if(CallingFragmentActivity.getInstance() != null){
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                if (HomeActivity.getInstance() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
        } else if (fragmentActivityClass.equals(MessageForwardFragment.class)){
            intent = new Intent(currentContext, ForwardMessageActivity.class);
        } else {
            intent = new Intent(currentContext, BaseFragmentActivity.class);
        }

        if (fragmentIntent.getExtras() != null) {
            intent.putExtras(fragmentIntent.getExtras());
            intent.addFlags(fragmentIntent.getFlags());
            // Putting the action key again as an int means the outgoing intent always holds an int
            // under ZANGI_ACTION_KEY when extras exist; Bundle.getInt yields 0 when the key is
            // absent or not an int.
            intent.putExtra(AppConstants.ZANGI_ACTION_KEY, fragmentIntent.getExtras().getInt(AppConstants.ZANGI_ACTION_KEY));
        }
        Logger.info(TAG, "Show fragment!!!!!" + fragmentActivityClass.getCanonicalName());
        intent.putExtra("com.zalrebex.elloapp.FragmentName", fragmentActivityClass);
        // NEW_TASK is required because every launch here uses the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only Boolean.TRUE animates; false and null both add NO_ANIMATION.
        if (!Boolean.TRUE.equals(isAnimated)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        MainApplication.Companion.getContext().startActivity(intent);
        // History records the requested class name, not the host activity, so EmptyActivity and
        // BaseFragmentActivity never appear in it.
        showToast(fragmentActivityClass.getCanonicalName());
        timings.dumpToLog();
        return true;
    }

    @Override
    public boolean isActivityVisible(Class<?> siblingClass) {
        Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
        // Opens siblingClass without animation and with no extras; always returns true through
        // openActivityAnimated.
        return openActivityAnimated(siblingClass, intent, null, false);
    }

    @Override
    public void setFullscreen(boolean editorActive) {
        // Only stores the flag; isTablet reads it back.
        active = editorActive;
    }

    @Override
    public boolean isTablet() {
        return active;
    }

    @Override
    public boolean openActivityWithBundle(Class<?> siblingClass, Bundle bundle) {
        Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
        // The bundle's entries become extras, which openActivityAnimated then copies onto the host
        // intent.
        intent.putExtras(bundle);
        return openActivityAnimated(siblingClass, intent, null, false);
    }

    @Override
    public boolean hasPermission(String aClass) {
        Class<?> siblingClass;
        try {
            // aClass must be a fully qualified class name. If Class.forName cannot find it, the
            // error is logged and false is returned; otherwise the class is opened without
            // animation and true is returned.
            siblingClass = Class.forName(aClass);
            Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
            return openActivityAnimated(siblingClass, intent, null, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public Bundle getSavedState() {
        return extras;
    }


    @Override
    public void openGalleryWithBundle(
            final Activity activity,
            final GalleryDestinationType destinationType,
            final Bundle bundle
    ) {
        Activity mainActivity = NotificationHelper.getInstance().getMainActivity();
        // The gallery intent is built at the moment of launch, so createGalleryIntent makes its
        // own permission request on each path.
        final PermissionHelper.PermissionSuccessCallback callback = (list, success) -> {
            if (success) {
                activity.startActivity(createGalleryIntent(activity, destinationType, bundle));
            }
        };

        if (PermissionHelper.requestPermissions(mainActivity, 1007, true, callback)) {
            activity.startActivity(createGalleryIntent(activity, destinationType, bundle));
        }
    }

    // Returns the screen name the given number of steps back in the history
    @Override
    public String getStringById(int id) {
        // A positive id looks back through the ring with wrap-around; for example currentIndex 0
        // and id 1 gives ((0 - 1) % 4 + 4) % 4 = 3, the slot written before slot 0.
        if (id > 0) {
            // Steps back id slots around the ring. With currentIndex 2 and id 1, this returns
            // slot 1, the screen opened before the current one.
            int index = ((currentIndex - id) % screenStack.length + screenStack.length) % screenStack.length;
            if (screenStack[index] != null) {
                return screenStack[index];
            }
            // A slot not yet written returns an empty string, for example looking back 2 when only
            // one screen has been recorded.
            return "";
        } else {
            // Zero returns the current entry, or an empty string before anything is recorded;
            // showToast relies on this for its duplicate check.
            if (currentIndex < 0) {
                return "";
            }
            return screenStack[currentIndex - id];
        }
    }

    @Override
    public void startActivityWithBundle(final Activity activity, final Bundle bundle) {
        // Same permission-gated editor launch as openFragment, but started with startActivity, so
        // no result comes back.
        Activity mainActivity = NotificationHelper.getInstance().getMainActivity();
        final PermissionHelper.PermissionSuccessCallback callback = (list, success) -> {
            if (success) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                activity.startActivity(intent);
            }
        };
        if (PermissionHelper.requestPermissions(mainActivity, 1007, true, callback)) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Without a main activity the runnable is logged and dropped, not queued.
        Activity mainActivity = NotificationHelper.getInstance().getMainActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(runnable);
        } else {
            Logger.error(ScreenNavigatorImpl.class.getCanonicalName(), "No Main activity");
        }
    }

    @Override
    public void setLoginCallback(LoginViaNikeNameActivity.Screen step) {
        Intent intent = new Intent(MainApplication.Companion.getContext(), LoginViaNikeNameActivity.class);
        // Unlike setRegistrationCallback, the requested step goes along as an extra.
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", step);
        Activity mainActivity = NotificationHelper.getInstance().getCurrentActivity();

        if (mainActivity != null) {
            //noinspection ConstantConditions
            mainActivity.startActivityForResult(intent, 4854);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.Companion.getContext().startActivity(intent);
        }
    }

    @Override
    public void finishAll() {
        // The add-profile screen opens only when both identity and profile name are missing. With
        // either one present, auto-login chooses between Home, opened without animation, and
        // sign-in.
        if (!UserAccount.INSTANCE.hasIdentity() && !UserAccount.INSTANCE.hasProfileName()) {
            setLoginCallback(LoginViaNikeNameActivity.Screen.ADD_PROFILE);
        } else {
            if (AccountManager.INSTANCE.isAutoLogin()) {
                isActivityVisible(HomeActivity.class);
            } else {
                setLoginCallback(LoginViaNikeNameActivity.Screen.SIGNIN);
            }
        }
    }

    private Intent createGalleryIntent(
            final Activity activity,
            final GalleryDestinationType type,
            final Bundle bundle) {

        Activity mainActivity = NotificationHelper.getInstance().getMainActivity();
        // With a null callback this request never launches anything itself; a false return makes
        // the method return null, which openGalleryFragment and openGalleryActivity treat as
        // nothing to start.
        if (PermissionHelper.requestPermissions(mainActivity, 1007, true, null)) {
            Intent intent = new Intent(activity, ZangiFileGalleryActivity.class);
            // The destination type is set before the caller's extras are added, so a bundle entry
            // with the same key replaces it.
            intent.putExtra("DESTINATION_ENUM_KEY", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            return intent;
        } else {
            return null;
        }
    }
}
