package com.zalrebex.zangi.core.utils

/**
 * Switches of the settings screens and keys of their extras and settings. Keys that
 * AppConstants also holds keep their value.
 */
object Constants {

    const val DYNAMICALLY_SERVER_FUNCTIONALITY_ON = true
    const val BALANCE_ENABLED = true
    const val ENCRYPTION_SWITCH_ENABLED = AppConstants.isEncryptionEnabled
    const val FAQ_ENABLED = true
    const val FREE_ROAMING_ENABLED = true
    const val HOW_TO_USE_ENABLED = true
    const val LANGUAGE_SELECTION_ENABLED = AppConstants.isLanguageSelectionEnabled
    const val LOW_BANDWIDTH_MODE_ENABLED = true
    const val MY_NOTES_ENABLED = true
    const val SHOW_IDENTITY_EMAIL = false
    const val STICKERS_ENABLED = true
    const val WEB_DESK_ENABLED = true
    const val WHY_ZANGI_ENABLED = true
    const val JOIN_PUSH_DEFAULT = AppConstants.joinNotificationSupported
    // The access token that sign-in stores is the account's password from then on (AccountManager.logIn)
    const val useGeneratedPassword = true

    const val CONTACT_LIST_ACTION = AppConstants.CONTACTS_ACTION_KEY
    const val GIFT_COUNT = "gift_count"
    const val GIFT_MESSAGE_ID = "gift_message_id"
    const val MIN_INVITATION_COUNT = "min_invitation_count"
    const val IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER_KEY = "is_facebook_share_complete_for_sticker"
    const val JOIN_PUSH = AppConstants.joinPushKey
    const val SWITCH_TO_LEFT = AppConstants.switchToLeftKey
    const val TURN_ON_LOW_BANDWIDTH_MODE = AppConstants.lowBandwidthModeResourceUri
    const val TURN_ON_VOIP_BLOCKING = AppConstants.voipBlockingResourceUri
    const val languageCodeKey = AppConstants.languageCodeKey
}
