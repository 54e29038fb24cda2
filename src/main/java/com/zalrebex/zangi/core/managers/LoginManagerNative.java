package com.zalrebex.zangi.core.managers;

import com.zalrebex.zangi.core.services.impl.PreferencesService;

/**
 * Whether the user is signed in, so that the next start logs in by itself. The flag is kept in
 * the settings as "continue", the key that the contacts sync and messaging services read, and is
 * read here once, when this class is first used.
 */
public final class LoginManagerNative {
    private static final String AUTO_LOGIN_KEY = "continue";

    public static boolean autoLogin = PreferencesService.getInstance().getBoolean(AUTO_LOGIN_KEY, false);

    private LoginManagerNative() {
    }

    public static boolean getAutoLogin() {
        return autoLogin;
    }

    public static void setAutoLogin(boolean value) {
        autoLogin = value;
        PreferencesService.getInstance().setBooleanWithFlag(AUTO_LOGIN_KEY, value, true);
    }
}
