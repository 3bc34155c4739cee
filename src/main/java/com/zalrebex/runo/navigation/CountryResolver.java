package com.zalrebex.runo.navigation;

/**
 * Gives the service phone number for the user's country.
 */
public interface CountryResolver {

    String getDialCode();
}
