/*
 * Watches incoming SMS broadcasts and re-broadcasts the text of each message part inside the app.
 * When a body contains a fixed marker string, the first stand-alone four-digit number in it is
 * also broadcast as a PIN. Both broadcasts are limited to this app's package through setPackage.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the SMS_RECEIVED action is processed.
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();        //---get the SMS message passed in---

            SmsMessage[] msgs = null;
            String msg_from;
            if (bundle != null) {
                //---retrieve the SMS message received---
                try {
                    // Each pdu is one raw message part, and each part is checked and broadcast
                    // separately, so a PIN split across two parts is not found.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        msg_from = msgs[i].getOriginatingAddress();
                        String msgBody = msgs[i].getMessageBody();

                        // The marker is searched for in the lowercased body.
                        if (msgBody != null
                                && msgBody.toLowerCase().contains("0000000009")) {

                            // the PIN is the first stand-alone four-digit number
                            Matcher matcher = Pattern.compile("\\b\\d{4}\\b").matcher(msgBody);

                            if (matcher.find()) {
                                int start = matcher.start();
                                // The match is always exactly four characters long, so this
                                // substring equals matcher.group().
                                String pin = msgBody.substring(start, start + 4);
                                Intent otpIntent = new Intent("com.zalrebex.elloapp.pin_from_sms_receiver");
                                otpIntent.putExtra(AppConstants.PIN_CODE, pin);
                                otpIntent.setPackage(context.getPackageName());
                                context.sendBroadcast(otpIntent);
                            }
                        }

                        // Every non-null body is broadcast, including bodies that already produced
                        // a PIN.
                        if (msgBody != null) {
                            Intent genericReceiver = new Intent("com.zalrebex.elloapp.generic_sms_receiver");
                            genericReceiver.putExtra("com.zalrebex.elloapp.generic_sms_text", msgBody);
                            genericReceiver.setPackage(context.getPackageName());
                            context.sendBroadcast(genericReceiver);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
