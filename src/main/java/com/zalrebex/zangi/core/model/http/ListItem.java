package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One entry of a generic list reply. No field of it is read by the app yet; unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListItem {

    public ListItem() {
    }
}
