package com.zalrebex.runo.model;

/**
 * A signalling / media host the user can pick.
 */
public class ServerItem {

    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
