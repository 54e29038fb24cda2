/*
 * Serializes calls into the native engine through ZangiWrapper: starting it with server, account
 * and capture settings, reconnecting, and unregistering. Each method is synchronized on the
 * instance, so these calls never overlap on one AppWrapper, and each turns the native integer
 * result into a boolean.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.utils.AudioProcessUtils;
import com.zalrebex.zangi.core.utils.Logger;

public class AppWrapper extends BaseSession {
	private final static String TAG = "AppWrapper";

	public synchronized boolean reconnect(int mode) {
		Logger.info(TAG, "!!!!!AppWrapper.reconnect start");
		// Success here is any positive result, unlike start and unRegister, where only 0 counts as
		// success.
		boolean ret = (ZangiWrapper.reconnect(mode) > 0);
		Logger.info(TAG, "!!!!!AppWrapper.reconnect end result=" + ret);
		return ret;
	}

	public synchronized boolean startEngine(String ip, int port, String username, String password, String registrar, String relyUrl, int v_capture, int frame_size, boolean autoReg, boolean securet, boolean bkMode) {
        AudioProcessSettings audioProcess = AudioProcessUtils.getAudioProcessSettings();

        int bkModeInt = 0;
        if (bkMode) {
            bkModeInt = 1;
        }
        Logger.info(TAG, "bkMode=" + bkMode);
        // Boolean options reach the native side as 0 or 1, and the three endpoint URLs are looked
        // up by ApiEndpoint ordinal.
        int flags = ZangiWrapper.start(ip, port, username, password, registrar, relyUrl, "",
        		ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal()) , DeviceManager.INSTANCE.getModelSDKString(), "", ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal()), ZangiWrapper.getUrlByType(ApiEndpoint.PROTIME_SIP.ordinal()), v_capture, frame_size, audioProcess, autoReg ? 1 : 0, securet ? 1 : 0, bkModeInt);
        Logger.debug(TAG, "start result is" + flags);
        return (flags == 0);

    }

    public synchronized boolean unregister(boolean force) {
        Logger.info(TAG, "!!!!!AppWrapper.unRegister");
        int err = ZangiWrapper.unRegister(force);
        return (err == 0);
    }
}
