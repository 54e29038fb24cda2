/*
 * Logs each received outgoing-call broadcast together with the dialed number from its extras, and
 * does nothing else with them.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.utils.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verbose("DileBroadCastReceiver", "In onReceive()");
		String action = intent.getAction();
		if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Logger.verbose("DialBroadcast Receiver", "Number is: " + phoneNumber);

		}
	}
}
