/*
 * Reads the country from the given locale, or from the default locale if null; an empty country
 * leaves getCountry null.
 */
package com.nokia.xpress.location;

import java.util.Locale;

public class LocaleBasedCountryProvider extends AbstractCountryProvider {

	public LocaleBasedCountryProvider(){
		this(null);
	}

    public LocaleBasedCountryProvider(Locale locale){
        if(locale == null)
            locale = Locale.getDefault();
        String country = locale.getCountry();
        setCountry(country);
    }
}
