package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Registration: the PIN that the server's SMS brings is handed to the PIN screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsListenerTest {

    @Test
    public void markedSmsBroadcastsItsStandAlonePinAndEverySmsItsText() {
        Application app = RuntimeEnvironment.getApplication();
        String body = "0000000009 code 12345 or 6789";
        new SmsListener().onReceive(app, sms(body));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.zalrebex.elloapp.pin_from_sms_receiver", sent.get(0).getAction());
        assertEquals("6789", sent.get(0).getStringExtra(AppConstants.PIN_CODE));
        assertEquals(body, sent.get(1).getStringExtra("com.zalrebex.elloapp.generic_sms_text"));

        shadowOf(app).clearBroadcastIntents();
        new SmsListener().onReceive(app, sms("hello 1234"));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertNull(sent.get(0).getStringExtra(AppConstants.PIN_CODE));
    }

    /** An SMS_RECEIVED intent with one SMS-DELIVER PDU (GSM 7-bit text) from +37491234567. */
    private static Intent sms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                     // no SMSC
        pdu.write(0x04);                     // SMS-DELIVER
        pdu.write(11);                       // originating address: 11 digits
        pdu.write(0x91);                     // international
        String digits = "37491234567F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);                     // protocol id
        pdu.write(0x00);                     // GSM 7-bit
        for (int i = 0; i < 7; i++) pdu.write(0x21); // time stamp
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {   // digits, letters and space are the same in GSM 7-bit
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) pdu.write(acc & 0xff);
        Bundle extras = new Bundle();
        extras.putSerializable("pdus", new Object[]{pdu.toByteArray()});
        extras.putString("format", "3gpp");
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras);
    }
}
