/*
 * Sends a nickname and password, with region, device, app and push details, through
 * HttpServiceImpl's signInByNicknamePass. Unlike CreateAccountTask, it sends no repeated password.
 * The constructor only stores the values. ResultCallbackTask's run calls request off the main
 * thread and posts onStart, then the result, to the callback on the main thread.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Signs in with a nickname and password.
 */
public class SignInNicknameTask extends ResultCallbackTask {
    private final String nickname;
    private final String password;
    private final String regionCode;
    private final String deviceId;
    private final String deviceModel;
    private final String appVersion;
    private final String osVersion;
    private final String engineVersion;
    private final String language;
    private final String platform;
    private final String pushToken;
    private final boolean isDevService;

    public SignInNicknameTask(HttpRegistrationServiceImpl service, ResultCallback callback, String nickname, String password, String regionCode, String deviceId, String deviceModel, String appVersion, String osVersion, String engineVersion, String language, String platform, String pushToken, boolean isDevService) {
        super(callback);
        this.nickname = nickname;
        this.password = password;
        this.regionCode = regionCode;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.engineVersion = engineVersion;
        this.language = language;
        this.platform = platform;
        this.pushToken = pushToken;
        this.isDevService = isDevService;
    }

    @Override
    protected ServiceResult<?> request() {
        // Blocks on the task's thread. As in CreateAccountTask, osVersion is passed before
        // appVersion, the reverse of the constructor's order, so match this order to the called
        // method's parameters when editing.
        return HttpServiceImpl.getInstance().signInByNicknamePass(nickname, password, regionCode, deviceId, deviceModel, osVersion, appVersion, engineVersion, language, platform, pushToken, isDevService, false);
    }
}
