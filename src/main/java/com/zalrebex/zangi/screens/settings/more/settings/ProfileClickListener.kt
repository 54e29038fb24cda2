/*
 * A stateless singleton click listener that opens VerifyPhoneNumberFragment through the shared
 * navigator, whatever view was clicked.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View
import com.zalrebex.zangi.screens.BaseZangiFragment

object ProfileClickListener: View.OnClickListener {
    override fun onClick(view: View) {
        BaseZangiFragment.getNavigator().openScreen(VerifyPhoneNumberFragment::class.java)
    }
}
