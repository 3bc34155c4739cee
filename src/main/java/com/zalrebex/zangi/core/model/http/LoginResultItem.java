package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Reply body of the login endpoints. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResultItem {

    public LoginResultItem() {
    }
}
