/*
 * Picks a country from an ordered list of providers, taking the first non-null answer.
 */
package com.nokia.xpress.location;

import com.nokia.xpress.utils.Util;

import java.util.Arrays;

public class XpressCountryProvider extends AbstractCountryProvider {
	
	public XpressCountryProvider(CountryProvider... providers)
	{
		if(Util.isEmpty(Arrays.asList(providers)))
			throw new IllegalArgumentException("Array of providers can not be empty");
		
		for(int i = 0; i < providers.length; i++){
			CountryProvider provider = providers[i];
			if(provider != null){
                String country = provider.getCountry();
				
				if(country == null)
					continue;
				
				// An empty string still ends the search here, but setCountry ignores it, so
				// getCountry stays null.
				setCountry(country);
				break;
			}
		}
	}
}
