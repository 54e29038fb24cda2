/*
 * Singleton that extracts the country calling code from a phone number and returns it as text.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.core.utils.AppUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.TreeMap;

public class PhoneNumberParser {

	private static PhoneNumberParser INSTANCE = new PhoneNumberParser();

	private PhoneNumberParser() {
		new TreeMap<>();
	}
	
	public static PhoneNumberParser getInstance() {
		return INSTANCE;
	}
	
	public String parseCountryCode(String phone) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		int countryCode = -1;
		try {
			// With an empty default region, the parse only succeeds if the normalized number
			// starts with a plus and a country code; a North American number, for example, gives
			// "1".
			countryCode = phoneUtil.parse(AppUtils.normalizePhoneNumber(phone, AppUtils.getIdentityZipCode(), false), "").getCountryCode();
		} catch (NumberParseException e) {
			// an unparsable number yields -1
		}
		
		return String.valueOf(countryCode);
	}
}
