package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Call-back / call-out price entry of the rates endpoints. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallBackCallOutPriceName {

    public CallBackCallOutPriceName() {
    }
}
