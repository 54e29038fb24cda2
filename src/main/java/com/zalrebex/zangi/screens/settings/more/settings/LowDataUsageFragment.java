/*
 * Keeps the user's low-bandwidth choice for Wi-Fi and for cellular in the service handler's store,
 * and shows each choice as a switch. The constructor reads the older single general flag; if it is
 * set, the constructor turns it into both per-network flags and clears it. onCreateView sets the
 * switches from the cached flags before attaching listeners. Each later toggle writes its key and
 * calls ZangiWrapper.onNetChange with the current network type. onResume reloads both flags from
 * the store, so the switches follow changes made elsewhere.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class LowDataUsageFragment extends Fragment {

    /**
     * Value of the general key as read once in the constructor; it is only logged after that.
     */
    private final boolean lowBandwidthGeneral;
    private boolean wifiEnabled;
    private boolean cellularEnabled;
    private SwitchCompat cellularSwitch;
    private SwitchCompat wifiSwitch;
    private static final String TAG = LowDataUsageFragment.class.getCanonicalName();

    public LowDataUsageFragment() {
        // Runs at construction, before any view exists, so it touches only the store and the
        // cached flags. Example: general stored true gives Wi-Fi "true", cellular "true" and
        // general "false", so the next construction takes the else branch.
        lowBandwidthGeneral = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeResourceUri, false);
        if (lowBandwidthGeneral) {
            //If previously General was enabled that means that both Wi-Fi and Cellular were enabled
            BaseZangiFragment.getServiceHandler().putString(AppConstants.lowBandwidthModeWiWiResourceUri, String.valueOf(true));
            BaseZangiFragment.getServiceHandler().putString(AppConstants.lowBandwidthModeCellularResourceUri, String.valueOf(true));
            //After we migrate from General to WiFi/Cellular, General is no longer necessary
            BaseZangiFragment.getServiceHandler().putString(AppConstants.lowBandwidthModeResourceUri, String.valueOf(false));
            // setWifiMode writes the Wi-Fi key a second time and sets wifiEnabled, so the
            // assignment just below repeats it; cellular is only written to the store above.
            setWifiMode(true);
            wifiEnabled = true;
            cellularEnabled = true;
        } else {
            // Without the general flag, each per-network key defaults to false when it is absent.
            wifiEnabled = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeWiWiResourceUri, false);
            cellularEnabled = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeCellularResourceUri, false);
        }
        Logger.warn(TAG, "mLowBandwidthSettingsGeneral:  " + lowBandwidthGeneral);
        Logger.warn(TAG, "mLowBandwidthSettingsWiFi:     " + wifiEnabled);
        Logger.warn(TAG, "mLowBandwidthSettingsCellular: " + cellularEnabled);
    }

    /**
     * Writes the cellular choice, then passes the current network type to
     * ZangiWrapper.onNetChange.
     */
    private void onCellularSwitchChanged(boolean isChecked) {
        Logger.warn(TAG, " !!!! Cellular mode " + isChecked);
        setCellularMode(isChecked);
        ZangiWrapper.onNetChange(NetUtils.getInstance().getNetworkType());
    }

    private void onWifiSwitchChanged(boolean isChecked) {
        Logger.warn(TAG, " !!!! WiFi mode " + isChecked);
        setWifiMode(isChecked);
        ZangiWrapper.onNetChange(NetUtils.getInstance().getNetworkType());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_low_data_usage, container, false);
        cellularSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_cellular);
        wifiSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_wi_fi);

        // The switches are set before the listeners are attached, so filling in the initial state
        // writes nothing back to the store.
        wifiSwitch.setChecked(wifiEnabled);
        cellularSwitch.setChecked(cellularEnabled);

        CompoundButton.OnCheckedChangeListener wifiSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWifiSwitchChanged(isChecked);
            }
        };
        CompoundButton.OnCheckedChangeListener cellularSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCellularSwitchChanged(isChecked);
            }
        };


        cellularSwitch.setOnCheckedChangeListener(cellularSwitchChangeListener);
        wifiSwitch.setOnCheckedChangeListener(wifiSwitchChangeListener);

        return rootView;
    }

    /**
     * Writes the store and the cached flag only; it neither moves the switch nor calls
     * onNetChange, which the switch handlers do themselves.
     */
    public void setCellularMode(boolean b) {
        Logger.warn(TAG, " !!!! set Cellular mode " + b);
        BaseZangiFragment.getServiceHandler().putString(AppConstants.lowBandwidthModeCellularResourceUri, String.valueOf(b));
        cellularEnabled = b;

    }

    public void setWifiMode(boolean b) {
        Logger.warn(TAG, " !!!! set WiFi mode " + b);
        BaseZangiFragment.getServiceHandler().putString(AppConstants.lowBandwidthModeWiWiResourceUri, String.valueOf(b));
        wifiEnabled = b;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Needs onCreateView to have run, since the switch fields are set there. The listeners are
        // attached by now, so a switch whose stored value changed runs its handler, which writes
        // the same value back and calls onNetChange.
        wifiEnabled = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeWiWiResourceUri, false);
        cellularEnabled = BaseZangiFragment.getServiceHandler().getBoolean(AppConstants.lowBandwidthModeCellularResourceUri, false);
        cellularSwitch.setChecked(cellularEnabled);
        wifiSwitch.setChecked(wifiEnabled);
    }
}
