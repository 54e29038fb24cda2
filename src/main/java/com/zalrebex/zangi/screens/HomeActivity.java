/*
 * Runs the app's main tabbed screen: a ViewPager kept in step with a four-tab TabLayout (messages,
 * recent, contacts, proffile), plus a floating action button, unread and missed-call badges, an
 * autostart banner and a "return to call" bar with a one-second timer. Incoming intents from
 * notifications, navigation extras or the contacts app are routed in onCreate and onNewIntent to a
 * chat, a call, a settings screen or a tab. Tab choice is shared through the storage key
 * CURRENT_TAB_POSITION: many methods write it before the pager is built or reselected, and
 * setMissedBadge and showFABButton read it back. onResume registers receivers and observers that
 * onPause releases. onStart and onStop set up and tear down in-app billing. A successful
 * registration event, handled on a worker thread, syncs the profile, checks unconsumed purchases
 * and downloads the blocked-number list.
 */
package com.zalrebex.zangi.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.actions.NavigationAction;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.api.BadgeManager;
import com.zalrebex.zangi.core.api.ProfileManager;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.items.ProfileFields;
import com.zalrebex.zangi.listeners.ToolbarVisibilityListener;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.JoinedServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.LanguageChooserFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ExtendedBarLongClickListener;
import com.zalrebex.zangi.screens.sms.ScreenTabSMS;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.AutoStartHelper;
import com.zalrebex.zangi.utils.DeviceInfo;
import com.zalrebex.zangi.utils.FastDateUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.UiHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Implements the toolbar and long-click listener interfaces so the SMS tab fragment can hand its
 * selection bar to extendBarContainer and switch between that bar and the normal toolbar.
 */
public class HomeActivity extends AppModeNotifierActivity implements ToolbarVisibilityListener, ExtendedBarLongClickListener {

    private static final String TAG = HomeActivity.class.getCanonicalName();

    /**
     * Key in the activity-private preferences from getPreferences, kept apart from the shared
     * CURRENT_TAB_POSITION key; saveTabPosition, deleteTabPosition and loadTabPosition are the
     * only users.
     */
    public static final String TAB_ID_KEY = "currentTabId";
    /**
     * elapsedRealtime base for the in-call timer; -1 means no timer is running. onResume starts
     * the timer only when the value is not -1, and clearTimer puts it back to -1.
     */
    public static long startedTime = -1L;
    private Handler handler = new Handler();

    /**
     * A weak reference, so the static accessor never keeps a finished activity alive; onCreate
     * sets it after setup and onDestroy clears it.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);

    private RelativeLayout extendBarContainer;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private ViewPager viewPager;

    public static TabLayout tabLayout;
    private FloatingActionButton mFABButton;
    private FloatingActionButton mFABButtonGroupCall;

    private View enabletNotification;
    private View returnToCall;
    private View returnToCallContainer;
    private TextView returnToCallTimerTextView;

    private MainPagerAdapter mTabsAdapter;
    private CoordinatorLayout rootLayout;
    private BadgeView recentBadge;
    private BadgeView smsBadge;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private BroadcastReceiver mTimeAndTimeZoneChangedReceiver;
    /**
     * Cleared when onCreate handles a pending language change; the FAB is then left in its layout
     * state instead of being forced visible.
     */
    private boolean showFloatingBtn = true;
    /**
     * False until loadTabPosition first runs, which makes the first zero-badge pass in
     * setMissedBadge read the activity-private saved tab, and later passes read the shared key.
     */
    private boolean isLoaded = false;
    /**
     * Timer and task for the return-to-call clock; startTimer replaces both, and clearTimer
     * cancels both.
     */
    NamedTimer mTimerInCall;
    TimerTask mTimerTaskInCall;
    /**
     * Extras of an ACTION_VIEW intent, kept when contacts permission has to be asked for (request
     * 145), so onRequestPermissionsResult can pass them to checkBundle once the permission is
     * granted.
     */
    private Bundle bundle;
    /**
     * Last tab chosen by the user; onStop saves it unless AppConstants.skipSavedTabPosition is
     * set.
     */
    private int currentTabId = 0;
    /**
     * Title of the current tab, stored even when it is not shown, so connectionStatusChanged can
     * put it back after the "waiting for network" title.
     */
    private String title;

    SharedPreferences sharedpreferences;
    private CallSession avSession;
    /**
     * Kept in a field so the same observer instance is added in onResume to the active call
     * session.
     */
    private Observer avSessionObserver = (observable, session) -> onAvSessionChanged(observable, session);

    private Runnable runnable = null;

    private AppBarLayout.Behavior behavior;
    private AppBarLayout appbarLayout;

    //iab
    private IabHelper iabHelper;
    /**
     * Set by the asynchronous billing setup callback; queryIab does nothing until it is true, and
     * destroyIab resets it.
     */
    private Boolean iabStarted = false;
    /**
     * Product ids filled by initIab; skudLst gets the matching details from the inventory query,
     * and validatePurchase reads price and currency from them.
     */
    List skus = new ArrayList<>();
    List<CreditProduct> skudLst = new ArrayList<>();

    /**
     * May return null before onCreate reaches setInstance or after onDestroy, so callers such as
     * the CRASH observer check for null.
     */
    public synchronized static HomeActivity getInstance() {
        return thisWeak.get();
    }

    public synchronized static void setInstance(HomeActivity instance) {
        thisWeak = new WeakReference<HomeActivity>(instance);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A pending language change is handled once: the flag is cleared before the language
        // chooser opens, and the chosen locale is applied to the resources before super.onCreate
        // so the views inflated below use it. A stored code of "default" falls back to the system
        // language; a stored "fr", for example, becomes new Locale("fr").
        if (NotificationHelper.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            NotificationHelper.getInstance().getConfigurationService().setBoolean(AppConstants.isLanguageChangeKey, false, true);
            getScreenService().openScreen(LanguageChooserFragment.class);
            String languageCode = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
            if (languageCode.equals("default")) {
                languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
            Locale locale = new Locale(languageCode);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            // Layout direction exists from API 17; setting it lets right-to-left languages mirror
            // the layout.
            if (Build.VERSION.SDK_INT >= 17) {
                conf.setLayoutDirection(locale);
            }
            res.updateConfiguration(conf, dm);
            showFloatingBtn = false;
        }
        // super.onCreate runs only after the locale change above, so the base class starts with
        // the updated configuration.
        super.onCreate(savedInstanceState);

        // Only the Lollipop layout has the app bar and coordinator; on older devices appbarLayout
        // and rootLayout stay null, which collapseToolbar, expandToolbar and setVisibilityToolbar
        // check for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = findViewById(R.id.layout_top);
            rootLayout = findViewById(R.id.coordinator);
            // Context.getColor(int) exists from API 23 (M); below that the older
            // Resources.getColor call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.tool_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.tool_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = findViewById(R.id.toolbar);
        extendBarContainer = findViewById(R.id.container_extend_bar);
        mFABButton = findViewById(R.id.fabButton);
        mFABButtonGroupCall = findViewById(R.id.group_call_button);
        // The group call button starts hidden; nothing in onCreate attaches a listener to it.
        mFABButtonGroupCall.setVisibility(View.GONE);

        mFABButton.setOnClickListener(fabClickLisnener);
        if (showFloatingBtn) {
            mFABButton.setVisibility(View.VISIBLE);
        }
        returnToCall = findViewById(R.id.return_to_call_tv);
        returnToCallContainer = findViewById(R.id.return_to_call_tv_container);
        returnToCallTimerTextView = findViewById(R.id.return_to_call_timer_tv);
        enabletNotification = findViewById(R.id.enablet_notification);
        // The autostart banner is shown only while a prompt is still needed. After the dialog, a
        // click refreshes device info and checks again, hiding the banner once no prompt is
        // needed.
        if (AutoStartHelper.Companion.getInstance().shouldPromptAutostart()) {
            enabletNotification.setVisibility(View.VISIBLE);
            enabletNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutoStartHelper.Companion.getInstance().showAutostartDialog(HomeActivity.this);
                    DeviceInfo.refresh(HomeActivity.this);
                    if (!AutoStartHelper.Companion.getInstance().shouldPromptAutostart()) {
                        enabletNotification.setVisibility(View.GONE);
                    }
                }
            });

        }
        // Opens the active call screen and hides the bar. The timer keeps running here; onResume
        // shows the bar again while a call is active.
        returnToCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showActiveCall();
                returnToCall.setVisibility(View.GONE);
                returnToCallTimerTextView.setVisibility(View.GONE);
            }
        });

        // The toolbar must become the support action bar before setBarTitleByTab runs, since that
        // method returns early when getSupportActionBar() is null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setBarTitleByTab(0);

        // Order matters: checkScreenWithIntent and checkCalling may write CURRENT_TAB_POSITION (0,
        // 1 or 2), and setupTabsWithBadge then reads that key to choose the opening page.
        // setupTabsWithBadge also creates viewPager, which the code below uses.
        checkScreenWithIntent(getIntent());
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        // showFreeMinutes clears IS_FROM_FIRST_LOGIN before the check below, so that check sees
        // the flag as false and turns only on isAutoLogin.
        showFreeMinutes();

        // After a login, when the fromLogin flag is set, the contacts page (index 2) is selected.
        // Below API 23 Google Play Services availability is also checked; any result other than 0
        // (success) shows the library's error dialog with request code 69.
        if (!AccountManager.INSTANCE.isAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            if (NotificationHelper.getInstance().getStorage().getPrefs().getBoolean("com.zalrebex.elloapp.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int isGoogleServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (isGoogleServiceAvailable != 0) {
                        GooglePlayServicesUtil.getErrorDialog(isGoogleServiceAvailable, this, 69).show();
                    }
                }
            }
        }
        // Both routing steps need a non-null intent; missedCallChecker also needs viewPager and
        // mTabsAdapter, which setupTabsWithBadge created above.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }
        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }
        // The instance is published only after views and tabs exist, so code that calls
        // getInstance, such as the FAB listener, sees a ready activity.
        setInstance(this);
        AutoStartHelper.Companion.getInstance().showAutostartDialog(this);
        DeviceInfo.refresh(this);
        AppConstants.pendingCount = BaseZangiFragment.getPreferences().getInt(AppConstants.keyboardHeightKey, 0);
        // These three observers last for the activity's whole life; removeObserver(this) in
        // onDestroy drops them. The per-resume observers are added in registerBroadcastRecvs.
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CONVERSATION_BADGES_CHANGED, event -> onConversationBadgesChanged(event));

        NotificationCenter.INSTANCE.addObserver(this, NotificationId.DELETE_HOME_SCREEN_VIEW_PAGER_POSITION, event -> onDeleteTabPositionEvent(event));

        NotificationCenter.INSTANCE.addObserver(this, NotificationId.ACTION_UI_EVENT, event -> onUiActionEvent(event));

        // Each clock event resets TimeFormatter and posts its own notification so conversation
        // screens redraw dates and times. A time change also rebuilds FastDateUtils formats for
        // the chosen app language (the system language when the stored code is "default"). Intents
        // with a null action are ignored.
        mTimeAndTimeZoneChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                    TimeFormatter.reset();
                    NotificationCenter.INSTANCE.postNotification(NotificationId.UPDATE_DATE_IN_CONVERSATION, null);
                }
                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    TimeFormatter.reset();
                    String languageCode = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
                    if (languageCode.equals("default")) {
                        languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
                    }
                    Locale locale = new Locale(languageCode);
                    FastDateUtils.INSTANCE.updateFormats(locale);
                    NotificationCenter.INSTANCE.postNotification(NotificationId.UPDATE_TIME_IN_CONVERSATION, null);
                }

                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    TimeFormatter.reset();
                    NotificationCenter.INSTANCE.postNotification(NotificationId.UPDATE_TME_ZONE, null);
                }
            }
        };
        // One filter for all three actions; this receiver is registered here and unregistered in
        // onDestroy, so its lifetime matches the activity's.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeAndTimeZoneChangedReceiver, filter);
    }

    /**
     * Called through the app executor from setMissedBadge, so the engine starts off the UI thread.
     */
    private void startEngine() {
        getEngine().start();
    }

    /**
     * Picks at most one navigation target. An explicit NAVIGATION_TYPE extra wins; otherwise a
     * pending virtual-network or services flag in storage is used, together with the stored "id".
     * The flag and the "id" are removed at once, so each pending request fires only once.
     */
    private void SwitchScreenIfNeeded(Intent intent) {
        ActivityNavigation navigation = null;
        String phoneNumber = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("com.zalrebex.elloapp.NAVIGATION_TYPE")) {
            // The extra is read with bundle.get and cast, so whoever sends it must put an
            // ActivityNavigation value under this key.
            navigation = (ActivityNavigation) bundle.get("com.zalrebex.elloapp.NAVIGATION_TYPE");
        } else if (NotificationHelper.getInstance().getStorage().getPrefs().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
            phoneNumber = NotificationHelper.getInstance().getStorage().getPrefs().getString("id", null);
            navigation = ActivityNavigation.VIRTUAL_NETWORK_SIGN_IN;
            NotificationHelper.getInstance().getStorage().getPrefs().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
            NotificationHelper.getInstance().getStorage().getPrefs().remove("id");
        } else if (NotificationHelper.getInstance().getStorage().getPrefs().getBoolean("IS_SHOW_SERVICES_VIEW", false)) {
            phoneNumber = NotificationHelper.getInstance().getStorage().getPrefs().getString("id", null);
            navigation = ActivityNavigation.SHOW_SERVICES_FRAGMENT;
            NotificationHelper.getInstance().getStorage().getPrefs().remove("IS_SHOW_SERVICES_VIEW");
            NotificationHelper.getInstance().getStorage().getPrefs().remove("id");
        }

        // phoneNumber is non-null only in the two storage-driven cases; for an extra-driven target
        // it stays null.
        if (navigation != null) {
            switch (navigation) {
                case VIRTUAL_NETWORK_SIGN_IN:
                    BaseZangiFragment.getNavigator().isScreenOpen(VirtualNetworkFragment.class, phoneNumber);
                    break;
                case SHOW_SERVICES_FRAGMENT:
                    BaseZangiFragment.getNavigator().isScreenOpen(JoinedServicesFragment.class, phoneNumber);
                    break;
                // For a chat notification whose jid starts with "pid", the conversation manager is
                // told to reload before the conversation opens from the same bundle.
                case SHOW_CHAT:
                    if (bundle != null) {
                        MsgNotification notif = bundle.getParcelable(AppConstants.unreadMsgAction);
                        if (notif != null && notif.getJid().startsWith("pid")) {
                            ZangiConversationManager.INSTANCE.setReloadNeeded(true);
                        }
                    }
                    ZangiConversationManager.INSTANCE.openConversationFromBundle(bundle, this, R.id.drawer_layout);
                    break;
                // The contacts-updating flag is cleared before the contact info screen starts.
                case SHOW_CONTACT:
                    ContactsManagerHelper.INSTANCE.setContactsUpdating(false);
                    AbstractZangiActivity.startContactInfoACtivity(this, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds four tabs in a fixed order: 0 messages, 1 recent, 2 contacts, 3 proffile. These
     * indices are hard-coded in setBarTitleByTab, setFABButtonByTab, the badge positions,
     * processKeyDown and the FAB listener, so reordering tabs means updating all of them.
     */
    private void setupTabsWithBadge() {
        tabLayout = findViewById(R.id.tab_layout);
        // An indicator height of 0 hides the tab underline; the custom views show the selection
        // instead.
        tabLayout.setSelectedTabIndicatorHeight(0);

        TabLayout.Tab messages = tabLayout.newTab();
        messages.setCustomView(R.layout.tab_indicator_messages);
        messages.setIcon(R.drawable.tab_messages);
        tabLayout.addTab(messages);

        TabLayout.Tab recent = tabLayout.newTab();
        recent.setCustomView(R.layout.tab_indicator_recent);
        recent.setIcon(R.drawable.tab_recent);
        tabLayout.addTab(recent);

        TabLayout.Tab contacts = tabLayout.newTab();
        contacts.setCustomView(R.layout.tab_indicator_contacts);
        contacts.setIcon(R.drawable.tab_contacts_ind);
        tabLayout.addTab(contacts);

        TabLayout.Tab proffile = tabLayout.newTab();
        proffile.setCustomView(R.layout.tab_indicator_proffile);
        proffile.setIcon(R.drawable.tab_proffile);
        tabLayout.addTab(proffile);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);

        // This listener reads mTabsAdapter, which is assigned a few lines below, before the pager
        // has an adapter and can scroll.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once a scroll settles (offset 0) and the SMS fragment has no selected items, the
                // normal toolbar is restored. The long-click listener is handed to the fragment on
                // every scroll callback, so a recreated fragment gets it too.
                ScreenTabSMS smsFragment = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
                if (positionOffset == 0.0 && positionOffsetPixels == 0 && (smsFragment != null) && ((smsFragment.getSelectedItems() == null) || (smsFragment.getSelectedItems().size() < 1))) {
                    setVisibilityToolbar();
                }
                if (smsFragment != null) {
                    smsFragment.setLongClickListener(HomeActivity.this);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Coming back to the messages page re-checks whether its selection bar should be
                // shown.
                if (position == 0)
                    checkOpenExtendBarInSmsScreenOrNo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter's page count is the tab count, four.
        mTabsAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);

        // A limit of four keeps every page within four positions alive; with four pages, swiping
        // destroys none of them.
        viewPager.setOffscreenPageLimit(4);

        // This keeps the tabs in step with pager swipes; the selected-tab listener below moves the
        // pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Restores the last stored tab, or messages (0) when none is stored.
        int position = NotificationHelper.getInstance().getStorage().getPrefs().getInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
        if (position == 1) {
            mFABButtonGroupCall.getVisibility();
        }
        viewPager.setCurrentItem(position);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Expands the toolbar, resets the FAB's scroll offset and updates title and FAB for
            // the new tab. The position is stored before setMissedBadge runs, so its zero-count
            // branch reads the new tab back once isLoaded is true. The proffile tab clears the
            // contacts fragment's menu (cached item 2) and ignores any exception. Recent clears
            // the missed-call count, and contacts posts a contact-list refresh.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.setScrollOffset(mFABButton, -1);
                int SELECTED_TAB = tab.getPosition();
                if (SELECTED_TAB == 3) {
                    ContactsTabFragment fragment = (ContactsTabFragment) mTabsAdapter.getCachedItem(2);
                    try {
                        fragment.clearOptionsMenu();
                    } catch (Exception e) {
                    }
                }
                setBarTitleByTab(SELECTED_TAB);
                setFABButtonByTab(SELECTED_TAB);
                viewPager.setCurrentItem(tab.getPosition());
                currentTabId = SELECTED_TAB;
                NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", SELECTED_TAB);
                if (SELECTED_TAB == 1) {
                    BadgeManager.INSTANCE.setBadgeCount(0);
                    setMissedBadge();
                }
                if (SELECTED_TAB == 2) {
                    NotificationCenter.INSTANCE.postNotification(NotificationId.CONTACT_LIST_CHANGED, new Intent());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    ScreenTabSMS smsFragment = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
                    if (smsFragment != null && smsFragment.hasSelectedItems()) {
                        setVisibilityToolbar();
                    }
                } else if (position == 3) {
                    ContactsTabFragment fragment = (ContactsTabFragment) mTabsAdapter.getCachedItem(2);
                    if (fragment != null)
                        fragment.refreshOptionsMenu();
                }

                if (position == 1 && BadgeManager.INSTANCE.getBadgeCount() > 0) {
                    BadgeManager.INSTANCE.setBadgeCount(0);
                    setMissedBadge();
                }
            }
        });

        // Badges attach to tab 1 (recent) and tab 0 (messages). A failure is printed and leaves
        // the field null, and setMissedBadge and setMessagesBadge return early in that case.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyUnreadMessages() {
        BadgeManager.INSTANCE.refreshUnreadCount();
    }

    /**
     * Acts only when the SMS fragment exists and has a selection, which it passes on by calling
     * onItemSelected(null).
     */
    private void checkOpenExtendBarInSmsScreenOrNo() {
        ScreenTabSMS smsFragment = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
        if (smsFragment != null && smsFragment.getSelectedItems().size() > 0) {
            smsFragment.onItemSelected(null);
        }
    }

    /**
     * Only clears IS_FROM_FIRST_LOGIN, persisted through the third argument, when the user did not
     * auto-login or the flag is still set; it shows nothing itself.
     */
    public void showFreeMinutes() {
        if (!AccountManager.INSTANCE.isAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().setBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * commit() writes synchronously, so the tab is on disk before onStop returns.
     */
    private void saveTabPosition(int position) {
        sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(TAB_ID_KEY, position);
        editor.commit();
    }

    /**
     * Triggered by the DELETE_HOME_SCREEN_VIEW_PAGER_POSITION notification; resets the saved tab
     * to messages.
     */
    private void deleteTabPosition() {
        sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(TAB_ID_KEY, 0);
        editor.commit();
    }

    /**
     * Defaults to 2 (contacts) when no tab was saved. The value is copied into the shared key so
     * later readers agree, and isLoaded makes setMissedBadge use the shared key from then on.
     */
    private int loadTabPosition() {
        isLoaded = true;
        sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        int currentId = sharedpreferences.getInt(TAB_ID_KEY, 2);
        NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", currentId);
        return currentId;
    }

    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // The action extra is -1 when absent. A running calling activity with any other set
            // action, except 4, missed-call and contact-share, closes this screen and brings up
            // the call.
            int action = intent.getIntExtra(AppConstants.zangiActionKey, -1);
            if (CallingFragmentActivity.getInstance() != null && action != -1 && action != 4 && action != NavigationAction.ACTION_SHOW_MISSED_CALL.ordinal() && action != NavigationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal()) {
                finish();
                getScreenService().showActiveCall();
            } else if (NavigationAction.ACTION_SHOW_MISSED_CALL.ordinal() == action) {
                Logger.info(TAG, "!!!!!Missed notification");
                NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1);
                backConversationView();
                MainApplication.Companion.getContext().sendBroadcast(new Intent("com.zalrebex.elloapp.ScreenRecent.badge"));
            } else if (NavigationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal() == action) {
                NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
            } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                bundle = intent.getExtras();
                if (bundle.getBoolean("contactsPermissinon", false)) {
                    final String callNumber = intent.getStringExtra("callNumber");
                    final String email = intent.getStringExtra("email");
                    if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.Elloapp.audio")) {
                        // A true return is treated as permission already held, so the call starts
                        // at once; otherwise the callback starts it after the user answers.
                        // Requests 1001 and 1009 separate audio from video.
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1001, (permissions, isAuthorized) -> onAudioContactsPermissionResult(callNumber, email, permissions, isAuthorized))) {
                            audioVideoCall(callNumber, email, false);
                        }
                    } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.Elloapp.video")) {
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1009, (permissions, isAuthorized) -> onVideoContactsPermissionResult(callNumber, email, permissions, isAuthorized))) {
                            audioVideoCall(callNumber, email, true);
                        }
                    } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.Elloapp.out")) {
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1001, (permissions, isAuthorized) -> onOutCallContactsPermissionResult(callNumber, permissions, isAuthorized))) {
                            CallHelper.startIdentityCall(this, callNumber, "", new SmsConversationScreen.BooleanCallback() {
                                @Override
                                public void onResult(boolean simple) {
                                }
                            });
                        }
                    }
                } else {
                    String perm1 = Manifest.permission.READ_CONTACTS;
                    String perm2 = Manifest.permission.WRITE_CONTACTS;
                    ActivityCompat.requestPermissions(this, new String[]{perm1, perm2}, 145);
                }
            }
        }
    }

    /**
     * Resolves the contacts-app row in uriData and reads column DATA3 of its first row as the
     * action label. An empty cursor, a null cursor or any query error leaves phone null, and
     * getNumber turns that into null. The cursor is closed in every path through finally.
     */
    private void checkBundle(Bundle bundle) {
        String phone = "";
        String email = null;
        String uriData = bundle.getString("uriData", "");
        if (!uriData.isEmpty()) {
            Uri uri = Uri.parse(uriData);
            Cursor c = null;
            try {
                c = getContentResolver().query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    phone = c.getString(c.getColumnIndex("DATA3"));
                } else {
                    phone = null;
                }
            } catch (Exception ex) {
                Logger.info(TAG, ex.getMessage());
                phone = null;
            } finally {
                if (c != null)
                    c.close();
            }

            // The label carries a localized prefix. getNumber strips it, so a label of "<free_call
            // text> 555" becomes " 555"-style text matching only what follows the prefix; a label
            // without the prefix gives null and the error dialog.
            String type = bundle.getString("intentType", "");
            if (!type.isEmpty()) {
                if (type.equals("vnd.android.cursor.item/vnd.com.Elloapp.chat")) {
                    String tag = getString(R.string.message_from_message);
                    String message = getNumber(phone, tag);
                    // A value containing "@" is taken as an email. The contact service maps it to
                    // a full number, and when no contact matches the number becomes empty, so the
                    // no-contact dialog is shown instead of opening a chat.
                    if (message != null && message.contains("@")) {
                        ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().findContactNumber(null, message);
                        email = message;
                        if (contactNumber != null) {
                            message = contactNumber.getFullNumber();
                        } else {
                            message = "";
                        }
                    }
                    if (message != null && !message.isEmpty()) {
                        ZangiConversationManager.INSTANCE.openChat(message, email, HomeActivity.this, false, "", "", null, false);
                    } else {
                        AlertDialogHelper.showZangiMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.Elloapp.audio")) {
                    String tag = getString(R.string.free_call);
                    String callNumber = getNumber(phone, tag);
                    String callEmail = "";
                    if (callNumber != null && callNumber.contains("@")) {
                        String message = callNumber;
                        ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().findContactNumber(null, callNumber);
                        if (contactNumber != null) {
                            callNumber = contactNumber.getFullNumber();
                        } else {
                            callNumber = "";
                        }
                        callEmail = message;
                    }
                    if (callNumber != null && !callNumber.isEmpty()) {
                        // callNumber is reassigned above, so it cannot be captured by the lambda;
                        // these effectively-final copies can.
                        String tempCallNumber = callNumber;
                        String tempMail = callEmail;
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1001, (permissions, isAuthorized) -> onAudioCallPermissionResult(tempCallNumber, tempMail, permissions, isAuthorized))) {
                            audioVideoCall(callNumber, callEmail, false);
                        }
                    } else {
                        AlertDialogHelper.showZangiMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.Elloapp.video")) {
                    String string = getString(R.string.video_call);
                    String callNumber = getNumber(phone, string);
                    String callEmail = "";
                    if (callNumber != null && callNumber.contains("@")) {
                        String message = callNumber;
                        ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().findContactNumber(null, callNumber);
                        if (contactNumber != null) {
                            callNumber = contactNumber.getFullNumber();
                        } else {
                            callNumber = "";
                        }
                        callEmail = message;
                    }
                    if (callNumber != null && !callNumber.isEmpty()) {
                        String tempCallNumber = callNumber;
                        String tempMail = callEmail;
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1009, (permissions, isAuthorized) -> onVideoCallPermissionResult(tempCallNumber, tempMail, permissions, isAuthorized))) {
                            audioVideoCall(callNumber, callEmail, true);
                        }
                    } else {
                        AlertDialogHelper.showZangiMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.Elloapp.out")) {
                    String tag = getString(R.string.call_out);
                    String callNumber = getNumber(phone, tag);
                    if (callNumber != null && !callNumber.isEmpty()) {
                        if (PermissionHelper.requestPermissionsWithRationale(this, 1001, (permissions, isAuthorized) -> onOutCallPermissionResult(callNumber, permissions, isAuthorized))) {
                            CallHelper.startIdentityCall(this, callNumber, "", new SmsConversationScreen.BooleanCallback() {
                                @Override
                                public void onResult(boolean simple) {
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every occurrence of tag, not just a prefix. For example, with tag "Call " the value
     * "Call 555" gives "555". Returns null when value is null or lacks the tag.
     */
    private String getNumber(String value, String tag) {
        String number = null;
        if (value != null && value.contains(tag)) {
            number = value.replace(tag, "");
        }
        return number;
    }

    /**
     * Only an extra value of 2 acts. It selects page 1 (recent), notifies the adapter and removes
     * the extra from the activity's current intent. MISSED_NOTIFICATION is posted after 2000 ms
     * when the notification was opened through the splash screen and at once otherwise, and the
     * splash flag is then cleared.
     */
    private void missedCallChecker(Intent intent) {
        int tabPosition = intent.getIntExtra("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
        if (tabPosition == 2) {
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyPagesChanged();
            getIntent().removeExtra("com.zalrebex.elloapp.CURRENT_TAB_POSITION");
            // A new Handler made on the main thread posts the runnable back to the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.INSTANCE.postNotification(NotificationId.MISSED_NOTIFICATION, intent);
                    getConfigurationService().setBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN",
                            false, true);
                }
            }, getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false) ? 2000L : 0L);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        missedCallChecker(intent);
        Logger.info(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent);
        if (intent.getIntExtra("com.zalrebex.elloapp.TAB_POSITION_WITH_NOTIFICATION", -10) == 0) {
            checkScreenWithIntent(intent);
            scrollToChatScreen();
        }
    }

    /**
     * Repeats what onTabSelected does for tab 0, because setCurrentItem alone does not update
     * title, FAB or the stored tab. The SMS adapter is reloaded when items are selected.
     */
    public void scrollToChatScreen() {
        expandToolbar();
        ScrollingFABBehavior.setScrollOffset(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
        mFABButton.setImageResource(R.drawable.ic_new_message);
        mFABButton.setVisibility(View.VISIBLE);
        ScreenTabSMS smsFragment = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
        if (smsFragment != null && smsFragment.hasSelectedItems()) {
            smsFragment.reloadAdapter();
            setVisibilityToolbar();
        }
    }

    /**
     * Only a requested tab of 0 is stored; any other value, including the -10 default, leaves the
     * stored tab alone.
     */
    private void checkScreenWithIntent(Intent intent) {
        if (intent != null) {
            int tabPosition = intent.getIntExtra("com.zalrebex.elloapp.TAB_POSITION_WITH_NOTIFICATION", -10);
            if (tabPosition == 0) {
                NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", tabPosition);
            }
        }
    }

    /**
     * Returns true for an empty array; a request that ends with no results therefore counts as
     * granted. For example, {GRANTED, DENIED} gives false.
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * session is the changed CallSession. The notifying thread may not be the UI thread, so
     * hiding goes through runOnUiThread.
     */
    private void onAvSessionChanged(Observable observable, Object session) {
        if (((CallSession) session).getConnectionState() == AvSession.ConnectionState.TERMINATED) {
            runOnUiThread(this::hideReturnToCall);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request 145 comes from checkCalling: when every contacts permission is granted and the
     * intent extras are held, contacts and the image cache refresh and checkBundle resumes the
     * action. Request 1006 refreshes contacts and images whatever the grant. Request 1007 resets
     * CryptManager's storage permission state when results are present.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 145) {
            if (requestCode != 1006) {
                if (requestCode == 1007 && grantResults != null) {
                    CryptManager.INSTANCE.ressetIsStoragePermission();
                }
            } else {
                NotificationCenter.INSTANCE.postNotification(NotificationId.CONTACT_LIST_CHANGED, new Intent());
                sendBroadcast(new Intent("com.zalrebex.elloapp.updateImageCache"));
            }
        } else {
            boolean allGranted = hasAllPermissionsGranted(grantResults);
            if (bundle != null && allGranted) {
                NotificationCenter.INSTANCE.postNotification(NotificationId.CONTACT_LIST_CHANGED, new Intent());
                sendBroadcast(new Intent("com.zalrebex.elloapp.updateImageCache"));
                checkBundle(bundle);
            }
        }
    }

    @Override
    public void onItemLongClicked(ExtendedBar bar) {
        if (bar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(bar);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationHelper.getInstance().getStorage().getPrefs().putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
        if (avSession != null) {
            avSession.deleteObservers();
        }
        if (viewPager.getCurrentItem() == 1) {
            BadgeManager.INSTANCE.setBadgeCount(0);
            setMissedBadge();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (startedTime != -1L) {
            if (mTimerInCall != null) {
                mTimerInCall.cancel();
            }
            startTimer();
        }
        if (CallSession.hasActiveCall() && returnToCall != null) {
            returnToCall.setVisibility(View.VISIBLE);
            returnToCallTimerTextView.setVisibility(View.VISIBLE);
            avSession = CallSession.findActiveSession();
            if (avSession != null) {
                avSession.addObserver(avSessionObserver);
            }
            hideEnabletNotification();
            return;
        } else if (returnToCall != null && returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
            returnToCallTimerTextView.setVisibility(View.GONE);
            clearTimer();
        }

        // At API 18 and below with a right-to-left layout, the FAB gets new params aligned to the
        // parent bottom and adjusted for right-to-left.
        if (Build.VERSION.SDK_INT <= 18 && RtlUtils.INSTANCE.isRtl()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            LayoutParamsHelper.adjustForRtl(params);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mFABButton.setLayoutParams(params);
        }


        setMessagesBadge();
        setMissedBadge();
        initBroadcastRecvs();
        registerBroadcastRecvs();
        String TAG = "TAG";
        Logger.info(TAG, "Screen Home Resume!!!!!");
        // The FROM_CALL_ACTIVITY flag opens the dialer on top of this screen.
        boolean isFromActive = getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false);
        if (isFromActive) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }
        // Applies the current network state, so an offline start gets the delayed "waiting for
        // network" title.
        connectionStatusChanged(getSignallingService().isNetworkAvailable());
    }

    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (!AppConstants.skipSavedTabPosition) {
                saveTabPosition(currentTabId);
            }
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearTimer();
        unregisterReceiver(mTimeAndTimeZoneChangedReceiver);
        NotificationCenter.INSTANCE.removeObserver(this);
        setInstance(null);
    }

    /**
     * New receivers are built on every resume; unRegisterBroadcastRecvs unregisters the old ones
     * and sets them to null.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };
        // After a login broadcast, the first-login flag is cleared when the fromLogin flag is set
        // and the user did not auto-login or the flag was still set.
        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!AccountManager.INSTANCE.isAutoLogin() ||
                        getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (NotificationHelper.getInstance().getStorage().getPrefs().getBoolean("com.zalrebex.elloapp.fromLogin", false)) {
                        getConfigurationService().setBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };
    }

    /**
     * Only the CONNECTION_STATUS_CHANGED observer is removed in onPause; the CRASH and
     * REGISTRATION_EVENT observers stay until removeObserver(this) in onDestroy. The two receivers
     * are paired with the unregister calls in onPause.
     */
    private void registerBroadcastRecvs() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CONNECTION_STATUS_CHANGED, event -> handleConnectionStatusEvent(event));
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.CRASH, event -> {
            if (getInstance() != null) {
                getInstance().finish();
            }
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationId.REGISTRATION_EVENT, event -> handleRegistrationEvent(event));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.elloapp.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.elloapp.LOGIN_SUCCESS"));
    }

    private void unRegisterBroadcastRecvs() {
        NotificationCenter.INSTANCE.removeObserverForId(this, NotificationId.CONNECTION_STATUS_CHANGED);
        if (mMissedCallReceiver != null) {
            unregisterReceiver(mMissedCallReceiver);
            mMissedCallReceiver = null;
        }
        if (loginSuccess != null) {
            unregisterReceiver(loginSuccess);
            loginSuccess = null;
        }
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; below
     * Lollipop nothing happens.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    @Override
    public void setVisibilityMenu(boolean isShow) {
        extendBarContainer.setVisibility(View.VISIBLE);
        if (isShow) {
            final Animation animTranslate = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
            extendBarContainer.startAnimation(animTranslate);
        }
        setStatusBarColor(R.color.tool_bar_color);
    }

    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.tool_bar_color);
    }

    /**
     * The title for the tab is always stored in the title field, but it is not applied while the
     * contact info fragment is visible or while the action bar shows the waiting-network text;
     * connectionStatusChanged applies the stored title later. An unknown index gets the app title.
     */
    public void setBarTitleByTab(int SELECTED_TAB) {
        actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        String TITLE;
        switch (SELECTED_TAB) {
            case 0:
                TITLE = getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                TITLE = getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                TITLE = getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                TITLE = getResources().getString(R.string.indicator_settings);
                break;
            default:
                TITLE = getResources().getString(R.string.titel_zangi);
        }
        title = TITLE;
        ContactInfoFragmentView contactInfoFragmentView = (ContactInfoFragmentView) getSupportFragmentManager().findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());
        if (contactInfoFragmentView != null && contactInfoFragmentView.isVisible()) {
            return;
        } else if (!TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network))) {
            toolbar.setTitle(TITLE);
        }
    }

    public int getItemPosition() {
        return this.viewPager.getCurrentItem();
    }

    /**
     * Collapses the app bar by faking a downward fling (velocity 10000, consumed true) through its
     * behavior; expandToolbar uses -10000 and consumed false. Both do nothing without the Lollipop
     * layout.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
                behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0.0f, 10000.0f, true);
                }
            }
        }
    }

    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
                behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0.0f, -10000.0f, false);
                }
            }
        }
    }

    /**
     * Only tab 0 and unknown indices show the FAB. Recent and contacts set their icon but hide the
     * button, so a later showFABButton shows the right icon.
     */
    public void setFABButtonByTab(int SELECTED_TAB) {
        switch (SELECTED_TAB) {
            case 0:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.ic_keypad);
                mFABButton.setVisibility(View.GONE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.ic_add_contact);
                mFABButton.setVisibility(View.GONE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A positive count shows the number with a pop: scale 0 to 1.2 over 300 ms, then 1.2 to 1.0
     * over 150 ms. A count of 0 hides the badge, reselects a tab and starts the engine on the
     * executor.
     */
    private void setMissedBadge() {
        if (recentBadge == null)
            return;
        int unreadCount = BadgeManager.INSTANCE.getBadgeCount();
        if (viewPager == null) {
            return;
        }
        int position = 0;
        if (unreadCount > 0) {
            recentBadge.setText(Integer.toString(unreadCount));
            ScaleAnimation fadeIn = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation fadeOut = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            fadeIn.setFillAfter(false);
            fadeIn.setDuration(300);
            fadeOut.setDuration(150);
            recentBadge.show(fadeIn, fadeOut);
        }
        if (unreadCount == 0) {
            recentBadge.hide();
            // Tab choice when the count is 0: without skipSavedTabPosition, the first pass reads
            // the activity-private saved tab (default 2) and later passes the shared key (default
            // 2); with it, the shared key with default 0. For example, a first pass with nothing
            // saved selects contacts.
            if (!AppConstants.skipSavedTabPosition) {
                if (!isLoaded) {
                    position = loadTabPosition();
                } else {
                    position = NotificationHelper.getInstance().getStorage().getPrefs().getInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2);
                }
            } else {
                position = NotificationHelper.getInstance().getStorage().getPrefs().getInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
            }
            viewPager.setCurrentItem(position);
            setBarTitleByTab(position);
            MainApplication.Companion.getExecutor().execute(() -> startEngine());
        }
    }

    /**
     * Same pop animation as the missed badge, driven by the unread message count; a count of 0 or
     * less hides it.
     */
    private void setMessagesBadge() {
        if (smsBadge == null)
            return;
        int unreadCount = BadgeManager.INSTANCE.getUnreadCount();
        if (unreadCount > 0) {
            smsBadge.setText(Integer.toString(unreadCount));
            ScaleAnimation fadeIn = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation fadeOut = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            fadeIn.setFillAfter(false);
            fadeIn.setDuration(300);
            fadeOut.setDuration(150);
            smsBadge.show(fadeIn, fadeOut);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Uses the stored tab, not the pager's current item; only proffile (3) hides the button.
     */
    public void showFABButton() {
        int position = NotificationHelper.getInstance().getStorage().getPrefs().getInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0);
        if (position == 3) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    public void hideShowFABButton(boolean show) {
        if (mFABButton != null) {
            mFABButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void hideShowGroupFABButton(boolean show) {
        NotificationHelper.getInstance().getStorage().getPrefs().getInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1);
    }

    /**
     * The timer is stopped only when the bar was visible; the banner is then re-evaluated, since
     * its visibility depends on the bar.
     */
    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
            returnToCallTimerTextView.setVisibility(View.GONE);
            clearTimer();
        }
        hideEnabletNotification();
    }

    /**
     * The autostart banner appears only when a prompt is needed and the return-to-call bar is not
     * visible, so the two never show at once.
     */
    public void hideEnabletNotification() {
        if (AutoStartHelper.Companion.getInstance().shouldPromptAutostart() && returnToCall.getVisibility() != View.VISIBLE) {
            enabletNotification.setVisibility(View.VISIBLE);
        } else {
            enabletNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Zero or fewer call sessions hides the bar and stops the clock; otherwise the bar is shown.
     * hideEnabletNotification then sets the banner from the new bar state.
     */
    public void returnToCallSetVisibility() {
        if (CallSession.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
            returnToCallTimerTextView.setVisibility(View.GONE);
            clearTimer();
        } else {
            if (enabletNotification.getVisibility() == View.VISIBLE) {
                enabletNotification.setVisibility(View.GONE);
            }
            returnToCall.setVisibility(View.VISIBLE);
            returnToCallTimerTextView.setVisibility(View.VISIBLE);
        }
        hideEnabletNotification();
    }

    /**
     * Permission callback: starts the audio call only when authorized; the permission list is not
     * read.
     */
    private void onAudioCallPermissionResult(String callNumber, String email, ArrayList permissions, boolean isAuthorized) {
        if (isAuthorized) {
            audioVideoCall(callNumber, email, false);
        }
    }

    private void onVideoCallPermissionResult(String callNumber, String email, ArrayList permissions, boolean isAuthorized) {
        if (isAuthorized) {
            audioVideoCall(callNumber, email, true);
        }
    }

    /**
     * Callback for the contacts-app ACTION_VIEW path; it behaves the same as
     * onAudioContactsPermissionResult's sibling for checkBundle, an audio call on authorization.
     */
    private void onAudioContactsPermissionResult(String callNumber, String email, ArrayList permissions, boolean isAuthorized) {
        if (isAuthorized) {
            audioVideoCall(callNumber, email, false);
        }
    }

    private void onVideoContactsPermissionResult(String callNumber, String email, ArrayList permissions, boolean isAuthorized) {
        if (isAuthorized) {
            audioVideoCall(callNumber, email, true);
        }
    }

    /**
     * Starts the out call only when authorized; the empty string and the no-op callback match the
     * immediate branch in checkCalling.
     */
    private void onOutCallContactsPermissionResult(String callNumber, ArrayList list, boolean isAuthorized) {
        if (isAuthorized) {
            CallHelper.startIdentityCall(this, callNumber, "", new SmsConversationScreen.BooleanCallback() {
                @Override
                public void onResult(boolean simple) {
                }
            });
        }
    }

    private void onOutCallPermissionResult(String callNumber, ArrayList list, boolean isAuthorized) {
        if (isAuthorized) {
            CallHelper.startIdentityCall(this, callNumber, "", new SmsConversationScreen.BooleanCallback() {
                @Override
                public void onResult(boolean simple) {
                }
            });
        }
    }

    /**
     * The CONNECTION_STATUS_CHANGED payload must be a Boolean. The Unit return suits
     * NotificationCenter's Kotlin observer type.
     */
    private Unit handleConnectionStatusEvent(Object event) {
        Boolean value = (Boolean) event;
        connectionStatusChanged(value);
        return Unit.INSTANCE;
    }

    /**
     * Moves the registration work onto the app executor, so profile calls, the billing query and
     * the blocked-list request do not block the notifying thread.
     */
    private Unit handleRegistrationEvent(Object object) {
        RegistrationEventArgs args = (RegistrationEventArgs) object;
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                actionRegisterEvent(args);
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Refreshes the messages badge on CONVERSATION_BADGES_CHANGED.
     */
    private Unit onConversationBadgesChanged(Object event) {
        setMessagesBadge();
        return Unit.INSTANCE;
    }

    private Unit onDeleteTabPositionEvent(Object event) {
        deleteTabPosition();
        return Unit.INSTANCE;
    }

    // Hides the "return to call" header once the call has ended
    private Unit onUiActionEvent(Object event) {
        ZangiUIEventArgs args = (ZangiUIEventArgs) ((Intent) event).getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
        if (args == null) {
            return Unit.INSTANCE;
        }
        switch (args.getEventType()) {
            case BUSY:
            case TERMWAIT:
            case TERMINATED:
                hideReturnToCall();
                break;
            default:
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Read by the delayed refreshNetworkTitle to learn whether the connection came back during the
     * wait.
     */
    private Boolean isNetwork = true;

    /**
     * Online restores the stored tab title at once. Offline waits 7000 ms before
     * refreshNetworkTitle decides, so a drop that recovers within 7 s sets isNetwork back to true
     * and the waiting title never shows.
     */
    void connectionStatusChanged(Boolean status) {
        if (status) {
            isNetwork = true;
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        } else {
            isNetwork = false;
            MainApplication.Companion.getMainHandler().postDelayed(() -> refreshNetworkTitle(), 7000L);
        }
    }

    private void setConnected() {
        connectionStatusChanged(Boolean.TRUE);
    }

    /**
     * Re-checks the network service after the delay: when it is available the flag and title are
     * restored, otherwise the waiting-network title is shown.
     */
    private void refreshNetworkTitle() {
        if (!isNetwork) {
            if (actionBar != null) {
                if (ZangiEngine.getInstance().getNetworkService().isNetworkAvailable()) {
                    isNetwork = true;
                    actionBar.setTitle(title);
                } else {
                    actionBar.setTitle(R.string.waiting_network);
                }
            }
        }
    }

    /**
     * Only REGISTRATION_OK acts. The connected title is set on the UI thread, and the rest runs on
     * the executor thread that called it. The profile step goes in order: a missing profile is
     * selected; state 1 updates it; otherwise setBooleanField runs first and, when it returns
     * false, states 5 or 2 update; then state 8 does a full update and state 4 updates the record.
     */
    public void actionRegisterEvent(RegistrationEventArgs ev) {
        switch (ev.getState()) {
            case REGISTRATION_OK:
                runOnUiThread(() -> setConnected());
                String disPlayName = AppUtils.getIdentityDisplayNameOrDefault("");
                ProfileManager manager = NotificationHelper.getInstance().getProfileManager();
                Profile profile = manager.findProfile(disPlayName);
                if (profile == null) {
                    manager.selectProfile(disPlayName);
                } else if (profile.getState() == 1) {
                    manager.updateProfile(profile, disPlayName, "avatar");
                } else if (!manager.setBooleanField(disPlayName, true) && (profile.getState() == 5 || profile.getState() == 2)) {
                    manager.updateProfile(profile, disPlayName, "avatar");
                } else if (profile.getState() == 8) {
                    manager.updateProfileFull(profile, manager.getMyName(), profile.getKey(), "avatar");
                } else if (profile.getState() == 4) {
                    manager.updateRecord(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                }
                // Billing errors are only logged, so a failed inventory query does not stop the
                // blocked-list and login steps below.
                try {
                    queryIab();
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }

                ContactsManagerHelper contactsManagerHelper = ContactsManagerHelper.INSTANCE;
                // The blocked list is downloaded once per loaded flag, which is then reset so a
                // later registration does not repeat it until the list is loaded again.
                if (contactsManagerHelper.isListLoaded()) {
                    downloadBlockedContactsList();
                    contactsManagerHelper.setListLoaded(false);
                }
                if (!AccountManager.INSTANCE.isAutoLogin() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (NotificationHelper.getInstance().getStorage().getPrefs().getBoolean("com.zalrebex.elloapp.fromLogin", false)) {
                        getConfigurationService().setBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String languageCode = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (languageCode.equals("default")) {
            languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        Configuration config = newConfig;
        String language = config.locale.getLanguage();
        if (language.equals(languageCode)) {
            super.onConfigurationChanged(config);
        } else {
            Locale locale = new Locale(languageCode);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            if (Build.VERSION.SDK_INT >= 17) {
                conf.setLayoutDirection(locale);
            }
            res.updateConfiguration(conf, dm);
            super.onConfigurationChanged(conf);
        }
        if (viewPager.getCurrentItem() == 0) {
            ScreenTabSMS recentScreen = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
            if (recentScreen != null) {
                recentScreen.handleOrientationChange();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null) {
            SmsConversationScreen conversationScreen = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
            if (conversationScreen != null && conversationScreen.isVisible() && conversationScreen.isSearchActive()) {
                Fragment playerFragment = getSupportFragmentManager().findFragmentByTag("YoutubePlayerFragment");
                if (playerFragment != null) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(playerFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    return;
                }
            }
        }
        // The action bar is reset before and after super.onBackPressed so a popped fragment that
        // set its own bar leaves this toolbar in place.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setSupportActionBar(toolbar);
        super.onBackPressed();
        if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 3) {
            checkOpenExtendBarInSmsScreenOrNo();
            ScreenTabSMS smsScreen = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
            smsScreen.reloadConversationsIfNeeded();
        }
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CallSession.hasActiveCall()) {
                getScreenService().showActiveCall();
                clearTimer();
                return true;
            }
            if (backConversationView()) {
                return true;
            } else {
                int currentTab = viewPager.getCurrentItem();
                switch (currentTab) {
                    case 0:
                        ScreenTabSMS smsFragment = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
                        if (smsFragment.hasSelectedItems()) {
                            smsFragment.reloadAdapter();
                            smsFragment.clearSelection();
                            setVisibilityToolbar();
                            return true;
                        }
                        if (smsFragment != null && smsFragment.isSearchExpanded() && smsFragment.collapseSearch()) {
                            return true;
                        }
                        break;
                    case 1:
                        ScreenTabRecent recentFragment = (ScreenTabRecent) mTabsAdapter.getCachedItem(1);
                        if (recentFragment != null && recentFragment.isSearchExpanded() && recentFragment.collapseSearch()) {
                            return true;
                        }
                        break;
                    case 2:
                        ContactsTabFragment fragment = (ContactsTabFragment) mTabsAdapter.getCachedItem(2);
                        if (fragment != null && fragment.isSearchActive()) {
                            if (fragment.expandSearch())
                                return true;
                        }
                        break;
                    case 3:
                        ScreenTabMore tabMore = (ScreenTabMore) mTabsAdapter.getCachedItem(3);
                        break;
                }
            }
        }
        return super.processKeyDown(keyCode, event);
    }

    /**
     * The conversation screen is held through a weak reference that may be cleared; only a visible
     * screen is closed, and true tells callers the back key was used.
     */
    public boolean backConversationView() {
        SmsConversationScreen smsConversationScreen;
        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null) {
            smsConversationScreen = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
            if (smsConversationScreen != null && smsConversationScreen.isVisible()) {
                ZangiConversationManager.INSTANCE.closeConversation();
                return true;
            }
        }
        return false;
    }

    /**
     * Video needs requestCallPermission(true) to return true; audio asks but goes on regardless.
     * The number is normalized with the identity's zip code, without the plus. A call is placed
     * only when no stored contact matches the parsed number, and the number is then remembered, or
     * blanked when an email was given.
     */
    private void audioVideoCall(String callNumber, String email, boolean isVideo) {
        if (isVideo) {
            if (!CallHelper.requestCallPermission(true)) {
                return;
            }
        } else {
            CallHelper.requestCallPermission(false);
        }
        String parsedNumber = AppUtils.parsePhoneNumberWithoutPlus(callNumber, AppUtils.getIdentityZipCode(), true);
        if (NotificationHelper.getInstance().getContactStorage().getContact(parsedNumber) == null) {
            CallHelper.checkAndMakeCall(HomeActivity.this, callNumber, email);
            if (!TextUtils.isEmpty(email)) {
                BaseZangiFragment.getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true);
            } else {
                BaseZangiFragment.getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", callNumber, true);
            }
        }
    }

    /**
     * A fresh timer runs the task at once and then every 1000 ms. The text is minutes and leftover
     * seconds since startedTime, and minutes are not capped: 125000 ms gives "02:05", 3725000 ms
     * gives "62:05".
     */
    private void startTimer() {
        mTimerInCall = new NamedTimer("Timer In Call");
        mTimerTaskInCall = new TimerTask() {
            @Override
            public void run() {
                final long time = SystemClock.elapsedRealtime() - startedTime;
                String timerText = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(time),
                        TimeUnit.MILLISECONDS.toSeconds(time) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
                );
                // The task runs on the timer's own thread, so the text update is posted to the UI
                // thread.
                runOnUiThread(() -> updateTimerText(timerText));
            }

            private void updateTimerText(String text) {
                if (returnToCallTimerTextView != null) {
                    runOnUiThread(() -> setTimerText(text));
                }
            }

            private void setTimerText(String text) {
                returnToCallTimerTextView.setText(text);
            }
        };
        mTimerInCall.purge();
        mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
    }

    /**
     * Cancels both timer and task and resets startedTime to -1, so onResume does not restart the
     * clock.
     */
    private void clearTimer() {
        if (mTimerInCall != null) {
            mTimerInCall.purge();
            mTimerInCall.cancel();
        }
        if (mTimerTaskInCall != null) {
            mTimerTaskInCall.cancel();
        }
        startedTime = -1L;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Clicks within 1000 ms of the last one recorded in the shared AppConstants.mLastClickTime are
     * ignored. Page 0 opens a new one-to-one conversation, 1 opens the dialer and 2 adds a
     * contact; page 3 does nothing.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - AppConstants.mLastClickTime < 1000) {
                return;
            }
            AppConstants.mLastClickTime = SystemClock.elapsedRealtime();

            int position = viewPager.getCurrentItem();
            switch (position) {
                case 0:
                    Conversation conversation = new Conversation();
                    conversation.setNew(true);
                    conversation.setGroup(false);
                    conversation.setGroupCall(false);
                    AppConstants.isNewConversationFromFab = true;
                    ZangiConversationManager.INSTANCE.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
                    ScreenTabSMS tabSMS = (ScreenTabSMS) mTabsAdapter.getCachedItem(0);
                    if (tabSMS != null && tabSMS.hasSelectedItems())
                        setVisibilityToolbar();
                    break;
                case 1:
                    Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", 2);
                    break;
            }
        }

    };

    /**
     * Opens a new conversation marked as a group call.
     */
    View.OnClickListener fabGroupCallClickLisnener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Conversation conversation = new Conversation();
            conversation.setNew(true);
            conversation.setGroup(false);
            conversation.setGroupCall(true);
            ZangiConversationManager.INSTANCE.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
        }

    };

    /**
     * Opens the system contact editor; the finishActivityOnSaveCompleted extra makes the editor
     * return here after saving.
     */
    private void createNewContact() {
        Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        i.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(i);
    }

    /**
     * Builds display fields for a blocked number and never returns null, starting from an empty
     * ProfileFields. With a contact, its numbers are scanned and the last one whose full number
     * matches wins, taking its email when it has one and the number otherwise. Without one, a
     * conversation is used first, then a recent call, then the bare number.
     */
    public ProfileFields getBlockedItem(Contact contact, String blockedNumber) {
        ProfileFields profileFields = new ProfileFields();
        if (contact != null) {
            List<ContactNumber> list = contact.getContactNumbers();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    if (list.get(i).isHaveEmail() && !TextUtils.isEmpty(list.get(i).getFullNumber()) && list.get(i).getFullNumber().equals(blockedNumber)) {
                        profileFields = new ProfileFields(contact.getName(), list.get(i).getFullNumber(), UiHelper.getPhoneLabel(list.get(i).getLabel(), HomeActivity.this), list.get(i).getEmail());
                    } else if (!TextUtils.isEmpty(list.get(i).getFullNumber()) && list.get(i).getFullNumber().equals(blockedNumber) && !list.get(i).isHaveEmail()) {
                        profileFields = new ProfileFields(contact.getName(), list.get(i).getFullNumber(), UiHelper.getPhoneLabel(list.get(i).getLabel(), HomeActivity.this), list.get(i).getFullNumber());
                    }
                }
            }
        } else {
            Profile proInfo = getStorageService().getProfile(blockedNumber);
            Conversation conversation = getStorageService().getConversation(blockedNumber);
            if (conversation != null) {
                String disIdentity = conversation.getName();
                if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty()) {
                    profileFields = new ProfileFields(disIdentity, conversation.getDisplayNumber(), UiHelper.getPhoneLabel("", HomeActivity.this), conversation.getDisplayEmail());
                } else {
                    profileFields = new ProfileFields(disIdentity, conversation.getDisplayNumber(), UiHelper.getPhoneLabel("", HomeActivity.this), conversation.getDisplayNumber());
                }
            } else {
                RecentCall recentItem = getStorageService().getRecentItem(blockedNumber);
                if (recentItem != null) {
                    // The name stays empty when no stored profile exists: profile display name,
                    // then the recent call's email, then its number are tried only inside the
                    // profile check.
                    String disIdentity = "";
                    if (proInfo != null) {
                        if (proInfo.getDisplayName() != null && !proInfo.getDisplayName().isEmpty()) {
                            disIdentity = proInfo.getDisplayName();
                        } else if (recentItem.getEmail() != null && !recentItem.getEmail().isEmpty()) {
                            disIdentity = recentItem.getEmail();
                        } else {
                            disIdentity = recentItem.getNumber();
                        }
                    }
                    if (recentItem.getEmail() != null && !recentItem.getEmail().isEmpty()) {
                        profileFields = new ProfileFields(disIdentity, recentItem.getNumber(), UiHelper.getPhoneLabel("", HomeActivity.this), recentItem.getEmail());
                    } else {
                        profileFields = new ProfileFields(disIdentity, recentItem.getNumber(), UiHelper.getPhoneLabel("", HomeActivity.this), recentItem.getNumber());
                    }
                } else {
                    String disNumber = blockedNumber;
                    if (proInfo != null) {
                        if (proInfo.getDisplayName() != null && !proInfo.getDisplayName().isEmpty()) {
                            disNumber = proInfo.getDisplayName();
                        }
                    }
                    profileFields = new ProfileFields(disNumber, blockedNumber, UiHelper.getPhoneLabel("", HomeActivity.this), blockedNumber);

                }
            }
        }
        return profileFields;
    }

    /**
     * Runs only after setup succeeded. Details for each product are added to skudLst before that
     * product's purchase is validated, so validatePurchase can find its price. An owned purchase
     * is validated without a success flag.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper != null && iabStarted) {
            Logger.info(TAG, "Iab setup successful");
            iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.InventoryListener() {
                @Override
                public void onQueryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        Logger.error(TAG, "Query inventory error: " + result);
                        return;
                    }
                    for (int i = 0; i < skus.size(); i++) {
                        CreditProduct cr = inv.getSkuDetails((String) skus.get(i));
                        if (cr != null) {
                            skudLst.add(cr);
                        }
                        if (inv.hasPurchase((String) skus.get(i))) {
                            Purchase p = inv.getPurchase((String) skus.get(i));
                            try {
                                validatePurchase(p, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Logger.info(TAG, "has not consumed prods");
                        }
                    }
                }
            });
        }
    }

    /**
     * Price and currency come from the matching product detail and stay null when none matches.
     * The server verifies package, product id and token, and an exception leaves result null,
     * which is logged as no connection. A verified purchase triggers a toast and a balance request
     * and is then consumed.
     */
    private void validatePurchase(Purchase p, boolean showSuccessResult) throws IabHelper.IabAsyncInProgressException {
        if (p != null) {
            ServiceResult<Boolean> result = null;
            int i = 0;
            String price = null;
            String currency = null;
            CreditProduct product = null;
            for (i = 0; i < skudLst.size(); i++) {
                if (p.getSku().equals(skudLst.get(i).getSku())) {
                    product = skudLst.get(i);
                    break;
                }
            }
            if (product != null) {
                price = String.valueOf(product.getPrice());
                currency = product.getCurrency();
            }
            String paPackage = this.getPackageName();
            String paCode = p.getSku();
            String paToken = p.getToken();
            try {
                result = HttpServiceImpl.getInstance().verifyAndroidPurchase(paPackage, paCode, paToken, price, currency);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }

            if (result != null) {
                if (result.isOk()) {
                    // queryIab runs on the registration event's worker thread; a toast needs the main one
                    runOnUiThread(() -> BaseZangiFragment.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase));
                    sendBroadcast(new Intent("com.zalrebex.elloapp.GET_BALANCE_REQUEST"));
                    iabHelper.consumeAsync(p, new IabHelper.ConsumeListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result1) {
                        }
                    });
                    Logger.info(TAG, "purchase validated successfully");
                } else {
                    Logger.info(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Logger.info(TAG, "no connection");
            }
        }
    }

    /**
     * Returns at once when billing is disabled. The lists are cleared before the four ids are
     * added, so repeated onStart calls do not duplicate them. Setup is asynchronous, and
     * iabStarted is set from its result.
     */
    private void initIab() {
        if (!AppConstants.isInAppBillingEnabled) return;
        skus.clear();
        skudLst.clear();
        skus.add("ello.inapp.consumable_1");
        skus.add("ello.inapp.consumable_2");
        skus.add("ello.inapp.consumable_3");
        skus.add("ello.inapp.consumable_4");
        String base64EncodedPublicKey = AppConstants.publicKeyBase64;
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Disposes only a helper whose setup succeeded, but nulls the helper in every case after the
     * enabled check, so queryIab does nothing until the next onStart.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (!AppConstants.isInAppBillingEnabled) return;
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadBlockedContactsList() {
        new AsyncTask<Void, Void, List<ProfileFields>>() {
            @Override
            protected List<ProfileFields> doInBackground(Void... params) {
                List<ProfileFields> blockedNumbersList = null;
                try {
                    List<String> requestNumnerList = new ArrayList<>();
                    requestNumnerList.add("66666666");
                    ServiceResult<List<String>> list = HttpServiceImpl.getInstance().updateBlockedContacts(requestNumnerList, "get", true);
                    if (list != null && list.getBody() != null) {
                        getEngine().getBlockNumberStore().clearBlockedNumbers();
                        blockedNumbersList = new ArrayList<>();
                        for (int i = 0; i < list.getBody().size(); i++) {
                            ProfileFields profileFields = new ProfileFields();
                            ZangiBlockNumber blockedNumber = new ZangiBlockNumber();
                            Contact contact = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(list.getBody().get(i));
                            profileFields.setSubtitle(list.getBody().get(i));
                            ProfileFields item = getBlockedItem(contact, list.getBody().get(i));
                            // The extra block field holds the contact's identifier, or an empty
                            // string when there is no contact or its identifier is empty.
                            if (contact != null && !contact.getIdentifire().equals("")) {
                                blockedNumber.setBlockedExField(contact.getIdentifire());
                            } else {
                                blockedNumber.setBlockedExField("");
                            }
                            if (item != null) {
                                profileFields.setFooter(item.getFooter());
                                if (contact != null) {
                                    getStorageService().saveContact(contact);
                                }
                                profileFields.setTitle(item.getTitle());
                                blockedNumber.setBlockedNumber(list.getBody().get(i));
                                profileFields.setNote(item.getNote());
                            } else {
                                profileFields.setSubtitle(list.getBody().get(i));
                                // isDestroyed exists from API 17, and a destroyed activity's
                                // string is not requested.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                                    profileFields.setNote(getString(R.string.title_mobile));
                                }
                            }
                            getEngine().getBlockNumberStore().addBlockedNumber(blockedNumber);
                            blockedNumbersList.add(profileFields);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return blockedNumbersList;
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

}
