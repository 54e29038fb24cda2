package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;

/**
 * The kind of network the device is on, as the native engine takes it. Where the user turned on
 * low data usage for that kind of network (Wi-Fi or cellular), the network is reported as 2G, so
 * that calls and downloads keep to the low rates.
 */
public final class NetUtils {

    public enum NetworkTypeInfo {
        TBINotReachable(0),
        TBIReachableViaWiFi(1),
        TBIReachableVia2G(2),
        TBIReachableVia3G(3),
        TBIReachableVia4G(4);

        private final int type;

        NetworkTypeInfo(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public int getTypeName() {
            return type;
        }
    }

    private NetUtils() {
    }

    public static Monitor getInstance() {
        return Monitor.INSTANCE;
    }

    /** The network type as the code the native engine's onNetChange takes. */
    public static final class Monitor {
        static final Monitor INSTANCE = new Monitor();

        private Monitor() {
        }

        public int getNetworkType() {
            return NetUtils.getNetworkType().getType();
        }
    }

    public static NetworkTypeInfo getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkTypeInfo.TBINotReachable;
        }
        if (isLowDataUsageEnabled()) {
            return NetworkTypeInfo.TBIReachableVia2G;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkTypeInfo.TBIReachableViaWiFi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkTypeInfo.TBIReachableVia2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkTypeInfo.TBIReachableVia4G;
            default:
                return NetworkTypeInfo.TBIReachableVia3G;
        }
    }

    /** True when low data usage is on for the kind of network the device is on now. */
    public static boolean isLowDataUsageEnabled() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        String key = info.getType() == ConnectivityManager.TYPE_MOBILE
                ? AppConstants.lowBandwidthModeCellularResourceUri
                : AppConstants.lowBandwidthModeWiWiResourceUri;
        return PreferenceUtils.getBoolean(key, false);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.Companion.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
