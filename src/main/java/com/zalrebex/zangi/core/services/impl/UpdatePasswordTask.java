/*
 * Holds a request that sets a new password using a forgotten-password token. Along with the token
 * it carries the nickname, the password typed twice, the region and the device, version, language,
 * platform and push details, all fixed at construction. request() passes these thirteen values,
 * plus a trailing false, to forgotPasswordUpdatePassword on the shared HttpServiceImpl instance
 * and returns its ServiceResult.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Sets a new password with the token of a forgotten-password request.
 */
public class UpdatePasswordTask extends ResultCallbackTask {
    /**
     * The thirteen fields are final and are set only by the constructor, so each task sends
     * exactly one fixed set of values.
     */
    private final String token;
    private final String nickname;
    private final String password;
    private final String repeatPassword;
    private final String regionCode;
    private final String deviceId;
    private final String deviceModel;
    private final String osVersion;
    private final String appVersion;
    private final String engineVersion;
    private final String language;
    private final String platform;
    private final String pushToken;

    public UpdatePasswordTask(HttpRegistrationServiceImpl service, ResultCallback callback, String token, String nickname, String password, String repeatPassword, String regionCode, String deviceId, String deviceModel, String osVersion, String appVersion, String engineVersion, String language, String platform, String pushToken) {
        super(callback);
        this.token = token;
        this.nickname = nickname;
        this.password = password;
        // The code here only stores repeatPassword and forwards it. It is never compared with
        // password in this code.
        this.repeatPassword = repeatPassword;
        this.regionCode = regionCode;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.engineVersion = engineVersion;
        this.language = language;
        this.platform = platform;
        this.pushToken = pushToken;
    }

    @Override
    protected ServiceResult<?> request() {
        // All the arguments are Strings, so the compiler won't catch a swapped pair; the order
        // must follow the callee's parameter list. The trailing false is the same on every call.
        return HttpServiceImpl.getInstance().forgotPasswordUpdatePassword(token, nickname, password, repeatPassword, regionCode, deviceId, deviceModel, osVersion, appVersion, engineVersion, language, platform, pushToken, false);
    }
}
