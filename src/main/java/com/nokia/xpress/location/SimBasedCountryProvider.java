/*
 * Reads the SIM's country code from the telephony service once, at construction.
 */
package com.nokia.xpress.location;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimBasedCountryProvider extends AbstractCountryProvider {

	@SuppressWarnings("deprecation")
	public SimBasedCountryProvider(Context context){
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyManager.getPhoneType();
		// Devices with no phone type are skipped, so getCountry stays null; an empty SIM code is
		// also dropped by setCountry.
		if(phoneType != TelephonyManager.PHONE_TYPE_NONE){
			String country = telephonyManager.getSimCountryIso();
            setCountry(country);
		}
	}
}
