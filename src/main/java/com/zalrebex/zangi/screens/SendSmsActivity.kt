package com.zalrebex.zangi.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.elloapp.R

/**
 * Sends the invitation by SMS to the numbers chosen in the contact list
 * ("com.zalrebex.elloapp.NUMBERS_LIST_INVITE", comma separated): hands them with the invitation
 * text to the phone's messaging app, then closes.
 */
class SendSmsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val numbers = intent.getStringExtra("com.zalrebex.elloapp.NUMBERS_LIST_INVITE").orEmpty()
        if (numbers.isNotEmpty()) {
            val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.replace(",", ";")))
            sms.putExtra("sms_body", getString(R.string.invitation_from_deep_link_2, ""))
            try {
                startActivity(sms)
            } catch (e: ActivityNotFoundException) {
                BaseZangiFragment.showCustomToastRes(this, R.string.not_connected)
            }
        }
        finish()
    }
}
