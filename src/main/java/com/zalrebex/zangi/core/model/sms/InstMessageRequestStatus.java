package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Wire form of a request about one user (typing, presence query): {"to":jid}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstMessageRequestStatus {

    private final String to;

    public InstMessageRequestStatus(String jid) {
        this.to = jid;
    }

    public String getTo() {
        return to;
    }
}
