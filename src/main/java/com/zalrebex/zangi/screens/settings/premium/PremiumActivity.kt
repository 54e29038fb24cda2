/*
 * Hosts the premium screen. onCreate sets a PremiumActivityView as the content, then fills its
 * frame_container with MyPremiumsFragment when PremiumManager.isPremium() is true, or with
 * PremiumFragment otherwise. The content view must be set first so the container id exists for the
 * transaction.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

class PremiumActivity: AppModeNotifierActivity() {

    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager?.let {
            val ft = it.beginTransaction()

            ft?.replace(R.id.frame_container, fragment)

            // Commits even if the activity state is already saved. The change may then be lost
            // when the activity is restored.
            ft?.commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(PremiumActivityView(this))
        if(PremiumManager.isPremium()){
            replaceFragment(MyPremiumsFragment())
        }else{
            replaceFragment(PremiumFragment())
        }
    }
}
