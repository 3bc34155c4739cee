package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Wire form of the own presence: {"status":1} when shown online, {"status":2} when hidden. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OnlineStatus {

    private final int status;

    public OnlineStatus(boolean show) {
        this.status = show ? 1 : 2;
    }

    public int getStatus() {
        return status;
    }
}
