package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply body of the contact import/diff endpoints. No field of it is read by the app yet; unknown
 * JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {

    public ZangiContactsSet() {
    }
}
