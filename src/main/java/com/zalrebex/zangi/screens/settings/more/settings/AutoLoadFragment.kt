package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.screens.BaseZangiFragment

/**
 * Largest file loaded automatically, for one connection type (argument "connectionType": 1 for
 * Wi-Fi, 0 for the mobile network), under the key that MessagingService.startDownload reads; 4,
 * any size, when none is kept. The choice is kept when the user leaves with the home arrow.
 */
class AutoLoadFragment : BaseZangiFragment(), AutoLoadFragmentView.OnFileSizeSelectedListener {

    private var selectedSize = -1

    private val preferenceKey: String
        get() = if (arguments?.getInt("connectionType", 0) == 1) "DOWNLOAD_FROM_WI_FI_MAX_SIZE" else "DOWNLOAD_FROM_CELLULAR_MAX_SIZE"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        selectedSize = getPreferences().getInt(preferenceKey, 4)
        return AutoLoadFragmentView(context, selectedSize, this)
    }

    override fun onFileSizeSelected(fileSize: Int) {
        selectedSize = fileSize
    }

    /** Saves the size chosen on the seek bar. */
    fun onHomePressed() {
        if (selectedSize >= 0) {
            getPreferences().setInt(preferenceKey, selectedSize)
        }
    }
}
