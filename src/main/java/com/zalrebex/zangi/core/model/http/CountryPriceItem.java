package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Price of calls to one country. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryPriceItem {

    public CountryPriceItem() {
    }
}
