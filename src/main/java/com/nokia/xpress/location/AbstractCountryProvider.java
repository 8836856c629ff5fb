/*
 * Stores the country value for subclasses; getCountry returns null until setCountry receives a
 * non-empty string.
 */
package com.nokia.xpress.location;

import android.text.TextUtils;

public abstract class AbstractCountryProvider implements CountryProvider {

    private String mCountry;

    @Override
    public String getCountry(){
        return mCountry;
    }

    protected void setCountry(String country){
        if(!TextUtils.isEmpty(country))
            mCountry = country;
    }
}
