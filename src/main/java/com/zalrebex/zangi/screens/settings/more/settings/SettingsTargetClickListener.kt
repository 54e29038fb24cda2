/*
 * A singleton click listener that opens ChangeNickNameFragment via the shared navigator whenever
 * any view it is attached to is clicked.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ChangeNickNameFragment

object SettingsTargetClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        BaseZangiFragment.getNavigator().openScreen(ChangeNickNameFragment::class.java)
    }
}
