package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Reply body of the login endpoints: what the app keeps of the account. Unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResultItem {

    private String countryCode;
    private boolean dummy;

    public LoginResultItem() {
    }

    /** The account's country calling code, digits only (e.g. "1"). */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** True for an unverified account, which must verify its number before using the app. */
    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
