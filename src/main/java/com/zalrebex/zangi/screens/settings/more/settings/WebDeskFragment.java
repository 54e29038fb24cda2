/*
 * Screen with one tappable area that opens CaptureCameraActivity for code scanning. When the area
 * is tapped, onScanCodeClicked asks PermissionHelper for permissions under request code 1002. If
 * that call returns true, the camera screen opens at once; otherwise the callback passed to it
 * opens the screen only when its result is true. The two file paths are built when the fragment is
 * created.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.CaptureCameraActivity;

import java.util.ArrayList;

public class WebDeskFragment extends BaseZangiFragment {

    /**
     * Built from the storage copy directory, a slash, the string ZangiWrapper returns for the
     * PREFIX endpoint's ordinal, and the file name; fileName is the same path without ".gz".
     */
    private final String compressedFileName = StoragePaths.instance.getZangiDirCopy() + "/" + ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal())
            + "userdata.txt.gz";
    private final String fileName = StoragePaths.instance.getZangiDirCopy() + "/" + ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal())
            + "userdata.txt";

    public WebDeskFragment() {

    }


    /**
     * Callback for the permission request; the list of permissions it receives is not read, and a
     * false result opens nothing.
     */
    private void openCameraIfGranted(ArrayList<android.util.Pair<String, Boolean>> permissions, boolean result) {
        if (result) {
            startActivity(new Intent(WebDeskFragment.this.getActivity(), CaptureCameraActivity.class));
        }
    }

    private void onScanCodeClicked(View view) {
        // A true return from requestPermissions opens the camera here directly; the callback
        // covers the case where the answer comes later.
        if (PermissionHelper.requestPermissions(getContext(), 1002, true, (strings, result) -> openCameraIfGranted(strings, result))) {
            startActivity(new Intent(WebDeskFragment.this.getActivity(), CaptureCameraActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.web_desk_layout, container, false);
        RelativeLayout scanCodeContainerLayout = (RelativeLayout) contentView.findViewById(R.id.scan_code_container);
        scanCodeContainerLayout.setOnClickListener(v -> onScanCodeClicked(v));
        return contentView;
    }
}
