/*
 * Holds one sign-in request, made of a phone number, its verification code and the device,
 * version, language, push and region details, all fixed at construction. request() passes these
 * twelve values, plus a trailing false, to signInVn on the shared HttpServiceImpl instance and
 * returns the ServiceResult it gets back. The callback goes to ResultCallbackTask through the
 * super call.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Signs in with a phone number and its verification code.
 */
public class SignInTask extends ResultCallbackTask {
    /**
     * All twelve fields are final and set only in the constructor, so a task always sends the
     * values it was built with; a retry with new input needs a new task.
     */
    private final String username;
    private final String verifyCode;
    private final String deviceId;
    private final String deviceName;
    private final String platformVersion;
    private final String appVersion;
    private final String engineVersion;
    private final String language;
    private final String platform;
    private final String pushToken;
    private final String countryCode;
    private final String regionCode;

    public SignInTask(HttpRegistrationServiceImpl service, ResultCallback callback, String username, String verifyCode, String deviceId, String deviceName, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, String countryCode, String regionCode) {
        super(callback);
        this.username = username;
        this.verifyCode = verifyCode;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.platformVersion = platformVersion;
        this.appVersion = appVersion;
        this.engineVersion = engineVersion;
        this.language = language;
        this.platform = platform;
        this.pushToken = pushToken;
        this.countryCode = countryCode;
        this.regionCode = regionCode;
    }

    @Override
    protected ServiceResult<?> request() {
        // Every argument is a String, so a swapped pair would still compile; the order here must
        // follow signInVn's parameter list. The final false is passed the same on every call.
        return HttpServiceImpl.getInstance().signInVn(username, verifyCode, deviceId, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, false);
    }
}
