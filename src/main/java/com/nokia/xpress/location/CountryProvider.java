/*
 * Declares the one method through which each country source reports its country.
 */
package com.nokia.xpress.location;

public interface CountryProvider {
	public String getCountry();
}
