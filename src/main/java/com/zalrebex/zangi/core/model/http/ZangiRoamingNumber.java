package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A roaming number of the user, sent to the roaming endpoint. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiRoamingNumber {

    public ZangiRoamingNumber() {
    }
}
