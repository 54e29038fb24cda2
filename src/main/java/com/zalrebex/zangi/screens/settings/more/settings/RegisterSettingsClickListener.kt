/*
 * A singleton click listener that shows RegisterEmailFragment through the shared navigator,
 * passing an argument bundle with isSettingsPage set to true; the clicked view is ignored.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.View
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.register.RegisterEmailFragment

object RegisterSettingsClickListener: View.OnClickListener {
    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putBoolean("isSettingsPage", true)
        BaseZangiFragment.getNavigator().showFragmentWithArgs(RegisterEmailFragment::class.java, bundle)
    }
}
