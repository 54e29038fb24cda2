/*
 * Holds the app's compile-time switches, its notification ids, an e-mail pattern, deep-link
 * strings, and the string keys used for intent extras, broadcasts and settings. Many switches are
 * defined as another constant, so one base value drives a whole group. Kotlin inlines const values
 * at each place they are used, so a change only takes effect in code compiled against it. The five
 * @JvmField vars are the only mutable state, and nothing here locks them.
 */
package com.zalrebex.zangi.core.utils

import java.util.regex.Pattern

/**
 * The app's build switches, and the keys of its intents, broadcasts and stored settings. Where a
 * key goes by two spellings (ZANGI_ACTION_KEY and zangiActionKey), both hold the same value, so
 * what is put under one is read under the other.
 */
object AppConstants {

    // Build switches
    const val DEBUG = false
    const val IS_TESTING_MODE = false
    /**
     * This alias and the other pairs below resolve to one compile-time value. Change the base
     * constant, not the alias.
     */
    const val isTestingMode = IS_TESTING_MODE
    /**
     * This follows DEBUG, as DEBUG_LOG does. Setting DEBUG to true turns on file logging and debug
     * logging together.
     */
    const val isWriteLogToFile = DEBUG
    const val isNewApi = true
    const val APP_TYPE = false
    const val USE_TEST_ENGINE_HTTP_SERVER = false
    const val USE_ACCESS_TOKEN = true
    const val AUTO_PIN_ENABLED = true
    const val SIGN_IN_WITH_PIN = true
    const val alwaysSignInWithPassword = false
    const val useStoredIdentityPassword = false
    const val GETTING_STARTED_ENABLED = true
    /**
     * Both aliases follow GETTING_STARTED_ENABLED.
     */
    const val IS_GETTING_STARTED_AVAILABLE = GETTING_STARTED_ENABLED
    const val isGettingStartedSupported = GETTING_STARTED_ENABLED
    const val KEEP_DELETED_CONTACTS = false
    const val disableContactsSync = false
    const val sendContactsToServer = true
    const val callBackEnabled = false
    const val isCallBackEnabled = callBackEnabled
    const val callOutEnabled = true
    const val isCallOutEnabled = callOutEnabled
    const val videoCallEnabled = true
    const val isVideoCallEnabled = videoCallEnabled
    const val freeMinutesEnabled = true
    const val isCallIdDisplayEnabled = true
    const val isCheckNumberV3Enabled = false
    const val isEmailEnabled = true
    /**
     * This follows isEmailEnabled. isEmailModeEnabled further down is separate and stays false
     * while e-mail is enabled.
     */
    const val isEmailDisplayEnabled = isEmailEnabled
    const val showEmailAsName = false
    const val isEncryptionEnabled = true
    const val isGifsEnabled = true
    const val isInAppBillingEnabled = true
    const val joinNotificationSupported = true
    const val contactNotificationDefault = true
    const val skipMediaInfo = false
    const val skipSavedTabPosition = false
    /**
     * These letter-named flags are independent literals; none of them derives from another
     * constant.
     */
    const val isFlagBigF = true
    const val isFlagBigS = false
    const val isFlagBigT = false
    const val isFlagJ = false
    const val isFlagK = false
    const val isFlagM = true
    const val isFlagN = false
    const val isFlagS = false
    const val isFlagW = false
    const val isFlagX = false
    const val isFlagY = true
    const val DEBUG_LOG = DEBUG
    const val IS_CONTACTS = true
    const val CONTACTS_PERMISSION_REQUIRED = true
    const val SHOW_IDENTITY_FOR_NUMERIC_NAMES = false
    /**
     * This is a third name for videoCallEnabled, together with isVideoCallEnabled.
     */
    const val hasVideoCall = videoCallEnabled
    const val isEmailModeEnabled = false
    /**
     * This follows isEncryptionEnabled, so the two always agree.
     */
    const val isSecurityEnabled = isEncryptionEnabled
    const val isFreeMinutesEnabled = freeMinutesEnabled
    const val isAboutCreditEnabled = true
    const val isDiffContactsEnabled = true
    const val isGifAutoplayEnabled = true
    const val isLanguageSelectionEnabled = true
    const val isPersonalChatEnabled = true
    const val isPromoCodeEnabled = true
    const val isRatesEnabled = true
    const val rateShareInviteEnabled = false
    /**
     * Only the Google purchase switch follows isInAppBillingEnabled. The link and Stripe switches
     * are separate literals.
     */
    const val isGooglePurchaseEnabled = isInAppBillingEnabled
    const val isLinkPurchaseEnabled = false
    const val isStripePurchaseEnabled = false

    /** The billing key is not part of this build; purchases can't be verified without it. */
    const val publicKeyBase64 = ""

    /**
     * The two notification ids differ, so a call notification and a missed-call notification stay
     * separate. Android replaces a posted notification that reuses the same id.
     */
    const val DEFAULT_VERSION = 1
    const val CALL_NOTIFICATION_ID = 1001
    const val MISSED_CALL_NOTIFICATION_ID = 1002

    @JvmField
    val emailPattern: Pattern = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")

    // State shared between screens
    @JvmField
    var isNewConversationFromFab = false
    /**
     * These vars start at 0 and are never saved. They reset whenever the process restarts.
     */
    @JvmField
    var lastActivityTime = 0L
    @JvmField
    var mLastClickTime = 0L
    @JvmField
    var pendingCount = 0
    @JvmField
    var skipContactStatus = false

    // Deep links
    const val APP_DEEP_LINK = "zangi://resolve?networks"
    const val APP_DEEP_LINK_SERVICES_BRAWSER = "zangi://resolve?services"

    // Intent extras, broadcast actions and settings keys
    const val ZANGI_ACTION_KEY = "zangi_action_key"
    const val zangiActionKey = ZANGI_ACTION_KEY
    /**
     * ACTION is a third name for the same key.
     */
    const val ACTION = ZANGI_ACTION_KEY
    /**
     * Broadcast actions use a dotted, package-style prefix, while extras and settings keys are
     * bare words. Both the sender and the receiver must use the exact same string.
     */
    const val HOME_ACTION = "com.zalrebex.elloapp.HOME_ACTION"
    const val MISSED_CALL_DATA = "missed_call_data"
    const val CANCEL_NOTIFICATIONS = "cancel_notifications"
    const val PIN_CODE = "pin_code"
    const val SIGN_IN_KEY = "sign_in"
    const val CALL_SCREEN_ACTION = "call_screen_action"
    const val callScreenAction = CALL_SCREEN_ACTION
    const val callScreenActionKey = CALL_SCREEN_ACTION
    const val CURRENT_CALL_SCREEN = "current_call_screen"
    const val CALL_VIDEO_ACTION_KEY = "call_video_action"
    const val callVideoActionKey = CALL_VIDEO_ACTION_KEY
    const val CALL_VIDEO_KEY = "call_video"
    const val callVideoKey = CALL_VIDEO_KEY
    const val CALL_BACK_CALL_OUT_RECEIVER_ACTION = "com.zalrebex.elloapp.CALL_BACK_CALL_OUT_RECEIVER"
    const val CALL_BACK_CALL_OUT_EVENT_ACTION = "com.zalrebex.elloapp.CALL_BACK_CALL_OUT_EVENT"
    const val callingAction = "calling_action"
    const val callingActionDisplayNameKey = "calling_action_display_name"
    const val callingActionDisplayEmailKey = "calling_action_display_email"
    const val turnOnLocalVideoKey = "turn_on_local_video"
    const val hideCallNotificationAction = "hide_call_notification"
    const val hideMsgNotificationAction = "hide_msg_notification"
    const val hideMsgNotificationFromMissedAction = "hide_msg_notification_from_missed"
    const val missedCallDisplayNumberKey = "missed_call_display_number"
    const val missedCallAliasNumberKey = "missed_call_alias_number"
    const val missedCallSoundKey = "missed_call_sound"
    const val missedPushNotifyKey = "com.zalrebex.elloapp.MISSED_PUSH_NOTIFY"
    const val UNREAD_MSG_ACTION = "unread_msg_action"
    /**
     * MSG_NOTIFICATION and unreadMsgAction are both "unread_msg_action". A value put under either
     * one is found under the other.
     */
    const val MSG_NOTIFICATION = UNREAD_MSG_ACTION
    const val unreadMsgAction = UNREAD_MSG_ACTION
    const val QUICK_CHAT_ENABLE_KEY = "quick_chat_enable"
    const val quickChatEnableKey = QUICK_CHAT_ENABLE_KEY
    const val CURRENT_JID_FROM_QUICK_CHAT_KEY = "current_jid_from_quick_chat"
    const val currentJidFromQuickChatKey = CURRENT_JID_FROM_QUICK_CHAT_KEY
    const val SHOW_CHAT_IN_VIDEO_CALL = "com.zalrebex.elloapp.SHOW_CHAT_IN_VIDEO_CALL"
    const val showChatInVideoCallKey = SHOW_CHAT_IN_VIDEO_CALL
    /**
     * VIDEO_CHAT_ACTION has the same value as SHOW_CHAT_IN_VIDEO_CALL, so a filter on one also
     * catches the other.
     */
    const val VIDEO_CHAT_ACTION = SHOW_CHAT_IN_VIDEO_CALL
    const val VIDEO_ENABLED = "video_enabled"
    const val BANDWIDTH_SAVE_WIFI = "bandwidth_save_wifi"
    const val BANDWIDTH_SAVE_MOBILE = "bandwidth_save_mobile"
    /**
     * These low-bandwidth keys are different strings from BANDWIDTH_SAVE_WIFI and
     * BANDWIDTH_SAVE_MOBILE. A setting saved under one pair is not read under the other.
     */
    const val lowBandwidthModeWiWiResourceUri = "low_bandwidth_mode_wifi"
    const val lowBandwidthModeCellularResourceUri = "low_bandwidth_mode_cellular"
    const val lowBandwidthModeResourceUri = "low_bandwidth_mode"
    const val voipBlockingResourceUri = "voip_blocking"
    const val FORWARD_MESSAGE_OBJECT_KEY = "forward_message_object"
    const val forwardMessageObjectKey = FORWARD_MESSAGE_OBJECT_KEY
    const val FORWARD_MESSAGE_TITLE_KEY = "forward_message_title"
    const val forwardMessageTitleKey = FORWARD_MESSAGE_TITLE_KEY
    /**
     * The plural key is a different string from FORWARD_MESSAGE_OBJECT_KEY, so a single object and
     * a list of objects travel under separate keys.
     */
    const val forwardMessageObjectsKey = "forward_message_objects"
    const val forwardMessageObjectIdsListKey = "forward_message_object_ids_list"
    const val forwardMessageIdsListKey = "forward_message_ids_list"
    const val USER_PHONE_NUMBER_FOR_MEDIA_KEY = "user_phone_number_for_media"
    const val userPhoneNumberForMediaKey = USER_PHONE_NUMBER_FOR_MEDIA_KEY
    const val SHARED_MEDIA_UIDS = "shared_media_uids"
    const val SCREEN_STATE = "screen_state"
    const val CONTACTS_ACTION_KEY = "contacts_action"
    const val CHANNEL_CREATE_KEY = "channel_create"
    const val LANGUAGE_CODE = "language_code"
    const val LANGUAGE_CODE_KEY = LANGUAGE_CODE
    /**
     * LANGUAGE_CODE, LANGUAGE_CODE_KEY and languageCodeKey are all "language_code".
     */
    const val languageCodeKey = LANGUAGE_CODE
    const val isLanguageChangeKey = "is_language_change"
    const val SHOW_LANGUAGE_CHOOSER = "show_language_chooser"
    const val currentTabKey = "com.zalrebex.elloapp.CURRENT_TAB"
    const val currentCountryKey = "current_country"
    const val countryItemClickAction = "com.zalrebex.elloapp.COUNTRY_ITEM_CLICK"
    const val afterCountryItemClickAction = "after_country_item_click"
    const val currencyCodeValueKey = "currency_code_value"
    const val keyboardHeightKey = "keyboard_height"
    const val chatSettingsSoundKey = "chat_settings_sound"
    const val contactNotificationKey = "contact_notification"
    const val joinPushKey = "join_push"
    const val syncDoneKey = "sync_done"
    const val lastSyncTimeKey = "last_sync_time"
    const val rateShareInviteLastTimeKey = "rate_share_invite_last_time"
    const val rateShareInviteScreenStateKey = "rate_share_invite_screen_state"
    const val wasImportedKey = "was_imported"
    const val switchToLeftKey = "switch_to_left"
    const val backgroundsVersionLocaleKey = "backgrounds_version_locale"
    const val userIndividualBackgroundKey = "user_individual_background"
    const val HASH_MAP_FROM_PREFERENCE_KEY = "hash_map_from_preference"
    const val hashMapFromPreferenceKey = HASH_MAP_FROM_PREFERENCE_KEY
    const val HASH_MAP_IN_PREFERENCE_KEY = "hash_map_in_preference"
    const val hashMapInPreferenceKey = HASH_MAP_IN_PREFERENCE_KEY
    const val stickersGroupIdKey = "stickers_group_id"
    const val sharingStickerIdKey = "sharing_sticker_id"
    const val stickerShareAvailableKey = "sticker_share_available"
    const val stickerInviteAvailableKey = "sticker_invite_available"
    const val STICKER_DOWNLOAD_BROADCAST_ACTION = "com.zalrebex.elloapp.STICKER_DOWNLOAD"
    /**
     * This has the same value as STICKER_DOWNLOAD_BROADCAST_ACTION.
     */
    const val stickerDownloadBroadcastAction = STICKER_DOWNLOAD_BROADCAST_ACTION
    const val STICKER_BUCKET_IS_READY_ACTION = "com.zalrebex.elloapp.STICKER_BUCKET_IS_READY"
    const val STICKER_BUCKET_IS_FAILED_ACTION = "com.zalrebex.elloapp.STICKER_BUCKET_IS_FAILED"
    const val STICKER_FEATURED_BUCKET_COMPLETE_ACTION = "com.zalrebex.elloapp.STICKER_FEATURED_BUCKET_COMPLETE"
    const val DOWNLOADED_BUCKET_ID_KEY = "downloaded_bucket_id"
    /**
     * Unlike the sticker actions above, this action has no dotted prefix. It matches only the bare
     * string "update_view_after_download".
     */
    const val UPDATE_VIEW_AFTER_DOWNLOAD_ACTION = "update_view_after_download"
}
