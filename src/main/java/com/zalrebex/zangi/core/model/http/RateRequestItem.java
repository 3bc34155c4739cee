package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One entry of a call-rate request or reply. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateRequestItem {

    public RateRequestItem() {
    }
}
