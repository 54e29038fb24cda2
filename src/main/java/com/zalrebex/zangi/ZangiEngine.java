package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import com.zalrebex.zangi.core.api.AccountApi;
import com.zalrebex.zangi.core.api.ConnectionListener;
import com.zalrebex.zangi.core.interfaces.AvatarProvider;
import com.zalrebex.zangi.core.api.MessageService;
import com.zalrebex.zangi.core.api.MuteService;
import com.zalrebex.zangi.core.api.ProfileManager;
import com.zalrebex.zangi.core.api.SettingsStore;
import com.zalrebex.zangi.core.api.Startable;
import com.zalrebex.zangi.core.api.StickerService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.AudioRouter;
import com.zalrebex.zangi.core.services.impl.BackgroundDownloader;
import com.zalrebex.zangi.core.services.impl.BlockNumberService;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;
import com.zalrebex.zangi.core.services.impl.HttpRegistrationServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.MuteManager;
import com.zalrebex.zangi.core.services.impl.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.services.impl.SoundServiceImpl;
import com.zalrebex.zangi.core.services.impl.StickerManager;
import com.zalrebex.zangi.core.services.impl.ZangiNetworkService;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PrefKeys;
import com.zalrebex.zangi.managers2.ScreenNavigator;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.ImageMemoryCache;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's engine: one instance (NotificationHelper) holds the services that screens and
 * services reach through getInstance(). Several names stand for one service; each group of
 * getters below returns the same object.
 */
public abstract class ZangiEngine implements Startable {

    static ZangiEngine instance;

    private static long serverTimeDelta;
    private static AssetManager assetManager;

    protected boolean active;
    private volatile boolean started;
    private Activity currentActivity;
    private MessageService messagingService;
    private final CallService callService = new CallService();
    private BackgroundDownloader backgroundService;
    private volatile boolean emojiInput;
    private final List<AvatarProvider> avatarProviders = new CopyOnWriteArrayList<>();

    /** The engine's one instance is the NotificationHelper, built on first use. */
    public static NotificationHelper getInstance() {
        return NotificationHelper.getInstance();
    }

    public static void setInstance(ZangiEngine engine) {
        instance = engine;
    }

    /** The engine is its own service locator. */
    public static ZangiEngine getServices() {
        return getInstance();
    }

    public static void refreshNotifications() {
        NotificationHelper.refreshNotifications();
    }

    /** The chat with this jid is now in front and read: its notifications are taken down. */
    public void setCurrentJid(String jid) {
        getInstance().cancelChatNotification(jid);
    }

    /** Milliseconds the server clock runs ahead of this device; 0 until the server reports it. */
    public static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    /** Keeps the app's assets for the engine; the data path went to the native engine at start. */
    public static void initAssets(String path, AssetManager manager) {
        assetManager = manager;
    }

    /** Registers what loads contact avatars (the avatar view's helper). */
    public void addAvatarProvider(AvatarProvider provider) {
        avatarProviders.add(provider);
    }

    /** The first registered avatar provider, or null before the avatar view registers one. */
    public AvatarProvider getAvatarLoader() {
        return avatarProviders.isEmpty() ? null : avatarProviders.get(0);
    }

    public ImageMemoryCache getImageCache() {
        return ImageLoader.getImageCache();
    }

    /** The engine also answers for the push registration. */
    public ZangiEngine getPushService() {
        return this;
    }

    /** The push token this device registered with, or null before registration. */
    public String getDeviceToken() {
        return getConfigurationService().getString(PrefKeys.pushToken, null);
    }

    /** Progress dialogs are not shown while the app is in the background. */
    public boolean shouldSuppressDialogs() {
        return isAppInBackground();
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public abstract ScreenNavigator getStorage();

    // Lifecycle

    @Override
    public boolean start() {
        startEngine();
        return startServices();
    }

    @Override
    public boolean stop() {
        boolean ok = getAudioService().stop();
        ok &= getScreenService().stop();
        ok &= getStickerService().stop();
        ok &= getBlockContactService().stop();
        ok &= getMuteService().stop();
        ok &= getMessagingService().stop();
        ok &= getProfileService().stop();
        ok &= getConfigurationService().stop();
        resetState();
        return ok;
    }

    public synchronized void startEngine() {
        if (!started) {
            started = RegistrationService.INSTANCE.startRegistrationService();
        }
    }

    /** Starts every service; true when all of them started. */
    public boolean startServices() {
        boolean ok = getConfigurationService().start();
        ok &= getStorageService().start();
        ok &= getProfileService().start();
        ok &= getMessagingService().start();
        ok &= getMuteService().start();
        ok &= getBlockContactService().start();
        ok &= getStickerService().start();
        ok &= getScreenService().start();
        // the call audio service watches the wired and Bluetooth headsets from here on
        ok &= getAudioService().start();
        return ok;
    }

    public boolean prepareServices() {
        return startServices();
    }

    public void refreshAfterRegistration() {
        startEngine();
        startServices();
    }

    public synchronized void resetState() {
        if (started) {
            RegistrationService.INSTANCE.stopRegistrationService();
        }
        started = false;
    }

    /** Tells the screens that wait for it that the registration succeeded. */
    public void onRegistrationSuccess() {
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.REGISTRATION_SUCCESS, null);
    }

    /** Registers with the server once the messaging service has started (SEND_LOGIN_ACTION), unless already connected. */
    public void sendLogin() {
        if (!RegistrationService.INSTANCE.isConnected()) {
            RegistrationService.INSTANCE.register();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isEngineStarted() {
        return started;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public Startable getEngine() {
        return this;
    }

    public Startable getEngineService() {
        return this;
    }

    public Startable getStartable() {
        return this;
    }

    /** The registration service that starts the native engine and knows its server address. */
    public RegistrationService getTayaEngine() {
        return RegistrationService.INSTANCE;
    }

    public void setAppInBackground(boolean inBackground) {
        RegistrationService.INSTANCE.setInBackground(inBackground);
    }

    public boolean isAppInBackground() {
        return RegistrationService.INSTANCE.isInBackground();
    }

    /** True when the app was in the background as a call screen started. */
    public boolean isStartedInBackground() {
        return isAppInBackground();
    }

    public boolean isInBackground() {
        return isAppInBackground();
    }

    // Context and the visible activity

    public Context getAppContext() {
        return MainApplication.Companion.getContext();
    }

    public Context getContext() {
        return getAppContext();
    }

    public Context getMainContext() {
        return getAppContext();
    }

    /** The conversation the next chat screen opens with; null clears it, as at sign-out. */
    public void setCurrentChat(Conversation conversation) {
        ZangiConversationManager.INSTANCE.setSelectedConversation(conversation);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void setResumedActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getMainActivity() {
        return currentActivity;
    }

    // Storage: messages, conversations, contacts and profiles in the app database

    public ChatDatabase getChatDatabase() {
        return ChatDatabase.getInstance();
    }

    public ChatDatabase getStorageService() { return getChatDatabase(); }
    public ChatDatabase getMessageRepository() { return getChatDatabase(); }
    public ChatDatabase getDBManager() { return getChatDatabase(); }
    public ChatDatabase getDbManager() { return getChatDatabase(); }
    public ChatDatabase getDBService() { return getChatDatabase(); }
    public ChatDatabase getDbService() { return getChatDatabase(); }
    public ChatDatabase getDbHelper() { return getChatDatabase(); }
    public ChatDatabase getDataManager() { return getChatDatabase(); }
    public ChatDatabase getMessageStore() { return getChatDatabase(); }
    public ChatDatabase getMessageStorage() { return getChatDatabase(); }
    public ChatDatabase getMessageManager() { return getChatDatabase(); }
    public ChatDatabase getConversationService() { return getChatDatabase(); }
    public ChatDatabase getXmppConnectionService() { return getChatDatabase(); }
    public ChatDatabase getGroupService() { return getChatDatabase(); }
    public ChatDatabase getVirtualNetworkService() { return getChatDatabase(); }
    public ChatDatabase getContactService() { return getChatDatabase(); }
    public ChatDatabase getZangiContactService() { return getChatDatabase(); }
    public ChatDatabase getContactStorage() { return getChatDatabase(); }
    public ChatDatabase getContactCache() { return getChatDatabase(); }
    public ChatDatabase getProfileStorage() { return getChatDatabase(); }
    public ChatDatabase getEngineCore() { return getChatDatabase(); }
    public ChatDatabase getCommunicator() { return getChatDatabase(); }
    public ChatDatabase zangiMessageModel() { return getChatDatabase(); }
    public ChatDatabase getDb() { return getChatDatabase(); }

    // Settings

    public SettingsStore getConfigurationService() {
        return PreferencesService.getInstance();
    }

    public SettingsStore getConfigService() { return getConfigurationService(); }
    public SettingsStore getSettingsStore() { return getConfigurationService(); }
    public SettingsStore getSettings() { return getConfigurationService(); }
    public SettingsStore getPreferences() { return getConfigurationService(); }
    public SettingsStore getAppSettings() { return getConfigurationService(); }
    public SettingsStore getMainPreferenceManager() { return getConfigurationService(); }
    public SettingsStore getPreferenceManager() { return getConfigurationService(); }
    public SettingsStore getZangiMainPreference() { return getConfigurationService(); }
    public SettingsStore getSharedPreferenceService() { return getConfigurationService(); }
    public SettingsStore getMakeTableService() { return getConfigurationService(); }
    public SettingsStore getScreenInfo() { return getConfigurationService(); }

    // Profiles

    public ProfileManager getProfileService() {
        return ProfileService.getInstance();
    }

    public ProfileManager getProfileManager() { return getProfileService(); }
    public ProfileManager getUserNameCache() { return getProfileService(); }
    public ProfileManager getZangiProfileService() { return getProfileService(); }
    public ProfileManager getEngineDataManager() { return getProfileService(); }
    public ProfileManager getInternalInstance() { return getProfileService(); }
    public ProfileManager getAccount() { return getProfileService(); }

    // Messaging

    public synchronized MessageService getMessagingService() {
        if (messagingService == null) {
            messagingService = new MessagingService();
        }
        return messagingService;
    }

    public MessageService getMessageService() { return getMessagingService(); }
    public MessageService getChatService() { return getMessagingService(); }
    public MessageService getServiceManager() { return getMessagingService(); }
    public MessageService getTransferManager() { return getMessagingService(); }
    public MessageService getTransferService() { return getMessagingService(); }
    public MessageService getFileTransferManager() { return getMessagingService(); }
    public MessageService getZangiMessagingService() { return getMessagingService(); }
    public MessageService getGiphyService() { return getMessagingService(); }

    // Account and registration requests to the back end

    public AccountApi getServiceApi() {
        return HttpRegistrationServiceImpl.getInstance();
    }

    public AccountApi getAccountService() { return getServiceApi(); }
    public AccountApi getContactsStore() { return getServiceApi(); }
    public AccountApi getHttpService() { return getServiceApi(); }

    public AccountApi getRegistrationService() { return getServiceApi(); }

    // Signalling and network state

    public SignalingService getSignalingService() {
        return SignalingService.INSTANCE;
    }

    public SignalingService getSignallingService() { return getSignalingService(); }
    public SignalingService getSessionManager() { return getSignalingService(); }

    public ZangiNetworkService getNetworkService() {
        return ZangiNetworkService.INSTANCE;
    }

    public ZangiNetworkService getNetworkManager() { return getNetworkService(); }
    public ZangiNetworkService getConnectionService() { return getNetworkService(); }
    public ZangiNetworkService getConnectivityService() { return getNetworkService(); }
    public ZangiNetworkService getConnectivity() { return getNetworkService(); }
    public ZangiNetworkService getNetworkProcessor() { return getNetworkService(); }

    // Audio routing, call sounds and media playback

    public AudioRouter getAudioController() {
        return AudioRouter.getInstance();
    }

    public AudioRouter getCallManager() { return getAudioController(); }
    public AudioRouter getAudioRouter() { return getAudioController(); }
    public AudioRouter getAudioService() { return getAudioController(); }
    public AudioRouter getZangiMediaRoutingService() { return getAudioController(); }
    public AudioRouter getCoreService() { return getAudioController(); }
    public AudioRouter getSoundPlayer() { return getAudioController(); }
    public AudioRouter getAudioState() { return getAudioController(); }

    public CallService getCallController() {
        return getCallService();
    }

    public CallService getCallService() {
        return callService;
    }

    /** Stops the service that keeps the call notification in the foreground. */
    public void stopForegroundNotification() {
        getAppContext().stopService(new Intent(getAppContext(), ForegroundService.class));
    }

    /** Downloads the chat backgrounds and their versions. */
    public synchronized ConnectionListener getZangiBackgroundService() {
        if (backgroundService == null) {
            backgroundService = new BackgroundDownloader();
        }
        return backgroundService;
    }

    public ConnectionListener getConnectionListener() { return getZangiBackgroundService(); }

    /** While an emoji is being put into the message field, a deletion keeps the whole smile. */
    public boolean isSmileDeletionBlocked() {
        return emojiInput;
    }

    public void setEmojiInputFlag(boolean emojiInput) {
        this.emojiInput = emojiInput;
    }

    public SoundServiceImpl getSoundService() {
        return SoundServiceImpl.getInstance();
    }

    // Screens

    public ScreenNavigator getScreenService() {
        return getStorage();
    }

    // Other services

    public MuteService getMuteService() {
        return MuteManager.getInstance();
    }

    public com.zalrebex.zangi.core.api.BlockNumberService getBlockContactService() {
        return BlockNumberService.getInstance();
    }

    public com.zalrebex.zangi.core.api.BlockNumberService getBlockListService() { return getBlockContactService(); }
    public com.zalrebex.zangi.core.api.BlockNumberService getBlockingService() { return getBlockContactService(); }
    public com.zalrebex.zangi.core.api.BlockNumberService getZangiBlockContactService() { return getBlockContactService(); }
    public com.zalrebex.zangi.core.api.BlockNumberService getBlockNumberStore() { return getBlockContactService(); }

    public StickerService getStickerService() {
        return StickerManager.getInstance();
    }

    public StickerService getZangiStickerService() { return getStickerService(); }
}
